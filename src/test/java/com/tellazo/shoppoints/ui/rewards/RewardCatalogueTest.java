package com.tellazo.shoppoints.ui.rewards;

import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.utils.pulltorefresh.PullToRefreshGridView;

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
public class RewardCatalogueTest {

    @Test
    public void groupsOpenTheirRewardsAndTheInviteCellTheInvitationAndAFailedPullKeepsTheList() {
        server();
        waitFor(() -> user() != null && user().getPromoCode() != null);
        RewardsActivity rewards = rewardsTab();
        PullToRefreshGridView pull = rewards.findViewById(R.id.allRewardsView).findViewById(R.id.grid);
        GridView grid = pull.getRefreshableView();
        waitFor(() -> grid.getChildCount() == 4);
        // Two groups, the invite cell and an empty cell that fills the last row.
        assertEquals("Certificates and goods", ((RewardCell) grid.getChildAt(0)).getReward().getName());
        assertEquals("Help and mobile", ((RewardCell) grid.getChildAt(1)).getReward().getName());
        PointsForFriendsCell invite = (PointsForFriendsCell) grid.getChildAt(2);
        assertEquals("30", text(invite.findViewById(R.id.pointsAmountView)));
        assertEquals(rewards.getString(R.string.POINTS_5_0), text(invite.findViewById(R.id.fiftyPoints)));

        // Pulled down while the server is on maintenance: the user is told, the list stays.
        server().setMaintenance(true);
        pullDown(pull);
        assertTrue(pull.isRefreshing());
        waitFor(() -> !pull.isRefreshing());
        server().setMaintenance(false);
        assertEquals(rewards.getString(R.string.ALERT_TITLE_API_ERROR_MAINTAINCE),
                text(ShadowDialog.getLatestDialog().findViewById(R.id.messageView)));
        assertEquals(4, grid.getChildCount());

        grid.getChildAt(0).performClick();
        RewardGroupActivity group = Robolectric.buildActivity(RewardGroupActivity.class, nextStarted()).setup().get();
        assertEquals("Certificates and goods", text(group.findViewById(R.id.activityBar).findViewById(R.id.titleView)));
        GridView rewardsGrid = ((PullToRefreshGridView) group.findViewById(R.id.rewardsView).findViewById(R.id.grid)).getRefreshableView();
        waitFor(() -> rewardsGrid.getChildCount() == 2);
        RewardCell mug = (RewardCell) rewardsGrid.getChildAt(1);
        assertEquals("50", text(((ViewGroup) mug.findViewById(R.id.priceView)).getChildAt(0)));
        mug.performClick();
        Intent details = nextStarted();
        assertEquals(RewardDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("52", ((Reward) details.getSerializableExtra("reward")).getId());

        invite.performClick();
        Intent invitation = nextStarted();
        assertEquals(user().getPromoCode(), invitation.getStringExtra(InviteFriendsActivity.INTENT_PARAM_PROMO_CODE));
        Robolectric.buildActivity(InviteFriendsActivity.class, invitation).setup();
    }

    private static void pullDown(PullToRefreshGridView pull) {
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

    /** The rewards tab as TabBarActivity hosts it: its tab intent, with the tab bar as parent. */
    private static RewardsActivity rewardsTab() {
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
        ShadowTabHost host = Shadow.extract(tabs.findViewById(android.R.id.tabhost));
        ShadowTabHost.ShadowTabSpec spend = Shadow.extract(host.getSpecByTag("spend"));
        ActivityController<RewardsActivity> controller = Robolectric.buildActivity(RewardsActivity.class, spend.getContentAsIntent());
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static User user() {
        return AuthorizationManager.getInstance().getCurrentUser();
    }
}
