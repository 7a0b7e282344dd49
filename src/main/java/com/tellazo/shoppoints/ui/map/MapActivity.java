package com.tellazo.shoppoints.ui.map;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.maps.MapView;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Place;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.ui.BaseMapActivity;
import com.tellazo.shoppoints.ui.MapActivityBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the shops listed in "shops_to_display" (shop ids) and the mall in "mall_to_display" (a mall
 * id) on a map centred on the first of them; "disallow_details" keeps their popups from opening
 * the shop or mall screen.
 */
public class MapActivity extends BaseMapActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);

		// Added before anything can finish the screen: onDestroy detaches the map view from its parent.
		MapView mapView = createMapView();
		((ViewGroup) findViewById(R.id.mapContainer)).addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mapView.setClickable(true);

		User user = AuthorizationManager.getInstance().getCurrentUser();
		if (user == null) {
			finish();
			return;
		}
		UserDAO dao = user.getDAO();
		List<Place> places = new ArrayList<Place>();
		// Shops are added before the mall, so the first shop, if any, becomes the title and the
		// centre.
		ArrayList<String> shopIds = getIntent().getStringArrayListExtra("shops_to_display");
		if (shopIds != null) {
			for (String id : shopIds)
				places.add(dao.getShop(id));
		}
		String mallId = getIntent().getStringExtra("mall_to_display");
		if (mallId != null)
			places.add(dao.getMall(mallId));

		// Without the extra, details are allowed.
		mapView.getOverlays().add(new PlacesOverlay(this, !getIntent().getBooleanExtra("disallow_details", false), places));

		// At least one place is required.
		Place first = places.get(0);
		MapActivityBar activityBar = (MapActivityBar) findViewById(R.id.activityBar);
		activityBar.setTitle(first.getName());
		activityBar.setAddress(first.getAddress());
		// The zoom is always set. Without a valid location the map keeps its default centre.
		mapView.getController().setZoom(16);
		if (first.hasValidLocation())
			mapView.getController().setCenter(first.getCoordinates());
	}
}
