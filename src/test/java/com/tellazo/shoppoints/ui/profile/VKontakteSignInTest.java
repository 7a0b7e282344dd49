/*
 * Signs in with VKontakte from the login screen three times, each through signInPage. First the
 * back key cancels quietly. Then a "deny" answer on the page leaves an unknown-error alert and no
 * authorization. Last, an "allow" answer links the account. It keeps the anonymous user's id,
 * records external service 2 on the backend, and opens the profile.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.social;
import static com.tellazo.shoppoints.TestBackend.vkontaktePage;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.view.ViewGroup;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.social.vkontakte.AuthenticationActivity;
import com.tellazo.shoppoints.social.vkontakte.VKontakteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Needs both the backend and the social fakes, started at the top of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class VKontakteSignInTest {

    @Test
    public void signInWithVkontakteRegistersTheProfile() throws Exception {
        server();
        social();
        AuthorizationManager auth = AuthorizationManager.getInstance();
        waitFor(() -> auth.getCurrentUser() != null);
        User anonymous = auth.getCurrentUser();
        // Gives the anonymous user one point and waits for it locally, so the user has points when
        // sign-in starts.
        server().backend().addPoints(anonymous.getUserId(), 1);
        anonymous.refreshProfile(null);
        waitFor(() -> anonymous.getPoints() == 1);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();

        // The back key on the sign-in page cancels quietly.
        AuthenticationActivity page = signInPage(login);
        page.onBackPressed();
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(page);
        assertTrue(page.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Refused on the page: the redirect carries an error instead of a token.
        page = signInPage(login);
        vkontaktePage(page.findViewById(R.id.webView), "deny");
        assertTrue(page.isFinishing());
        // The error alert appears only once the login screen is paused and resumed.
        controller.pause().resume();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.ALERT_TITLE_API_ERROR_UNKNOWN), message(error));
        assertFalse(VKontakteManager.getInstance().isAuthorized());

        // Allowed: the token is new to the backend, so the app registers it to this user and opens the profile.
        page = signInPage(login);
        vkontaktePage(page.findViewById(R.id.webView), "allow");
        waitFor(login::isFinishing);
        assertEquals(ProfileActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(VKontakteManager.getInstance().isAuthorized());
        assertEquals("5001", VKontakteManager.getInstance().getUserId());
        // The signed-in user keeps the anonymous user's id; the account is not replaced.
        assertEquals(anonymous.getUserId(), auth.getCurrentUser().getUserId());
        // The backend profile's externalServices now holds the single entry 2.
        assertEquals("[2]", server().backend().profileOf(anonymous.getUserId()).getJSONArray("externalServices").toString());
    }

    /** Taps VKontakte, answers the lost-points warning with yes, and opens the sign-in page that the app starts. */
    private static AuthenticationActivity signInPage(LoginActivity login) {
        ((ViewGroup) login.findViewById(R.id.socialButtonsContainer)).getChildAt(1).performClick();
        // Taps the second social button and answers yes in the dialog that follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Builds the sign-in page from the intent the login screen just started.
        return Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }
}
