/*
 * Holds the server addresses, the API version and two enums for the backend protocol. Error turns
 * numeric result codes into named constants, and fromInt performs the lookup. Method pairs each
 * operation with the exact string sent as the request's method parameter. SPRequest, Image and
 * DefaultErrorHandler read these values.
 */
package com.tellazo.shoppoints.model.server;

public final class Consts {

    /**
     * Private constructor; only the static members are meant to be used.
     */
    private Consts() {
    }

    // Each address can be pointed elsewhere by the system property named beside it.
    static final String API_URL = System.getProperty("shoppoints.api.url", "https://api.loyalty.example/api");

    /**
     * Image appends an id_WxH postfix straight onto this string, with no separator added.
     */
    public static final String BASE_CLOUD_URL = System.getProperty("shoppoints.cloud.url", "http://storage.loyalty.example");
    public static final String BASE_URL = System.getProperty("shoppoints.base.url", "http://api.loyalty.example");

    /**
     * Sent with every request as the "v" parameter, and so included in the signature.
     */
    static final String API_VERSION = "20";

    /**
     * Each constant carries the integer code it is matched against in fromInt. CONNECTION_PROBLEMS
     * and INVALID_RESPONSE are also produced locally by SPRequest.
     */
    public static enum Error {
        SERVER_ON_MAINTAINCE(-5),
        UNKNOWN_LOCATION(-4),
        WRONG_USER(-3),
        CONNECTION_PROBLEMS(-2),
        INVALID_RESPONSE(-1),
        UNKNOWN(0),
        INCORRECT_SIGNATURE(1),
        INVALID_USER_ID(2),
        UNKNOWN_METHOD(3),
        WRONG_PARAMETERS(4),
        TOO_MANY_REQUESTS(5),
        USER_BANNED(6),
        BONUS_ALREADY_USED(11),
        WRONG_CODE(12),
        NOT_ENOUGH_POINTS(13),
        AVATAR_IMAGE_NOT_FOUND(14),
        FRIENDS_PROMO_CODE_NOT_FOUND(15),
        FRIENDS_PROMO_CODE_ALREADY_SET(16),
        TIME_TO_ENTER_PROMO_CODE_EXPIRED(17),
        EXTERNAL_SERVICE_ERROR(20),
        TOO_MANY_PHONE_CHANGES(21),
        PHONE_NUMBER_OR_EMAIL_NOT_CONFIRMED(22),
        INCORRECT_LOGIN(23),
        EMAIL_ALREADY_REGISTERED(24),
        PROFILE_ALREADY_USED(25),
        PROFILE_NOT_LINKED(26),
        EMAIL_NOT_CONFIRMED(27),
        EMAIL_NOT_FOUND(28),
        LOCATION_NOT_SUPPORTED(29),
        USER_ALREADY_REGISTERED(30),
        PROFILE_IS_NOT_REGISTERED(31),
        USER_IS_NOT_REGISTERED(32),
        BONUS_IS_DENIED(33),
        SCAN_REQUIRES_WALKIN(35),
        SCAN_TOO_FAR_FROM_SHOP(36),
        REWARD_NOT_AVAILABLE(38),
        PHONE_IS_ALREADY_REGISTERED(39);

        private Error(int errorCode) {
            this.errorCode = errorCode;
        }

        private final int errorCode;

        /**
         * Performs a linear scan over every constant. A code with no constant, such as 7 or 10,
         * falls through to UNKNOWN(0).
         */
        public static Error fromInt(int code) {
            for (int i = 0; i < values().length; i++) {
                Error currentError = values()[i];
                if (currentError.errorCode == code) return currentError;
            }

            return UNKNOWN;
        }
    }

    /**
     * Each constant's string is sent as the "method" request parameter.
     */
    public enum Method {
        REGISTER("register"),
        REGISTER_EXTERNAL("registerExternal"),
        REGISTER_ANONYMOUS("registerAnonymous"),
        LOGIN("login"),
        LOGIN_EXTERNAL("loginExternal"),
        LINK_EXTERNAL("linkExternal"),
        UNLINK_EXTERNAL("unlinkExternal"),
        RESET_PASSWORD("resetPassword"),
        CHANGE_PASSWORD("changePassword"),
        USE_PROMO("usePromo"),
        GET_PROFILE("getProfile"),
        SET_PROFILE("setProfile"),
        USE_SPECIAL_BONUS("useSpecial"),
        GET_STATISTICS("getStatistics"),
        UPLOAD_AVATAR("uploadAvatar"),
        GET_SHOP("getShop"),
        GET_SHOPS("getNearestShops"),
        GET_SHOWCASE_SHOPS("getNearestShopsWithTerms"),
        GET_FAVORITE_SHOPS("getNearestFavoriteShops"),
        FIND_SHOPS("findNearestShops"),
        CHECK_IN("checkIn"),
        WALK_IN("walkIn"),
        RESET_BONUSES("resetBonuses"),
        GET_TERMS("getTerms"),
        SCAN_OFFER("scanOffer"),
        SCAN_ONE_TIME("scanOneTime"),
        GET_NETWORKS("getNetworks"),
        ADD_TO_FAVORITE("faveNetwork"),
        REMOVE_FROM_FACORITE("unfaveNetwork"),
        GET_FAVORITE_SHOWCASE("getFavoriteTerms"),
        GET_REWARDS("getRewards"),
        USE_REWARD("useReward"),
        GET_USED_REWARDS("getUsedRewards"),
        GET_NOTIFICATIONS("getNotifications"),
        READ_NOTIFICATIONS("readNotifications"),
        SEND_GCM_TOKEN("setAndroidPushToken");

        private Method(String name) {
            this.name = name;
        }

        /**
         * This field holds the server-side string, for example "getNearestShops". It is distinct
         * from the inherited name() method, which would return "GET_SHOPS".
         */
        public final String name;
    }
}
