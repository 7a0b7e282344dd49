/*
 * Gives map screens a common base: an RGBA window format, a MapView with built-in zoom controls, a
 * Flurry session from onStart to onStop, and registration as BaseActivity's current activity while
 * resumed.
 */
package com.tellazo.shoppoints.ui;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.tellazo.shoppoints.FlurryConfig;

public class BaseMapActivity extends MapActivity {
    

    private static final String RELEASE_API_KEY = "YOUR_MAPS_RELEASE_API_KEY";
    private static final String DEBUG_API_KEY = "YOUR_MAPS_DEBUG_API_KEY";
    
    private MapView mapView;

    /**
     * The view created here is the one onDestroy detaches from its parent, so it must be created
     * and added to a parent before the activity is destroyed.
     */
    public MapView createMapView() {
        mapView = new MapView(this, RELEASE_API_KEY);
        mapView.setBuiltInZoomControls(true);
        return mapView;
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
        FlurryAgent.onStartSession(this, FlurryConfig.FLURRY_API_KEY);
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.setCurrentActivity(this);
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The shared reference is cleared only if it still points here, so an activity that has
        // already resumed keeps its place.
        if (BaseActivity.getCurrentActivity() == this) {
            BaseActivity.setCurrentActivity(null);
        }
    };
    
    @Override
    protected void onStop() {
        super.onStop();
        
        FlurryAgent.onEndSession(this);
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewGroup parent = (ViewGroup) mapView.getParent();
        parent.removeView(mapView);
    }

    /**
     * Required by MapActivity; returning false reports that no route is displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

}
