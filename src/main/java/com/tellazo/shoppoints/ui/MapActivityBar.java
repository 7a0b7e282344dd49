/*
 * A horizontal bar with the action bar background that inflates its title, address and back area
 * from a layout into itself. Tapping the back area finishes the hosting activity. The setters just
 * replace the title and address text.
 */
package com.tellazo.shoppoints.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;

public class MapActivityBar extends LinearLayout {

	private ViewGroup backContainer;
	private TextView titleView;
	private TextView addressView;

	public MapActivityBar(Context context) {
		this(context, null);
	}

	public MapActivityBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundResource(R.drawable.action_bar_bg);

		setOrientation(HORIZONTAL);
		setWeightSum(1);

		// Inflating with this as root attaches the layout's children directly, so the findViewById
		// calls below search this bar.
		LayoutInflater.from(context).inflate(R.layout.map_activity_bar, this);
		backContainer = (ViewGroup)findViewById(R.id.backContainer);
		titleView = (TextView)findViewById(R.id.titleView);
		addressView = (TextView)findViewById(R.id.addressView);

		backContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Casts the context to Activity, so the bar must be built with an Activity
				// context; any other context throws ClassCastException on tap.
				Activity activity = (Activity)getContext();
				activity.finish();
			}
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setAddress(String address) {
		addressView.setText(address);
	}
}
