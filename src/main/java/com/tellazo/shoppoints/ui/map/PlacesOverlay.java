package com.tellazo.shoppoints.ui.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Mall;
import com.tellazo.shoppoints.model.Place;
import com.tellazo.shoppoints.model.Shop;
import com.tellazo.shoppoints.ui.accumulate.MallDetailsActivity;
import com.tellazo.shoppoints.ui.accumulate.ShopDetailsActivity;
import com.tellazo.utils.Geo;
import com.tellazo.utils.Locator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins of shops and malls. A tap on a pin selects it, centres the map on it and shows a popup with
 * the place's name and address; with details allowed a tap on the popup opens the place's screen.
 */
public class PlacesOverlay extends ItemizedOverlay<Place.ExtendedOverlayItem> {

	private final Context context;
	private final boolean allowDetails;
	private final List<Place.ExtendedOverlayItem> items = new ArrayList<Place.ExtendedOverlayItem>();

	/** The map this overlay is drawn on, known from the first draw or tap. */
	private MapView mapView;
	private PopupWindow popup;
	private Place.ExtendedOverlayItem selectedItem;

	public PlacesOverlay(Context context, boolean allowDetails, List<Place> places) {
		// boundCenterBottom sets the marker bounds so the pin's bottom centre sits on the point,
		// with negative top bounds.
		super(boundCenterBottom(context.getResources().getDrawable(R.drawable.pin)));
		this.context = context;
		this.allowDetails = allowDetails;
		replaceOverlays(places);
	}

	public void clear() {
		replaceOverlays(new ArrayList<Place>());
	}

	/**
	 * Places without a valid location get no pin.
	 */
	public void replaceOverlays(List<Place> places) {
		// The popup is closed before the items go, because the selected item may be among them.
		hidePopup();
		items.clear();
		for (Place place : places) {
			if (place.hasValidLocation())
				items.add(new Place.ExtendedOverlayItem(place));
		}
		// populate must follow every change to items, before the overlay is drawn or tapped again,
		// because it reads size() and createItem.
		populate();
		if (mapView != null)
			mapView.invalidate();
	}

	@Override
	protected Place.ExtendedOverlayItem createItem(int i) {
		// Indexes follow the order of items.
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		this.mapView = mapView;
		super.draw(canvas, mapView, shadow);
	}

	/**
	 * A tap beside every pin closes the popup.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		this.mapView = mapView;
		// On a hit, super calls onTap(int) with the pin's index.
		boolean handled = super.onTap(p, mapView);
		if (!handled)
			hidePopup();
		return handled;
	}

	@Override
	protected boolean onTap(int index) {
		showPopup(getItem(index));
		return true;
	}

	private void showPopup(Place.ExtendedOverlayItem item) {
		hidePopup();
		selectedItem = item;
		// The selected marker stays marked until hidePopup clears it.
		item.setSelected(true);
		// The pin now sits at the centre of the map and the popup goes right above it.
		mapView.getController().setCenter(item.getPoint());

		final Place place = item.getPlace();
		View view = LayoutInflater.from(context).inflate(R.layout.map_popup, null);
		((TextView) view.findViewById(R.id.title)).setText(place.getName());
		((TextView) view.findViewById(R.id.address)).setText(place.getAddress());
		if (allowDetails) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hidePopup();
					openDetails(place);
				}
			});
		}
		// Measured up front so the popup can be centred on its measured size.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		int[] mapLocation = new int[2];
		mapView.getLocationInWindow(mapLocation);
		// The pin is bound bottom-centre, so its top is negative: a 40 px pin has top -40, giving
		// pinHeight 40.
		int pinHeight = -item.getMarker(0).getBounds().top;
		popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A map at window (0,100), 480×600, with a 200×80 popup and a 40 px pin, gives x=140 and
		// y=100+300-40-80=280.
		popup.showAtLocation(mapView, Gravity.NO_GRAVITY,
				mapLocation[0] + (mapView.getWidth() - view.getMeasuredWidth()) / 2,
				mapLocation[1] + mapView.getHeight() / 2 - pinHeight - view.getMeasuredHeight());
		mapView.invalidate();
	}

	private void hidePopup() {
		// With nothing shown, nothing happens.
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
		if (selectedItem != null) {
			selectedItem.setSelected(false);
			selectedItem = null;
			mapView.invalidate();
		}
	}

	/**
	 * Starts the screens the way the place lists do; the mall screen gets the user's location, or
	 * the mall's own when the user's is unknown.
	 */
	private void openDetails(Place place) {
		if (place instanceof Shop) {
			Intent intent = new Intent(context, ShopDetailsActivity.class);
			intent.putExtra(ShopDetailsActivity.INTENT_PARAM_SHOP_ID, place.getId());
			context.startActivity(intent);
		} else if (place instanceof Mall) {
			Intent intent = new Intent(context, MallDetailsActivity.class);
			intent.putExtra(MallDetailsActivity.INTENT_PARAM_MALL_ID, place.getId());
			Location userLocation = Locator.getInstance().getCurrentLocation();
			if (userLocation != null) {
				// E6 is degrees times a million: 55.75 becomes 55750000.
				intent.putExtra(MallDetailsActivity.INTENT_PARAM_LAT_E6, Geo.dblToE6(userLocation.getLatitude()));
				intent.putExtra(MallDetailsActivity.INTENT_PARAM_LON_E6, Geo.dblToE6(userLocation.getLongitude()));
			} else {
				intent.putExtra(MallDetailsActivity.INTENT_PARAM_LAT_E6, place.getCoordinates().getLatitudeE6());
				intent.putExtra(MallDetailsActivity.INTENT_PARAM_LON_E6, place.getCoordinates().getLongitudeE6());
			}
			context.startActivity(intent);
		}
	}
}
