// Stand-in for com.google.android.maps.MapView (Google Maps v1 add-on library, not available here).
// A plain map: keeps its overlays, centre and zoom, paints a solid background with the overlays on top
// (no tiles), and passes a tap to its overlays, topmost first. Projection is linear around the centre:
// 256 * 2^zoom pixels per 360 degrees, on both axes.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	/** No zoom controls are shown by this stand-in; the zoom changes only through the controller. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	private double pixelsPerE6() {
		return 256.0 * (1 << zoom) / 360e6;
	}

	/** Screen position of a point, relative to this view. */
	Point toPixels(GeoPoint p, Point out) {
		double s = pixelsPerE6();
		out.x = getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - center.getLongitudeE6()) * s);
		out.y = getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - center.getLatitudeE6()) * s);
		return out;
	}

	private GeoPoint fromPixels(float x, float y) {
		double s = pixelsPerE6();
		return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / s),
				center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / s));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xDC));
		for (Overlay o : overlays)
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClickable())
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels(event.getX(), event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--)
				if (overlays.get(i).onTap(p, this))
					break;
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}
}
