/*
 * Lets the user ask the server to reset a forgotten password for an email address. The email field
 * flags a malformed address as soon as input completes. The button runs resetPassword, which
 * checks connectivity, rejects empty or malformed input, and swaps the button for a progress bar
 * during the request. When no user is signed in yet, resetPassword registers an anonymous user and
 * then calls itself again, so the reset request is sent with a user attached. Every failure path
 * restores the button, and on success a confirmation is shown whose cancellation closes the
 * screen.
 */
package com.tellazo.shoppoints.ui.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.Email;
import com.tellazo.utils.InternetConnection;

public class RemindPasswordActivity extends BaseActivity {

	private ImageView exclamationMarkImg;
	private InputView emailField;
	private Button resetPasswordButton;
	private ProgressBar resetPasswordProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remind_password_activity);

		exclamationMarkImg = (ImageView) findViewById(R.id.exclamationMarkImg);
		emailField = (InputView) findViewById(R.id.emailField);
		resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
		resetPasswordProgress = (ProgressBar) findViewById(R.id.resetPasswordProgress);

		emailField.setPaddingRight(24);
		emailField.setOnInputListener(new InputView.OnInputListener() {

			@Override
			public void onInputStarted() {
			}

			@Override
			public void onInputComplete() {
				hideKeyboard();
				String email = emailField.getValue().trim();
				// An empty field counts as fine here, so the warning mark appears only for text
				// that is present but not a valid address; resetPassword reports emptiness later.
				if (TextUtils.isEmpty(email) || Email.isEmailValid(email)) {
					exclamationMarkImg.setVisibility(View.GONE);
				} else {
					exclamationMarkImg.setVisibility(View.VISIBLE);
				}
			}
		});

		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetPassword();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventLogger.logView(EventLogger.Event.FORGOT_PASSWORD);
	}

	private void resetPassword() {
		// The value is trimmed before both checks, so surrounding spaces neither make an address
		// invalid nor reach the server.
		final String email = emailField.getValue().trim();
		// The request proceeds only when the connectivity helper returns false; the helper is left
		// to inform the user when there is no connection.
		if (!InternetConnection.notifyUserIfNoConnection(this)) {
			if (TextUtils.isEmpty(email)) {
				MessageBox.show(R.string.VALIDATE_ALL_FIELDS_REQUIRED, Icon.EXCLAMATION);
			} else if (!Email.isEmailValid(email)) {
				MessageBox.show(R.string.VALIDATE_EMAIL_INCORRECT, Icon.EXCLAMATION);
			} else {
				// Hiding the button while the progress bar shows keeps the user from starting a
				// second request before the first one answers.
				hideKeyboard();
				resetPasswordButton.setVisibility(View.GONE);
				resetPasswordProgress.setVisibility(View.VISIBLE);
				User user = AuthorizationManager.getInstance().getCurrentUser();
				if (user == null) {
					// The server requires a user, so register an anonymous one first and retry
					AuthorizationManager.getInstance().registerAnonymous(new AuthorizationManager.OnAuthorizationProgressListener() {

						@Override
						public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
							resetPasswordButton.setVisibility(View.VISIBLE);
							resetPasswordProgress.setVisibility(View.GONE);
							MessageBox.show(R.string.ALERT_TITLE_API_ERROR_NEED_RETRY, Icon.REMOTE);
						}

						@Override
						public void onAuthorizationComplete() {
							// Re-enters from the top and reads the field again; with a current
							// user now set, the second pass takes the branch that sends the
							// request.
							resetPassword();
						}
					});
				} else {
					EventLogger.logEvent(EventLogger.Event.FORGOT_PASSWORD_BUTTON_PRESSED);
					Server.getInstance().resetPassword(new Server.ServerListener() {
						@Override
						public void onOperationFailed(Consts.Error error, String errorDescription) {
							resetPasswordButton.setVisibility(View.VISIBLE);
							resetPasswordProgress.setVisibility(View.GONE);
							// An unknown email gets its own message, and every other error is
							// treated as one the user can retry.
							switch (error) {
							case EMAIL_NOT_FOUND:
								MessageBox.show(R.string.ALERT_TITLE_API_ERROR_PASSWORD_RESET_EMAIL_NOT_FOUND,
										Icon.EXCLAMATION);
								break;
							default:
								MessageBox.show(R.string.ALERT_TITLE_API_ERROR_NEED_RETRY, Icon.REMOTE);
							}
						}

						@Override
						public void onOperationComplete(Object json) {
							resetPasswordButton.setVisibility(View.VISIBLE);
							resetPasswordProgress.setVisibility(View.GONE);
							Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
							builder.setMessage(R.string.ALERT_TITLE_PASSWORD_RESET_SUCCESS);
							builder.setIcon(Icon.THUMBUP);
							builder.setCancelable(true);
							// Cancelling the success confirmation is the only path in this screen
							// that closes it.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
							builder.create().show();
						}
					}, user, email);
				}
			}
		}
	}
}
