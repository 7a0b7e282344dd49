/*
 * Facebook implementation of the social service contract, built on the legacy Facebook SDK object
 * and kept as a single process-wide instance. The access token and its expiry are persisted in
 * default shared preferences: they are restored on construction, written on successful
 * authorization and removed by dropAuthorization. Fetching friends and posting run in AsyncTasks,
 * with results delivered to the listener on the main thread. Exceptions in the background work
 * become failure callbacks.
 */
package com.tellazo.shoppoints.social.facebook;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.social.SocialServiceManager;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.InputStreamUtils;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.SharedHTTPClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager extends SocialServiceManager
{
	private static FacebookManager instance;
	
	/**
	 * Lazily created under the class lock, so concurrent first calls still get one instance.
	 */
	public static synchronized FacebookManager getInstance()
	{
		if(instance == null) instance = new FacebookManager();
		return instance;
	}
	
	public static final int REQUEST_CODE_FACEBOOK_AUTH 	= 100;
	private Facebook 		facebook;
	private SharedPreferences preferences;
	/**
	 * Upper bound on the per-friend requests packed into one Graph batch call in postToFriends.
	 */
	private static final int MAX_BATCH_SIZE = 20;
	
	private FacebookManager()
	{
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		preferences = PreferenceManager.getDefaultSharedPreferences(SPApplication.getInstance());
		// A missing token stays null and a missing expiry reads as 0. Each is applied only when
		// present, so a first run starts with no session.
		String access_token = preferences.getString("access_token", null);
		long expires = preferences.getLong("access_expires", 0);
		if(access_token != null)
			facebook.setAccessToken(access_token);
		if(expires != 0)
			facebook.setAccessExpires(expires);
	}

	/**
	 * Delegates to the SDK's session check, which rests on the token and expiry restored or stored
	 * by this class.
	 */
	public boolean isAuthorized()
	{
		return facebook.isSessionValid();
	}

	/**
	 * Clears both the in-memory session and the persisted copy, so a later process start will not
	 * restore it.
	 */
	public void dropAuthorization()
	{
		facebook.setAccessExpires(0);
		facebook.setAccessToken(null);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.commit();
	}

	public Facebook getFacebook()
	{
		return facebook;
	}
	
	public SocialServiceType getType()
	{
		return SocialServiceType.FACEBOOK;
	}
	
	public void requestAuthorization(BaseActivity activity, final OnAuthorizationListener listener)
	{
		// The old session is cleared first, so isAuthorized reports false until this login
		// completes.
		facebook.setAccessExpires(0);
		facebook.setAccessToken(null);
		facebook.authorize(activity, new String [] {"email", "user_birthday", "offline_access"}, REQUEST_CODE_FACEBOOK_AUTH, 
				new Facebook.DialogListener() {
			@Override
			public void onFacebookError(FacebookError e) {
				listener.onAuthorizationFailed();
			}
			@Override
			public void onError(DialogError e) {
				listener.onAuthorizationFailed();
			}
			@Override
			public void onComplete(Bundle values) {
				// Persists the token and expiry the SDK now holds before notifying the listener,
				// so the session survives a restart.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("access_token", facebook.getAccessToken());
				editor.putLong("access_expires", facebook.getAccessExpires());
				editor.commit();
				listener.onAuthorizationGranted(facebook.getAccessToken());
			}
			@Override
			public void onCancel() {
				listener.onAuthorizationCancelled();
			}
		});
	}

    @Override
    public void requestFriendsList(BaseActivity context, final OnFriendsRequestListener listener) {
        // The Graph request blocks, so it runs in doInBackground. onPostExecute reports on the
        // main thread, with null meaning failure.
        new AsyncTask<Void, Void, List<Friend>>() {
            @Override
            protected List<Friend> doInBackground(Void... params) {
                try {
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "first_name,last_name");
                    String result = facebook.request("me/friends", parameters);
                    JSONObject jo = new JSONObject(result);
                    // An API error object in the response is logged and reported as failure
                    // instead of being parsed.
                    if (jo.has("error")) {
                        Log.e("Cannot fetch facebook friends: " + result);
                        return null;
                    }
                    if (!jo.has("data")) throw new Exception("Invalid json: " + result);
                    JSONArray friendsJo = jo.getJSONArray("data");
                    List<Friend> friends = new ArrayList<>(friendsJo.length());
                    // One builder is reused across rows and cleared after each friend.
                    StringBuilder name = new StringBuilder(64);
                    for (int i = 0; i < friendsJo.length(); i++) {
                        JSONObject friend = friendsJo.getJSONObject(i);
                        String surname = ParseUtils.objToStr(friend.opt("last_name"));
                        String fname = ParseUtils.objToStr(friend.opt("first_name"));
                        // The name is surname first: last Smith and first Ann give "Smith Ann".
                        // With no surname it is just "Ann", with no leading space.
                        name.append((surname == null ? "" : surname));
                        if (!TextUtils.isEmpty(surname)) {
                            name.append(' ');
                        }
                        name.append(fname == null ? "" : fname);
                        friends.add(new Friend(ParseUtils.objToStr(friend.getString("id")), name.toString()));
                        name.setLength(0);
                    }
                    // Sorted by Friend.compareTo, that is, by name ignoring case.
                    Collections.sort(friends);
                    return friends;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Friend> friends) {
                if (friends == null) listener.onFriendsRequestFailed();
                else listener.onFriendsRecieved(friends);
            }
        }.execute();
    }

    @Override
    public void postToFriends(BaseActivity context, final List<Friend> friends, final SocialMessage message,
            final OnPostRequestListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                try {
                    // The system property points the Graph API elsewhere, as for the Facebook SDK.
                    final String baseGraphUrl = System.getProperty("facebook.graph.url", "https://graph.facebook.com/");

                    // Encoded once and reused as the body of every per-friend request in every
                    // batch.
                    final String batchedMessage = String.format(Locale.US, "message=%s&link=%s",
                            URLEncoder.encode(message.getMessage()), URLEncoder.encode(message.getUrl()));

                    // Stays false unless some batch reports code 200, so an empty friends list
                    // sends nothing and reports failure.
                    boolean hasSuccess = false;
                    int i = 0;
                    JSONArray serializedRequests = new JSONArray();
                    for (Friend friend : friends) {
                        i++;
                        JSONObject serializedMessage = new JSONObject();
                        serializedMessage.put("method", "POST");
                        serializedMessage.put("relative_url", friend.getId() + "/feed");
                        serializedMessage.put("body", batchedMessage);
                        serializedRequests.put(serializedMessage);

                        // Requests accumulate until twenty are queued or the last friend is
                        // reached. With 45 friends, calls go out at i = 20, 40 and 45.
                        if (i % MAX_BATCH_SIZE != 0 && i != friends.size()) {
                            continue;
                        }

                        List<NameValuePair> postData = new ArrayList<>(2);
                        // The token is sent once per batch call, and each entry in the batch array
                        // is a POST to that friend's feed.
                        postData.add(new BasicNameValuePair("access_token", facebook.getAccessToken()));
                        postData.add(new BasicNameValuePair("batch", serializedRequests.toString()));
                        // A fresh array starts the next batch, so no entry is sent twice.
                        serializedRequests = new JSONArray();

                        HttpResponse response = SharedHTTPClient.executePost(baseGraphUrl, postData);
                        // A missing response or a non-2xx status skips this batch without stopping
                        // the remaining ones.
                        if (response == null || response.getStatusLine().getStatusCode() < 200 ||
                                response.getStatusLine().getStatusCode() >= 300) {
                            continue;
                        }

                        String result = InputStreamUtils.toString(response.getEntity().getContent());
                        Log.d("Server batch post response: " + result);
                        // The first status code found in the batch response decides whether this batch succeeded
                        Pattern p= Pattern.compile("\"code\"\\s*:\\s*(\\d+)");
                        Matcher m = p.matcher(result);
                        if(m.find()) {
                            int code = Integer.parseInt(m.group(1));
                            if(code == 200) {
                                hasSuccess = true;
                            }
                        }
                    }
                    // True means at least one batch looked successful, not that every friend's
                    // post did.
                    return hasSuccess;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    listener.onPostRequestComplete();
                } else {
                    listener.onPostRequestFailed();
                }
            }
        }.execute();
    }

    @Override
	public void postToSelf(BaseActivity context, final SocialMessage message, final OnPostRequestListener listener)
	{
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params)
			{
				try {
					Bundle parameters = new Bundle();
					parameters.putString("message", message.getMessage());
					parameters.putString("link", message.getUrl());
					// Publishes to the user's own feed as a POST with message and link parameters.
					String response = facebook.request("me/feed", parameters, "POST");
					Log.d("Facebook post response " + response);
					// Success is decided by an id key appearing in the response text. Anything
					// else, including an error body, becomes failure.
					if(!response.contains("\"id\""))
						throw new Exception("Unexpected facebook response");
				} catch (Exception e) {
					return false;
				}
				return true;
			}
			protected void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				if(result)
					listener.onPostRequestComplete();
				else
					listener.onPostRequestFailed();
			}
		}.execute();
	}
}
