/*
 * Checks in at three shops in turn and follows the points. The first check-in, at shop 31, shows
 * an overlay with 10 points, and the balance changes only after a tap on the drawing surface
 * closes it. The second, at 32, brings the server to 20. The third, at 34, ends with the
 * daily-limit message, 30 points and no check-ins left. The checkIn helper opens the offers screen
 * for a shop id and presses the gift on its check-in page.
 */
package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.Screens.checkInPage;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.tap;
import static com.tellazo.shoppoints.TestBackend.loadNearbyShops;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBackend.DrawnSurfaceView.class)
public class CheckInTest {

    @Test
    public void checkInsEarnPointsUntilTheDailyLimit() {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        loadNearbyShops(user, "34");

        OffersListActivity shop = checkIn("31");
        View surface = shop.findViewById(R.id.drawingSurface);
        // The overlay is the surface's parent view, and the balance and description texts are
        // looked up inside it.
        View overlay = (View) surface.getParent();
        TextView balance = overlay.findViewById(R.id.pointsText);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("You got 10 points for checking in at Coffee Corner Tverskaya!",
                ((TextView) overlay.findViewById(R.id.descriptionView)).getText().toString());
        // The server already holds 10 points here while the on-screen balance still reads 0.
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 10);
        // The balance holds the old value until the points fly into it.
        assertEquals("0", balance.getText().toString());
        // A tap at the surface's centre, half its width and half its height, lets the overlay
        // close and the balance update.
        tap(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
        waitFor(() -> overlay.getVisibility() != View.VISIBLE);
        assertEquals("10", balance.getText().toString());

        checkIn("32");
        // Each check-in adds 10 on the server: 10 after shop 31, 20 after shop 32.
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 20);
        // The server's third check-in of the day leaves none: the app says so.
        checkIn("34");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ALERT_TITLE_CHECKIN_COUNT_REACHED),
                message(ShadowDialog.getLatestDialog()));
        // The third check-in still earns points, 30 on the server and on the user, and leaves 0
        // check-ins.
        assertEquals(30, server().backend().profileOf(user.getUserId()).optInt("points"));
        assertEquals(30, user.getPoints());
        assertEquals(0, user.getRemainingCheckinsCount());
    }

    /** Opens the shop's offers as the shop screen does, swipes to the check-in page and taps its gift. */
    private static OffersListActivity checkIn(String shopId) {
        // The intent carries only the "shop_id" extra, with the application as its context.
        OffersListActivity activity = Robolectric.buildActivity(OffersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class).putExtra("shop_id", shopId)).setup().get();
        View gift = checkInPage(activity).getGiftButton();
        // The gift is pressed only once it is visible, since the check-in page fills in after the
        // screen is set up.
        waitFor(() -> gift.getVisibility() == View.VISIBLE);
        gift.performClick();
        return activity;
    }
}
