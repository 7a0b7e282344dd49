/*
 * Checks that a check-in made while offline is credited locally at once, held back while there is
 * still no connection, and sent when connectivity returns. It drives the offers screen of shop 31,
 * switches the network off through the ConnectivityManager shadow, and compares the on-screen
 * balance with the backend's profile.
 */
package com.tellazo.shoppoints.model;

import static com.tellazo.shoppoints.Screens.checkInPage;
import static com.tellazo.shoppoints.Screens.flyPoints;
import static com.tellazo.shoppoints.TestBackend.loadNearbyShops;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.TestBackend;
import com.tellazo.shoppoints.ui.accumulate.OffersListActivity;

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
        loadNearbyShops(user, "31");
        // The shop id extra selects which loaded shop's offers the screen shows, so shop 31 must
        // already be in the DAO.
        OffersListActivity shop = Robolectric.buildActivity(OffersListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OffersListActivity.class).putExtra("shop_id", "31")).setup().get();
        View gift = checkInPage(shop).getGiftButton();
        waitFor(() -> gift.getVisibility() == View.VISIBLE);

        // The connection drops; the check-in counts at once and waits.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so the same connection can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        gift.performClick();
        flyPoints(shop);
        TextView balance = ((View) shop.findViewById(R.id.drawingSurface).getParent()).findViewById(R.id.pointsText);
        // The local balance shows the check-in's 10 points although nothing has reached the
        // backend yet.
        assertEquals("10", balance.getText().toString());
        // Meanwhile points come from elsewhere; a change that brings no connection sends nothing.
        server().backend().addPoints(user.getUserId(), 5);
        // This broadcast arrives while the active network is still null; idling the main looper
        // delivers it, and the backend still holding only the 5 added points shows the queued
        // check-in was not sent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, server().backend().profileOf(user.getUserId()).optInt("points"));

        // The connection is back: the system says so, the check-in goes and the balance is the server's.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The backend total is 5 from elsewhere plus the queued 10; the screen then shows the
        // server's 15 rather than the local 10.
        waitFor(() -> server().backend().profileOf(user.getUserId()).optInt("points") == 15);
        waitFor(() -> balance.getText().toString().equals("15"));
        assertEquals(15, user.getPoints());
    }
}
