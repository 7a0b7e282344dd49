/*
 * Base for tab content activities: on resume it fetches the host TabBarActivity's balance view
 * once, caches it and shows its notifications button.
 */
package com.tellazo.shoppoints.ui;

public class TopLevelActivity extends BaseActivity {

	private BalanceView balanceView;

	@Override
	protected void onResume() {
		super.onResume();
		if (balanceView == null) {
			// The parent must be a TabBarActivity; under any other parent this cast throws.
			TabBarActivity tabBarActivity = (TabBarActivity)getParent();
			balanceView = tabBarActivity.getBalanceView();
		}
		if (balanceView != null) {
			balanceView.showNotificationsButton();
		}
	}

	public BalanceView getBalanceView() {
		return balanceView;
	}
	
}
