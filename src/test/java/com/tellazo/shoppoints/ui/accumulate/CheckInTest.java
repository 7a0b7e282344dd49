package com.tellazo.shoppoints.ui.accumulate;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.utils.Locator;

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
        loadNearbyShops(user);

        OffersListActivity shop = checkIn("31");
        View overlay = (View) shop.findViewById(R.id.drawingSurface).getParent();
        TextView balance = overlay.findViewById(R.id.pointsText);
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("You got 10 points for checking in at Coffee Corner Tverskaya!",
                ((TextView) overlay.findViewById(R.id.descriptionView)).getText().toString());
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 10);
        // The balance holds the old value until the points fly into it.
        assertEquals("0", balance.getText().toString());
        tap(shop.findViewById(R.id.drawingSurface));
        waitFor(() -> overlay.getVisibility() != View.VISIBLE);
        assertEquals("10", balance.getText().toString());

        checkIn("32");
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 20);
        // The server's third check-in of the day leaves none: the app says so.
        checkIn("34");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ALERT_TITLE_CHECKIN_COUNT_REACHED),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView)).getText().toString());
        assertEquals(30, server().backend().profileOf(user.getUserId()).optInt("points"));
        assertEquals(30, user.getPoints());
        assertEquals(0, user.getRemainingCheckinsCount());
    }

    /** What the nearby list does with the location it gets. */
    private static void loadNearbyShops(User user) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.7577);
        here.setLongitude(37.6136);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(() -> Locator.getInstance().getCurrentLocation() != null);
        user.getDAO().getCloseShopsList().update();
        waitFor(() -> user.getDAO().getShop("34") != null);
    }

    /** Opens the shop's offers as the shop screen does, swipes to the check-in page and taps its gift. */
    private static OffersListActivity checkIn(String shopId) {
        OffersListActivity activity = Robolectric.buildActivity(OffersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class).putExtra("shop_id", shopId)).setup().get();
        ViewPager pager = activity.findViewById(R.id.contentContainer);
        TextView offerName = activity.findViewById(R.id.offerName);
        waitFor(() -> pager.getAdapter() != null);
        for (int i = 0; !offerName.getText().toString().equals(activity.getString(R.string.shop_points_for_checkin)); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BonusPageView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof BonusPageView) {
                page = (BonusPageView) pager.getChildAt(i);
            }
        }
        View gift = page.getGiftButton();
        waitFor(() -> gift.getVisibility() == View.VISIBLE);
        gift.performClick();
        return activity;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
