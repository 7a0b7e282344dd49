/*
 * Turns each app-level operation into an SPRequest for a Consts.Method with named string
 * parameters, then runs it with the caller's ServerListener and the shape it expects back (object,
 * array, boolean or nothing). Results and failures reach the caller only through that listener.
 * The singleton also keeps a list of critical-error listeners. SPResponse notifies them through
 * sendCriticalErrorNotification when the server reports an invalid user id, a bad signature or a
 * ban. Most methods throw NullPointerException before building a request when the listener or user
 * is null, and coordinates are always sent as four-decimal strings in the US locale.
 */
package com.tellazo.shoppoints.model.server;

import android.text.TextUtils;

import com.tellazo.shoppoints.model.BonusManager;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.utils.StringUtils;
import com.tellazo.utils.UDID;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * An enum with one constant, so the JVM creates the one instance that getInstance returns.
 */
public enum Server {
    INSTANCE;

    /**
     * Gets the result of one request: either the parsed value matching the requested ResponseType,
     * or the error and the server's optional message.
     */
    public interface ServerListener {
        public void onOperationComplete(Object result);

        public void onOperationFailed(Consts.Error error, String errorMessage);
    }

    /**
     * Told about errors that concern the whole session rather than a single request, whichever
     * call caused them.
     */
    public static interface OnCriticalErrorListener {
        void onInvalidUserIdRecieved();

        void onInvalidSignaruteRecieved();

        void onUserBannedRecieved();
    }

    /**
     * Shared by every request, since the enum has a single instance.
     */
    private List<OnCriticalErrorListener> criticalErrorListeners = new LinkedList<OnCriticalErrorListener>();

    public static Server getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private so that only classes in this package, such as SPResponse, can raise critical
     * errors. Every registered listener is called in turn for the one matching error.
     */
    void sendCriticalErrorNotification(Consts.Error e) {
        switch (e) {
            case INVALID_USER_ID: {
                for (OnCriticalErrorListener l : criticalErrorListeners) {
                    l.onInvalidUserIdRecieved();
                }
                break;
            }
            case INCORRECT_SIGNATURE: {
                for (OnCriticalErrorListener l : criticalErrorListeners) {
                    l.onInvalidSignaruteRecieved();
                }
                break;
            }
            case USER_BANNED: {
                for (OnCriticalErrorListener l : criticalErrorListeners) {
                    l.onUserBannedRecieved();
                }
                break;
            }
            default:
                // Only the three critical codes are valid here; any other value means the caller
                // passed the wrong error.
                throw new RuntimeException("Unknown critical error: " + e);
        }
    }

    public void addOnCriticalErrorListener(OnCriticalErrorListener l) {
        // contains() relies on equals(), so adding the same listener twice leaves one entry and it
        // is called once per error.
        if (!criticalErrorListeners.contains(l)) {
            criticalErrorListeners.add(l);
        }
    }

    public void removeOnCriticalErrorListener(OnCriticalErrorListener l) {
        criticalErrorListeners.remove(l);
    }

    /****************************************************************************/
    /************************* PLATFORM SERVER METHODS **************************/
    /****************************************************************************/

