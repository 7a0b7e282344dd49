/*
 * Login screen with email and password InputViews plus social sign-in. Pressing Enter, Next or
 * Done in the password field calls login with both values. While the keyboard is showing, the
 * social title, social buttons and registration button are hidden to free space, and they come
 * back when it closes. Moving to registration or password reminder finishes this activity, so
 * going back does not return here.
 */
package com.tellazo.shoppoints.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.utils.RelativeLayoutPlus;

public class LoginActivity extends AuthorizationActivity {

    private View socialTitle;
    private ViewGroup socialButtonsContainer;
    private View registrationButton;
    
    private InputView emailField;
    private InputView passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        
        socialTitle = findViewById(R.id.socialTitle);
        socialButtonsContainer = (ViewGroup) findViewById(R.id.socialButtonsContainer);
        registrationButton = findViewById(R.id.registrationButton);

        emailField = (InputView) findViewById(R.id.emailField);
        passwordField = (InputView) findViewById(R.id.passwordField);
        // Adds 48dp of right padding inside the password field.
        passwordField.setPaddingRight(48);
        
        passwordField.setOnEnterPressedListener(new InputView.OnEnterPressedListener() {
            
            @Override
            public void onEnterPressed() {
                // Both values are read at the moment the key is pressed and passed unchanged.
                login(emailField.getValue(), passwordField.getValue());
            }
        });
        
        RelativeLayoutPlus rootLayout = (RelativeLayoutPlus) findViewById(R.id.root);
        // RelativeLayoutPlus reports keyboard show and hide events, and the listener toggles the
        // three views together.
        rootLayout.addKeyboardStateChangedListener(new RelativeLayoutPlus.OnKeyboardChangedListener() {
            
            @Override
            public void onKeyboardShown() {
                socialTitle.setVisibility(View.GONE);
                socialButtonsContainer.setVisibility(View.GONE);
                registrationButton.setVisibility(View.GONE);
            }
            
            @Override
            public void onKeyboardHidden() {
                socialTitle.setVisibility(View.VISIBLE);
                socialButtonsContainer.setVisibility(View.VISIBLE);
                registrationButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The View parameter fits the click-handler signature and is not used.
     */
    public void switchToRegistration(View v) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        startActivity(intent);
        finish();
    }

    public void passwordRemindClick(View v) {
        Intent intent = new Intent(this, RemindPasswordActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Logs the Facebook attempt first. The actual authExternal call is wrapped in a Runnable and
     * handed to warnAboutExistingPoints, which decides when to run it.
     */
    public void signinWithFacebook(View v) {
        EventLogger.logEvent(EventLogger.Event.AUTH_FB);
        final Runnable login = new Runnable() {
            @Override
            public void run() {
                authExternal(SocialServiceType.FACEBOOK);
            }
        };
        warnAboutExistingPoints(login);
    }

    /**
     * Same flow as the Facebook sign-in, but it logs AUTH_VK and passes the VKONTAKTE service
     * type.
     */
    public void signinWithVkontakte(View v) {
        EventLogger.logEvent(EventLogger.Event.AUTH_VK);
        final Runnable login = new Runnable() {
            @Override
            public void run() {
                authExternal(SocialServiceType.VKONTAKTE);
            }
        };
        warnAboutExistingPoints(login);
    }
}
