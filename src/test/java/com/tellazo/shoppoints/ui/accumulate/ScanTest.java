/*
 * Drives the offer scan flow against the test backend, from a registered user to points credited
 * on both the server profile and the in-memory user. The offers list for shop 31 launches the
 * capture screen through its scan button. Codes reach the capture screen either typed into the
 * manual entry field or as a synthetic camera preview frame. Every refusal or success ends in an
 * alert or a flying points label, which the helpers wait for and close. The scan and back helpers
 * move the two activities through their lifecycles in a fixed order, so each scan must be followed
 * by back or by tearing the capture screen down.
 */
package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.Screens.flyPoints;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.swipeTo;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.loadNearbyShops;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivityPortrait;
import com.google.zxing.common.BitMatrix;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBackend.DrawnSurfaceView.class)
public class ScanTest {

    @Test
    public void typedAndCameraCodesEarnPointsWrongOnesAreRefused() throws Exception {
        server();
        // Registration runs asynchronously after the server starts, so the current user may still
        // be null here and is polled for.
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        loadNearbyShops(user, "31");
        ActivityController<OffersListActivity> shop = Robolectric.buildActivity(OffersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class).putExtra("shop_id", "31")).setup();

        // A barcode typed in: first a wrong one, then the offer's own.
        ActivityController<CaptureActivityPortrait> capture = scan(shop, "Espresso blend");
        // The hint shows the name of the offer whose scan button was tapped, so it confirms the
        // intent reached the right offer.
        assertEquals("Espresso blend", ((TextView) capture.get().findViewById(R.id.hintView)).getText().toString());
        type(capture.get(), "4600000000000");
        closeAlert(R.string.ALERT_TITLE_API_ERROR_SCAN_WRONG_CODE);
        type(capture.get(), "4607001234562");
        assertEquals("You got 15 points for a scan at Coffee Corner Tverskaya!", flyPoints(capture.get()));
        closeAlert("Points added.");
        // After a successful typed code and a closed alert, the capture screen returns RESULT_OK
        // to the offers list.
        assertEquals(Activity.RESULT_OK, shadowOf(capture.get()).getResultCode());
        back(shop, capture);
        // The backend profile is polled because crediting happens in the background. After that,
        // the same User instance must also show 15, proving it was updated in place.
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 15);
        assertEquals(15, user.getPoints());
        TextView countdown = shop.get().findViewById(R.id.scanAvailableAfter);
        waitFor(() -> countdown.getVisibility() == View.VISIBLE);
        // Right after a scan the wait is just under an hour, so only the seconds are left free in
        // the pattern.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("Next scan in 00:59:\\d\\d"));

        // The shop's card shows the wait on the offer's tile; once it is over (moved here to a second
        // from now) the tile offers the scan and stops ticking.
        ShopDetailsActivity card = Robolectric.buildActivity(ShopDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShopDetailsActivity.class).putExtra("shop_id", "31")).setup().get();
        ViewGroup strip = (ViewGroup) card.findViewById(R.id.offersContainer).findViewById(R.id.contentContainer);
        waitFor(() -> strip.getChildCount() == 3);
        TextView ribbon = strip.getChildAt(0).findViewById(R.id.ribbonView);
        assertTrue(text(ribbon), text(ribbon).matches("00:59:\\d\\d"));
        // The offer's next scan date is moved to one second from now through reflection, so the
        // tile's countdown runs out within the wait below.
        ReflectionHelpers.callInstanceMethod(((OfferPageMiniView) strip.getChildAt(0)).getOffer(), "setNextScanDate",
                ReflectionHelpers.ClassParameter.from(long.class, new Date().getTime() + 1000));
        waitFor(() -> text(ribbon).equals(card.getString(R.string.FOR_SCAN)));
        StringBuilder queue = new StringBuilder();
        // Dumping the main looper lists its pending messages. No tick runnable left in it means
        // the tile stopped rescheduling itself once the wait was over. The dump is passed as the
        // assertion message to show what was queued.
        Looper.getMainLooper().dump(queue::append, "");
        assertFalse(queue.toString(), queue.toString().contains("RefreshTimeRunnable"));

        // This one needs a walk-in first.
        capture = scan(shop, "Cheesecake");
        type(capture.get(), "4607009876542");
        closeAlert(R.string.ALERT_TITLE_API_ERROR_SCAN_REQUIRES_WALKIN);
        // A refused code leaves the capture screen open rather than finishing, so back (which
        // asserts isFinishing) cannot be used and the screen is torn down directly.
        capture.pause().stop().destroy();

        // The receipt QR: a typed code that is not one, then the camera sees the code.
        capture = scan(shop, "Receipt QR");
        type(capture.get(), "QR7K2M9A");
        closeAlert(R.string.ALERT_TITLE_API_ERROR_SCAN_WRONG_CODE);
        Camera camera = ReflectionHelpers.getField(capture.get(), "camera");
        // The preview callback is fed one generated frame, as if the sensor saw the code. The code
        // text is read from the frame, not typed.
        shadowOf(camera).invokePreviewCallback(frame(camera, "http://qr.loyalty.example/r/QR7K2M9A", BarcodeFormat.QR_CODE));
        assertEquals("You got 50 points for a scan at Coffee Corner Tverskaya!", flyPoints(capture.get()));
        // A camera hit finishes the capture screen without an alert to close, unlike the typed
        // path.
        assertTrue(capture.get().isFinishing());
        // 15 from the first scan plus 50 from the receipt code gives 65.
        assertEquals(65, server().backend().profileOf(user.getUserId()).optInt("points"));
        assertEquals(65, user.getPoints());

        // Used up, the offer shows no scan button.
        back(shop, capture);
        waitFor(() -> shop.get().findViewById(R.id.scanAvailableAfter).getVisibility() == View.VISIBLE);
        // Once its scan is used up, the offer keeps only the countdown and hides the scan button.
        assertEquals(View.GONE, shop.get().findViewById(R.id.scanButton).getVisibility());
    }

    /** Swipes to the offer, taps its scan button and opens the capture screen it asks for, with the camera's surface. */
    private static ActivityController<CaptureActivityPortrait> scan(ActivityController<OffersListActivity> shop, String offer) {
        // The scan button belongs to the swiped-to page, so it may stay hidden until that page has
        // loaded its offer; hence the wait.
        swipeTo(shop.get(), offer);
        View scanButton = shop.get().findViewById(R.id.scanButton);
        waitFor(() -> scanButton.getVisibility() == View.VISIBLE);
        scanButton.performClick();
        Intent intent = shadowOf(shop.get()).getNextStartedActivity();
        assertEquals(CaptureActivityPortrait.class.getName(), intent.getComponent().getClassName());
        // The order follows a real launch: the launching screen pauses, the capture screen is
        // created and resumed, and only then does the launching screen stop.
        shop.pause();
        ActivityController<CaptureActivityPortrait> capture = Robolectric.buildActivity(CaptureActivityPortrait.class, intent).setup();
        shop.stop();
        return capture;
    }

    /**
     * The reverse of scan: the capture screen pauses, the offers list comes back to resumed, and
     * then the capture screen is stopped and destroyed.
     */
    private static void back(ActivityController<OffersListActivity> shop, ActivityController<CaptureActivityPortrait> capture) {
        assertTrue(capture.get().isFinishing());
        capture.pause();
        shop.restart().start().resume();
        capture.stop().destroy();
    }

    private static void type(Activity capture, String code) {
        EditText field = capture.findViewById(R.id.manualEntryField);
        field.setText(code);
        // Sending IME_ACTION_DONE submits the code as the keyboard's done key would; setting the
        // text alone submits nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void closeAlert(int message) {
        closeAlert(RuntimeEnvironment.getApplication().getString(message));
    }

    private static void closeAlert(String message) {
        // The alert appears after a backend round trip, so it is polled for. The latest dialog
        // must also be showing, so an earlier dismissed one is not taken.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        // The message is trimmed before comparing, so surrounding whitespace in the dialog text
        // does not fail the match.
        assertEquals(message, message(alert).trim());
        alert.findViewById(R.id.positiveButton).performClick();
    }

    /** A preview frame (NV21, in the sensor's landscape orientation) of the code held upright before the portrait screen. */
    private static byte[] frame(Camera camera, String text, BarcodeFormat format) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix code = new MultiFormatWriter().encode(text, format, h * 3 / 4, h * 3 / 4);
        // NV21 holds a full-size luma plane followed by a half-size interleaved chroma plane, so a
        // w by h frame needs w*h*3/2 bytes. The 128 fill leaves the chroma neutral. The loop below
        // overwrites every luma byte.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The code is centred in portrait coordinates, where the screen is h wide and w tall. For
        // a 640x480 preview with a 360-pixel code, left is 60 and top is 140.
        int left = (h - code.getWidth()) / 2, top = (w - code.getHeight()) / 2;
        for (int py = 0; py < w; py++) {
            for (int px = 0; px < h; px++) {
                boolean dark = px >= left && py >= top && px - left < code.getWidth() && py - top < code.getHeight()
                        && code.get(px - left, py - top);
                // The portrait pixel (px, py) is stored at sensor row h-1-px, column py. This
                // rotates the upright code into the landscape sensor orientation, and each pair
                // maps to a distinct index below w*h.
                nv21[(h - 1 - px) * w + py] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }
}
