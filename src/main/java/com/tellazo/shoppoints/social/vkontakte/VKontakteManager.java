/*
 * Keeps VKontakte sign-in state and runs the API calls that read friends and post to walls. The
 * singleton restores token, expiry and user id from private preferences; auth and
 * dropAuthorization rewrite them. requestAuthorization opens AuthenticationActivity and keeps one
 * listener, which the onAuthentication methods notify once and then clear. Each API call is a
 * VkontakteTask: getUrl and getParams build a POST, doInBackground turns the JSON reply into a
 * code, and onPostExecute sends it to complete, failed, cancelled or a captcha dialog that re-runs
 * a copy of the task with the key the user typed. BatchPost chains PostToFriendTasks by acting as
 * their listener.
 */
package com.tellazo.shoppoints.social.vkontakte;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.social.SocialServiceManager;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.ImagesCache;
import com.tellazo.utils.InputStreamUtils;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.SharedHTTPClient;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the credentials, while each request copies the token into its task
 * when the task is created, so a later dropAuthorization leaves tasks already started unchanged.
 */
public class VKontakteManager extends SocialServiceManager
{
    /**
     * Preference file used by the constructor, auth and dropAuthorization; it holds the keys
     * authorized, expire, accessToken and userId.
     */
    private static final String PREFERENCES_FILENAME = "vkontakte_preferences";
    private static VKontakteManager instance;
    private String accessToken;
    private Date expire;
    /**
     * True only after a stored or fresh sign-in; the constructor turns it back off when the stored
     * token and user id are both missing.
     */
    private boolean authorized;
    /**
     * Listener of the latest requestAuthorization; a new request replaces an unfinished one, and
     * each onAuthentication method clears it after notifying, so a listener hears at most one
     * outcome.
     */
    private OnAuthorizationListener authorizationListener;
    private String userId;

    /**
     * Synchronized so that simultaneous first calls create only one instance.
     */
    public static synchronized VKontakteManager getInstance()
    {
        if (instance == null)
        {
            instance = new VKontakteManager();
        }
        return instance;
    }

    private VKontakteManager()
    {
        // Restores what auth saved; a missing expire key reads as 0 ms, which gives a Date at the
        // epoch.
        SharedPreferences prefs = SPApplication.getInstance().getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        authorized = prefs.getBoolean("authorized", false);
        if (authorized)
        {
            expire = new Date(prefs.getLong("expire", 0l));
            accessToken = prefs.getString("accessToken", null);
            userId = prefs.getString("userId", null);
            // The saved state is rejected only when both values are null; either one alone keeps
            // authorized true.
            if (accessToken == null && userId == null)
            {
                authorized = false;
            }
        }
    }

    public boolean isAuthorized()
    {
        return authorized;
    }

    /**
     * Stores the credentials in memory and persists them; expire must not be null, because its
     * getTime is written.
     */
    public void auth(String accessToken, Date expire, String userId)
    {
        this.accessToken = accessToken;
        this.expire = expire;
        this.userId = userId;
        SharedPreferences prefs = SPApplication.getInstance().getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing first drops keys left by an earlier account before the four current ones are
        // written, and commit writes synchronously, so the values are saved by the time auth
        // returns.
        editor.clear();
        editor.putLong("expire", expire.getTime());
        editor.putString("accessToken", accessToken);
        editor.putString("userId", userId);
        editor.putBoolean("authorized", true);
        editor.commit();
        authorized = true;
    }

    public String getUserId()
    {
        return userId;
    }

    /**
     * Empties memory and the whole preference file, so the next process start also reads
     * authorized as false.
     */
    public void dropAuthorization()
    {
        expire = null;
        accessToken = null;
        userId = null;
        SharedPreferences prefs = SPApplication.getInstance().getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        authorized = false;
    }

    public SocialServiceType getType()
    {
        return SocialServiceType.VKONTAKTE;
    }

    /**
     * Only stores the listener and opens AuthenticationActivity; the result arrives later through
     * one of the onAuthentication methods.
     */
    public void requestAuthorization(BaseActivity context, OnAuthorizationListener listener)
    {
        authorizationListener = listener;
        Intent intent = new Intent(context, AuthenticationActivity.class);
        context.startActivity(intent);
    }

