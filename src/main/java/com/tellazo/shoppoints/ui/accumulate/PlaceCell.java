/*
 * Binds a Place to a list row or header. It shows name, address, logo and distance from a given
 * point, plus, where the layout has them, icons and a points badge for what can still be earned
 * there. setPlace stores the place and point and calls refresh, which fills the views that are
 * present. setShowDistance controls whether the distance and address rows are visible and whether
 * refresh computes the distance. The same class serves layouts with and without the points views
 * and tells them apart after inflation.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.model.Place;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.Geo;
import com.tellazo.utils.ImagesCache;

public class PlaceCell extends LinearLayout {

	private ImageView logo;
	private TextView title;
	private TextView address;
	private TextView distance;

	// points info
	private ImageView walkinIcon;
	private ImageView barcodeIcon;
	private ImageView checkinIcon;
	private ImageView pointsBackground;
	private TextView points;

	private Place place;
	private GeoPoint point;
	private boolean showDistance = true;

	public PlaceCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	@SuppressLint("ParserError")
	protected void onFinishInflate() {
		super.onFinishInflate();
		logo = (ImageView) findViewById(R.id.logo);
		title = (TextView) findViewById(R.id.title);
		address = (TextView) findViewById(R.id.address);
		distance = (TextView) findViewById(R.id.distance);
		walkinIcon = (ImageView) findViewById(R.id.walkinIcon);
		barcodeIcon = (ImageView) findViewById(R.id.barcodeIcon);
		checkinIcon = (ImageView) findViewById(R.id.checkinIcon);
		pointsBackground = (ImageView) findViewById(R.id.pointsBackground);
		points = (TextView) findViewById(R.id.points);
	}

	/**
	 * findViewById returns null when the inflated layout lacks that id, so a missing walk-in icon
	 * is taken to mean the layout has none of the points views.
	 */
	private boolean hasPointsInfo() {
		return walkinIcon != null;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place, GeoPoint point) {
		this.place = place;
		this.point = point;
		refresh();
	}

	private void refresh() {
		if (place != null) {
			title.setText(place.getName());
			address.setText(place.getAddress());
			if (hasPointsInfo()) {
				// Each icon is shown while its progress still has something remaining.
				walkinIcon.setVisibility(place.getWalkinProgress().getRemaining() > 0 ? View.VISIBLE : View.GONE);
				barcodeIcon.setVisibility(place.getScanProgress().getRemaining() > 0 ? View.VISIBLE : View.GONE);

				// The check-in icon appears only when walk-in and scan are both used up and
				// check-in still has something remaining, so it never shows alongside the other
				// two.
				if (place.getWalkinProgress().getRemaining() == 0 && place.getScanProgress().getRemaining() == 0 &&
					place.getCheckingProgress().getRemaining() > 0)
				{
					checkinIcon.setVisibility(View.VISIBLE);
				}
				else {
					checkinIcon.setVisibility(View.GONE);
				}

				int remainingPoints = place.getRemainingPoints();
				// With nothing left to earn, the badge turns grey and shows the total that was
				// available. For example, remaining 0 with a total of 40 shows a grey 40, while
				// remaining 15 shows 15 on the normal background.
				if (remainingPoints == 0) {
					pointsBackground.setImageResource(R.drawable.point_cell_gray);
					points.setText(Integer.toString(place.getTotalAvailablePoints()));
				}
				else {
					pointsBackground.setImageResource(R.drawable.point_cell);
					points.setText(Integer.toString(remainingPoints));
				}
			}
			updateLogo();

			// Distance is only recalculated while it is shown, so setShowDistance has to run
			// before setPlace for the text to reflect a change.
			if (showDistance) {
				refreshDistance();
			}
		}
	}

	private void updateLogo() {
		// The placeholder goes in first, so a recycled cell doesn't keep the previous place's logo
		// while the new one loads.
		logo.setImageResource(R.drawable.placeholder_59);
		Image.load(place.getIconUrl(), DIPConvertor.dptopx(75), DIPConvertor.dptopx(60), new ImagesCache.OnImageLoadedListener() {
			@Override
			public void imageLoaded(String url, Bitmap image) {
				// PlacesAdapter reuses cells, so by the time the image arrives the cell may be
				// showing another place. The bitmap is applied only when the loaded URL contains
				// the current place's icon URL, and errors leave the placeholder in place.
				if (!TextUtils.isEmpty(place.getIconUrl()) && url.contains(place.getIconUrl())) {
					logo.setImageBitmap(image);
				}
			}

			@Override
			public void imageError(String url, int statusCode) {

			}
		});
	}

	public boolean isShowDistance() {
		return showDistance;
	}

	public void setShowDistance(boolean showDistance) {
		this.showDistance = showDistance;
		distance.setVisibility(showDistance ? View.VISIBLE : View.GONE);
		address.setVisibility(showDistance ? View.VISIBLE : View.GONE);
	}

	private void refreshDistance() {
		if (place.hasValidLocation()) {
			// The place's coordinates and the stored point go to Geo for formatting; a place
			// without a valid location gets the unknown-distance string instead.
			distance.setText(Geo.distanceToString(getContext(), place.getCoordinates(), point));
		}
		else {
			distance.setText(SPApplication.getInstance().getString(R.string.UNKNOWN_DISTANCE));
		}

	}

}
