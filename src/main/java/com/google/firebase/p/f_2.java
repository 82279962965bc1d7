package com.google.firebase.p;

import build.BuildConstants;

public final class f_2 {

    /**
     * Returns the build version string, or null when BuildConstants is missing at runtime.
     */
    public static String a() {
        try {
            return BuildConstants.version.toString();
        } catch (java.lang.NoClassDefFoundError e) {
            // the class is not available at runtime
        }
        return null;
    }
}
