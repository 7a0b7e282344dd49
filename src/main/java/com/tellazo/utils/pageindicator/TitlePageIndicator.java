/*
 * Acts as the pager's page-change listener. The scroll callbacks store the current page and its
 * fractional offset and invalidate the view, and onDraw places every title from those two values.
 * Each callback is then passed on to the listener given through setOnPageChangeListener. Taps set
 * the pager's item directly, and the pager's own callbacks then move the titles. setViewPager must
 * come before setCurrentItem.
 */
package com.tellazo.utils.pageindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pager's page titles (PagerAdapter.getPageTitle) in a row that follows the pager:
 * the current title in the middle, bold and underlined, its neighbours at the sides. Tapping
 * the left or right third moves the pager one page. Text size and colour come from
 * android:textSize and android:textColor.
 */
public class TitlePageIndicator extends View implements PageIndicator
{
	/**
	 * Transparency of the titles that are not current.
	 */
	private static final int UNSELECTED_ALPHA = 0x99;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	/**
	 * Full colour of the current title and of the underline; the other titles use it at reduced
	 * alpha.
	 */
	private final int textColor;
	private final float underlineHeight;
	private final float underlineGap;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	/**
	 * Fraction from currentPage toward the next page, as ViewPager reports it while scrolling.
	 */
	private float pageOffset;
	/**
	 * Last state from onPageScrollStateChanged. onPageSelected moves the titles only while idle,
	 * because during a drag or settle onPageScrolled keeps them in step.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	public TitlePageIndicator(Context context)
	{
		this(context, null);
	}

	public TitlePageIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Attribute ids must be in ascending order: textSize before textColor.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize, android.R.attr.textColor });
		// Without a textSize attribute this falls back to 15sp, which is 30px at density 2 and
		// default font scale.
		textPaint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
				getResources().getDisplayMetrics())));
		textColor = a.getColor(1, Color.WHITE);
		a.recycle();
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(textColor);
		// Both values are in pixels: at density 2 the underline is 6px high and sits 8px below the
		// text.
		underlineHeight = 3 * density;
		underlineGap = 4 * density;
	}

	@Override
	public void setViewPager(ViewPager view)
	{
		viewPager = view;
		// This takes the pager's listener slot, so other code must listen through
		// setOnPageChangeListener.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition)
	{
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item)
	{
		viewPager.setCurrentItem(item);
		// currentPage is set here as well, so the titles jump even if the pager reports no scroll.
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged()
	{
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position)
	{
		if (scrollState == ViewPager.SCROLL_STATE_IDLE)
		{
			currentPage = position;
			// The pager has settled on the page, so no partial offset is left.
			pageOffset = 0;
			invalidate();
		}
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
		scrollState = state;
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height;
		// Without an exact height, the view fits one text line, the gap, the underline and the
		// vertical padding. The width always takes the spec's size.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		else
			height = (int) Math.ceil(textPaint.descent() - textPaint.ascent() + underlineGap + underlineHeight)
					+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
		if (adapter == null)
			return;
		// Titles are a third of the width apart, so the current one is centred and its neighbours
		// sit in the middle of the left and right thirds; they slide along while the pager scrolls.
		float position = currentPage + pageOffset;
		// The title nearest the centre counts as current. At position 2.6, page 3 is bold and
		// underlined, so the highlight switches halfway through a swipe.
		int selected = Math.round(position);
		float spacing = getWidth() / 3f;
		float baseline = getPaddingTop() - textPaint.ascent();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// With width 900 the spacing is 300. At position 2.6, page 3 is drawn at 450 + 0.4 ×
			// 300 = 570 and page 2 at 270.
			float x = getWidth() / 2f + (i - position) * spacing;
			CharSequence title = adapter.getPageTitle(i);
			String text = title == null ? "" : title.toString();
			float halfWidth = textPaint.measureText(text) / 2;
			// Skips titles lying wholly outside the view.
			if (x + halfWidth < 0 || x - halfWidth > getWidth())
				continue;
			// The colour is reset for each title because setAlpha changes the paint's colour.
			textPaint.setColor(textColor);
			// Scales the colour's own alpha: opaque gives 0x99 (153), and an alpha of 128 gives
			// 76.
			textPaint.setAlpha(i == selected ? Color.alpha(textColor) : UNSELECTED_ALPHA * Color.alpha(textColor) / 255);
			textPaint.setFakeBoldText(i == selected);
			canvas.drawText(text, x, baseline, textPaint);
			if (i == selected)
			{
				float top = baseline + textPaint.descent() + underlineGap;
				canvas.drawRect(x - halfWidth, top, x + halfWidth, top + underlineHeight, linePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (viewPager == null || viewPager.getAdapter() == null)
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_UP)
		{
			int current = viewPager.getCurrentItem();
			// Only the finger's lift acts. The left third goes back and the right third forward,
			// stopping at the first and last page; the middle third does nothing.
			if (event.getX() < getWidth() / 3f && current > 0)
				viewPager.setCurrentItem(current - 1);
			else if (event.getX() > getWidth() * 2 / 3f && current < viewPager.getAdapter().getCount() - 1)
				viewPager.setCurrentItem(current + 1);
		}
		// Returning true keeps the gesture coming to this view up to ACTION_UP.
		return true;
	}
}
