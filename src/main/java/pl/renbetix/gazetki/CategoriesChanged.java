/*
 * Empty event type posted on the bus; its class alone is the message.
 */
package pl.renbetix.gazetki;

public class CategoriesChanged {
}
