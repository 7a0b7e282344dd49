/*
 * Checks the bonus reset flow after one check-in at shop 31. The reset button asks for
 * confirmation first. With the backend in maintenance, a confirmed reset ends in an error dialog
 * and the shop's bonus stays at 0. Once the backend is back, a confirmed reset restores the
 * check-in count, the bonus and the server's points, and reloads the nearby list.
 */
package com.tellazo.shoppoints.ui;

import static com.tellazo.shoppoints.Screens.buttonWithText;
import static com.tellazo.shoppoints.Screens.locateByNetwork;
import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.tabChild;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BonusResetTest {

    @Test
    public void theResetButtonAsksResetsOnTheServerAndReloadsTheNearbyList() {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // The device position is set before the tab screen is built, so the nearby list loads
        // around these coordinates.
        locateByNetwork(55.7577, 37.6136);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        tabChild(tabs, "accumulate", RootAccumulateActivity.class);
        // Waits until shop 31 is known and the nearby list is no longer updating, so the check-in
        // acts on a loaded shop.
        waitFor(() -> user.getDAO().getShop("31") != null && !user.getDAO().getCloseShopsList().isUpdateInProgress());
        Shop shop = user.getDAO().getShop("31");
        BonusManager.getInstance().checkIn(shop);
        // The remaining count reaching 2 confirms the check-in took effect before the reset is
        // tried.
        waitFor(() -> user.getRemainingCheckinsCount() == 2);
        Button reset = buttonWithText(tabs.getWindow().getDecorView(), tabs.getString(R.string.RESET_BONUSES_BUTTON));
        assertEquals(View.VISIBLE, reset.getVisibility());

        // The server cannot do it now: the app says so and nothing changes.
        server().setMaintenance(true);
        reset.performClick();
        answer(R.string.RESET_BONUSES_MESSAGE, R.id.positiveButton);
        // The failure is recognised by the dialog's title reading the error string, not by its
        // message.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleView)).getText().toString().equals(tabs.getString(R.string.error)));
        ShadowDialog.getLatestDialog().dismiss();
        server().setMaintenance(false);
        // The failed reset leaves the shop's check-in bonus at 0, its value after the check-in.
        assertEquals(0, shop.getCheckInBonus());

        // Asked again, the user agrees: the check-in is back, here and in the nearby list the app reloads.
        long listLoaded = user.getDAO().getCloseShopsList().getLastUpdateDate();
        reset.performClick();
        answer(R.string.RESET_BONUSES_MESSAGE, R.id.positiveButton);
        waitFor(() -> user.getDAO().getCloseShopsList().getLastUpdateDate() > listLoaded);
        // After the reset the remaining count is Integer.MAX_VALUE, the bonus is back to 10 with
        // no earned progress, and the server profile holds 10 points.
        assertEquals(Integer.MAX_VALUE, user.getRemainingCheckinsCount());
        assertEquals(10, shop.getCheckInBonus());
        assertEquals(0, shop.getCheckingProgress().getEarned());
        assertEquals(10, server().backend().profileOf(user.getUserId()).optInt("points"));
    }

    private static void answer(int message, int button) {
        // Polls until a dialog is showing, since the confirmation appears only after the click is
        // handled.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), message(dialog));
        // The button is looked up by id among the dialog's own views, such as R.id.positiveButton
        // for the confirming answer.
        dialog.findViewById(button).performClick();
    }
}
