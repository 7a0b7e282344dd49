package com.tellazo.shoppoints.ui;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.BonusManager;
import com.tellazo.shoppoints.model.Shop;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.accumulate.RootAccumulateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class BonusResetTest {

    @Test
    public void theResetButtonAsksResetsOnTheServerAndReloadsTheNearbyList() {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.7577);
        here.setLongitude(37.6136);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        tabChild(tabs, "accumulate", RootAccumulateActivity.class);
        waitFor(() -> user.getDAO().getShop("31") != null && !user.getDAO().getCloseShopsList().isUpdateInProgress());
        Shop shop = user.getDAO().getShop("31");
        BonusManager.getInstance().checkIn(shop);
        waitFor(() -> user.getRemainingCheckinsCount() == 2);
        Button reset = find(tabs.getWindow().getDecorView(), tabs.getString(R.string.RESET_BONUSES_BUTTON));
        assertEquals(View.VISIBLE, reset.getVisibility());

        // The server cannot do it now: the app says so and nothing changes.
        server().setMaintenance(true);
        reset.performClick();
        answer(R.string.RESET_BONUSES_MESSAGE, R.id.positiveButton);
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleView)).getText().toString().equals(tabs.getString(R.string.error)));
        ShadowDialog.getLatestDialog().dismiss();
        server().setMaintenance(false);
        assertEquals(0, shop.getCheckInBonus());

        // Asked again, the user agrees: the check-in is back, here and in the nearby list the app reloads.
        long listLoaded = user.getDAO().getCloseShopsList().getLastUpdateDate();
        reset.performClick();
        answer(R.string.RESET_BONUSES_MESSAGE, R.id.positiveButton);
        waitFor(() -> user.getDAO().getCloseShopsList().getLastUpdateDate() > listLoaded);
        assertEquals(Integer.MAX_VALUE, user.getRemainingCheckinsCount());
        assertEquals(10, shop.getCheckInBonus());
        assertEquals(0, shop.getCheckingProgress().getEarned());
        assertEquals(10, server().backend().profileOf(user.getUserId()).optInt("points"));
    }

    /** Starts a tab's activity with the intent the tab bar gave its tab, as a child of the tab bar (Robolectric does not). */
    private static void tabChild(TabBarActivity tabs, String tag, Class<? extends android.app.Activity> type) {
        TabHost host = tabs.findViewById(android.R.id.tabhost);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag(tag));
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(type, spec.getContentAsIntent());
        shadowOf(controller.get()).setParent(tabs);
        controller.setup();
    }

    private static void answer(int message, int button) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(R.id.messageView)).getText().toString());
        dialog.findViewById(button).performClick();
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
