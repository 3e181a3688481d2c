/*
 * Stand-in for the crash report service's answers kit (see Fabric); it does nothing.
 */
package com.crashlytics.android.answers;

public class Answers {
}
