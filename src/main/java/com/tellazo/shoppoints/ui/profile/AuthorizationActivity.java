/*
 * Runs the sign-in and sign-up flows for screens that subclass it: email/password login,
 * email/password registration, and login or registration through a social service. Each path
 * checks its input, shows a progress dialog and passes a listener to the AuthorizationManager
 * singleton. That listener dismisses the dialog and turns known server errors into messages,
 * sending any other error to DefaultErrorHandler. After login, email registration or social login,
 * the profile is refreshed and the user goes to ConfirmationActivity if email or phone is
 * unconfirmed, otherwise to ProfileActivity. Social registration goes straight to ProfileActivity.
 */
package com.tellazo.shoppoints.ui.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.social.SocialServiceManager;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.CountableTitle;
import com.tellazo.utils.Email;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Password;

public abstract class AuthorizationActivity extends BaseActivity {
	/**
	 * Returns null when both fields are non-empty and the email passes Email.isEmailValid;
	 * otherwise returns the message for the first failed check. Emptiness is checked before
	 * format, so an empty email with password "x" gives the all-fields-required message, not the
	 * incorrect-email one.
	 */
	private String loginHints(String email, String password) {
		boolean valid = !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
		if (!valid)
			return getString(R.string.VALIDATE_ALL_FIELDS_REQUIRED);
		if (!Email.isEmailValid(email)) {
			return getString(R.string.VALIDATE_EMAIL_INCORRECT);
		}
		return null;
	}
	
