package com.google.zxing.client.android;

/**
 * Landscape capture screen.
 */
public class CaptureActivityLandscape extends CaptureActivity {
}
