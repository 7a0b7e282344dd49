/*
 * Supplies a ListView built from the layout's attributes, so the base class adds the refresh
 * header as a non-selectable list header instead of above the list.
 */
package com.tellazo.utils.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView; the header takes list position 0.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView>
{
	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs)
	{
		return new ListView(context, attrs);
	}
}
