/*
 * Top-level tab host with three tabs, each running its own activity, plus a shared balance view
 * that child activities fetch through getBalanceView. onCreate adds one tab per Tab value, selects
 * ACCUMULATE, hides the tab strip while the soft keyboard is up, and checks for updates outside
 * PROD builds. Lifecycle hooks open and close an analytics session and register crash reporting on
 * each resume. onDestroy clears the tabs and detaches drawable callbacks across the view tree.
 * Public View-taking handlers open the profile and, after a confirmation, ask the server to reset
 * the current user's bonuses.
 */
package com.tellazo.shoppoints.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.flurry.android.FlurryAgent;
import com.tellazo.shoppoints.FlurryConfig;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.ui.accumulate.RootAccumulateActivity;
import com.tellazo.shoppoints.ui.profile.ProfileActivity;
import com.tellazo.shoppoints.ui.rewards.RewardsActivity;
import com.tellazo.shoppoints.ui.showcase.ShowcaseActivity;
import com.tellazo.utils.RelativeLayoutPlus;

public class TabBarActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Each constant carries the tab's tag, indicator icon and content activity; declaration order
	 * is the order the tabs are added.
	 */
	public enum Tab {
		ACCUMULATE("accumulate", R.drawable.tab1, RootAccumulateActivity.class),
		SHOWCASE("showcase", R.drawable.tab2, ShowcaseActivity.class),
		SPEND("spend", R.drawable.tab3, RewardsActivity.class);

		private String tag;
		private int iconRes;
		private Class<? extends Activity> activity;

		private Tab(String tag, int iconRes, Class<? extends Activity> activity) {
			this.tag = tag;
			this.iconRes = iconRes;
			this.activity = activity;
		}

		/**
		 * Linear search over the constants; an unknown or null tag returns null.
		 */
		public static Tab fromTag(String tag) {
			for (int i = 0; i < Tab.values().length; i++) {
				Tab tab = Tab.values()[i];
				if (tab.tag.equals(tag)) {
					return tab;
				}
			}
			return null;
		}
	};

	private RelativeLayoutPlus rootView;
	private TabHost tabHost;
	private TabWidget tabs;
	private BalanceView balanceView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.tab_bar_actiity);

		rootView = (RelativeLayoutPlus)findViewById(R.id.rootView);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabs = (TabWidget) findViewById(android.R.id.tabs);
		balanceView = (BalanceView)findViewById(R.id.balanceView);

		// Each tab's tag is also its TabSpec tag, which is what setCurrentTabByTag and
		// onTabChanged receive.
		for (Tab tab : Tab.values()) {
			Intent intent = new Intent(this, tab.activity);
			View listTabView = createTabView(this, getResources().getDrawable(tab.iconRes));
			TabHost.TabSpec listTabSpec = tabHost.newTabSpec(tab.tag);
			listTabSpec.setIndicator(listTabView);
			listTabSpec.setContent(intent);
			tabHost.addTab(listTabSpec);
		}

		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTabByTag(Tab.ACCUMULATE.tag);
		// Called directly because ACCUMULATE is the first tab added and already current, so
		// selecting it again does not notify the listener.
		onTabChanged(Tab.ACCUMULATE.tag);

		//hide the tabs while the keyboard is shown
		rootView.addKeyboardStateChangedListener(new RelativeLayoutPlus.OnKeyboardChangedListener() {

			@Override
			public void onKeyboardShown() {
				tabs.setVisibility(View.GONE);
			}

			@Override
			public void onKeyboardHidden() {
				tabs.setVisibility(View.VISIBLE);
			}
		});
		
		// Update checks run only outside PROD builds, while crash checks in onResume run in every
		// build.
		if (SPApplication.getInstance().getBuildType() != SPApplication.BuildType.PROD) {
			HockeyApp.checkForUpdates(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so the analytics session covers the time the
		// activity is started.
		FlurryAgent.onStartSession(this, FlurryConfig.FLURRY_API_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, not just at creation.
		HockeyApp.checkForCrashes(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//clear all tab views
		tabHost.clearAllTabs();
		// Walks the whole tree from the root so drawables no longer keep callbacks into this
		// activity's views.
		unbindDrawables(rootView);

	}

	/**
	 * Recursively clears drawable callbacks on backgrounds and on ImageView images, then empties
	 * each ViewGroup. AdapterView subclasses are neither descended into nor emptied, because their
	 * removeAllViews throws UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView)view;
			if (imageView.getDrawable() != null) {
				imageView.getDrawable().setCallback(null);
			}
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onTabChanged(String tagId) {
	}

	private View createTabView(Context context, Drawable icon){
		// Inflated with no parent; the TabHost attaches it later as the tab's indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tab, null);

		ImageView im = (ImageView) view.findViewById(R.id.tabImage);
		im.setImageDrawable(icon);

		return view;
	}

	/**
	 * Opens the profile only when there is a current user; otherwise the click does nothing.
	 */
	public void onProfileClicked(View v) {
		User user = AuthorizationManager.getInstance().getCurrentUser();
		
		if (user != null) {
			Intent intent = new Intent(this, ProfileActivity.class);
			startActivity(intent);
		}
	}

	public BalanceView getBalanceView() {
		return balanceView;
	}
	
	/**
	 * Without a current user only an error is shown. Otherwise a confirmation dialog appears, and
	 * only OK sends the reset request for that user.
	 */
	public void resetBonuses(View v) {
		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser == null) {
			MessageBox.show(R.string.error, R.string.RESET_BONUSES_NO_USER, Icon.EXCLAMATION);
		}
		else {
			Messenger.MessageBuilder dialog = new Messenger.MessageBuilder();
			dialog.setMessage(R.string.RESET_BONUSES_MESSAGE);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Server.getInstance().resetBonuses(new Server.ServerListener() {
						
						@Override
						public void onOperationFailed(Consts.Error error, String errorDescription) {
							// Shows the server's error description as the message text.
							MessageBox.show(R.string.error, errorDescription, Icon.EXCLAMATION);
						}
						
						@Override
						public void onOperationComplete(Object json) {
							// Acts on the user captured when the dialog opened, the one the
							// server reset, even if the current user has since changed.
							currentUser.resetCheckins();
							// After the server confirms, the user's check-ins are cleared locally
							// and the close-shops list is refreshed.
							currentUser.getDAO().getCloseShopsList().update();
						}
					}, currentUser);
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.create().show();
		}
	}
	
}
