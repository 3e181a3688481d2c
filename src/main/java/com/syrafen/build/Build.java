/*
 * Holds one compile-time switch, DEBUG, fixed here at false.
 */
package com.syrafen.build;

public class Build {
	public static final boolean DEBUG = false;
}
