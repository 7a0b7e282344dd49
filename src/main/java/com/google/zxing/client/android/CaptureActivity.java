/*
 * Runs a camera preview and decodes one preview frame at a time, or takes a typed code, and
 * settles that code against one scan offer. onCreate resolves the user, owner and offer from the
 * intent and sets the reader's format hints. The surface callbacks and onResume/onPause open and
 * close the camera. Each one-shot frame goes to onPreviewFrame, and a found or typed code goes to
 * onCode. The busy flag stops decoding until an alert's OK clears it and asks for a new frame, or
 * until the points animation leads to onAddPointsFinished and the screen closes.
 */
package com.google.zxing.client.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.BonusManager;
import com.tellazo.shoppoints.model.Offer;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.model.ScanOffer;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.ui.AddPointsActivity;
import com.tellazo.utils.Locator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Scans or takes a typed code for the scan offer "offer_id" of the owner "owner_id" / "owner_type",
 * in the formats listed in "SCAN_FORMATS" (comma separated BarcodeFormat names). A QR code matching
 * the offer's code pattern is checked by the server (BonusManager.scanOnce); any other code is
 * checked here (ScanOffer.checkCode) and then sent (BonusManager.scan). Earned points are shown
 * with the add-points animation, then the screen closes with RESULT_OK.
 */
