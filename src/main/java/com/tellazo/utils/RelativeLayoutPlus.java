package com.tellazo.utils;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports the soft keyboard: when the window is resized for the keyboard,
 * the layout's height shrinks (shown) and later grows back (hidden) while its width stays.
 */
public class RelativeLayoutPlus extends RelativeLayout
{
	public interface OnKeyboardChangedListener
	{
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	/**
	 * Height changes smaller than this (in dp) are not taken for the keyboard.
	 */
	private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

	private final List<OnKeyboardChangedListener> listeners = new ArrayList<OnKeyboardChangedListener>();
	/**
	 * The flag makes each change fire once, not on every measure pass at the new height.
	 */
	private boolean keyboardShown;

	public RelativeLayoutPlus(Context context)
	{
		super(context);
	}

	public RelativeLayoutPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void addKeyboardStateChangedListener(OnKeyboardChangedListener listener)
	{
		listeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Listeners run before measuring, so views they hide or show take part in this pass.
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);
		// getHeight is still the last layout's height, so comparing it with the spec's size shows
		// the resize before it is laid out.
		int oldHeight = getHeight();
		// Example: at density 2 the threshold is 200 px.
		int threshold = Math.round(KEYBOARD_MIN_HEIGHT_DP * getResources().getDisplayMetrics().density);
		// Zero height means there has been no layout yet. A width change is not taken for the
		// keyboard. Neither case calls the listeners.
		if (oldHeight != 0 && MeasureSpec.getSize(widthMeasureSpec) == getWidth())
		{
			if (!keyboardShown && oldHeight - newHeight > threshold)
			{
				keyboardShown = true;
				// Iterates over a copy so a listener may add listeners without a
				// ConcurrentModificationException.
				for (OnKeyboardChangedListener l : new ArrayList<OnKeyboardChangedListener>(listeners))
					l.onKeyboardShown();
			}
			else if (keyboardShown && newHeight - oldHeight > threshold)
			{
				keyboardShown = false;
				for (OnKeyboardChangedListener l : new ArrayList<OnKeyboardChangedListener>(listeners))
					l.onKeyboardHidden();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
