/*
 * Shows a bonus amount on a gift button that stays hidden behind a progress spinner until the
 * owner marks the page ready. onFinishInflate binds both child views and routes the button's click
 * to the optional OnBonusClickedListener, so setReady and setBonus may only be called after
 * inflation has finished. setReady decides which of the two children is visible, and setBonus
 * keeps the stored number and the button label in step.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tellazo.shoppoints.R;

public class BonusPageView extends FrameLayout {

	/**
	 * Receives the page itself, so one listener can serve several pages and read getBonus from the
	 * page that was clicked.
	 */
	public static interface OnBonusClickedListener {
		void onBonusClicked(BonusPageView bonusPage);
	}

	private ProgressBar activityIndicator;
	private Button giftButton;

	private int bonus;
	private boolean ready;
	private OnBonusClickedListener listener;

	public BonusPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		activityIndicator = (ProgressBar) findViewById(R.id.activity);
		giftButton = (Button) findViewById(R.id.giftButton);

		giftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBonusClicked(BonusPageView.this);
				}
			}
		});
		// The button starts INVISIBLE rather than GONE, so it keeps its layout space until the
		// first setReady call switches it to VISIBLE or GONE.
		giftButton.setVisibility(View.INVISIBLE);
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
		if (ready) {
			activityIndicator.setVisibility(View.GONE);
			giftButton.setVisibility(View.VISIBLE);
		}
		else {
			activityIndicator.setVisibility(View.VISIBLE);
			giftButton.setVisibility(View.GONE);
		}
	}

	public int getBonus() {
		return bonus;
	}

	public void setBonus(int bonus) {
		this.bonus = bonus;
		giftButton.setText(Integer.toString(bonus));
	}

	public View getGiftButton() {
		return giftButton;
	}

	public OnBonusClickedListener getOnBonusClickedListener() {
		return listener;
	}

	public void setOnBonusClickedListener(OnBonusClickedListener listener) {
		this.listener = listener;
	}

}
