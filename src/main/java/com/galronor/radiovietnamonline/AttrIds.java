package com.galronor.radiovietnamonline;

/**
 * Styleable attribute arrays for the app's custom views (declared in res/values/attrs.xml).
 */
public final class AttrIds {
    /**
     * SearchableSpinner: index 0 is the hint text.
     */
    public static final int[] searchableSpinner = { R.attr.hintText };
}
