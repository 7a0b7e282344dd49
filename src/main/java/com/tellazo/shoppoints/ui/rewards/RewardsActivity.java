/*
 * Shows one of two reward lists at a time, all rewards or the current user's purchased rewards,
 * and two segment buttons switch between them. Both lists get their groups from the current user's
 * DAO. That DAO is read on each resume and again whenever the authorization manager reports a user
 * change while the activity is in the foreground. Lifecycle calls are passed on to both list views
 * so each can handle its own state.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.ui.TopLevelActivity;

public class RewardsActivity extends TopLevelActivity implements AuthorizationManager.CurrentUserChangeListener {

    /**
     * Which of the two lists is visible; setScreen keeps the buttons and the views in step with
     * it.
     */
    private enum Screen {
        ALL_REWARDS,
        MY_REWARDS
    }

    private RewardListView allRewardsView;
    private RewardListView myRewardsView;
    private Button allSegmentButton;
    private Button mySegmentButton;
    /**
     * The last chosen screen, set to ALL_REWARDS in onCreate and applied again by onResume.
     */
    private Screen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rewards_activity);

        allSegmentButton = (Button)findViewById(R.id.allSegmentButton);
        mySegmentButton = (Button)findViewById(R.id.mySegmentButton);
        allRewardsView = (RewardListView)findViewById(R.id.allRewardsView);
        myRewardsView = (RewardListView)findViewById(R.id.myRewardsView);

        allRewardsView.setShowInviteFriendsButton(true);
        allRewardsView.setEmptyListMessage(getString(R.string.empty_list));
        myRewardsView.setShowInviteFriendsButton(false);
        myRewardsView.setEmptyListMessage(getString(R.string.NO_PURCHASED_REWARDS));

        // The views get the saved state before any group is set, since groups are only assigned
        // later in onResume.
        allRewardsView.onCreate(savedInstanceState);
        myRewardsView.onCreate(savedInstanceState);

        screen = Screen.ALL_REWARDS;

        allSegmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(Screen.ALL_REWARDS);
            }
        });

        mySegmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setScreen(Screen.MY_REWARDS);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventLogger.logView(EventLogger.Event.REWARDS_LIST);

        // The listener is only registered between onResume and onPause, so user changes made while
        // paused are not delivered; the read just below picks up the current user instead.
        AuthorizationManager.getInstance().addCurrentUserChangeListener(this);

        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            setDAO(currentUser.getDAO());
        } else {
            setDAO(null);
        }

        // Applies the remembered screen again so the button selection and visibility match it when
        // the activity comes back to the front.
        setScreen(screen);

        allRewardsView.onResume();
        myRewardsView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);

        allRewardsView.onPause();
        myRewardsView.onPause();
    }

    /**
     * Exactly one button is selected and one list is shown; the hidden list uses GONE so it takes
     * no layout space.
     */
    private void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == Screen.ALL_REWARDS) {
            allSegmentButton.setSelected(true);
            mySegmentButton.setSelected(false);
            allRewardsView.setVisibility(View.VISIBLE);
            myRewardsView.setVisibility(View.GONE);
        } else {
            allSegmentButton.setSelected(false);
            mySegmentButton.setSelected(true);
            allRewardsView.setVisibility(View.GONE);
            myRewardsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCurrentUserChanged() {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            setDAO(currentUser.getDAO());
        } else {
            setDAO(null);
        }
    }

    /**
     * A null DAO, which happens when there is no current user, clears both lists instead of
     * leaving the previous user's groups on screen.
     */
    private void setDAO(UserDAO dao) {
        if (dao != null) {
            allRewardsView.setGroup(dao.getTopRewardsGroup());
            myRewardsView.setGroup(dao.getPurchasedRewards());
        } else {
            allRewardsView.setGroup(null);
            myRewardsView.setGroup(null);
        }
    }

}
