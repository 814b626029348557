package com.talvato.android.quinoa.lib.helpers;

/**
 * Number helpers.
 */
public final class MathHelper {

    private MathHelper() {
    }

    /**
     * Widens a float to the double with the same decimal form, so 0.1f gives 0.1 rather than
     * 0.10000000149011612.
     */
    public static double toDouble(float value) {
        return Double.parseDouble(Float.toString(value));
    }
}
