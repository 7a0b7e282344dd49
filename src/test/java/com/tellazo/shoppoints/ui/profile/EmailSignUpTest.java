/*
 * Goes from the profile screen through the registration choice to the email form and fills it in.
 * Each rejected entry is checked against its alert text, and a valid submission is checked for
 * where it leads and what the backend stores. A second sign-up with the same email from a fresh
 * anonymous user is refused by the server and leaves that user anonymous. Each press of the
 * sign-up button idles the main looper, so alerts raised on the device can be asserted right away.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.buttonWithText;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.text;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.pd.PresenceDetector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign up with email from the profile screen, with the mistakes the screen and the server refuse. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignUpTest {

    @Test
    public void signUpLeadsToConfirmationAndRefusesMistakes() throws Exception {
        server();
        // The form needs an anonymous user whose profile, including bonuses, has already loaded.
        // The user object is kept so the test can later show that signing up upgrades it in place.
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null
                && AuthorizationManager.getInstance().getCurrentUser().getBonuses() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.registrationButton).performClick();
        RegistrationActivity registration = next(RegistrationActivity.class);
        buttonWithText(registration.getWindow().getDecorView(), registration.getString(R.string.EMAIL)).performClick();
        EmailRegistrationActivity form = next(EmailRegistrationActivity.class);

        type(form, R.id.nameField, "Anna");
        type(form, R.id.surnameField, "Petrova");
        // The gender field opens a chooser dialog, and the female button in that dialog sets the
        // value.
        form.findViewById(R.id.genderField).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.femaleButton).performClick();
        // Choosing the gender moves on to the birthday, whose picker opens with 15 July 1980.
        Dialog birthday = ShadowDialog.getLatestDialog();
        assertTrue(birthday.isShowing());
        // Accepting the picker with its preset date fills the birthday field, so the field's text
        // ends with the year 1980.
        birthday.findViewById(R.id.positiveButton).performClick();
        assertEquals(form.getString(R.string.sex_female), text(form, R.id.genderField));
        assertTrue(text(form, R.id.birthdayField).endsWith("1980"));

        // An address with no dot after the at-sign fails the email check first, while both
        // passwords match.
        type(form, R.id.emailField, "anna@example");
        type(form, R.id.passwordField, "secret1");
        type(form, R.id.passwordRepeatField, "secret1");
        signUp(form);
        assertEquals(form.getString(R.string.VALIDATE_EMAIL_INCORRECT), alertText());

        type(form, R.id.emailField, "anna@example.com");
        // With a valid email, passwords that differ give the mismatch alert. Its text is the
        // format string filled with the localized word for password.
        type(form, R.id.passwordRepeatField, "secret2");
        signUp(form);
        assertEquals(String.format(form.getString(R.string.VALIDATE_PASSWORD_s_NOT_MATCH), form.getString(R.string.PASSWORD)), alertText());

        // The passwords match but three characters are refused with the password hint, which is
        // built from the same kind of format string.
        type(form, R.id.passwordField, "abc");
        type(form, R.id.passwordRepeatField, "abc");
        signUp(form);
        assertEquals(String.format(form.getString(R.string.VALIDATE_PASSWORD_HINT_s), form.getString(R.string.PASSWORD)), alertText());

        type(form, R.id.passwordField, "secret1");
        type(form, R.id.passwordRepeatField, "secret1");
        signUp(form);
        // A valid form finishes itself after the asynchronous server call, so the test polls until
        // it is finishing before reading the started intent.
        waitFor(form::isFinishing);
        assertEquals(ConfirmationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The same user object is now registered and is still the current user, so sign-up changes
        // the anonymous user and does not replace it.
        assertFalse(user.isAnonymous());
        assertEquals(user, AuthorizationManager.getInstance().getCurrentUser());
        JSONObject stored = server().backend().profileOf(user.getUserId());
        assertEquals("Anna", stored.getString("firstName"));
        // The backend stores sex as a number, 2 for the female choice made above.
        assertEquals(2, stored.getInt("sex"));
        assertEquals("anna@example.com", stored.getString("email"));
        assertTrue(stored.getBoolean("hasPassword"));
        // The first outbox message for the user is an email, which is the confirmation the next
        // screen waits for.
        assertEquals("mail", server().backend().outbox(user.getUserId()).getJSONObject(0).getString("type"));

        // Another device's anonymous user cannot take the same email.
        AuthorizationManager.getInstance().logout(profile, false, null);
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        EmailRegistrationActivity again = Robolectric.buildActivity(EmailRegistrationActivity.class).setup().get();
        type(again, R.id.nameField, "Anna");
        type(again, R.id.surnameField, "Other");
        // The email differs from the registered one only in letter case, and the server still
        // refuses it as already registered.
        type(again, R.id.emailField, "ANNA@example.com");
        type(again, R.id.passwordField, "secret1");
        type(again, R.id.passwordRepeatField, "secret1");
        signUp(again);
        waitFor(() -> again.getString(R.string.ALERT_TITLE_API_ERROR_EMAIL_ALREADY_REGISTERED).equals(alertText()));
        // On refusal the form stays open and the current user stays anonymous.
        assertFalse(again.isFinishing());
        assertTrue(AuthorizationManager.getInstance().getCurrentUser().isAnonymous());
        PresenceDetector.getInstance().stop();
    }

    /**
     * Presses the sign-up button and idles the main looper, so work the click posted runs before
     * the caller checks the alert.
     */
    private static void signUp(EmailRegistrationActivity form) {
        buttonWithText(form.getWindow().getDecorView(), form.getString(R.string.signup)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Takes the next started intent, asserts that it targets the given activity class, and builds
     * and sets up that activity from the same intent, so its extras reach it.
     */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
