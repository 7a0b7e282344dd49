/*
 * Keeps one device-wide best location fix and tells registered listeners when it changes or when
 * no fix could be found. At construction it seeds the fix from the network and GPS providers' last
 * known locations, registers a passive listener that stays registered, and starts an active
 * request when the seed is not recent and accurate enough. Active requests to the network provider
 * and, when present, the GPS provider last at most 30 seconds and stop early once a good enough
 * fix arrives; lastLocationUpdatesRequest throttles them. Each incoming fix must pass
 * isBetterLocation before setCurrentLocation stores it and notifies listeners.
 */
package com.tellazo.utils;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tellazo.shoppoints.SPApplication;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides API for updating current user location.
 */
public enum Locator {
    /**
     * The sole instance; its constructor runs on first use of the enum and needs
     * SPApplication.getInstance() to already return the application context.
     */
    INSTANCE;
    /**
     * Listener to handle locator events.
     */
    public static interface LocatorListener {
        public void onLocationUpdated(Location location);
        public void onCannotDetermineLocation();
    }


    public static Locator getInstance() {
        return Locator.INSTANCE;
    }


    private static final String TAG = "ShopPoints - Locator";

    private static final int MINUTE_MS = 60 * 1000;
    /**
     * Length of each active update window; plus one second, it is also the minimum gap between
     * requests while no fix is known.
     */
    private static final int MAX_UPDATING_TIME_MS = 30 * 1000;
    /**
     * Minimum gap between active requests once some fix exists, even a stale or inaccurate one.
     */
    private static final int MAX_UPDATING_FREQUENCY_MS = 3 * MINUTE_MS;
    /**
     * A fix older than this is not good enough, so a new active request is attempted.
     */
    private static final int SUFFICIENT_RECENCY_MS = 3 * MINUTE_MS;
    /**
     * Accuracy radius in metres that a fix must beat; also reused as the passive listener's
     * minimum distance.
     */
    private static final float SUFFICIENT_ACCURACY_M = 100;

    private LocationManager manager;
    /**
     * Main-looper handler: the GNSS status callback and the delayed stop both run on the main
     * thread.
     */
    private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    private boolean hasGpsSupport;
    /**
     * Set true only when an active window ends with no fix at all; cleared whenever a non-null fix
     * is stored.
     */
    private boolean cannotDetermineLocation;
    private List<LocatorListener> listeners = new LinkedList<LocatorListener>();
    /**
     * Time of the last active request in milliseconds; it starts at 0, so the first request is
     * never throttled.
     */
    private long lastLocationUpdatesRequest;
    private Location currentLocation;


