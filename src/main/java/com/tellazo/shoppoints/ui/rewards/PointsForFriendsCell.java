/*
 * Binds a points count to two text views: the number itself and the plural word that matches it.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.CountableTitle;

/**
 * Grid cell inviting friends: shows how many points the user gets for every invited friend.
 */
public class PointsForFriendsCell extends RelativeLayout
{
	private TextView pointsAmountView;
	private TextView pointsTitleView;

	public PointsForFriendsCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		pointsAmountView = (TextView) findViewById(R.id.pointsAmountView);
		// The view with id fiftyPoints holds the word that goes with the number.
		pointsTitleView = (TextView) findViewById(R.id.fiftyPoints);
	}

	public void setBonusSize(int bonusSize)
	{
		// Requires onFinishInflate to have run; before that both views are null.
		pointsAmountView.setText(Integer.toString(bonusSize));
		// CountableTitle picks one of the three plural string resources from the same count that
		// is shown as the number.
		pointsTitleView.setText(CountableTitle.getTitle(bonusSize, R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0));
	}
}
