/*
 * Checks whether the device has an active network, shows a dialog that offers the wireless
 * settings when it does not, and relays connectivity broadcasts to listeners kept in a static
 * list. onReceive reads the current state through isConnectionActive rather than reading the
 * intent, then calls each registered listener with that result.
 */
package com.tellazo.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;

import java.util.LinkedList;
import java.util.List;

public class InternetConnection extends BroadcastReceiver {

	public static final boolean isConnectionActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as offline, and a network that is still connecting counts as
		// online.
		return activeNetwork == null ? false : activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Returns true only when there is no connection, which is also when the dialog is shown.
	 */
	public static final boolean notifyUserIfNoConnection(final Activity context) {
		boolean isConnectionAvailable = isConnectionActive(context);

		if (!isConnectionAvailable) {
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.no_internet);
			builder.setIcon(Icon.WIFI);
			builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// When no activity handles the wireless settings action, an error message
						// box is shown instead.
						MessageBox.show(R.string.error, R.string.settings_error, Icon.EXCLAMATION);
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();

			return true;
		} else {
			return false;
		}
	}

	public interface OnConnectionStatusChanged {
		public void onConnectionStatusChanged(boolean internetAvailable);
	}
	/**
	 * Static, so listeners are shared by every receiver instance and stay registered until they
	 * are removed.
	 */
	private static List<OnConnectionStatusChanged> listeners = new LinkedList<OnConnectionStatusChanged>();
	public static void addOnConnectionStatusChanged(OnConnectionStatusChanged listener) {
		listeners.add(listener);
	}
	public static void removeOnConnectionStatusChanged(OnConnectionStatusChanged listener) {
		listeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean internetAvailable = isConnectionActive(context);
		Log.i("Internet connections is now " + (internetAvailable ? "available" : "not available"));
		// Each listener is called on the thread that delivers the broadcast, in the order it was
		// added.
		for (OnConnectionStatusChanged listener : listeners) {
			listener.onConnectionStatusChanged(internetAvailable);
		}
	}
}
