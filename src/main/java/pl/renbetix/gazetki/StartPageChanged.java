/*
 * Declares an empty public class with no fields or methods.
 */
package pl.renbetix.gazetki;

public class StartPageChanged {
}
