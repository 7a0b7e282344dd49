/*
 * Shows a pull-to-refresh list of showcase items, each a shop or shop network with its offers,
 * taken from an Updatable source. When the list can't be shown, a status panel takes its place.
 * onCreate wires up the views. onResume subscribes to locator and showcase events and starts a
 * one-minute staleness check, and onPause undoes all three. Every update callback and location
 * event ends in refresh(), which picks the panel or the list and may itself start an update.
 * Updates are started by a user pull, the timer, a location change, or refresh finding stale data
 * while online.
 */
package com.tellazo.shoppoints.ui.showcase;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Offer;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.model.Shop;
import com.tellazo.shoppoints.model.ShopNetwork;
import com.tellazo.shoppoints.model.Updatable;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.ui.BaseView;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.shoppoints.ui.accumulate.OffersListActivity;
import com.tellazo.shoppoints.ui.favorite.AddFavoritesActivity;
import com.tellazo.utils.Geo;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Locator;
import com.tellazo.utils.pulltorefresh.PullToRefreshBase;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ShowcaseView extends BaseView implements Updatable.OnUpdateListener<UserDAO.ShowcaseItem>, Locator.LocatorListener {
	
	/**
	 * Shared by all instances and set up in the static block at the end; only refreshUpdateDate
	 * formats with it.
	 */
	private static final SimpleDateFormat updateDateFormatter;
	
	/**
	 * True from onResume until onPause; setShowcase uses it to decide whether to subscribe now or
	 * leave that to onResume.
	 */
	private boolean active;
	
	private PullToRefreshListView pullToRefreshContainer;
	private ListView listView;
	private ShowcaseAdapter adapter;
	private ViewGroup loadingContainer;
	private ProgressBar loadingIndicator;
	private HintTextView loadingText;
	private View addFavoriteView;
	private TextView noFavoritesView;
	
	/**
	 * Cleared after the first cache alert, so each view instance shows that alert at most once.
	 */
	private boolean shouldShowCacheWarning = true;
	
	private Updatable<UserDAO.ShowcaseItem> showcase;
	
	/**
	 * Error from the last failed update, cleared before each update started here and on success;
	 * refresh only shows it when there is no data.
	 */
	private Consts.Error lastError;
	
	/**
	 * Set only by a user pull, so onUpdateFailed pops an error dialog for that pull and not for
	 * background updates.
	 */
	private boolean userRequestedUpdate = false;

	public ShowcaseView(Context context) {
		this(context, null);
	}

	public ShowcaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pullToRefreshContainer = (PullToRefreshListView) findViewById(R.id.list);
		// When offline or with no showcase, the spinner is stopped at once; otherwise it stays up
		// until onUpdated or onUpdateFailed, including when an update is already running.
		pullToRefreshContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				EventLogger.logEvent(EventLogger.Event.SHOWCASE_UPDATE);
				if (InternetConnection.isConnectionActive(getContext())) {
					if (getShowcase() != null) {
						lastError = null;
						userRequestedUpdate = true;
						if (!getShowcase().isUpdateInProgress()) {
							getShowcase().update();
						}
					} else {
						pullToRefreshContainer.onRefreshComplete();
					}
				} else {
					MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
					pullToRefreshContainer.onRefreshComplete();
				}
			}
		});
		listView = pullToRefreshContainer.getRefreshableView();
		listView.setDividerHeight(0);
		adapter = new ShowcaseAdapter();
		listView.setAdapter(adapter);
		
		loadingContainer = (ViewGroup) findViewById(R.id.loadingContainer);
		loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
		loadingText = (HintTextView) findViewById(R.id.loadingText);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		active = true;
		
		// Listeners are removed while paused, so any spinner left from before the pause would
		// otherwise never be closed.
		pullToRefreshContainer.onRefreshComplete();
		
		Locator.getInstance().addLocatorListener(this);
		
		refreshUpdateDate();
		// The first staleness check runs one minute after resuming; onPause cancels it.
		mainThreadHandler.postDelayed(updateIfNeeded, 60 * 1000);
		
		if (showcase != null) {
			showcase.addOnUpdateListener(this);
		}
		
		refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		active = false;
		
		Locator.getInstance().removeLocatorListener(this);
		mainThreadHandler.removeCallbacks(updateIfNeeded);
		
		if (showcase != null) {
			showcase.removeOnUpdateListener(this);
		}
	}
	
	// Checks once a minute whether the showcase is stale and updates it if so
	private Runnable updateIfNeeded = new Runnable() {
		@Override
		public void run() {
			if (getShowcase() != null && getShowcase().isUpdateNeeded()) {
				lastError = null;
				getShowcase().update();
			}
			// Reposts itself so the check repeats every 60 seconds until onPause removes it.
			mainThreadHandler.postDelayed(updateIfNeeded, 60 * 1000);
		}
	};
	
	/**
	 * Checks its states in priority order: offline with no data, no registered user, location
	 * unavailable, location pending, last error, loading, and finally the list. For example,
	 * offline with cached stale data falls through to the list and shows the cache alert once.
	 */
	private void refresh() {
		boolean hasData = showcase != null && showcase.hasData();
		boolean isOnline = InternetConnection.isConnectionActive(getContext());
		if (!isOnline && !hasData) {
			listView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			loadingText.setTopText(R.string.NO_INTERNET_CONNECTION);
			loadingText.setBottomText(R.string.NO_INTERNET_CONNECTION_HINT);
		} else if (AuthorizationManager.getInstance().getCurrentUser() == null) {
			listView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.VISIBLE);
			loadingText.setTopText(R.string.REGISTRATION_WAITING);
			loadingText.setBottomText(null);
		} else {
			Locator locator = Locator.getInstance();
			// Without data and without a location fix, a locator that reports it cannot determine
			// location gets a final message with no spinner.
			if (!hasData && locator.getCurrentLocation() == null && locator.cannotDetermineLocation()) {
				listView.setVisibility(View.GONE);
				loadingContainer.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.GONE);
				loadingText.setTopText(R.string.GEOLOCATOR_DISABLED);
				loadingText.setBottomText(null);
			} else if (!hasData && locator.getCurrentLocation() == null) {
				listView.setVisibility(View.GONE);
				loadingContainer.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.VISIBLE);
				loadingText.setTopText(R.string.GEOLOCATOR_WAITING);
				loadingText.setBottomText(null);
			}  else if (!hasData && lastError != null) {
				listView.setVisibility(View.GONE);
				loadingContainer.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.GONE);
				if (lastError == Consts.Error.SERVER_ON_MAINTAINCE) {
					loadingText.setTopText(R.string.SERVER_ON_MAINTANCE);
					loadingText.setBottomText(R.string.SERVER_ON_MAINTANCE_HINT);
				} else {
					loadingText.setTopText(R.string.UNKNOWN_ERROR);
					loadingText.setBottomText(R.string.UNKNOWN_ERROR_HINT);
				}
			} else if (!hasData && showcase.isUpdateInProgress()) {
				listView.setVisibility(View.GONE);
				loadingContainer.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.VISIBLE);
				loadingText.setTopText(R.string.loading_dotdotdot);
				loadingText.setBottomText(null);
			} else {
				// The user is warned once that stale cached items are shown because there is no
				// connection.
				if (shouldShowCacheWarning && !isOnline && showcase.isUpdateNeeded()) {
					shouldShowCacheWarning = false;
					MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
				}
				
				listView.setVisibility(View.VISIBLE);
				loadingContainer.setVisibility(View.GONE);
				// The adapter is rebuilt from the current items on each pass rather than updated
				// piece by piece.
				adapter.clear();
				for (UserDAO.ShowcaseItem item : showcase.getItems()) {
					adapter.add(item);
				}
				adapter.notifyDataSetChanged();
				
				// noFavoritesView exists only after showAddFavoritesFooter has inflated the
				// footer.
				if (addFavoriteView != null) {
					if (showcase.getItems().size() > 0) {
						noFavoritesView.setVisibility(View.GONE);
					} else {
						noFavoritesView.setVisibility(View.VISIBLE);
					}
				}
				
				// When there was no data, refresh runs again right after update() so the no-data
				// branches can show the loading panel while the update runs.
				if (isOnline && showcase.isUpdateNeeded()) {
					showcase.update();
					if (!hasData) {
						refresh();
					}
				}
			}
		}
	}
	
	private void refreshUpdateDate() {
		if (getShowcase() != null) {
			// getLastUpdateDate is read as epoch milliseconds and formatted as day.month.year
			// hours:minutes.
			pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + updateDateFormatter.format(new Date(getShowcase().getLastUpdateDate())), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		} else {
			pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + getString(R.string.unknown), PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		}
	}
	
	public Updatable<UserDAO.ShowcaseItem> getShowcase() {
		return showcase;
	}
	
	/**
	 * Moves the update listener from the old source to the new one only while active; when
	 * inactive, onResume subscribes and refreshes.
	 */
	public void setShowcase(Updatable<UserDAO.ShowcaseItem> showcase) {
		if (active && this.showcase != null) {
			this.showcase.removeOnUpdateListener(this);
		}
		this.showcase = showcase;
		if (active && this.showcase != null) {
			this.showcase.addOnUpdateListener(this);
			refresh();
		}
	}
	
	@Override
	public void onUpdateStarted() {
		// Shows the indicator for every update, including timer and location ones, so the
		// completion callbacks always have one to close.
		pullToRefreshContainer.setRefreshing(false);
	}
	

	@Override
	public void onUpdated(List<UserDAO.ShowcaseItem> newItems) {
		lastError = null;
		userRequestedUpdate = false;
		pullToRefreshContainer.onRefreshComplete();
		refreshUpdateDate();
		refresh();
	}
	
	@Override
	public void onUpdateFailed(Consts.Error error, String errorDescription) {
		lastError = error;
		// A failure only pops a dialog when the user pulled and the indicator is still showing;
		// other failures surface through lastError in the status panel.
		if (pullToRefreshContainer.isRefreshing() && userRequestedUpdate) {
			DefaultErrorHandler.handleError(error);
		}
		userRequestedUpdate = false;
		pullToRefreshContainer.onRefreshComplete();
		refreshUpdateDate();
		refresh();
	}
	
	/**
	 * Safe to call repeatedly; the footer is inflated and added only once.
	 */
	public void showAddFavoritesFooter() {
		if (addFavoriteView == null) {
			addFavoriteView = LayoutInflater.from(getContext()).inflate(R.layout.favorite_view, null);
			noFavoritesView = (TextView) addFavoriteView.findViewById(R.id.noFavoritesTitle);
			// Opens the screen for adding favorites.
			addFavoriteView.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getContext(), AddFavoritesActivity.class);
					getContext().startActivity(i);
				}
			});
			listView.addFooterView(addFavoriteView, null, true);
		}
	}
	
	@Override
	public void onLocationUpdated(Location newLocation) {
		// A new location only starts an update when the showcase reports it is stale.
		if (showcase != null && showcase.isUpdateNeeded()) {
			lastError = null;
			showcase.update();
			refresh();
		}
	}

	@Override
	public void onCannotDetermineLocation() {
		refresh();
	}
	
	/**
	 * Adapts showcase items to ShowcaseCell rows; its items are refilled by refresh.
	 */
	private final class ShowcaseAdapter extends ArrayAdapter<UserDAO.ShowcaseItem> {

		/**
		 * A single listener shared by every cell opens the offers list for the tapped offer,
		 * passing a network id or a shop id depending on the owner's type.
		 */
		private ShowcaseCell.OnOfferClickedListener listener = new ShowcaseCell.OnOfferClickedListener() {
			@Override
			public void onOfferClicked(OffersOwner entity, Offer.OfferType offerType, int offerId) {
				Intent intent = new Intent(getContext(), OffersListActivity.class);
				if (entity instanceof ShopNetwork) {
					intent.putExtra(OffersListActivity.INTENT_PARAM_NETWORK_ID, entity.getId());
				} else if (entity instanceof Shop) {
					intent.putExtra(OffersListActivity.INTENT_PARAM_SHOP_ID, entity.getId());
				}
				intent.putExtra(OffersListActivity.INTENT_PARAM_SPECIFIC_OFFER_ID, offerId);
				getContext().startActivity(intent);
			}
		};
		
		public ShowcaseAdapter() {
			super(ShowcaseView.this.getContext(), 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows already have the listener set, so it is attached only when a new cell
			// is inflated.
			ShowcaseCell view = (ShowcaseCell) convertView;
			if (view == null) {
				view = (ShowcaseCell) LayoutInflater.from(getContext()).inflate(R.layout.showcase_cell, parent, false);
				view.setListener(listener);
			}
			
			UserDAO.ShowcaseItem item = getItem(position);
			
			// Every item must carry either a shop or a shop network; an item with neither throws
			// here.
			if (item.getShop() == null && item.getShopNetwork() == null) {
				throw new NullPointerException();
			}
			
			String subtitle;
			// A network gets an empty subtitle. A shop gets its distance from the showcase's
			// center location when both positions are known, or the unknown-distance text
			// otherwise.
			if (item.getShopNetwork() != null) {
				subtitle = "";
			} else if (item.getShop().hasValidLocation() && showcase.getCenterLocation() != null) {
				subtitle = Geo.distanceToString(getContext(), item.getShop().getCoordinates(), showcase.getCenterLocation());
			} else {
				subtitle = getString(R.string.UNKNOWN_DISTANCE);
			}
			
			if (item.getShopNetwork() != null) {
				view.setContent(item.getShopNetwork(), subtitle, item.getOffers());
			} else {
				view.setContent(item.getShop(), subtitle, item.getOffers());
			}
			
			return view;
		}
	}
	
	static {
		// Formats last-update times in the device's default time zone.
		updateDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		updateDateFormatter.setTimeZone(TimeZone.getDefault());
	}
}
