package com.tellazo.shoppoints.ui.loading;

import android.content.Intent;
import android.os.Bundle;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.shoppoints.ui.tutorial.TutorialActivity;

/**
 * The launcher screen. Waits until AuthorizationManager has finished initializing, then opens the
 * tutorial over the Tab bar activity on the first run and the Tab bar activity otherwise, and
 * finishes itself.
 * Messenger holds its alerts back while this screen is current.
 */
public class LoadingActivity extends BaseActivity {

    /**
     * No user was stored on this device yet: the tutorial comes first.
     */
    private boolean firstRun;

    private AuthorizationManager.OnInitializationCompleteListener initializationListener =
            new AuthorizationManager.OnInitializationCompleteListener() {
        @Override
        public void onInitializationComplete() {
            openNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_activity);

        AuthorizationManager authorizationManager = AuthorizationManager.getInstance();
        // Read at creation, before initialization may have finished.
        firstRun = authorizationManager.getCurrentUser() == null;
        if (authorizationManager.isInitialized()) {
            // When already initialized, the next screen opens at once and no listener is added.
            openNextScreen();
        } else {
            authorizationManager.addInitializationListener(initializationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed here, not in the callback: the manager is iterating its listeners while it calls it.
        AuthorizationManager.getInstance().removeInitializationListener(initializationListener);
    }

    private void openNextScreen() {
        Intent tabs = new Intent(this, TabBarActivity.class);
        if (firstRun) {
            // The tutorial goes above the tabs, which its CLEAR_TOP return brings back to.
            startActivities(new Intent[] { tabs, new Intent(this, TutorialActivity.class) });
        } else {
            startActivity(tabs);
        }
        // Finished so that Back from the next screen doesn't return here.
        finish();
    }
}
