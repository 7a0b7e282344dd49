/*
 * Handles push messaging: it probes device and manifest support at startup, logs errors and
 * unregistration, and forwards a newly registered token to the current user. An incoming message
 * is dropped unless a user is logged in. Otherwise the unread badge count is applied and a
 * notifications refresh starts on the main thread. The user is then alerted in one of two ways. If
 * an activity is showing, a dialog appears, unless that activity is NotificationsActivity. If no
 * activity is showing, a status-bar notification is posted. Two static counters keep each
 * notification and its PendingIntent distinct.
 */
package com.tellazo.shoppoints.model.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.model.AuthorizationManager;
import com.tellazo.shoppoints.model.User;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.shoppoints.ui.notifications.NotificationsActivity;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		// The base service is constructed with this sender ID.
		super(PROJECT_ID);
	}

	/**
	 * Stays false until onApplicationStart has run and both checks have passed.
	 */
	private static boolean gcmSupported;
	/**
	 * checkDevice and checkManifest throw when the device or the manifest does not meet the
	 * library's needs; any exception from either marks push as unsupported instead of propagating.
	 */
	public static void onApplicationStart(Context context) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);

			gcmSupported = true;
		}
		catch (Exception exc) {
			gcmSupported = false;
		}
	}

	/**
	 * Reads the flag recorded by onApplicationStart, so it returns false if that method was never
	 * called.
	 */
	public static boolean isGCMSupported() {
		return gcmSupported;
	}

	@Override
    protected void onError(Context context, String errorId) {
		Log.e("GCM error: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

		// The tracking call runs before the user check, so it is made even for messages that are
		// then ignored.
		FiksuTrackingManager.c2dMessageReceived(context);

		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		if (currentUser == null) {
			Log.w("Ignoring gcm message because there is no current user");
			return;
		}

		// Foreground is inferred solely from whether BaseActivity currently holds an activity.
		boolean applicationInForeground = BaseActivity.getCurrentActivity() != null;

		String title = context.getString(R.string.app_name);
		String message = intent.getStringExtra("alert");
		// The badge arrives as a string extra and is converted by ParseUtils.objToInt; the
		// resulting number becomes the user's unread count.
		final int badge = ParseUtils.objToInt(intent.getStringExtra("badge"));

		// The DAO updates are posted to the main looper rather than run on the thread that
		// delivered the message.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				currentUser.getDAO().setUnreadNotificationsCount(badge);

				// Skips starting a second refresh while one is already running; the badge count
				// above is still applied.
				if (!currentUser.getDAO().isNotificationsUpdateInProgress()) {
					currentUser.getDAO().updateNotifications();
				}
			}
		});

		if (applicationInForeground) {
			// When the user is already on NotificationsActivity, no alert is shown; the DAO
			// refresh is the only visible effect.
			if (!(BaseActivity.getCurrentActivity() instanceof NotificationsActivity)) {
				Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(context, NotificationsActivity.class);
						// CLEAR_TOP with SINGLE_TOP brings an existing NotificationsActivity to
						// the front instead of stacking a new copy.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						BaseActivity.getCurrentActivity().startActivity(i);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}
		} else {
			Intent norificationIntent = new Intent(context, NotificationsActivity.class);
			// Each message takes a new request code, so every PendingIntent is distinct and
			// FLAG_UPDATE_CURRENT never rewrites an earlier notification's intent.
			PendingIntent contentIntent = PendingIntent.getActivity(this, uniqueRequestCode++, norificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// A fresh notification id per message makes notifications accumulate rather than
			// replace one another.
			showNotification(context, title, message, contentIntent, true, uniqueNotificationId++);
		}
    }

	/**
	 * Builds a legacy Notification: the title doubles as the ticker text, and the timestamp is the
	 * current time. Sound is added only when playSound is set. FLAG_AUTO_CANCEL removes the
	 * notification once it is tapped.
	 */
	private static void showNotification(Context context, String title, String subtitle, PendingIntent intent, boolean playSound, int notificationId) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, subtitle, intent);

		if (playSound) notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(notificationId, notification);
	}

	/**
	 * Both counters start at 100 and grow by one per background message. Being static, they are
	 * shared by every service instance in the process.
	 */
	private static int uniqueRequestCode = 100;
	private static int uniqueNotificationId = 100;

    @Override
    protected void onRegistered(final Context context, String gcmToken) {
		Log.i("GCM token registered: " + gcmToken);

		final User currentUser = AuthorizationManager.getInstance().getCurrentUser();
		// With no logged-in user, the token is only logged and not forwarded anywhere.
		if (currentUser != null) currentUser.onGCMTokenRegistered(gcmToken);
    }

    @Override
    protected void onUnregistered(Context context, String gcmToken) {
		// Unregistration is logged only; no user state changes.
		Log.i("GCM token unregistered: " + gcmToken);
    }
}
