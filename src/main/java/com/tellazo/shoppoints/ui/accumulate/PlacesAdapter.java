/*
 * Array-style adapter that keeps places in its own linked list rather than ArrayAdapter's storage,
 * and can put a fixed header view at position 0. With a header set, count, item lookup and
 * position are shifted by one, and getItem returns null for position 0. getView hands back the
 * header for that null; every other row is a PlaceCell configured with the shared showDistance
 * flag and user location.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Place;

import java.util.Collection;
import java.util.LinkedList;

public class PlacesAdapter extends ArrayAdapter<Place> {

	private GeoPoint userLocation;
	/**
	 * The overridden add, addAll and clear act only on this list and never call super, so
	 * ArrayAdapter's own contents stay empty, and reads rely on the overridden getCount, getItem
	 * and getPosition.
	 */
	private LinkedList<Place> places = new LinkedList<Place>();
	private boolean showDistance = true;
	private View header;

	public PlacesAdapter(Context context) {
		super(context, R.layout.place_cell);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Place place = getItem(position);
		View result;
		if (place == null) {
			result = header;
		}
		else {
			PlaceCell cell = (PlaceCell) convertView;
			if (cell == null) {
				cell = (PlaceCell) LayoutInflater.from(getContext()).inflate(R.layout.place_cell, parent, false);
			}
			// Distance visibility is set before setPlace, so the cell computes the distance only
			// when it will be shown.
			cell.setShowDistance(showDistance);
			cell.setPlace(place, getUserLocation());
			result = cell;
		}

		return result;
	}

	@Override
	public void add(Place object) {
		places.add(object);
	}

	@Override
	public void addAll(Collection<? extends Place> collection) {
		for (Place place : collection) {
			add(place);
		}
	}

	@Override
	public void addAll(Place ... items) {
		for (Place place : items) {
			add(place);
		}
	}

	@Override
	public void clear() {
		places.clear();
	}

	@Override
	public int getCount() {
		return header != null ? places.size() + 1 : places.size();
	}

	@Override
	public Place getItem(int position) {
		// With a header, position 3 maps to list index 2 and position 0 to null; getPosition
		// mirrors this, so a place not in the list yields -1 + 1 = 0.
		return header != null ? (position == 0 ? null : places.get(position - 1)) : places.get(position);
	}

	@Override
	public int getPosition(Place item) {
		return header != null ? places.indexOf(item) + 1 : places.indexOf(item);
	}

	@Override
	public int getItemViewType(int position) {
		// The header is view type 0 and place rows are type 1, so recycled header views are kept
		// apart from place rows.
		return header != null && position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return header == null ? 1 : 2;
	}

	public View getHeader() {
		return header;
	}

	public void setHeader(View header) {
		this.header = header;
	}

	public boolean isShowDistance() {
		return showDistance;
	}

	public void setShowDistance(boolean showDistance) {
		this.showDistance = showDistance;
	}

	public GeoPoint getUserLocation() {
		return userLocation;
	}

	public void setUserLocation(GeoPoint userLocation) {
		this.userLocation = userLocation;
	}

}
