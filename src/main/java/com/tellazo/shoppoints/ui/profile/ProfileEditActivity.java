/*
 * Lets a signed-in user edit their profile: name, surname, gender, birthday, promo code and
 * avatar, with email and phone shown read-only. onResume reads the current user into the fields
 * and registers this screen as a listener on that user, and onPause unregisters it, so avatar
 * refreshes arrive only while the screen is in the foreground. Gender and birthday come from
 * picker dialogs rather than typing. When editing finishes in the activity bar, edit() sends the
 * profile, then applies any promo code, and a success dialog closes the screen when it is
 * dismissed.
 */
package com.tellazo.shoppoints.ui.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.alerts.BirthdayPickerDialog;
import com.tellazo.shoppoints.alerts.GenderPickerDialog;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.SelectImageActivity;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.PhoneNumber;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProfileEditActivity extends SelectImageActivity implements User.OnUserInfoChangeListener {

    /**
     * Shared by every instance and built once when the class loads, so the application instance
     * and its resources must already exist at that point.
     */
    private static final SimpleDateFormat birthdayDateFormatter;

    static {
        Locale ruLocale = new Locale("ru_RU");
        birthdayDateFormatter = new SimpleDateFormat("d MMMM yyyy", ruLocale);

        DateFormatSymbols symbols = new DateFormatSymbols(ruLocale);
        // The month names come from the app's own string array instead of the locale's names. With
        // "d MMMM yyyy", 5 March 1990 prints as "5", then the third entry of R.array.months, then
        // "1990".
        symbols.setMonths(SPApplication.getInstance().getResources().getStringArray(R.array.months));
        birthdayDateFormatter.setDateFormatSymbols(symbols);
    }

    private EditText nameField;
    private EditText surnameField;
    private EditText genderField;
    private EditText birthdayField;
    private EditText emailField;
    private EditText telephoneField;
    private EditText promoCodeField;

    /**
     * Holds only what the user picked in this session. It stays null until the gender picker
     * returns a value, and a null value is passed as-is to sendProfile.
     */
    private User.Sex selectedGender = null;
    /**
     * Null until the birthday picker returns a value. edit() turns null into Long.MIN_VALUE.
     */
    private GregorianCalendar selectedBirthday;

    private ActivityBar activityBar;

    /**
     * Set in onResume, not onCreate. The click, picker and save handlers all read it, so they
     * depend on onResume having run and found a signed-in user.
     */
    private User currentUser;

    private ViewGroup avatarContainer;
    private ImageView avatarView;
    private ProgressBar avatarLoadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_edit_activity);

        nameField = (EditText) findViewById(R.id.nameField);
        surnameField = (EditText) findViewById(R.id.surnameField);
        genderField = (EditText) findViewById(R.id.genderField);
        birthdayField = (EditText) findViewById(R.id.birthdayField);
        emailField = (EditText) findViewById(R.id.emailField);
        telephoneField = (EditText) findViewById(R.id.telephoneField);
        promoCodeField = (EditText) findViewById(R.id.promoCodeField);

        // Email and phone are display-only here. Disabling focus keeps the keyboard from opening
        // on them, and edit() never sends their values.
        emailField.setEnabled(false);
        emailField.setFocusable(false);
        emailField.setFocusableInTouchMode(false);

        telephoneField.setEnabled(false);
        telephoneField.setFocusable(false);
        telephoneField.setFocusableInTouchMode(false);

        activityBar = (ActivityBar) findViewById(R.id.activityBar);
        // Puts the bar into editing mode so its finish action acts as the save button on this
        // screen.
        activityBar.startEditing();
        activityBar.setOnEditingListener(new ActivityBar.OnEditingListener() {

            @Override
            public void onEditingStart() {
            }

            @Override
            public void onEditingFinished() {
                edit();
                // Puts the bar back into editing mode right after saving, so the save action stays
                // available on this screen.
                activityBar.startEditing();
            }
        });

        avatarContainer = (ViewGroup) findViewById(R.id.avatarContainer);
        avatarView = (ImageView) findViewById(R.id.avatarView);
        avatarLoadingIndicator = (ProgressBar) findViewById(R.id.avatarLoadingIndicator);

        avatarContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the user already has an avatar, a choice list opens first. With no avatar,
                // the photo picker opens directly.
                if (currentUser.hasAvatar()) {
                    Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                    builder.setTitle(R.string.AVATAR_SELECT_ACTION);
                    builder.addListOption(R.string.AVATAR_VIEW, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.addListOption(R.string.AVATAR_CHANGE, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen file comes back through onImageSelected.
                            selectMedia(EnumSet.of(MediaType.PHOTO));
                        }
                    });

                    builder.create().show();

                } else {
                    selectMedia(EnumSet.of(MediaType.PHOTO));
                }
            }
        });

        promoCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both soft-keyboard actions and a hardware Enter key press. Only the
                // key-down event counts, so one press does not act twice.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                         event.getAction() == KeyEvent.ACTION_DOWN)) {
                    hideKeyboard();
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs after the keyboard is hidden.
                return false;
            }
        });

        // A first tap on an unfocused field in touch mode only gives it focus. This listener opens
        // the picker in that case, and the click listener covers taps when the field already has
        // focus.
        genderField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pickGender();
                }
            }
        });

        genderField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickGender();
            }
        });

        birthdayField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pickBirthday();
                }
            }
        });

        birthdayField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickBirthday();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        currentUser = AuthorizationManager.getInstance().getCurrentUser();

        // With no signed-in user the screen closes, and none of the fields, listeners or avatar
        // loading below are set up.
        if (currentUser == null) {
            finish();
        } else {

            emailField.setText(currentUser.getEmail());

            telephoneField.setText(PhoneNumber.toShopPointsForm(currentUser.getPhone()));

            // The comparison uses the numeric value, so an UNKNOWN sex leaves the gender field
            // empty instead of showing a title.
            if (currentUser.getSex().value != User.Sex.UNKNOWN.value) {
                genderField.setText(currentUser.getSex().getTitle());
            }

            nameField.setText(currentUser.getFirstName());
            surnameField.setText(currentUser.getLastName());

            try {
                Date date = new Date(currentUser.getBirthday());

                // A stored birthday of 0 means no birthday, so the field stays blank.
                if (currentUser.getBirthday() != 0) {
                    birthdayField.setText(birthdayDateFormatter.format(date));
                }

            } catch (Exception e) {
            }

            // The promo field is editable and focusable only while the user may still apply a
            // code. A previously used code is shown either way.
            promoCodeField.setEnabled(currentUser.canUsePromoCode());
            promoCodeField.setFocusable(currentUser.canUsePromoCode());
            promoCodeField.setFocusableInTouchMode(currentUser.canUsePromoCode());
            promoCodeField.setText(currentUser.getUsedPromo());

            // Paired with the removal in onPause. Registering on each resume keeps the listener in
            // step with whichever user is current at that moment.
            currentUser.addOnUserInfoChangeListener(this);

            refresh();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (currentUser != null) {
            currentUser.removeOnUserInfoChangeListener(this);
        }
    }

    private void refresh() {

        // An empty or null URL shows the placeholder immediately. Otherwise the old image is
        // cleared and the spinner shows until the load reports back.
        if (TextUtils.isEmpty(currentUser.getAvatarUrl())) {
            avatarView.setImageResource(R.drawable.avatar_placeholder);
            avatarLoadingIndicator.setVisibility(View.GONE);

        } else {
            avatarView.setImageBitmap(null);

            avatarLoadingIndicator.setVisibility(View.VISIBLE);
            // Asks for a 77dp by 77dp image, converted to pixels for this screen.
            Image.load(currentUser.getAvatarUrl(), DIPConvertor.dptopx(77), DIPConvertor.dptopx(77), true, false,
                    new ImagesCache.OnImageLoadedListener() {

                        @Override
                        public void imageLoaded(String url, Bitmap image) {
                            avatarView.setImageBitmap(image);
                            avatarLoadingIndicator.setVisibility(View.GONE);
                        }

                        @Override
                        public void imageError(String url, int failureCause) {
                            // On failure the spinner is hidden, but the image stays cleared rather
                            // than falling back to the placeholder.
                            avatarLoadingIndicator.setVisibility(View.GONE);
                        }
                    });
        }
    }

    private void pickGender() {
        // The current selection is passed in so the dialog can start from it.
        new GenderPickerDialog(this, selectedGender, new GenderPickerDialog.OnGenderSelectedListener() {

            @Override
            public void onGenderSelected(User.Sex gender) {
                selectedGender = gender;
                genderField.setText(gender.getTitle());
                // Moving focus to the birthday field fires that field's focus listener, which
                // opens the birthday picker next and chains the two dialogs.
                birthdayField.requestFocus();
            }

        }).show();
    }

    private void pickBirthday() {
        new BirthdayPickerDialog(this, selectedBirthday, new BirthdayPickerDialog.OnBirthdaySelectedListener() {

            @Override
            public void onBirthdaySelected(GregorianCalendar birthday) {
                selectedBirthday = birthday;
                birthdayField.setText(birthdayDateFormatter.format(birthday.getTime()));
                emailField.requestFocus();
            }
        }).show();
    }

    private void showProfileEditSuccessDialog() {

        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setIcon(Icon.THUMBUP);
        builder.setMessage(R.string.ALERT_TITLE_API_PROFILE_CHANGE_SUCCESS);
        // Cancelling the success message closes the edit screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Saves in two stages. First sendProfile sends the profile, and only after it succeeds is a
     * non-empty promo code submitted. The progress dialog stays open until the last request
     * finishes.
     */
    public void edit() {

        hideKeyboard();
        final Dialog pd = SPProgressDialog.show(this, R.string.please_wait);

        // Blank text becomes null. For example "" gives null and "Anna" gives "Anna".
        final String name = TextUtils.isEmpty(nameField.getText().toString()) ? null : nameField.getText().toString();
        final String surname =
            TextUtils.isEmpty(surnameField.getText().toString()) ? null : surnameField.getText().toString();
        final User.Sex sex = selectedGender;
        // Phone and email are always passed as null, because those fields are read-only on this
        // screen.
        final String phone = null;
        final String email = null;
        final long birthdayEpochMillis =
            selectedBirthday == null ? Long.MIN_VALUE : selectedBirthday.getTimeInMillis();

        currentUser.sendProfile(new User.OnChangeFieldListener() {

            @Override
            public void onFieldValueChanged(User user, int recievedBonus) {

                // The promo request goes out only after the profile save succeeds, only while the
                // user can still use a code, and only when the field is non-empty.
                if (currentUser.canUsePromoCode() && !TextUtils.isEmpty(promoCodeField.getText().toString())) {
                    currentUser.usePromoCode(new User.OnPromoCodeListener() {

                        @Override
                        public void onPromoCodeUsed(int recievedBonus) {
                            pd.cancel();
                            showProfileEditSuccessDialog();
                        }

                        @Override
                        public void onPromoCodeFailed(Consts.Error error, String errorDescription) {

                            // The profile itself was saved, so the success dialog still appears.
                            // The promo error is then posted as a separate message.
                            pd.cancel();
                            showProfileEditSuccessDialog();

                            final Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                            builder.setIcon(Icon.EXCLAMATION);

                            switch (error) {

                            case FRIENDS_PROMO_CODE_ALREADY_SET:
                                builder.setMessage(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_ALREADY_SET);
                                break;

                            case FRIENDS_PROMO_CODE_NOT_FOUND:
                                builder.setMessage(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_NOT_FOUND);
                                break;

                            case TIME_TO_ENTER_PROMO_CODE_EXPIRED:
                                builder.setMessage(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_EXPIRED);
                                break;

                            default:
                                builder.setMessage(R.string.ALERT_TITLE_API_ERROR_PROMOCODE_GENERAL);
                                break;
                            }

                            Messenger.getInstance().postMessage(builder.create(), true);
                        }
                    }, promoCodeField.getText().toString());
                } else {
                    pd.cancel();
                    showProfileEditSuccessDialog();
                }
            }

            @Override
            public void onFieldValueChangeFailed(User user, Consts.Error error, String errorDescription) {
                // A failed profile save shows one remote-error message for every error type, and
                // the promo code is not attempted.
                pd.dismiss();
                MessageBox.show(R.string.ALERT_TITLE_API_ERROR_PROFILE_EDIT, Icon.REMOTE);
            }
        }, name, surname, sex, email, phone, birthdayEpochMillis);
    }

    @Override
    public void onUserDetailsChanged() {
        // Called when the user's details change, such as after an avatar upload, so the avatar is
        // reloaded from the current URL.
        refresh();
    }

    @Override
    public void onAuthorizationTypeChanged() {
    }

    @Override
    public void onBalanceChanged(int change) {
    }

    @Override
    protected void onImageSelected(File image) {
        // Only starts the upload. The avatar shown here changes when refresh runs again.
        currentUser.uploadAvatar(null, image);
    }
}