    public void registerDevice(ServerListener l) {
        // Anonymous registration sends no user, only the device identifier from UDID.
        SPRequest request = new SPRequest(Consts.Method.REGISTER_ANONYMOUS, null, "deviceId", UDID.id());
        // The only request in this class with an explicit timeout, given in milliseconds.
        request.setTimeout(5000); // 5 seconds timeout
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    /****************************************************************************/
    /**************************** PROFILE METHODS *******************************/
    /****************************************************************************/

    public void getProfile(ServerListener l, User user) {
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request = new SPRequest(Consts.Method.GET_PROFILE, user);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void setProfile(ServerListener l,
                           User user,
                           String firstName,
                           String lastName,
                           User.Sex sex,
                           String phone,
                           String email,
                           String birthday) {
        if (user == null) {
            throw new NullPointerException();
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only non-empty fields are sent, so an empty or null argument omits its parameter rather
        // than sending a blank value.
        if (!TextUtils.isEmpty(firstName)) {
            params.add(new BasicNameValuePair("firstName", firstName));
        }
        if (!TextUtils.isEmpty(lastName)) {
            params.add(new BasicNameValuePair("lastName", lastName));
        }
        if (sex != null) {
            // Sex is sent as its numeric value, for example a sex whose value is 1 becomes "1".
            params.add(new BasicNameValuePair("sex", Integer.toString(sex.value)));
        }
        if (!TextUtils.isEmpty(phone)) {
            params.add(new BasicNameValuePair("phone", phone));
        }
        if (!TextUtils.isEmpty(email)) {
            params.add(new BasicNameValuePair("email", email));
        }
        if (!TextUtils.isEmpty(birthday)) {
            params.add(new BasicNameValuePair("birthday", birthday));
        }

        SPRequest request = new SPRequest(Consts.Method.SET_PROFILE, user, params);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    /****************************************************************************/
    /*********************** SOCIAL NOTIFICATION METHODS ************************/
    /****************************************************************************/

    public void getNotifications(ServerListener listener, User user, String lastRecievedNotificationId,
                                 List<String> unreadIds) {
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request;
        // Without a last id only unreadIds is sent; with one, lastId comes first in the same
        // request.
        if (TextUtils.isEmpty(lastRecievedNotificationId)) {
            // The id list is serialized as a JSON array string, e.g. ["a","b"], inside a single
            // form parameter.
            request = new SPRequest(Consts.Method.GET_NOTIFICATIONS, user, "unreadIds",
                    new JSONArray(unreadIds).toString());
        }
        else {
            request =
                    new SPRequest(Consts.Method.GET_NOTIFICATIONS, user, "lastId", lastRecievedNotificationId,
                            "unreadIds", new JSONArray(unreadIds).toString());
        }
        request.execute(listener, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void markNotificationsAsRead(ServerListener l, User user, List<String> ids) {
        if (user == null) {
            throw new NullPointerException();
        }

        // Ids are sent as one JSON array string, and NOTHING means the listener gets no parsed
        // value.
        SPRequest request =
                new SPRequest(Consts.Method.READ_NOTIFICATIONS, user, "notificationIds", new JSONArray(ids).toString());
        request.execute(l, SPResponse.ResponseType.NOTHING);
    }

    /****************************************************************************/
    /*************************** SOCIAL AUTH METHODS ****************************/
    /****************************************************************************/

    public void register(ServerListener l, User anonymousUser, String email, String password, String firstName,
                         String lastName, User.Sex sex, String birthday) {
        if (anonymousUser == null) {
            throw new NullPointerException();
        }

        // sex.value is dereferenced here, so sex must be non-null or this throws
        // NullPointerException. The other values are passed as given.
        SPRequest request =
                new SPRequest(Consts.Method.REGISTER, anonymousUser, "email", email, "password", password, "firstName",
                        firstName, "lastName", lastName, "sex", String.valueOf(sex.value),
                        "birthday", birthday
                );
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void login(ServerListener l, User anonymousUser, String email, String password) {
        if (anonymousUser == null) {
            throw new NullPointerException();
        }

        // Login also sends the device identifier, matching what registerDevice sent.
        SPRequest request =
                new SPRequest(Consts.Method.LOGIN, anonymousUser, "email", email, "password", password, "deviceId",
                        UDID.id());
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void registerExternal(ServerListener l, User anonymousUser, SocialServiceType externalService,
                                 String accessToken) {
        if (anonymousUser == null) {
            throw new NullPointerException();
        }

        SPRequest request =
                new SPRequest(Consts.Method.REGISTER_EXTERNAL, anonymousUser, "service", Integer.toString(externalService
                        .getValue()), "accessToken", accessToken);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void loginExternal(ServerListener l, User anonymousUser, SocialServiceType externalService,
                              String accessToken) {
        if (anonymousUser == null) {
            throw new NullPointerException();
        }

        SPRequest request =
                new SPRequest(Consts.Method.LOGIN_EXTERNAL, anonymousUser, "service", Integer.toString(externalService
                        .getValue()), "accessToken", accessToken, "deviceId", UDID.id());
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void linkExternal(ServerListener l, User user, SocialServiceType externalService, String accessToken) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request =
                new SPRequest(Consts.Method.LINK_EXTERNAL, user, "service", Integer.toString(externalService.getValue()),
                        "accessToken", accessToken);
        request.execute(l, SPResponse.ResponseType.NOTHING);
    }

    public void unlinkExternal(ServerListener l, User user, SocialServiceType externalService) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request =
                new SPRequest(Consts.Method.UNLINK_EXTERNAL, user, "service", Integer.toString(externalService.getValue()));
        request.execute(l, SPResponse.ResponseType.NOTHING);
    }

    /****************************************************************************/
    /***************************** SHOP METHODS *********************************/
    /****************************************************************************/

    public void getShop(ServerListener l, User user, String shopId) {
        if (l == null) {
            throw new NullPointerException();
        }
        // Unlike most methods, user is not checked here; it is passed to SPRequest as given,
        // possibly null.
        if (shopId == null) {
            throw new NullPointerException();
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("shopId", shopId));

        SPRequest request = new SPRequest(Consts.Method.GET_SHOP, user, params);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    /**
     * The caller chooses the endpoint, so the same parameter building serves several shop-list
     * methods.
     */
    public void getShops(ServerListener l, User user, Consts.Method method, double latitude, double lng, String mallId) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // A mall id takes priority; coordinates are sent only when it is empty or null.
        if (!TextUtils.isEmpty(mallId)) {
            params.add(new BasicNameValuePair("mallId", mallId));
        }
        else {
            // Locale.US keeps the decimal point as a dot, and %.4f rounds, e.g. 55.751249 becomes
            // "55.7512".
            params.add(new BasicNameValuePair("lat", String.format(Locale.US, "%.4f", latitude)));
            params.add(new BasicNameValuePair("lng", String.format(Locale.US, "%.4f", lng)));
        }

        SPRequest request = new SPRequest(method, user, params);
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    public void findShops(ServerListener l, User user, double lat, double lng, String query) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", String.format(Locale.US, "%.4f", lat)));
        params.add(new BasicNameValuePair("lng", String.format(Locale.US, "%.4f", lng)));
        // The query is added as given, even when null or empty.
        params.add(new BasicNameValuePair("filter", query));

        SPRequest request = new SPRequest(Consts.Method.FIND_SHOPS, user, params);
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    public void getOffers(ServerListener l, User user, OffersOwner.OffersOwnerType ownerType, String ownerId) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        // The parameter name comes from the owner type's idKey, so one call serves every kind of
        // offer owner.
        SPRequest request = new SPRequest(Consts.Method.GET_TERMS, user, ownerType.idKey, ownerId);
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    /******************************************** CHECK IN / SCAN *******************************/

    public void checkIn(ServerListener l, User user, int offerId, OffersOwner.OffersOwnerType entityType, String entityId) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        // The offer id is sent under the name "termId", as in the other offer calls here.
        SPRequest request = new SPRequest(Consts.Method.CHECK_IN, user, entityType.idKey, entityId, "termId", Integer
                .toString(offerId));
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void sendScan(ServerListener l, User user, int offerId, OffersOwner.OffersOwnerType entityType, String entityId,
                         String code, boolean isQR, double lat, double lng) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }
        // An empty code is rejected before any request is built.
        if (TextUtils.isEmpty(code)) {
            throw new IllegalArgumentException("Barcode value must not be empty");
        }

        SPRequest request =
                new SPRequest(isQR ? Consts.Method.SCAN_ONE_TIME : Consts.Method.SCAN_OFFER, user, "termId", Integer
                        .toString(offerId), "code", code, "lat", String.format(Locale.US, "%.4f", lat), "lng", String
                        .format(Locale.US, "%.4f", lng), entityType.idKey, entityId);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    /******************************************** WALK IN ***************************************/

    public void walkIn(ServerListener l, User user, int offerId, Integer beaconId, String shopId, double lat,
                       double lng, int authCode) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request =
                new SPRequest(Consts.Method.WALK_IN, user, "beaconId", beaconId.toString(), "shopId", shopId,
                        "termId", Integer.toString(offerId), "lat", String.format(Locale.US, "%.4f", lat), "lng", String
                        .format(Locale.US, "%.4f", lng), "authCode", Integer.toString(authCode));
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }
    /******************************************** SPECIAL BONUSES *********************************/

    public void useSpecial(ServerListener l, User user, BonusManager.SpecialBonusType type) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        // The bonus type is sent as whatever getVal() returns, under the name "type".
        SPRequest request = new SPRequest(Consts.Method.USE_SPECIAL_BONUS, user, "type", type.getVal());
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    public void resetBonuses(ServerListener l, User user) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request = new SPRequest(Consts.Method.RESET_BONUSES, user);
        // Reset expects no payload back, only success or failure.
        request.execute(l, SPResponse.ResponseType.NOTHING);
    }

    /******************************************** SHOWCASE SHOPS *********************************/

    public void getShowcaseShops(ServerListener l, User user, double lat, double lng) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Both coordinates are always sent here, with no mall alternative.
        params.add(new BasicNameValuePair("lat", String.format(Locale.US, "%.4f", lat)));
        params.add(new BasicNameValuePair("lng", String.format(Locale.US, "%.4f", lng)));

        SPRequest request = new SPRequest(Consts.Method.GET_SHOWCASE_SHOPS, user, params);
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    public void getFavoritesShowcaseShops(ServerListener l, User user) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        // Sends only the user, with no extra parameters.
        SPRequest request = new SPRequest(Consts.Method.GET_FAVORITE_SHOWCASE, user);
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    /******************************************** REWARDS **********************************/

    public void getAvailableRewards(ServerListener l, User user, String rewardGroupId) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request;
        // groupId is sent only when it is non-empty; otherwise the request carries only the user.
        if (TextUtils.isEmpty(rewardGroupId)) {
            request = new SPRequest(Consts.Method.GET_REWARDS, user);
        }
        else {
            request = new SPRequest(Consts.Method.GET_REWARDS, user, "groupId", rewardGroupId);
        }
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    /**
     * Requests the used rewards; the listener receives a JSON array.
     */
    public void getPurchasedRewards(ServerListener l, User user) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request = new SPRequest(Consts.Method.GET_USED_REWARDS, user);
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    /**
     * Use bonuses to buy/receive the specified reward.
     * The listener receives a boolean result.
     *
     * @param rewardId is reward ID
     * @param optionId is option ID for reward
     */
    public void buyRewards(ServerListener l, User user, String rewardId, String optionId) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }
        if (rewardId == null) {
            throw new NullPointerException();
        }

        // optionId is not checked and may be passed through as null.
        SPRequest request = new SPRequest(Consts.Method.USE_REWARD, user, "rewardId", rewardId, "optionId", optionId);
        request.execute(l, SPResponse.ResponseType.BOOLEAN);
    }

    /******************************** PROMO ************************************************/

    public void usePromo(ServerListener l, User user, String code) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }
        if (code == null) {
            throw new NullPointerException();
        }

        SPRequest request = new SPRequest(Consts.Method.USE_PROMO, user, "promoCode", code);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    /******************************************** CHANGE PASSWORD *******************************/

    public void changePassword(ServerListener l, User user, String oldPass, String newPass) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request =
                new SPRequest(Consts.Method.CHANGE_PASSWORD, user, "oldPassword", oldPass, "newPassword", newPass);
        request.execute(l, SPResponse.ResponseType.BOOLEAN);
    }

    public void resetPassword(ServerListener l, User user, String email) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        // A user is still required even though the email names the account.
        SPRequest request = new SPRequest(Consts.Method.RESET_PASSWORD, user, "email", email);
        request.execute(l, SPResponse.ResponseType.BOOLEAN);
    }

    /******************************************** GCM *******************************************/

    public void sendGCMToken(ServerListener l, User user, String token) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        // The push token is passed as given, with no local checks.
        SPRequest request = new SPRequest(Consts.Method.SEND_GCM_TOKEN, user, "token", token);
        request.execute(l, SPResponse.ResponseType.BOOLEAN);
    }

