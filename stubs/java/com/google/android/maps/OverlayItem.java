// Stand-in for com.google.android.maps.OverlayItem (Google Maps v1 add-on library, not available here).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** The marker for the given state bits; null means the overlay's default marker. */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}
