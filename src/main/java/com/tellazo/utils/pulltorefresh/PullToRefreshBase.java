package com.tellazo.utils.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;

/**
 * A vertical layout holding a refreshable view and a pull_to_refresh_header above its content.
 * The header is hidden until the user drags the view down while it is scrolled to its top;
 * releasing after the whole header has come out shows the refreshing state and calls
 * OnRefreshListener.onRefresh(). A ListView gets the header as its first row (position 0),
 * other views get it above them.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
	public static enum Mode
	{
		PULL_DOWN_TO_REFRESH
	}

	public static interface OnRefreshListener
	{
		void onRefresh();
	}

	/**
	 * PULL: header hidden or pulled short of its height. RELEASE: pulled out fully. REFRESHING:
	 * header fully shown with progress.
	 */
	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * The header comes out at half the finger's travel.
	 */
	private static final float FRICTION = 2f;

	private final T refreshableView;
	private final HeaderFrame headerFrame;
	private final View image;
	private final View progress;
	private final TextView text;
	private final TextView subText;
	/**
	 * A downward move past this distance tells a pull from a tap.
	 */
	private final int touchSlop;

	private int headerHeight;
	private int state = STATE_PULL;
	private boolean dragging;
	private float startY;
	private OnRefreshListener listener;

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerFrame = new HeaderFrame(context);
		View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, headerFrame, false);
		// Bottom gravity keeps the header's lower part in view while the frame shows only part of
		// it, so the header appears from the bottom as the frame grows.
		headerFrame.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		image = header.findViewById(R.id.pull_to_refresh_image);
		progress = header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		subText = (TextView) header.findViewById(R.id.pull_to_refresh_sub_text);

		// The inner view is built from the same attributes (divider, numColumns...), but without
		// the id, which stays with this layout.
		refreshableView = createRefreshableView(context, attrs);
		// With the id cleared, findViewById with the layout's id finds this layout and not the
		// inner view.
		refreshableView.setId(View.NO_ID);
		if (refreshableView instanceof ListView)
			((ListView) refreshableView).addHeaderView(headerFrame, null, false);
		else
			addView(headerFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Zero height with weight 1 gives the inner view all the space the header does not take.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// Sets the pull label and collapses the header to height 0.
		setState(STATE_PULL);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView()
	{
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		this.listener = listener;
	}

	public boolean isRefreshing()
	{
		return state == STATE_REFRESHING;
	}

	/**
	 * Shows the refreshing state; the listener is called only if notifyListener is true.
	 */
	public void setRefreshing(boolean notifyListener)
	{
		// Sets the visible height to Integer.MAX_VALUE, which HeaderFrame caps at the header's
		// measured height.
		setState(STATE_REFRESHING);
		if (notifyListener && listener != null)
			listener.onRefresh();
	}

	/**
	 * Hides the header again.
	 */
	public void onRefreshComplete()
	{
		// Clears dragging first, since setState collapses the header only while no drag is going
		// on.
		dragging = false;
		setState(STATE_PULL);
	}

	public void setSubtitleLabel(CharSequence label, Mode mode)
	{
		subText.setText(label);
		subText.setVisibility(label == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * True when the refreshable view is shown and scrolled to its very top.
	 */
	protected boolean isReadyForPull()
	{
		if (refreshableView.getVisibility() != View.VISIBLE)
			return false;
		if (!(refreshableView instanceof AbsListView))
			return refreshableView.getScrollY() == 0;
		AbsListView list = (AbsListView) refreshableView;
		View first = list.getChildAt(0);
		// An empty list counts as at its top. Otherwise the adapter's first row must be showing
		// and not scrolled above the top padding.
		return first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() >= list.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// While refreshing, touches go straight to the inner view.
		if (state == STATE_REFRESHING)
			return false;
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only downward moves count. startY is reset where the slop was passed, so the header
			// does not jump out by the slop.
			if (!dragging && ev.getY() - startY > touchSlop && isReadyForPull())
			{
				dragging = true;
				startY = ev.getY();
			}
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent here and not to the inner view.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!dragging)
			return false;
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			// Example: a finger 240 px below startY shows 120 px of header. Moving back above
			// startY gives 0, never a negative height.
			int pulled = Math.max(0, Math.round((ev.getY() - startY) / FRICTION));
			headerFrame.setVisibleHeight(pulled);
			// headerHeight is updated by every HeaderFrame measure; reaching it switches to
			// RELEASE.
			int newState = pulled >= headerHeight ? STATE_RELEASE : STATE_PULL;
			// Changes state only on a transition, so labels and arrow rotation are not set again
			// on every move.
			if (newState != state)
				setState(newState);
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture ends like a release: past the header's height it still refreshes.
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (state == STATE_RELEASE)
				setRefreshing(true);
			else
				setState(STATE_PULL);
			break;
		}
		return true;
	}

	private void setState(int state)
	{
		this.state = state;
		switch (state)
		{
		case STATE_PULL:
			text.setText(R.string.pull_to_refresh_pull_label);
			image.setRotation(0);
			break;
		case STATE_RELEASE:
			text.setText(R.string.pull_to_refresh_release_label);
			image.setRotation(180);
			break;
		case STATE_REFRESHING:
			text.setText(R.string.pull_to_refresh_refreshing_label);
			headerFrame.setVisibleHeight(Integer.MAX_VALUE);
			break;
		}
		image.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		progress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		// While the finger is down the height follows the finger, so PULL collapses the header
		// only after the drag.
		if (state == STATE_PULL && !dragging)
			headerFrame.setVisibleHeight(0);
	}

	/**
	 * Holds the header at its bottom and shows only the given part of its height.
	 */
	private class HeaderFrame extends FrameLayout
	{
		private int visibleHeight;

		HeaderFrame(Context context)
		{
			super(context);
		}

		void setVisibleHeight(int height)
		{
			visibleHeight = height;
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Measures with unlimited height to learn the header's full height, then reports only
			// the visible part.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// Written on every measure; touch handling compares the pull with this value.
			headerHeight = getMeasuredHeight();
			setMeasuredDimension(getMeasuredWidth(), Math.min(visibleHeight, headerHeight));
		}
	}
}
