/*
 * Callbacks from Offer.getIconBitmap reporting the start, success and failure of loading.
 */
package com.tellazo.shoppoints.model;

import android.graphics.Bitmap;

public interface OnLogoListener {
	
	public void onLogoLoadingStarted();
	
	public void onLogoAvailable(Bitmap bmp);
	
	public void onLogoUnavailable();

}
