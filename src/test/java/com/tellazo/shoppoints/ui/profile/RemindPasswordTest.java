/*
 * Checks the reminder screen with three inputs. A malformed email is refused at once. An unknown
 * email is refused by the backend. A registered email, given with surrounding spaces, succeeds.
 * The last mail in the account's outbox is confirmed through the backend, whose page gives a new
 * password. Logging in with that password ends the test.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.signUp;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.pd.PresenceDetector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Password reminder: the server mails a link that gives a new password; an unknown email is refused. */
@RunWith(RobolectricTestRunner.class)
public class RemindPasswordTest {

    @Test
    public void reminderMailsALinkAndRefusesAnUnknownEmail() throws Exception {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        // The id is captured before signUp; the backend's outbox is looked up by this account id.
        String account = AuthorizationManager.getInstance().getCurrentUser().getUserId();
        signUp("olga@example.com", "secret1", "Olga", "Smirnova", User.Sex.FEMALE, Long.MIN_VALUE);

        RemindPasswordActivity remind = Robolectric.buildActivity(RemindPasswordActivity.class).setup().get();
        InputView email = remind.findViewById(R.id.emailField);
        View button = remind.findViewById(R.id.resetPasswordButton);

        email.setValue("olga.example.com");
        button.performClick();
        // Validation fails locally, so the alert is already there without waiting.
        assertEquals(remind.getString(R.string.VALIDATE_EMAIL_INCORRECT), alertText());

        email.setValue("nobody@example.com");
        button.performClick();
        waitFor(() -> remind.getString(R.string.ALERT_TITLE_API_ERROR_PASSWORD_RESET_EMAIL_NOT_FOUND).equals(alertText()));
        // After the refusal the button stays visible for another try.
        assertEquals(View.VISIBLE, button.getVisibility());

        email.setValue(" olga@example.com ");
        button.performClick();
        waitFor(() -> remind.getString(R.string.ALERT_TITLE_PASSWORD_RESET_SUCCESS).equals(alertText()));
        JSONArray outbox = server().backend().outbox(account);
        JSONObject mail = outbox.getJSONObject(outbox.length() - 1);
        // The mail goes to the address without spaces, so the app trims the field before sending.
        assertEquals("olga@example.com", mail.getString("to"));
        String page = server().backend().confirm(mail.getString("token"));
        // The password is what follows the "New password: " prefix of this page.
        assertTrue(page.startsWith("New password: "));

        // Cancelling the success alert closes the screen.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remind.isFinishing());

        // The mailed password opens the account.
        boolean[] loggedIn = new boolean[1];
        AuthorizationManager.getInstance().login(new AuthorizationManager.OnAuthorizationProgressListener() {
            public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
            }

            public void onAuthorizationComplete() {
                // Failure records nothing, so only completion ends the wait below.
                loggedIn[0] = true;
            }
        }, "olga@example.com", page.substring("New password: ".length()));
        waitFor(() -> loggedIn[0]);
        PresenceDetector.getInstance().stop();
    }
}