    /**
     * Passes a token to the listener without calling auth, so this path stores nothing and does
     * not mark the manager authorized.
     */
    void onAuthenticationGranted(String serverToken)
    {
        if (authorizationListener != null)
        {
            authorizationListener.onAuthorizationGranted(serverToken);
            authorizationListener = null;
        }
    }

    /**
     * Persists the credentials before notifying, so isAuthorized and getUserId already report the
     * new account inside the listener callback.
     */
    void onAuthenticationGranted(String authToken, String userId, Date expirationDate)
    {
        auth(authToken, expirationDate, userId);
        if (authorizationListener != null)
        {
            authorizationListener.onAuthorizationGranted(authToken);
            authorizationListener = null;
        }
    }

    void onAuthenticationFailed()
    {
        if (authorizationListener != null)
        {
            authorizationListener.onAuthorizationFailed();
            authorizationListener = null;
        }
    }

    void onAuthenticationCancelled()
    {
        if (authorizationListener != null)
        {
            authorizationListener.onAuthorizationCancelled();
            authorizationListener = null;
        }
    }

    /**
     * Runs friends.get in the background with the token held now; the listener receives the sorted
     * list, a failure or a cancel on the UI thread.
     */
    public void requestFriendsList(BaseActivity context, OnFriendsRequestListener listener)
    {
        GetFriendsTask task = new GetFriendsTask();
        task.token = accessToken;
        task.activity = context;
        task.listener = listener;
        task.execute();
    }

    /**
     * Posts to each friend in list order, one request at a time; BatchPost decides the overall
     * result.
     */
    public void postToFriends(BaseActivity context, List<Friend> friends, SocialMessage msg, OnPostRequestListener listener)
    {
        BatchPost post = new BatchPost();
        post.token = accessToken;
        post.context = context;
        post.friends = friends;
        post.message = msg;
        post.listener = listener;
        post.step();
    }

    /**
     * Posts the message once without an owner_id, unlike the per-friend post.
     */
    public void postToSelf(BaseActivity context, SocialMessage msg, OnPostRequestListener listener)
    {
        PostTask post = new PostTask();
        post.token = accessToken;
        post.activity = context;
        post.message = msg;
        post.listener = listener;
        post.execute();
    }

