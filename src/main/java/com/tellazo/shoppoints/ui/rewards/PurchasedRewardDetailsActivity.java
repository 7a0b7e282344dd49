/*
 * A detail screen for an already purchased reward, built once in onCreate from the PurchasedReward
 * passed in the intent extra. The code is shown as plain text, as an EAN-13 barcode drawn here
 * with ZXing, or not at all. Two labels say how the certificate and the PIN were delivered, and
 * optional HTML details load from an asset template, with their links opened outside the app.
 * generateEAN13Checksum completes 12-digit codes before generateBarcode turns them into a bitmap
 * whose bottom strip is trimmed so that only a few bars reach down. Each resume logs a view event.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.PurchasedReward;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.InputStreamUtils;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class PurchasedRewardDetailsActivity extends BaseActivity

{

	public static final String INTENT_PARAM_PURCHASED_REWARD = "purchased_reward";
	/**
	 * Height in pixels of the bottom strip of the barcode, where only selected bars are drawn.
	 */
	private static final int BARCODE_EXTENSION_HEIGHT = DIPConvertor.dptopx(8);
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private PurchasedReward reward;

	private ActivityBar activityBar;
	private ImageView logoView;
	private TextView titleView;
	private ViewGroup barcodeContainer;
	private TextView barcodeText;
	private ImageView barcodeView;
	private ViewGroup codeContainer;
	private TextView codeText;
	private TextView certDeliveryView;
	private TextView pinDeliveryView;
	private WebView detailsView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchased_reward_activity);
		// A missing extra is fatal, since the screen cannot be built without the reward.
		reward = (PurchasedReward) getIntent().getSerializableExtra(INTENT_PARAM_PURCHASED_REWARD);
		if (reward == null) {
			throw new NullPointerException("You must supply INTENT_PARAM_PURCHASED_REWARD parameter with intent");
		}
		activityBar = (ActivityBar) findViewById(R.id.activityBar);
		activityBar.setTitle(reward.getName());
		logoView = (ImageView) findViewById(R.id.logoView);
		titleView = (TextView) findViewById(R.id.rewardTitleView);
		barcodeContainer = (ViewGroup) findViewById(R.id.barcodeContainer);
		barcodeText = (TextView) findViewById(R.id.barcodeText);
		barcodeView = (ImageView) findViewById(R.id.barcodeView);
		codeContainer = (ViewGroup) findViewById(R.id.codeContainer);
		codeText = (TextView) findViewById(R.id.codeText);
		certDeliveryView = (TextView) findViewById(R.id.certDeliveryView);
		pinDeliveryView = (TextView) findViewById(R.id.pinDeliveryView);
		detailsView = (WebView) findViewById(R.id.detailsView);

		// The icon is requested at 312 by 208 dp; on error the logo view keeps whatever the layout
		// gives it.
		Image.load(reward.getIconUrl(), DIPConvertor.dptopx(312), DIPConvertor.dptopx(208), new ImagesCache.OnImageLoadedListener()
		{
			@Override
			public void imageLoaded(String url, Bitmap image)
			{
				logoView.setImageBitmap(image);
			}

			@Override
			public void imageError(String url, int statusCode)
			{

			}
		});

		String data = reward.getCode();
		// An empty code hides both the text and the barcode areas. Format NONE shows the raw code
		// as text, and any other format tries a barcode.
		if (TextUtils.isEmpty(data)) {
			codeContainer.setVisibility(View.GONE);
			barcodeContainer.setVisibility(View.GONE);
		} else if (reward.getBarcodeFormat() == PurchasedReward.BarcodeFormat.NONE) {
			barcodeContainer.setVisibility(View.GONE);
			codeText.setText(data);
		} else {
			codeContainer.setVisibility(View.GONE);
			// A 12-digit EAN gets its check digit appended, so 400638133393 becomes 4006381333931.
			if (data.length() == 12 && reward.getBarcodeFormat() == PurchasedReward.BarcodeFormat.EAN) {
				data = String.format(Locale.US, "%s%s", data, generateEAN13Checksum(data));
			}
			Bitmap barcode = generateBarcode(reward.getBarcodeFormat(), data);
			// generateBarcode returns null for any format other than EAN and whenever encoding
			// throws; the barcode area is then hidden, with no fallback to text.
			if (barcode == null) {
				barcodeContainer.setVisibility(View.GONE);
			} else {
				barcodeView.setImageBitmap(barcode);
				// Groups the digits 1, 6 and 6 as they are printed under an EAN-13 symbol, so
				// 4006381333931 reads "4  006381  333931".
				barcodeText.setText(String.format("%s  %s  %s    ", data.substring(0, 1),
																	data.substring(1, 7),
																	data.substring(7, 13)));
			}
		}

		// Only SMS and MAIL produce a label; any other delivery type hides the view, here and for
		// the PIN below.
		switch (reward.getCertificatDeliveryType()) {
			case SMS:
				certDeliveryView.setText(String.format(getString(R.string.CERTIFICATE_WAS_SENT_BY_s), getString(R.string.SENT_BY_PHONE)));
				break;
			case MAIL:
				certDeliveryView.setText(String.format(getString(R.string.CERTIFICATE_WAS_SENT_BY_s), getString(R.string.SENT_BY_EMAIL)));
				break;
			default:
				certDeliveryView.setVisibility(View.GONE);
				break;
		}

		switch (reward.getPinCodeDeliveryType()) {
			case SMS:
				pinDeliveryView.setText(String.format(getString(R.string.PINCODE_WAS_SENT_BY_s), getString(R.string.SENT_BY_PHONE)));
				break;
			case MAIL:
				pinDeliveryView.setText(String.format(getString(R.string.PINCODE_WAS_SENT_BY_s), getString(R.string.SENT_BY_EMAIL)));
				break;
			default:
				pinDeliveryView.setVisibility(View.GONE);
				break;
		}

		titleView.setText(reward.getName());

		// The transparent background lets the screen behind show through the details.
		detailsView.setBackgroundColor(Color.TRANSPARENT);
		if (TextUtils.isEmpty(reward.getDetails())) {
			detailsView.setVisibility(View.GONE);
		} else {
			try {
				String html = InputStreamUtils.toString(getAssets().open("offer_details.html"));
				// Uses a plain replace, not a regex, so the details are inserted literally. The
				// asset base URL lets the template load files from the app's assets.
				html = html.replace("?OFFER_BODY_HERE?", reward.getDetails());
				detailsView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Every link tap is sent to an outside app with ACTION_VIEW, and returning true keeps
			// the WebView from navigating itself. A failure, such as having no app for the URL, is
			// ignored.
			detailsView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url)
				{
					try {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					} catch (Exception e) {
					}
					return true;
				}
			});
		}



	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Logged on every resume, not just once per screen, with the reward type's numeric value
		// as the parameter.
		EventLogger.logView(EventLogger.Event.USED_REWARD, Integer.toString(reward.getType().getVal()));
	}

	/**
	 * Computes the EAN-13 check digit of a 12-digit string. Going leftwards from the rightmost
	 * digit, digits are weighted 3 and 1 in turn, and the check digit is what brings the sum up to
	 * a multiple of ten. For 400638133393 the weighted sum is 20 + 3×23 = 89, so the check digit
	 * is 1.
	 */
	private static String generateEAN13Checksum(String data) {
		int oddSum = 0, evenSum = 0;

		boolean even = true;
		// Digits move between chars and values by subtracting or adding 48, the char code of '0',
		// so a length other than 12 returns "0".
		int checkDigit = 48;

		char[] code = data.toCharArray();
		if (code.length == 12) {
			// Walks from the last index down to 0, so the rightmost digit goes into evenSum, the
			// sum weighted 3.
			for (int i = code.length; i-- > 0; ) {
				if (even) {
					evenSum += (code[i] - 48);
				} else {
					oddSum += (code[i] - 48);
				}
				even = !even;
			}
			int remainder = ((oddSum + (3 * evenSum)) % 10);
			int checkInt = (10 - remainder) % 10;
			checkDigit = checkInt + 48;
		}

		return String.valueOf((char) checkDigit);
	}

	/**
	 * Renders EAN codes only, at 200 by 80 dp. The matrix becomes an ARGB pixel array in which
	 * every row above the bottom strip is copied in full.
	 */
	private static Bitmap generateBarcode(PurchasedReward.BarcodeFormat barcodeFormatInner, String contents) {
		BarcodeFormat barcodeFormatOuter = null;
		Bitmap bitmap = null;
		switch (barcodeFormatInner) {
			case EAN:
				barcodeFormatOuter = BarcodeFormat.EAN_13;
				try {
					String encoding = "ISO-8859-1";

					Map<EncodeHintType, Object> hints = null;
					if (encoding != null) {
						hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
						hints.put(EncodeHintType.CHARACTER_SET, encoding);
					}
					MultiFormatWriter writer = new MultiFormatWriter();
					BitMatrix result;
					result = writer.encode(contents, barcodeFormatOuter, DIPConvertor.dptopx(200), DIPConvertor.dptopx(80), hints);
					int width = result.getWidth();
					int height = result.getHeight();
					// Pixels left unwritten stay 0, which is fully transparent in ARGB_8888; this
					// is what cuts the other bars short in the bottom strip.
					int[] pixels = new int[width * height];
					for (int y = 0; y < height - BARCODE_EXTENSION_HEIGHT; y++) {
						int offset = y * width;
						for (int x = 0; x < width; x++) {
							pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
						}
					}

					// Bottom strip, pass 1 of 4: from the left edge, copies up to the start of the
					// third bar, keeping the two start guard bars.
					for (int y = height - BARCODE_EXTENSION_HEIGHT; y < height; y++) {
						int offset = y * width;
						int lines = 0;
						boolean isLine = false;
						for (int x = 0; x < width; x++) {
							boolean res = result.get(x, y);
							if (isLine == false && res == true) {
								isLine = true;
								lines++;
								if (lines == 3) break;
							}
							if (isLine == true && res == false) {
								isLine = false;
							}
							pixels[offset + x] = res ? BLACK : WHITE;
						}
					}

					// Pass 2 does the same from the right edge, keeping the two end guard bars.
					for (int y = height - BARCODE_EXTENSION_HEIGHT; y < height; y++) {
						int offset = y * width;
						int lines = 0;
						boolean isLine = false;
						for (int x = width - 1; x >= 0; x--) {
							boolean res = result.get(x, y);
							if (isLine == false && res == true) {
								isLine = true;
								lines++;
								if (lines == 3) break;
							}
							if (isLine == true && res == false) {
								isLine = false;
							}
							pixels[offset + x] = res ? BLACK : WHITE;
						}
					}

					// Passes 3 and 4 start at the center column and stop at the second bar they
					// meet, so each keeps only the nearest bar on its side of the center.
					for (int y = height - BARCODE_EXTENSION_HEIGHT; y < height; y++) {
						int offset = y * width;
						int lines = 0;
						boolean isLine = false;
						for (int x = width / 2; x < width; x++) {
							boolean res = result.get(x, y);
							if (isLine == false && res == true) {
								isLine = true;
								lines++;
								if (lines == 2) break;
							}
							if (isLine == true && res == false) {
								isLine = false;
							}
							pixels[offset + x] = res ? BLACK : WHITE;
						}
					}

					for (int y = height - BARCODE_EXTENSION_HEIGHT; y < height; y++) {
						int offset = y * width;
						int lines = 0;
						boolean isLine = false;
						for (int x = width / 2; x >= 0; x--) {
							boolean res = result.get(x, y);
							if (isLine == false && res == true) {
								isLine = true;
								lines++;
								if (lines == 2) break;
							}
							if (isLine == true && res == false) {
								isLine = false;
							}
							pixels[offset + x] = res ? BLACK : WHITE;
						}
					}

					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				} catch (Exception ex) {
					bitmap = null;
				}
				break;
			default:
				break;
		}
		return bitmap;
	}
}
