/*
 * Shows the offers of one shop or shop network as swipeable pages, with a check-in bonus page put
 * at a random place in the second half when the user still has check-ins left. onCreate resolves
 * the owner from the intent and wires swipe gestures that move a locked scroll container between a
 * top page (pager, page dots, name, scan button) and a bottom page (an HTML details WebView).
 * onResume subscribes to the owner's offer updates, and refreshData then picks loading, error,
 * cache or live display; fillOffersPageViews rebuilds the whole pager each time. refreshTopInfo
 * and a self-reposting runnable keep the name, share and scan controls in step with the selected
 * page.
 */
package com.tellazo.shoppoints.ui.accumulate;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivityLandscape;
import com.google.zxing.client.android.CaptureActivityPortrait;
import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.BonusManager;
import com.tellazo.shoppoints.model.Offer;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.model.ScanOffer;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.model.UserDAO;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.social.ShareUtils;
import com.tellazo.shoppoints.social.SocialServiceManager;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.shoppoints.ui.ActivityBar;
import com.tellazo.shoppoints.ui.AddPointsActivity;
import com.tellazo.shoppoints.ui.HintTextView;
import com.tellazo.shoppoints.ui.LockableScrollView;
import com.tellazo.shoppoints.ui.map.MapActivity;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.InputStreamUtils;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.PageControl;
import com.tellazo.utils.SwipeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Extends AddPointsActivity for the points animation and mainThreadHandler, and listens both for
 * owner offer updates and for offer images finishing loading.
 */
