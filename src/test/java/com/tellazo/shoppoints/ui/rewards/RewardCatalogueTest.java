/*
 * Exercises the all-rewards grid of the rewards tab: its first load, a pull-to-refresh that fails,
 * opening a group and one of its rewards, and the invite cell. Once the device user exists, the
 * test opens the tab bar and reads the grid cells. It then puts the server on maintenance so that
 * a pull fails. After that it clicks through and checks the intent each click starts. The pullDown
 * helper builds the drag gesture from raw touch events.
 */
package com.tellazo.shoppoints.ui.rewards;

import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.tabChild;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.user;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.utils.pulltorefresh.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardCatalogueTest {

    @Test
    public void groupsOpenTheirRewardsAndTheInviteCellTheInvitationAndAFailedPullKeepsTheList() {
        server();
        // Waits until the device user exists with a promo code, which the invite intent later
        // carries.
        waitFor(() -> user() != null && user().getPromoCode() != null);
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        RewardsActivity rewards = tabChild(tabs, "spend", RewardsActivity.class);
        PullToRefreshGridView pull = rewards.findViewById(R.id.allRewardsView).findViewById(R.id.grid);
        GridView grid = pull.getRefreshableView();
        // The grid must hold four children, which the checks below name one by one.
        waitFor(() -> grid.getChildCount() == 4);
        // Two groups, the invite cell and an empty cell that fills the last row.
        assertEquals("Certificates and goods", ((RewardCell) grid.getChildAt(0)).getReward().getName());
        assertEquals("Help and mobile", ((RewardCell) grid.getChildAt(1)).getReward().getName());
        PointsForFriendsCell invite = (PointsForFriendsCell) grid.getChildAt(2);
        assertEquals("30", text(invite.findViewById(R.id.pointsAmountView)));
        assertEquals(rewards.getString(R.string.POINTS_5_0), text(invite.findViewById(R.id.fiftyPoints)));

        // Pulled down while the server is on maintenance: the user is told, the list stays.
        server().setMaintenance(true);
        // The drag has to start a refresh at once, as the next assertion shows.
        pullDown(pull);
        assertTrue(pull.isRefreshing());
        // The refresh ends with the error. Maintenance is turned off only afterwards, so the
        // requests in the rest of the test succeed.
        waitFor(() -> !pull.isRefreshing());
        server().setMaintenance(false);
        assertEquals(rewards.getString(R.string.ALERT_TITLE_API_ERROR_MAINTAINCE),
                message(ShadowDialog.getLatestDialog()));
        // The failed refresh leaves all four children in place.
        assertEquals(4, grid.getChildCount());

        grid.getChildAt(0).performClick();
        RewardGroupActivity group = Robolectric.buildActivity(RewardGroupActivity.class, nextStarted()).setup().get();
        assertEquals("Certificates and goods", text(group.findViewById(R.id.activityBar).findViewById(R.id.titleView)));
        GridView rewardsGrid = ((PullToRefreshGridView) group.findViewById(R.id.rewardsView).findViewById(R.id.grid)).getRefreshableView();
        // This group holds two rewards, and the second is the mug, priced at 50.
        waitFor(() -> rewardsGrid.getChildCount() == 2);
        RewardCell mug = (RewardCell) rewardsGrid.getChildAt(1);
        assertEquals("50", text(((ViewGroup) mug.findViewById(R.id.priceView)).getChildAt(0)));
        mug.performClick();
        Intent details = nextStarted();
        assertEquals(RewardDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the Reward itself, with id 52.
        assertEquals("52", ((Reward) details.getSerializableExtra("reward")).getId());

        invite.performClick();
        Intent invitation = nextStarted();
        // The invite cell passes the user's promo code under the invite screen's own key.
        assertEquals(user().getPromoCode(), invitation.getStringExtra(InviteFriendsActivity.INTENT_PARAM_PROMO_CODE));
        // Building the invite screen from that intent checks that it sets up with it.
        Robolectric.buildActivity(InviteFriendsActivity.class, invitation).setup();
    }

    private static void pullDown(PullToRefreshGridView pull) {
        // Starts at y=20 and moves down 10 px every 20 ms (500 px per second), 40 moves to y=420.
        // The lift comes 20 ms later.
        long t = SystemClock.uptimeMillis();
        int y = 20;
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        while (y < 420) {
            y += 10;
            t += 20;
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, y, 0));
    }
}
