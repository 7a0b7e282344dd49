/*
 * Entry screen for creating an account with Facebook, VKontakte or email, with a switch to the
 * login screen. The social options log an event and then hand off to the inherited external
 * sign-in flow. Email registration opens its own screen on top of this one.
 */
package com.tellazo.shoppoints.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.social.SocialServiceType;

public class RegistrationActivity extends AuthorizationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_activity);
    }

    public void signupWithFacebook(View v) {
        // The registration event is logged before the external sign-in starts, so it is recorded
        // even if sign-in does not finish.
        EventLogger.logEvent(EventLogger.Event.REGISTER_FB);
        authExternal(SocialServiceType.FACEBOOK);
    }

    public void signupWithVkontakte(View v) {
        EventLogger.logEvent(EventLogger.Event.REGISTER_VK);
        authExternal(SocialServiceType.VKONTAKTE);
    }

    public void registerWithEmail(View v) {
        final Intent i = new Intent(this, EmailRegistrationActivity.class);
        startActivity(i);
    }

    public void switchToLogin(View v) {
        final Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        // Finishing this screen means Back from the login screen does not return here.
        finish();
    }
}