	/**
	 * When a user is signed in and holds more than zero points, asks before running login, because
	 * the new login would lose those points. "No" leaves the dialog with no action, so login never
	 * runs. With no current user or zero points, login runs at once. The count and three
	 * plural-form string resources go to CountableTitle to pick the noun that follows the number.
	 */
	protected void warnAboutExistingPoints(Runnable login) {
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null && currentUser.getPoints() > 0) {
			int points = currentUser.getPoints();
			Messenger.MessageBuilder msg = new Messenger.MessageBuilder();
			msg.setTitle(R.string.warning);
			msg.setMessage(String.format(getString(R.string.LOSE_POINTS_CONTINUE_QUESTION_d_s), points,
					CountableTitle.getTitle(
							points, 
							R.string.POINTS_1, 
							R.string.POINTS_2_4, 
							R.string.POINTS_5_0)));
			msg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					login.run();
				}
			});
			msg.setNegativeButton(R.string.no, null);
			msg.create().show();
		} else {
			login.run();
		}
	}
	
	/**
	 * Steps run in a fixed order: log the attempt, hide the keyboard, validate locally, check
	 * connectivity, then warn about points. Each failed guard returns before any network call. A
	 * true result from notifyUserIfNoConnection means the user was told there is no connection.
	 */
	protected void login(final String email, final String password) {
		EventLogger.logEvent(EventLogger.Event.AUTH_SIMPLE);
		hideKeyboard();
		String authHint = loginHints(email, password);
		if (authHint != null) {
			MessageBox.show(authHint, Icon.EXCLAMATION);
			return;
		}
		if (InternetConnection.notifyUserIfNoConnection(this)) {
			return;
		}
		// Wrapping proceedLogin in a Runnable lets warnAboutExistingPoints delay it until the user
		// confirms, or skip it entirely.
		Runnable login = new Runnable() {
			@Override
			public void run() {
				proceedLogin(email, password);
			}
		};
		warnAboutExistingPoints(login);
	}

	/**
	 * The progress dialog opened here is dismissed at once on failure. On success it stays open
	 * and is passed to switchToConfirmScreen, which dismisses it only after the profile refresh
	 * ends.
	 */
	private void proceedLogin(String email, String password) {
		final Dialog progressDialog = SPProgressDialog.show(this, R.string.please_wait);
		AuthorizationManager.getInstance().login(new AuthorizationManager.OnAuthorizationProgressListener() {
			@Override
			public void onAuthorizationFailed(Consts.Error error, final String description) {
				EventLogger.logResponse(EventLogger.Event.AUTH_FAIL);
				// here we get error signal from API
				progressDialog.dismiss();
				// Only a wrong login and an unconfirmed email get their own messages here. The
				// description text from the server is not shown.
				switch (error) {
					case INCORRECT_LOGIN:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_LOGIN_OR_PASSWORD_IS_WRONG, Icon.EXCLAMATION);
						break;
					case EMAIL_NOT_CONFIRMED:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EMAIL_NOT_CONFIRMED, Icon.EXCLAMATION);
						break;
					default:
						DefaultErrorHandler.handleError(error);
						break;
				}
			}
			
			@Override
			public void onAuthorizationComplete() {
				EventLogger.logResponse(EventLogger.Event.AUTH_COMPLETE);
				switchToConfirmScreen(progressDialog);
			}
		}, email, password);
	}

	/**
	 * Takes ownership of the progress dialog and dismisses it in both refresh callbacks.
	 * getCurrentUser() is called without a null check, so this must run only after an
	 * authorization has succeeded. A failed refresh still leads to the profile screen rather than
	 * an error.
	 */
	private void switchToConfirmScreen(final Dialog progressDialog) {
		AuthorizationManager.getInstance().getCurrentUser().refreshProfile(new User.OnProfileRefreshListener() {
			@Override
			public void onProfileRefreshFailed() {
				progressDialog.dismiss();
				switchToProfileScreen();
			}
			@Override
			public void onProfileRefreshComplete() {
				progressDialog.dismiss();
				User currentUser = AuthorizationManager.getInstance().getCurrentUser();
				// Going to confirmation when either email or phone is unconfirmed. finish()
				// removes this screen, so Back does not return to the login form.
				if(!currentUser.isPhoneConfirmed() || !currentUser.isEmailConfirmed()){
					//Next Activity
					Intent i = new Intent(AuthorizationActivity.this, ConfirmationActivity.class);
					startActivity(i);
					finish();
				} else {
					switchToProfileScreen();
				}
			}
		});
	}
	
	/**
	 * Checks signup fields
	 * 
	 * @return <b>null</b> if everything is good, otherwise will return message
	 */
	private String signupHints(String email, String pass1, String pass2, String firstName, String lastName) {
		// Checks run in this order, and the first failure wins: all five fields present, email
		// format, password rules on pass1, then pass1 equal to pass2. For example, a valid email
		// with pass1 "abc123" passing the rules and pass2 "abc124" returns the not-match message.
		boolean valid = !TextUtils.isEmpty(email) && !TextUtils.isEmpty(pass1)
				&& !TextUtils.isEmpty(pass2) && !TextUtils.isEmpty(firstName)
				&& !TextUtils.isEmpty(lastName);
		if (!valid) {
			return getString(R.string.VALIDATE_ALL_FIELDS_REQUIRED);
		}
		if (!Email.isEmailValid(email)) {
			return getString(R.string.VALIDATE_EMAIL_INCORRECT);
		}
		// Only pass1 is checked against the Password rules; pass2 only has to match it. Any hint
		// other than the two listed is treated as acceptable.
		final Password.Hint hint = Password.isPasswordValid(pass1);
		switch (hint) {
		case WRONG_PASSWORD:
			return String.format(getString(R.string.VALIDATE_PASSWORD_HINT_s), getString(R.string.PASSWORD));
		case WRONG_SYMBOLS:
			return String.format(getString(R.string.VALIDATE_PASSWORD_SYMBOLS_HINT_s), getString(R.string.PASSWORD));
		default:
			// just skip this step
			break;
		}
		if (!pass1.equals(pass2)) {
			return String.format(getString(R.string.VALIDATE_PASSWORD_s_NOT_MATCH),
					getString(R.string.PASSWORD)
			);
		}
		return null;
	}
	
	/**
	 * Uses the same guard order as login but has no points warning. Only pass1 is sent to the
	 * server. Sex and birthDate are forwarded without any check here.
	 */
	protected void signup(final String email, String pass1, String pass2, String firstName, String lastName, User.Sex sex, long birthDate) {
		EventLogger.logEvent(EventLogger.Event.REGISTER_SIMPLE);
		hideKeyboard();
		final String signupHint = signupHints(email, pass1, pass2, firstName, lastName);
		if (signupHint != null) {
			MessageBox.show(signupHint, Icon.EXCLAMATION);
			return;
		}
		if (InternetConnection.notifyUserIfNoConnection(this)) {
			return;
		}

		final Dialog progressDialog = SPProgressDialog.show(this, 
				R.string.ALERT_TITLE_REGISTER_IN_PROGRESS);
		AuthorizationManager.getInstance().register(new AuthorizationManager.OnAuthorizationProgressListener() {
			@Override
			public void onAuthorizationFailed(Consts.Error error, final String description) {
				progressDialog.dismiss();
				// The same error codes map to different messages than in login; here
				// INCORRECT_LOGIN is reported as a wrong password.
				switch (error) {
					case INCORRECT_LOGIN:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_PASSWORD_IS_WRONG, Icon.EXCLAMATION);
						break;
					case AVATAR_IMAGE_NOT_FOUND:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_AVATAR_NOT_FOUND, Icon.EXCLAMATION);
						break;
					case TOO_MANY_PHONE_CHANGES:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_TOO_MANY_PHONE_CONFIRMATIONS, Icon.EXCLAMATION);
						break;
					case EMAIL_ALREADY_REGISTERED:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EMAIL_ALREADY_REGISTERED, Icon.EXCLAMATION);
						break;
					default:
						DefaultErrorHandler.handleError(error);
						break;
				}
			}

			@Override
			public void onAuthorizationComplete() {
				EventLogger.logResponse(EventLogger.Event.REGISTER_COMPLETE);
				switchToConfirmScreen(progressDialog);
			}
		}, email, pass1, firstName, lastName, sex, birthDate);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes an existing ProfileActivity in the task come forward with the
	 * activities above it removed. finish() also closes this screen.
	 */
	private void switchToProfileScreen() {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	finish();
	}

	/**
	 * The social service's manager first obtains a token. Only a granted token is sent to
	 * loginWithSocialService. A generic failure shows an unknown-error message, and a cancel does
	 * nothing. This path has no connectivity check and no points warning.
	 */
	protected void authExternal(final SocialServiceType type) {
		type.getServiceManager().requestAuthorization(this, new SocialServiceManager.OnAuthorizationListener() {
			@Override
			public void onAuthorizationGranted(final String token) {
				final Dialog progressDialog = SPProgressDialog.show(AuthorizationActivity.this, R.string.ALERT_TITLE_AUTH_IN_PROGRESS);
				AuthorizationManager.getInstance().loginWithSocialService(new AuthorizationManager.OnAuthorizationProgressListener() {
					@Override
					public void onAuthorizationFailed(Consts.Error error, String description) {
						EventLogger.logResponse(EventLogger.Event.AUTH_FAIL);
						progressDialog.dismiss();
						switch (error) {
							// A social account the server does not know is registered right away
							// with the same type and token. This dialog is dismissed first, and
							// registerExternal opens its own.
							case PROFILE_IS_NOT_REGISTERED:
								registerExternal(type, token);
								break;
								
							case EXTERNAL_SERVICE_ERROR:
								MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EXTERNAL_SERVICE, Icon.REMOTE);
								break;
							
							case PROFILE_ALREADY_USED:
								MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EXTERNAL_ALREADY_USED, Icon.EXCLAMATION);
								break;
							case EMAIL_ALREADY_REGISTERED:
								MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EMAIL_ALREADY_REGISTERED, Icon.EXCLAMATION);
								break;
								
							default:
								DefaultErrorHandler.handleError(error);
								break;
						}
					}
					
					@Override
					public void onAuthorizationComplete() {
						EventLogger.logResponse(EventLogger.Event.AUTH_COMPLETE);
						switchToConfirmScreen(progressDialog);
					}
				}, type, token);
			}
			
			@Override
			public void onAuthorizationFailed() {
				// in case of generic error
				MessageBox.show(R.string.ALERT_TITLE_API_ERROR_UNKNOWN, Icon.EXCLAMATION);
			}
			
			@Override
			public void onAuthorizationCancelled() {
				// nothing to do when the user cancels
			}
		});
	}
	
	/**
	 * On success the profile refresh and the confirmation check are skipped, and the user goes
	 * straight to the profile screen.
	 */
	protected void registerExternal(SocialServiceType type, String token) {
		final Dialog progressDialog = SPProgressDialog.show(this, R.string.ALERT_TITLE_REGISTER_IN_PROGRESS);
		AuthorizationManager.getInstance().registerWithSocialService(new AuthorizationManager.OnAuthorizationProgressListener() {
			@Override
			public void onAuthorizationFailed(Consts.Error error, String description) {
				progressDialog.dismiss();
				switch (error) {
					case EMAIL_ALREADY_REGISTERED:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EMAIL_ALREADY_REGISTERED, Icon.EXCLAMATION);
						break;
					case EXTERNAL_SERVICE_ERROR:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EXTERNAL_SERVICE, Icon.REMOTE);
						break;
					case PROFILE_ALREADY_USED:
						MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EXTERNAL_ALREADY_USED, Icon.EXCLAMATION);
						break;
						
					default:
						DefaultErrorHandler.handleError(error);
						break;
				}
			}
			
			@Override
			public void onAuthorizationComplete() {
				progressDialog.dismiss();
				switchToProfileScreen();
			}
		}, type, token);
	}

}
