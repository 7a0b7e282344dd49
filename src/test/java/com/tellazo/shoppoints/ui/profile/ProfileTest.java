/*
 * Checks the profile screen for an anonymous user and then for a signed-up one. Between the two,
 * actions go straight through the Server and BonusManager singletons and the backend. Each adds
 * known points, so the totals on the screen can be worked out. The activity is paused and resumed
 * to make it show the new data. Logout is then tried offline and online. The listener helper turns
 * server callbacks into flags in a shared boolean array, and row reads one of the last four rows
 * of a StatisticsView.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.signUp;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.BonusManager;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.pd.PresenceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The profile screen: what an anonymous and a signed-in user see, statistics from what the user did, logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileShowsTheUsersPointsGiftsAndStatisticsAndLogsOut() throws Exception {
        server();
        // Bonuses are awaited too, because the screen's statistics are read right after it opens.
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null
                && AuthorizationManager.getInstance().getCurrentUser().getBonuses() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();

        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        ViewGroup bar = profile.findViewById(R.id.buttonsContainer);
        // The edit and logout buttons are found by position, so the order of buttonsContainer's
        // children matters.
        View edit = bar.getChildAt(0);
        View logout = bar.getChildAt(1);
        StatisticsView today = profile.findViewById(R.id.todaysStatistics);
        StatisticsView total = profile.findViewById(R.id.totalStatistics);
        // Today's points reading "0" marks the statistics as loaded for the anonymous user.
        waitFor(() -> "0".equals(text(today, R.id.pointsView)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.loginButtons).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.avatarContainer).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.nameView).getVisibility());
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(View.GONE, edit.getVisibility());

        // The user checks in (10), collects the welcome bonus (10), gets 50 points, signs up giving a gender and an email
        // (5 + 20) and buys a gift of 20.
        boolean[] done = new boolean[2];
        // done[0] and done[1] are set by the check-in and purchase listeners; a failure throws
        // from the callback instead.
        Server.getInstance().checkIn(listener(done, 0), user, 101, OffersOwner.OffersOwnerType.SHOP, "31");
        BonusManager.getInstance().useSpecialBonus(BonusManager.SpecialBonusType.WELCOME, 10);
        server().backend().addPoints(user.getUserId(), 50);
        signUp("pavel@example.com", "secret1", "Pavel", "Sokolov", User.Sex.MALE, Long.MIN_VALUE);
        // 10 + 10 + 50 + 5 + 20 = 95 points earned, checked on the backend before buying.
        waitFor(() -> done[0] && server().backend().profileOf(user.getUserId()).optInt("points") == 95);
        Server.getInstance().buyRewards(listener(done, 1), user, "53", "631");
        waitFor(() -> done[1]);

        // Pausing and resuming makes the screen show the new points, gift and name.
        controller.pause().resume();
        // Balance is 95 earned minus the gift of 20, so 75; today's points count what was earned,
        // so 95.
        waitFor(() -> "75".equals(text(profile, R.id.balanceView)) && "95".equals(text(today, R.id.pointsView)));
        assertEquals("1", text(profile, R.id.giftsView));
        assertEquals("95", text(total, R.id.pointsView));
        // Rows: scans, check-ins, walk-ins, other.
        assertEquals("0", row(today, 0));
        assertEquals("10", row(today, 1));
        assertEquals("0", row(today, 2));
        // The other row is 95 minus the 10 from the check-in, so 85.
        assertEquals("85", row(today, 3));
        assertEquals(View.GONE, profile.findViewById(R.id.loginButtons).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.avatarContainer).getVisibility());
        assertEquals("Pavel Sokolov", text(profile, R.id.nameView));
        assertEquals(View.VISIBLE, logout.getVisibility());

        // Offline, logout is refused with the no-connection alert.
        ConnectivityManager connectivity = (ConnectivityManager) profile.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored after the offline attempt.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logout.performClick();
        assertEquals(profile.getString(R.string.no_internet), alertText());
        // Refused logout leaves the signed-up user current.
        assertEquals(user, AuthorizationManager.getInstance().getCurrentUser());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(connectivity).setActiveNetworkInfo(network);
        logout.performClick();
        // Logout finishes with a new current user and no latest dialog showing.
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        User anonymous = AuthorizationManager.getInstance().getCurrentUser();
        // The replacement is a different, anonymous user.
        assertNotEquals(user.getUserId(), anonymous.getUserId());
        assertTrue(anonymous.isAnonymous());
        waitFor(() -> profile.findViewById(R.id.loginButtons).getVisibility() == View.VISIBLE);
        assertEquals("0", text(profile, R.id.balanceView));
        // The new user's statistics show.
        waitFor(() -> "0".equals(text(today, R.id.pointsView)) && "0".equals(text(total, R.id.pointsView)));
        assertEquals(View.GONE, logout.getVisibility());
        PresenceDetector.getInstance().stop();
    }

    /**
     * onOperationComplete sets done[index]; onOperationFailed throws an AssertionError carrying
     * the error.
     */
    private static Server.ServerListener listener(boolean[] done, int index) {
        return new Server.ServerListener() {
            public void onOperationFailed(Consts.Error error, String errorDescription) {
                throw new AssertionError(error);
            }

            public void onOperationComplete(Object result) {
                done[index] = true;
            }
        };
    }

    private static String row(StatisticsView statistics, int index) {
        // The rows are the last four children; with six children, index 1 reads child 6 - 4 + 1 =
        // 3.
        return text(statistics.getChildAt(statistics.getChildCount() - 4 + index), R.id.countView);
    }
}
