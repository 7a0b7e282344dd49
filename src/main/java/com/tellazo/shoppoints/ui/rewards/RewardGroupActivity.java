/*
 * Opens one subgroup of the current user's top rewards group, chosen by the id in the intent
 * extra, and lists its items in a RewardListView. Each lifecycle call is forwarded to the list
 * view. With no signed-in user, the activity finishes at once.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.os.Bundle;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.RewardsGroup;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.BaseActivity;

public class RewardGroupActivity extends BaseActivity {
	public static final String INTENT_PARAM_GROUP_ID = "group_id";

	private ActivityBar activityBar;
	private RewardListView rewardsView;
	private RewardsGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rewards_group_activity);

		activityBar = (ActivityBar) findViewById(R.id.activityBar);
		rewardsView = (RewardListView) findViewById(R.id.rewardsView);

		rewardsView.setShowInviteFriendsButton(false);
		rewardsView.setEmptyListMessage(getString(R.string.empty_list));
		// The list's onCreate binds its child views, so it must come after setContentView. The
		// list is not yet active, so setGroup below only stores the group; listener registration
		// and the first drawing happen in onResume.
		rewardsView.onCreate(savedInstanceState);

		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser == null) {
			// finish does not end onCreate, so the else branch is what keeps the null user from
			// being used.
			finish();
		} else {
			group = currentUser.getDAO().getTopRewardsGroup().getSubgroup(getIntent().getStringExtra(INTENT_PARAM_GROUP_ID));
			rewardsView.setGroup(group);
			activityBar.setTitle(group.getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		rewardsView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		rewardsView.onPause();
	}
}