public class OffersListActivity extends AddPointsActivity
        implements OffersOwner.OnOffersUpdateListener, OfferPageView.OnOfferImageLoadedListener {

    /**
     * Intent extras: a non-empty shop id takes priority over a network id, and the specific offer
     * id, when present, selects that offer's page after the first fill.
     */
    public static final String INTENT_PARAM_SHOP_ID = "shop_id";
    public static final String INTENT_PARAM_NETWORK_ID = "network_id";
    public static final String INTENT_PARAM_SPECIFIC_OFFER_ID = "specific_offer_id";

    /**
     * Sentinel for randomCheckInPosition meaning no check-in page is placed; real positions are
     * page indexes from 0 up.
     */
    private static final int RANDOM_POSITION_NOT_SET = -1;

    private ViewGroup rootView;
    private ActivityBar activityBar;
    private View mapButton;
    private View shareButton;

    private LockableScrollView scrollContainer;

    private View topView;
    private ViewGroup offersLoadingContainer;
    private HintTextView offersLoadingText;
    private ProgressBar offersLoadingIndicator;
    private ViewPager offersViewSwitcher;
    private PageControl offersPageControl;
    private TextView offerName;
    private Button scanButton;
    private TextView scanAvailableAfter;

    private View bottomView;
    private WebView descriptionView;

    /**
     * Shop or shop network whose offers are shown; stays null only when onCreate has called
     * finish().
     */
    private OffersOwner entity;

    /**
     * Set by onOffersUpdateFailed and never cleared in this class, so afterwards refreshData shows
     * the cache or an error rather than loading again.
     */
    private boolean cannotLoadOffers;
    private Consts.Error loadingError;

    /**
     * One-shot request to jump to the page of specificOfferId, consumed by the first
     * fillOffersPageViews that builds pages.
     */
    private boolean shouldMoveToSpecificOffer;
    private int specificOfferId;

    /**
     * The swipe-up detector is reused by the WebView that replaces descriptionView after each
     * swipe up.
     */
    private GestureDetector swipeUpDetector;
    private View.OnTouchListener swipeUpListener;
    private BonusPageView bonusView;
    /**
     * Number of offer pages whose images have not loaded yet; the check-in page is marked ready
     * only when it reaches 0.
     */
    private int pagesToLoad;
    /**
     * Pager index of the check-in page; saved in the instance state so the page keeps its place
     * across recreation, and checked again against the current offer count on every fill.
     */
    private int randomCheckInPosition = RANDOM_POSITION_NOT_SET;

    /**
     * Order matters: all views and listeners are set up before the owner is resolved, and the page
     * margin and the one-time height fix are set last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers_list_activity);

        // Restores the check-in page position; fillOffersPageViews replaces it if it no longer
        // fits the offer count.
        if (savedInstanceState != null) {
            randomCheckInPosition = savedInstanceState.getInt("randomCheckInPosition");
        }

        rootView = (ViewGroup) findViewById(R.id.rootView);
        activityBar = (ActivityBar) rootView.findViewById(R.id.activityBar);
        // The map button shows the whole shop; it is hidden later by refreshTopBar when the owner
        // has no coordinates.
        mapButton = activityBar.addButton(R.drawable.open_map_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOnMap(null);
            }
        });
        // Shares the offer on the selected page; nothing happens on the check-in page, whose
        // getOffer is null.
        shareButton = activityBar.addButton(R.drawable.share_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Offer offer = null;
                OffersAdapter adapter = ((OffersAdapter) offersViewSwitcher.getAdapter());
                if (adapter != null)
                    offer = adapter.getOffer(offersViewSwitcher.getCurrentItem());
                if (offer != null)
                    onShareButtonClicked(offer);
            }
        });

        scrollContainer = (LockableScrollView) rootView.findViewById(R.id.scrollContainer);
        // The container cannot be scrolled by hand; it moves only through pageScroll in the swipe
        // handlers and in onOfferClicked.
        scrollContainer.setScrollingEnabled(false);

        topView = rootView.findViewById(R.id.topView);
        offersLoadingContainer = (ViewGroup) topView.findViewById(R.id.loadingContainer);
        offersLoadingIndicator = (ProgressBar) topView.findViewById(R.id.loadingIndicator);
        offersLoadingText = (HintTextView) topView.findViewById(R.id.loadingText);
        offersViewSwitcher = (ViewPager) topView.findViewById(R.id.contentContainer);
        offersPageControl = (PageControl) topView.findViewById(R.id.pageControl);
        offerName = (TextView) topView.findViewById(R.id.offerName);
        scanButton = (Button) topView.findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scan();
            }
        });
        scanAvailableAfter = (TextView) topView.findViewById(R.id.scanAvailableAfter);

        bottomView = rootView.findViewById(R.id.bottomView);
        descriptionView = (WebView) bottomView.findViewById(R.id.descriptionView);

        // Swiping up on the bottom page returns to the top page and refreshes its controls.
        swipeUpDetector = new GestureDetector(this, new SwipeListener(this) {
            @Override
            protected void onSwipeUp() {
                scrollContainer.pageScroll(View.FOCUS_UP);
                refreshTopInfo();
                // After 300 ms, once the scroll back has run, the details WebView is swapped for a
                // new empty one with the same layout params and the swipe listener, so earlier
                // offer details are dropped.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionView.getLayoutParams();
                        RelativeLayout descriptionViewContainer = (RelativeLayout) descriptionView.getParent();
                        descriptionViewContainer.removeAllViews();
                        descriptionView = new WebView(OffersListActivity.this);
                        descriptionView.setOnTouchListener(swipeUpListener);
                        descriptionViewContainer.addView(descriptionView, params);
                    }
                }, 300);
            }
        });
        // Shared by the bottom view and every details WebView; it returns whatever the detector
        // returns for the event.
        swipeUpListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeUpDetector.onTouchEvent(event);
            }
        };
        bottomView.setOnTouchListener(swipeUpListener);
        descriptionView.setOnTouchListener(swipeUpListener);

        // Swiping down anywhere on the top page opens the details of the selected offer; on the
        // check-in page the offer is null and onOfferClicked does nothing.
        final GestureDetector swipeDownDetector = new GestureDetector(OffersListActivity.this, new SwipeListener(this) {
            @Override
            protected void onSwipeDown() {
                Offer offer = null;
                OffersAdapter adapter = ((OffersAdapter) offersViewSwitcher.getAdapter());
                if (adapter != null)
                    offer = adapter.getOffer(offersViewSwitcher.getCurrentItem());
                onOfferClicked(offer);
            }
        });
        View.OnTouchListener swipeDownListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return swipeDownDetector.onTouchEvent(motionEvent);
            }
        };
        topView.setOnTouchListener(swipeDownListener);
        offersPageControl.setOnTouchListener(swipeDownListener);
        offersPageControl.setClickable(true);
        offerName.setOnTouchListener(swipeDownListener);
        offerName.setClickable(true);
        scanButton.setOnTouchListener(swipeDownListener);
        scanAvailableAfter.setOnTouchListener(swipeDownListener);
        scanAvailableAfter.setClickable(true);

        // Keeps the page dots and the top controls in step with the page the user lands on.
        offersViewSwitcher.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                offersPageControl.setSelectedPage(i);
                refreshTopInfo();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // With no current user, or an id that resolves to no owner, the activity finishes; with
        // neither id in the intent it throws, because the activity needs one of them.
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        if (currentUser != null) {
            UserDAO dao = currentUser.getDAO();
            String shopId = getIntent().getStringExtra(INTENT_PARAM_SHOP_ID);
            String networkId = getIntent().getStringExtra(INTENT_PARAM_NETWORK_ID);
            if (!TextUtils.isEmpty(shopId)) {
                entity = dao.getShop(shopId);
            } else if (!TextUtils.isEmpty(networkId)) {
                entity = dao.getShopNetwork(networkId);
            } else {
                throw new RuntimeException("You must provide either INTENT_PARAM_SHOP_ID or INTENT_PARAM_NETWORK_ID param.");
            }
            if (entity == null) {
                finish();
            }
        } else {
            finish();
        }

        // The -1 default never equals a real offer id only if offer ids are not -1; the jump is
        // done in fillOffersPageViews.
        if (getIntent().hasExtra(INTENT_PARAM_SPECIFIC_OFFER_ID)) {
            shouldMoveToSpecificOffer = true;
            specificOfferId = getIntent().getIntExtra(INTENT_PARAM_SPECIFIC_OFFER_ID, -1);
        }

        // A negative page margin pulls the neighbouring pages into view beside the 300 dp page set
        // in instantiateItem; if dptopx(260) gives 780 and dptopx(16) gives 48 on a 1080-pixel
        // screen, freeSpace is 300 and the margin is -(150 + 48) = -198.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int freeSpace = screenWidth - DIPConvertor.dptopx(260);
        offersViewSwitcher.setPageMargin(-(freeSpace / 2 + DIPConvertor.dptopx(16)));
        // Keeps two pages on each side attached, so neighbouring pages stay built.
        offersViewSwitcher.setOffscreenPageLimit(2);

        // Once the layout is measured, both the top and the bottom view get the scroll container's
        // height, so each fills one screen and pageScroll flips exactly between them.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
                topParams.height = scrollContainer.getHeight();
                LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) bottomView.getLayoutParams();
                bottomParams.height = scrollContainer.getHeight();
                rootView.requestLayout();

                // Removing the listener makes the height fix run on the first layout pass only.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * The listener added here is removed in onPause, so updates reach the activity only while it
     * is in the foreground; each resume rebuilds the pages and goes back to the top page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventLogger.logView(EventLogger.Event.SHOP, entity.getId());
        if (entity != null) {
            entity.addOnOffersUpdateListener(this);
            refreshTopBar();
            refreshData();
            refreshTopInfo();
            this.scrollContainer.scrollTo(0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown chain of the scan button while the activity is not visible.
        mainThreadHandler.removeCallbacks(updateScanButtonRunnable);
        if (entity != null) {
            entity.removeOnOffersUpdateListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("randomCheckInPosition", randomCheckInPosition);
    }

    /**
     * Sets the offer name, share button and scan controls for the selected page; any pending
     * countdown is cancelled first so only one chain of updateScanButtonRunnable runs.
     */
    private void refreshTopInfo() {
        mainThreadHandler.removeCallbacks(updateScanButtonRunnable);
        Offer offer = null;
        OffersAdapter adapter = ((OffersAdapter) offersViewSwitcher.getAdapter());
        if (adapter != null) {
            offer = adapter.getOffer(offersViewSwitcher.getCurrentItem());
        }
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        // Same test as in fillOffersPageViews, here with a null check on the user.
        boolean shouldInsertCheckinView = entity.getCheckInBonus() > 0 && currentUser != null && currentUser.getRemainingCheckinsCount() > 0;
        // Nothing to show: no offers and no check-in page, so every control on the top page is
        // cleared.
        if (entity.getOffers().size() == 0 && !shouldInsertCheckinView) {
            offerName.setText("");
            scanButton.setVisibility(View.GONE);
            scanAvailableAfter.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else if (offer == null) {
            offerName.setText(R.string.shop_points_for_checkin);
            scanButton.setVisibility(View.GONE);
            scanAvailableAfter.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
            offerName.setText(offer.getName());
            // Scan offers show either the scan button or a countdown, decided by the runnable;
            // other offers hide both.
            if (offer instanceof ScanOffer) {
                mainThreadHandler.post(updateScanButtonRunnable);
            } else {
                scanButton.setVisibility(View.GONE);
                scanAvailableAfter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the title to the owner's name and shows the map button only when the owner has
     * coordinates.
     */
    private void refreshTopBar() {
        activityBar.setTitle(entity.getName());
        if (entity.getCoordinates() == null) {
            mapButton.setVisibility(View.GONE);
        } else {
            mapButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses what the top page shows, in this order: offline, earlier load failure, load in
     * progress, stale offers, fresh offers; every branch with an offer cache shows the cached
     * offers instead of a message.
     */
    private void refreshData() {
        boolean isOnline = InternetConnection.isConnectionActive(this);
        if (!isOnline) {
            // The flag kept on the owner limits the offline cache notice to one showing per owner,
            // not per screen.
            if (entity.hasOffersCache()) {
                if (!entity.wasCacheNotificationDisplayed()) {
                    entity.setCacheNotificationWasDisplayed(true);
                    MessageBox.show(R.string.ALERT_TITLE_USE_CACHE, Icon.WIFI);
                }
                setDataContainerVisible(true);
                fillOffersPageViews();
            } else {
                setDataContainerVisible(false);
                offersLoadingIndicator.setVisibility(View.GONE);
                setDataLoadingMessage(R.string.SHOP_OFFERS_NOT_LOADED, R.string.NO_INTERNET_CONNECTION_HINT);
            }
        } else if (cannotLoadOffers) {
            if (entity.hasOffersCache()) {
                setDataContainerVisible(true);
                fillOffersPageViews();
            } else {
                setDataContainerVisible(false);
                offersLoadingIndicator.setVisibility(View.GONE);
                if (loadingError == Consts.Error.SERVER_ON_MAINTAINCE) {
                    setDataLoadingMessage(R.string.SERVER_ON_MAINTANCE, R.string.SERVER_ON_MAINTANCE_HINT);
                } else {
                    setDataLoadingMessage(R.string.UNKNOWN_ERROR, R.string.UNKNOWN_ERROR_HINT);
                }
            }
        } else if (entity.isLoadingOffers()) {
            if (entity.hasOffersCache()) {
                setDataContainerVisible(true);
                fillOffersPageViews();
            } else {
                setDataContainerVisible(false);
                offersLoadingIndicator.setVisibility(View.VISIBLE);
                setDataLoadingMessage(R.string.loading_dotdotdot, 0);
            }
        } else if (entity.offersNeedsUpdate()) {
            entity.updateOffers();
        } else {
            setDataContainerVisible(true);
            fillOffersPageViews();
        }
    }

    /**
     * Switches between the pager with its dots and the loading container; hiding uses INVISIBLE so
     * the pager keeps its place in the layout, and showing the container also turns the spinner
     * on, which callers switch off for pure messages.
     */
    private void setDataContainerVisible(boolean visible) {
        if (visible) {
            offersViewSwitcher.setVisibility(View.VISIBLE);
            offersPageControl.setVisibility(View.VISIBLE);
            offersLoadingContainer.setVisibility(View.GONE);
        } else {
            offersViewSwitcher.setVisibility(View.INVISIBLE);
            offersPageControl.setVisibility(View.INVISIBLE);
            offersLoadingContainer.setVisibility(View.VISIBLE);
            offersLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A bottom resource of 0 is passed when there is no hint line.
     */
    private void setDataLoadingMessage(int topTextRes, int bottomTextRes) {
        offersLoadingText.setTopText(topTextRes);
        offersLoadingText.setBottomText(bottomTextRes);
    }

    /**
     * Rebuilds every page from the owner's current offers, adds the check-in page when a bonus and
     * remaining check-ins exist, and keeps the selected page where it can.
     */
    private void fillOffersPageViews() {
        User currentUser = AuthorizationManager.getInstance().getCurrentUser();
        final boolean shouldInsertCheckinView = entity.getCheckInBonus() > 0 && currentUser.getRemainingCheckinsCount() > 0;
        // Each offer page waits for one image, so the outstanding image count starts at the number
        // of offers.
        pagesToLoad = entity.getOffers().size();
        int currentSelectedPage = offersPageControl.getSelectedPage();
        int pagesCount = pagesToLoad;
        if (shouldInsertCheckinView) {
            // The check-in page may go from the middle up to the end: with 5 offers the lowest
            // index is (5 + 1) / 2 = 3, and with none it is 0.
            int possibleBonusPositionCorner = pagesToLoad > 0 ? (pagesToLoad + 1) / 2 : 0;
            if (randomCheckInPosition == RANDOM_POSITION_NOT_SET
                    || randomCheckInPosition >= pagesToLoad + 1
                    || randomCheckInPosition < possibleBonusPositionCorner) { // check-in page goes to a random position in the second half
                // A new position is drawn only when none is set or the old one is out of range.
                // With 5 offers it is 3 + (random % 3), so index 3, 4 or 5 of 6 pages; with 0 or 1
                // offers it is just the lowest index, 0 or 1, which puts the check-in page last.
                randomCheckInPosition = pagesToLoad <= possibleBonusPositionCorner ? possibleBonusPositionCorner :
                        possibleBonusPositionCorner
                                + (int) Math.round(Math.random() * 1000) % (pagesToLoad + 1 - possibleBonusPositionCorner);
            }
            // The check-in page adds one page to the offer count.
            pagesCount++;
        } else {
            randomCheckInPosition = RANDOM_POSITION_NOT_SET;
        }
        // Clamps the old selection when pages were removed: a selection of 6 with 4 pages becomes
        // 3.
        if (currentSelectedPage != 0 && currentSelectedPage >= pagesCount) {
            currentSelectedPage = pagesCount - 1;
        }
        offersPageControl.setPagesCount(pagesCount);

        // A new adapter is built on every call, so pages from earlier fills are dropped when it is
        // set.
        OffersAdapter adapter = new OffersAdapter();
        if (pagesCount == 0) {
            setDataContainerVisible(false);
            offersLoadingIndicator.setVisibility(View.GONE);
            setDataLoadingMessage(R.string.SHOP_HAS_NO_OFFERS, 0);
            refreshTopInfo();
        } else {
            for (int i = 0; i < pagesCount; i++) {
                if (i == randomCheckInPosition) {
                    // bonusView keeps the last check-in page built, for the ready flag and for the
                    // points animation.
                    bonusView = (BonusPageView) LayoutInflater.from(this).inflate(R.layout.bonus_page_view, offersViewSwitcher, false);
                    bonusView.setBonus(entity.getCheckInBonus());
                    bonusView.setOnBonusClickedListener(new BonusPageView.OnBonusClickedListener() {
                        @Override
                        public void onBonusClicked(BonusPageView view) {
                            // The balance is read before check-in so the animation starts from the
                            // old points and adds the bonus.
                            int balance = AuthorizationManager.getInstance().getCurrentUser().getPoints();
                            int recievedBonus = checkin();
                            if (recievedBonus > 0) {
                                showAddPointsAnimation(bonusView.getGiftButton(),
                                        balance, recievedBonus,
                                        AddPointsActivity.AddPointsReason.FOR_CHECKIN, entity);
                            }
                            // checkin() may have rebuilt the pages already when the bonus was used
                            // or denied; invalidate redraws the pager either way.
                            offersViewSwitcher.invalidate();
                        }
                    });
                    adapter.addView(bonusView);
                } else {
                    final OfferPageView view = (OfferPageView) LayoutInflater.from(this).inflate(R.layout.offer_page_view, offersViewSwitcher, false);
                    view.setOnOfferImageLoadedListener(this);
                    // Offer pages after the check-in page are shifted by one: with the check-in
                    // page at 2, page 3 shows offer 2 and page 5 shows offer 4.
                    view.setOffer(entity.getOffers().get(i > randomCheckInPosition && randomCheckInPosition != RANDOM_POSITION_NOT_SET ? i - 1 : i));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Offer offer = view.getOffer();
                            // Clicks on a page whose image is still loading are ignored.
                            if (view.isLoaded()) {
                                onOfferClicked(offer);
                            }
                        }
                    });
                    adapter.addView(view);
                }
            }
            // With no offers there are no images to wait for, so the check-in page is made ready
            // at once; otherwise onImageLoaded does it.
            if (bonusView != null) {
                if (pagesToLoad == 0) {
                    bonusView.setReady(true);
                }
            }
            // Setting the adapter before the current item lets the page index apply to the new
            // pages; false skips the scroll animation.
            offersViewSwitcher.setAdapter(adapter);
            offersPageControl.setSelectedPage(currentSelectedPage);
            offersViewSwitcher.setCurrentItem(currentSelectedPage, false);
            rootView.invalidate();

            // Maps the wanted offer index to its page: offers at or after the check-in page move
            // up by one, so with the check-in page at 2, offer 3 is page 4 and offer 2 is page 3.
            if (shouldMoveToSpecificOffer) {
                shouldMoveToSpecificOffer = false;
                for (int i = 0; i < entity.getOffers().size(); i++) {
                    Offer offer = entity.getOffers().get(i);
                    if (offer.getId() == specificOfferId) {
                        if (randomCheckInPosition != RANDOM_POSITION_NOT_SET && i >= randomCheckInPosition) {
                            i++;
                        }
                        offersViewSwitcher.setCurrentItem(i);
                        offersPageControl.setSelectedPage(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Once the points animation ends, the pages are rebuilt so the check-in page follows the
     * user's current check-ins.
     */
    @Override
    public void onAddPointsFinished() {
        super.onAddPointsFinished();
        refreshData();
    }

    /**
     * Called by each offer page when its image arrives; when the count hits 0 the check-in page
     * becomes ready.
     */
    @Override
    public void onImageLoaded() {
        pagesToLoad--;
        if (bonusView != null) {
            if (pagesToLoad == 0) {
                bonusView.setReady(true);
            }
        }
        topView.invalidate();
    }

    /**
     * An update just started, so refreshData shows the loading state or the cache.
     */
    @Override
    public void onOffersUpdateStarted(OffersOwner shop) {
        refreshData();
    }

    /**
     * Fresh offers arrived: rebuild the pages, then update the controls for the selected page.
     */
    @Override
    public void onOffersUpdated(OffersOwner shop) {
        refreshData();
        refreshTopInfo();
    }

    /**
     * A failed update keeps the error kind so refreshData can choose the maintenance or the
     * generic message.
     */
    @Override
    public void onOffersUpdateFailed(OffersOwner shop, Consts.Error error, String message) {
        // The failure flag is set first, so refreshData shows the error instead of asking again.
        if (!cannotLoadOffers) {
        }
        cannotLoadOffers = true;
        loadingError = error;
        refreshData();
    }

    /**
     * Fills the bottom WebView with the offer details inside an HTML template from assets and
     * scrolls to that page; offers without details, and a null offer, do nothing.
     */
    private void onOfferClicked(Offer offer) {
        if (offer != null) {
            EventLogger.logView(EventLogger.Event.SCAN_PRODUCT_DETAILS, Integer.toString(offer.getId()));
            if (!TextUtils.isEmpty(offer.getDetails())) {
                try {
                    // The details replace the placeholder in the template; the asset base URL lets
                    // the page load other files from assets by relative path.
                    String html = InputStreamUtils.toString(getAssets().open("offer_details.html"));
                    html = html.replace("?OFFER_BODY_HERE?", offer.getDetails());
                    descriptionView.loadDataWithBaseURL("file:///android_asset/",
                            html, "text/html", "UTF-8", null);
                    // Moves to the bottom page, the only way the details page is reached.
                    scrollContainer.pageScroll(View.FOCUS_DOWN);
                } catch (Exception e) {
                    // If the template cannot be read or loaded, the details view is hidden instead
                    // of showing a blank page.
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the map with this owner's id as the only entry and details turned off.
     */
    public void showOnMap(View v) {
        EventLogger.logEvent(EventLogger.Event.SHOP_MAP, entity.getId());
        Intent mapIntent = new Intent(this, MapActivity.class);
        ArrayList<String> ids = new ArrayList<String>(1);
        ids.add(entity.getId());
        mapIntent.putExtra("shops_to_display", ids);
        mapIntent.putExtra("disallow_details", true);
        startActivity(mapIntent);
    }

    /**
     * Returns the points won: the owner's check-in bonus, or 0 when the bonus is 0 (already used)
     * or -1 (denied), in which case a message is shown and the pages are rebuilt.
     */
    private int checkin() {
        int res = entity.getCheckInBonus();
        if (res == 0) {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(null)
                    .setMessage(R.string.ALERT_TITLE_API_ERROR_BONUS_ALREADY_USED)
                    .setPositiveButton(R.string.ok, null)
                    .setIcon(Icon.EXCLAMATION);
            builder.create().show();
            res = 0;
            fillOffersPageViews();
        } else if (res == -1) {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(null)
                    .setMessage(R.string.ALERT_TITLE_API_ERROR_BONUS_DENIED)
                    .setPositiveButton(R.string.ok, null)
                    .setIcon(Icon.EXCLAMATION);
            builder.create().show();
            res = 0;
            fillOffersPageViews();
        } else {
            // Only a positive bonus records the check-in; the caller then runs the points
            // animation with the returned value.
            EventLogger.logEvent(EventLogger.Event.SHOP_CHECKIN, entity.getId());
            BonusManager.getInstance().checkIn(entity);
        }
        return res;
    }

    /**
     * Holds prebuilt page views in pager order; each page object is its own view, and pages are
     * added and removed from the container as the pager asks.
     */
    private class OffersAdapter extends PagerAdapter {
        private LinkedList<View> views = new LinkedList<View>();

        public void addView(View v) {
            views.add(v);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is 300 dp wide and as tall as the pager, which the negative page margin
            // set in onCreate depends on.
            container.addView(views.get(position), DIPConvertor.dptopx(300), ViewGroup.LayoutParams.MATCH_PARENT);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Returns the offer of an offer page, or null for the check-in page; the index must be
         * within the page count.
         */
        public Offer getOffer(int index) {
            View v = views.get(index);
            return v instanceof OfferPageView ? ((OfferPageView) v).getOffer() : null;
        }
    }

    /**
     * Asks the user for a sharing service and builds the message for it; each service type picks
     * its own format.
     */
    public void onShareButtonClicked(final Offer offer) {
        EventLogger.logEvent(EventLogger.Event.SHARE_PRODUCT);
        ShareUtils.share(this, R.string.ACTION_SHEET_TITLE_POST_OFFER, true, true, new ShareUtils.ShareDataProvider() {
            @ Override
            public SocialServiceManager.SocialMessage getSocialMessage(SocialServiceType type) {
                String format;
                switch (type) {
                    case FACEBOOK:
                        EventLogger.logEvent(EventLogger.Event.SHARE_PRODUCT_FB);
                        format = getString(R.string.SHARE_OFFER_TO_FB_s_s_s);
                        break;
                    case VKONTAKTE:
                        EventLogger.logEvent(EventLogger.Event.SHARE_PRODUCT_VK);
                        format = getString(R.string.SHARE_OFFER_TO_VK_s_s_s);
                        break;
                    case EMAIL:
                        EventLogger.logEvent(EventLogger.Event.SHARE_PRODUCT_MAIL);
                        format = getString(R.string.SHARE_OFFER_TO_EMAIL_s_s_s);
                        break;
                    case EXTERNAL_APP:
                        format = getString(R.string.SHARE_OFFER_TO_EXTERNAL_s_s_s);
                        break;
                    default:
                        throw new RuntimeException("Unknown social type: " + type);
                }
                // Every format takes three strings in this order: offer name, owner name, offer
                // summary, with nulls turned into empty strings.
                String message = String.format(format,
                        offer.getName() == null ? "" : offer.getName(),
                        entity.getName() == null ? "" : entity.getName(),
                        offer.getSummary() == null ? "" : offer.getSummary());
                String link = "http://rewards.example";
                return new SocialServiceManager.SocialMessage(message, link);
            }
        });
    }

    /**
     * Starts the barcode scanner for the selected scan offer when its bonus is neither -1 nor 0;
     * other pages and offers do nothing.
     */
    private void scan() {
        Offer offer = null;
        OffersAdapter adapter = ((OffersAdapter) offersViewSwitcher.getAdapter());
        if (adapter != null) {
            offer = adapter.getOffer(offersViewSwitcher.getCurrentItem());
        }
        if (offer != null && offer instanceof ScanOffer) {
            ScanOffer scanOffer = (ScanOffer) offer;
            EventLogger.logEvent(EventLogger.Event.SCAN_PRODUCT, Integer.toString(offer.getId()));
            if (scanOffer.getBonus() != -1 && scanOffer.getBonus() != 0) {
                final Class<? extends Activity> captureActivityClass;
                // API levels above 7 get the portrait scanner, older ones the landscape scanner.
                if (Build.VERSION.SDK_INT > 7) {
                    captureActivityClass = CaptureActivityPortrait.class;
                } else {
                    captureActivityClass = CaptureActivityLandscape.class;
                }
                Intent i = new Intent(this, captureActivityClass);
                i.setAction("com.google.zxing.client.android.SCAN");
                // The scanner is limited to six formats, passed as a comma-separated list of their
                // names.
                String supportedFormats = String.format("%s,%s,%s,%s,%s,%s",
                        BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.UPC_EAN_EXTENSION,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.QR_CODE);
                i.putExtra("SCAN_FORMATS", supportedFormats);
                i.putExtra("PROMPT_MESSAGE", scanOffer.getName());
                // The offer id, owner id and owner type travel with the scan so the result can be
                // tied to this offer; the request code is 0.
                i.putExtra("offer_id", offer.getId());
                i.putExtra("owner_id", entity.getId());
                i.putExtra("owner_type", entity.getType());
                startActivityForResult(i, 0);
            }
        }
    }

    /**
     * Shows the scan button when the selected scan offer can be scanned, or else a countdown that
     * reposts itself every 500 ms until scanning opens or the callbacks are removed.
     */
    private Runnable updateScanButtonRunnable = new Runnable() {
        @Override
        public void run() {
            Offer offer = null;
            OffersAdapter adapter = ((OffersAdapter) offersViewSwitcher.getAdapter());
            if (adapter != null) {
                offer = adapter.getOffer(offersViewSwitcher.getCurrentItem());
            }
            if (offer != null && offer instanceof ScanOffer) {
                ScanOffer scanOffer = (ScanOffer) offer;
                if (scanOffer.isScanAvailable()) {
                    scanButton.setVisibility(View.VISIBLE);
                    scanAvailableAfter.setVisibility(View.GONE);
                } else {
                    scanButton.setVisibility(View.GONE);
                    scanAvailableAfter.setVisibility(View.VISIBLE);
                    // Milliseconds left become whole seconds, floored at 0: 3725 seconds gives 1
                    // hour, leaving 125, then 2 minutes and 5 seconds.
                    long timeleft = Math.max(0, scanOffer.getNextScanDate() - new Date().getTime()) / 1000;
                    int hoursLeft = (int) (timeleft / 3600);
                    timeleft -= hoursLeft * 3600;
                    int minutesLeft = (int) (timeleft / 60);
                    int secondsLeft = (int) (timeleft - minutesLeft * 60);
                    String availableIn = String.format(getString(R.string.NEXT_SCAN_AVAILABLE_IN), hoursLeft, minutesLeft, secondsLeft);
                    scanAvailableAfter.setText(availableIn);
                    // Reposts itself so the countdown ticks; refreshTopInfo and onPause remove
                    // this runnable to stop the chain.
                    mainThreadHandler.postDelayed(updateScanButtonRunnable, 500);
                }
            }
        }
    };

}