    /******************************************** STATISTICS ************************************/

    public void getStatistics(ServerListener l, User user) {
        // Like getProfile, this does not check the listener before running the request.
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request = new SPRequest(Consts.Method.GET_STATISTICS, user);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }

    /******************************************** NETWORKS ************************************/
    public void getNetworks(ServerListener l, User user) {
        if (user == null) {
            throw new NullPointerException();
        }

        // The listener receives a JSON array for this call.
        SPRequest request = new SPRequest(Consts.Method.GET_NETWORKS, user);
        request.execute(l, SPResponse.ResponseType.JSON_ARRAY);
    }

    public void addToFavorites(ServerListener l, User user, String... networkIds) {
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request;
        // A single id is sent as "networkId"; any other count is joined with commas under
        // "networkIds", e.g. {"3","7"} becomes "3,7".
        if (networkIds.length == 1) {
            request = new SPRequest(Consts.Method.ADD_TO_FAVORITE, user, "networkId", networkIds[0]);
        }
        else {
            request = new SPRequest(Consts.Method.ADD_TO_FAVORITE, user, "networkIds", StringUtils.join(networkIds, ","));
        }
        request.execute(l, SPResponse.ResponseType.BOOLEAN);
    }

    public void removeFromFavorites(ServerListener l, User user, String... networkIds) {
        if (user == null) {
            throw new NullPointerException();
        }

        SPRequest request;
        if (networkIds.length == 1) {
            // Same single-or-joined choice of parameter as addToFavorites.
            request = new SPRequest(Consts.Method.REMOVE_FROM_FACORITE, user, "networkId", networkIds[0]);
        }
        else {
            request = new SPRequest(Consts.Method.REMOVE_FROM_FACORITE, user, "networkIds", StringUtils.join(networkIds, ","));
        }
        request.execute(l, SPResponse.ResponseType.BOOLEAN);
    }

    /******************************************** UPLOAD IMAGE ************************************/
    public void uploadImage(ServerListener l, User user, File img) {
        if (l == null) {
            throw new NullPointerException();
        }
        if (user == null) {
            throw new NullPointerException();
        }

        // The file goes to a separate SPRequest constructor that takes a File instead of
        // name/value pairs.
        SPRequest request = new SPRequest(Consts.Method.UPLOAD_AVATAR, user, img);
        request.execute(l, SPResponse.ResponseType.JSON_OBJECT);
    }
}
