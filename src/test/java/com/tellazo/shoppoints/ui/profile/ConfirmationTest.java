/*
 * Runs the confirmation screen against the backend from start to finish. The current anonymous
 * user is signed up, and the phone and email are then changed on the screen. Each value is checked
 * on the device, then sent after a yes in a question dialog, and both new values land on the user
 * before either is confirmed. The tokens in the backend's outbox confirm them, after which "Check
 * again" shows Next and locks both fields. Next leads to the promo-code screen.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.buttonWithText;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.pressEnter;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.signUp;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.pd.PresenceDetector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Confirm email and phone: changed through setProfile, confirmed by the links the server sends, then Next. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest {

    @Test
    public void changedEmailAndPhoneAreConfirmedByTheirLinks() throws Exception {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User user = AuthorizationManager.getInstance().getCurrentUser();
        // The user has to be signed up before the screen opens, because the email field starts
        // with the signed-up email and the test asserts that value.
        signUp("ivan@example.com", "secret1", "Ivan", "Orlov", User.Sex.MALE, Long.MIN_VALUE);
        // Waits for the bonuses to be loaded so the profile is in place before the screen reads
        // it.
        waitFor(() -> user.getBonuses() != null);

        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class).setup().get();
        InputView email = confirmation.findViewById(R.id.emailField);
        InputView phone = confirmation.findViewById(R.id.telephoneField);
        View next = confirmation.findViewById(R.id.nextButton);
        assertEquals("ivan@example.com", email.getValue());
        // Next stays gone until both contacts are confirmed.
        assertEquals(View.GONE, next.getVisibility());

        // Seven digits are too few for a phone, so Enter shows the validation alert and sends
        // nothing.
        phone.setValue("8916123");
        pressEnter(phone);
        assertEquals(confirmation.getString(R.string.VALIDATE_PHONE_INCORRECT), alertText());

        // Eleven digits with a leading 8 are shown in the +7 mask. Once sent, they are stored as
        // 79161234567, with the 8 turned into 7.
        phone.setValue("89161234567");
        assertEquals("+7 (916) 123-45-67", phone.getValue());
        pressEnter(phone);
        assertEquals(confirmation.getString(R.string.ALERT_TITLE_SEND_SMS_QUESTION), alertText());
        // The positive button sends the SMS. The send is asynchronous, so the test polls for the
        // follow-up alert instead of asserting at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> confirmation.getString(R.string.ALERT_TITLE_CONFIRM_PHONE_FROM_SMS).equals(alertText()));

        email.setValue("ivan.orlov@example.com");
        pressEnter(email);
        assertEquals(confirmation.getString(R.string.ALERT_TITLE_SEND_EMAIL_QUESTION), alertText());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(() -> confirmation.getString(R.string.ALERT_TITLE_CONFIRM_EMAIL).equals(alertText()));
        // Both values are already stored on the user here, although neither one is confirmed.
        assertEquals("79161234567", user.getPhone());
        assertEquals("ivan.orlov@example.com", user.getEmail());

        // The same phone again asks nothing.
        ShadowDialog.getLatestDialog().dismiss();
        phone.setValue("89161234567");
        pressEnter(phone);
        assertNull(alertText());

        // Nothing confirmed yet: "Check again" leaves Next hidden.
        checkAgain(confirmation);
        assertEquals(View.GONE, next.getVisibility());

        // The outbox holds what the backend sent for this user. Only the messages addressed to the
        // new phone and the new email are confirmed, through their tokens, and messages to anyone
        // else are skipped.
        JSONArray outbox = server().backend().outbox(user.getUserId());
        for (int i = 0; i < outbox.length(); i++) {
            JSONObject message = outbox.getJSONObject(i);
            if (message.getString("to").equals("79161234567") || message.getString("to").equals("ivan.orlov@example.com")) {
                server().backend().confirm(message.getString("token"));
            }
        }
        // With both confirmed, the check shows Next and disables the inner field of each input, so
        // confirmed values can no longer be edited.
        checkAgain(confirmation);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertFalse(email.findViewById(R.id.field).isEnabled());
        assertFalse(phone.findViewById(R.id.field).isEnabled());

        // A new user may still enter a friend's promo code: Next leads there.
        next.performClick();
        assertEquals(PromoCodeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Stops the singleton presence detector before the test returns.
        PresenceDetector.getInstance().stop();
    }

    /**
     * Finds the button labelled "Check again" under the content view and presses it. It then waits
     * until the latest dialog is hidden, which marks the end of the check. A dialog must already
     * have been shown, because the latest dialog is dereferenced.
     */
    private static void checkAgain(ConfirmationActivity confirmation) {
        buttonWithText(confirmation.findViewById(android.R.id.content), "Check again").performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
