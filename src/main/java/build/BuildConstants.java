/*
 * Holds the app's version string as a compile-time constant.
 */
package build;

/**
 * Build constants; version is the app's version.
 */
public final class BuildConstants {
    public static final String version = "6.3.1";
}
