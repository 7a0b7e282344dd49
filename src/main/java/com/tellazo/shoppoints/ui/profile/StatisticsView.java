/*
 * Shows a user's point statistics: a title, a total with a matching unit word, and four rows for
 * scan, check-in, walk-in and other points. The constructor inflates the header layout, then
 * appends the four rows in that fixed order and applies the optional android:title attribute.
 * setStatistics pushes values into the header and the rows, and blanks them all when given null.
 * setTitle changes the header text after creation.
 */
package com.tellazo.shoppoints.ui.profile;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Statistics;
import com.tellazo.utils.CountableTitle;
import com.tellazo.utils.Log;

public class StatisticsView extends LinearLayout {
	
	private TextView titleView;
	private TextView pointsView;
	private TextView pointsSubtitle;
	
	private StatisticsItem scanStatistics;
	private StatisticsItem checkinStatistics;
	private StatisticsItem walkinStatistics;
	private StatisticsItem otherStatistics;

	public StatisticsView(Context context) {
		this(context, null);
	}

	public StatisticsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// The layout is inflated with this view as its parent, so its children come first and the
		// rows added below appear after them.
		LayoutInflater.from(getContext()).inflate(R.layout.statistics_view, this);
		
		titleView = (TextView) findViewById(R.id.titleView);
		pointsView = (TextView) findViewById(R.id.pointsView);
		pointsSubtitle = (TextView) findViewById(R.id.pointsSubtitle);
		
		scanStatistics = new StatisticsItem(context, R.drawable.stat_scan, R.string.STAT_FOR_SCAN);
		addView(scanStatistics, getItemLayoutParams());
		
		checkinStatistics = new StatisticsItem(context, R.drawable.stat_checkin, R.string.STAT_FOR_CHECKIN);
		addView(checkinStatistics, getItemLayoutParams());
		
		walkinStatistics = new StatisticsItem(context, R.drawable.stat_walkin, R.string.STAT_FOR_WALKIN);
		addView(walkinStatistics, getItemLayoutParams());
		
		otherStatistics = new StatisticsItem(context, R.drawable.stat_other, R.string.STAT_FOR_OTHER);
		addView(otherStatistics, getItemLayoutParams());

		// Only android:title is read; any other attribute found in the StatisticsView styleable is
		// logged and ignored. The TypedArray is recycled once the loop ends.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StatisticsView);
		
		final int indexCount = a.getIndexCount();
		for (int i = 0; i < indexCount; ++i) {
			final int attr = a.getIndex(i);

			switch (attr) {
			case R.styleable.StatisticsView_android_title:
				titleView.setText(a.getString(attr));
				break;
			default:
				Log.d("Unknown attribute for " + getClass().toString() + ": " + attr);
			}
		}		
		a.recycle();
	}
	
	/**
	 * Builds a fresh params object for each row: full width, height wrapped to content, and a 4dp
	 * margin on every side converted to pixels, e.g. 8 px at a density factor of 2.
	 */
	private LinearLayout.LayoutParams getItemLayoutParams() {
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, margin, margin, margin);
		return params;
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setStatistics(Statistics statistics) {
		// Null means no data, so every field is blanked instead of showing zeros.
		if (statistics == null) {
			pointsView.setText("");
			pointsSubtitle.setText("");
			scanStatistics.setCount(StatisticsItem.COUNT_UNKNOWN);
			checkinStatistics.setCount(StatisticsItem.COUNT_UNKNOWN);
			walkinStatistics.setCount(StatisticsItem.COUNT_UNKNOWN);
			otherStatistics.setCount(StatisticsItem.COUNT_UNKNOWN);
		} else {
			pointsView.setText(Integer.toString(statistics.getTotal()));
			// CountableTitle picks the unit word for the total from three string resources, based
			// on the same total shown in pointsView.
			pointsSubtitle.setText(CountableTitle.getTitle(statistics.getTotal(), R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0));
			scanStatistics.setCount(statistics.getScan());
			checkinStatistics.setCount(statistics.getCheckin());
			walkinStatistics.setCount(statistics.getWalkin());
			otherStatistics.setCount(statistics.getOther());
		}
	}
	
	private static class StatisticsItem extends RelativeLayout {
		
		/**
		 * Sentinel count that renders as an empty label; a genuine count of -1 would also show as
		 * blank.
		 */
		private static final int COUNT_UNKNOWN = -1;

		private TextView countView;
		
		/**
		 * Icon and subtitle are fixed at construction, and only the count changes afterwards.
		 */
		public StatisticsItem(Context context, int icon, int text) {
			super(context);
			
			LayoutInflater.from(context).inflate(R.layout.statistics_item, this);
			
			ImageView iconView = (ImageView) findViewById(R.id.icon);
			countView = (TextView) findViewById(R.id.countView);
			TextView subtitleView = (TextView) findViewById(R.id.subtitleView);
			
			iconView.setImageResource(icon);
			subtitleView.setText(text);
		}
		
		public void setCount(int count) {
			if (count == COUNT_UNKNOWN) {
				countView.setText("");
			} else {
				countView.setText(Integer.toString(count));
			}
		}
		
	}
}
