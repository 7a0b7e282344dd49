/*
 * Shows the current user's shop networks in a searchable pull-to-refresh list, where each row can
 * be toggled between favorite and not favorite. Network data comes from the user's data source,
 * and the activity listens to it only while resumed; each update callback redraws either the list
 * or a status panel. The adapter keeps a pending favorite flag per network id, and its difference
 * from the stored flags drives the activity bar's editing state. When editing finishes, the server
 * is asked to add favorites first and then remove them, and the screen then refreshes the favorite
 * lists, reports how many were added and closes. The progress dialog shown before these calls is
 * dismissed on every success and failure path.
 */
package com.tellazo.shoppoints.ui.favorite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.EventLogger.Event;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.Messenger.MessageBuilder;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.ShopNetwork;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.UserDAO.NetworksListener;
import com.tellazo.shoppoints.model.server.Consts.Error;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.model.server.Server.ServerListener;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.ActivityBar.OnEditingListener;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.utils.CountableTitle;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.pulltorefresh.PullToRefreshBase.Mode;
import com.tellazo.utils.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.tellazo.utils.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class AddFavoritesActivity extends BaseActivity implements NetworksListener, OnEditingListener {
	/**
	 * Formats the last networks update time for the pull-to-refresh subtitle, in the device's
	 * default time zone set by the static block below.
	 */
	private static final SimpleDateFormat updateDateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	static {
		updateDateFormatter.setTimeZone(TimeZone.getDefault());
	}
	
	private ActivityBar activityBar;
	private EditText searchField;

	private ViewGroup loadingContainer;
	private ProgressBar loadingIndicator;
	private HintTextView loadingText;

	private PullToRefreshListView pullToRefreshContainer;
	private ListView listView;
	private Adapter adapter;
	
	private Dialog progressDialog;
	
	private UserDAO dataSource;
	/**
	 * Holds the last failure reported by the data source; it is cleared before each update request
	 * and on success, and refresh uses it to pick an error panel when no data is held.
	 */
	private Error lastError;
	/**
	 * Set only by a pull-to-refresh, so failures of automatic updates produce no alert.
	 */
	private boolean userRequestedUpdate;
	/**
	 * Lets the offline cached-data alert appear at most once per activity instance.
	 */
	private boolean shouldShowCacheWarning = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null) {
			dataSource = currentUser.getDAO();
		}
		// Without a logged-in user's data source the screen closes before inflating its layout,
		// which is why onResume, onPause and refreshUpdateDate also check dataSource for null.
		if (dataSource == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.add_favorites_activity);
		
		activityBar = (ActivityBar)findViewById(R.id.activityBar);
		activityBar.setTitle(getString(R.string.favorite));
		activityBar.addButton(R.drawable.search_white, new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearch();
			}
		});
		activityBar.setOnEditingListener(this);

		searchField = (EditText)findViewById(R.id.searchField);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke refilters the adapter's list by name.
				adapter.setFilter(s.toString());
			}
		});
		
		pullToRefreshContainer = (PullToRefreshListView)findViewById(R.id.list);
		pullToRefreshContainer.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				EventLogger.logEvent(Event.SHOPS_LIST_UPDATE);
				if (InternetConnection.isConnectionActive(AddFavoritesActivity.this)) {
					lastError = null;
					userRequestedUpdate = true;
					dataSource.updateNetworks();
				} else {
					MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
					pullToRefreshContainer.onRefreshComplete();
				}
			}
		});
		
		listView = pullToRefreshContainer.getRefreshableView();
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's index is one below the position reported by the list.
				adapter.toggleItem(position - 1, view);
				
				// When the pending flags match the stored ones again, editing ends and the title
				// reverts; any difference enters editing mode, whose completion calls
				// onEditingFinished.
				if (adapter.getFavoritesDiff().size() == 0) {
					activityBar.commitEditing(true);
					activityBar.setTitle(getString(R.string.favorite));
				} else {
					activityBar.startEditing();
					activityBar.setTitle(getString(R.string.favorite_change));
				}
			}
		});
		adapter = new Adapter();
		listView.setAdapter(adapter);
		
		loadingContainer = (ViewGroup)findViewById(R.id.loadingContainer);
		loadingIndicator = (ProgressBar)findViewById(R.id.loadingIndicator);
		loadingText = (HintTextView)findViewById(R.id.loadingText);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (dataSource != null) {
			// Clears any refresh spinner left over from before the pause.
			pullToRefreshContainer.onRefreshComplete();
			// Registered only while resumed and removed in onPause, so update callbacks never
			// reach a paused screen.
			dataSource.addNetworksListener(this);
	    	if (dataSource.isNetworksUpdateNeeded()) {
	    		lastError = null;
	    		dataSource.updateNetworks();
	    	}
	    	refresh();
	    	// Starts a check every 60000 ms (one minute); the runnable reschedules itself, and
	    	// onPause removes it.
	    	mainThreadHandler.postDelayed(updateIfNeeded, 60000);
	    	refreshUpdateDate();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (dataSource != null) {
			dataSource.removeNetworksListener(this);
			mainThreadHandler.removeCallbacks(updateIfNeeded);
		}
	}

	/**
	 * Asks for a networks update only when the data source reports one is due, then schedules the
	 * next check in another minute.
	 */
	private Runnable updateIfNeeded = new Runnable() {
		@Override
		public void run() {
			if (dataSource != null && dataSource.isNetworksUpdateNeeded()) {
				lastError = null;
				dataSource.updateNetworks();
			}
			mainThreadHandler.postDelayed(updateIfNeeded, 60000);
		}
	};
	
	/**
	 * Chooses one of four states in this order: offline with no data shows the no-connection
	 * panel; no data with a stored error shows maintenance or generic error text; no data with an
	 * update running shows the spinner; anything else shows the list. For example, online with no
	 * data, no error and no update running falls through to the list branch with whatever
	 * getAllShopNetworks returns.
	 */
	private void refresh() {
		boolean hasData = dataSource != null && dataSource.hasNetworksData();
		boolean isOnline = InternetConnection.isConnectionActive(this);
		if (!isOnline && !hasData) {
			listView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			loadingText.setTopText(R.string.NO_INTERNET_CONNECTION);
			loadingText.setBottomText(R.string.NO_INTERNET_CONNECTION_HINT);
		} else if (!hasData && lastError != null) {
			listView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
			if (lastError == Error.SERVER_ON_MAINTAINCE) {
				loadingText.setTopText(R.string.SERVER_ON_MAINTANCE);
				loadingText.setBottomText(R.string.SERVER_ON_MAINTANCE_HINT);
			} else {
				loadingText.setTopText(R.string.UNKNOWN_ERROR);
				loadingText.setBottomText(R.string.UNKNOWN_ERROR_HINT);
			}
		} else if (!hasData && dataSource.isNetworksUpdateInProgress()) {
			listView.setVisibility(View.GONE);
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.VISIBLE);
			loadingText.setTopText(R.string.loading_dotdotdot);
			loadingText.setBottomText(null);
		} else {
			// Offline with outdated cached data, the user is warned once that cached data is
			// shown.
			if (shouldShowCacheWarning && !isOnline && dataSource.isNetworksUpdateNeeded()) {
				shouldShowCacheWarning = false;
				MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
			}
			List<ShopNetwork> allNetworks = dataSource.getAllShopNetworks();
			// setNetworks keeps pending toggles for ids it already knows, so a background update
			// does not undo unsaved choices.
			adapter.setNetworks(allNetworks);
			listView.setVisibility(View.VISIBLE);
			loadingContainer.setVisibility(View.GONE);
		}
	}
	
	private void refreshUpdateDate() {
		if (dataSource != null) {
			// The last-update value is passed to Date(long), so it is a millisecond timestamp.
			pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + 
					updateDateFormatter.format(new Date(dataSource.getNetworksLastUpdate())), 
					Mode.PULL_DOWN_TO_REFRESH);
		} else {
			pullToRefreshContainer.setSubtitleLabel(getString(R.string.LAST_UPDATE) + getString(R.string.unknown), 
					Mode.PULL_DOWN_TO_REFRESH);
		}
	}
	
	@Override
	public void onNetworksUpdateStarted() {
		pullToRefreshContainer.setRefreshing(false);
	}

	@Override
	public void onNetworksUpdated() {
		lastError = null;
		userRequestedUpdate = false;
		pullToRefreshContainer.onRefreshComplete();
		refreshUpdateDate();
		refresh();
	}

	@Override
	public void onNetworksUpdateFailed(Error error, String errorDescription) {
		lastError = error;
		// An alert appears only for an update the user pulled for, and only while its spinner is
		// still showing.
		if (pullToRefreshContainer.isRefreshing() && userRequestedUpdate) {
			if (error == Error.LOCATION_NOT_SUPPORTED) {
				MessageBox.show(R.string.RATE_WARNING, Icon.EXCLAMATION_VERTICAL);
			} else {
				DefaultErrorHandler.handleError(error);
			}
		}
		userRequestedUpdate = false;
		// The spinner is always stopped and the screen redrawn, so a failed update with no data
		// switches to the error panel.
		pullToRefreshContainer.onRefreshComplete();
		refreshUpdateDate();
		refresh();
	}
	
	private void toggleSearch() {
		// Hiding the field keeps its text, so the list stays filtered while the field is hidden.
		if (searchField.getVisibility() == View.VISIBLE) {
			searchField.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
		} else {
			searchField.setVisibility(View.VISIBLE);
			searchField.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchField, 0);
		}
	}

	@Override
	public void onEditingStart() { }
	
	@Override
	public void onEditingFinished() {
		// An empty diff means nothing changed, and no dialog or server call follows.
		Map<String, Boolean> diff = adapter.getFavoritesDiff();
		if (diff.size() == 0) return;
		
		ArrayList<ShopNetwork> addToFavorites = new ArrayList<ShopNetwork>();
		ArrayList<ShopNetwork> removeFromFavorites = new ArrayList<ShopNetwork>();
		// Each changed network is sorted by its stored flag: one stored as favorite is being
		// removed, any other is being added. For example, a diff of {a, b} where a is stored false
		// and b stored true adds a and removes b.
		for (String key: diff.keySet()) {
			ShopNetwork network = dataSource.getShopNetwork(key);
			if (network.isFavorite()) {
				removeFromFavorites.add(network);
			} else {
				addToFavorites.add(network);
			}
		}
		
		progressDialog = SPProgressDialog.show(this, R.string.please_wait);
		
		// Additions always run first; removals are chained from the success of the additions,
		// which pass along how many networks were added.
		if (addToFavorites.size() > 0) {
			addToFavorites(addToFavorites, removeFromFavorites);
		} else {
			removeFromFavorites(removeFromFavorites, 0);
		}
	}
	
	private void addToFavorites(final ArrayList<ShopNetwork> networks, final ArrayList<ShopNetwork> networksToRemove) {
		String[] ids = new String[networks.size()];
		for (int i = 0; i < networks.size(); ++i) {
			ids[i] = networks.get(i).getId();
		}
		User user = AuthorizationManager.getInstance().getCurrentUser();

		// The request sends every id in one call; the ids are built in the same order as the list.
		Server.getInstance().addToFavorites(
			new ServerListener() {
				@Override
				public void onOperationFailed(Error error, String errorDescription) {
					progressDialog.dismiss();
					MessageBox.show(R.string.error, R.string.UNKNOWN_ERROR, Icon.EXCLAMATION);
				}
				@Override
				public void onOperationComplete(Object json) {
					// Local flags change only after the server confirms, and are then persisted
					// through the data source.
					for (ShopNetwork network: networks) {
						network.setFavorite(true);
					}
					dataSource.resaveShopNetworks(networks);
					if (networksToRemove.size() > 0) {
						removeFromFavorites(networksToRemove, networks.size());
					} else {
						completeChange(networks.size());
					}
				}
			},
			user,
			ids
		);
	}
	
	private void removeFromFavorites(final ArrayList<ShopNetwork> networks, final int networksAdded) {
		String[] ids = new String[networks.size()];
		for (int i = 0; i < networks.size(); ++i) {
			ids[i] = networks.get(i).getId();
		}
		User user = AuthorizationManager.getInstance().getCurrentUser();
		
		Server.getInstance().removeFromFavorites(
			new ServerListener() {
				@Override
				public void onOperationFailed(Error error, String errorDescription) {
					// If additions already succeeded, a failed removal still completes with the
					// added count instead of showing an error.
					if (networksAdded == 0) {
						progressDialog.dismiss();
						MessageBox.show(R.string.error, R.string.UNKNOWN_ERROR, Icon.EXCLAMATION);
					} else {
						completeChange(networksAdded);
					}
				}
				@Override
				public void onOperationComplete(Object json) {
					for (ShopNetwork network: networks) {
						network.setFavorite(false);
					}
					dataSource.resaveShopNetworks(networks);
					completeChange(networksAdded);
				}
			},
			user,
			ids
		);
	}
	
	/**
	 * Ends every successful path: closes the dialog, updates both favorite collections, posts a
	 * summary when something was added, and closes the screen.
	 */
	private void completeChange(int networksAdded) {
		progressDialog.dismiss();
		dataSource.getFavoriteShopsList().update();
		dataSource.getFavoritesShowcase().update();
		if (networksAdded > 0) {
			MessageBuilder builder = new MessageBuilder();
			// CountableTitle picks one of three word forms for the count, for both the verb and
			// the noun around the number.
			builder.setTitle(String.format(
				getString(R.string.favorite_added_title), 
				CountableTitle.getTitle(networksAdded, R.string.added_1, R.string.added_2_4, R.string.added_5_0),
				networksAdded,
				CountableTitle.getTitle(networksAdded, R.string.shop_1, R.string.shop_2_4, R.string.shop_5_0)
			));
			builder.setMessage(R.string.favorite_added_message);
			builder.setPositiveButton(R.string.ok, null);
			Messenger.getInstance().postMessage(builder.create(), true);
		}
		
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// With unsaved toggles the user must confirm; OK closes the screen without saving, and
		// Cancel keeps it open.
		if (adapter.getFavoritesDiff().size() > 0) {
			MessageBuilder builder = new MessageBuilder();
			builder.setMessage(R.string.favorite_cancel_changes);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Holds the full network list, an optional filtered view of it, and the pending favorite flag
	 * for each network id.
	 */
	private class Adapter extends BaseAdapter {

		private ArrayList<ShopNetwork> networks = new ArrayList<ShopNetwork>();
		/**
		 * Null means no filter, in which case getArray serves the full list.
		 */
		private ArrayList<ShopNetwork> filteredNetworks;
		private String filter;
		/**
		 * Entries are added but never removed, so pending toggles survive each setNetworks call.
		 */
		private HashMap<String, Boolean> favoriteFlags = new HashMap<String, Boolean>();
		
		@Override
		public int getCount() {
			return getArray().size();
		}

		@Override
		public Object getItem(int position) {
			return getArray().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are parsed from the network's string id, which hasStableIds relies on.
			return Long.parseLong(getArray().get(position).getId());
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when the list passes one in, and inflates a new one only
			// otherwise.
			ShopNetworkCell cell = (ShopNetworkCell)convertView;
			if (cell == null) {
				cell = (ShopNetworkCell)LayoutInflater.from(AddFavoritesActivity.this)
						.inflate(R.layout.add_favorites_cell, parent, false);
			}
			
			ShopNetwork network = (ShopNetwork)getItem(position);
			cell.setNetwork(network);
			cell.setFavorite(favoriteFlags.get(network.getId()));
			
			return cell;
		}

		/**
		 * Compares over all networks rather than only the filtered ones, so changes to rows hidden
		 * by the search still count; the Boolean is unboxed against the stored boolean, so values
		 * are compared.
		 */
		public HashMap<String, Boolean> getFavoritesDiff() {
			HashMap<String, Boolean> diff = new HashMap<String, Boolean>();
			for (ShopNetwork network: networks) {
				Boolean isFavoriteTmp = favoriteFlags.get(network.getId());
				if (isFavoriteTmp != network.isFavorite()) {
					diff.put(network.getId(), isFavoriteTmp);
				}
			}
			return diff;
		}

		/**
		 * The position indexes the current array, filtered or not; the clicked cell is updated
		 * directly instead of through notifyDataSetChanged.
		 */
		public void toggleItem(int position, View v) {
			ShopNetwork network = (ShopNetwork)getItem(position);
			Boolean isFavorite = favoriteFlags.get(network.getId());
			favoriteFlags.put(network.getId(), !isFavorite);
			if (v instanceof ShopNetworkCell) {
				((ShopNetworkCell)v).setFavorite(!isFavorite);
			}
		}
		
		public void setNetworks(List<ShopNetwork> networks) {
			this.networks = new ArrayList<ShopNetwork>(networks);
			for (ShopNetwork network: networks) {
				// Only new ids are seeded from the stored flag; known ids keep their pending
				// value.
				if (!favoriteFlags.containsKey(network.getId())) {
					favoriteFlags.put(network.getId(), network.isFavorite());
				}
			}
			applyFilter();
			notifyDataSetChanged();
		}
		
		public void setFilter(String filter) {
			this.filter = filter;
			applyFilter();
			notifyDataSetChanged();
		}
		
		private void applyFilter() {
			// A null or empty filter shows everything.
			if (TextUtils.isEmpty(filter)) {
				filteredNetworks = null;
			} else {
				filteredNetworks = new ArrayList<ShopNetwork>();
				// Matches case-insensitively by substring of the name; for example, the filter
				// "Mar" matches a network named "Supermarket".
				String lowercaseFilter = filter.toLowerCase();
				for (ShopNetwork network: networks) {
					if (network.getName().toLowerCase().contains(lowercaseFilter)) {
						filteredNetworks.add(network);
					}
				}
			}
		}
		
		private ArrayList<ShopNetwork> getArray() {
			return filteredNetworks != null ? filteredNetworks : networks;
		}
	}

}
