/*
 * Signs a user up with Facebook, then signs in with it. The Facebook app's result comes back
 * through receiveResult on the activity that started it. A cancelled result changes nothing. A
 * granted token links Facebook to the current user in the backend and opens the profile. Once the
 * user has points, the login screen warns first. After a yes, the same token signs in to the
 * linked user, and because no contact is confirmed, the confirmation screen follows.
 */
package com.tellazo.shoppoints.ui.profile;

import static com.tellazo.shoppoints.Screens.message;
import static com.tellazo.shoppoints.TestBackend.facebookApp;
import static com.tellazo.shoppoints.TestBackend.server;
import static com.tellazo.shoppoints.TestBackend.social;
import static com.tellazo.shoppoints.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.social.facebook.FacebookManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Test
    public void signUpThenSignInWithFacebook() throws Exception {
        server();
        // Readies the social sign-in side of the backend so the Facebook results below can be
        // produced.
        social();
        AuthorizationManager auth = AuthorizationManager.getInstance();
        waitFor(() -> auth.getCurrentUser() != null);
        // The user's id is kept because linking and the later sign-in must both end on this same
        // account.
        String userId = auth.getCurrentUser().getUserId();

        // Sign-up: the Facebook app is left with back first (nothing happens), then grants a token, which the
        // backend does not know yet, so the app registers it to this user and opens the profile.
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The Facebook button is the first child of the first view under the content.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) registration.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(registration).getNextStartedActivityForResult();
        // A cancelled result shows no dialog and leaves Facebook unauthorized.
        shadowOf(registration).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(FacebookManager.getInstance().isAuthorized());

        buttons.getChildAt(0).performClick();
        signIn = shadowOf(registration).getNextStartedActivityForResult();
        // facebookApp builds the result data for the started intent, and an OK result with it
        // grants the token.
        shadowOf(registration).receiveResult(signIn.intent, Activity.RESULT_OK, facebookApp(signIn.intent));
        waitFor(registration::isFinishing);
        assertEquals(ProfileActivity.class.getName(), shadowOf(registration).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(userId, auth.getCurrentUser().getUserId());
        // After linking, the stored profile's external services are a one-element list.
        assertEquals("[1]", server().backend().profileOf(userId).getJSONArray("externalServices").toString());

        // Sign-in with points: the warning comes first; "no" drops it, "yes" signs in to the linked user.
        server().backend().addPoints(userId, 3);
        // Points are added on the backend, so the profile has to be refreshed and the test waits
        // until the user shows 3.
        auth.getCurrentUser().refreshProfile(null);
        User user = auth.getCurrentUser();
        waitFor(() -> user.getPoints() == 3);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewGroup social = login.findViewById(R.id.socialButtonsContainer);
        social.getChildAt(0).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        // The warning text includes the user's point count, 3 here.
        assertEquals("You have 3 points that will be lost when you sign in to another account. Continue?", message(warning));
        warning.findViewById(R.id.negativeButton).performClick();
        // "No" closes the warning and starts no Facebook sign-in.
        assertNull(shadowOf(login).getNextStartedActivityForResult());

        social.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        signIn = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, facebookApp(signIn.intent));
        waitFor(login::isFinishing);
        // Neither email nor phone is confirmed for a Facebook user, so the confirmation screen comes next.
        assertEquals(ConfirmationActivity.class.getName(), shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(userId, auth.getCurrentUser().getUserId());
        // The current user now lists Facebook among its authorization types.
        assertTrue(auth.getCurrentUser().getAuthorizationTypes().contains(User.AuthorizationType.FACEBOOK));
    }
}
