/*
 * Shows one shop's detail screen. onCreate looks up the shop by the id in the intent through the
 * current user's DAO, closes the screen if there is no user or no such shop, and binds the views
 * and click handlers. onResume registers this activity with the Shop for info, offers and check-in
 * bonus callbacks, and onPause removes it, so those callbacks only arrive while the screen is in
 * the foreground. Each callback re-runs the refresh methods that match it. The favorite buttons
 * call the server and set a flag that finish() reads to reload the user's favorites lists. A
 * walk-in bonus passed in the intent is animated once, after the first layout.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.Offer;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.model.PointsProgress;
import com.tellazo.shoppoints.model.Shop;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.DefaultErrorHandler;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.AddPointsActivity;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.shoppoints.ui.map.MapActivity;
import com.tellazo.utils.CountableTitle;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.InputStreamUtils;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Log;
import com.tellazo.utils.PhoneNumber;

import java.util.ArrayList;

/**
 * Implements the three Shop listener interfaces so the shop model can push changes straight into
 * the refresh methods below.
 */
public class ShopDetailsActivity extends AddPointsActivity implements OffersOwner.OnOffersUpdateListener, OffersOwner.OnCheckinBonusListener, Shop.OnShopChangedListener {

	/**
	 * Intent extra holding the String id that onCreate passes to UserDAO.getShop.
	 */
	public static final String INTENT_PARAM_SHOP_ID = "shop_id";
	/**
	 * Intent extra holding the int bonus points to animate; when it is missing or not positive, no
	 * animation is scheduled.
	 */
	public static final String INTENT_PARAM_WALKIN_BONUS = "walkin_bonus";
	
	/**
	 * Set only in onOffersUpdateFailed and never cleared here. Once true, refreshOffers stops
	 * calling updateOffers and shows the cache or an error message instead.
	 */
	private boolean cannotLoadOffers;
	/**
	 * Last error passed to onOffersUpdateFailed; refreshOffers uses it to choose between the
	 * maintenance message and the generic error message.
	 */
	private Consts.Error loadingError;
	/**
	 * Set on any tap of either favorite button, before the server answers, so finish() reloads the
	 * lists even when the request fails.
	 */
	private boolean favoritesChanged;
	/**
	 * Set on the first onResume whether or not a user exists, so the walk-in animation is
	 * considered only once per activity instance.
	 */
	private boolean walkinBonusComplete;

	/**
	 * Assigned in onCreate; when no user or no shop is found, the activity finishes before any
	 * view is bound.
	 */
	private Shop shop;
	
