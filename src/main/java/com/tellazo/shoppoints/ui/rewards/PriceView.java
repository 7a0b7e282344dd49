/*
 * A right-aligned price badge used in reward cells. Two stacked text views are built in code after
 * inflation, and refresh fills them from the reward. Both are tinted teal when the current user
 * can afford the minimum price and light gray otherwise. setReward must come after inflation,
 * because the text views only exist once onFinishInflate has run.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.RewardItem;
import com.tellazo.shoppoints.model.User;
import com.tellazo.utils.CountableTitle;

public class PriceView extends LinearLayout

{

	private TextView priceView;
	private TextView pointsView;
	private RewardItem reward;


	public PriceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.reward_cell_points_bg);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// This placeholder text stays visible until setReward or refresh overwrites it.
		priceView = new TextView(getContext());
		priceView.setText("345000");
		priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		priceView.setMaxLines(1);
		priceView.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		priceParams.gravity = Gravity.RIGHT;
		addView(priceView, priceParams);

		pointsView = new TextView(getContext());
		pointsView.setText(R.string.POINTS_5_0);
		pointsView.setMaxLines(1);
		pointsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
		LinearLayout.LayoutParams pointsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pointsParams.gravity = Gravity.RIGHT;
		addView(pointsView, pointsParams);
	}

	public void setReward(RewardItem reward)
	{
		this.reward = reward;
		refresh();
	}

	public void refresh() {
		// The user is read from the shared AuthorizationManager on each call, so refresh reflects
		// the latest balance without holding a user reference.
		User user = AuthorizationManager.getInstance().getCurrentUser();

		// A null reward blanks the price but leaves the points label as it was.
		String price = reward == null ? "" : reward.getDisplayedPrice();
		priceView.setText(price);
		if (reward != null) {
			// Chooses among the three points labels by the minimum price, not by the displayed
			// price string.
			pointsView.setText(CountableTitle.getTitle(reward.getMinPrice(), R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0));
		}

		// A reward counts as affordable when minPrice <= points, so 300 points against a minimum
		// of 300 shows teal. With no user the tint is always gray.
		if (user != null &&
				reward != null &&
				reward.getMinPrice() <= user.getPoints()) {
			priceView.setTextColor(getResources().getColor(R.color.teal));
			pointsView.setTextColor(getResources().getColor(R.color.teal));
		} else {
			priceView.setTextColor(getResources().getColor(R.color.text_light_gray));
			pointsView.setTextColor(getResources().getColor(R.color.text_light_gray));
		}
	}

}
