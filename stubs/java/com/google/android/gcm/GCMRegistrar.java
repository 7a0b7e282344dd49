// Stand-in for com.google.android.gcm.GCMRegistrar (GCM client library, not available here).
// There is no GCM service here: register() makes a registration id locally (a random UUID) and unregister()
// forgets it, each answering the way GCM does, with a com.google.android.c2dm.intent.REGISTRATION broadcast to
// this package (extra registration_id, or unregistered = package name); the app's GCMBroadcastReceiver passes it
// on to its GCMBaseIntentService, which stores or clears the id here. State lives in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException on a device too old for GCM (before API 8). */
	public static void checkDevice(Context context) {
		// This stub checks only the API level, while the library also throws when the Google
		// Services Framework package is missing.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/** Throws IllegalStateException when the manifest declares no receiver of this package for GCM's registration intent. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
			throw new IllegalStateException("No receiver allowed to receive " + ACTION_REGISTRATION);
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", UUID.randomUUID().toString()));
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	private static void deliver(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}

	/** The stored registration id, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Forgets the registration id and returns the one it had. */
	static String clearRegistrationId(Context context) {
		String old = getRegistrationId(context);
		setRegistrationId(context, "");
		return old;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
