/*
 * Shows adapter items as a vertical wheel inside a ScrollView and snaps the item nearest the
 * middle to the center. View index i sits at top margin CONTAINER_MIDDLE + i * cellHeight in a
 * 100000-pixel RelativeLayout, so negative indexes lie above the middle and, when infinite, wrap
 * onto adapter positions through indexInAdapter. onScrollChanged adds views for visible indexes
 * and recycles hidden ones. Flings run on a private Scroller stepped by scrollerTask; when it
 * stops, scrollToCenterIndex snaps and notifies the listener.
 */
package com.tellazo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CenteredListView extends ScrollView
{
	private static final int CONTAINER_SIZE = 100000;
	private static final int CONTAINER_MIDDLE = CONTAINER_SIZE / 2;

	public interface OnItemSelectedListener
	{
		public void onItemSelected(CenteredListView parent, int position);
	}

	public CenteredListView(Context context)
	{
		this(context, null);
	}

	public CenteredListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if(!isInEditMode())
		{
			mainLoopHandler = new Handler(Looper.getMainLooper());
		}
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		setClickable(false);
		setFocusable(false);

		container = new RelativeLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
		                                                               CONTAINER_SIZE);
		container.setLayoutParams(params);
		addView(container);

		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Unless setCellHeight ran first, each cell is as tall as the view; layoutFinished
				// then lets onScrollChanged run, and it divides by cellHeight.
				if(cellHeight == 0)
				{
					cellHeight = getHeight();
				}
				layoutFinished = true;
				// Centers item selectedIndex: with view height 300, cellHeight 100 and index 2
				// this scrolls to 50000 + 200 - 100 = 50100, placing the cell at 50200-50300
				// inside the window 50100-50400.
				scrollTo(0,
				         CONTAINER_MIDDLE
				         + selectedIndex * cellHeight
				         - ((getHeight() - cellHeight) / 2));
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		scroller = new Scroller(getContext());
		scrollerTask = new Runnable()
		{
			@Override
			public void run()
			{
				scroller.computeScrollOffset();
				scrollTo(0, scroller.getCurrY());
				// In finite mode the fling is cut short once the middle item leaves 0..count-1,
				// and the final snap clamps back to the nearest end.
				if(!infinite)
				{
					int currentY = getScrollY();
					int middleVisibleIndex;
					if(getHeight() / 2 + currentY >= CONTAINER_MIDDLE)
					{
						middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
					}
					else
					{
						// Division truncates toward zero, so below the middle 1 is subtracted: an
						// offset of -50 with cellHeight 100 gives index -1 rather than 0.
						middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight - 1;
					}
					if(middleVisibleIndex < 0)
					{
						scroller.forceFinished(true);
					}
					if(middleVisibleIndex >= adapter.getCount())
					{
						scroller.forceFinished(true);
					}
				}
				if(!scroller.isFinished())
				{
					mainLoopHandler.post(this);
				}
				else
				{
					scrollToCenterIndex();
				}
			}
		};
	}

	private void scrollToCenterIndex()
	{
		if(adapter == null || adapter.getCount() == 0)
		{
			return;
		}
		int middleVisibleIndex = currentMiddleIndex();
		smoothScrollTo(0,
		               CONTAINER_MIDDLE + middleVisibleIndex * cellHeight - ((getHeight() - cellHeight) / 2));
		// When infinite, the snapped index may be negative or past the end, so it is mapped to an
		// adapter position before being stored and reported.
		selectedIndex = indexInAdapter(middleVisibleIndex);
		if(listener != null)
		{
			listener.onItemSelected(this, selectedIndex);
		}
	}

	private int currentMiddleIndex()
	{
		int currentY = getScrollY();
		int middleVisibleIndex;
		if(getHeight() / 2 + currentY >= CONTAINER_MIDDLE)
		{
			middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
		}
		else
		{
			middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		if(!infinite)
		{
			if(middleVisibleIndex < 0)
			{
				middleVisibleIndex = 0;
			}
			if(middleVisibleIndex >= adapter.getCount())
			{
				middleVisibleIndex = adapter.getCount() - 1;
			}
		}
		return middleVisibleIndex;
	}

	/**
	 * Maps a view index onto 0..count-1 with wraparound for negatives: with 5 items, 7 gives 2, -1
	 * gives 4 and -5 gives 0. Needs a non-empty adapter.
	 */
	private int indexInAdapter(int indexInView)
	{
		int indexInAdapter;
		if(indexInView >= 0)
		{
			indexInAdapter = indexInView % adapter.getCount();
		}
		else
		{
			int rem = (-indexInView) % adapter.getCount();
			if(rem == 0)
			{
				indexInAdapter = 0;
			}
			else
			{
				indexInAdapter = adapter.getCount() - rem;
			}
		}
		return indexInAdapter;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if(!layoutFinished)
		{
			return;
		}
		if(adapter == null || adapter.getCount() == 0)
		{
			return;
		}
		// The first index comes from the top edge and the last from the bottom edge, so partly
		// shown cells on either side are filled too.
		int firstVisibleIndex;
		if(t >= CONTAINER_MIDDLE)
		{
			firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight;
		}
		else
		{
			firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight - 1;
		}
		int lastVisibleIndex;
		if(getHeight() + t >= CONTAINER_MIDDLE)
		{
			lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight;
		}
		else
		{
			lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight - 1;
		}

		// Iterates over a copy because entries are removed from visibleViews inside the loop.
		Set<Integer> visibleIndexes = new TreeSet<>(visibleViews.keySet());
		for(Integer index : visibleIndexes)
		{
			if(index < firstVisibleIndex || index > lastVisibleIndex)
			{
				View viewToRemove = visibleViews.get(index);
				container.removeView(viewToRemove);
				visibleViews.remove(index);
				viewsToReuse.add(viewToRemove);
			}
		}

		for(int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
		{
			// In finite mode, indexes outside the adapter stay empty, which leaves blank space
			// before the first item and after the last.
			if(visibleViews.get(i) == null && (infinite || (i >= 0 && i < adapter.getCount())))
			{
				int indexInAdapter = indexInAdapter(i);
				View newView = adapter.getView(indexInAdapter, viewsToReuse.poll(), container);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				                                                                     cellHeight);
				params.topMargin = CONTAINER_MIDDLE + cellHeight * i;
				newView.setLayoutParams(params);
				container.addView(newView);
				visibleViews.put(i, newView);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean eventConsumed = super.onTouchEvent(ev);
		if(eventConsumed)
		{
			if(ev.getAction() == MotionEvent.ACTION_UP)
			{
				// If super.onTouchEvent started a fling, the scroller is still running and
				// scrollerTask snaps when it ends; otherwise the snap happens now.
				if(scroller.isFinished())
				{
					scrollToCenterIndex();
				}
			}
			else
			{
				if(ev.getAction() == MotionEvent.ACTION_DOWN)
				{
					// A new touch stops any running fling so the finger takes over the scroll.
					mainLoopHandler.removeCallbacks(scrollerTask);
					scroller.forceFinished(true);
				}
			}
		}
		return eventConsumed;
	}

	public void setAdapter(final Adapter adapter)
	{
		this.adapter = adapter;

		Set<Integer> visibleIndexes = new TreeSet<>(visibleViews.keySet());
		for(Integer index : visibleIndexes)
		{
			View viewToRemove = visibleViews.get(index);
			container.removeView(viewToRemove);
			visibleViews.remove(index);
			viewsToReuse.add(viewToRemove);
		}

		selectedIndex = 0;
		int y = CONTAINER_MIDDLE + selectedIndex * cellHeight - ((getHeight() - cellHeight) / 2);
		// A scrollTo to the current position does not trigger onScrollChanged, so it is called
		// directly to fill in views for the new adapter.
		if(y == getScrollY())
		{
			onScrollChanged(0, y, 0, 0);
		}
		else
		{
			scrollTo(0, y);
		}
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	@Override
	public void fling(int velocityY)
	{
		// Bounds the scroller to the container's full height; scrollerTask applies its positions
		// in place of ScrollView's own fling.
		scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
		mainLoopHandler.post(scrollerTask);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		this.listener = listener;
	}

	public OnItemSelectedListener getOnItemSelectedListener()
	{
		return listener;
	}

	public void setCellHeight(int cellHeight)
	{
		this.cellHeight = cellHeight;
	}

	public int getCellHeight()
	{
		return cellHeight;
	}

	public void setInfinite(boolean infinite)
	{
		this.infinite = infinite;
	}

	public boolean isInfinite()
	{
		return infinite;
	}

	/**
	 * Does nothing when there are no items; position is used as a view index and is not
	 * range-checked here.
	 */
	public void setSelectedIndex(int position)
	{
		if(adapter == null || adapter.getCount() == 0)
		{
			return;
		}
		selectedIndex = position;
		int y = CONTAINER_MIDDLE + selectedIndex * cellHeight - ((getHeight() - cellHeight) / 2);
		if(y == getScrollY())
		{
			onScrollChanged(0, y, 0, 0);
		}
		else
		{
			scrollTo(0, y);
		}
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	private Adapter adapter;
	private OnItemSelectedListener listener;

	private int selectedIndex;
	private int cellHeight;

	private Handler mainLoopHandler;

	private LinkedList<View> viewsToReuse = new LinkedList<View>();
	private Map<Integer, View> visibleViews = new HashMap<Integer, View>();
	private RelativeLayout container;
	private boolean layoutFinished = false;
	private boolean infinite;

	private Scroller scroller;
	private Runnable scrollerTask;
}
