/*
 * Caches one user's shops, malls, shop networks, offers, showcases, rewards, notifications and
 * statistics, both in memory and in a per-user SQLite file, and refreshes them from the server.
 * The constructor reads stored state back through the inner Database helper. A refresh sets an
 * in-progress flag, tells listeners it started and calls a Server method. On success the callback
 * parses the JSON, replaces fields, writes them through Database and notifies listeners; a parse
 * error is sent to the same failure callback as a network error. The Updatable subclasses follow
 * this pattern for list data, some keyed to the device location, while scalars such as timestamps
 * and id lists sit in a key-value table.
 */
package com.tellazo.shoppoints.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.maps.GeoPoint;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.model.OffersOwner.OffersOwnerType;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Consts.Error;
import com.tellazo.shoppoints.model.server.Consts.Method;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.model.server.Server.ServerListener;
import com.tellazo.utils.Geo;
import com.tellazo.utils.Locator;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.Serializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDAO
{
	/**
	 * These thresholds are compared against "now minus the matching last-update time" in the
	 * is...UpdateNeeded checks. 1000 * 60 * 10 is 600,000 ms. A last-update time of 0 (never
	 * loaded) makes the difference exceed any of them, so a first update is always reported as
	 * needed while none is running.
	 */
	private final static long NOTIFICATIONS_UPDATE_INTERVAL_MS = 1000 * 60 * 10; // 10 min
    private final static long STATISTICS_UPDATE_INTERVAL_MS    = 1000 * 60 * 10; // 10 min
    private final static long NETWORKS_UPDATE_INTERVAL_MS      = 1000 * 60 * 10; // 10 min
    /**
     * Same 300,000 ms as PurchasedRewards.UPDATE_INTERVAL_MS; isPurchasedRewardsUpdateNeeded uses
     * this one and PurchasedRewards.isUpdateNeeded uses the inner one.
     */
    private final static long PURCHASED_REWARDS_UPDATE_INTERVAL_MS = 1000 * 60 * 5; // 5 min

    /**
     * The file name depends on owner's user id, so the constructor must assign owner before
     * creating this helper.
     */
    private Database database;

    /**
     * Passed as the requesting user to every Server call made from this class and its inner
     * Updatable classes.
     */
    private User owner;

	/**
	 * In-memory registries keyed by id, filled through addShop, addMall, addShopNetwork and
	 * addOffer. Lookups return null on a miss, except getShopNetwork, which falls back to a
	 * database read.
	 */
	private Map<String, Shop> shops = new HashMap<String, Shop>(128);
	private Map<String, Mall> malls = new HashMap<String, Mall>(32);
	private Map<String, ShopNetwork> networks = new HashMap<String, ShopNetwork>(32);
	/**
	 * Keyed by the int offer id; getShowcase and getFavoriteShowcase resolve stored offer ids only
	 * through this map.
	 */
	private SparseArray<Offer> offers = new SparseArray<Offer>();

	/**
	 * Restored from the close_shops table by tag ("close" and "favorite") and written back by
	 * PlacesList.update through savePlacesList.
	 */
	private PlacesList closeShopsList;
	private PlacesList favoriteShopsList;

    /**
     * Created at field initialisation so the restore methods called from the constructor can fill
     * their items and timestamps directly.
     */
    private Showcase showcase = new Showcase();
    private FavoritesShowcase favoritesShowcase = new FavoritesShowcase();
    private PurchasedRewards purchasedRewards = new PurchasedRewards();

    /**
     * Notified by PurchasedRewards.update alongside that Updatable's own observer listeners.
     */
    private LinkedList<PurchasedRewardsListener> purchasedRewardsListeners = new LinkedList<PurchasedRewardsListener>();

    private List<Notification> notificationsList = new LinkedList<Notification>();
    /**
     * 0 means notifications were never loaded or fetched; hasNotificationsData tests for this.
     */
    private long notificationsLastUpdate;
    /**
     * Cached unread count, recomputed from the read flags after restore, update and
     * setNotificationRead; setUnreadNotificationsCount can override it until the next recount.
     */
    private int notificationsCount;
    /**
     * Id of the newest received notification; it is sent with each notifications request and
     * persisted in the notifications_list row.
     */
    private String lastNotificationId;
    /**
     * Guards updateNotifications against overlapping requests; it is cleared in both server
     * callbacks.
     */
    private boolean notificationsUpdateInProgress;
    /**
     * Kept only in memory, so a newly constructed DAO starts with it false.
     */
    private boolean notificationsOfflineWarningShown;
    private LinkedList<NotificationsListener> notificationsListeners = new LinkedList<UserDAO.NotificationsListener>();

    private long statisticsLastUpdate;
    /**
     * Both stay null until restored from the statistics table or fetched; hasStatisticsData checks
     * only totalStatistics.
     */
    private Statistics todayStatistics;
    private Statistics totalStatistics;
    private int rewardsCount;
    private boolean statisticsUpdateInProgress;
    private LinkedList<StatisticsListener> statisticsListeners = new LinkedList<UserDAO.StatisticsListener>();

    private long networksLastUpdate;
    private boolean networksUpdateInProgress;
    /**
     * Null until a stored id list is restored or a server response is parsed; getAllShopNetworks
     * needs it non-null.
     */
    private ArrayList<ShopNetwork> allNetworks;
    private LinkedList<NetworksListener> networksListeners = new LinkedList<UserDAO.NetworksListener>();

    /**
     * Static, so it is shared by every UserDAO instance. restoreRewards replaces it on each
     * construction, which means the most recently constructed DAO owns it.
     */
    private static RewardsGroup topGroup;

    /**
     * Restores this user's cached state. The whole restore sequence shares one try block: if one
     * step throws, for example on an unparsable stored number, the later steps are skipped and
     * their fields keep their initial values, while earlier steps keep what they loaded.
     */
    UserDAO(User user)
    {
        // Must come before the Database constructor, which reads owner.getUserId() to name the
        // file.
        this.owner = user;
        this.database = new Database();

		database.getAllOffers();
		database.getAllShops();
		database.getAllShopNetworks();

		try
		{
			restorePlaces();
			restoreShowcase();
			restoreFavoritesShowcase();
			restoreRewards();
			restorePurchasedRewards();
			restoreNotifications();
            restoreStatistics();
            restoreNetworks();
		}
		catch (Exception ex)
		{
			// Keep whatever could be restored
		}
	}

	public User getOwner()
	{
		return owner;
	}

	/**
	 * Returns null for an id that was never added; SparseArray.get does not throw on a miss.
	 */
	Offer getOffer(int id)
	{
		return offers.get(id);
	}

	void addOffer(Offer offer)
	{
		offers.put(offer.getId(), offer);
	}

	/**
	 * Wraps one offer in a list so it goes through the same batched insert-or-replace transaction
	 * as resaveOffers.
	 */
	void resaveOffer(Offer offer)
	{
		List<Offer> offers = new ArrayList<Offer>(1);
		offers.add(offer);
		database.saveOffers(offers);
	}

	void resaveOffers(List<Offer> offers)
	{
		database.saveOffers(offers);
	}

	public Shop getShop(String id)
	{
		return shops.get(id);
	}

	/**
	 * Returns a fresh list, so callers can reorder or trim it without touching the map; the Shop
	 * objects themselves are shared.
	 */
	public List<Shop> getAllShops()
	{
		return new ArrayList<Shop>(shops.values());
	}

	/**
	 * Linear scan over the cached shops only. If several shops report the beacon, the first in
	 * HashMap iteration order wins, and that order is unspecified; null means no cached shop has
	 * it.
	 */
	public Shop getShopForBeacon(int beaconId)
	{
		for (Shop shop: shops.values())
		{
			if (shop.hasBeacon(beaconId))
			{
				return shop;
			}
		}

		return null;
	}

	void addShop(Shop shop)
	{
		shops.put(shop.getId(), shop);
	}

	public Mall getMall(String id)
	{
		return malls.get(id);
	}

	public List<Mall> getAllMalls()
	{
		return new ArrayList<Mall>(malls.values());
	}

	void addMall(Mall mall)
	{
		malls.put(mall.getId(), mall);
	}

	/**
	 * On a cache miss the network is read from the database. The result is not put into the map,
	 * so each later miss for the same id queries the database again; null when neither source has
	 * it.
	 */
	public ShopNetwork getShopNetwork(String id)
	{
        ShopNetwork network = networks.get(id);

        if (network == null)
        {
        	network = database.getShopNetwork(id);
        }

		return network;
	}

	void addShopNetwork(ShopNetwork network)
	{
		networks.put(network.getId(), network);
	}

	void resaveMall(Mall mall)
	{
		List<Mall> malls = new ArrayList<Mall>();
		malls.add(mall);

		database.saveMalls(malls);
	}

	public void resaveShops(List<Shop> shops)
	{
		database.saveShops(shops);
	}

	/**
	 * Passes a null database so saveShopNetworks opens its own connection and closes it
	 * afterwards.
	 */
	public void resaveShopNetworks(List<ShopNetwork> networks)
	{
		database.saveShopNetworks(null, networks);
	}

	/**
	 * Dispatches on the runtime type to the matching single-row save. An OffersOwner that is
	 * neither a Shop nor a ShopNetwork throws a RuntimeException with no message.
	 */
	public void resaveOffersOwner(OffersOwner offersOwner)
	{
		if (offersOwner instanceof Shop)
		{
			List<Shop> shops = new ArrayList<Shop>();
			shops.add((Shop)offersOwner);
			database.saveShops(shops);
		}
		else if (offersOwner instanceof ShopNetwork)
		{
			List<ShopNetwork> networks = new ArrayList<ShopNetwork>();
			networks.add((ShopNetwork)offersOwner);
			database.saveShopNetworks(null, networks);
		}
		else
		{
			throw new RuntimeException();
		}
	}

	/**
	 * SHOP resolves from the in-memory map only, while SHOP_NETWORK can also reach the database
	 * through getShopNetwork; any other type throws. Either branch can return null.
	 */
	public OffersOwner getOfferOwner(OffersOwnerType type, String id)
	{
		OffersOwner ret;

		if (type == OffersOwnerType.SHOP)
		{
			ret = getShop(id);
		}
		else if (type == OffersOwnerType.SHOP_NETWORK)
		{
			ret = getShopNetwork(id);
		}
		else
		{
			throw new RuntimeException("Unknown type: " + type);
		}

		return ret;
	}

	/**
	 * If either read throws, both lists are replaced with empty ones, so a successfully read close
	 * list is discarded when the favorite list fails.
	 */
	private void restorePlaces()
	{
		try
		{
			// The tag is the row key in close_shops. savePlacesList writes with the list's own
			// tag, so these strings must match the ones used in the fallback below or the stored
			// row is never found again.
			closeShopsList = database.getPlacesList("close", Method.GET_SHOPS);
			favoriteShopsList = database.getPlacesList("favorite", Method.GET_FAVORITE_SHOPS);
		}
		catch (Exception ex)
		{
			// Restoring data failed
			closeShopsList = new PlacesList("close", Method.GET_SHOPS);
			favoriteShopsList = new PlacesList("favorite", Method.GET_FAVORITE_SHOPS);
		}
	}

	public PlacesList getCloseShopsList()
	{
		return closeShopsList;
	}

	public PlacesList getFavoriteShopsList()
	{
		return favoriteShopsList;
	}

    /**
     * Rebuilds the showcase from the rows written by saveShowcase plus three values written by
     * Showcase.update. lastUpdate keeps its initial value when the key is missing, and the center
     * is set only when both coordinates were stored. A malformed number throws and ends the
     * constructor's restore sequence.
     */
    private void restoreShowcase()
    {
        showcase.items = new ArrayList<ShowcaseItem>(database.getShowcase(this));

        String lastUpdate = database.getValue("showcase_last_update");

        if (lastUpdate != null)
        {
            showcase.lastUpdate = Long.parseLong(lastUpdate);
        }

        String latE6 = database.getValue("showcase_lat_e6");
        String lonE6 = database.getValue("showcase_lon_e6");

        if (latE6 != null && lonE6 != null)
        {
            // The coordinates were saved as integer strings produced by Geo.dblToE6, so they parse
            // straight back into GeoPoint's integer E6 arguments.
            showcase.centerLocation = new GeoPoint(Integer.parseInt(latE6), Integer.parseInt(lonE6));
        }
    }

    /**
     * Same as restoreShowcase, without a location: items come from the favorites_showcase rows and
     * lastUpdate comes from its key.
     */
    private void restoreFavoritesShowcase()
    {
        favoritesShowcase.items = new ArrayList<ShowcaseItem>(database.getFavoriteShowcase(this));

        String str = database.getValue("favorites_showcase_last_update");

        if (str != null)
        {
            favoritesShowcase.lastUpdate = Long.parseLong(str);
        }
    }

	public Showcase getShowcase()
	{
		return showcase;
	}

	public FavoritesShowcase getFavoritesShowcase()
	{
		return favoritesShowcase;
	}

    /**
     * Replaces the shared static group with an empty one linked to this DAO; nothing is read from
     * the rewards table here.
     */
    private void restoreRewards()
    {
        topGroup = new RewardsGroup();
        topGroup.setDao(this);
    }

    public RewardsGroup getTopRewardsGroup()
    {
        return topGroup;
    }

    /**
     * Stored with itemId in the group_id primary-key column, so saving the same id again replaces
     * the earlier row.
     */
    void saveRewards(String itemId, RewardsList rewards)
    {
        database.saveRewards(itemId, rewards);
    }

    /**
     * Returns null when nothing has been saved for this group id.
     */
    RewardsList getSavedRewards(String groupId)
    {
        return database.getRewards(groupId);
    }

    /**
     * An empty purchased_rewards table restores with date 0, which reads as "no data"; any later
     * successful update or setPurchasedRewardsNeedsUpdate makes it non-zero.
     */
    public boolean hasPurchasedRewardsData()
    {
        return purchasedRewards.getLastUpdateDate() != 0;
    }

    /**
     * Appends the stored rewards to the items list. The blob is written by PurchasedRewards.update
     * from PurchasedReward objects, which is what makes the downcast hold for data this class
     * stored.
     */
    private void restorePurchasedRewards()
    {
        RewardsList list = database.getPurchasedRewards();
        purchasedRewards.lastUpdate = list.updateDate;

        for (RewardItem r: list.rewards)
        {
            purchasedRewards.items.add((PurchasedReward)r);
        }
    }

	public boolean isPurchasedRewardsUpdateInProgress()
	{
		return purchasedRewards.isUpdateInProgress();
	}

    /**
     * Example: while idle with lastUpdate 0, now - 0 is far above 300,000 ms, so this returns
     * true; the same check 2 minutes after an update gives 120,000 and returns false.
     */
    public boolean isPurchasedRewardsUpdateNeeded()
    {
        return !purchasedRewards.isUpdateInProgress() &&
                (new Date().getTime() - purchasedRewards.lastUpdate > PURCHASED_REWARDS_UPDATE_INTERVAL_MS);
    }

    public long getPurchasedRewardsLastUpdateDate()
    {
        return purchasedRewards.getLastUpdateDate();
    }

    /**
     * Setting 1 instead of 0 keeps hasPurchasedRewardsData true, so cached items still count as
     * data, while now - 1 far exceeds 300,000 ms, so isPurchasedRewardsUpdateNeeded returns true
     * unless an update is running.
     */
    void setPurchasedRewardsNeedsUpdate()
    {
        purchasedRewards.lastUpdate = 1;
    }

    public void addPurchasedRewardsListener(PurchasedRewardsListener listener)
    {
        purchasedRewardsListeners.add(listener);
    }

    public void removePurchasedRewardsListener(PurchasedRewardsListener listener)
    {
        purchasedRewardsListeners.remove(listener);
    }

    public boolean wasCacheNotificationDisplayed()
    {
        return notificationsOfflineWarningShown;
    }

    public void setCacheNotificationDisplayed()
    {
        notificationsOfflineWarningShown = true;
    }

    public boolean hasNotificationsData()
    {
        return notificationsLastUpdate != 0;
    }

    /**
     * Clears before adding so a repeated restore does not duplicate entries, then derives the
     * unread count from the stored read flags.
     */
    private void restoreNotifications()
    {
        NotificationsList notifications = database.getNotifications();
        notificationsLastUpdate = notifications.updateDate;
        lastNotificationId = notifications.lastRecievedNotification;
        notificationsList.clear();
        notificationsList.addAll(notifications.notifications);
        notificationsCount = calculateUnreadNotificationsCount();
    }

    /**
     * Counts the entries whose isRead() is false. Example: three notifications with one marked
     * read give 2; an empty list gives 0.
     */
    private int calculateUnreadNotificationsCount()
    {
        int count = 0;

        for (Notification notification: notificationsList)
        {
        	if (!notification.isRead())
        	{
        		++count;
        	}
        }

        return count;
    }

    public boolean isNotificationsUpdateInProgress()
    {
        return notificationsUpdateInProgress;
    }

    /**
     * Example: while idle, a list fetched 11 minutes ago gives 660,000 ms, which is above 600,000,
     * so this returns true; with lastUpdate 0 it is true as well.
     */
    public boolean isNotificationsUpdateNeeded()
    {
        return !notificationsUpdateInProgress &&
                (new Date().getTime() - notificationsLastUpdate > NOTIFICATIONS_UPDATE_INTERVAL_MS);
    }

    public long getNotificationsLastUpdateDate()
    {
        return notificationsLastUpdate;
    }

    /**
     * A call made while a request is pending returns without doing anything. Otherwise the unread
     * ids are collected before the request goes out, the started callbacks run synchronously, and
     * the server call carries the last received id and that unread snapshot.
     */
    public void updateNotifications()
    {
        if (!notificationsUpdateInProgress)
        {
            notificationsUpdateInProgress = true;

            List<String> unreadIds = new LinkedList<String>();
            
            for (Notification notification: notificationsList)
            {
            	if (!notification.isRead())
            	{
            		unreadIds.add(notification.getId());
            	}
            }

            for (NotificationsListener listener: notificationsListeners)
            {
                listener.onNotificationsUpdateStarted();
            }

            Server.getInstance().getNotifications(new ServerListener() {

                @Override
                public void onOperationComplete(Object result)
                {
                    // Cleared first so the flag is already off when the parse-failure path below
                    // calls onOperationFailed, which clears it again and notifies listeners.
                    notificationsUpdateInProgress = false;

                    JSONObject json = (JSONObject)result;
                    List<Notification> newList;
                    List<String> readNotificaitonsIds;

                    // Both arrays are parsed into locals before any field changes, so a response
                    // missing "new" or "readIds", or containing a bad element, leaves the list,
                    // last id and timestamp untouched and reports INVALID_RESPONSE.
                    try
                    {
                        JSONArray array = json.getJSONArray("new");

                        newList = new ArrayList<Notification>(array.length());
                        
                        for (int i=0; i<array.length(); i++)
                        {
                            JSONObject notificationJson = array.getJSONObject(i);
                            Notification notification = new Notification(notificationJson);
                            newList.add(notification);
                        }
                        
                        JSONArray readIdsJson = json.getJSONArray("readIds");
                        readNotificaitonsIds = new ArrayList<String>(readIdsJson.length());
                        
                        for (int i=0; i<readIdsJson.length(); i++)
                        {
                            readNotificaitonsIds.add(ParseUtils.objToStr(readIdsJson.get(i)));
                        }
                    }
                    catch (Exception ex)
                    {
                        onOperationFailed(Consts.Error.INVALID_RESPONSE, null);
                        return;
                    }

                    // Append notifications
                    if (newList.size() > 0)
                    {
                    	notificationsList.addAll(newList);
                    	// The last element of the batch becomes the last received id, so the
                    	// server's ordering decides which id is sent next time. An empty batch
                    	// keeps the previous id.
                    	lastNotificationId = newList.get(newList.size() - 1).getId();
                    }

                    if (readNotificaitonsIds.size() > 0)
                    {
                        // Marks cached notifications read by id with a nested scan. Ids that match
                        // nothing are ignored, and nothing is ever switched back to unread here.
                        for (String notificationId: readNotificaitonsIds)
                        {
                        	for (Notification notification: notificationsList)
                        	{
                        		if (notification.getId().equals(notificationId))
                        		{
                        			notification.setRead(true);
                        		}
                        	}
                        }
                    }

                    // The timestamp, full list and last id are persisted together. The count is
                    // then recomputed after the read flags changed, so listeners see a consistent
                    // count when notified.
                    notificationsLastUpdate = new Date().getTime();
                    database.saveNotifications(
                            new NotificationsList(notificationsList, notificationsLastUpdate, lastNotificationId));
                    
                    notificationsCount = calculateUnreadNotificationsCount();

                    for (NotificationsListener listener: notificationsListeners)
                    {
                        // Each listener receives its own copy, so changes it makes do not reach
                        // notificationsList.
                        listener.onNotificationsUpdated(new ArrayList<Notification>(notificationsList));
                    }
                }

                @Override
                public void onOperationFailed(Error error, String description)
                {
                    notificationsUpdateInProgress = false;

                    for (NotificationsListener listener: notificationsListeners)
                    {
                        listener.onNotificationsUpdateFailed(error, description);
                    }
                }

            }, owner, this.lastNotificationId, unreadIds);
        }
    }

    /**
     * Persists the read flag for this id only. The recount reads the in-memory isRead flags, so
     * the count drops only if the caller has already marked the notification object itself as
     * read.
     */
    void setNotificationRead(Notification notification)
    {
        List<String> readNotifications = new ArrayList<String>();
        readNotifications.add(notification.getId());
        database.setNotificationsRead(readNotifications);

        notificationsCount = calculateUnreadNotificationsCount();

        for (NotificationsListener listener: notificationsListeners)
        {
            listener.onNotificationsUpdated(getNotifications());
        }
    }

    public List<Notification> getNotifications()
    {
        return new ArrayList<Notification>(notificationsList);
    }

    /**
     * Overrides the computed count and fires only onNotificationsCountUpdated. The next recount in
     * restore, update or setNotificationRead replaces this value.
     */
    public void setUnreadNotificationsCount(int count)
    {
        this.notificationsCount = count;

        for (NotificationsListener listener: notificationsListeners)
        {
            listener.onNotificationsCountUpdated();
        }
    }

    public int getUnreadNotificationsCount()
    {
        return notificationsCount;
    }

    public void addNotificationsListener(NotificationsListener listener)
    {
        notificationsListeners.add(listener);
    }

    public void removeNotificationsListener(NotificationsListener listener)
    {
        notificationsListeners.remove(listener);
    }

    public boolean hasStatisticsData()
    {
        return totalStatistics != null;
    }

    /**
     * Reads back what updateStatistics saved: the timestamp and rewards count as strings in the
     * values table, plus one serialized Statistics per period, each null if its row is missing.
     */
    private void restoreStatistics()
    {
        String str = database.getValue("statisticsLastUpdate");

        if (str != null)
        {
            statisticsLastUpdate = Long.parseLong(str);
        }

        todayStatistics = database.getStatistics(Statistics.Period.TODAY);
        totalStatistics = database.getStatistics(Statistics.Period.TOTAL);

        str = database.getValue("rewardsCount");

        if (str != null)
        {
            rewardsCount = Integer.parseInt(str);
        }
    }

    public boolean isStatisticsUpdateInProgress()
    {
        return statisticsUpdateInProgress;
    }

    public boolean isStatisticsUpdateNeeded()
    {
        return !statisticsUpdateInProgress &&
                (new Date().getTime() - statisticsLastUpdate) > STATISTICS_UPDATE_INTERVAL_MS;
    }

    /**
     * Ignored while a request is pending. The response must contain rewards.total and
     * pointsEarned.today/overall; anything else is reported as INVALID_RESPONSE through
     * onOperationFailed.
     */
    public void updateStatistics()
    {
        if (!statisticsUpdateInProgress)
        {
            statisticsUpdateInProgress = true;

            for (StatisticsListener listener: statisticsListeners)
            {
                listener.onStatisticsUpdateStarted();
            }

            Server.getInstance().getStatistics(new ServerListener() {

                @Override
                public void onOperationComplete(Object result)
                {
                    statisticsUpdateInProgress = false;

                    JSONObject json = (JSONObject)result;

                    try
                    {
                        // Fields are assigned as each part parses. A failure partway leaves the
                        // earlier fields changed in memory but not written to the database, and
                        // statisticsLastUpdate unchanged.
                        rewardsCount = json.getJSONObject("rewards").getInt("total");

                        todayStatistics =
                                new Statistics(json.getJSONObject("pointsEarned").getJSONObject("today"));

                        totalStatistics =
                                new Statistics(json.getJSONObject("pointsEarned").getJSONObject("overall"));

                        statisticsLastUpdate = new Date().getTime();
                    }
                    catch (Exception ex)
                    {
                        onOperationFailed(Consts.Error.INVALID_RESPONSE, null);
                        return;
                    }

                    // Reached only after every part parsed, so the stored statistics, timestamp
                    // and count all come from the same response.
                    database.saveStatistics(todayStatistics, totalStatistics);
                    database.saveValue("statisticsLastUpdate", Long.toString(statisticsLastUpdate));
                    database.saveValue("rewardsCount", Integer.toString(rewardsCount));

                    for (StatisticsListener listener: statisticsListeners)
                    {
                        listener.onStatisticsUpdated();
                    }
                }

                @Override
                public void onOperationFailed(Error error, String description)
                {
                    statisticsUpdateInProgress = false;

                    for (StatisticsListener listener: statisticsListeners)
                    {
                        listener.onStatisticsUpdateFailed(error, description);
                    }
                }

            }, owner);
        }
    }

    /**
     * Returns the rewards.total value from the last statistics response, or the stored value; it
     * is 0 if neither exists.
     */
    public int getGiftsCount()
    {
        return rewardsCount;
    }

    /**
     * A null period throws explicitly rather than failing inside the switch. The result is null
     * when that period has not been loaded yet.
     */
    public Statistics getStatistics(Statistics.Period period)
    {
        if (period == null)
        {
            throw new NullPointerException();
        }

        Statistics statistics = null;

        switch (period)
        {
            case TODAY:
                statistics = todayStatistics;
                break;

            case TOTAL:
                statistics = totalStatistics;
                break;
        }

        return statistics;
    }

    public void addStatisticsListener(StatisticsListener listener)
    {
        statisticsListeners.add(listener);
    }

    public void removeStatisticsListener(StatisticsListener listener)
    {
        statisticsListeners.remove(listener);
    }

    public boolean hasNetworksData()
    {
        return allNetworks != null;
    }

    /**
     * allNetworks stays null while no timestamp is stored. Otherwise the comma-joined id string
     * written by updateNetworks is split and one network is built per id, keeping the saved order;
     * "a,b" gives two entries.
     */
    private void restoreNetworks()
    {
        String str = database.getValue("networksLastUpdate");

        if (str != null)
        {
            networksLastUpdate = Long.parseLong(str);
        }

        if (networksLastUpdate != 0)
        {
            allNetworks = new ArrayList<ShopNetwork>();
            String[] ids = database.getValue("networksIds").split(",");

            for (int i=0; i<ids.length; i++)
            {
                allNetworks.add(ShopNetwork.fromId(this, ids[i]));
            }
        }
    }

    public long getNetworksLastUpdate()
    {
        return networksLastUpdate;
    }

    public boolean isNetworksUpdateInProgress()
    {
        return networksUpdateInProgress;
    }

    public boolean isNetworksUpdateNeeded()
    {
        return !networksUpdateInProgress &&
                (new Date().getTime() - networksLastUpdate) > NETWORKS_UPDATE_INTERVAL_MS;
    }

    /**
     * Ignored while a request is pending. The response is expected to be a JSON array of network
     * objects; a cast or parse failure reports INVALID_RESPONSE.
     */
    public void updateNetworks()
    {
        if (!networksUpdateInProgress)
        {
            networksUpdateInProgress = true;

            for (NetworksListener listener: networksListeners)
            {
                listener.onNetworksUpdateStarted();
            }

            Server.getInstance().getNetworks(new ServerListener() {

                @Override
                public void onOperationComplete(Object result)
                {
                    networksUpdateInProgress = false;

                    final ArrayList<ShopNetwork> recievedNetworks = new ArrayList<ShopNetwork>();

                    try
                    {
                        JSONArray json = (JSONArray)result;

                        for (int i=0; i<json.length(); i++)
                        {
                            ShopNetwork network = ShopNetwork.fromJSONObject(UserDAO.this, json.getJSONObject(i));
                            recievedNetworks.add(network);
                        }

                        // Assigned only after every element parsed, so a bad element leaves the
                        // previous list and timestamp in place.
                        allNetworks = recievedNetworks;
                        networksLastUpdate = new Date().getTime();
                    }
                    catch (Exception ex)
                    {
                        onOperationFailed(Consts.Error.INVALID_RESPONSE, null);
                        return;
                    }

                    // The network rows are written first, then the id list and timestamp.
                    // restoreNetworks needs both values, and it rebuilds the list from the ids in
                    // this order.
                    database.saveShopNetworks(null /* db */, allNetworks);

                    // Joins ids with commas without a trailing separator: ids a, b and c become
                    // "a,b,c".
                    StringBuilder builder = new StringBuilder();
                    boolean first = true;

                    for (ShopNetwork network: allNetworks)
                    {
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            builder.append(',');
                        }

                        builder.append(network.getId());
                    }

                    database.saveValue("networksLastUpdate", Long.toString(networksLastUpdate));
                    database.saveValue("networksIds", builder.toString());

                    for (NetworksListener listener: networksListeners)
                    {
                        listener.onNetworksUpdated();
                    }
                }

                @Override
                public void onOperationFailed(Error error, String description)
                {
                    networksUpdateInProgress = false;

                    for (NetworksListener listener: networksListeners)
                    {
                        listener.onNetworksUpdateFailed(error, description);
                    }
                }

            }, owner);
        }
    }

    /**
     * Read-only view of the live list. Call it only after hasNetworksData() returns true, because
     * Collections.unmodifiableList throws NullPointerException for a null list.
     */
    public List<ShopNetwork> getAllShopNetworks()
    {
        return Collections.unmodifiableList(allNetworks);
    }

    public void addNetworksListener(NetworksListener listener)
    {
        networksListeners.add(listener);
    }

    public void removeNetworksListener(NetworksListener listener)
    {
        networksListeners.remove(listener);
    }

    public Updatable<RewardItem> getPurchasedRewards()
    {
        return purchasedRewards;
    }

    /**
     * Pairs a reward list with its update time. getPurchasedRewards returns date 0 with an empty
     * list when nothing is stored, while getRewards returns null instead.
     */
    static class RewardsList
    {
        public final List<RewardItem> rewards;
        public final long updateDate;

        RewardsList(List<RewardItem> rewards, long updateDate)
        {
            this.rewards = rewards;
            this.updateDate = updateDate;
        }
    }

    /**
     * Snapshot of the notification state moved between the DAO and the Database helper in both
     * directions; lastRecievedNotification may be null.
     */
    private static class NotificationsList
    {
        public final List<Notification> notifications;
        public final long updateDate;
        public final String lastRecievedNotification;

        NotificationsList(List<Notification> notifications, long updateDate, String lastRecievedNotification)
        {
            this.notifications = notifications;
            this.updateDate = updateDate;
            this.lastRecievedNotification = lastRecievedNotification;
        }
    }

	/**
	 * Callbacks from PurchasedRewards.update, fired after its Updatable observer listeners for the
	 * same event.
	 */
	public interface PurchasedRewardsListener
	{
		void onPurchasedRewardsUpdateStarted();
		void onPurchasedRewardsUpdated(List<RewardItem> rewards);
		void onPurchasedRewardsUpdateFailed(Error error, String description);
	}

    /**
     * onNotificationsUpdated fires from updateNotifications and setNotificationRead;
     * onNotificationsCountUpdated fires only from setUnreadNotificationsCount.
     */
    public interface NotificationsListener
    {
        void onNotificationsUpdateStarted();
        void onNotificationsUpdated(List<Notification> notifications);
        void onNotificationsCountUpdated();
        void onNotificationsUpdateFailed(Error error, String description);
    }

    public interface StatisticsListener
    {
        void onStatisticsUpdateStarted();
        void onStatisticsUpdated();
        void onStatisticsUpdateFailed(Error error, String description);
    }

    public interface NetworksListener
    {
        void onNetworksUpdateStarted();
        void onNetworksUpdated();
        void onNetworksUpdateFailed(Error error, String description);
    }

	/**
	 * SQLite helper for one user's file. It is an inner class so row parsers can receive
	 * UserDAO.this. Its public methods are synchronized on the helper, open a connection and close
	 * it in finally, so no connection is held between calls; the only exception is
	 * saveShopNetworks when the caller supplies a database.
	 */
	private final class Database extends SQLiteOpenHelper
	{
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files the next time they
		 * are opened.
		 */
		private static final int DATABASE_VERSION = 14;

		public Database()
		{
			// One file per user id; for example user id 42 gives "data42.db" in the application's
			// database directory.
			super(SPApplication.getInstance(), "data" + owner.getUserId() + ".db", null, DATABASE_VERSION);
		}

		/**
		 * Every statement uses "if not exists", so onUpgrade can call this again after dropping
		 * only some tables without failing on the ones that remain.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(String
					.format("create table if not exists %s (%s integer primary key, %s integer, %s integer, %s integer, %s integer, %s integer, %s blob)",
							OffersTable.TABLE_NAME,
							OffersTable.COLUMN_ID,
							OffersTable.COLUMN_TYPE,
							OffersTable.COLUMN_BONUS_TOTAL,
							OffersTable.COLUMN_BONUS_EARNED,
							OffersTable.COLUMN_PREVIOUS_USE,
							OffersTable.COLUMN_NEXT_USE,
							OffersTable.COLUMN_PRODUCT));

			db.execSQL("create table if not exists "
					+ ShopsTable.TABLE_NAME
					+ " ("
					+ ShopsTable.COLUMN_ID + " text primary key, "
					+ ShopsTable.COLUMN_NETWORK_ID + " text, "
					+ ShopsTable.COLUMN_NAME + " text, "
					+ ShopsTable.COLUMN_HINT + " text, "
					+ ShopsTable.COLUMN_ICON_URL + " text, "
					+ ShopsTable.COLUMN_ADDRESS + " text, "
					+ ShopsTable.COLUMN_BEACONS + " text, "
					+ ShopsTable.COLUMN_LATE6 + " integer, "
					+ ShopsTable.COLUMN_LONE6 + " integer, "
					+ ShopsTable.COLUMN_CHECK_IN_OFFER_ID + " integer, "
					+ ShopsTable.COLUMN_WALK_IN_OFFER_ID + " integer, "
					+ ShopsTable.COLUMN_OFFERS_IDS + " text, "
					+ ShopsTable.COLUMN_HAS_OFFERS_CACHE + " integer, "
					+ ShopsTable.COLUMN_OFFERS_NEED_UPDATE + " integer, "
					+ ShopsTable.COLUMN_PRIORITY + " integer, "
					+ ShopsTable.COLUMN_CHECKING_PROGRESS + " blob, "
					+ ShopsTable.COLUMN_WALKIN_PROGRESS + " blob, "
					+ ShopsTable.COLUMN_SCAN_PROGRESS + " blob, "
					+ ShopsTable.COLUMN_DESCRIPTION + " text, "
					+ ShopsTable.COLUMN_PHONE_NUMBER + " text, "
					+ ShopsTable.COLUMN_SITE + " text, "
					+ ShopsTable.COLUMN_SHOWCASE_OFFERS_IDS + " text)");

			db.execSQL("create table if not exists "
					+ MallsTable.TABLE_NAME
					+ " ("
					+ MallsTable.COLUMN_ID + " text primary key, "
					+ MallsTable.COLUMN_NAME + " text, "
					+ MallsTable.COLUMN_ICON_URL + " text, "
					+ MallsTable.COLUMN_ADDRESS + " text, " 
					+ MallsTable.COLUMN_LATE6 + " integer, "
					+ MallsTable.COLUMN_LONE6 + " integer, " 
					+ MallsTable.COLUMN_PRIORITY + " integer, "
					+ MallsTable.COLUMN_CHECKING_PROGRESS + " blob, "
					+ MallsTable.COLUMN_WALKIN_PROGRESS + " blob, "
					+ MallsTable.COLUMN_SCAN_PROGRESS + " blob, "
					+ MallsTable.COLUMN_SHOPS_LAST_UPDATE + " integer, "
					+ MallsTable.COLUMN_SHOPS_UPDATE_LOCATION_LATE6 + " integer, " 
					+ MallsTable.COLUMN_SHOPS_UPDATE_LOCATION_LONE6 + " integer, " 
					+ MallsTable.COLUMN_SHOPS_IDS + " text)");

			// This table has no primary key. savePlacesList deletes by tag before inserting, which
			// keeps one row per tag. getPlacesList reads columns by index, so this order must stay
			// tag, lat, lon, ids, update date.
			db.execSQL(String
					.format("create table if not exists %s (%s text, %s integer, %s integer, %s text, %s integer)",
							CloseShopsTable.TABLE_NAME,
							CloseShopsTable.COLUMN_TAG,
                    		CloseShopsTable.COLUMN_CENTER_LOCATION_LATE6,
							CloseShopsTable.COLUMN_CENTER_LOCATION_LONE6,
							CloseShopsTable.COLUMN_PLACES_IDS,
							CloseShopsTable.COLUMN_UPDATE_DATE));

			db.execSQL(String
					.format("create table if not exists %s (%s text primary key, %s text, %s text, %s text, %s text, %s integer, %s integer, %s integer, %s integer)",
							ShopNetworksTable.TABLE_NAME,
							ShopNetworksTable.COLUMN_ID,
							ShopNetworksTable.COLUMN_NAME,
							ShopNetworksTable.COLUMN_ICON,
							ShopNetworksTable.COLUMN_SHOWCASE_OFFERS_IDS,
							ShopNetworksTable.COLUMN_OFFERS_IDS,
							ShopNetworksTable.COLUMN_HAS_OFFERS_CACHE,
							ShopNetworksTable.COLUMN_OFFERS_NEED_UPDATE,
							ShopNetworksTable.COLUMN_CHECK_IN_OFFER_ID,
							ShopNetworksTable.COLUMN_IS_FAVORITE));

			// Read by index in getShowcase (0 is the shop id, 1 is the comma-joined offer ids);
			// the favorites table below is read the same way.
			db.execSQL(String
					.format("create table if not exists %s (%s text, %s text)",
							ShowcaseTable.TABLE_NAME,
							ShowcaseTable.COLUMN_SHOP_ID,
    					    ShowcaseTable.COLUMN_OFFER_IDS));

			db.execSQL(String
					.format("create table if not exists %s (%s text, %s text)",
							FavoritesShowcaseTable.TABLE_NAME,
							FavoritesShowcaseTable.COLUMN_NETWORK_ID,
    					    FavoritesShowcaseTable.COLUMN_OFFER_IDS));

			// group_id is the primary key, so saveRewards' INSERT OR REPLACE keeps one row per
			// group.
			db.execSQL(String
					.format("create table if not exists %s (%s blob, %s integer, %s text primary key)",
							RewardsTable.TABLE_NAME,
							RewardsTable.COLUMN_REWARDS,
							RewardsTable.COLUMN_UPDATE_DATE,
							RewardsTable.COLUMN_GROUP_ID));

            // No key: savePurchasedRewards empties the table before inserting, so it holds at most
            // one row.
            db.execSQL(String
					.format("create table if not exists %s (%s blob, %s integer)",
							PurchasedRewardsTable.TABLE_NAME,
							PurchasedRewardsTable.COLUMN_REWARDS,
							PurchasedRewardsTable.COLUMN_UPDATE_DATE));

            db.execSQL(String
                    .format("create table if not exists %s (%s text, %s integer)",
                            NotificationsListData.TABLE_NAME,
                            NotificationsListData.COLUMN_LAST_NOTIFICATION_ID,
                            NotificationsListData.COLUMN_UPDATE_DATE));

            // Keyed by notification id, so saveNotifications overwrites a notification already
            // stored instead of duplicating it.
            db.execSQL(String
                    .format("create table if not exists %s (%s text PRIMARY KEY, %s text, %s text, %s text, %s text, %s integer, %s integer)",
                            NotificationsTable.TABLE_NAME,
                            NotificationsTable.COLUMN_ID,
                            NotificationsTable.COLUMN_NAME,
                            NotificationsTable.COLUMN_DESCRIPTION,
                            NotificationsTable.COLUMN_ICON,
                            NotificationsTable.COLUMN_CONTENT,
                            NotificationsTable.COLUMN_CREATED,
                            NotificationsTable.COLUMN_READ));

            // Periods are stored by enum ordinal, so reordering Statistics.Period would attach old
            // rows to different periods.
            db.execSQL(String
                    .format("create table if not exists %s (%s integer, %s blob)",
                            StatisticsTable.TABLE_NAME,
                            StatisticsTable.COLUMN_PERIOD,
                            StatisticsTable.COLUMN_DATA));

            // Key-value store for scalars such as timestamps, coordinates, counts and comma-joined
            // id lists; the key is unique, so saveValue overwrites.
            db.execSQL(String
                    .format("create table if not exists %s (%s text PRIMARY KEY, %s text)",
                            ValuesTable.TABLE_NAME,
                            ValuesTable.COLUMN_KEY,
                            ValuesTable.COLUMN_VALUE));
		}

		/**
		 * Drops the listed tables and recreates the schema. Tables not dropped here, such as
		 * malls, favorites_showcase, statistics and other_value, keep their rows because onCreate
		 * skips tables that already exist.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (oldVersion < newVersion)
			{
                // "if exists" lets an older schema that lacks one of these tables upgrade too.
                db.execSQL("DROP TABLE IF EXISTS " + CloseShopsTable.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + NotificationsListData.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + NotificationsTable.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + OffersTable.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + PurchasedRewardsTable.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + RewardsTable.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + ShopNetworksTable.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + ShopsTable.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + ShowcaseTable.TABLE_NAME);

				onCreate(db);
			}
		}

		private final class OffersTable
		{
			public static final String TABLE_NAME = "offers";
			public static final String COLUMN_ID = "id";
			public static final String COLUMN_TYPE = "type";
			public static final String COLUMN_PREVIOUS_USE = "prev_use";
			public static final String COLUMN_NEXT_USE = "next_use";
			public static final String COLUMN_BONUS_TOTAL = "total";
			public static final String COLUMN_BONUS_EARNED = "earned";
			public static final String COLUMN_PRODUCT = "product";
		}

		private final class ShopsTable
		{
			public static final String TABLE_NAME = "shops";
			public static final String COLUMN_ID = "id";
			public static final String COLUMN_NETWORK_ID = "networkId";
			public static final String COLUMN_NAME = "name";
			public static final String COLUMN_HINT = "hint";
			public static final String COLUMN_ICON_URL = "icon_url";
			public static final String COLUMN_ADDRESS = "address";
			public static final String COLUMN_BEACONS = "beacons";
			public static final String COLUMN_LATE6 = "lat";
			public static final String COLUMN_LONE6 = "lon";
			public static final String COLUMN_CHECK_IN_OFFER_ID = "checkin_id";
			public static final String COLUMN_WALK_IN_OFFER_ID = "walkin_id";
			public static final String COLUMN_HAS_OFFERS_CACHE = "has_cache";
			public static final String COLUMN_OFFERS_NEED_UPDATE = "needs_update";
			public static final String COLUMN_PRIORITY = "priority";
			public static final String COLUMN_OFFERS_IDS = "offers_ids";
			public static final String COLUMN_CHECKING_PROGRESS = "checkingProgress";
			public static final String COLUMN_WALKIN_PROGRESS = "walkinProgress";
			public static final String COLUMN_SCAN_PROGRESS = "scanProgress";
			public static final String COLUMN_DESCRIPTION = "description";
			public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
			public static final String COLUMN_SITE = "site";
			public static final String COLUMN_SHOWCASE_OFFERS_IDS = "showcase_offers_ids";
		}

		private final class MallsTable
		{
			public static final String TABLE_NAME = "malls";
			public static final String COLUMN_ID = "id";
			public static final String COLUMN_NAME = "name";
			public static final String COLUMN_ICON_URL = "iconURL";
			public static final String COLUMN_ADDRESS = "address";
			public static final String COLUMN_LATE6 = "lat";
			public static final String COLUMN_LONE6 = "lon";
			public static final String COLUMN_PRIORITY = "priority";
			public static final String COLUMN_CHECKING_PROGRESS = "checkingProgress";
			public static final String COLUMN_WALKIN_PROGRESS = "walkinProgress";
			public static final String COLUMN_SCAN_PROGRESS = "scanProgress";
			public static final String COLUMN_SHOPS_LAST_UPDATE = "lastUpdate";
			public static final String COLUMN_SHOPS_UPDATE_LOCATION_LATE6 = "updateLocationLat";
			public static final String COLUMN_SHOPS_UPDATE_LOCATION_LONE6 = "updateLocationLon";
			public static final String COLUMN_SHOPS_IDS = "shopIds";
		}

		private final class CloseShopsTable
		{
			public static final String TABLE_NAME = "close_shops";
			public static final String COLUMN_TAG = "tag";
			public static final String COLUMN_CENTER_LOCATION_LATE6 = "lat";
			public static final String COLUMN_CENTER_LOCATION_LONE6 = "lon";
			public static final String COLUMN_PLACES_IDS = "shops";
			public static final String COLUMN_UPDATE_DATE = "update_date";
		}

		private final class ShopNetworksTable
		{
			public static final String TABLE_NAME = "shop_networks";
			public static final String COLUMN_ID = "id";
			public static final String COLUMN_NAME = "name";
			public static final String COLUMN_ICON = "icon";
			public static final String COLUMN_OFFERS_IDS = "offers_ids";
			public static final String COLUMN_HAS_OFFERS_CACHE = "has_cache";
			public static final String COLUMN_OFFERS_NEED_UPDATE = "needs_update";
			public static final String COLUMN_CHECK_IN_OFFER_ID = "checkin_id";
			public static final String COLUMN_SHOWCASE_OFFERS_IDS = "showcase_offers_ids";
			public static final String COLUMN_IS_FAVORITE = "favorite";
		}

		private final class ShowcaseTable
		{
			public static final String TABLE_NAME = "showcase";
			public static final String COLUMN_SHOP_ID = "shop_id";
    		public static final String COLUMN_OFFER_IDS = "offers_ids";
		}

		private final class FavoritesShowcaseTable
		{
			public static final String TABLE_NAME = "favorites_showcase";
			public static final String COLUMN_NETWORK_ID = "network_id";
    		public static final String COLUMN_OFFER_IDS = "offers_ids";
		}

	    private final class RewardsTable
	    {
	        public static final String TABLE_NAME = "rewards";
	        public static final String COLUMN_REWARDS = "rewards";
	        public static final String COLUMN_UPDATE_DATE = "update_date";
	        public static final String COLUMN_GROUP_ID = "group_id";
	    }

	    private final class PurchasedRewardsTable
	    {
	        public static final String TABLE_NAME = "purchased_rewards";
	        public static final String COLUMN_REWARDS = "rewards";
	        public static final String COLUMN_UPDATE_DATE = "update_date";
	    }

        private final class NotificationsListData
        {
            public static final String TABLE_NAME = "notifications_list";
            public static final String COLUMN_LAST_NOTIFICATION_ID = "notification_id";
            public static final String COLUMN_UPDATE_DATE = "update_date";
        }

        private final class NotificationsTable
        {
            public static final String TABLE_NAME = "notifications";
            public static final String COLUMN_ID = "notificationId";
            public static final String COLUMN_NAME = "name";
            public static final String COLUMN_DESCRIPTION = "description";
            public static final String COLUMN_ICON = "icon";
            public static final String COLUMN_CONTENT = "content";
            public static final String COLUMN_CREATED = "created";
            public static final String COLUMN_READ = "read";
        }

        private final class StatisticsTable
        {
            public static final String TABLE_NAME = "statistics";
            public static final String COLUMN_PERIOD = "period";
            public static final String COLUMN_DATA = "name";
        }

        private final class ValuesTable
        {
            public static final String TABLE_NAME = "other_value";
            public static final String COLUMN_KEY = "key";
            public static final String COLUMN_VALUE = "value";
        }

		/**
		 * Builds one Offer per row through Offer.fromSqliteCursor. The cursor and connection are
		 * closed in finally even if a row fails to parse, and the exception still propagates.
		 */
		public synchronized List<Offer> getAllOffers()
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			List<Offer> offers;

			try
			{
				c = db.query(OffersTable.TABLE_NAME, null,
						null, null, null, null, null);

				offers = new ArrayList<Offer>(c.getCount());

				while (c.moveToNext())
				{
					Offer offer = Offer.fromSqliteCursor(UserDAO.this, c);
					offers.add(offer);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}

				if (db != null)
				{
					db.close();
				}
			}

			return offers;
		}

		/**
		 * Writes the batch in one transaction with one compiled statement. clearBindings before
		 * each offer keeps values from the previous row out of the current one. A failed row (-1)
		 * is logged and skipped, and the transaction is still committed for the rest.
		 */
		public synchronized void saveOffers(List<Offer> offers)
		{
			SQLiteDatabase db = getWritableDatabase();

			try
			{
				db.beginTransaction();

                String sql = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        OffersTable.TABLE_NAME,
                        OffersTable.COLUMN_ID,
                        OffersTable.COLUMN_TYPE,
                        OffersTable.COLUMN_BONUS_TOTAL,
                        OffersTable.COLUMN_BONUS_EARNED,
                        OffersTable.COLUMN_PREVIOUS_USE,
                        OffersTable.COLUMN_NEXT_USE,
                        OffersTable.COLUMN_PRODUCT);

                SQLiteStatement statement = db.compileStatement(sql);

                for (Offer offer: offers)
                {
                    statement.clearBindings();
                    offer.fillStatement(statement);

                    if (statement.executeInsert() == -1)
                    {
                        Log.w("Cannot save rewards");
                    }
                }

                db.setTransactionSuccessful();
			}
			finally
			{
				// If an exception skipped setTransactionSuccessful, endTransaction rolls back the
				// whole batch.
				if (db != null)
				{
					db.endTransaction();
					db.close();
				}
			}
		}

		/**
		 * Returns the first row with this id, or null. getPlacesList calls it while already
		 * holding this helper's monitor, which Java allows because monitors are reentrant.
		 */
		public synchronized Shop getShop(String shopId)
		{
			Shop shop = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;

			try
			{
				c = db.query(ShopsTable.TABLE_NAME, null,
						ShopsTable.COLUMN_ID + " = ?",
						new String[] { shopId }, null, null, null);

				if (c.moveToNext())
				{
					shop = Shop.fromSqliteCursor(UserDAO.this, c);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}

				if (db != null)
				{
					db.close();
				}
			}

			return shop;
		}

		public synchronized Mall getMall(String mallId)
		{
			Mall mall = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;

			try
			{
				c = db.query(MallsTable.TABLE_NAME, null,
						MallsTable.COLUMN_ID + " = ?",
						new String[] { mallId }, null, null, null);

				if (c.moveToNext())
				{
					mall = Mall.fromSqliteCursor(UserDAO.this, c);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}

				if (db != null)
				{
					db.close();
				}
			}

			return mall;
		}

		public synchronized ShopNetwork getShopNetwork(String networkId)
		{
			ShopNetwork network = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;

			try
			{
				c = db.query(ShopNetworksTable.TABLE_NAME, null,
						ShopNetworksTable.COLUMN_ID + " = ?",
						new String[] { String.valueOf(networkId) }, null, null, null);

				if (c.moveToNext())
				{
					network = ShopNetwork.fromSqliteCursor(UserDAO.this, c);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}

				if (db != null)
				{
					db.close();
				}
			}

			return network;
		}

		/**
		 * Reads every stored shop; the list is sized from the cursor count, so an empty table
		 * gives an empty list.
		 */
		public synchronized List<Shop> getAllShops()
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			List<Shop> shops;

			try
			{
				c = db.query(ShopsTable.TABLE_NAME, null,
						null, null, null, null, null);

				shops = new ArrayList<Shop>(c.getCount());

				while (c.moveToNext())
				{
					Shop shop = Shop.fromSqliteCursor(UserDAO.this, c);
					shops.add(shop);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}

				if (db != null)
				{
					db.close();
				}
			}

			return shops;
		}

		public synchronized List<ShopNetwork> getAllShopNetworks()
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			List<ShopNetwork> list;

			try
			{
				c = db.query(ShopNetworksTable.TABLE_NAME, null,
						null, null, null, null, null);

				list = new ArrayList<ShopNetwork>(c.getCount());

				while (c.moveToNext())
				{
					ShopNetwork network = ShopNetwork.fromSqliteCursor(UserDAO.this, c);
					list.add(network);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}

				if (db != null)
				{
					db.close();
				}
			}

			return list;
		}

		/**
		 * Upserts by shop id in one transaction. Shop.fillStatement binds by position, so the
		 * order of the 22 columns listed below is the order it must follow; changing the list
		 * means changing that method too.
		 */
		public synchronized void saveShops(List<Shop> shops)
		{
			Log.d("Saving " + shops.size() + " shops.");

			SQLiteDatabase db = getWritableDatabase();
            SQLiteStatement statement;
            String sql;

			try
			{
				sql = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						ShopsTable.TABLE_NAME,
						ShopsTable.COLUMN_ID,
						ShopsTable.COLUMN_NETWORK_ID,
						ShopsTable.COLUMN_NAME,
						ShopsTable.COLUMN_HINT,
						ShopsTable.COLUMN_ICON_URL,
						ShopsTable.COLUMN_ADDRESS,
						ShopsTable.COLUMN_BEACONS,
						ShopsTable.COLUMN_LATE6,
						ShopsTable.COLUMN_LONE6,
						ShopsTable.COLUMN_CHECK_IN_OFFER_ID,
						ShopsTable.COLUMN_WALK_IN_OFFER_ID,
						ShopsTable.COLUMN_OFFERS_IDS,
						ShopsTable.COLUMN_HAS_OFFERS_CACHE,
						ShopsTable.COLUMN_OFFERS_NEED_UPDATE,
						ShopsTable.COLUMN_PRIORITY,
						ShopsTable.COLUMN_CHECKING_PROGRESS,
						ShopsTable.COLUMN_WALKIN_PROGRESS,
						ShopsTable.COLUMN_SCAN_PROGRESS,
						ShopsTable.COLUMN_DESCRIPTION,
						ShopsTable.COLUMN_PHONE_NUMBER,
						ShopsTable.COLUMN_SITE,
						ShopsTable.COLUMN_SHOWCASE_OFFERS_IDS);

				statement = db.compileStatement(sql);
				db.beginTransaction();

				for (Shop shop : shops)
				{
					statement.clearBindings();
					shop.fillStatement(statement);

					if (statement.executeInsert() == -1)
					{
						Log.w("Cannot save shop " + shop.getId());
					}
				}

				db.setTransactionSuccessful();
			}
			finally
			{
				if (db != null)
				{
					db.endTransaction();
					db.close();
				}
			}
		}

		/**
		 * Same pattern as saveShops for 14 mall columns; Mall.fillStatement binds them by the
		 * positions listed here.
		 */
		public synchronized void saveMalls(List<Mall> malls)
		{
			Log.d("Saving " + malls.size() + " malls.");

			SQLiteDatabase db = getWritableDatabase();
            SQLiteStatement statement;
            String sql;

			try
			{
				sql = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						MallsTable.TABLE_NAME,
						MallsTable.COLUMN_ID,
						MallsTable.COLUMN_NAME,
						MallsTable.COLUMN_ICON_URL,
						MallsTable.COLUMN_ADDRESS,
						MallsTable.COLUMN_LATE6,
						MallsTable.COLUMN_LONE6,
						MallsTable.COLUMN_PRIORITY,
						MallsTable.COLUMN_CHECKING_PROGRESS,
						MallsTable.COLUMN_WALKIN_PROGRESS,
						MallsTable.COLUMN_SCAN_PROGRESS,
						MallsTable.COLUMN_SHOPS_LAST_UPDATE,
						MallsTable.COLUMN_SHOPS_UPDATE_LOCATION_LATE6,
						MallsTable.COLUMN_SHOPS_UPDATE_LOCATION_LONE6,
						MallsTable.COLUMN_SHOPS_IDS);

				statement = db.compileStatement(sql);
				db.beginTransaction();

				for (Mall mall : malls)
				{
					statement.clearBindings();
					mall.fillStatement(statement);

					if (statement.executeInsert() == -1)
					{
						Log.w("Cannot save mall " + mall.getId());
					}
				}

				db.setTransactionSuccessful();
			}
			finally
			{
				if (db != null)
				{
					db.endTransaction();
					db.close();
				}
			}
		}

		/**
		 * Rebuilds one place list from its tag row. If no row exists, the result is empty with
		 * default center and timestamp. Stored ids are resolved against the shops and malls
		 * tables. Example: "s12,m7,s3" yields items [mall 7, shop 12, shop 3], because malls are
		 * added ahead of shops.
		 */
		public synchronized PlacesList getPlacesList(String tag, Method method)
		{
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = null;
			PlacesList placesList;

			try
			{
				placesList = new PlacesList(tag, method);

				char symbol;
				String id;
				List<Shop> shops = new LinkedList<Shop>();
				List<Mall> malls = new LinkedList<Mall>();

				c = db.query(CloseShopsTable.TABLE_NAME, null,
						CloseShopsTable.COLUMN_TAG + " == \"" + tag + "\"",
						null, null, null, null);

				if (c.moveToNext())
				{
					// Columns are read by index: 1 and 2 are the center coordinates, 3 is the id
					// string and 4 is the update date, matching the create statement.
					placesList.centerLocation = new GeoPoint(c.getInt(1), c.getInt(2));
					String[] ids = c.getString(3).split(",");

					for (int i = 0; i < ids.length; i++)
					{
						// An empty entry, such as the single one produced by splitting an empty
						// string, is skipped.
						if (TextUtils.isEmpty(ids[i]))
						{
							continue;
						}

						// Each id is prefixed with 's' for a shop or 'm' for a mall
						symbol = ids[i].charAt(0);
						id = ids[i].substring(1);

						// An entry that is only a prefix letter, such as "s", leaves an empty id
						// and is skipped.
						if (TextUtils.isEmpty(id))
						{
							continue;
						}

						// Entries with any other prefix letter are ignored without a log message;
						// ids whose row is missing are logged and dropped.
						if (symbol == 's')
						{
							Shop shop = getShop(id);

							if (shop != null)
							{
								shops.add(shop);
							}
							else
							{
								Log.w("Closest shops list: cannot find shop with id " + ids[i]);
							}
						}
						else if (symbol == 'm')
						{
							Mall mall = getMall(id);

							if (mall != null)
							{
								malls.add(mall);
							}
							else
							{
								Log.w("Closest shops list: cannot find mall with id " + ids[i]);
							}
						}
					}

                    placesList.items.addAll(malls);
                    placesList.items.addAll(shops);
					placesList.lastUpdate = c.getLong(4);
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}

				if (db != null)
				{
					db.close();
				}
			}

			return placesList;
		}

		/**
		 * Requires a non-null centerLocation. Each place is written as its type letter plus its
		 * id, with 's' for Shop and 'm' for anything else: a shop "12" and a mall "7" become
		 * "s12,m7". The delete and insert share one transaction, so the tag never has zero or two
		 * rows afterwards.
		 */
		public synchronized void savePlacesList(PlacesList placesList)
		{
			ContentValues values = new ContentValues(5);
			values.put(CloseShopsTable.COLUMN_TAG, placesList.tag);
			values.put(CloseShopsTable.COLUMN_CENTER_LOCATION_LATE6,
					placesList.centerLocation.getLatitudeE6());
			values.put(CloseShopsTable.COLUMN_CENTER_LOCATION_LONE6,
					placesList.centerLocation.getLongitudeE6());

			StringBuilder ids = new StringBuilder(128);

			for (Place place : placesList.items)
			{
				if (ids.length() > 0)
				{
					ids.append(',');
				}

				ids.append(place instanceof Shop ? 's' : 'm');
				ids.append(place.getId());
			}

			values.put(CloseShopsTable.COLUMN_PLACES_IDS, ids.toString());
			values.put(CloseShopsTable.COLUMN_UPDATE_DATE, placesList.lastUpdate);

			SQLiteDatabase db = getWritableDatabase();

			try
			{
				db.beginTransaction();
				db.delete(CloseShopsTable.TABLE_NAME, CloseShopsTable.COLUMN_TAG + " = ?",
						new String[] { placesList.tag });
				db.insert(CloseShopsTable.TABLE_NAME, null, values);
				db.setTransactionSuccessful();
			}
			finally
			{
				if (db != null)
				{
					db.endTransaction();
					db.close();
				}
			}
		}

		/**
		 * A caller may pass an already open database to include these writes in its own use; in
		 * that case it stays open. With null, this method opens a writable database and closes it
		 * when done. The transaction is ended in both cases.
		 */
		public synchronized void saveShopNetworks(SQLiteDatabase db, List<ShopNetwork> networks)
		{
			boolean closeOnCompletiong = false;

			if (db == null)
			{
				db = getWritableDatabase();
				closeOnCompletiong = true;
			}

			try
			{
				String sql;
				SQLiteStatement statement;

				db.beginTransaction();

				sql = String
						.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
								ShopNetworksTable.TABLE_NAME,
								ShopNetworksTable.COLUMN_ID,
								ShopNetworksTable.COLUMN_NAME,
								ShopNetworksTable.COLUMN_ICON,
								ShopNetworksTable.COLUMN_SHOWCASE_OFFERS_IDS,
								ShopNetworksTable.COLUMN_OFFERS_IDS,
								ShopNetworksTable.COLUMN_HAS_OFFERS_CACHE,
								ShopNetworksTable.COLUMN_OFFERS_NEED_UPDATE,
								ShopNetworksTable.COLUMN_CHECK_IN_OFFER_ID);

				statement = db.compileStatement(sql);

				for (ShopNetwork network: networks)
				{
					statement.clearBindings();
					network.fillStatement(statement);

					if (statement.executeInsert() == -1)
					{
						Log.w("Cannot save network " + network.getId());
					}
				}

				db.setTransactionSuccessful();
			}
			finally
			{
				if (db != null)
				{
					db.endTransaction();
				}

				if (db != null && closeOnCompletiong)
				{
					db.close();
				}
			}
		}

        /**
         * Replaces the whole showcase table. Each item becomes one row holding the shop id and its
         * offer ids joined with commas; offers 5 and 9 give "5,9". The ContentValues instance is
         * reused and cleared for each item.
         */
        public synchronized void saveShowcase(ArrayList<ShowcaseItem> list)
        {
            SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.beginTransaction();
                db.delete(ShowcaseTable.TABLE_NAME, null, null);

                ContentValues values = new ContentValues(3);

                for (ShowcaseItem item: list)
                {
                    StringBuilder builder = new StringBuilder(128);
                    values.clear();
                    boolean first = true;

                    for (Offer offer: item.offers)
                    {
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            builder.append(',');
                        }

                        builder.append(offer.getId());
                    }

                    values.put(ShowcaseTable.COLUMN_SHOP_ID, item.shop.getId());
                    values.put(ShowcaseTable.COLUMN_OFFER_IDS, builder.toString());
                    
                    db.insert(ShowcaseTable.TABLE_NAME, null, values);
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Resolves each stored id through the DAO's in-memory maps, not the database. An offer
         * missing from the offers map becomes a null element, and a missing shop gives an item
         * with a null shop.
         */
        public synchronized List<ShowcaseItem> getShowcase(UserDAO dao)
        {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            
            try
            {
            	ArrayList<ShowcaseItem> items = new ArrayList<ShowcaseItem>();
            	c = db.query(ShowcaseTable.TABLE_NAME, null, null, null, null, null, null);
            	
            	while (c.moveToNext())
            	{
            		String shopId = c.getString(0);
            		String[] offersIds = c.getString(1).split(",");
            		ArrayList<Offer> offers = new ArrayList<Offer>();
            		
            		for (int i=0; i<offersIds.length; i++)
            		{
            			offers.add(dao.getOffer(Integer.parseInt(offersIds[i])));
            		}
            		
            		ShowcaseItem item = new ShowcaseItem(dao.getShop(shopId), offers);
            		items.add(item);
            	}
            	
            	return items;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
        }

        /**
         * Same as saveShowcase, but each row holds the item's shop network id instead of a shop
         * id.
         */
        public synchronized void saveFavoriteShowcase(ArrayList<ShowcaseItem> list)
        {
            SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.beginTransaction();
                db.delete(FavoritesShowcaseTable.TABLE_NAME, null, null);

                ContentValues values = new ContentValues(3);

                for (ShowcaseItem item: list)
                {
                    StringBuilder builder = new StringBuilder(128);
                    values.clear();
                    boolean first = true;

                    for (Offer offer: item.offers)
                    {
                        if (first)
                        {
                            first = false;
                        }
                        else
                        {
                            builder.append(',');
                        }

                        builder.append(offer.getId());
                    }

                    values.put(FavoritesShowcaseTable.COLUMN_NETWORK_ID, item.shopNetwork.getId());
                    values.put(FavoritesShowcaseTable.COLUMN_OFFER_IDS, builder.toString());

                    db.insert(FavoritesShowcaseTable.TABLE_NAME, null, values);
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Same as getShowcase, except that the network is resolved through getShopNetwork, which
         * falls back to the database when the network is not cached.
         */
        public synchronized List<ShowcaseItem> getFavoriteShowcase(UserDAO dao)
        {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;

            try
            {
            	ArrayList<ShowcaseItem> items = new ArrayList<ShowcaseItem>();
            	c = db.query(FavoritesShowcaseTable.TABLE_NAME, null, null, null, null, null, null);
            	
            	while (c.moveToNext())
            	{
            		String shopNetworkId = c.getString(0);
            		String[] offersIds = c.getString(1).split(",");
            		ArrayList<Offer> offers = new ArrayList<Offer>();
            		
            		for (int i=0; i<offersIds.length; i++)
            		{
            			offers.add(dao.getOffer(Integer.parseInt(offersIds[i])));
            		}
            		
            		ShowcaseItem item = new ShowcaseItem(dao.getShopNetwork(shopNetworkId), offers);
            		items.add(item);
            	}
            	
            	return items;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
        }

        /**
         * Copies the rewards into a new ArrayList and stores it as one blob together with the
         * update date. Because group_id is the primary key, a second save for the same group
         * replaces the first.
         */
        public synchronized void saveRewards(String groupId, RewardsList list)
	    {
	        SQLiteDatabase db = getWritableDatabase();

	        try
	        {
                db.beginTransaction();

                String sql = String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                    RewardsTable.TABLE_NAME,
                    RewardsTable.COLUMN_REWARDS,
                    RewardsTable.COLUMN_UPDATE_DATE,
                    RewardsTable.COLUMN_GROUP_ID);

                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindBlob(1, Serializer.serialize(new ArrayList<RewardItem>(list.rewards)));
                statement.bindLong(2, list.updateDate);
                statement.bindString(3, groupId);

                if (statement.executeInsert() == -1)
                {
                    Log.w("Cannot save rewards");
                }

                db.setTransactionSuccessful();
	        }
	        finally
	        {
	            if (db != null)
	            {
	                db.endTransaction();
	                db.close();
	            }
	        }
	    }

	    /**
	     * Returns null, not an empty list, when the group has no row. Otherwise the blob is
	     * deserialized and cast to a list of rewards without a type check.
	     */
	    public synchronized RewardsList getRewards(String groupId)
	    {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;

            try
            {
                c = db.query(RewardsTable.TABLE_NAME, null,
                        RewardsTable.COLUMN_GROUP_ID + " = ?", new String[] { String.valueOf(groupId) },
                        null, null, null);

                List<RewardItem> rewards = Collections.emptyList();
                long updateDate = 0;

                if (!c.moveToNext())
                {
                	return null;
                }

                @SuppressWarnings("unchecked")
                List<RewardItem> tmpList = (List<RewardItem>)Serializer.deserialize(c.getBlob(0));
                rewards = tmpList;
                updateDate = c.getLong(1);

                return new RewardsList(rewards, updateDate);
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
        }

        /**
         * Deletes then inserts inside one transaction, so the table holds only the latest list.
         */
        public synchronized void savePurchasedRewards(RewardsList list)
	    {
	        SQLiteDatabase db = getWritableDatabase();

	        try
	        {
                db.beginTransaction();
                db.delete(PurchasedRewardsTable.TABLE_NAME, null, null);

                String sql = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)",
                    PurchasedRewardsTable.TABLE_NAME,
                    PurchasedRewardsTable.COLUMN_REWARDS,
                    PurchasedRewardsTable.COLUMN_UPDATE_DATE);

                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindBlob(1, Serializer.serialize(new ArrayList<RewardItem>(list.rewards)));
                statement.bindLong(2, list.updateDate);

                if (statement.executeInsert() == -1)
                {
                    Log.w("Cannot save rewards");
                }

                db.setTransactionSuccessful();
	        }
	        finally
	        {
	            if (db != null)
	            {
	                db.endTransaction();
	                db.close();
	            }
	        }
	    }

	    /**
	     * An empty table gives an empty list and date 0, which hasPurchasedRewardsData reads as no
	     * data.
	     */
	    public synchronized RewardsList getPurchasedRewards()
	    {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;

            try
            {
                c = db.query(PurchasedRewardsTable.TABLE_NAME, null, null, null, null, null, null);

                List<RewardItem> rewards = Collections.emptyList();
                long updateDate = 0;

                if (c.moveToNext())
                {
                    @SuppressWarnings("unchecked")
					List<RewardItem> tmpList = (List<RewardItem>)Serializer.deserialize(c.getBlob(0));
                    rewards = tmpList;
                    updateDate = c.getLong(1);
                }

                return new RewardsList(rewards, updateDate);
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
	    }

        /**
         * The notification rows are read only when the metadata row exists. Without it, stored
         * notifications are ignored and the result is empty with date 0 and a null last id.
         */
        public synchronized NotificationsList getNotifications()
        {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;

            try
            {
                c = db.query(NotificationsListData.TABLE_NAME, null, null, null, null, null, null);

                List<Notification> notifications = Collections.emptyList();
                long updateDate = 0;
                String lastRecievedNotificationId = null;

                if (c.moveToNext())
                {
                    lastRecievedNotificationId = c.getString(0);
                    updateDate = c.getLong(1);

                    // The first cursor is closed and nulled before the variable is reused, so
                    // finally closes only the second cursor and the first is not leaked.
                    c.close();
                    c = null;

                    c = db.query(NotificationsTable.TABLE_NAME, null, null, null, null, null, null);
                    notifications = new ArrayList<Notification>(c.getCount());

                    while (c.moveToNext())
                    {
                    	Notification n = new Notification(c);
                    	notifications.add(n);
                    }
                }

                return new NotificationsList(notifications, updateDate, lastRecievedNotificationId);
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
        }

        /**
         * Replaces the single metadata row, leaving its last-id column NULL when no id is known,
         * then upserts every notification by id. Rows whose ids are absent from the list stay in
         * the table, and individual insert results are not checked.
         */
        public synchronized void saveNotifications(NotificationsList notificationsList)
        {
            SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.beginTransaction();

                ContentValues values = new ContentValues(2);

                if (notificationsList.lastRecievedNotification != null)
                {
                    values.put(NotificationsListData.COLUMN_LAST_NOTIFICATION_ID,
                            notificationsList.lastRecievedNotification);
                }

                values.put(NotificationsListData.COLUMN_UPDATE_DATE, notificationsList.updateDate);

                db.delete(NotificationsListData.TABLE_NAME, null, null);
                db.insert(NotificationsListData.TABLE_NAME, null, values);

                String sql = String.format(
                        "INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        NotificationsTable.TABLE_NAME,
                        NotificationsTable.COLUMN_ID,
                        NotificationsTable.COLUMN_NAME,
                        NotificationsTable.COLUMN_DESCRIPTION,
                        NotificationsTable.COLUMN_ICON,
                        NotificationsTable.COLUMN_CONTENT,
                        NotificationsTable.COLUMN_CREATED,
                        NotificationsTable.COLUMN_READ);

                SQLiteStatement statement = db.compileStatement(sql);

                for (Notification n: notificationsList.notifications)
                {
                	statement.clearBindings();
                	n.fillStatement(statement);
                	statement.executeInsert();
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * The read value is formatted into the SQL as "1" and only the id is bound, so one
         * compiled statement serves every id. An id with no row changes nothing.
         */
        public synchronized void setNotificationsRead(List<String> ids)
        {
            SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.beginTransaction();

                String sql = String.format(
                		"UPDATE %s SET %s=\"%d\" WHERE %s= ? ", 
                		NotificationsTable.TABLE_NAME, 
                		NotificationsTable.COLUMN_READ,
                		1,
                		NotificationsTable.COLUMN_ID);

                SQLiteStatement statement = db.compileStatement(sql);

                for (String id: ids)
                {
                	statement.clearBindings();
                	statement.bindString(1, id);
                	statement.execute();
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Deletes both rows and inserts TODAY and then TOTAL, each keyed by its enum ordinal with
         * its serialized Statistics as the blob.
         */
        public synchronized void saveStatistics(Statistics todayStatistics, Statistics totalStatistics)
        {
            SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.beginTransaction();

                db.delete(StatisticsTable.TABLE_NAME, null, null);

                String sql = String.format(
                		"INSERT INTO %s (%s, %s) VALUES (?, ?)", 
                		StatisticsTable.TABLE_NAME, 
                		StatisticsTable.COLUMN_PERIOD,
                		StatisticsTable.COLUMN_DATA);

                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindLong(1, Statistics.Period.TODAY.ordinal());
                statement.bindBlob(2, Serializer.serialize(todayStatistics));
                statement.executeInsert();

                statement.clearBindings();
                statement.bindLong(1, Statistics.Period.TOTAL.ordinal());
                statement.bindBlob(2, Serializer.serialize(totalStatistics));
                statement.executeInsert();

                db.setTransactionSuccessful();
            }
            finally
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Selects by ordinal and deserializes the blob in column 1; null when that period has no
         * row.
         */
        public synchronized Statistics getStatistics(Statistics.Period period)
        {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;

            try
            {
            	c = db.query(StatisticsTable.TABLE_NAME, null, 
            			StatisticsTable.COLUMN_PERIOD + " == " + period.ordinal(), null, null, null, null);

                if (c.moveToNext())
                {
                	return (Statistics)Serializer.deserialize(c.getBlob(1));
                }

                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
        }

        /**
         * Upserts by key inside its own transaction. The value must not be null, because
         * SQLiteStatement.bindString rejects null arguments.
         */
        public synchronized void saveValue(String key, String value)
        {
            SQLiteDatabase db = getWritableDatabase();

            try
            {
                db.beginTransaction();

                String sql = String.format(
                		"INSERT OR REPLACE INTO %s (%s, %s) VALUES (?, ?)", 
                		ValuesTable.TABLE_NAME, 
                		ValuesTable.COLUMN_KEY,
                		ValuesTable.COLUMN_VALUE);

                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                statement.bindString(1, key);
                statement.bindString(2, value);
                statement.executeInsert();

                db.setTransactionSuccessful();
            }
            finally
            {
                if (db != null)
                {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Returns the value column of the matching row, or null when the key has never been saved.
         */
        public synchronized String getValue(String key)
        {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;

            try
            {
            	c = db.query(ValuesTable.TABLE_NAME, null, 
            			ValuesTable.COLUMN_KEY + " == \"" + key + "\"", null, null, null, null);

                if (c.moveToNext())
                {
                	return c.getString(1);
                }

                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }

                if (db != null)
                {
                    db.close();
                }
            }
        }
	}

    /**
     * Pairs one owner with its offers. The constructor used decides which owner field is set and
     * which one stays null: Showcase builds shop items and FavoritesShowcase builds network items.
     * Its constructors are private, so only UserDAO creates them.
     */
    public static class ShowcaseItem
    {
    	private final Shop shop;
    	private final ShopNetwork shopNetwork;
    	private final ArrayList<Offer> offers;
    	
    	private ShowcaseItem(Shop shop, ArrayList<Offer> offers)
    	{
    		this.shop = shop;
    		this.shopNetwork = null;
    		this.offers = offers;
    	}

    	private ShowcaseItem(ShopNetwork shopNetwork, ArrayList<Offer> offers)
    	{
    		this.shop = null;
    		this.shopNetwork = shopNetwork;
    		this.offers = offers;
    	}

		public Shop getShop()
		{
			return shop;
		}

		public ShopNetwork getShopNetwork()
		{
			return shopNetwork;
		}

		/**
		 * Read-only view over the item's own list; the Offer objects are shared with the offers
		 * registry when restored.
		 */
		public List<Offer> getOffers()
		{
			return Collections.unmodifiableList(offers);
		}
    }

    /**
     * Location-based showcase. Its refresh thresholds, returned to Updatable, are 28,800,000 ms (8
     * hours) and 1000 m.
     */
    public class Showcase extends Updatable<ShowcaseItem>
    {
        private final static long UPDATE_INTERVAL_MS = 1000 * 60 * 60 * 8; // 8 hrs
        private final static long UPDATE_DISTANCE_M = 1000; // 1 km

        @Override
		public long getUpdateInterval()
        {
            return UPDATE_INTERVAL_MS;
        }

        @Override
		public boolean usesLocation()
        {
            return true;
        }

        @Override
		public long getUpdateDistance()
        {
            return UPDATE_DISTANCE_M;
        }

        /**
         * Returns silently while a request is pending. Without a current location, listeners
         * receive UNKNOWN_LOCATION and the in-progress flag is not set. The location captured here
         * is used for both the request and the stored center.
         */
        @Override
		public void update()
        {
            if (updateInProgress)
            {
            	return;
            }

            final Location lastLocation = Locator.getInstance().getCurrentLocation();

            if (lastLocation == null)
            {
                for (Showcase.OnUpdateListener<ShowcaseItem> listener: observer.getListeners())
                {
                	listener.onUpdateFailed(Error.UNKNOWN_LOCATION, null);
                }

                return;
            }

            updateInProgress = true;

            for (Showcase.OnUpdateListener<ShowcaseItem> listener: observer.getListeners())
            {
            	listener.onUpdateStarted();
            }

            Server.getInstance().getShowcaseShops(new ServerListener()
            {
                @Override
				public void onOperationComplete(Object result)
                {
                    updateInProgress = false;

                    ArrayList<ShowcaseItem> newList;
                    ArrayList<Shop> allShops;
                    ArrayList<Offer> allOffers;

                    // The whole array is parsed into locals first, so a bad element leaves items,
                    // center and timestamp as they were and reports INVALID_RESPONSE.
                    try
                    {
                        JSONArray json = (JSONArray)result;
						newList = new ArrayList<ShowcaseItem>(json.length());
                        allShops = new ArrayList<Shop>();
                        allOffers = new ArrayList<Offer>();

                        for (int i=0; i<json.length(); i++)
                        {
                        	JSONObject obj = json.getJSONObject(i);

                        	Shop shop = Shop.fromJSONObject(UserDAO.this, obj.getJSONObject("shop"));
                            shop.setOffersNeedsUpdate(true);
                        	allShops.add(shop);

                            JSONArray terms = obj.getJSONArray("terms");
                            ArrayList<Offer> offersForThisShop = new ArrayList<Offer>();

                            for (int j=0; j<terms.length(); j++)
                            {
                            	Offer offer = Offer.fromJson(UserDAO.this, null, terms.getJSONObject(j));
                            	offersForThisShop.add(offer);
                            	allOffers.add(offer);
                            }

                            ShowcaseItem showcaseItem = new ShowcaseItem(shop, offersForThisShop);
                            newList.add(showcaseItem);
                        }
                    }
                    catch (Exception ex)
                    {
                        onOperationFailed(Error.INVALID_RESPONSE, null);
                        return;
                    }

                    // The center comes from the location captured when the request started, not
                    // from where the device is when the response arrives.
                    lastUpdate = new Date().getTime();
                    centerLocation =
                    		new GeoPoint(Geo.dblToE6(lastLocation.getLatitude()), Geo.dblToE6(lastLocation.getLongitude()));
                    items = newList;

                    // Shops and offers are saved before the showcase rows that refer to them by
                    // id. The three values are what restoreShowcase reads back.
                    database.saveShops(allShops);
                    database.saveOffers(allOffers);
                    database.saveShowcase(newList);
                    database.saveValue("showcase_last_update", Long.toString(lastUpdate));
                    database.saveValue("showcase_lat_e6", Integer.toString(Geo.dblToE6(lastLocation.getLatitude())));
                    database.saveValue("showcase_lon_e6", Integer.toString(Geo.dblToE6(lastLocation.getLongitude())));

                    for (Showcase.OnUpdateListener<ShowcaseItem> listener: observer.getListeners())
                    {
                    	listener.onUpdated(newList);
                    }
                }

                @Override
				public void onOperationFailed(Error error, String description)
                {
                    updateInProgress = false;

                    for (Showcase.OnUpdateListener<ShowcaseItem> listener: observer.getListeners())
                    {
                    	listener.onUpdateFailed(error, description);
                    }
                }

            }, owner, lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    /**
     * Showcase of favorite shop networks; it does not use location, and Updatable receives an
     * 8-hour refresh interval.
     */
    public class FavoritesShowcase extends Updatable<ShowcaseItem>
    {
        private final static long UPDATE_INTERVAL_MS = 1000 * 60 * 60 * 8; // 8 hrs

        @Override
		public long getUpdateInterval()
        {
            return UPDATE_INTERVAL_MS;
        }

        @Override
		public boolean usesLocation()
        {
            return false;
        }

        /**
         * Mirrors Showcase.update without the location check: it parses network-plus-terms
         * entries, then saves networks, offers, favorites_showcase rows and the timestamp before
         * notifying listeners.
         */
        @Override
		public void update()
        {
            if (updateInProgress)
            {
            	return;
            }

            updateInProgress = true;

            for (Showcase.OnUpdateListener<ShowcaseItem> listener: observer.getListeners())
            {
            	listener.onUpdateStarted();
            }

            Server.getInstance().getFavoritesShowcaseShops(new ServerListener()
            {
                @Override
				public void onOperationComplete(Object result)
                {
                    updateInProgress = false;

                    ArrayList<ShowcaseItem> newList;
                    ArrayList<ShopNetwork> allShopNetworks;
                    ArrayList<Offer> allOffers;

                    try
                    {
                        JSONArray json = (JSONArray)result;
						newList = new ArrayList<ShowcaseItem>(json.length());
                        allShopNetworks = new ArrayList<ShopNetwork>();
                        allOffers = new ArrayList<Offer>();

                        for (int i=0; i<json.length(); i++)
                        {
                        	JSONObject obj = json.getJSONObject(i);

                        	ShopNetwork shopNetwork = ShopNetwork.fromJSONObject(UserDAO.this, obj.getJSONObject("network"));
                            shopNetwork.setOffersNeedsUpdate(true);
                        	allShopNetworks.add(shopNetwork);

                            JSONArray terms = obj.getJSONArray("terms");
                            ArrayList<Offer> offersForThisShop = new ArrayList<Offer>();

                            for (int j=0; j<terms.length(); j++)
                            {
                            	Offer offer = Offer.fromJson(UserDAO.this, null, terms.getJSONObject(j));
                            	offersForThisShop.add(offer);
                            	allOffers.add(offer);
                            }

                            ShowcaseItem showcaseItem = new ShowcaseItem(shopNetwork, offersForThisShop);
                            newList.add(showcaseItem);
                        }
                    }
                    catch (Exception ex)
                    {
                        onOperationFailed(Error.INVALID_RESPONSE, null);
                        return;
                    }

                    lastUpdate = new Date().getTime();
                    items = newList;

                    database.saveShopNetworks(null, allShopNetworks);
                    database.saveOffers(allOffers);
                    database.saveFavoriteShowcase(newList);
                    database.saveValue("favorites_showcase_last_update", Long.toString(lastUpdate));

                    for (Showcase.OnUpdateListener<ShowcaseItem> listener: observer.getListeners())
                    {
                    	listener.onUpdated(newList);
                    }
                }

                @Override
				public void onOperationFailed(Error error, String description)
                {
                    updateInProgress = false;

                    for (Showcase.OnUpdateListener<ShowcaseItem> listener: observer.getListeners())
                    {
                    	listener.onUpdateFailed(error, description);
                    }
                }

            }, owner);
        }
    }

    /**
     * Purchased rewards list. Unlike the other Updatables, it fires both its observer listeners
     * and the DAO's PurchasedRewardsListener list.
     */
    public class PurchasedRewards extends Updatable<RewardItem>
    {
        private final static long UPDATE_INTERVAL_MS = 1000 * 60 * 5; // 5 min

        @Override
		public long getUpdateInterval()
        {
            return UPDATE_INTERVAL_MS;
        }

        @Override
		public boolean usesLocation()
        {
            return false;
        }

        /**
         * Example: while idle, lastUpdate 0 or 1 gives a difference far above 300,000 ms, so this
         * returns true; during an update it returns false.
         */
        @Override
		public boolean isUpdateNeeded()
        {
            return !updateInProgress &&
                    (new Date().getTime() - lastUpdate > UPDATE_INTERVAL_MS);
        }

        /**
         * Throws IllegalStateException instead of returning when a request is pending, so callers
         * should check isUpdateInProgress or isUpdateNeeded before calling it.
         */
        @Override
		public void update()
        {
            if (updateInProgress)
            {
                throw new IllegalStateException("Cannot update rewards: update is already in progress");
            }

            updateInProgress = true;

            for (Updatable.OnUpdateListener<RewardItem> listener: observer.getListeners())
            {
            	listener.onUpdateStarted();
            }

            for (PurchasedRewardsListener listener: purchasedRewardsListeners)
            {
                listener.onPurchasedRewardsUpdateStarted();
            }

            Server.getInstance().getPurchasedRewards(new ServerListener()
            {
                @Override
                public void onOperationComplete(Object result)
                {
                    updateInProgress = false;

                    List<RewardItem> newList;

                    try
                    {
                        JSONArray json = (JSONArray)result;
						newList = new ArrayList<RewardItem>(json.length());

                        for (int i=0; i<json.length(); i++)
                        {
                            JSONObject obj = json.getJSONObject(i);
                            PurchasedReward reward = new PurchasedReward(obj);
                            newList.add(reward);
                        }
                    }
                    catch (Exception ex)
                    {
                        onOperationFailed(Error.INVALID_RESPONSE, null);
                        return;
                    }

                    // items gets its own copy of the parsed list. The database stores newList with
                    // the same timestamp, which restorePurchasedRewards reads back.
                    items = new ArrayList<RewardItem>(newList);
                    lastUpdate = new Date().getTime();

                    database.savePurchasedRewards(new RewardsList(newList, lastUpdate));

                    for (Updatable.OnUpdateListener<RewardItem> listener: observer.getListeners())
                    {
                    	listener.onUpdated(items);
                    }

                    for (PurchasedRewardsListener listener: purchasedRewardsListeners)
                    {
                        listener.onPurchasedRewardsUpdated(items);
                    }
                }

                @Override
                public void onOperationFailed(Error error, String description)
                {
                    updateInProgress = false;

                    for (Updatable.OnUpdateListener<RewardItem> listener: observer.getListeners())
                    {
                    	listener.onUpdateFailed(error, description);
                    }

                    for (PurchasedRewardsListener listener: purchasedRewardsListeners)
                    {
                        listener.onPurchasedRewardsUpdateFailed(error, description);
                    }
                }

            }, owner);
        }
    }

    /**
     * Server-backed list of shops and malls. The tag names its stored row and method selects the
     * server query. Its refresh thresholds are 3,600,000 ms (1 hour) and 1000 m.
     */
    public class PlacesList extends Updatable<Place>
    {
        private final static long UPDATE_INTERVAL_MS = 1000 * 60 * 60; // 1 hr
        private final static long UPDATE_DISTANCE_M = 1000; // 1 km

        private String tag;
        private Method method;

        private PlacesList(String tag, Method method)
        {
            super();
            this.tag = tag;
            this.method = method;
        }

        public String getTag()
        {
            return tag;
        }

        @Override
		public long getUpdateInterval()
        {
            return UPDATE_INTERVAL_MS;
        }

        @Override
		public boolean usesLocation()
        {
            return true;
        }

        @Override
		public long getUpdateDistance()
        {
            return UPDATE_DISTANCE_M;
        }

        /**
         * Returns silently while a request is pending and reports UNKNOWN_LOCATION when no
         * location is known. The captured location feeds the request, the stored center and the
         * failure handler.
         */
        @Override
		public void update()
        {
            if (updateInProgress)
            {
            	return;
            }

            final Location lastLocation = Locator.getInstance().getCurrentLocation();

            if (lastLocation == null)
            {
                for (Updatable.OnUpdateListener<Place> listener: observer.getListeners())
                {
                	listener.onUpdateFailed(Error.UNKNOWN_LOCATION, null);
                }

                return;
            }

            updateInProgress = true;

            for (Updatable.OnUpdateListener<Place> listener: observer.getListeners())
            {
            	listener.onUpdateStarted();
            }

            Server.getInstance().getShops(new ServerListener()
            {
                @Override
                public void onOperationComplete(Object result)
                {
                    updateInProgress = false;

                    List<Shop> newShops = new ArrayList<Shop>();
                    List<Mall> newMalls = new ArrayList<Mall>();
                    ArrayList<Place> newPlaces = new ArrayList<Place>();

                    try
                    {
                        JSONArray json = (JSONArray)result;

                    	for (int i=0; i<json.length(); i++)
                    	{
                    		JSONObject obj = json.getJSONObject(i);

                    		// Each element is classified by its id key: "shopId" makes a Shop and
                    		// "mallId" makes a Mall. An element with neither throws, which aborts
                    		// the whole parse and reports INVALID_RESPONSE.
                    		if (obj.has("shopId"))
                    		{
	                    		Shop shop = Shop.fromJSONObject(UserDAO.this, obj);
	                    		shop.setOffersNeedsUpdate(true);
	                    		newShops.add(shop);
	                    		newPlaces.add(shop);
                    		}
                    		else if (obj.has("mallId"))
                    		{
                    			Mall mall = Mall.fromJSONObject(UserDAO.this, obj);
                    			newMalls.add(mall);
                    			newPlaces.add(mall);
                    		}
                    		else
                    		{
                    			throw new RuntimeException("Neither shopId nor mallId is present in object: " + obj.toString());
                    		}
                    	}
                    }
                    catch (Exception ex)
                    {
                        onOperationFailed(Error.INVALID_RESPONSE, null);
                        return;
                    }

                    items = newPlaces;
                    centerLocation =
                    		new GeoPoint(Geo.dblToE6(lastLocation.getLatitude()), Geo.dblToE6(lastLocation.getLongitude()));
                    lastUpdate = new Date().getTime();

                    // The networks of the new shops are saved first. Several shops can share one
                    // network; the repeated rows are harmless because saveShopNetworks upserts by
                    // id.
                    List<ShopNetwork> networksToSave = new ArrayList<ShopNetwork>();

                    for (Shop shop: newShops)
                    {
                    	if (shop.getNetwork() != null)
                    	{
                    		networksToSave.add(shop.getNetwork());
                    	}
                    }

                    database.saveShopNetworks(null, networksToSave);
                    // Sized for up to two offers per shop, the check-in offer and the walk-in
                    // offer; absent offers are skipped.
                    List<Offer> offersToSave = new ArrayList<Offer>(newShops.size() * 2);

                    for (Shop shop: newShops)
                    {
                        if (shop.getCheckinOffer() != null)
                        {
                        	offersToSave.add(shop.getCheckinOffer());
                        }

                        if (shop.getWalkinOffer() != null)
                        {
                        	offersToSave.add(shop.getWalkinOffer());
                        }
                    }

                    // Offers, shops and malls are written before the list row that refers to them
                    // by prefixed id, so getPlacesList can resolve every stored entry.
                    database.saveOffers(offersToSave);
                    database.saveShops(newShops);
                    database.saveMalls(newMalls);
                    database.savePlacesList(PlacesList.this);

                    for (Updatable.OnUpdateListener<Place> listener: observer.getListeners())
                    {
                    	// Each listener gets its own copy of items.
                    	listener.onUpdated(new ArrayList<Place>(items));
                    }
                }

                @Override
				public void onOperationFailed(Error error, String description)
                {
                    // This handler is also reached from the parse-failure path, where the error is
                    // INVALID_RESPONSE and the list is kept.
                    updateInProgress = false;

                    // Clear the list if the location is not supported
                    if (error == Error.LOCATION_NOT_SUPPORTED)
                    {
                        // Stores an empty list stamped with the request location and current time,
                        // so the saved row records that this place returned no results.
                        items.clear();
                        centerLocation =
                        		new GeoPoint(Geo.dblToE6(lastLocation.getLatitude()), Geo.dblToE6(lastLocation.getLongitude()));
                        lastUpdate = new Date().getTime();
                        database.savePlacesList(PlacesList.this);
                    }

                    for (Updatable.OnUpdateListener<Place> listener: observer.getListeners())
                    {
                    	listener.onUpdateFailed(error, description);
                    }
                }

            }, owner, method, lastLocation.getLatitude(), lastLocation.getLongitude(), null);
        }
    }
}
