/*
 * Hosts four swipeable pages (favorites list, nearby shop list, map and search) in a view pager
 * with a title indicator, and passes each activity lifecycle call on to every page view. The index
 * of the page to show comes from an intent extra, otherwise from saved state, otherwise the list
 * page, and it is applied to the pager on each resume. Selecting a page switches the parent tab
 * bar's balance view button. Once a swipe settles, the keyboard is shown for the search field or
 * hidden. When the signed-in user changes, both shop lists are pointed at that user's data lists,
 * or at null when nobody is signed in.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.BalanceView;
import com.tellazo.shoppoints.ui.BaseMapActivity;
import com.tellazo.shoppoints.ui.BaseView;
import com.tellazo.shoppoints.ui.TabBarActivity;
import com.tellazo.utils.pageindicator.TitlePageIndicator;

import java.util.LinkedList;

/**
 * Главная страница акцентации (Показать рядом)
 * 
 */
public class RootAccumulateActivity extends BaseMapActivity implements AuthorizationManager.CurrentUserChangeListener
{
	/**
	 * Designates similar parameter in intent specification
	 */
	public static final String INTENT_PARAMETER_PAGE = "page";

	/**
	 * Page indices in the pager
	 * 
	 */
	private static class Pages
	{
		/**
		 * These indices must match the order in which onCreate adds views to the adapter;
		 * refreshTopRightButton and the keyboard handling compare pager positions against them.
		 */
		public static final int FAVORITES = 0;
		public static final int LIST = 1;
		public static final int MAP = 2;
		public static final int SEARCH = 3;
	}

	private TitlePageIndicator pageIndicator;
	private ViewPager contentContainer;
	private Adapter adapter;
	private ShopListView shopListView;
	private ShopListView favoritesListView;

	private BalanceView balanceView;

	/**
	 * Written by page selection, by intents and by restored state, and pushed to the pager only in
	 * refresh during onResume.
	 */
	private int displayedPage = Pages.LIST;

