/*
 * Shows a pull-to-refresh list of nearby places fed by an Updatable data source, and swaps the
 * list for a status panel (no connection, waiting for registration or location, server error,
 * loading) when there is nothing to show. The host calls onCreate, then setDataSource and the
 * onResume/onPause pair. While resumed, the view listens to both the data source and the Locator,
 * and checks once a minute whether an update is needed. Update callbacks record lastError and the
 * user-requested flag and then call refresh(), which uses those fields, connectivity and location
 * state to pick the visible panel or adapter. Tapping a shop or a mall opens its details screen.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.model.Mall;
import com.tellazo.shoppoints.model.Place;
import com.tellazo.shoppoints.model.Shop;
import com.tellazo.shoppoints.model.Updatable;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.ui.BaseView;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.shoppoints.ui.favorite.AddFavoritesActivity;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Locator;
import com.tellazo.utils.pulltorefresh.PullToRefreshBase;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ShopListView extends BaseView implements Updatable.OnUpdateListener<Place>, Locator.LocatorListener {

    /**
     * SimpleDateFormat is not thread-safe; this shared instance is only used from the UI thread
     * here.
     */
    private final static SimpleDateFormat updateDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    static {
        updateDateFormatter.setTimeZone(TimeZone.getDefault());
    }

    private PullToRefreshListView pullToRefreshContainer;
    private ListView listView;
    private ViewGroup loadingContainer;
    private ProgressBar loadingIndicator;
    private HintTextView loadingText;

    private PlacesAdapter adapter;
    /**
     * Single-row adapter that replaces the places list while the server reports
     * LOCATION_NOT_SUPPORTED.
     */
    private RadarAdapter radarAdapter;
    private Updatable<Place> dataSource;
    /**
     * True between onResume and onPause; refresh() does nothing while false, so a source set
     * before resume is drawn on the next onResume.
     */
    private boolean isActive;
    private ViewGroup rootView;
    private View addFavoriteView;
    private TextView noFavoritesView;
    /**
     * Set only by a pull gesture and cleared by the next onUpdated or onUpdateFailed; it makes
     * failures produce an alert only when the user asked for the update.
     */
    private boolean userRequestedUpdate;
    /**
     * Makes the offline cached-data alert in refresh() appear at most once for the life of this
     * view.
     */
    private boolean shouldShowCacheWarning = true;
    /**
     * Last failure reported by the data source. It is cleared before each update request and on
     * success, and refresh() reads it to pick the error panel or the radar adapter.
     */
    private Consts.Error lastError;

    public ShopListView(Context context) {
        this(context, null);
    }

    public ShopListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ParserError")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_list_activity);

        rootView = (ViewGroup) findViewById(R.id.rootView);
        pullToRefreshContainer = (PullToRefreshListView) findViewById(R.id.list);
        // When offline, the pull shows the cache alert and ends the spinner at once; with no
        // source it also ends the spinner, because no update callback would ever stop it.
        pullToRefreshContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                EventLogger.logEvent(EventLogger.Event.SHOPS_LIST_UPDATE);
                if(InternetConnection.isConnectionActive(getContext())) {
                    if(dataSource != null) {
                        lastError = null;
                        // Marks this update as user initiated so onUpdateFailed shows an alert if
                        // it fails.
                        userRequestedUpdate = true;
                        dataSource.update();
                    }
                    else
                        pullToRefreshContainer.onRefreshComplete();
                }
                else {
                    MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
                    pullToRefreshContainer.onRefreshComplete();
                }
            }
        });
        listView = pullToRefreshContainer.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one so that list position 1 maps to adapter item 0, skipping the row
                // that comes before the places.
                Place p = adapter.getItem(position - 1);
                if(p instanceof Shop)
                {
                    Shop shop = (Shop)p;
                    Intent intent = new Intent(getContext(), ShopDetailsActivity.class);
                    intent.putExtra(ShopDetailsActivity.INTENT_PARAM_SHOP_ID, shop.getId());
                    getContext().startActivity(intent);
                }
                else if(p instanceof Mall)
                {
                    Mall mall = (Mall)p;
                    Intent intent = new Intent(getContext(), MallDetailsActivity.class);
                    intent.putExtra(MallDetailsActivity.INTENT_PARAM_MALL_ID, mall.getId());
                    // The mall screen also receives the data source's center point as integer
                    // microdegree latitude and longitude.
                    GeoPoint location = dataSource.getCenterLocation();
                    intent.putExtra(MallDetailsActivity.INTENT_PARAM_LAT_E6, location.getLatitudeE6());
                    intent.putExtra(MallDetailsActivity.INTENT_PARAM_LON_E6, location.getLongitudeE6());
                    getContext().startActivity(intent);
                }
            }
        });
        adapter = new PlacesAdapter(getContext());
        radarAdapter = new RadarAdapter(getContext());
        // The list starts on the places adapter; refresh() swaps in radarAdapter and back as
        // lastError changes.
        listView.setAdapter(adapter);

        loadingContainer = (ViewGroup) findViewById(R.id.loadingContainer);
        loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
        loadingText = (HintTextView) findViewById(R.id.loadingText);
    }

    @Override
    public void onResume() {
        super.onResume();

        isActive = true;
        // Clears any spinner left over from before the pause, because the update listener was
        // removed in onPause and no completion callback arrived.
        pullToRefreshContainer.onRefreshComplete();
        Locator.getInstance().addLocatorListener(this);

        if(dataSource != null) {
            dataSource.addOnUpdateListener(this);
            if (dataSource.isUpdateNeeded()) {
                lastError = null;
                dataSource.update();
            }
            refresh();
        }

        // Starts the one-minute polling loop; updateIfNeeded reposts itself, and onPause removes
        // the pending post to stop it.
        mainThreadHandler.postDelayed(updateIfNeeded, 60 * 1000);
        refreshUpdateDate();
    }

    @Override
    public void onPause() {
        super.onPause();

        isActive = false;
        Locator.getInstance().removeLocatorListener(this);
        mainThreadHandler.removeCallbacks(updateIfNeeded);
        if(dataSource != null)
            dataSource.removeOnUpdateListener(this);
    }

    /**
     * Stores the source and redraws. The update listener is attached only in onResume, and
     * refresh() has no effect until the view is active.
     */
    public void setDataSource(Updatable<Place> dataSource) {
        this.dataSource = dataSource;
        refresh();
    }

    /**
     * Polls once a minute; it asks for an update only when the source reports one is needed,
     * clearing lastError first so a fresh failure is the one recorded.
     */
    private Runnable updateIfNeeded = new Runnable() {
        @Override
        public void run() {
            if (dataSource != null && dataSource.isUpdateNeeded()) {
                lastError = null;
                dataSource.update();
            }
            mainThreadHandler.postDelayed(updateIfNeeded, 60 * 1000);
        }
    };

    /**
     * Picks exactly one display state, and the first matching branch wins. For example, offline
     * with cached data skips the first branch and reaches the last one, showing the list and
     * possibly the one-time cache alert.
     */
    private void refresh() {
        if(!isActive)
            return;

        boolean hasData = dataSource != null && dataSource.hasData();
        boolean isOnline = InternetConnection.isConnectionActive(getContext());
        // Offline with nothing cached shows a static message with no spinner.
        if(!isOnline && !hasData) {
            listView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
            loadingText.setTopText(R.string.NO_INTERNET_CONNECTION);
            loadingText.setBottomText(R.string.NO_INTERNET_CONNECTION_HINT);
        }
        else if(dataSource == null) {
            listView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingText.setTopText(R.string.REGISTRATION_WAITING);
            loadingText.setBottomText(null);
        }
        else {
            Locator locator = Locator.getInstance();
            // No data, no location fix and a Locator that has given up shows a static message. The
            // next branch is the same case while the Locator is still trying, so it shows a
            // spinner.
            if(!hasData && locator.getCurrentLocation() == null && locator.cannotDetermineLocation()) {
                listView.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                loadingText.setTopText(R.string.GEOLOCATOR_DISABLED);
                loadingText.setBottomText(null);
            }
            else
            if(!hasData && locator.getCurrentLocation() == null) {
                listView.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingText.setTopText(R.string.GEOLOCATOR_WAITING);
                loadingText.setBottomText(null);
            }
            else
            if(lastError == Consts.Error.LOCATION_NOT_SUPPORTED) {
                listView.setAdapter(radarAdapter);
                listView.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);
            }
            else
            if(!hasData && lastError != null) {
                listView.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                if(lastError == Consts.Error.SERVER_ON_MAINTAINCE) {
                    loadingText.setTopText(R.string.SERVER_ON_MAINTANCE);
                    loadingText.setBottomText(R.string.SERVER_ON_MAINTANCE_HINT);
                }
                else {
                    loadingText.setTopText(R.string.UNKNOWN_ERROR);
                    loadingText.setBottomText(R.string.UNKNOWN_ERROR_HINT);
                }
            }
            else
            if(!hasData && dataSource.isUpdateInProgress()) {
                listView.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingText.setTopText(R.string.loading_dotdotdot);
                loadingText.setBottomText(null);
            }
            else{
                // The offline alert fires only when the cached data is also due for an update.
                if(shouldShowCacheWarning && !isOnline && dataSource.isUpdateNeeded()) {
                    shouldShowCacheWarning = false;
                    MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
                }

                // The list's adapter is wrapped in a HeaderViewListAdapter, so it is unwrapped
                // before comparing, and the places adapter is restored after an earlier radar
                // state.
                if(((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() == radarAdapter)
                    listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);
                // The adapter is rebuilt from scratch on each refresh, and the center location is
                // given to it before the items are added.
                adapter.clear();
                adapter.setUserLocation(dataSource.getCenterLocation());
                for(Place p : dataSource.getItems())
                    adapter.add(p);
                adapter.notifyDataSetChanged();

                // The no-favorites hint exists only after showAddFavoritesFooter has run; it shows
                // when the source has zero items.
                if(addFavoriteView != null) {
                    if(dataSource.getItems().size() > 0)
                        noFavoritesView.setVisibility(View.GONE);
                    else
                        noFavoritesView.setVisibility(View.VISIBLE);
                }

                // Stale data is shown first and then refreshed in the background, unless the last
                // update failed: then the minute's poll, a pull or a move asks again.
                if(isOnline && lastError == null && dataSource.isUpdateNeeded()) {
                    dataSource.update();
                }
            }
        }
    }

    /**
     * Sets the pull header subtitle. getLastUpdateDate is used as epoch milliseconds and formatted
     * as dd.MM.yyyy HH:mm in the default time zone, or shown as unknown when there is no source.
     */
    private void refreshUpdateDate() {
        if(dataSource != null)
            pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + updateDateFormatter.format(new Date(dataSource.getLastUpdateDate())), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        else
            pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + getString(R.string.unknown), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
    }

    @Override
    public void onLocationUpdated(Location newLocation) {
        if(dataSource != null && dataSource.isUpdateNeeded()) {
            lastError = null;
            dataSource.update();
            refresh();
        }
    }

    @Override
    public void onCannotDetermineLocation() {
        refresh();
    }

    /**
     * Click handler that opens the app's store page through a market: URI, and shows an error
     * alert if no installed app can handle it.
     */
    public void rate(View v)
    {
        Uri uri = Uri.parse("market://details?id=com.tellazo.shoppoints");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getContext().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            MessageBox.show(R.string.UNKNOWN_ERROR, Icon.EXCLAMATION);
        }
    }

    @Override
    public void onUpdateStarted() {
        pullToRefreshContainer.setRefreshing(false);
    }

    @Override
    public void onUpdated(List<Place> newItems) {
        lastError = null;
        userRequestedUpdate = false;
        pullToRefreshContainer.onRefreshComplete();
        refreshUpdateDate();
        refresh();
    }

    @Override
    public void onUpdateFailed(Consts.Error error, String errorDescription) {
        // Stored before refresh() so the redraw can choose the error panel or the radar row.
        lastError = error;
        // Alerts only for pulls that are still spinning. LOCATION_NOT_SUPPORTED gets the rate
        // warning, and every other error goes to the shared error handler.
        if(pullToRefreshContainer.isRefreshing() && userRequestedUpdate) {
            if(error == Consts.Error.LOCATION_NOT_SUPPORTED) {
                MessageBox.show(R.string.RATE_WARNING, Icon.EXCLAMATION_VERTICAL);
            }
            else
                DefaultErrorHandler.handleError(error);
        }
        userRequestedUpdate = false;
        pullToRefreshContainer.onRefreshComplete();
        refreshUpdateDate();
        refresh();
    }

    /**
     * Passes the flag straight to the places adapter; the radar adapter is not affected.
     */
    public void setShowDistance(boolean showDistance) {
        adapter.setShowDistance(showDistance);
    }

    public void setHeaderView(View headerView) {
        adapter.setHeader(headerView);
    }

    /**
     * Inflates the footer only once, so repeat calls do nothing. It is added as a non-selectable
     * footer, and its add button opens the add-favorites screen.
     */
    public void showAddFavoritesFooter() {
        if(addFavoriteView == null) {
            addFavoriteView = LayoutInflater.from(getContext()).inflate(R.layout.favorite_view, null);
            noFavoritesView = (TextView) addFavoriteView.findViewById(R.id.noFavoritesTitle);
            addFavoriteView.findViewById(R.id.addButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), AddFavoritesActivity.class);
                    getContext().startActivity(i);
                }
            });
            listView.addFooterView(addFavoriteView, null, false);
        }
    }


    /**
     * Provides one disabled row holding a radar view that is built once. getView always returns
     * that same instance and ignores convertView, and the row's rate button calls rate().
     */
    private final class RadarAdapter extends BaseAdapter {

        private ViewGroup radarView;

        public RadarAdapter(Context context) {
            radarView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.radar_view, null);
            radarView.setBackgroundColor(Color.TRANSPARENT);
            radarView.findViewById(R.id.rateButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    rate(v);
                }
            });
        }


        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return radarView;
        }

        /**
         * Disabled rows do not fire item clicks, so tapping the radar row never reaches
         * onItemClick, which looks items up in the places adapter.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
