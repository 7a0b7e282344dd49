/*
 * Shows nearby places as map markers for the signed-in user, along with the device's own location.
 * While resumed, it follows AuthorizationManager: each user change swaps in the new user's
 * close-shops list through setDAO, which detaches the old list's listener first. Each update
 * result, whether success or failure, redraws the markers from the list's current items, and
 * onPause detaches and drops the list.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Place;
import com.tellazo.shoppoints.model.Updatable;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.ui.BaseMapActivity;
import com.tellazo.shoppoints.ui.BaseView;
import com.tellazo.shoppoints.ui.map.PlacesOverlay;

import java.util.ArrayList;
import java.util.List;

public class ShopMapView extends BaseView implements AuthorizationManager.CurrentUserChangeListener, Updatable.OnUpdateListener<Place> {

    private Updatable<Place> placesList;
    private PlacesOverlay overlay;
    private MapView mapView;
    private MyLocationOverlay myLocation;

    public ShopMapView(Context context) {
        this(context, null);
    }

    public ShopMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host context must be a BaseMapActivity, which creates the MapView; any other context
        // makes this cast throw.
        BaseMapActivity baseActivity = (BaseMapActivity) getContext();
        mapView = baseActivity.createMapView();
        addView(mapView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Starts at zoom 12 over a fixed center given in microdegrees. The places overlay is added
        // before the location overlay, so the location marker is drawn on top.
        mapView.getController().setZoom(12);
        mapView.getController().setCenter(new GeoPoint(55750000, 37610000));
        mapView.setClickable(true);
        overlay = new PlacesOverlay(getContext(), true, new ArrayList<Place>());
        mapView.getOverlays().add(overlay);
        myLocation = new MyLocationOverlay(getContext(), mapView);
        mapView.getOverlays().add(myLocation);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the current user again on each resume, because user changes are not followed while
        // paused.
        AuthorizationManager.getInstance().addCurrentUserChangeListener(this);
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if(currentUser != null)
            setDAO(currentUser.getDAO());
        else
            setDAO(null);
        myLocation.enableMyLocation();
    }

    @Override
    public void onPause() {
        super.onPause();

        AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);
        if(placesList != null) {
            placesList.removeOnUpdateListener(this);
            placesList = null;
        }
        myLocation.disableMyLocation();
    }


    /**
     * Detaches from the previous list before attaching to the new one, so callbacks from an old
     * user's list never redraw the map. A null dao leaves no list, and the markers are cleared.
     */
    private void setDAO(UserDAO dao) {
        if(placesList != null) {
            placesList.removeOnUpdateListener(this);
            placesList = null;
        }
        if(dao != null) {
            placesList = dao.getCloseShopsList();
            placesList.addOnUpdateListener(this);
            if(placesList.isUpdateNeeded())
                placesList.update();
        }
        refresh();
    }

    /**
     * Replaces all markers with the list's current items, or clears them when no list is attached.
     */
    private void refresh() {
        if(placesList == null)
            overlay.clear();
        else
            overlay.replaceOverlays(placesList.getItems());
    }

    @Override
    public void onCurrentUserChanged() {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if(currentUser != null)
            setDAO(currentUser.getDAO());
        else
            setDAO(null);
    }

    @Override
    public void onUpdateStarted() {

    }

    @Override
    public void onUpdated(List<Place> newItems) {
        refresh();
    }

    @Override
    public void onUpdateFailed(Consts.Error error, String errorDescription) {
        refresh();
    }

    /**
     * Exposes the MapView that the host activity created in onCreate.
     */
    public MapView getMapView() {
        return mapView;
    }


}