	private ViewGroup rootView;
	private ActivityBar activityBar;
	private View addToFavoritesButton;
	private View removeFromFavoritesButton;
	private ImageView logoView;
	private TextView nameView;
	private TextView addressView;
	private ProgressBar pointsProgressBar;
	private TextView pointsProgressDescription;
	private LinearLayout pointsProgressContainer;
	private ViewGroup offersContainer;
	private LinearLayout offersContentContainer;
	private ProgressBar offersLoadingIndicator;
	private HintTextView offersLoadingText;
	private ViewGroup contactsContainer;
	private TextView contactPhoneView;
	/**
	 * Each delimiter is shown or hidden together with its contact row in refreshContacts.
	 */
	private View contactPhoneDelimeter;
	private TextView contactUrlView;
	private View contactUrlDelitemer;
	private TextView contactAddressView;
	private ViewGroup contactAddressContainer;
	private View contactAddressDelimeter;
	private ViewGroup descriptionContainer;
	private WebView descriptionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_details_activity);

		
		// Both failure paths return right after finish(), so the view fields stay null and the
		// rest of setup is skipped.
		User user = AuthorizationManager.getInstance().getCurrentUser();
		if(user != null) {
			UserDAO dao = user.getDAO();
			String shopId = getIntent().getStringExtra(INTENT_PARAM_SHOP_ID);
			shop = dao.getShop(shopId);
			if(shop == null) {
				finish();
				return;
			}
		}
		else {
			finish();
			return;
		}
		
		this.rootView = (ViewGroup) findViewById(R.id.rootView);
		this.activityBar = (ActivityBar) findViewById(R.id.activityBar);
		this.activityBar.setTitle(shop.getName());
		
		
		// Both buttons are added to the bar; refreshFavoriteButton keeps at most one of them
		// visible.
		this.addToFavoritesButton = activityBar.addButton(R.drawable.favorite_white_off, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favoritesChanged = true;
				
				User user = AuthorizationManager.getInstance().getCurrentUser();
				Server.getInstance().addToFavorites(new Server.ServerListener() {
					
					@Override
					public void onOperationFailed(Consts.Error error, String errorDescription) {
						DefaultErrorHandler.handleError(error);
					}
					
					@Override
					public void onOperationComplete(Object data) {
						// The local network flag changes only after the server confirms, then the
						// buttons swap. On failure the shown state stays as it was.
						shop.getNetwork().setFavorite(true);
						
						refreshFavoriteButton();
						
						MessageBox.show(R.string.favorite_shop_added_title, R.string.favorite_shop_added_message, Icon.NONE);
					}
				}, user, shop.getNetwork().getId());
			}
		});
		this.removeFromFavoritesButton = activityBar.addButton(R.drawable.favorite_white_on, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				favoritesChanged = true;
				
				User user = AuthorizationManager.getInstance().getCurrentUser();
				Server.getInstance().removeFromFavorites(new Server.ServerListener() {
					
					@Override
					public void onOperationFailed(Consts.Error error, String errorDescription) {
						DefaultErrorHandler.handleError(error);
					}
					
					@Override
					public void onOperationComplete(Object data) {
						shop.getNetwork().setFavorite(false);
						
						refreshFavoriteButton();
					}
				}, user, shop.getNetwork().getId());
			}
		});
		
		// Logo and name are looked up inside the header container, while the address view is
		// looked up from the activity root.
		ViewGroup headerContainer = (ViewGroup) findViewById(R.id.headerContainer);
		this.logoView = (ImageView) headerContainer.findViewById(R.id.logoView);
		this.nameView = (TextView) headerContainer.findViewById(R.id.nameView);
		this.addressView = (TextView) findViewById(R.id.addressView);
		
		this.pointsProgressBar = (ProgressBar) findViewById(R.id.pointsProgressBar);
		this.pointsProgressDescription = (TextView) findViewById(R.id.pointsProgressDescription);
		this.pointsProgressContainer = (LinearLayout) findViewById(R.id.pointsProgressContainer);
		
		this.offersContainer = (ViewGroup) findViewById(R.id.offersContainer);
		this.offersContentContainer = (LinearLayout) this.offersContainer.findViewById(R.id.contentContainer);
		this.offersLoadingIndicator = (ProgressBar) this.offersContainer.findViewById(R.id.loadingIndicator);
		this.offersLoadingText = (HintTextView) this.offersContainer.findViewById(R.id.loadingText);		
		
		this.contactsContainer = (ViewGroup) findViewById(R.id.contactsContainer);
		this.contactPhoneView = (TextView) findViewById(R.id.contactPhoneView);
		this.contactPhoneDelimeter = findViewById(R.id.contactPhoneDelimeter);
		
		this.contactUrlView = (TextView) findViewById(R.id.contactUrlView);
		this.contactUrlDelitemer = findViewById(R.id.contactUrlDelimeter);
		
		this.contactAddressContainer = (ViewGroup) findViewById(R.id.contactAddressContainer);
		this.contactAddressView = (TextView) findViewById(R.id.contactAddressView);
		this.contactAddressDelimeter = findViewById(R.id.contactAddressDelimeter);
		
		this.descriptionContainer = (ViewGroup) findViewById(R.id.descriptionContainer);
		this.descriptionView = (WebView) findViewById(R.id.descriptionView);
		
		// ACTION_CALL dials straight away and needs the CALL_PHONE permission. Any exception, such
		// as a missing permission or no handling app, shows an error box instead of crashing.
		this.contactPhoneView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + PhoneNumber.toNormalizedForm(shop.getPhoneNumber())));
					startActivity(callIntent);
				} catch (Exception e) {
					MessageBox.show(R.string.error, R.string.shop_cannot_call, Icon.EXCLAMATION);
				}
			}
		});
		
		this.contactUrlView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// A site string that no app can open only produces a log line; the user gets
					// no message.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shop.getSite()));
					startActivity(browserIntent);
				} catch (Exception e) {
					Log.e("Cannot open url " + shop.getSite());
				}
			}
		});
		
		// Does the same as showOnMap: passes a one-element id list and a flag telling MapActivity
		// not to open details.
		this.contactAddressView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventLogger.logEvent(EventLogger.Event.SHOP_MAP, shop.getId());
				
				Intent mapIntent = new Intent(ShopDetailsActivity.this, MapActivity.class);
				ArrayList<String> ids = new ArrayList<String>(1);
				ids.add(shop.getId());
				
				mapIntent.putExtra("shops_to_display", ids);
				mapIntent.putExtra("disallow_details", true);
				
				startActivity(mapIntent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		EventLogger.logView(EventLogger.Event.SHOP, shop.getId());
		
		if(shop != null){
						
			// Fetches extra shop data only when the shop reports it as stale. The result arrives
			// later through onInfoChanged.
			if(shop.needsAdditionalDataUpdate()) {
				shop.updateAdditionalData();
			}
			
			// Registered here and removed in onPause, so listeners are added and removed the same
			// number of times.
			shop.addOnShopChangedListener(this);
			shop.addOnOffersUpdateListener(this);			
			shop.addOnCheckinBonusListener(this);
			
			refreshPointsProgress();
			// May start an offers update itself; the started, updated and failed callbacks then
			// call refreshOffers again.
			refreshOffers();
			refreshContacts();
			refreshDescription();
			
			// Play the walk-in bonus animation once, after the first layout pass
			if(!walkinBonusComplete) {
				walkinBonusComplete = true;
				User user = AuthorizationManager.getInstance().getCurrentUser();
				if(user != null) {
					final int walkinBonus = getIntent().getIntExtra(INTENT_PARAM_WALKIN_BONUS, 0);
					
					// The animation counts up from currentBalance minus the bonus. For example, a
					// balance of 150 and a bonus of 20 animate from 130, adding 20.
					final int currentBalance = user.getPoints();
					
					if(walkinBonus > 0) {
						// Waits for a layout pass so rootView has real bounds before the animation
						// rectangle is measured.
						this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								final ImageView pointsView = createPointsView(walkinBonus);					
								
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
								
								// Added invisible so it joins the hierarchy and gets laid out
								// before the animation uses it.
								pointsView.setVisibility(View.INVISIBLE);
								
								rootView.addView(pointsView, layoutParams);
								
								
								// Posting defers the animation until after the current layout
								// callback returns, when the newly added view has been laid out.
								mainThreadHandler.post(new Runnable() {
									
									@Override
									public void run() {
										Rect fromRect = new Rect();										
										Rect displayRect = new Rect();
										rootView.getGlobalVisibleRect(displayRect);
										// Builds a square of 8 dp on each side of the root's
										// visible centre. If dptopx(8) returns 24 and the centre
										// is (540, 960), the rectangle is 516,936 to 564,984.
										fromRect.left = displayRect.centerX() - DIPConvertor.dptopx(8);
										fromRect.right = displayRect.centerX() + DIPConvertor.dptopx(8);
										fromRect.top = displayRect.centerY() - DIPConvertor.dptopx(8);
										fromRect.bottom = displayRect.centerY() + DIPConvertor.dptopx(8);
										showAddPointsAnimation(pointsView, fromRect, currentBalance - walkinBonus, walkinBonus, AddPointsActivity.AddPointsReason.FOR_WALKIN, shop);					
										// The temporary view is removed from rootView right after
										// showAddPointsAnimation is called.
										rootView.removeView(pointsView);
									}
								});
								
					
								
								// Removes the listener on its first call so the animation is set
								// up only once. removeGlobalOnLayoutListener is the deprecated
								// name, which is why the warning is suppressed.
								rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						});
					}		
				}
			}
			
			this.nameView.setText(shop.getName());
			this.addressView.setText(shop.getAddress());
			
			// The placeholder stays if the image fails, because imageError does nothing.
			this.logoView.setImageResource(R.drawable.placeholder_90);
			// Requests the logo at 80 by 64 dp, converted to pixels.
			Image.load(shop.getIconUrl(), DIPConvertor.dptopx(80), DIPConvertor.dptopx(64), new ImagesCache.OnImageLoadedListener() {
				
				@Override
				public void imageLoaded(String source, Bitmap image) {
					logoView.setImageBitmap(image);
				}

				@Override
				public void imageError(String source, int statusCode) {
					
				}
			});
			
			
			
			refreshFavoriteButton();
		}
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
		
		if(this.shop != null) {					
			this.shop.removeOnShopChangedListener(this);
			this.shop.removeOnOffersUpdateListener(this);				
			this.shop.removeOnCheckinBonusListener(this);
		}
	}


	/**
	 * Returns a new 1 dp high divider that fills the width, with 6 dp side margins and the
	 * delimeter color. A fresh view is needed because one View can have only one parent.
	 */
	private View createDelimeter() {
		View delimeter = new View(this);
		delimeter.setBackgroundColor(getResources().getColor(R.color.delimeter));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(1));
		int delimiterPadding = DIPConvertor.dptopx(6);
		lp.setMargins(delimiterPadding, 0, delimiterPadding, 0);
		delimeter.setLayoutParams(lp);
		
		return delimeter;
	}
	
	/**
	 * Appends a 54 dp row followed by its own divider, and returns the row so the caller can
	 * attach a click handler.
	 */
	private PointsProgressView addPointsProgressView(Offer.OfferType offerType, int points){
		
		final PointsProgressView ppv = new PointsProgressView(this);	
		ppv.setContent(offerType, points);
		ppv.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(54)
		));
		ppv.setBackgroundResource(R.drawable.list_selector);
		
		pointsProgressContainer.addView(ppv);
		pointsProgressContainer.addView(createDelimeter());
		
		return ppv;
	}


	private void refreshPointsProgress() {
		PointsProgress walkinProgress = this.shop.getWalkinProgress();
		PointsProgress scanProgress = this.shop.getScanProgress();
		PointsProgress checkingProgress = this.shop.getCheckingProgress();
		
		// The bar shows the sum of all three kinds of progress. For example, walk-in 10 of 20,
		// scan 5 of 30 and check-in 0 of 10 give 15 of 60.
		int total = walkinProgress.getTotal() + scanProgress.getTotal() + checkingProgress.getTotal();
		int earned = walkinProgress.getEarned() + scanProgress.getEarned() + checkingProgress.getEarned();
		
		Log.d("Setting points progress bar: " + earned + " out of " + total);
		
		this.pointsProgressBar.setMax(total);
		this.pointsProgressBar.setProgress(earned);
		
		String template = getString(R.string.shop_points_progress_title);		
		// CountableTitle picks one of three plural string resources based on the earned count.
		this.pointsProgressDescription.setText(String.format(template, earned, total, CountableTitle.getTitle(earned, R.string.POINTS_1, R.string.POINTS_2_4, R.string.POINTS_5_0)));
		
		// Rows are rebuilt from scratch on every call, so repeated callbacks don't stack duplicate
		// rows.
		this.pointsProgressContainer.removeAllViews();
		// With a total of 0, the container stays empty, with no leading divider.
		if(total > 0) {
			this.pointsProgressContainer.addView(createDelimeter());
			
			if(walkinProgress.getRemaining() > 0) {
				PointsProgressView ppv = addPointsProgressView(Offer.OfferType.WALK_IN, walkinProgress.getRemaining());
				ppv.setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ShopDetailsActivity.this, WalkinInstructionsActivity.class);						
						startActivity(i);						
					}
				});
			}
			
			// Check-in and scan remaining points are merged into one CHECK_IN row. For example, 3
			// and 7 remaining show as 10.
			if(checkingProgress.getRemaining() > 0 || scanProgress.getRemaining() > 0) {
				PointsProgressView ppv = addPointsProgressView(Offer.OfferType.CHECK_IN, checkingProgress.getRemaining() + scanProgress.getRemaining());
				ppv.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(ShopDetailsActivity.this, OffersListActivity.class);
						i.putExtra(OffersListActivity.INTENT_PARAM_SHOP_ID, shop.getId());
						startActivity(i);
					}
				});
			}
		}
	}


	private void refreshOffers() {

		// Checked in order: offline, an earlier failure, loading in progress, stale offers, then
		// fresh offers. In the first three cases cached offers are shown when present; otherwise a
		// message is shown.
		boolean inet = InternetConnection.isConnectionActive(this);		
		if(!inet){
			if(this.shop.hasOffersCache()) {
				
				// The offline cache notice is shown once per Shop object, through a flag stored on
				// the shop.
				if(!shop.wasCacheNotificationDisplayed()) {
					shop.setCacheNotificationWasDisplayed(true);
					MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
				}
				
				setDataContainerVisible(true);
				fillOffersPageViews();
			}
			else {
				setDataContainerVisible(false);
				offersLoadingIndicator.setVisibility(View.GONE);
				setDataLoadingMessage(R.string.SHOP_OFFERS_NOT_LOADED, R.string.NO_INTERNET_CONNECTION_HINT);
			}
		}
		else if(cannotLoadOffers) {
			if(this.shop.hasOffersCache()) {
				setDataContainerVisible(true);
				fillOffersPageViews();
			}
			else {
				setDataContainerVisible(false);
				offersLoadingIndicator.setVisibility(View.GONE);
				
				// Only SERVER_ON_MAINTAINCE gets its own text; every other error shows the
				// unknown-error message.
				if(loadingError == Consts.Error.SERVER_ON_MAINTAINCE) {
					setDataLoadingMessage(R.string.SERVER_ON_MAINTANCE, R.string.SERVER_ON_MAINTANCE_HINT);
				}
				else {
					setDataLoadingMessage(R.string.UNKNOWN_ERROR, R.string.UNKNOWN_ERROR_HINT);
				}
			}
			
			
		} 
		else if(shop.isLoadingOffers()) {
			if(this.shop.hasOffersCache()) {
				setDataContainerVisible(true);
				fillOffersPageViews();
			}
			else {
				setDataContainerVisible(false);
				offersLoadingIndicator.setVisibility(View.VISIBLE);
				setDataLoadingMessage(R.string.loading_dotdotdot, 0);
			}			
		}
		else if(shop.offersNeedsUpdate()) {			
			// Only starts the update; this branch changes no view, and the callbacks that follow
			// re-render.
			shop.updateOffers();
		}		
		else {
			setDataContainerVisible(true);
			fillOffersPageViews();
		}
	}

	private void refreshContacts() {
		// A blank or null value hides that contact row and its delimiter. When all three are
		// blank, the whole contacts container is hidden.
		boolean hasPhone = !TextUtils.isEmpty(this.shop.getPhoneNumber());
		boolean hasUrl = !TextUtils.isEmpty(this.shop.getSite());
		boolean hasAddress = !TextUtils.isEmpty(this.shop.getAddress());
		if(!hasPhone && !hasUrl && !hasAddress) {
			this.contactsContainer.setVisibility(View.GONE);
		}
		else {
			this.contactsContainer.setVisibility(View.VISIBLE);
			
			if(hasPhone) {
				this.contactPhoneView.setVisibility(View.VISIBLE);
				this.contactPhoneDelimeter.setVisibility(View.VISIBLE);
				// The call handler dials the normalized number, while the label shows the
				// decorated form.
				this.contactPhoneView.setText(PhoneNumber.toDecoratedForm(this.shop.getPhoneNumber()));
			}
			else {
				this.contactPhoneView.setVisibility(View.GONE);
				this.contactPhoneDelimeter.setVisibility(View.GONE);				
			}
			
			if(hasUrl) {
				this.contactUrlView.setVisibility(View.VISIBLE);
				this.contactUrlDelitemer.setVisibility(View.VISIBLE);
				this.contactUrlView.setText(this.shop.getSite());
			}
			else {
				this.contactUrlView.setVisibility(View.GONE);
				this.contactUrlDelitemer.setVisibility(View.GONE);
			}
			
			if(hasAddress) {
				this.contactAddressContainer.setVisibility(View.VISIBLE);
				this.contactAddressDelimeter.setVisibility(View.VISIBLE);
				this.contactAddressView.setText(this.shop.getAddress());
			}
			else {
				this.contactAddressContainer.setVisibility(View.GONE);
				this.contactAddressDelimeter.setVisibility(View.GONE);
			}
		}
		
		
	}
	
	private void refreshDescription() {
		if(TextUtils.isEmpty(shop.getDescription())) {
			this.descriptionContainer.setVisibility(View.GONE);
		}
		else {
			this.descriptionContainer.setVisibility(View.VISIBLE);
			
			try {
				// Loads the HTML template from assets and puts the raw description in place of its
				// placeholder. The asset base URL lets the template's relative references resolve.
				String html = InputStreamUtils.toString(getAssets().open("offer_details.html"));
				html = html.replace("?OFFER_BODY_HERE?", shop.getDescription());
				
				this.descriptionView.loadDataWithBaseURL("file:///android_asset/",	html, "text/html", "UTF-8", null);
			} catch (Exception e) {				
				// On failure only the WebView is hidden; its container stays visible.
				this.descriptionView.setVisibility(View.GONE);			
			}
		}
		
		
	}
	
	private void setDataContainerVisible(boolean visible) {
		offersContainer.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	
	/**
	 * A hint of 0 is passed where no bottom line is wanted.
	 */
	private void setDataLoadingMessage(int text, int hint) {
		offersLoadingText.setTopText(text);
		offersLoadingText.setBottomText(hint);
	}

	private void fillOffersPageViews() {
		this.offersContentContainer.removeAllViews();

		// An empty offer list shows a no-offers message instead of an empty strip.
		int count = shop.getOffers().size();
		if(count == 0) {
			setDataContainerVisible(false);
			offersLoadingIndicator.setVisibility(View.GONE);
			setDataLoadingMessage(R.string.SHOP_HAS_NO_OFFERS, 0);
		}
		else {
			Offer offer;
			// Views are inserted at index 0, so iterate from the last offer to keep order
			for(int i = count - 1; i >= 0; i--) {
				final OfferPageMiniView view = (OfferPageMiniView) LayoutInflater.from(this).inflate(R.layout.offer_page_mini_view, null);
				offer = shop.getOffers().get(i);
				view.setOffer(offer);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Offer offer = view.getOffer();
						// Taps are ignored until the mini view reports that it has loaded.
						if(view.isLoaded()) {
							onOfferClicked(offer);
						}
					}
				});
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						DIPConvertor.dptopx(122),
						DIPConvertor.dptopx(120)
				);
				
				// The first offer gets a 6 dp left margin. Each offer gets a 5 dp right margin,
				// except the last, which gets 6 dp. With one offer, both margins are 6 dp.
				if(i == 0) {
					lp.leftMargin = DIPConvertor.dptopx(6);
				}
				
				lp.rightMargin = DIPConvertor.dptopx(5);
				
				if(i == count - 1) {
					lp.rightMargin = DIPConvertor.dptopx(6);
				}
				
				offersContentContainer.addView(view, 0, lp);
			}
		}
	}
	
	@Override
	public void onOffersUpdateStarted(OffersOwner offersOwner) {
		refreshOffers();
	}
	
	@Override
	public void onOffersUpdated(OffersOwner offersOwner) {
		refreshOffers();
		refreshContacts();
		refreshDescription();
	}
	
	@Override
	public void onOffersUpdateFailed(OffersOwner offersOwner, Consts.Error error, String errorDescription) {
		if(!cannotLoadOffers) {
		}
		// Stays true for the life of the activity, so refreshOffers won't retry updateOffers.
		cannotLoadOffers = true;
		this.loadingError = error;
		refreshOffers();
	}
	
	/**
	 * Opens the offers list scrolled to the offer that was tapped.
	 */
	private void onOfferClicked(Offer offer) {
		Intent intent = new Intent(this, OffersListActivity.class);
		intent.putExtra(OffersListActivity.INTENT_PARAM_SHOP_ID, shop.getId());
		intent.putExtra(OffersListActivity.INTENT_PARAM_SPECIFIC_OFFER_ID, offer.getId());
		startActivity(intent);
	}
	
	/**
	 * Takes a View so it can serve as an android:onClick handler from a layout.
	 */
	public void showOnMap(View v) {
		EventLogger.logEvent(EventLogger.Event.SHOP_MAP, shop.getId());
		
		Intent mapIntent = new Intent(this, MapActivity.class);
		ArrayList<String> ids = new ArrayList<String>(1);
		ids.add(shop.getId());
		
		mapIntent.putExtra("shops_to_display", ids);
		mapIntent.putExtra("disallow_details", true);
		
		startActivity(mapIntent);
	}
	
	
	@Override
	public void onCheckinBonusChanged() {
		refreshPointsProgress();
	}
	
	private void refreshFavoriteButton() {
		// With no network, neither favorite button is shown, since both requests need a network
		// id.
		if(shop.getNetwork() == null) {
			this.addToFavoritesButton.setVisibility(View.GONE);
			this.removeFromFavoritesButton.setVisibility(View.GONE);
		}
		else if(shop.getNetwork().isFavorite()) {
			this.addToFavoritesButton.setVisibility(View.GONE);
			this.removeFromFavoritesButton.setVisibility(View.VISIBLE);
		}
		else {
			this.addToFavoritesButton.setVisibility(View.VISIBLE);
			this.removeFromFavoritesButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		if(this.favoritesChanged) {
			User user = AuthorizationManager.getInstance().getCurrentUser();
			if(user != null) {
				user.getDAO().getFavoriteShopsList().update();
				user.getDAO().getFavoritesShowcase().update();
			}
		}
	}

	@Override
	public void onLogoAvailable() {
		
	}

	@Override
	public void onInfoChanged() {		
		refreshPointsProgress();
		refreshDescription();
		refreshContacts();
	}

	@Override
	public void onWalkingBonuxChanged() {
		
	}
}