public class CaptureActivity extends AddPointsActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private User user;
	private OffersOwner owner;
	private ScanOffer offer;

	/**
	 * One reader is reused for every frame; its hints are set once in onCreate and its state is
	 * reset after each decode.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed; the camera is only opened while it holds,
	 * since setPreviewDisplay needs a live surface.
	 */
	private boolean hasSurface;
	/**
	 * Tracks the flash mode last set through setTorch, so closeCamera can switch the torch off
	 * before releasing the camera.
	 */
	private boolean torchOn;
	/** Set while a code is being handled; no frames are decoded meanwhile. */
	private boolean busy;

	private ImageView flashButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);

		// With no signed-in user the owner stays null, and the screen finishes before anything
		// below runs.
		user = AuthorizationManager.getInstance().getCurrentUser();
		if (user != null) {
			owner = user.getDAO().getOfferOwner((OffersOwner.OffersOwnerType) getIntent().getSerializableExtra("owner_type"),
					getIntent().getStringExtra("owner_id"));
		}
		if (owner == null) {
			finish();
			return;
		}
		int offerId = getIntent().getIntExtra("offer_id", 0);
		// The offer whose id matches the intent's offer_id must be a ScanOffer, or the cast throws
		// ClassCastException.
		for (Offer o : owner.getOffers()) {
			if (o.getId() == offerId)
				offer = (ScanOffer) o;
		}

		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		// The extra is required; for example "QR_CODE, EAN_13" yields QR_CODE and EAN_13 after
		// trimming, and valueOf throws IllegalArgumentException for a name that is not a
		// BarcodeFormat.
		for (String name : getIntent().getStringExtra("SCAN_FORMATS").split(","))
			formats.add(BarcodeFormat.valueOf(name.trim()));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		reader.setHints(hints);

		String prompt = getIntent().getStringExtra("PROMPT_MESSAGE");
		((TextView) findViewById(R.id.hintView)).setText(prompt != null ? prompt : getString(R.string.BARCODE_HINT));

		final EditText manualEntryField = (EditText) findViewById(R.id.manualEntryField);
		manualEntryField.setHint(R.string.MANUAL_ENTRY);
		manualEntryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts either the keyboard's Done action or a hardware Enter key-down;
				// returning true consumes the event. A typed code is ignored while another one is
				// being handled.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
					hideKeyboard();
					if (!busy)
						onCode(manualEntryField.getText().toString().trim(), null);
					return true;
				}
				return false;
			}
		});

		flashButton = (ImageView) findViewById(R.id.flashButton);
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The torch button does nothing while no camera is open.
				if (camera != null)
					setTorch(!torchOn);
			}
		});

		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the surface still exists on resume, surfaceCreated will not come again, so the
		// camera is opened here; otherwise surfaceCreated opens it.
		if (hasSurface)
			openCamera(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released on every pause and reopened on resume; closeCamera does nothing
		// when it is already closed.
		closeCamera();
	}

	/*
	 * --- Camera ---
	 */

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// Skipped when onResume has already opened the camera.
		if (camera == null)
			openCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		closeCamera();
	}

	/**
	 * Without a camera the code can still be typed in.
	 */
	private void openCamera(SurfaceHolder holder) {
		// On failure closeCamera releases whatever was opened and a message is shown, but typed
		// entry keeps working.
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			closeCamera();
			MessageBox.show(R.string.CAMERA_FRAMEWORK_BUG, Icon.EXCLAMATION);
			return;
		}
		// Rotates only the on-screen preview; the frame bytes keep the sensor orientation, which
		// is why onPreviewFrame rotates them itself.
		if (isPortrait())
			camera.setDisplayOrientation(90);
		camera.startPreview();
		// While a code is being handled no frame is asked for; the OK button in showAlert asks for
		// one later.
		if (!busy)
			camera.setOneShotPreviewCallback(this);
	}

	private void closeCamera() {
		if (camera != null) {
			if (torchOn)
				setTorch(false);
			// Clearing the callback first means no pending frame is delivered to this activity
			// after the camera is gone.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void setTorch(boolean on) {
		// Requires an open camera; both callers check for one.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		torchOn = on;
		flashButton.setImageResource(on ? R.drawable.flashlight_on : R.drawable.flashlight_off);
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Decodes an NV21 frame; without a code the next frame is asked for.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (busy)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		if (isPortrait()) {
			// The frame comes in the sensor's landscape orientation; turn its luminance plane the
			// way the preview is shown.
			byte[] rotated = new byte[width * height];
			// Only the Y plane, the first width*height bytes, is copied. Pixel (x, y) moves to row
			// x, column height-1-y, which is a clockwise quarter turn. With width 4 and height 3,
			// pixel (0,0) lands at index 2, the top-right corner of the 3-wide result.
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					rotated[x * height + height - 1 - y] = data[y * width + x];
			data = rotated;
			width = size.height;
			height = size.width;
		}
		// The whole frame is the crop area, with no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (NotFoundException e) {
			// no code in this frame
		} finally {
			// Runs whether or not a code was found, so state left by decodeWithState does not
			// carry over to the next frame.
			reader.reset();
		}
		// A found code ends the frame loop; otherwise the one-shot callback is armed again for the
		// next frame.
		if (result != null)
			onCode(result.getText(), result.getBarcodeFormat());
		else
			camera.setOneShotPreviewCallback(this);
	}

	/*
	 * --- Codes ---
	 */

	/**
	 * @param format the decoded format, null for a typed code
	 */
	private void onCode(String code, BarcodeFormat format) {
		// Stays set until an alert's OK clears it or the screen closes, which blocks both frame
		// decoding and typed entry.
		busy = true;
		// A non-null result means the code matches the offer's QR pattern, and only that extracted
		// part is sent to the server.
		String qrCode = offer.extractQRCode(code);
		if (qrCode != null) {
			final Dialog progress = SPProgressDialog.show(this, R.string.ALERT_TITLE_CHECKING_QR_IN_PROGRESS);
			// The progress dialog is dismissed on both outcomes before points or an alert are
			// shown.
			BonusManager.getInstance().scanOnce(offer, owner, qrCode, new BonusManager.ScanOnceRequestListener() {
				@Override
				public void onScanOnceComplete(int bonus) {
					progress.dismiss();
					showPoints(bonus);
				}

				@Override
				public void onScanOnceFailed(Consts.Error error, String message) {
					progress.dismiss();
					showAlert(R.string.ALERT_TITLE_CHECKING_QR_FAIL);
				}
			});
		} else if (format == BarcodeFormat.QR_CODE) {
			showAlert(R.string.ALERT_TITLE_BAD_QR);
		} else {
			// Checked against the current location, the owner's coordinates and its last walk-in
			// date. For VALID the bonus is read before BonusManager.scan is called and is shown at
			// once, since that call takes no listener here.
			switch (offer.checkCode(code, Locator.getInstance().getCurrentLocation(), owner.getCoordinates(), owner.getLastWalkInDate())) {
			case VALID:
				int bonus = offer.getBonus();
				BonusManager.getInstance().scan(offer, owner, code);
				showPoints(bonus);
				break;
			case NO_WALKIN:
				showAlert(R.string.ALERT_TITLE_API_ERROR_SCAN_REQUIRES_WALKIN);
				break;
			case TOO_FAR:
				showAlert(R.string.ALERT_TITLE_API_ERROR_SCAN_TOO_FAR);
				break;
			// Every other result from checkCode counts as a wrong code.
			default:
				showAlert(R.string.ALERT_TITLE_API_ERROR_SCAN_WRONG_CODE);
			}
		}
	}

	/**
	 * Scanning goes on once the alert is closed.
	 */
	private void showAlert(int messageId) {
		// The alert cannot be cancelled, so only OK clears busy. When the camera is closed at that
		// point, openCamera arms the callback later because busy is false by then.
		new Messenger.MessageBuilder()
				.setTitle(null)
				.setMessage(messageId)
				.setIcon(Icon.EXCLAMATION)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						busy = false;
						if (camera != null)
							camera.setOneShotPreviewCallback(CaptureActivity.this);
					}
				})
				.create().show();
	}

	/**
	 * The user's points already include the bonus.
	 */
	private void showPoints(final int bonus) {
		// The points image is added centred over the whole screen.
		final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
		final ImageView pointsView = createPointsView(bonus);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootView.addView(pointsView, lp);
		// Posted so the points view is laid out before the animation measures it.
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// The animation starts from the points before the bonus: with 150 points and a
				// bonus of 50 it counts from 100 up by 50. The temporary view is removed right
				// after the call.
				showAddPointsAnimation(pointsView, user.getPoints() - bonus, bonus, AddPointsReason.FOR_SCAN, owner);
				rootView.removeView(pointsView);
			}
		});
	}

	/**
	 * After the points the offer's after-scan text, if any, is shown before the screen closes.
	 */
	@Override
	public void onAddPointsFinished() {
		// The result is set before any message, so the caller gets RESULT_OK on whichever path
		// finishes the screen.
		super.onAddPointsFinished();
		setResult(RESULT_OK);
		String description = offer.getAfterScanDescription();
		if (TextUtils.isEmpty(description)) {
			finish();
			return;
		}
		// The after-scan text is HTML and is shown as formatted text, and its OK button closes the
		// screen.
		new Messenger.MessageBuilder()
				.setMessage(Html.fromHtml(description))
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create().show();
	}
}
