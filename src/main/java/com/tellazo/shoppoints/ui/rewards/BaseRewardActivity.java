/*
 * Shared base for reward screens: it loads the Reward from the launching intent and follows the
 * current user, while a subclass picks an option and redraws its button. Between onResume and
 * onPause it listens for the signed-in user changing and for that user's details or balance
 * changing, and each of these events ends in refreshButtonState. buyReward asks for confirmation,
 * shows a progress dialog and hands the purchase to the user object. It then maps each failure to
 * a message or a follow-up screen, and reports success, adding the spent points for charity
 * rewards. Subclasses must set selectedOption before buyReward runs.
 */
package com.tellazo.shoppoints.ui.rewards;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Reward;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.profile.LoginActivity;
import com.tellazo.shoppoints.ui.profile.ProfileActivity;
import com.tellazo.utils.InternetConnection;

abstract class BaseRewardActivity extends BaseActivity implements User.OnUserInfoChangeListener, AuthorizationManager.CurrentUserChangeListener {

	/**
	 * Intent extra key whose value must be a serializable Reward.
	 */
	public static final String INTENT_PARAM_REWARD = "reward";

	protected Reward reward;
	protected Reward.Option selectedOption;
	protected User currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing reward is fatal at creation, so every later method can rely on reward being
		// non-null.
		this.reward = (Reward) getIntent().getSerializableExtra(INTENT_PARAM_REWARD);
		if (reward == null) {
			throw new NullPointerException("You must supply INTENT_PARAM_REWARD parameter with intent");
		}
		// Set here for early use; onResume replaces it through onCurrentUserChanged.
		this.currentUser = AuthorizationManager.getInstance().getCurrentUser();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AuthorizationManager.getInstance().addCurrentUserChangeListener(this);
		// Calling the handler directly catches up with any user change made while paused, because
		// the listener was not registered then.
		onCurrentUserChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both subscriptions end here, so no events reach a paused screen; onResume restores them.
		AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);
		if (this.currentUser != null) {
			this.currentUser.removeOnUserInfoChangeListener(this);
		}
	}

	@Override
	public void onCurrentUserChanged() {
		// The info listener moves from the old user to the new one, so at most one user notifies
		// this screen, and no user notifies it while signed out (null).
		if (this.currentUser != null) {
			this.currentUser.removeOnUserInfoChangeListener(this);
		}
		this.currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (this.currentUser != null) {
			this.currentUser.addOnUserInfoChangeListener(this);
		}
		refreshButtonState();
	}
	
	@Override
	public void onAuthorizationTypeChanged() {
	}

	@Override
	public void onUserDetailsChanged() {
		refreshButtonState();
	}

	@Override
	public void onBalanceChanged(int pointsDiff) {
		refreshButtonState();
	}

	/**
	 * Subclasses update their buy control here; it runs on user change, detail change and balance
	 * change.
	 */
	protected abstract void refreshButtonState();

	protected void buyReward() {
		if (this.currentUser != null) {
			// With too few points nothing happens, not even a message, and with no current user
			// the whole method does nothing.
			if (this.currentUser.getPoints() < this.selectedOption.getPrice()) {
				// do nothing, not enough points
			} else {
				if (!InternetConnection.notifyUserIfNoConnection(this)) {
					EventLogger.logEvent(EventLogger.Event.REWARD_BUY, this.reward.getId());
					// Kept so the nested dialog listeners can build intents from this activity.
					final BaseActivity activity = this;
					final boolean charity = (reward.getType() == Reward.Type.CHARITY);
					Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
					int messageId = R.string.ALERT_TITLE_BUY_REWARD_FOR_d;
					if (this.reward.getType() == Reward.Type.CHARITY) {
						messageId = R.string.ALERT_TITLE_HELP_FOR_d;
					}
					// The chosen message resource is formatted with the option price as its
					// argument, e.g. a price of 500 gives the confirmation text with 500 in it.
					builder.setMessage(String.format(getString(messageId), this.selectedOption.getPrice()));
					builder.setPositiveButton(charity ? R.string.ok : R.string.buy, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							EventLogger.logEvent(EventLogger.Event.REWARD_BUY_CONFIRM, BaseRewardActivity.this.reward.getId());
							final Dialog progress = SPProgressDialog.show(BaseRewardActivity.this, charity ? R.string.ALERT_TITLE_CHARITY_IN_PROGRESS : R.string.ALERT_TITLE_USING_REWARD_IN_PROGRESS);
							// The purchase goes through the current user object with the reward
							// and the selected option; both callbacks dismiss the progress dialog.
							BaseRewardActivity.this.currentUser.buyReward(new User.OnBuyRewardListener() {

								public void onRewardPurchaseFailed(Consts.Error error, String errorDescription) {
									progress.dismiss();
									switch (error) {
									// An unconfirmed contact sends a registered user to the
									// profile screen and an anonymous user to the login screen to
									// sign up.
									case PHONE_NUMBER_OR_EMAIL_NOT_CONFIRMED:
										EventLogger.logResponse(EventLogger.Event.REWARD_BUY_NO_REGISTER, BaseRewardActivity.this.reward.getId());
										if (!BaseRewardActivity.this.currentUser.isAnonymous()) {
											Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
											builder.setMessage(R.string.ALERT_TITLE_API_ERROR_PROFILE_NOT_CONFIRMED);
											builder.setPositiveButton(R.string.profile, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(activity, ProfileActivity.class);
													startActivity(intent);
												}
											});
											builder.setNegativeButton(R.string.cancel, null);
											builder.create().show();
										} else {
											Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
											builder.setMessage(R.string.ALERT_TITLE_API_ERROR_PROFILE_NOT_SET);
											builder.setPositiveButton(R.string.signup, new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent intent = new Intent(activity, LoginActivity.class);
													startActivity(intent);
												}
											});
											builder.setNegativeButton(R.string.cancel, null);
											builder.create().show();
										}
										break;
									case NOT_ENOUGH_POINTS:
										EventLogger.logResponse(EventLogger.Event.REWARD_BUY_NO_POINTS, BaseRewardActivity.this.reward.getId());
										MessageBox.show(R.string.ALERT_TITLE_API_ERROR_NOT_ENOUGH_POINTS, Icon.EXCLAMATION);
										break;
									case REWARD_NOT_AVAILABLE:
										MessageBox.show(R.string.ALERT_TITLE_API_ERROR_REWARD_NOT_AVAILABLE, Icon.EXCLAMATION);
										break;
									default:
										MessageBox.show(R.string.ALERT_TITLE_API_ERROR_NEED_RETRY, Icon.REMOTE);
										break;
									}
								}

								public void onRewardPurchased() {
									EventLogger.logEvent(EventLogger.Event.REWARD_BUY_SUCCESS, BaseRewardActivity.this.reward.getId());
									// Charity rewards track the points given so far, so the
									// reward's total grows by the price and the button is
									// refreshed before the confirmation appears.
									if (BaseRewardActivity.this.reward.getType() == Reward.Type.CHARITY) {
										BaseRewardActivity.this.reward.addPointsSpent(BaseRewardActivity.this.selectedOption.getPrice());
										refreshButtonState();
									} 
									progress.dismiss();
									Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
									// Mobile and charity rewards each get their own success
									// message, and every other type shares a general one.
									if (BaseRewardActivity.this.reward.getType() == Reward.Type.MOBILE) {
										builder.setMessage(R.string.ALERT_TITLE_REWARD_MOBILE_DONE);
									} else if (BaseRewardActivity.this.reward.getType() == Reward.Type.CHARITY) {
										builder.setMessage(R.string.ALERT_TITLE_CHARITY_DONE);
									} else {
										builder.setMessage(R.string.ALERT_TITLE_REWARD_DONE);
									}
									builder.setIcon(Icon.THUMBUP);
									builder.setCancelable(true);
									builder.create().show();
								}

							}, BaseRewardActivity.this.reward, BaseRewardActivity.this.selectedOption);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}
			}
		}
	}

}
