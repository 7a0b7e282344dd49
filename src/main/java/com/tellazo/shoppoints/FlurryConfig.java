/*
 * Holds the Flurry on/off switch read by EventLogger and an API key string.
 */
package com.tellazo.shoppoints;

public class FlurryConfig {
    public static final boolean FLURRY_ENABLED = true;
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
}
