/*
 * Represents one user notification built from server JSON or from a stored row, and written back
 * through fillStatement with the same column order. The icon is loaded lazily: getIconBitmap()
 * starts a download and reports the outcome through the logo listener. markAsRead() sends the id
 * to the server and, only on success, updates the flag, the DAO and the state listener.
 * Notifications sort newest first by creation time.
 */
package com.tellazo.shoppoints.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Image;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.utils.DIPConvertor;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.ParseUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Comparable<Notification> {
	/**
	 * Captures the optionally negative digits inside a wrapper such as "/Date(-5000)/", which
	 * yields -5000.
	 */
	private static Pattern datePattern = Pattern.compile("/Date\\((-?\\d*)\\)/");

	private String id;
	private String name;
	private String description;
	private String icon;
	private String content;
	private long created;
	private boolean read;

	private OnLogoListener listener;
	private Bitmap iconBitmap;
	private boolean iconDownloadInProgress;
	private boolean markReadInProgress;

	private OnNotificationStateChangedListener stateListener;

	/**
	 * A string without the wrapper throws JSONException. An empty number such as "/Date()/" still
	 * matches, and parseLong then throws NumberFormatException.
	 */
	private long stringToDate(String s) throws JSONException {
		Matcher m = datePattern.matcher(s);
		if(!m.find()) {
			throw new JSONException("Invalid date: " + s);
		}
		return Long.parseLong(m.group(1));
	}

	Notification(JSONObject o) throws JSONException {
		id = ParseUtils.objToStr(o.get("notificationId"));
		name = ParseUtils.objToStr(o.get("name"));
		description = ParseUtils.objToStr(o.get("description"));
		icon = ParseUtils.objToStr(o.get("icon"));
		content = ParseUtils.objToStr(o.get("content"));
		created = stringToDate(ParseUtils.objToStr(o.get("created")));
		read = ParseUtils.objToBoolean(o.get("isRead"));
	}

	/**
	 * Columns 0 to 6 line up with bind positions 1 to 7 in fillStatement. The read flag is stored
	 * as 1 or 0, and any non-zero value counts as read.
	 */
	Notification(Cursor c) {
		id = c.getString(0);
		name = c.getString(1);
		description = c.getString(2);
		icon = c.getString(3);
		content = c.getString(4);
		created = c.getLong(5);
		read = c.getLong(6) != 0;
	}

	private String nonNull(String s) {
		return s == null ? "" : s;
	}

	void fillStatement(SQLiteStatement stmt) {
		stmt.bindString(1, id);
		stmt.bindString(2, nonNull(name));
		stmt.bindString(3, nonNull(description));
		stmt.bindString(4, nonNull(icon));
		stmt.bindString(5, nonNull(content));
		stmt.bindLong(6, created);
		stmt.bindLong(7, read ? 1 : 0);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public void setOnLogoListener(OnLogoListener listener) {
		this.listener = listener;
	}
	
	public OnLogoListener getOnLogoListener() {
		return listener;
	}
	
	/**
	 * Returns null when the icon URL is empty and on the call that starts a download. Later calls
	 * return the cached bitmap, which stays null while loading. The real image arrives through the
	 * logo listener.
	 */
	public Bitmap getIconBitmap() {
		Bitmap ret = null;
		if(!TextUtils.isEmpty(icon)) {
			if(iconBitmap == null && !iconDownloadInProgress) {
				iconDownloadInProgress = true;
				if(listener != null) {
					listener.onLogoLoadingStarted();
				}
				// The icon is requested at 76 dp square, converted to pixels for the device.
				Image.load(icon, DIPConvertor.dptopx(76), DIPConvertor.dptopx(76), new ImagesCache.OnImageLoadedListener() {
					@Override
					public void imageLoaded(String url, Bitmap b) {
						iconBitmap = b;
						iconDownloadInProgress = false;
						if(listener != null) {
							listener.onLogoAvailable(iconBitmap);
						}
					}
					@Override
					public void imageError(String url, int code) {
						iconDownloadInProgress = false;
						if(listener != null) {
							listener.onLogoUnavailable();
						}
					}
				});
			} else {
				ret = iconBitmap;
			}
		}
		
		return ret;
	}

	public String getContent() {
		return content;
	}

	public long getCreated() {
		return created;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * Changes only the local flag and notifies the state listener. Nothing is sent to the server
	 * or stored.
	 */
	void setRead(boolean read) {
		this.read = read;
		if(stateListener != null) {
			stateListener.onNotificaitonReadChanged();
		}
	}

	/**
	 * Does nothing if the notification is already read or a request is pending. The current user
	 * is captured at call time, and that user's DAO records the change.
	 */
	public void markAsRead() {
		if(!read && !markReadInProgress) {
			final User user = AuthorizationManager.getInstance().getCurrentUser();
			markReadInProgress = true;
			ArrayList<String> list = new ArrayList<String>();
			list.add(id);
			Server.getInstance().markNotificationsAsRead(new Server.ServerListener() {
				@Override
				public void onOperationFailed(Consts.Error code, String message) {
					// failure is not reported; a later call may retry
					markReadInProgress = false;
				}
				@Override
				public void onOperationComplete(Object result) {
					markReadInProgress = false;
					read = true;
					user.getDAO().setNotificationRead(Notification.this);
					if(stateListener != null) {
						stateListener.onNotificaitonReadChanged();
					}
				}
			}, user, list);
		}
	}

	public OnNotificationStateChangedListener getStateListener() {
		return stateListener;
	}

	public void setStateListener(OnNotificationStateChangedListener stateListener) {
		this.stateListener = stateListener;
	}

	// newest first
	@Override
	public int compareTo(Notification another) {
		// The arguments are reversed so a larger creation time sorts first: created 200 comes
		// before 100. Long.compareTo avoids the overflow a subtraction could cause.
		return Long.valueOf(another.created).compareTo(created); 
	}

	public interface OnNotificationStateChangedListener {
		public void onNotificaitonReadChanged();
	}
}
