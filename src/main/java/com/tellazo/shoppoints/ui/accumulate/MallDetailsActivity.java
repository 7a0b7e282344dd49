/*
 * Shows one mall from the signed-in user's data as a list of its shops, topped by a clickable
 * summary header. onCreate reads a mall id and integer E6 latitude/longitude from the intent and
 * looks the mall up through the user's DAO. It then builds a ShopListView fed by that mall, and
 * the activity's lifecycle and saved-state calls are forwarded to that list. Tapping the header
 * opens the map focused on this mall.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Mall;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.map.MapActivity;
import com.tellazo.utils.DIPConvertor;

public class MallDetailsActivity extends BaseActivity {

	public static final String INTENT_PARAM_MALL_ID = "mall_id";
	public static final String INTENT_PARAM_LAT_E6 = "lat";
	public static final String INTENT_PARAM_LON_E6 = "lon";

	private Mall mall;
	private LinearLayout rootView;
	private ActivityBar activityBar;
	private ShopListView shopListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_details_activity);

		String mallId = getIntent().getExtras().getString(INTENT_PARAM_MALL_ID);
		User user = AuthorizationManager.getInstance().getCurrentUser();
		// With no signed-in user, or a mall id the DAO cannot resolve, the activity closes at once
		// and leaves mall and shopListView null; onResume and onPause test mall for exactly that
		// reason.
		if (user == null) {
			finish();
			return;
		}

		mall = user.getDAO().getMall(mallId);
		if (mall == null) {
			finish();
			return;
		}

		rootView = (LinearLayout) findViewById(R.id.root);
		activityBar = (ActivityBar) findViewById(R.id.activityBar);

		shopListView = new ShopListView(this);
		rootView.addView(shopListView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		activityBar.setTitle(mall.getName());

		PlaceCell header = (PlaceCell) LayoutInflater.from(this).inflate(R.layout.mall_header, null);
		// Coordinates travel as integer microdegrees, matching this GeoPoint constructor, and a
		// missing extra falls back to 0.
		header.setPlace(mall, new GeoPoint(getIntent().getIntExtra(INTENT_PARAM_LAT_E6, 0),
			getIntent().getIntExtra(INTENT_PARAM_LON_E6, 0)));
		// The header is placed inside a list, so it needs AbsListView.LayoutParams; its height is
		// 84 dp converted to pixels.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
			DIPConvertor.dptopx(84)));

		shopListView.setDataSource(mall);
		shopListView.onCreate(savedInstanceState);
		shopListView.setShowDistance(false);
		shopListView.setHeaderView(header);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MallDetailsActivity.this, MapActivity.class);
				// Both extras are keyed by plain strings rather than constants here, so they must
				// match the keys MapActivity reads.
				intent.putExtra("disallow_details", true);
				intent.putExtra("mall_to_display", mall.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mall != null) {
			shopListView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mall != null) {
			shopListView.onPause();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		shopListView.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		shopListView.onRestoreInstanceState(bundle);
	}

}
