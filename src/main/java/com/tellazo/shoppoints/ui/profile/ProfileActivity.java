/*
 * Drives the profile screen. For a registered user it shows the name and avatar, and for an
 * anonymous user it shows login and registration buttons. For both it shows the point balance, the
 * gift count, and today's and total statistics. In onResume it registers with the authorization
 * manager, the current user, that user's DAO statistics and the connection status, and onPause
 * unregisters them. User, authorization and statistics callbacks all call refresh(), which redraws
 * every view from the shared currentUser field. When no current user exists the activity finishes.
 * A chosen avatar photo arrives through the SelectImageActivity base in onImageSelected and is
 * uploaded.
 */
package com.tellazo.shoppoints.ui.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Statistics;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.SelectImageActivity;
import com.tellazo.shoppoints.ui.rewards.InviteFriendsActivity;
import com.tellazo.utils.CountableTitle;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.InternetConnection;

import java.io.File;
import java.util.EnumSet;

/**
 * Implements four listener interfaces so one instance can subscribe to every data source that can
 * change what the screen shows.
 */
public class ProfileActivity extends SelectImageActivity implements User.OnUserInfoChangeListener, InternetConnection.OnConnectionStatusChanged, AuthorizationManager.CurrentUserChangeListener, UserDAO.StatisticsListener {
	private ViewGroup loginButtons;
	private Button loginButton;
	private Button registrationButton;
	private ViewGroup avatarContainer;
	private ImageView avatarView;
	private ProgressBar avatarLoadingIndicator;
	private TextView nameView;
	private TextView balanceView;
	private TextView balanceSubtitle;
	private TextView giftsView;
	private TextView giftsSubtitle;
	private StatisticsView todaysStatistics;
	private StatisticsView totalStatistics;
	private ActivityBar activityBar;
	private View logoutButton;
	private View editProfileButton;
    private Button inviteFriendButton;
	/**
	 * Set in onResume and onCurrentUserChanged and otherwise read unguarded by the click handlers
	 * and refresh(). It is null only on the path that immediately calls finish().
	 */
	private User currentUser;
	/**
	 * Turns true when a logout starts and false again from any of the three logout callbacks, so
	 * repeated taps cannot start a second logout.
	 */
	private boolean disallowClicks;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		activityBar = (ActivityBar) findViewById(R.id.activityBar);
		editProfileButton = activityBar.addButton(R.drawable.edit_action, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editProfile();
			}
		});
		logoutButton = activityBar.addButton(R.drawable.exit_pic, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Passes the button itself; onLogoutClicked does not read its View argument.
				onLogoutClicked(logoutButton);
			}
		});
		loginButtons = (ViewGroup) findViewById(R.id.loginButtons);
		loginButton = (Button) findViewById(R.id.loginButton);
		registrationButton = (Button) findViewById(R.id.registrationButton);
		avatarContainer = (ViewGroup) findViewById(R.id.avatarContainer);
		avatarView = (ImageView) findViewById(R.id.avatarView);
		avatarLoadingIndicator = (ProgressBar) findViewById(R.id.avatarLoadingIndicator);
		nameView = (TextView) findViewById(R.id.nameView);
		balanceView = (TextView) findViewById(R.id.balanceView);
		balanceSubtitle = (TextView) findViewById(R.id.balanceSubtitle);
		giftsView = (TextView) findViewById(R.id.giftsView);
		giftsSubtitle = (TextView) findViewById(R.id.giftsSubtitle);
		todaysStatistics = (StatisticsView) findViewById(R.id.todaysStatistics);
		totalStatistics = (StatisticsView) findViewById(R.id.totalStatistics);
        inviteFriendButton = (Button) findViewById(R.id.invitFriendButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfileActivity.this, LoginActivity.class);
				startActivity(i);
			}
		});
		registrationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProfileActivity.this, RegistrationActivity.class);
				startActivity(i);
			}
		});
		avatarContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an existing avatar, a chooser offers viewing or replacing it. Without one,
				// the photo picker opens directly.
				if (currentUser.hasAvatar()) {
					Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
					builder.setTitle(R.string.AVATAR_SELECT_ACTION);
					builder.addListOption(R.string.AVATAR_VIEW, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FullscreenImageView fullscreen = new FullscreenImageView(ProfileActivity.this);
							RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
							android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
							// The BELOW rule keeps the activity bar visible above the full-screen
							// image, which fills the rest of rootView. This rule needs rootView to
							// be a RelativeLayout, hence the cast.
							params.addRule(RelativeLayout.BELOW, R.id.activityBar);
							rootView.addView(fullscreen, params);
						}
					});
					builder.addListOption(R.string.AVATAR_CHANGE, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only photos are offered; the chosen file comes back through
							// onImageSelected.
							selectMedia(EnumSet.of(SelectImageActivity.MediaType.PHOTO));
						}
					});
					builder.create().show();
				} else {
					selectMedia(EnumSet.of(SelectImageActivity.MediaType.PHOTO));
				}
			}
		});
        inviteFriendButton = (Button) findViewById(R.id.invitFriendButton);

        inviteFriendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, InviteFriendsActivity.class);
                // The user's promo code travels to the invite screen as an intent extra.
                intent.putExtra(InviteFriendsActivity.INTENT_PARAM_PROMO_CODE, currentUser.getPromoCode());
                startActivity(intent);
            }

        });
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLogger.logView(EventLogger.Event.PROFILE_EDIT);
		// Registered before the user is read, so a user switch after this point still reaches
		// onCurrentUserChanged.
		AuthorizationManager.getInstance().addCurrentUserChangeListener(this);
		currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser == null) {
			// Only the authorization listener was added on this path, and onPause removes it.
			finish();
		} else {
			currentUser.addOnUserInfoChangeListener(this);
			currentUser.getDAO().addStatisticsListener(this);
			// Both requests finish asynchronously and report back through onUserDetailsChanged and
			// onStatisticsUpdated, which redraw. The refresh() below first paints the values
			// already held.
			currentUser.refreshProfile(null);
			currentUser.getDAO().updateStatistics();
			InternetConnection.addOnConnectionStatusChanged(this);
			refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);
		// The connection listener is removed even when the user has since become null.
		InternetConnection.removeOnConnectionStatusChanged(this);
		// Skipped when finish() ran in onResume because no user existed.
		if (currentUser != null) {
			currentUser.removeOnUserInfoChangeListener(this);
			currentUser.getDAO().removeStatisticsListener(this);
		}
	}

	public void onLogoutClicked(View v) {
		// Logout proceeds only when no logout is in flight and the connection check returns false.
		if (!disallowClicks && !InternetConnection.notifyUserIfNoConnection(this)) {
			EventLogger.logEvent(EventLogger.Event.PROFILE_EXIT);
			disallowClicks = true;
			// Every outcome (failure, completion, cancellation) re-enables the button. A completed
			// logout also changes the current user, which arrives in onCurrentUserChanged.
			AuthorizationManager.getInstance().logout(this, true, new AuthorizationManager.OnLogoutListener() {
				@Override
				public void onLogoutFailed() {
					disallowClicks = false;
				}
				@Override
				public void onLogoutComplete() {
					disallowClicks = false;
				}
				@Override
				public void onLogoutCancelled() {
					disallowClicks = false;
				}
			});
		}
	}

	private void refresh() {
		// Anonymous users see no identity, edit or logout controls, only the login and
		// registration buttons.
		if (currentUser.isAnonymous()) {
			avatarContainer.setVisibility(View.GONE);
			nameView.setVisibility(View.GONE);
			loginButtons.setVisibility(View.VISIBLE);
			editProfileButton.setVisibility(View.GONE);
			logoutButton.setVisibility(View.GONE);
		} else {
			avatarContainer.setVisibility(View.VISIBLE);
			nameView.setVisibility(View.VISIBLE);
			loginButtons.setVisibility(View.GONE);
			editProfileButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			nameView.setText(currentUser.getFullName());
			// TextUtils.isEmpty treats both null and "" as no avatar, so the placeholder is shown
			// and no load is started.
			if (TextUtils.isEmpty(currentUser.getAvatarUrl())) {
				avatarView.setImageResource(R.drawable.avatar_placeholder);
				avatarLoadingIndicator.setVisibility(View.GONE);
			} else {
				// The old bitmap is cleared and the spinner shown until the load callback runs.
				avatarView.setImageBitmap(null);
				avatarLoadingIndicator.setVisibility(View.VISIBLE);
				// Requests a 77dp square image converted to pixels. On error only the spinner is
				// hidden, leaving the avatar blank.
				Image.load(currentUser.getAvatarUrl(), DIPConvertor.dptopx(77), DIPConvertor.dptopx(77), true, false, new ImagesCache.OnImageLoadedListener() {
					@Override
					public void imageLoaded(String url, Bitmap image) {
						avatarView.setImageBitmap(image);
						avatarLoadingIndicator.setVisibility(View.GONE);
					}
					@Override
					public void imageError(String url, int statusCode) {
						avatarLoadingIndicator.setVisibility(View.GONE);
					}
				});
			}
		}
		// Balance, gifts and statistics are drawn for anonymous and registered users alike.
		balanceView.setText(Integer.toString(currentUser.getPoints()));
		// The count and three string resources go to CountableTitle, which picks the noun form
		// that matches the number.
		balanceSubtitle.setText(CountableTitle.getTitle(currentUser.getPoints(), R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0));
		final int giftsCount = currentUser.getDAO().getGiftsCount();
		giftsView.setText(Integer.toString(giftsCount));
		giftsSubtitle.setText(CountableTitle.getTitle(giftsCount, R.string.GIFTS_1, R.string.GIFTS_2_4, R.string.GIFTS_5_0));
		// Reads whatever statistics the DAO currently holds; updateStatistics refreshes them and
		// triggers onStatisticsUpdated.
		todaysStatistics.setStatistics(currentUser.getDAO().getStatistics(Statistics.Period.TODAY));
		totalStatistics.setStatistics(currentUser.getDAO().getStatistics(Statistics.Period.TOTAL));
	}

	@Override
	public void onAuthorizationTypeChanged() {
		refresh();
	}

	@Override
	public void onUserDetailsChanged() {
		refresh();
	}

	/**
	 * Balance changes cause no redraw here; the new balance appears on the next refresh().
	 */
	@Override
	public void onBalanceChanged(int change) {

	}

	/**
	 * Registered in onResume, but connection changes do not alter the screen.
	 */
	@Override
	public void onConnectionStatusChanged(boolean internetAvailable) {

	}

	/**
	 * The previous user's listeners are removed before switching, so updates from the old user
	 * no longer reach this screen.
	 */
	@Override
	public void onCurrentUserChanged() {
		if (currentUser != null) {
			currentUser.removeOnUserInfoChangeListener(this);
			currentUser.getDAO().removeStatisticsListener(this);
		}
		// Unlike onResume, the new user's profile is not re-requested here; only the statistics
		// update is.
		currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser == null) {
			finish();
		} else {
			currentUser.addOnUserInfoChangeListener(this);
			currentUser.getDAO().addStatisticsListener(this);
			currentUser.getDAO().updateStatistics();
			refresh();
		}
	}

	@Override
	public void onStatisticsUpdateStarted() {

	}

	@Override
	public void onStatisticsUpdated() {
		refresh();
	}

	@Override
	public void onStatisticsUpdateFailed(Consts.Error error, String errorDescription) {

	}

	private void editProfile() {
		final Intent i;
		// Anonymous users, and registered users with both email and phone confirmed, go straight
		// to editing. A registered user missing either confirmation is sent to the confirmation
		// screen first.
		if (currentUser.isAnonymous() || (currentUser.isEmailConfirmed() && currentUser.isPhoneConfirmed())) {
			i = new Intent(ProfileActivity.this, ProfileEditActivity.class);
		} else {
			i = new Intent(ProfileActivity.this, ConfirmationActivity.class);
		}
		startActivity(i);
	}

	@Override
	protected void onImageSelected(File image) {
		// Passes null as the first argument together with the picked file.
		currentUser.uploadAvatar(null, image);
	}

}
