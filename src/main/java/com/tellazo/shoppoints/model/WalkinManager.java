/*
 * Reacts to presence-detector beacon tokens for the logged-in user. A valid token whose beacon
 * maps to one of the user's shops requests a walk-in bonus through BonusManager and opens that
 * shop's details screen. A beacon with no shop posts an alert, at most once per hour per beacon
 * id. The single enum constant registers itself for activity changes and detector events in its
 * constructor. When no activity is on screen, the shop screen is queued and started once an
 * activity appears.
 */
package com.tellazo.shoppoints.model;

import android.app.Activity;
import android.content.Intent;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.pd.PDToken;
import com.tellazo.shoppoints.pd.PresenceDetector;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.accumulate.ShopDetailsActivity;
import com.tellazo.utils.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Singleton, which decides which offer should be displayed when beacon is recieved. 
 */
public enum WalkinManager implements BaseActivity.OnCurrentActivityChangedListener
{
	INSTANCE;

	/**
	 * Milliseconds in one hour, the minimum gap between two unknown-beacon alerts for the same
	 * beacon id.
	 */
	private static final int HOUR = 1000*60*60;

	/** list of pending screen to display as soon as will be activity */
	private LinkedList<PendingScreen> pendingScreens;
	
	/**
	 * Maps a beacon id to the time its unknown-beacon alert was last posted.
	 */
	private Map<Integer, Date> beaconsAlertDates;
	
	/** Shop screen waiting to be shown */
	private static class PendingScreen
	{
		public final Shop shop;
		public final int walkinBonus;
		
		public PendingScreen(Shop shop, int walkinBonus)
		{
			this.shop = shop;
			this.walkinBonus = walkinBonus;
		}
	}
	
	public static WalkinManager getInstance()
	{
		return INSTANCE;
	}
	
	WalkinManager()
	{				
		beaconsAlertDates = new HashMap<Integer, Date>();
		pendingScreens = new LinkedList<PendingScreen>();
		
		Log.i("Walkin manager init");
		BaseActivity.addOnCurrentActivityChangedListener(this);
		PresenceDetector.getInstance().addPresenceDetectorListener(
				new PresenceDetector.PresenceDetectorListener()
				{
					@Override
					public void onTokenRecieved(PDToken token)
					{
						// Invalid tokens are dropped here, so only valid ones reach
						// onValidTokenRecieved.
						if (token.isValid())
						{
							onValidTokenRecieved(token);
						}
					}
					
					@Override
					public void onPresenceDetectorStoped()
					{
					}
					
					@Override
					public void onPresenceDetectorStarted()
					{
					}
					
					@Override
					public void onPresenceDetectorError()
					{
					}
				});
	}

	
	private void onValidTokenRecieved(PDToken token)
	{
		Log.d("recieved beacon " + token.getId());
		User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		// With no logged-in user the shop stays null and the else-if below is skipped as well, so
		// the token is ignored entirely.
		Shop shop = currentUser == null ? null : currentUser.getDAO().getShopForBeacon(token.getId());
		if (shop != null)
		{												
			// The bonus is requested only if walk-in progress remains and no walk-in bonus for
			// this shop is already pending, so repeated tokens from the same beacon do not start
			// duplicate requests.
			if (shop.getWalkinProgress().getRemaining() > 0 && !BonusManager.getInstance().hasPendingWalkinBonus(shop))
			{				
				PendingScreen pendingScreen = new PendingScreen(shop, shop.getWalkInBonus());
				
				BonusManager.getInstance().walkIn(token.getId(), shop, token.getSecret());
				currentUser.getDAO().getShop(shop.getId()).setWalkInBonus(0);
				// Starting the screen needs a parent activity, so with none on screen the screen
				// is queued for onActivityDidAppear.
				if (BaseActivity.getCurrentActivity() == null)
				{
					pendingScreens.offer(pendingScreen);
				}
				else
				{
					showPendingScreen(BaseActivity.getCurrentActivity(), pendingScreen);
				}
			}
		}
		else if (currentUser != null)
		{
			//Unknown beacon - display alert
			Date alertDate = beaconsAlertDates.get(token.getId());
			Date now = new Date();
			
			// A first sighting has no stored date and alerts at once. After an alert at time t,
			// the same beacon alerts again only after t plus 3,600,000 ms.
			if (alertDate == null || now.getTime() - alertDate.getTime() > HOUR)
			{
				Messenger.MessageBuilder messageBuilder = new Messenger.MessageBuilder();				
				messageBuilder
					.setTitle(null)
					.setMessage(SPApplication.getInstance().getString(R.string.ALERT_TITLE_UNKNOWN_BEACON))					
					.setPositiveButton(SPApplication.getInstance().getString(R.string.ok), null)
					.setIcon(Icon.EXCLAMATION_VERTICAL);
			    Messenger.getInstance().postMessage(messageBuilder.create());
			    
			    beaconsAlertDates.put(token.getId(), now);
			}													
		}
	}
		
	@Override
	public void onActivityDidAppear(Activity currentActivity)
	{
		if (pendingScreens.size() > 0)
		{
			// Each queued screen is started in arrival order and the queue is then cleared, so no
			// screen is shown twice.
			for (PendingScreen pendingScreen: pendingScreens)
			{
				showPendingScreen(currentActivity, pendingScreen);
			}
			
			pendingScreens.clear();
		}
	}

	@Override
	public void onActivityDidDisappear()
	{		
	}
	
	private void showPendingScreen(Activity parent, PendingScreen pendingScreen)
	{
		Intent shopDetails = new Intent(parent, ShopDetailsActivity.class);
		shopDetails.putExtra(ShopDetailsActivity.INTENT_PARAM_SHOP_ID, pendingScreen.shop.getId());				
		shopDetails.putExtra(ShopDetailsActivity.INTENT_PARAM_WALKIN_BONUS, pendingScreen.walkinBonus);
		parent.startActivity(shopDetails);
	}
}
