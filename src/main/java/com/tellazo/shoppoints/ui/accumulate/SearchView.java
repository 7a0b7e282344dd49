/*
 * Text search for shops and malls. Typing is debounced and then starts a SearchTask for the
 * current user and location. Every state change (connectivity, signed-in user, locator state, task
 * progress, error or results) goes through refresh, which either shows a status panel or fills the
 * results list. User and locator listeners are registered in onResume and removed in onPause.
 * Tapping a result opens the shop or mall details screen.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Mall;
import com.tellazo.shoppoints.model.Place;
import com.tellazo.shoppoints.model.SearchTask;
import com.tellazo.shoppoints.model.Shop;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.ui.BaseView;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.utils.Geo;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Locator;

import java.util.List;

/**
 * Searches shops and malls by text
 * 
 */
public class SearchView extends BaseView implements AuthorizationManager.CurrentUserChangeListener,
		Locator.LocatorListener, SearchTask.OnSearchListener
{
	private ListView listView;
	private PlacesAdapter adapter;
	private EditText searchField;

	/**
	 * Only its nullness is read: null makes refresh show the registration-waiting state.
	 */
	private UserDAO dao;
	/**
	 * At most one task is tracked. It is replaced on each new search and left null when the field
	 * is empty or search is not possible.
	 */
	private SearchTask currentSearchTask;
	private ViewGroup loadingContainer;
	private ProgressBar loadingIndicator;
	private HintTextView loadingText;

	public SearchView(Context context)
	{
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.shoppoints.ui.BaseView#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_activity);

		searchField = (EditText) findViewById(R.id.searchField);
		listView = (ListView) findViewById(R.id.list);
		adapter = new PlacesAdapter(getContext());
		listView.setAdapter(adapter);

		loadingContainer = (ViewGroup) findViewById(R.id.loadingContainer);
		loadingIndicator = (ProgressBar) findViewById(R.id.loadingIndicator);
		loadingText = (HintTextView) findViewById(R.id.loadingText);

		searchField.addTextChangedListener(new TextWatcher()
		{
			// Debounce: each text change removes the pending runnable and posts it again 500 ms
			// later. Typing "abc" quickly therefore runs a single search for "abc", 500 ms after
			// the last keystroke.
			private Runnable startSearch = new Runnable()
			{
				public void run()
				{
					// When offline, signed out or without a location, nothing happens and the text
					// is not searched again until it changes.
					if (canSearch())
					{
						// refresh reads only currentSearchTask, so after the old task is cancelled
						// and replaced, only the newest task's state is shown.
						if (currentSearchTask != null)
						{
							currentSearchTask.cancel();
							currentSearchTask = null;
						}
						// An emptied field leaves currentSearchTask null, so refresh clears the
						// list and hides the status panel.
						if (!TextUtils.isEmpty((searchField.getText().toString())))
						{
							currentSearchTask = new SearchTask(searchField.getText().toString());
							User currentUser = AuthorizationManager.getInstance().getCurrentUser();
							Location userLocation = Locator.getInstance().getCurrentLocation();
							currentSearchTask.setOnSearchListener(SearchView.this);
							currentSearchTask.start(currentUser, userLocation);
						}
						// Shows the new task's in-progress state right away.
						refresh();
					}
				}
			};

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				removeCallbacks(startSearch);
				postDelayed(startSearch, 500);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			/*
			 * (non-Javadoc)
			 * 
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
			 */
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only Shop and Mall items open a screen; any other Place type does nothing when
				// tapped.
				Place place = adapter.getItem(position);
				if (place instanceof Shop)
				{
					Shop shop = (Shop) place;
					Intent intent = new Intent(getContext(), ShopDetailsActivity.class);
					intent.putExtra(ShopDetailsActivity.INTENT_PARAM_SHOP_ID, shop.getId());
					getContext().startActivity(intent);
				}
				else if (place instanceof Mall)
				{
					Mall mall = (Mall) place;
					Intent intent = new Intent(getContext(), MallDetailsActivity.class);
					intent.putExtra(MallDetailsActivity.INTENT_PARAM_MALL_ID, mall.getId());
					// Mall screens get coordinates as E6 integers, taken from the user's current
					// location first, then the mall's coordinates, then a fixed default.
					Location knownUserLocation = Locator.getInstance().getCurrentLocation();
					if (knownUserLocation != null)
					{
						intent.putExtra(MallDetailsActivity.INTENT_PARAM_LAT_E6, Geo.dblToE6(knownUserLocation.getLatitude()));
						intent.putExtra(MallDetailsActivity.INTENT_PARAM_LON_E6, Geo.dblToE6(knownUserLocation.getLongitude()));
					}
					else if (mall.getCoordinates() != null)
					{
						intent.putExtra(MallDetailsActivity.INTENT_PARAM_LAT_E6, mall.getCoordinates().getLatitudeE6());
						intent.putExtra(MallDetailsActivity.INTENT_PARAM_LON_E6, mall.getCoordinates().getLongitudeE6());
					}
					else
					{
						// Set as Moscow by default
						intent.putExtra(MallDetailsActivity.INTENT_PARAM_LAT_E6, 55750356);
						intent.putExtra(MallDetailsActivity.INTENT_PARAM_LON_E6, 37617517);
					}
					getContext().startActivity(intent);
				}
			}

		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.shoppoints.ui.BaseView#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Changes that happen while paused are not delivered, so the user and DAO are read again
		// below on each resume.
		AuthorizationManager.getInstance().addCurrentUserChangeListener(this);
		Locator.getInstance().addLocatorListener(this);

		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null)
		{
			setDAO(currentUser.getDAO());
		}
		else
		{
			setDAO(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.shoppoints.ui.BaseView#onPause()
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);
		Locator.getInstance().removeLocatorListener(this);
	}

	private void setDAO(UserDAO dao)
	{
		this.dao = dao;
		refresh();
	}

	/**
	 * All three conditions are needed: the task is started with the current user and location, and
	 * a search is attempted only while online.
	 */
	private boolean canSearch()
	{
		boolean isOnline = InternetConnection.isConnectionActive(getContext());
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		Location userLocation = Locator.getInstance().getCurrentLocation();

		return isOnline && currentUser != null && userLocation != null;
	}

	/**
	 * The branches are checked in order and the first match wins. For example, when offline with a
	 * finished task, the no-internet panel is skipped and that task's result state is shown. Every
	 * branch except the last clears the adapter.
	 */
	private void refresh()
	{
		boolean isOnline = InternetConnection.isConnectionActive(getContext());
		// The offline panel appears only when no task exists; otherwise the existing task's state
		// keeps being shown.
		if (!isOnline && currentSearchTask == null)
		{
			adapter.clear();
			adapter.notifyDataSetChanged();
			loadingContainer.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.INVISIBLE);
			loadingText.setTopText(R.string.NO_INTERNET_CONNECTION);
			loadingText.setBottomText(R.string.NO_INTERNET_CONNECTION_HINT);
		}
		else
		{
			// Case: dao empty
			if (dao == null)
			{
				adapter.clear();
				adapter.notifyDataSetChanged();
				loadingContainer.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.VISIBLE);
				loadingText.setTopText(R.string.REGISTRATION_WAITING);
				loadingText.setBottomText(null);
			}
			else
			{
				Locator locator = Locator.getInstance();
				// Case: cannot determine location ever
				if (currentSearchTask == null && locator.getCurrentLocation() == null && locator.cannotDetermineLocation())
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					loadingContainer.setVisibility(View.VISIBLE);
					loadingIndicator.setVisibility(View.INVISIBLE);
					loadingText.setTopText(R.string.GEOLOCATOR_DISABLED);
					loadingText.setBottomText(null);
				}
				// Case: location not determined yet
				else if (currentSearchTask == null && locator.getCurrentLocation() == null)
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					loadingContainer.setVisibility(View.VISIBLE);
					loadingIndicator.setVisibility(View.VISIBLE);
					loadingText.setTopText(R.string.GEOLOCATOR_WAITING);
					loadingText.setBottomText(null);
				}
				// Case: don't have currently search task
				else if (currentSearchTask == null)
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					loadingContainer.setVisibility(View.INVISIBLE);
				}
				// Case: search task has an error
				else if (currentSearchTask.getError() != null)
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					loadingContainer.setVisibility(View.VISIBLE);
					loadingIndicator.setVisibility(View.INVISIBLE);
					// Only the maintenance error has its own message; every other error shows the
					// generic message.
					if (currentSearchTask.getError() == Consts.Error.SERVER_ON_MAINTAINCE)
					{
						loadingText.setTopText(R.string.SERVER_ON_MAINTANCE);
						loadingText.setBottomText(R.string.SERVER_ON_MAINTANCE_HINT);
					}
					else
					{
						loadingText.setTopText(R.string.UNKNOWN_ERROR);
						loadingText.setBottomText(R.string.UNKNOWN_ERROR_HINT);
					}
				}
				// Case: search is in progress
				else if (currentSearchTask.isInProgress())
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					loadingContainer.setVisibility(View.VISIBLE);
					loadingIndicator.setVisibility(View.VISIBLE);
					loadingText.setTopText(R.string.loading_dotdotdot);
					loadingText.setBottomText(null);
				}
				// Case: search results are empty
				else if (currentSearchTask.getResults().size() == 0)
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					loadingContainer.setVisibility(View.VISIBLE);
					loadingIndicator.setVisibility(View.GONE);
					loadingText.setTopText(String.format(getString(R.string.SEARCH_NORESULTS),
							currentSearchTask.getSearchString()));
					loadingText.setBottomText(null);
				}
				// Case: search results completed
				else
				{
					loadingContainer.setVisibility(View.INVISIBLE);
					adapter.clear();
					// The adapter's user location is set to where the search was run from, not to
					// the current device location.
					adapter.setUserLocation(new GeoPoint(Geo.dblToE6(currentSearchTask.getSearchLocation().getLatitude()),
							Geo.dblToE6(currentSearchTask.getSearchLocation().getLongitude())));
					adapter.addAll(currentSearchTask.getResults());
					adapter.notifyDataSetInvalidated();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.shoppoints.model.AuthorizationManager.CurrentUserChangeListener#onCurrentUserChanged()
	 */
	public void onCurrentUserChanged()
	{
		// Like onResume, this sets the DAO from the current user, and setDAO triggers a refresh.
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null)
		{
			setDAO(currentUser.getDAO());
		}
		else
		{
			setDAO(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.utils.Locator.LocatorListener#onCannotDetermineLocation()
	 */
	public void onCannotDetermineLocation()
	{
		// Only updates the display; a search runs only after text changes.
		refresh();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.utils.Locator.LocatorListener#onLocationUpdated(android.location.Location)
	 */
	public void onLocationUpdated(Location newLocation)
	{
		// Lets waiting states move on once a location arrives, but does not start a search.
		refresh();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.shoppoints.model.SearchTask.OnSearchListener#onSearchComplete(com.tellazo.shoppoints.model.SearchTask,
	 *      java.util.List)
	 */
	public void onSearchComplete(SearchTask searchTask, List<Place> places)
	{
		// The outcome is read back from currentSearchTask inside refresh rather than from the
		// arguments.
		refresh();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.shoppoints.model.SearchTask.OnSearchListener#onSearchFailed(com.tellazo.shoppoints.model.SearchTask,
	 *      com.tellazo.shoppoints.model.server.Consts.Error)
	 */
	public void onSearchFailed(SearchTask searchTask, Consts.Error error)
	{
		refresh();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public EditText getSearchField()
	{
		return searchField;
	}
}