    /**
     * Shows the captcha image with an input field; sending re-runs a fresh copy of the task
     * carrying the entered key, while cancel, the back key or a touch outside ends the task as cancelled.
     */
    private static void pickCaptcha(final VkontakteTask task)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
        View view = task.activity.getLayoutInflater().inflate(R.layout.captcha_dialog, null);
        builder.setView(view);
        final ImageView img = (ImageView) view.findViewById(R.id.captchaImage);
        final EditText field = (EditText) view.findViewById(R.id.captchaField);
        // The image loads asynchronously into a view that is already shown; on a load error the
        // image stays empty but the field still works.
        ImagesCache.getInstance().loadImage(task.captchaURL, new ImagesCache.OnImageLoadedListener()
        {
            public void imageLoaded(String url, Bitmap image)
            {
                img.setImageBitmap(image);
            }

            public void imageError(String url, int code)
            {
            }
        });

        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The key is set on the old task and then carried over by copy(), which also keeps
                // captchaSid, so the re-run sends both and its onPreExecute marks it as a captcha
                // retry.
                task.captchaKey = field.getText().toString();
                task.copy().execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                task.onTaskCancelled();
            }
        });
        // The back key or a touch outside cancels as the cancel button does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                task.onTaskCancelled();
            }
        });
        // The dialog instance is kept because the Enter handler below must dismiss it itself.
        final AlertDialog dialog = builder.show();
        // Enter in the captcha field submits the dialog
        field.setOnKeyListener(new View.OnKeyListener()
        {

            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    InputMethodManager imm = (InputMethodManager) task.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    // dismiss does not fire the cancel listener, so the task is re-run rather than
                    // reported as cancelled.
                    dialog.dismiss();
                    task.captchaKey = field.getText().toString();
                    task.copy().execute();
                    // Returning true consumes the Enter event so the field does not also handle
                    // it.
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
    }

    /**
     * Listens to every PostToFriendTask it starts, so each finished post triggers the next step;
     * the batch reports complete if at least one post succeeded and failed otherwise.
     */
    private static class BatchPost implements OnPostRequestListener
    {
        BaseActivity context;
        List<Friend> friends;
        private int currentIndex;
        SocialMessage message;
        OnPostRequestListener listener;
        String token;
        private boolean success;

        public void step()
        {
            // With an empty list the first step lands here at once with success false and reports
            // failure. Example: with three friends where only the second post succeeds, complete
            // is reported after the third one finishes.
            if (currentIndex == friends.size())
            {
                if (success)
                {
                    listener.onPostRequestComplete();
                }
                else
                {
                    listener.onPostRequestFailed();
                }
            }
            else
            {
                // The post-increment moves the cursor before the task runs, so the step() in the
                // callback goes on to the next friend.
                Friend f = friends.get(currentIndex++);
                PostToFriendTask t = new PostToFriendTask();
                t.token = token;
                t.activity = context;
                t.friend = f;
                t.listener = this;
                t.message = message;
                t.execute();
            }
        }

        public void onPostRequestComplete()
        {
            success = true;
            step();

        }

        /**
         * A failed post does not stop the batch; the next friend is still tried.
         */
        public void onPostRequestFailed()
        {
            step();

        }

        /**
         * Cancelling ends the batch: step() is not called, so the remaining friends are skipped
         * and no complete or failed call follows.
         */
        public void onPostRequestCancelled()
        {
            listener.onPostRequestCancelled();

        }
    }

    /**
     * Template for one API call: subclasses supply the URL, the parameters and three outcome
     * callbacks, and may parse a successful reply; the base class sends the POST, reads the error
     * and captcha fields and routes the result code.
     */
    private static abstract class VkontakteTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * Local sentinels at the ends of the int range; every other code is the error_code read
         * from the reply, and only the three codes below get their own handling.
         */
        protected final static int ERROR_CODE_ANY_FATAL = Integer.MAX_VALUE;
        protected final static int ERROR_CODE_OK = Integer.MIN_VALUE;
        protected final static int ERROR_CODE_ACCESS_DENIED = 214;
        protected final static int ERROR_CODE_CANCELLED = 10007;
        protected final static int ERROR_CODE_NEEDS_CAPTCHA = 14;
        String token;
        Activity activity;
        String captchaSid;
        String captchaKey;
        String captchaURL;
        /**
         * Set before the request when a captcha sid is already present, which marks this run as
         * the re-run carrying the user's answer.
         */
        private boolean retryWithCaptcha;

        // Fresh task of the same type with the shared state, since an AsyncTask runs only once
        public VkontakteTask copy()
        {
            try
            {
                // The subclasses and so their constructors are private: reflection needs them made accessible.
                Constructor<? extends VkontakteTask> constructor = getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                VkontakteTask task = constructor.newInstance();
                // Subclass overrides add their own fields after this returns.
                task.token = token;
                task.activity = activity;
                task.captchaSid = captchaSid;
                task.captchaKey = captchaKey;
                task.captchaURL = captchaURL;
                return task;
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the flag reflects the sid carried
            // over by copy(), not one read from this run's reply.
            if (!TextUtils.isEmpty(captchaSid))
            {
                retryWithCaptcha = true;
            }
        }

        /**
         * Called on the background thread only for replies without an error key; an exception
         * thrown here turns the run into ERROR_CODE_ANY_FATAL.
         */
        protected void onValidJSONRecieved(JSONObject json) throws JSONException
        {
        }

        protected abstract void onTaskFailed();

        protected abstract void onTaskComplete();

        protected abstract List<NameValuePair> getParams();

        protected abstract String getUrl();

        protected abstract void onTaskCancelled();

        @Override
        protected Integer doInBackground(Void... params)
        {
            Integer code;
            // A null response, a status outside 200 to 299, unreadable content or malformed JSON
            // all end as ERROR_CODE_ANY_FATAL.
            HttpResponse resp = SharedHTTPClient.executePost(getUrl(), getParams());
            if (resp != null)
            {

                if (resp.getStatusLine().getStatusCode() >= 200 && resp.getStatusLine().getStatusCode() < 300)
                {
                    try
                    {
                        InputStream io = resp.getEntity().getContent();
                        String s = InputStreamUtils.toString(io);
                        JSONObject root = new JSONObject(s);
                        // An error object without error_code makes getInt throw, which also gives
                        // the fatal code. The captcha fields stay on the task so that pickCaptcha
                        // and copy() can use them.
                        if (root.has("error"))
                        {
                            JSONObject error = root.getJSONObject("error");
                            if (error.has("captcha_img"))
                            {
                                captchaURL = error.getString("captcha_img");
                            }
                            if (error.has("captcha_sid"))
                            {
                                captchaSid = error.getString("captcha_sid");
                            }
                            code = error.getInt("error_code");
                        }
                        else
                        {
                            onValidJSONRecieved(root);
                            code = ERROR_CODE_OK;
                        }

                    }
                    catch (Exception e)
                    {
                        code = ERROR_CODE_ANY_FATAL;
                    }
                }
                else
                {
                    code = ERROR_CODE_ANY_FATAL;
                }

            }
            else
            {
                code = ERROR_CODE_ANY_FATAL;
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code)
        {
            super.onPostExecute(code);
            // The Integer is unboxed for the switch, and each code starts exactly one of the
            // completion, cancel, failure or captcha paths.
            switch (code)
            {
                case ERROR_CODE_OK:
                    onTaskComplete();
                    break;
                case ERROR_CODE_CANCELLED:
                    onTaskCancelled();
                    break;
                case ERROR_CODE_ACCESS_DENIED:
                    onTaskFailed();
                    break;
                case ERROR_CODE_NEEDS_CAPTCHA:
                    // A captcha demand on a run that already sent an answer shows the
                    // incorrect-captcha message, with retry opening a new dialog and cancel ending
                    // the task; a first demand goes straight to the dialog.
                    if (retryWithCaptcha)
                    {
                        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.POST_CAPTCHA_INCORRECT);
                        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The new dialog shows the captchaURL stored from this latest
                                // reply.
                                pickCaptcha(VkontakteTask.this);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                onTaskCancelled();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                onTaskCancelled();
                            }
                        });
                        builder.create().show();
                    }
                    else
                    {
                        pickCaptcha(this);
                    }
                    break;

                case ERROR_CODE_ANY_FATAL:
                // Access denied and any server code not listed above are handled as failures.
                default:
                    onTaskFailed();
                    break;
            }
        }
    }

    /**
     * Sends wall.post with the message text, its URL as attachment and the friend's id as
     * owner_id.
     */
    private static class PostToFriendTask extends VkontakteTask
    {
        Friend friend;
        SocialMessage message;
        OnPostRequestListener listener;

        @Override
        public VkontakteTask copy()
        {
            // The cast holds because super.copy() creates an instance of getClass(), which is this
            // class here.
            PostToFriendTask task = (PostToFriendTask) super.copy();
            task.message = message;
            task.listener = listener;
            task.friend = friend;
            return task;
        }


        @Override
        protected String getUrl()
        {
            return Config.METHOD_URL + "wall.post";
        }

        @Override
        protected List<NameValuePair> getParams()
        {
            // Runs on the background thread, since doInBackground calls getParams.
            Log.d("Starting post to friend: " + friend.toString());
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", token));
            params.add(new BasicNameValuePair("message", message.getMessage()));
            params.add(new BasicNameValuePair("attachment", message.getUrl()));
            params.add(new BasicNameValuePair("owner_id", friend.getId()));
            // The captcha pair is sent only on a re-run that carries the sid from the earlier
            // reply.
            if (!TextUtils.isEmpty(captchaSid))
            {
                params.add(new BasicNameValuePair("captcha_sid", captchaSid));
                params.add(new BasicNameValuePair("captcha_key", captchaKey));
            }
            return params;
        }

        @Override
        protected void onTaskFailed()
        {
            listener.onPostRequestFailed();

        }

        @Override
        protected void onTaskComplete()
        {
            listener.onPostRequestComplete();

        }

        @Override
        protected void onTaskCancelled()
        {
            listener.onPostRequestCancelled();
        }

    }

    /**
     * The same wall.post request as PostToFriendTask but without owner_id; copy must repeat the
     * message and listener, which the base copy does not know about.
     */
    private static class PostTask extends VkontakteTask
    {
        SocialMessage message;
        OnPostRequestListener listener;

        @Override
        public VkontakteTask copy()
        {
            PostTask task = (PostTask) super.copy();
            task.message = message;
            task.listener = listener;
            return task;
        }

        @Override
        protected String getUrl()
        {
            return Config.METHOD_URL + "wall.post";
        }

        @Override
        protected List<NameValuePair> getParams()
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", token));
            params.add(new BasicNameValuePair("message", message.getMessage()));
            params.add(new BasicNameValuePair("attachment", message.getUrl()));
            if (!TextUtils.isEmpty(captchaSid))
            {
                params.add(new BasicNameValuePair("captcha_sid", captchaSid));
                params.add(new BasicNameValuePair("captcha_key", captchaKey));
            }
            return params;
        }

        @Override
        protected void onTaskFailed()
        {
            listener.onPostRequestFailed();

        }

        @Override
        protected void onTaskComplete()
        {
            listener.onPostRequestComplete();

        }

        @Override
        protected void onTaskCancelled()
        {
            listener.onPostRequestCancelled();
        }

    }

    private static class GetFriendsTask extends VkontakteTask
    {
        OnFriendsRequestListener listener;
        List<Friend> friends;

        @Override
        public VkontakteTask copy()
        {
            // friends is not copied, because the re-run fills it again from its own reply.
            GetFriendsTask task = (GetFriendsTask) super.copy();
            task.listener = listener;
            return task;
        }

        @Override
        protected String getUrl()
        {
            return Config.METHOD_URL + "friends.get";
        }

        @Override
        protected List<NameValuePair> getParams()
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", token));
            // Asks for the uid and both names, which onValidJSONRecieved reads for each entry.
            params.add(new BasicNameValuePair("fields", "uid,first_name,last_name"));
            if (!TextUtils.isEmpty(captchaSid))
            {
                params.add(new BasicNameValuePair("captcha_sid", captchaSid));
                params.add(new BasicNameValuePair("captcha_key", captchaKey));
            }
            return params;
        }

        @Override
        protected void onValidJSONRecieved(JSONObject root) throws JSONException
        {
            // Builds each display name as last name, a space, then first name, with the space
            // added only when a last name exists. Example: last "X" and first "Y" give "X Y"; only
            // first "Y" gives "Y".
            List<Friend> friends = new ArrayList<Friend>();
            // A reply without a response array, or an entry without uid, throws, and the run ends
            // as fatal.
            JSONArray response = root.getJSONArray("response");
            StringBuilder name = new StringBuilder(64);
            for (int i = 0; i < response.length(); i++)
            {
                JSONObject obj = response.getJSONObject(i);
                // A missing name key reads as null and becomes "" below.
                String last = ParseUtils.objToStr(obj.opt("last_name"));
                String first = ParseUtils.objToStr(obj.opt("first_name"));
                if (last == null)
                {
                    last = "";
                }
                name.append(last);
                if (!TextUtils.isEmpty(last))
                {
                    name.append(' ');
                }
                if (first == null)
                {
                    first = "";
                }
                name.append(first);
                friends.add(new Friend(obj.getString("uid"), name.toString()));
                // Resets the reused builder so the next entry starts empty.
                name.setLength(0);
            }
            // Sorted by Friend's natural ordering before the listener receives it.
            Collections.sort(friends);
            // Kept on the task because onPostExecute, not this background method, hands the list
            // to the listener.
            this.friends = friends;
        }

        @Override
        protected void onTaskFailed()
        {
            listener.onFriendsRequestFailed();
        }

        @Override
        protected void onTaskComplete()
        {
            listener.onFriendsRecieved(friends);

        }

        @Override
        protected void onTaskCancelled()
        {
            listener.onFriendsRequestCancelled();
        }
    }

    /**
     * Callback pair for a profile request: a failure, or the user id with first and last name.
     */
    public interface ProfileListener
    {
        void profileFetchFailed();

        void profileRecieved(String userId, String firstName, String lastName);
    }

}
