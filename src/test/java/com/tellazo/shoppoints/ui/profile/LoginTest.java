/*
 * Logs in with email and password from the login screen. First an account is registered, then the
 * app logs out to a new anonymous user that is given points. A bad email fails on the device.
 * Because of the points, every send asks first. "No" keeps the anonymous user, and a wrong
 * password brings the server's error while the anonymous user stays. The right password switches
 * the current user to the registered account, and the confirmation screen comes next because the
 * email is unconfirmed.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.alertText;
import static com.tellazo.shoppoints.Screens.nextStarted;
import static com.tellazo.shoppoints.Screens.pressEnter;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.signUp;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.pd.PresenceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in with email: Enter on the password field switches the stored user to the account. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void enterOnThePasswordLogsInAfterTheWarningAboutPoints() throws Exception {
        server();
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        // The id is taken before sign-up, so it is the account that login must return to.
        String account = AuthorizationManager.getInstance().getCurrentUser().getUserId();
        signUp("lena@example.com", "secret1", "Lena", "Ivanova", User.Sex.FEMALE, Long.MIN_VALUE);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logout leaves a fresh anonymous user as current, and that user gets the points.
        AuthorizationManager.getInstance().logout(login, false, null);
        waitFor(() -> AuthorizationManager.getInstance().getCurrentUser() != null);
        User anonymous = AuthorizationManager.getInstance().getCurrentUser();
        server().backend().addPoints(anonymous.getUserId(), 5);
        anonymous.refreshProfile(null);
        // The refresh is asynchronous, so the test polls until the user shows 5 points.
        waitFor(() -> anonymous.getPoints() == 5);

        InputView email = login.findViewById(R.id.emailField);
        InputView password = login.findViewById(R.id.passwordField);
        email.setValue("lena@example");
        password.setValue("secret1");
        // An address with no dot after the at-sign fails on the device, before any points
        // question.
        pressEnter(password);
        assertEquals(login.getString(R.string.VALIDATE_EMAIL_INCORRECT), alertText());

        // The anonymous user's points would be lost: the screen asks first, and "no" keeps the user.
        email.setValue("lena@example.com");
        password.setValue("wrong11");
        pressEnter(password);
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        // Idling the main looper lets work posted by "no" run, so the unchanged current user is
        // asserted after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(anonymous, AuthorizationManager.getInstance().getCurrentUser());

        pressEnter(password);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // After "yes", the wrong password reaches the server, and its error is awaited as an
        // alert.
        waitFor(() -> login.getString(R.string.ALERT_TITLE_API_ERROR_LOGIN_OR_PASSWORD_IS_WRONG).equals(alertText()));
        assertEquals(anonymous, AuthorizationManager.getInstance().getCurrentUser());

        password.setValue("secret1");
        pressEnter(password);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitFor(login::isFinishing);
        User current = AuthorizationManager.getInstance().getCurrentUser();
        assertEquals(account, current.getUserId());
        // The current user is a different object from the anonymous one, but its id is the
        // registered account's id.
        assertNotEquals(anonymous, current);
        assertFalse(current.isAnonymous());
        assertEquals("Lena", current.getFirstName());
        // The email is not confirmed yet: the confirmation screen comes next.
        Intent next = nextStarted();
        assertEquals(ConfirmationActivity.class.getName(), next.getComponent().getClassName());
        PresenceDetector.getInstance().stop();
    }
}
