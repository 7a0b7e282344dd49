package com.tellazo.shoppoints.social;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;

/**
 * Section header row of the friends list, showing the first letter of the names below it.
 */
public class AddFriendsHeaderCell extends LinearLayout
{
	private TextView titleView;

	public AddFriendsHeaderCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The view exists only after inflation, so setData works only after onFinishInflate.
		titleView = (TextView)findViewById(R.id.titleView);
	}
	public void setData(String title)
	{
		titleView.setText(title);
	}
}
