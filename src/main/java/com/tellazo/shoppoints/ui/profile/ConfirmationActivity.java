/*
 * A screen where the signed-in user checks and confirms their email and phone. onCreate reads the
 * current user once, fills both fields, and reformats the phone as it is typed. When the user
 * finishes editing a field, a changed value leads to a question before a change request is sent
 * through the User object. Icons show each field's confirmation state, confirmed fields are
 * locked, and the next button appears only when both are confirmed. updateInformation refreshes
 * the profile and applies that state again; goToNextActivity and switchToProfile take a View
 * argument like click handlers and leave the screen.
 */
package com.tellazo.shoppoints.ui.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.PhoneNumber;

public class ConfirmationActivity extends BaseActivity {
	
	private Button nextButton;
	private ImageView mailConfirmImg;
	private ImageView telephoneConfirmImg;
	private InputView telephoneInputField;
	private InputView mailInputField;
	/**
	 * Cached in onCreate. The input listeners and updateInformation use this reference, while
	 * goToNextActivity calls getCurrentUser() again.
	 */
	private User currentUser;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_telephone_confirmation_activity);
		nextButton = (Button) findViewById(R.id.nextButton);
		mailConfirmImg = (ImageView) findViewById(R.id.emailConfirmation);
		telephoneConfirmImg = (ImageView) findViewById(R.id.phoneConfirmation);
		mailInputField = (InputView) findViewById(R.id.emailField);
		telephoneInputField = (InputView) findViewById(R.id.telephoneField);
		// Used without a null check, so this screen needs a signed-in user when it is created.
		currentUser=AuthorizationManager.getInstance().getCurrentUser();
		mailInputField.setText(currentUser.getEmail());
		telephoneInputField.setText(PhoneNumber.toShopPointsForm(currentUser.getPhone()));
		final int paddingRight = 48;
		mailInputField.setPaddingRight(paddingRight);
		telephoneInputField.setPaddingRight(paddingRight);
		mailInputField.setOnInputListener(new InputView.OnInputListener() {
			@Override
			public void onInputStarted() {
			}
			@Override
			public void onInputComplete() {
				hideKeyboard();
				// An empty value gets the incorrect-email message; no format check is done here.
				if (TextUtils.isEmpty(mailInputField.getValue())){
					MessageBox.show(R.string.VALIDATE_EMAIL_INCORRECT, Icon.EXCLAMATION);
					return;
				}
				if (!mailInputField.getValue().equalsIgnoreCase(currentUser.getEmail())){
					Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
					builder.setTitle(R.string.warning);
					builder.setMessage(R.string.ALERT_TITLE_SEND_EMAIL_QUESTION);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Dialog p = SPProgressDialog.show(ConfirmationActivity.this, R.string.please_wait);
							// The field value is read when "Yes" is pressed, not when editing
							// ended. On success only a message is shown; the icons update only
							// after updateInformation.
							currentUser.changeEmail(new User.OnChangeFieldListener() {
								@Override
								public void onFieldValueChanged(User user, int recievedBonus) {
									p.cancel();
									MessageBox.show(R.string.ALERT_TITLE_CONFIRM_EMAIL, Icon.NONE);
								}

								@Override
								public void onFieldValueChangeFailed(User user,
										Consts.Error error, String errorDescription) {
									p.cancel();
									switch (error) {
										case EMAIL_ALREADY_REGISTERED:
											MessageBox.show(R.string.ALERT_TITLE_API_ERROR_EMAIL_ALREADY_REGISTERED, Icon.EXCLAMATION);
											break;
										default:
											DefaultErrorHandler.handleError(error);
											break;
									}
								}
							}, mailInputField.getValue());
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
				
			}
		});
		// Reformats whatever is typed into a grouped phone number. The flag is set just before
		// setText, so the afterTextChanged call caused by that setText returns at once instead of
		// formatting again.
		telephoneInputField.addTextChangedListener(new TextWatcher() {
			boolean programmaticChange;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { // on each user's change
				if (programmaticChange) {
					programmaticChange = false;
					return;
				}
				// we are trying to get only numeric values.
				char[] localNumber = new char[11]; // only Russian numbers
				int localNumberIndex = 0; // index for 'localNumber' variable
				String text = s.toString();
				for (int i = 0; i < text.length() && localNumberIndex < localNumber.length; ++i) {
					char c = text.charAt(i);
					if (c >= '0' && c <= '9') {
						localNumber[localNumberIndex++] = c; // get value and increment index
					}
				}
				// now we are trying to format phone number
				StringBuilder builder = new StringBuilder(16);
				// A leading 7 gets a "+", and a leading 8 is changed to 7 with a "+". With any
				// other first digit, or no digits (slot still '\0'), no plus is added.
				if (localNumber[0] == '7') {
					builder.append("+");
				}
				if (localNumber[0] == '8') {
					localNumber[0] = '7';
					builder.append("+");
				}
				// Separators go before digit indexes 1, 4, 7 and 9. For example, "89161234567"
				// becomes digits 7 9 1 6 1 2 3 4 5 6 7, formatted as "+7 (916) 123-45-67". The
				// partial input "891" gives "+7 (91".
				for (int i = 0; i < localNumberIndex; ++i) {
					if (i == 1)
						builder.append(" (");
					else if (i == 4)
						builder.append(") ");
					else if (i == 7)
						builder.append('-');
					else if (i == 9)
						builder.append('-');
					builder.append(localNumber[i]);
				}
				programmaticChange = true;
				final String phone = builder.toString();
				telephoneInputField.setText(phone);
				// Moves the cursor to the end, because replacing the text would otherwise leave it
				// where the old text placed it.
				telephoneInputField.setSelection(phone.length());
			}
		});
		telephoneInputField.setOnInputListener(new InputView.OnInputListener() {
			@Override
			public void onInputStarted() {
			}
			@Override
			public void onInputComplete() {
				hideKeyboard();
				// Validity is checked on the formatted text before any digits are pulled out.
				if (!PhoneNumber.isValidShopPointsNumber(telephoneInputField.getValue())){
					MessageBox.show(R.string.VALIDATE_PHONE_INCORRECT, Icon.EXCLAMATION);
					return;
				}
				final char[] localNumber = new char[11];
				int localNumberIndex = 0;
				final String text = telephoneInputField.getValue();
				for (int i = 0; i < text.length() && localNumberIndex < localNumber.length; ++i) {
					final char c = text.charAt(i);
					if (c >= '0' && c <= '9') {
						localNumber[localNumberIndex++] = c; // get value and increment index
					}
				}
				// Builds the string from the full 11-character buffer. After a valid number, "+7
				// (916) 123-45-67" gives "79161234567", which is compared with the stored phone
				// and sent as the new value.
				final String resNumber = new String(localNumber);
				if (!resNumber.equals(currentUser.getPhone())){
					Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
					builder.setTitle(R.string.warning);
					
					builder.setMessage(R.string.ALERT_TITLE_SEND_SMS_QUESTION);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Dialog p = SPProgressDialog.show(ConfirmationActivity.this, R.string.please_wait);
							// As with email, success only shows a message telling the user to
							// confirm by SMS; the confirmation state is read again only by
							// updateInformation.
							currentUser.changePhone(new User.OnChangeFieldListener() {
								@Override
								public void onFieldValueChanged(User user,int receivedBonus) {
									p.cancel();
									MessageBox.show(R.string.ALERT_TITLE_CONFIRM_PHONE_FROM_SMS, Icon.NONE);
								}

								@Override
								public void onFieldValueChangeFailed(User user, Consts.Error error, String errorDescription) {
									p.cancel();
									switch (error) {
										case PHONE_IS_ALREADY_REGISTERED:
											MessageBox.show(R.string.ALERT_TITLE_API_ERROR_PHONE_ALREADY_REGISTERED, Icon.EXCLAMATION);
											break;
										case TOO_MANY_PHONE_CHANGES:
											MessageBox.show(R.string.ALERT_TITLE_API_ERROR_TOO_MANY_PHONE_CHANGES, Icon.EXCLAMATION);
											break;
										default:
											DefaultErrorHandler.handleError(error);
											break;
									}
								}
							}, resNumber);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
				
			}
		});
		// first check if user need confirmation?
		if (currentUser.isEmailConfirmed()) {
			mailConfirmImg.setImageResource(R.drawable.check_ok);
			mailInputField.setEditEnabled(false);
		} else {
			mailConfirmImg.setImageResource(R.drawable.exclamation_mark);
		}
		if (currentUser.isPhoneConfirmed()) {
			telephoneConfirmImg.setImageResource(R.drawable.check_ok);
			telephoneInputField.setEditEnabled(false);
		} else {
			telephoneConfirmImg.setImageResource(R.drawable.exclamation_mark);
		}
		// Only makes the button visible, never hides it. Confirmed fields were already locked
		// above so their values cannot be edited.
		if (currentUser.isEmailConfirmed() && currentUser.isPhoneConfirmed()) {
			nextButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Users who can use a promo code go to that screen first; everyone else goes to the profile
	 * with CLEAR_TOP. In both cases this screen is finished.
	 */
	public void goToNextActivity(final View v) {
		final Intent i;
		if (AuthorizationManager.getInstance().getCurrentUser().canUsePromoCode()) {
			i = new Intent(this, PromoCodeActivity.class);
		} else {
			i = new Intent(this, ProfileActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		startActivity(i);
		finish();
	}

	/**
	 * Fetches the profile again and repeats onCreate's icon, lock and button logic, so the two
	 * blocks must stay in step. On failure the UI is left as it was and the user is asked to
	 * retry.
	 */
	public void updateInformation(final View v){
		final Dialog pd = SPProgressDialog.show(this, R.string.please_wait);
		currentUser.refreshProfile(new User.OnProfileRefreshListener() {
			@Override
			public void onProfileRefreshFailed() {
				pd.cancel();
				MessageBox.show(R.string.ALERT_TITLE_API_ERROR_NEED_RETRY, Icon.EXCLAMATION);
			}
			@Override
			public void onProfileRefreshComplete() {
				pd.cancel();
				// first check if user need confirmation?
				if (currentUser.isEmailConfirmed()) {
					mailConfirmImg.setImageResource(R.drawable.check_ok);
					mailInputField.setEditEnabled(false);
					
				} else {
					mailConfirmImg.setImageResource(R.drawable.exclamation_mark);
				}
				if (currentUser.isPhoneConfirmed()) {
					telephoneConfirmImg.setImageResource(R.drawable.check_ok);
					telephoneInputField.setEditEnabled(false);
				} else {
					telephoneConfirmImg.setImageResource(R.drawable.exclamation_mark);
				}
				if (currentUser.isEmailConfirmed() && currentUser.isPhoneConfirmed()) {
					nextButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Leaves for the profile screen whatever the confirmation state, clearing activities above an
	 * existing ProfileActivity.
	 */
	public void switchToProfile(final View v) {
		Intent i = new Intent(this, ProfileActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
