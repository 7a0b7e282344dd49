/*
 * Compact card for an offer that shows a progress spinner until the offer's icon, or a bundled
 * placeholder, arrives, and then shows the image and the offer name. For scan offers a ribbon
 * shows whether scanning is available now, later, or neither. While it waits, refreshRemainingTime
 * writes an hh:mm:ss countdown, and a RefreshTimeRunnable re-runs it every 500 ms through a shared
 * static Handler until the time is up. setOffer is the entry point and expects onFinishInflate to
 * have bound the child views.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Offer;
import com.tellazo.shoppoints.model.ScanOffer;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;

import java.lang.ref.WeakReference;
import java.util.Date;

public class OfferPageMiniView extends RelativeLayout {

	private Offer offer;
	private boolean isLoaded;

	private ProgressBar activityIndicator;
	private ImageView iconView;
	private TextView descriptionView;
	private TextView ribbonView;
	private RefreshTimeRunnable refreshRunnable;

	/**
	 * Created once for all instances when the class is initialised, so it is bound to the Looper
	 * of the thread that first loads the class; every countdown is posted through it.
	 */
	private static Handler mainLoopHandler = new Handler();

	public OfferPageMiniView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		activityIndicator = (ProgressBar) findViewById(R.id.activity);
		iconView = (ImageView) findViewById(R.id.imageView);
		descriptionView = (TextView) findViewById(R.id.titleView);
		ribbonView = (TextView) findViewById(R.id.ribbonView);
	}

	/**
	 * Scan offers get one of three ribbon states: available now (scan icon), available later
	 * (clock icon plus countdown), or neither (grey background). Any other offer type hides the
	 * ribbon.
	 */
	private void refreshRibbon() {
		if (offer instanceof ScanOffer) {
			ribbonView.setVisibility(View.VISIBLE);
			ScanOffer sOffer = (ScanOffer) offer;
			if (sOffer.isScanAvailable()) {
				ribbonView.setBackgroundResource(R.drawable.term_ribbon);
				ribbonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.term_ribbon_scan, 0, 0, 0);
				ribbonView.setText(getContext().getString(R.string.FOR_SCAN));
			}
			else {
				// A next scan date that has passed (0 when there is none): a grey ribbon and no
				// countdown.
				if (sOffer.getNextScanDate() > new Date().getTime()) {
					ribbonView.setBackgroundResource(R.drawable.term_ribbon);
					ribbonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.term_ribbon_clock, 0, 0, 0);
					ribbonView.setText(getContext().getString(R.string.FOR_SCAN));
					refreshRemainingTime();
				}
				else {
					ribbonView.setBackgroundResource(R.drawable.term_ribbon_grey);
					ribbonView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.term_ribbon_scan, 0, 0, 0);
					ribbonView.setText(getContext().getString(R.string.FOR_SCAN));
				}
			}

		}
		else {
			ribbonView.setVisibility(View.GONE);
		}
	}

	private void refreshRemainingTime() {
		// Integer division drops the milliseconds, so 3,725,400 ms left gives 3725 s, which the
		// lines below split into 1 h, 2 min, 5 s and show as 01:02:05. Hours are not capped at 24.
		long secondsLeft = (offer.getBonusNextUseDate() - new Date().getTime()) / 1000;
		if (secondsLeft < 0) {
			refreshRibbon();
			// Once the time has passed, the pending runnable is removed and the field cleared; a
			// runnable that is already running sees the cleared field and stops re-posting.
			if (refreshRunnable != null) {
				mainLoopHandler.removeCallbacks(refreshRunnable);
				refreshRunnable = null;
			}
		}
		else {
			int hours = (int) (secondsLeft / 3600);
			int minutes = (int) ((secondsLeft - hours * 3600) / 60);
			int seconds = (int) (secondsLeft - hours * 3600 - minutes * 60);
			ribbonView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

			// Only one runnable is posted per view; that runnable then posts itself again every
			// 500 ms until the time is up.
			if (refreshRunnable == null) {
				refreshRunnable = new RefreshTimeRunnable(this);
				mainLoopHandler.postDelayed(refreshRunnable, 500);
			}
		}
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(final Offer offer) {
		this.offer = offer;
		activityIndicator.setVisibility(View.VISIBLE);
		// The old image is cleared and the name hidden first, so a reused view never shows the
		// previous offer while the new icon loads.
		iconView.setImageBitmap(null);
		descriptionView.setVisibility(View.INVISIBLE);

		descriptionView.setText(offer.getName());

		refreshRibbon();

		if (TextUtils.isEmpty(offer.getIcon())) {
			// An offer without an icon gets the placeholder straight away, so isLoaded is already
			// true when setOffer returns.
			onImageLoaded(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_125));
		}
		else {
			Image.load(offer.getIcon(), DIPConvertor.dptopx(245), DIPConvertor.dptopx(214), new ImagesCache.OnImageLoadedListener() {
				@Override
				public void imageLoaded(String url, Bitmap image) {
					onImageLoaded(image);
				}

				@Override
				public void imageError(String url, int statusCode) {
					onImageLoaded(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_214));
				}
			});
		}
	}

	private void onImageLoaded(Bitmap bmp) {
		activityIndicator.setVisibility(View.GONE);
		descriptionView.setVisibility(View.VISIBLE);
		iconView.setImageBitmap(bmp);
		isLoaded = true;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * Holds the view only weakly, so a queued post does not keep a discarded view alive; once the
	 * view has been collected, the chain of posts ends at the next run.
	 */
	private static class RefreshTimeRunnable implements Runnable {

		private WeakReference<OfferPageMiniView> cellRef;

		public RefreshTimeRunnable(OfferPageMiniView cell) {
			cellRef = new WeakReference<OfferPageMiniView>(cell);
		}

		@Override
		public void run() {
			OfferPageMiniView cell = cellRef.get();
			if (cell != null) {
				cell.refreshRemainingTime();
				// Re-posts only while it is still the view's current runnable;
				// refreshRemainingTime sets that field to null when the countdown expires.
				if (cell.refreshRunnable == this)
					mainLoopHandler.postDelayed(this, 500);
			}
		}
	}

}
