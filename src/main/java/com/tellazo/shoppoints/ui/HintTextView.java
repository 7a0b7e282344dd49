/*
 * A vertical layout of two centered text lines: a bold 18dp top line over a 14dp bottom line, each
 * capped at four lines. The constructor reads a background style from XML, builds and adds both
 * TextViews, then colors them. A light background gets dark text; a dark one gets light text with
 * a one-pixel drop shadow. The setters hide a line whose text is empty, so the view shrinks to the
 * lines that carry text. Both start hidden at runtime and show sample text in the layout editor.
 */
package com.tellazo.shoppoints.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.utils.Log;

public class HintTextView extends LinearLayout {

	public enum BackgroundStyle {
		LIGHT,
		DARK
	}

	/**
	 * Set only from the background_style attribute during parsing; the color switch later in the
	 * constructor reads it.
	 */
	private BackgroundStyle backgroundStyle;
	private TextView topText;
	private TextView bottomText;

	public HintTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);

		// retrieve attributes:
		TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.HintTextView);
		// getIndexCount/getIndex visit only attributes actually given in XML, so absent ones never
		// reach the switch.
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++){
			int attr = a.getIndex(i);
			switch (attr) {
			case R.styleable.HintTextView_background_style:
				TypedValue outValue = new TypedValue();  
				a.getValue( attr, outValue);
				// The attribute's raw integer is used as an ordinal into BackgroundStyle, so 0
				// selects LIGHT and 1 selects DARK; reordering the enum changes which style an XML
				// value picks.
				int data = outValue.data;
				backgroundStyle =  HintTextView.BackgroundStyle.values()[data];
				break;
			default:
				Log.d("Unknown attribute for " + getClass().toString() + ": " + attr);
			}
		}
		a.recycle();

		topText = new TextView(context);
		topText.setMaxLines(4);
		topText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		topText.setTypeface(Typeface.DEFAULT_BOLD);
		topText.setGravity(Gravity.CENTER_HORIZONTAL);

		bottomText = new TextView(context);
		bottomText.setMaxLines(4);
		bottomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		bottomText.setGravity(Gravity.CENTER_HORIZONTAL);

		// Added in this order so the top text sits above the bottom text in the vertical layout.
		addView(topText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(bottomText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


		switch (backgroundStyle) {
		case LIGHT:
			topText.setTextColor(context.getResources().getColor(R.color.text_dark));
			bottomText.setTextColor(context.getResources().getColor(R.color.text_dark));
			break;
		case DARK:
			topText.setTextColor(context.getResources().getColor(R.color.text_light));
			topText.setShadowLayer(1, 0, 1, context.getResources().getColor(R.color.text_shadow));
			bottomText.setTextColor(context.getResources().getColor(R.color.text_light));
			bottomText.setShadowLayer(1, 0, 1, context.getResources().getColor(R.color.text_shadow));
			break;
		}

		// The layout editor preview gets placeholder text so both lines are visible. At runtime,
		// null hides both lines until a caller sets text.
		if (isInEditMode()) {
			setTopText("Top text");
			setBottomText("Bottom text");
		}
		else {
			setTopText((String)null);
			setBottomText((String)null);
		}
	}

	/**
	 * Resource id 0 means no text and goes to the String overload, which hides the line.
	 */
	public void setTopText(int stringId) {
		if (stringId == 0) {
			setTopText("");
		}
		else {
			setTopText(getContext().getString(stringId));
		}
	}

	/**
	 * Empty or null text hides the line with GONE so it takes no space; otherwise the line is made
	 * visible and its text replaced.
	 */
	public void setTopText(String s) {
		if (TextUtils.isEmpty(s)) {
			topText.setVisibility(GONE);
		}
		else {
			topText.setVisibility(VISIBLE);
			topText.setText(s);
		}
	}

	/**
	 * Same rule as the top-line int overload, applied to the bottom line.
	 */
	public void setBottomText(int stringId) {
		if (stringId == 0) {
			setBottomText("");
		}
		else {
			setBottomText(getContext().getString(stringId));
		}
	}

	public void setBottomText(String s) {
		if (TextUtils.isEmpty(s)) {
			bottomText.setVisibility(GONE);
		}
		else {
			bottomText.setVisibility(VISIBLE);
			bottomText.setText(s);
		}
	}


}
