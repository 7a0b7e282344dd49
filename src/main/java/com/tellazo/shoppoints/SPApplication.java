/*
 * Application subclass that loads the "pdprocessor" native library when the class loads, stores
 * itself as a static singleton in onCreate and creates several singletons there. It listens to
 * BaseActivity for activity visibility changes and starts or stops PresenceDetector through a
 * main-thread Handler, delaying the stop by 3000 ms so a quick switch between activities does not
 * stop and restart detection. It also derives a build type from the package name and exposes
 * app-wide shared preferences.
 */
package com.tellazo.shoppoints;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.tellazo.shoppoints.model.BonusManager;
import com.tellazo.shoppoints.model.WalkinManager;
import com.tellazo.shoppoints.model.gcm.GCMIntentService;
import com.tellazo.shoppoints.pd.PresenceDetector;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.Locator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SPApplication extends Application implements
        BaseActivity.OnCurrentActivityChangedListener {

    private static SPApplication instance;
    private static Handler mainLoopHandler;

    private Runnable startPresenceDetector = new Runnable() {
        @Override
        public void run() {
            PresenceDetector.getInstance().start();
        }
    };

    private Runnable stopPresenceDetector = new Runnable() {
        @Override
        public void run() {
            PresenceDetector.getInstance().stop();
        }
    };

    static {
        System.loadLibrary("pdprocessor");
    }

    public static SPApplication getInstance() {
        return instance;
    }

    public SPApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the singletons below, because SoundEngine's constructor calls
        // SPApplication.getInstance().getAssets().
        instance = this;
        // Created here on the main thread, so the posted start and stop runnables run on the main
        // looper.
        mainLoopHandler = new Handler();
        
        // Init Locator
        // ordinal() is called only to force the singleton to initialise now, on the main thread.
        Locator.getInstance().ordinal();
        BonusManager.getInstance().ordinal();
        WalkinManager.getInstance().ordinal();
        SoundEngine.getInstance().ordinal();

        GCMIntentService.onApplicationStart(this);
        ImagesCache.getInstance().ordinal();
        // The purge runs on a separate thread so it does not hold up startup; the cache itself was
        // already created on the main thread in the line above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImagesCache.getInstance().purgeUnused();
            }
        }).start();

        BaseActivity.addOnCurrentActivityChangedListener(this);

        FiksuTrackingManager.initialize(this);
    }

    @Override
    public void onActivityDidAppear(Activity currentActivity) {
        // Cancels a pending delayed stop, so an activity that appears within 3000 ms of the last
        // one disappearing keeps the detector running.
        mainLoopHandler.removeCallbacks(stopPresenceDetector);
        mainLoopHandler.post(startPresenceDetector);
    }

    @Override
    public void onActivityDidDisappear() {
        // Drops a start that is queued but has not run yet, then schedules the stop 3000 ms later;
        // onActivityDidAppear can still cancel it within that window.
        mainLoopHandler.removeCallbacks(startPresenceDetector);
        mainLoopHandler.postDelayed(stopPresenceDetector, 3000);
    }

    public enum BuildType {
        PROD,
        PROD_TEST,
        TEST,
        DEV
    }

    /**
     * The regex finds the first four dot-separated word segments of the package name, and the
     * fourth one decides the type. For example, "a.b.c.dev" gives DEV, "a.b.c.test" gives TEST and
     * "a.b.c.prod" gives PROD_TEST. A name with fewer than four segments, or any other fourth
     * segment, falls back to PROD.
     */
    public BuildType getBuildType() {
        Pattern p = Pattern.compile("(\\w+)\\.(\\w+)\\.(\\w+)\\.(\\w+)");
        final Matcher m = p.matcher(getPackageName());
        BuildType buildType = BuildType.PROD;
        if (m.find()) {
            final String type = m.group(4);
            if (type.equalsIgnoreCase("dev"))
                buildType = BuildType.DEV;
            else if (type.equalsIgnoreCase("test"))
                buildType = BuildType.TEST;
            else if (type.equalsIgnoreCase("prod"))
                buildType = BuildType.PROD_TEST;
        }
        return buildType;
    }

    /**
     * Reads through the static instance rather than this; the file is named "preferences" and
     * opened in private mode.
     */
    public SharedPreferences getGlobalPreferences() {
        return instance.getSharedPreferences("preferences", MODE_PRIVATE);
    }
}
