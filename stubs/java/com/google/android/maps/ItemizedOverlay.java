// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1 add-on library, not available here).
// Draws each item's marker at its point and hands a tap near a marker to onTap(int index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Builds the item list from createItem(0..size()-1); call after the data changes. */
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		int n = size();
		for (int i = 0; i < n; i++)
			list.add(createItem(i));
		items = list;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	protected static Drawable boundCenterBottom(Drawable drawable) {
		drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth() / 2, 0);
		return drawable;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		// Items are drawn in list order, so later ones cover earlier ones, whereas the library
		// orders them by latitude.
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null || item.getPoint() == null)
				continue;
			mapView.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the topmost item whose marker covers the tapped point and passes its index to onTap(int). */
	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		Point t = new Point();
		mapView.toPixels(tap, t);
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Drawable marker = markerOf(item);
			if (marker == null || item.getPoint() == null)
				continue;
			mapView.toPixels(item.getPoint(), p);
			Rect b = marker.getBounds();
			if (b.contains(t.x - p.x, t.y - p.y))
				return onTap(i);
		}
		return false;
	}
}
