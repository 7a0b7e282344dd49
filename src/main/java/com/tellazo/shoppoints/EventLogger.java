/*
 * Sends analytics events to Flurry. Each public method takes an Event and, only while
 * FlurryConfig.FLURRY_ENABLED is true, logs the event's key, adding a single "id" parameter built
 * by asMap when a non-null id is given. The three pairs logView, logEvent and logResponse
 * currently do the same thing, and each one-argument form delegates with a null id. No state is
 * kept between calls.
 */
package com.tellazo.shoppoints;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class EventLogger {

    /**
     * Arguments alternate key, value, key, value; for example ("id", "42") gives {id=42}. An odd
     * count throws, with the array's default toString as the message rather than its contents. A
     * repeated key keeps the value of its last pair, because HashMap.put overwrites.
     */
    private static Map<String, String> asMap(String... params) {
        if (params.length % 2 == 1) {
            throw new IllegalArgumentException(params.toString());
        }
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return map;
    }

    public static void logView(Event evt) {
        logView(evt, null);
    }

    public static void logView(Event evt, String id) {
        if (FlurryConfig.FLURRY_ENABLED) {
            // A null id logs the bare event name; any non-null id, even an empty one, is attached
            // as the "id" parameter.
            if (id != null) {
                FlurryAgent.logEvent(evt.key, asMap("id", id));
            } else {
                FlurryAgent.logEvent(evt.key);
            }
        }
    }

    public static void logEvent(Event evt) {
        logEvent(evt, null);
    }

    public static void logEvent(Event evt, String id) {
        if (FlurryConfig.FLURRY_ENABLED) {
            if (id != null) {
                FlurryAgent.logEvent(evt.key, asMap("id", id));
            } else {
                FlurryAgent.logEvent(evt.key);
            }
        }
    }

    public static void logResponse(Event evt) {
        logResponse(evt, null);
    }

    public static void logResponse(Event evt, String id) {
        if (FlurryConfig.FLURRY_ENABLED) {
            if (id != null) {
                FlurryAgent.logEvent(evt.key, asMap("id", id));
            } else {
                FlurryAgent.logEvent(evt.key);
            }
        }
    }

    /**
     * Each constant carries the string sent to Flurry as the event name. Logging reads key, not
     * name(), so renaming a constant leaves the reported name unchanged as long as its key string
     * stays the same.
     */
    public enum Event {
        // registration
        REGISTER("REGISTER"),
        REGISTER_SIMPLE("REGISTER_SIMPLE"),
        REGISTER_FB("REGISTER_FB"),
        REGISTER_VK("REGISTER_VK"),
        REGISTER_COMPLETE("REGISTER_COMPLETE"),
        // authentication
        AUTH("AUTH"),
        AUTH_SIMPLE("AUTH_SIMPLE"),
        AUTH_VK("AUTH_VK"),
        AUTH_FB("AUTH_FB"),
        AUTH_COMPLETE("AUTH_COMPLETE"),
        AUTH_FAIL("AUTH_FAIL"),
        // license
        LICENSE_AGREE("LICENSE_AGREE"),
        LICENSE_DISAGREE("LICENSE_DISAGREE"),
        // forgot password
        FORGOT_PASSWORD("FORGOT_PASSWORD"),
        FORGOT_PASSWORD_BUTTON_PRESSED("FORGOT_PASSWORD_BUTTON_PRESSED"),
        // notifications
        NOTIFICATIONS("NOTIFICATIONS"),
        NOTIFICATIONS_READ("NOTIFICATIONS_READ"),
        // profile
        PROFILE_MY("PROFILE_MY"),
        PROFILE_EDIT("PROFILE_EDIT"),
        PROFILE_PROMO("PROFILE_PROMO"),
        USED_REWARD("USED_REWARD"),
        CHANGE_PASSWORD("CHANGE_PASSWORD"),
        CHANGE_PASSWORD_SUCCESS("CHANGE_PASSWORD_SUCCESS"),
        INVITE_FB("INVITE_FB"),
        INVITE_VK("INVITE_VK"),
        INVITE_SMS("INVITE_SMS"),
        INVITE_EMAIL("INVITE_EMAIL"),
        PUBLISH_FB("PUBLISH_FB"),
        PUBLISH_VK("PUBLISH_VK"),
        LINK_FB("LINK_FB"),
        LINK_VK("LINK_VK"),
        UNLINK_FB("UNLINK_FB"),
        UNLINK_VK("UNLINK_VK"),
        PROFILE_EXIT("PROFILE_EXIT"),
        PROFILE_CONFIRM_MAIL("PROFILE_CONFIRM_MAIL"),
        PROFILE_CONFIRM_PHONE("PROFILE_CONFIRM_PHONE"),
        RESEND_CONFIRM_MAIL("RESEND_CONFIRM_MAIL"),
        RESEND_CONFIRM_PHONE("RESEND_CONFIRM_PHONE"),
        // shops screen
        SHOPS_LIST("SHOPS_LIST"),
        SHOPS_LIST_UPDATE("SHOPS_LIST_UPDATE"),
        ALL_SHOPS_MAP("ALL_SHOPS_MAP"),
        SHOP_MAP_PIN("SHOP_MAP_PIN"),
        // shop screen
        SHOWCASE("SHOWCASE"),
        SHOWCASE_UPDATE("SHOWCASE_UPDATE"),
        SHOP("SHOP"),
        SHOP_MAP("SHOP_MAP"),
        SHOP_CHECKIN("SHOP_CHECKIN"),
        // scan product
        SCAN_PRODUCT_DETAILS("SCAN_PRODUCT_DETAILS"),
        SCAN_PRODUCT("SCAN_PRODUCT"),
        SCAN_PRODUCT_FLASHLIGHT_ON("SCAN_PRODUCT_FLASHLIGHT_ON"),
        SCAN_PRODUCT_FLASHLIGHT_OFF("SCAN_PRODUCT_FLASHLIGHT_OFF"),
        SCAN_PRODUCT_CODE_READ("SCAN_PRODUCT_CODE_READ"),
        SCAN_PRODUCT_SUCCESS("SCAN_PRODUCT_SUCCESS"),
        SHARE_PRODUCT("SHARE_PRODUCT"),
        SHARE_PRODUCT_FB("SHARE_PRODUCT_FB"),
        SHARE_PRODUCT_VK("SHARE_PRODUCT_VK"),
        SHARE_PRODUCT_MAIL("SHARE_PRODUCT_MAIL"),
        SHARE_PRODUCT_CANCEL("SHARE_PRODUCT_CANCEL"),
        // rewards
        REWARDS_LIST("REWARDS_LIST"),
        REWARD_DETAILS("REWARD_DETAILS"),
        REWARD_BUY("REWARD_BUY"),
        REWARD_BUY_NO_POINTS("REWARD_BUY_NO_POINTS"),
        REWARD_BUY_NO_REGISTER("REWARD_BUY_NO_REGISTER"),
        REWARD_BUY_CONFIRM("REWARD_BUY_CONFIRM"),
        REWARD_BUY_SUCCESS("REWARD_BUY_SUCCESS"),
        // rate application
        RATE_REQUEST("RATE_REQUEST"),
        RATE_RATE_APP("RATE_RATE_APP"),
        RATE_NO_THANKS("RATE_NO_THANKS"),
        RATE_REMIND_ME_LATER("RATE_REMIND_ME_LATER"),;

        /**
         * Event name passed to FlurryAgent.logEvent by every logging method.
         */
        private final String key;

        private Event(String key) {
            this.key = key;
        }
    }

}
