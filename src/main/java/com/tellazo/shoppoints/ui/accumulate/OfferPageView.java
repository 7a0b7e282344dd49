/*
 * Large card for one offer: a transparent panel that shows the offer's icon, loaded at 260×260 dp,
 * with a points badge for scan offers. setOffer sets the badge at once and then loads the image.
 * onImageLoaded swaps the spinner for the image, sets isLoaded and notifies the optional
 * OnOfferImageLoadedListener. setOffer needs the child views bound by onFinishInflate.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

public class OfferPageView extends RelativeLayout {

	public static interface OnOfferImageLoadedListener {
		void onImageLoaded();
	}

	private Offer offer;
	private ProgressBar activityView;
	private ImageView imageView;
	private TextView scanText;

	private boolean isLoaded;
	private OnOfferImageLoadedListener listener;

	public OfferPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		activityView = (ProgressBar) findViewById(R.id.activity);
		imageView = (ImageView) findViewById(R.id.imageView);
		scanText = (TextView) findViewById(R.id.scanText);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(final Offer offer) {
		this.offer = offer;

		if (offer instanceof ScanOffer) {
			scanText.setVisibility(View.VISIBLE);
			ScanOffer scanOffer = (ScanOffer) offer;
			// A bonus of 0 gives a grey badge that shows the total bonus instead; any other value
			// gives an orange badge with the bonus itself, so a bonus of 5 shows "5" in orange.
			if (scanOffer.getBonus() == 0) {
				scanText.setBackgroundResource(R.drawable.point_scan_gray);
				scanText.setText(Integer.toString(scanOffer.getTotalBonus()));
			}
			else {
				scanText.setBackgroundResource(R.drawable.point_scan_orange);
				scanText.setText(Integer.toString(scanOffer.getBonus()));
			}
		}
		else {
			scanText.setVisibility(View.GONE);
		}

		// Without an icon the placeholder is shown synchronously, so the listener fires inside
		// setOffer and has to be set beforehand to hear about it.
		if (TextUtils.isEmpty(offer.getIcon())) {
			onImageLoaded(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_214));
		}
		else {
			// Only the download path shows the spinner and clears the old image. A failed download
			// falls back to the same placeholder as a missing icon, so either callback ends with
			// an image shown and isLoaded true.
			activityView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(null);
			Image.load(offer.getIcon(), DIPConvertor.dptopx(260), DIPConvertor.dptopx(260), new ImagesCache.OnImageLoadedListener() {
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
		activityView.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(bmp);
		isLoaded = true;
		if (listener != null) {
			listener.onImageLoaded();
		}
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public OnOfferImageLoadedListener getOnOfferImageLoadedListener() {
		return listener;
	}

	public void setOnOfferImageLoadedListener(OnOfferImageLoadedListener listener) {
		this.listener = listener;
	}

}
