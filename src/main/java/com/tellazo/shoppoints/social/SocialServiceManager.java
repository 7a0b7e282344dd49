/*
 * Defines the contract each social network backend fulfils, together with the value types and
 * callback interfaces passed across it. A caller gets a manager, checks isAuthorized, requests
 * authorization if needed, and then posts or fetches friends. Every outcome comes back through the
 * given listener's callbacks.
 */
package com.tellazo.shoppoints.social;

import com.tellazo.shoppoints.ui.BaseActivity;

import java.util.List;

public abstract class SocialServiceManager
{
	/**
	 * Orders friends by name ignoring case, so sorted lists read alphabetically. Two friends with
	 * equal names compare as equal even if their ids differ.
	 */
	public static final class Friend implements Comparable<Friend>
	{
		private final String id;
		private final String name;
		public Friend(String id, String name)
		{
			this.id = id;
			this.name = name;
		}
		public String getId()
		{
			return id;
		}
		public String getName()
		{
			return name;
		}
        @Override
        public int compareTo(Friend another) {
            return name.compareToIgnoreCase(another.name);
        }
        @Override
        public String toString() {
            return name + " (" + id + ")";
        }
    }
	/**
	 * An immutable post body: the text and the link that goes with it.
	 */
	public static final class SocialMessage
	{
		private final String message;
		private final String url;
		public SocialMessage(String message, String url)
		{
			this.message = message;
			this.url = url;
		}
		public String getMessage()
		{
			return message;
		}
		public String getUrl()
		{
			return url;
		}
	}
	/**
	 * Cancellation is reported apart from failure, so callers can stay silent when the user backs
	 * out.
	 */
	public interface OnAuthorizationListener
	{
		void onAuthorizationGranted(String authorizationToken);
		void onAuthorizationFailed();
		void onAuthorizationCancelled();
	}
	public interface OnPostRequestListener
	{
		void onPostRequestComplete();
		void onPostRequestFailed();
		void onPostRequestCancelled();
	}
	public interface OnFriendsRequestListener {
		void onFriendsRecieved(List<Friend> friends);
		void onFriendsRequestFailed();
		void onFriendsRequestCancelled();
	}

	public abstract SocialServiceType getType();
	public abstract boolean isAuthorized();
	public abstract void requestAuthorization(BaseActivity context, OnAuthorizationListener listener);
	public abstract void requestFriendsList(BaseActivity context, OnFriendsRequestListener listener);
	public abstract void postToFriends(BaseActivity context, List<Friend> friends, SocialMessage message, OnPostRequestListener listener);
	public abstract void postToSelf(BaseActivity context, SocialMessage message, OnPostRequestListener listener);
}
