package com.google.zxing.client.android;

/**
 * Portrait capture screen.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
