package pl.pelrenor.activities;

/**
 * Generated-form subclass of MainActivity, which the manifest starts. MainActivity binds no views
 * and takes no extras through a builder, so nothing is added here.
 */
public final class MainActivity_ extends MainActivity {
}
