package com.tellazo.shoppoints.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.flurry.android.FlurryAgent;
import com.tellazo.shoppoints.FlurryConfig;
import com.tellazo.shoppoints.social.facebook.FacebookManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. Keeps the process-wide current activity (the resumed one, or null)
 * and tells the registered listeners whenever it changes.
 */
public class BaseActivity extends Activity {

    private static Activity currentActivity;
    /**
     * Listeners can't be removed and stay registered for the life of the process.
     */
    private static List<OnCurrentActivityChangedListener> listeners = new ArrayList<OnCurrentActivityChangedListener>();

    /**
     * Runnables posted here run on the UI thread, whatever thread posted them.
     */
    protected Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * A non-null activity is reported to the listeners as appeared, null as disappeared.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        // Listeners are called in registration order, and the current activity is already updated
        // when they run.
        for (OnCurrentActivityChangedListener listener : listeners) {
            if (activity != null) {
                listener.onActivityDidAppear(activity);
            } else {
                listener.onActivityDidDisappear();
            }
        }
    }

    public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
        listeners.add(listener);
    }

    protected void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves open a keyboard the user opened explicitly.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /*
     * --- Activity lifecycle ---
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, FlurryConfig.FLURRY_API_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if no newer activity has claimed the slot already.
        if (getCurrentActivity() == this) {
            setCurrentActivity(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * FacebookManager.requestAuthorization starts the sign-in from this activity and expects its
     * result back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook ignores request codes other than FacebookManager.REQUEST_CODE_FACEBOOK_AUTH.
        FacebookManager.getInstance().getFacebook().authorizeCallback(requestCode, resultCode, data);
    }

    public static interface OnCurrentActivityChangedListener {
        void onActivityDidAppear(Activity activity);
        void onActivityDidDisappear();
    }
}
