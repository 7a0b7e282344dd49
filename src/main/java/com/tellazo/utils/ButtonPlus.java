/*
 * Darkens a button's background with a translucent black color filter chosen by the button's
 * state, so one drawable serves the disabled, pressed, focused and normal looks.
 * drawableStateChanged picks the state and calls a change method. That method sets the filter on
 * originalBackground, records previousState and redraws. originalBackground is captured whenever
 * the background is set through setBackgroundDrawable or setBackgroundResource.
 */
package com.tellazo.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonPlus extends Button
{
	public ButtonPlus(Context context)
	{
		super(context);
	}

	public ButtonPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ButtonPlus(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void drawableStateChanged()
	{
		// Disabled outranks pressed, and pressed outranks focused; a change method runs only when
		// the chosen state differs from previousState, which spares repeated invalidations.
		if(!isEnabled())
		{
			if(previousState != State.DISABLED)
			{
				changeToDisabledState();
			}
		}
		else
		{
			if(isPressed())
			{
				if(previousState != State.PRESSED)
				{
					changeToPressedState();
				}
			}
			else
			{
				if(isFocused())
				{
					if(previousState != State.FOCUSED)
					{
						changeToFocusedState();
					}
				}
				else
				{
					if(previousState != State.NORMAL)
					{
						changeToNormalState();
					}
				}
			}
		}
		super.drawableStateChanged();
	}
	
	@Override
    @SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable d)
	{
		super.setBackgroundDrawable(d);
		originalBackground = d;
		// mutate() keeps the color filter off other drawables that share this one's constant
		// state, such as the same resource used on another button.
		originalBackground.mutate();
	}

	@Override
    @SuppressWarnings("deprecation")
	public void setBackgroundResource(int resid)
	{
		super.setBackgroundResource(resid);
		originalBackground = getBackground();
		originalBackground.mutate();
	}
	
	protected Drawable originalBackground;
	
	protected State previousState = State.NORMAL;
	
	protected enum State
	{
		UNDEFINED, NORMAL, DISABLED, FOCUSED, PRESSED
	};
	
	protected void changeToNormalState()
	{
		originalBackground.setColorFilter(null);
		previousState = State.NORMAL;
		invalidate();
	}
	
	protected void changeToFocusedState()
	{
		originalBackground.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.FOCUSED;
		invalidate();
	}
	
	protected void changeToPressedState()
	{
		originalBackground.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.PRESSED;
		invalidate();
	}
	
	protected void changeToDisabledState()
	{
		originalBackground.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
		previousState = State.PRESSED;
		invalidate();
	}
}
