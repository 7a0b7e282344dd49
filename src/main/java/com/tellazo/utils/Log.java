/*
 * Gates every log call behind LOG_ENABLED and forwards it to android.util.Log, either with a
 * caller tag or with the default tag.
 */
package com.tellazo.utils;

/**
 * A class for debug logging. Should <b>always</b> have {@link #LOG_ENABLED} set to {@code false}
 * in production builds.
 */
public final class Log {
    /**
     * While this is false, each method below returns without writing anything; the message
     * arguments are still built by callers.
     */
    public static final boolean LOG_ENABLED = false;

    /**
     * Tag used by the single-argument overloads below.
     */
    public static final String DEFAULT_TAG = "ShopPoints";

    /**
     * Forwards to the platform log only when LOG_ENABLED is true; the other tagged methods follow
     * the same pattern.
     */
    public static final void i(String tag, String string) {
        if (LOG_ENABLED) android.util.Log.i(tag, string);
    }
    public static final void e(String tag, String string) {
        if (LOG_ENABLED) android.util.Log.e(tag, string);
    }
    public static final void d(String tag, String string) {
        if (LOG_ENABLED) android.util.Log.d(tag, string);
    }
    public static final void v(String tag, String string) {
        if (LOG_ENABLED) android.util.Log.v(tag, string);
    }
    public static final void w(String tag, String string) {
        if (LOG_ENABLED) android.util.Log.w(tag, string);
    }

    /**
     * Same as the tagged version, but always writes under DEFAULT_TAG.
     */
    public static final void i(String string) {
        if (LOG_ENABLED) android.util.Log.i(DEFAULT_TAG, string);
    }
    public static final void e(String string) {
        if (LOG_ENABLED) android.util.Log.e(DEFAULT_TAG, string);
    }
    public static final void d(String string) {
        if (LOG_ENABLED) android.util.Log.d(DEFAULT_TAG, string);
    }
    public static final void v(String string) {
        if (LOG_ENABLED) android.util.Log.v(DEFAULT_TAG, string);
    }
    public static final void w(String string) {
        if (LOG_ENABLED) android.util.Log.w(DEFAULT_TAG, string);
    }
}