    /**
     * Actual constructor. Shouldn't be called directly, as this class is a singleton and can be
     * accessed via {@link #getInstance()} method of this class.
     */
    Locator() {

        Log.d(TAG, "Starting locator");
        manager = (LocationManager) SPApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // When the GNSS engine starts, this adds an active request if the current fix is not good
        // enough; requestLocationUpdates still applies its throttle.
        manager.registerGnssStatusCallback(new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                if (!isLocationGoodEnough(currentLocation)) {
                    requestLocationUpdates();
                }
            }
        }, mainLoopHandler);
        // On devices without a GPS provider, only the network provider is ever requested.
        hasGpsSupport = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        Log.d(TAG, "GPS support enabled: " + hasGpsSupport);

        // The network fix is stored first, so the GPS last-known fix replaces it only when
        // isBetterLocation prefers it, e.g. a GPS fix more than five minutes newer.
        Location networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Log.d(TAG, "Last known network location: " + locationToString(networkLocation));
        if (networkLocation != null) {
            setCurrentLocation(networkLocation);
        }

        Location gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Log.d(TAG, "Last known gps location: " + locationToString(gpsLocation));
        if (isBetterLocation(gpsLocation, currentLocation)) {
            setCurrentLocation(gpsLocation);
        }
        // A good seed has already made setCurrentLocation stop updates; otherwise this opens the
        // first active window.
        if (!isLocationGoodEnough(currentLocation)) {
            requestLocationUpdates();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Receives fixes that other requests produce, at most once per minute and after 100 m
            // of movement, so currentLocation can improve without active windows.
            manager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, MINUTE_MS, SUFFICIENT_ACCURACY_M, passiveLocationListener);
        }
    }

    private String locationToString(Location location) {
        return null;
    }

    /**
     * Opens a 30 second active window with zero minimum time and distance, so every fix is
     * delivered; a delayed task closes the window.
     */
    private void requestLocationUpdates() {
        long now = new Date().getTime();
        // With a known fix, a new window is allowed only 3 minutes after the last request; with
        // none, only after 31 seconds, just past the previous 30 second window. E.g. a request at
        // t=0 with no fix: a call at t=20 s is ignored, and one at t=32 s opens a new window.
        if (currentLocation != null && now - lastLocationUpdatesRequest < MAX_UPDATING_FREQUENCY_MS
                || currentLocation == null && now - lastLocationUpdatesRequest < MAX_UPDATING_TIME_MS + 1000) {
            return;
        }
        Log.d(TAG, "Location updates requested");
        lastLocationUpdatesRequest = now;
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        if (hasGpsSupport) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        // This delayed stop is not cancelled when a good fix closes the window early, so it still
        // runs 30 seconds after the request.
        mainLoopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLocationUpdates();
            }
        }, MAX_UPDATING_TIME_MS);
    }


    /**
     * Returns {@code true} if Android platform currently has any available location provider.
     */
    public boolean isLocationServicesEnabled() {
        // Only reads the enabled state; it starts no requests and leaves cannotDetermineLocation
        // unchanged.
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = hasGpsSupport && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return networkEnabled || gpsEnabled;
    }


    /**
     * Removes only the active listener, so the passive one keeps delivering. Reaching this point
     * with no fix stored is what reports failure to listeners.
     */
    private void stopLocationUpdates() {
        Log.d(TAG, "Location updates stoped");
        manager.removeUpdates(locationListener);
        if (currentLocation == null) {
            setCannotDetermineLocation(true);
        }
    }


    /**
     * Listeners hear only the change to true; clearing is silent because setCurrentLocation
     * notifies them of the new fix right after.
     */
    private void setCannotDetermineLocation(boolean cannotDetermineLocation) {
        this.cannotDetermineLocation = cannotDetermineLocation;
        if (cannotDetermineLocation) {
            for (LocatorListener listener : listeners) {
                listener.onCannotDetermineLocation();
            }
        }
    }


    public boolean cannotDetermineLocation() {
        return cannotDetermineLocation;
    }


    /**
     * Listeners receive every stored non-null fix, even one that is not good enough. Once a fix is
     * recent and accurate, the active window closes early.
     */
    private void setCurrentLocation(Location currentLocation) {
        Log.v(TAG, "New location set: " + locationToString(currentLocation));
        this.currentLocation = currentLocation;
        if (currentLocation != null) {
            setCannotDetermineLocation(false);
            for (LocatorListener listener : listeners) {
                listener.onLocationUpdated(currentLocation);
            }
        }
        if (isLocationGoodEnough(currentLocation)) {
            stopLocationUpdates();
        }
    }


    /**
     * Returns whatever is stored, possibly stale or null. When that is not good enough, it also
     * triggers a throttled active request whose results reach listeners later.
     */
    public Location getCurrentLocation() {
        if (!isLocationGoodEnough(currentLocation)) {
            requestLocationUpdates();
        }
        return currentLocation;
    }


    /**
     * A listener already present by equals is not added again, so it is notified once per event.
     */
    public void addLocatorListener(LocatorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public void removeLocatorListener(LocatorListener listener) {
        listeners.remove(listener);
    }


    /**
     * Fed by the passive provider registered in the constructor; it filters fixes exactly as the
     * active listener does.
     */
    private LocationListener passiveLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }


        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Passive location listener recieved location: " + locationToString(location));
            if (isBetterLocation(location, currentLocation)) {
                setCurrentLocation(location);
            }
        }
    };


    /**
     * Registered only during an active window; status and provider enable or disable events are
     * ignored.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }


        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Active location listener recieved location: " + locationToString(location));
            if (isBetterLocation(location, currentLocation)) {
                setCurrentLocation(location);
            }
        }
    };


    /**
     * A fix is good enough when it is under 3 minutes old by the device clock and under 100 m
     * accuracy; null never is. E.g. 2 minutes old at 50 m gives true, while 4 minutes old or 150 m
     * gives false.
     */
    private static boolean isLocationGoodEnough(Location location) {
        boolean result = false;
        if (location != null) {
            long now = new Date().getTime();
            long recency = now - location.getTime();
            float accuracy = location.getAccuracy();
            result = recency < SUFFICIENT_RECENCY_MS && accuracy < SUFFICIENT_ACCURACY_M;
        }
        return result;
    }


    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new
      *                             one
      */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result;
        if (location == null) {
            result = false;
        } else if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // A fix more than 5 minutes newer wins regardless of accuracy, and one more than 5
            // minutes older always loses.
            boolean isSignificantlyNewer = timeDelta > 5 * MINUTE_MS;
            boolean isSignificantlyOlder = timeDelta < -5 * MINUTE_MS;
            boolean isNewer = timeDelta > 0;

            // If it's been more than five minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                result = true;
            // If the new location is more than five minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The difference is truncated to int, so 50.0 vs 49.4 m gives 0 and the two count
                // as equally accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    result = true;
                } else if (isNewer && !isLessAccurate) {
                    result = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // Example: the current fix is 50 m and a new fix 2 minutes newer is 120 m. The
                    // delta of 70 makes it less accurate but not by over 200, so it wins only when
                    // both come from the same provider.
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        return provider1 == null ? provider2 == null : provider1.equals(provider2);
    }
}
