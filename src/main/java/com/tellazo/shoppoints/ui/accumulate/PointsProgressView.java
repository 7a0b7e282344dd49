/*
 * Row built in code that shows one kind of earnable bonus (check-in, scan or walk-in) as an icon,
 * a title, an optional description and the bonus value. setContent picks the resources by offer
 * type and writes the number last.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Offer;
import com.tellazo.utils.CountableTitle;

public class PointsProgressView extends LinearLayout {

	private ImageView iconView;
	private TextView titleView;
	private TextView descriptionView;
	private TextView valueView;

	public PointsProgressView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setWeightSum(1);
		LayoutInflater.from(context).inflate(R.layout.points_progress_view, this);
		// Inflating children into this view does not trigger its own onFinishInflate, so the
		// constructor calls it to bind the child fields that setContent relies on.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		iconView = (ImageView) findViewById(R.id.iconView);
		titleView = (TextView) findViewById(R.id.titleView);
		descriptionView = (TextView) findViewById(R.id.descriptionView);
		valueView = (TextView) findViewById(R.id.valueView);
	}

	public void setContent(Offer.OfferType offerType, int bonus) {
		switch (offerType) {
			case CHECK_IN:
				iconView.setImageResource(R.drawable.big_gray_checkin);
				titleView.setText(R.string.shop_checkin);
				descriptionView.setVisibility(View.GONE);
				break;

			case SCAN_OFFER:
				iconView.setImageResource(R.drawable.big_gray_scan);
				titleView.setText(R.string.shop_scan);
				descriptionView.setVisibility(View.VISIBLE);
				// The count fills the string's placeholders together with a word form that
				// CountableTitle.getTitle chooses among three resources according to the count.
				descriptionView.setText(String.format(getContext().getString(R.string.shop_scan_description),
					bonus, CountableTitle.getTitle(bonus, R.string.item_1, R.string.item_2_4, R.string.item_5_0)));
				break;

			case WALK_IN:
				iconView.setImageResource(R.drawable.big_gray_walkin);
				titleView.setText(R.string.shop_walkin);
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(R.string.shop_walkin_description);
				break;

			default:
				// Any other type is rejected before valueView changes; a null type throws
				// NullPointerException at the switch itself.
				throw new IllegalArgumentException("Illegal type " + offerType);
		}

		valueView.setText(Integer.toString(bonus));
	}

}
