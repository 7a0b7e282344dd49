package com.tellazo.shoppoints.model;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.ui.accumulate.BonusPageView;
import com.tellazo.shoppoints.ui.accumulate.OffersListActivity;
import com.tellazo.utils.Locator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestBackend.DrawnSurfaceView.class)
public class QueuedBonusTest {

    @Test
    public void anOfflineCheckInIsSentWhenTheConnectionComesBack() {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        loadNearbyShops(user);
        OffersListActivity shop = Robolectric.buildActivity(OffersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class).putExtra("shop_id", "31")).setup().get();
        View gift = checkInPage(shop).getGiftButton();
        waitFor(() -> gift.getVisibility() == View.VISIBLE);

        // The connection drops; the check-in counts at once and waits.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        gift.performClick();
        View surface = shop.findViewById(R.id.drawingSurface);
        View overlay = (View) surface.getParent();
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
        waitFor(() -> overlay.getVisibility() != View.VISIBLE);
        TextView balance = overlay.findViewById(R.id.pointsText);
        assertEquals("10", balance.getText().toString());
        // Meanwhile points come from elsewhere; a change that brings no connection sends nothing.
        server().backend().addPoints(user.getUserId(), 5);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, server().backend().profileOf(user.getUserId()).optInt("points"));

        // The connection is back: the system says so, the check-in goes and the balance is the server's.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 15);
        waitFor(() -> balance.getText().toString().equals("15"));
        assertEquals(15, user.getPoints());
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
        waitFor(() -> user.getDAO().getShop("31") != null);
    }

    /** Swipes to the check-in page. */
    private static BonusPageView checkInPage(OffersListActivity shop) {
        ViewPager pager = shop.findViewById(R.id.contentContainer);
        TextView offerName = shop.findViewById(R.id.offerName);
        waitFor(() -> pager.getAdapter() != null);
        for (int i = 0; !offerName.getText().toString().equals(shop.getString(R.string.shop_points_for_checkin)); i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; ; i++) {
            if (pager.getChildAt(i) instanceof BonusPageView) {
                return (BonusPageView) pager.getChildAt(i);
            }
        }
    }
}