	private EditText searchField;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.root_accumulate_activity);
		pageIndicator = (TitlePageIndicator) findViewById(R.id.pageIndicator);
		contentContainer = new ExtendedViewPager(this);
		// With four pages, a limit of four keeps every page attached on both sides of the current
		// one, so destroyItem is not reached during normal swiping.
		contentContainer.setOffscreenPageLimit(4);

		final ViewGroup root = (ViewGroup) findViewById(R.id.rootView);
		root.addView(contentContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// The listener is set on the indicator, which receives the pager's events once
		// setViewPager is called below.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			public void onPageSelected(int position)
			{
				displayedPage = position;
				refreshTopRightButton();
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			public void onPageScrollStateChanged(int state)
			{
				// Acts only after the swipe has stopped; searchField stays null until the end of
				// onCreate.
				if (state == ViewPager.SCROLL_STATE_IDLE && searchField != null)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (displayedPage == Pages.SEARCH)
					{
						searchField.requestFocus();
						imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
					}
					else
					{
						imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
					}
				}
			}
		});

		// An intent extra beats saved state, and -1 marks the extra as absent; for example, page=3
		// opens search even when a saved bundle exists.
		final int intentPage = getIntent().getIntExtra(INTENT_PARAMETER_PAGE, -1);
		if (intentPage != -1)
		{
			displayedPage = intentPage;
		}
		else if (icicle != null)
		{
			// The key must match the one written in onSaveInstanceState.
			displayedPage = icicle.getInt("displayedType");
		}

		shopListView = new ShopListView(this);
		favoritesListView = new ShopListView(this);

		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null)
		{
			shopListView.setDataSource(currentUser.getDAO().getCloseShopsList());
			favoritesListView.setDataSource(currentUser.getDAO().getFavoriteShopsList());
		}

		final SearchView searchView = new SearchView(this);

		adapter = new Adapter();
		adapter.addView(favoritesListView, getString(R.string.section_favorites));
		adapter.addView(shopListView, getString(R.string.section_list));
		adapter.addView(new ShopMapView(this), getString(R.string.section_map));
		adapter.addView(searchView, getString(R.string.section_search));
		contentContainer.setAdapter(adapter);
		pageIndicator.setViewPager(contentContainer);

		// Each page builds its own contents in its onCreate, so the search field is fetched only
		// after this loop.
		for (BaseView view : adapter.views)
		{
			view.onCreate(icicle);
		}

		favoritesListView.showAddFavoritesFooter();

		searchField = searchView.getSearchField();
		AuthorizationManager.getInstance().addCurrentUserChangeListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		final int intentPage = intent.getIntExtra(INTENT_PARAMETER_PAGE, -1);
		if (intentPage != -1)
		{
			// Only the field changes here; the pager moves when the following onResume calls
			// refresh.
			displayedPage = intentPage;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("displayedType", displayedPage);
		// Each page writes its own state into the same bundle as the page index.
		for (BaseView view : adapter.views)
		{
			view.onSaveInstanceState(outState);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		for (BaseView view : adapter.views)
		{
			view.onRestoreInstanceState(savedInstanceState);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		EventLogger.logEvent(EventLogger.Event.SHOPS_LIST);
		// Runs before refreshTopRightButton because the button choice reads the pager's current
		// item.
		refresh();
		refreshTopRightButton();
		for (BaseView view : adapter.views)
		{
			view.onResume();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		for (BaseView view : adapter.views)
		{
			view.onPause();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AuthorizationManager.getInstance().removeCurrentUserChangeListener(this);
		for (BaseView view : adapter.views)
		{
			view.onDestroy();
		}
	}

	private void refresh()
	{
		contentContainer.setCurrentItem(displayedPage);
	}

	private void refreshTopRightButton()
	{
		if (balanceView == null)
		{
			// The balance view is looked up once and cached. This requires the parent activity to
			// be a TabBarActivity.
			final TabBarActivity tabBarActivity = (TabBarActivity) getParent();
			balanceView = tabBarActivity.getBalanceView();
		}

		// Uses the pager's actual position rather than displayedPage, so the button follows what
		// is on screen.
		if (contentContainer.getCurrentItem() == Pages.FAVORITES)
		{
			balanceView.showAddFavoritesButton();
		}
		else
		{
			balanceView.showNotificationsButton();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.tellazo.shoppoints.model.AuthorizationManager.CurrentUserChangeListener#onCurrentUserChanged()
	 */
	@Override
	public void onCurrentUserChanged()
	{
		// Runs the same data-source setup as onCreate, so an already created activity follows
		// sign-in and sign-out.
		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser != null)
		{
			shopListView.setDataSource(currentUser.getDAO().getCloseShopsList());
			favoritesListView.setDataSource(currentUser.getDAO().getFavoriteShopsList());
		}
		else
		{
			shopListView.setDataSource(null);
			favoritesListView.setDataSource(null);
		}
	}

	/**
	 * Holds parallel lists: position i is views[i] with title titles[i]. addView must be called
	 * once per page, in the order given by Pages.
	 */
	private class Adapter extends PagerAdapter
	{
		private LinkedList<String> titles = new LinkedList<String>();

		private LinkedList<BaseView> views = new LinkedList<BaseView>();

		public void addView(BaseView view, String title)
		{
			views.add(view);
			titles.add(title);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount()
		{
			return views.size();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// The page object returned by instantiateItem is the view itself, so identity
			// comparison is enough.
			return view == object;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			container.addView(views.get(position));
			return views.get(position);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
		 */
		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles.get(position);
		}
	}

	/**
	 * This view pager allows scrolling map view
	 * 
	 */
	private class ExtendedViewPager extends ViewPager
	{
		public ExtendedViewPager(Context context)
		{
			super(context);
		}

		@Override
		protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
		{
			// Reporting the map as scrollable makes the pager leave horizontal drags over the map
			// to the map instead of switching pages.
			if (v instanceof ShopMapView)
			{
				return true;
			}

			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
