/*
 * Holds the app's current user and moves it between anonymous device registrations, email accounts
 * and social-service logins. Construction restores the user from preferences plus the users table,
 * then posts initialize, which either refreshes that user's profile or registers a fresh anonymous
 * device; while no user is current it keeps retrying registration. Login and registration calls
 * create an anonymous user first when none exists, then call the server with it. Server results
 * mostly go through userAuthorized, which picks or creates the User, persists it and notifies
 * change listeners. Logout and server critical errors fall back to a new anonymous user.
 */
package com.tellazo.shoppoints.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.alerts.Icon;
import com.tellazo.shoppoints.alerts.MessageBox;
import com.tellazo.shoppoints.alerts.Messenger;
import com.tellazo.shoppoints.alerts.SPProgressDialog;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.shoppoints.social.facebook.FacebookManager;
import com.tellazo.shoppoints.social.vkontakte.VKontakteManager;
import com.tellazo.shoppoints.ui.BaseActivity;
import com.tellazo.utils.InternetConnection;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.Serializer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public enum AuthorizationManager implements Server.OnCriticalErrorListener {
    /**
     * The one instance; the JVM builds enum constants during class initialization, so the private
     * constructor below runs exactly once, on the thread that first touches the class.
     */
    INSTANCE;
    
    public static AuthorizationManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Persisted in two places: preferences keep only the id under "currentUser", and the
     * serialized User lives in the users table keyed by that id. Null means no user yet, for
     * example before anonymous registration succeeds.
     */
    private User currentUser;//save to preferences
    /**
     * Set to true on the first call to onInitializationComplete and never reset; listeners added
     * afterwards are not called back, so callers should check isInitialized first.
     */
    private boolean initialized;
    /**
     * True while a single registerDevice request is in flight, so that overlapping
     * registerAnonymous calls share one request instead of creating several device users.
     */
    private boolean anonymousRegistrationPending;
    private List<OnInitializationCompleteListener> initializationListeners = new LinkedList<>();
    /**
     * Callers queued behind the in-flight anonymous registration; each is called once with its
     * shared result and the list is then cleared.
     */
    private List<OnAuthorizationProgressListener> listenersWaitingForAnonymousRegistration = new LinkedList<>();
    private List<CurrentUserChangeListener> listeners = new LinkedList<>();
    private SharedPreferences sharedPreferences;
    private Database db;
    
    /**
     * Restores the user synchronously so getCurrentUser is usable right away, and subscribes to
     * server critical errors. The no-argument Handler binds to the constructing thread's Looper,
     * so that thread must have one.
     */
    private AuthorizationManager() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SPApplication.getInstance());
        db = new Database();
        restoreCurrentUser();
        Log.v("Starting authorization manager, current user " + currentUser);
        Server.getInstance().addOnCriticalErrorListener(this);
        // Posting defers initialize to a later pass of the message loop, after construction has
        // returned, rather than running network work inside the constructor.
        new Handler().post(new Runnable() {
            public void run() {
                initialize();
            }
        });
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public void addInitializationListener(OnInitializationCompleteListener listener) {
        initializationListeners.add(listener);
    }
    
    public void removeInitializationListener(OnInitializationCompleteListener listener) {
        initializationListeners.remove(listener);
    }
    
    /**
     * Offline, initialization finishes at once and leaves any restored user as is. Otherwise a
     * known user gets a profile refresh and an unknown one an anonymous registration; either
     * outcome, success or failure, completes initialization.
     */
    private void initialize() {
        if (!InternetConnection.isConnectionActive(SPApplication.getInstance())){
            onInitializationComplete();
            return;
        }
        
        if (currentUser!=null) {
            currentUser.refreshProfile(new User.OnProfileRefreshListener() {
                public void onProfileRefreshFailed() {
                    onInitializationComplete();
                }
                
                public void onProfileRefreshComplete() {
                    onInitializationComplete();
                    // Notifications are updated only after a successful refresh, and after the
                    // initialization listeners have already run.
                    currentUser.getDAO().updateNotifications();
                }
            });
        } else {
            registerAnonymous(new OnAuthorizationProgressListener() {
                public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
                    onInitializationComplete();
                }
                
                public void onAuthorizationComplete() {
                    onInitializationComplete();
                }
            });
        }
    }
    
    /**
     * Marks initialization done and notifies listeners. If there is still no user (offline, or
     * registration failed), it starts a loop that keeps registering anonymously until one exists.
     */
    private void onInitializationComplete() {
        initialized = true;
        for(OnInitializationCompleteListener listener: initializationListeners) {
            listener.onInitializationComplete();
        }
        
        if (currentUser==null) {
            final Handler handler = new Handler();
            Runnable retryRegistration = new Runnable() {
                public void run() {
                    if (currentUser==null) {
                        registerAnonymous(null);//register anonymous
                        // Reschedules the same runnable 10*1000 = 10000 ms later; the currentUser
                        // check above stops the loop once a registration succeeds. Calls made
                        // while a request is pending return early because of
                        // anonymousRegistrationPending.
                        handler.postDelayed(this, 10*1000);//wait before retrying
                    }
                }
            };
            handler.post(retryRegistration);
        }
    }
    
    /**
     * Asks the server for a new device identity and makes it the current user. Offline, only the
     * given listener gets CONNECTION_PROBLEMS and nothing is queued. A null listener is allowed
     * and just triggers registration.
     */
    public void registerAnonymous(final OnAuthorizationProgressListener listener) {
        if (!InternetConnection.isConnectionActive(SPApplication.getInstance())) {
            if (listener!=null) {
                listener.onAuthorizationFailed(Consts.Error.CONNECTION_PROBLEMS, null);
            }
            return;
        }
        
        // The listener is queued before the pending check, so a caller that arrives during an
        // in-flight request still receives that request's result.
        if (listener!=null) {
            listenersWaitingForAnonymousRegistration.add(listener);
        }
        if (anonymousRegistrationPending) {
            return;
        }
        anonymousRegistrationPending = true;
            
        Server.getInstance().registerDevice(new Server.ServerListener() {
            public void onOperationFailed(Consts.Error error, String errorDescription) {
                anonymousRegistrationPending = false;
                for(OnAuthorizationProgressListener listener: listenersWaitingForAnonymousRegistration) {
                    listener.onAuthorizationFailed(error, errorDescription);
                }
                listenersWaitingForAnonymousRegistration.clear();
            }
            
            public void onOperationComplete(Object obj) {
                anonymousRegistrationPending = false;
                // Reports a registration event to the tracking library; an empty string is passed
                // because anonymous users have no email.
                FiksuTrackingManager.uploadRegistrationEvent(SPApplication.getInstance(), "");
                
                try {
                    JSONObject json = (JSONObject)obj;
                    String userId = ParseUtils.objToStr(json.get("userId"));
                    String secret = ParseUtils.objToStr(json.get("secret"));
                    
                    // No authorization type is given here, so userAuthorized records none of its
                    // own for the device user.
                    userAuthorized(userId, secret, null);
                    
                    for(OnAuthorizationProgressListener listener: listenersWaitingForAnonymousRegistration) {
                        listener.onAuthorizationComplete();
                    }
                    listenersWaitingForAnonymousRegistration.clear();
                } catch (Exception e) {
                    for(OnAuthorizationProgressListener listener: listenersWaitingForAnonymousRegistration) {
                        listener.onAuthorizationFailed(Consts.Error.INVALID_RESPONSE, null);
                    }
                    listenersWaitingForAnonymousRegistration.clear();
                }
            }
        });
    }
    
    /**
     * Turns the current anonymous user into an email account. Without a current user it first
     * registers anonymously and then re-enters itself with the same arguments. Any anonymous
     * failure is reported as WRONG_USER, not the underlying error. Long.MIN_VALUE for birthday
     * means "not given".
     */
    public void register(final OnAuthorizationProgressListener listener, 
                         final String email, final String password, 
                         final String firstName, final String lastName,
                         final User.Sex sex, final long birthday) {
        
        if (currentUser==null) {
            registerAnonymous(new OnAuthorizationProgressListener() {
                public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
                    if (listener!=null) {
                        listener.onAuthorizationFailed(Consts.Error.WRONG_USER, null);
                    }
                }
                
                public void onAuthorizationComplete() {
                    register(listener, email, password, firstName, lastName, sex, birthday);
                }
            });
            return;
        }
        
        String bdayStr = "";
        // With no birthday, bdayStr stays empty and the server receives an empty string.
        if (birthday!=Long.MIN_VALUE) {
            Calendar bday = new GregorianCalendar();
            bday.setTimeInMillis(birthday);
            // Calendar.MONTH is zero-based, hence the +1, and no zero padding is applied, so day 5
            // of month index 2 is written as "3/5/" followed by the year.
            bdayStr = String.format(Locale.US, "%d/%d/%d", bday.get(Calendar.MONTH) + 1, bday.get(Calendar.DAY_OF_MONTH), bday.get(Calendar.YEAR));
            
        }
        Server.getInstance().register(new Server.ServerListener() {
            public void onOperationFailed(Consts.Error error, String errorDescription) {
                if (listener!=null) {
                    listener.onAuthorizationFailed(error, errorDescription);
                }
            }
            
            // The server's response body is ignored; the profile fields are copied from the
            // arguments into the existing user object, which keeps its id and secret.
            public void onOperationComplete(Object json) {
                FiksuTrackingManager.uploadRegistrationEvent(SPApplication.getInstance(), email);
                try {
                    currentUser.setEmail(email);
                    currentUser.setFirstName(firstName);
                    currentUser.setLastName(lastName);
                    currentUser.setBirthday(birthday);
                    currentUser.setSex(sex);
                    currentUser.addAuthorizationType(User.AuthorizationType.LOGIN);
                    currentUser.refreshProfile(null);
                    currentUser.getDAO().updateNotifications();
                    
                    // Order matters: the upgraded user is stored under its id, then the saved
                    // anonymous slot is cleared so switchToPreviousAnonymous cannot go back to it,
                    // and only then are listeners told the user changed.
                    saveCurrentUser();
                    removeAnonymousUser();
                    sendUserChangedNotification();
                    
                    if (listener!=null) {
                        listener.onAuthorizationComplete();   
                    }
                } catch (Exception e) {
                    if (listener!=null) {
                        listener.onAuthorizationFailed(Consts.Error.INVALID_RESPONSE, null);
                    }
                }
            }
        }, currentUser, email, password, firstName, lastName, sex, bdayStr);
    }
    
    /**
     * Signs in with email and password, sending the current, possibly anonymous, user along. As in
     * register, a missing user is first registered anonymously and an anonymous failure surfaces
     * as WRONG_USER.
     */
    public void login(final OnAuthorizationProgressListener listener, final String email, final String password) {
        if (currentUser==null) {
            registerAnonymous(new OnAuthorizationProgressListener() {
                public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
                    if (listener!=null) {
                        listener.onAuthorizationFailed(Consts.Error.WRONG_USER, null);
                    }
                }
                
                public void onAuthorizationComplete() {
                    login(listener, email, password);
                }
            });
            return;
        }
        
        Server.getInstance().login(new Server.ServerListener() {
            public void onOperationFailed(Consts.Error error, String errorDescription) {
                if (listener!=null) {
                    listener.onAuthorizationFailed(error, errorDescription);
                }
            }
            
            public void onOperationComplete(Object obj) {
                try {
                    JSONObject json = (JSONObject)obj;
                    String userId = ParseUtils.objToStr(json.get("userId"));
                    String secret = ParseUtils.objToStr(json.get("secret"));

                    // The returned id may belong to another account, in which case userAuthorized
                    // swaps users and remembers the anonymous one.
                    userAuthorized(userId, secret, User.AuthorizationType.LOGIN);
                    currentUser.getDAO().updateNotifications();
                    if (listener!=null) {
                        listener.onAuthorizationComplete();   
                    }
                } catch (Exception e) {
                    if (listener!=null) {
                        listener.onAuthorizationFailed(Consts.Error.INVALID_RESPONSE, null);
                    }
                }
            }
        }, currentUser, email, password);
    }
    
    /**
     * Same flow as login, but for a token from a social service; the service type decides which
     * authorization type is recorded. The listener is invoked without a null check here, so
     * callers must pass one.
     */
    public void loginWithSocialService(final OnAuthorizationProgressListener listener, final SocialServiceType type, final String serverToken) {
        if (currentUser==null) {
            registerAnonymous(new OnAuthorizationProgressListener() {
                public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
                    if (listener!=null) {
                        listener.onAuthorizationFailed(Consts.Error.WRONG_USER, null);
                    }
                }
                
                public void onAuthorizationComplete() {
                    loginWithSocialService(listener, type, serverToken);
                }
            });
            return;
        }
        
        Server.getInstance().loginExternal(new Server.ServerListener(){
            public void onOperationFailed(Consts.Error error, String errorDescription) {
                listener.onAuthorizationFailed(error, errorDescription);
            }
            
            public void onOperationComplete(Object json) {
                try {
                    JSONObject obj = (JSONObject)json;
                    String userId = ParseUtils.objToStr(obj.get("userId"));
                    String secret = ParseUtils.objToStr(obj.get("secret"));
                    
                    userAuthorized(userId, secret, type.getAuthorizationType());
                    
                    listener.onAuthorizationComplete();
                } catch (JSONException e) {
                    // A response whose id or secret cannot be read is reported through this
                    // listener's own failure path as UNKNOWN.
                    onOperationFailed(Consts.Error.UNKNOWN, null);
                }
            }
        }, currentUser, type, serverToken);
    }
    
    /**
     * Attaches a social account to the user that is current now; unlike the other entry points it
     * does not register anonymously first, so a current user must already exist.
     */
    public void registerWithSocialService(final OnAuthorizationProgressListener listener, final SocialServiceType type, final String serverToken) {
        Server.getInstance().registerExternal(new Server.ServerListener(){
            public void onOperationFailed(Consts.Error error, String errorDescription) {
                listener.onAuthorizationFailed(error, errorDescription);
            }
            
            public void onOperationComplete(Object json) {
                FiksuTrackingManager.uploadRegistrationEvent(SPApplication.getInstance(), "");
                //login
                User anonymous = AuthorizationManager.getInstance().getCurrentUser();
                // The server response is not read; the account keeps the current user's id and
                // secret, so userAuthorized takes its same-user branch and only adds the social
                // authorization type.
                String userId = anonymous.getUserId();
                String secret = anonymous.getSecret();
                
                userAuthorized(userId, secret, type.getAuthorizationType());
                
                // userAuthorized has just stored this user as the previous anonymous one, and this
                // call clears that slot, because the user itself is now the registered account.
                removeAnonymousUser();
                	
                listener.onAuthorizationComplete();
            }
        }, currentUser, type, serverToken);
    }
    
    /**
     * Makes the given id and secret the current user. Device-only users are remembered first as
     * "previous anonymous". A matching id just updates the secret. A different id retires the old
     * user and reuses a stored User for the new id, or creates one. Every path ends with profile
     * refresh, reward refresh flag and listener notification.
     */
    private void userAuthorized(String userId, String secret, User.AuthorizationType type) {
        // Only a user holding the DEVICE type is remembered, so a logged-in account switching to
        // another account does not overwrite the saved anonymous one.
        if (currentUser!=null && currentUser.getAuthorizationTypes().contains(User.AuthorizationType.DEVICE)) {
            saveAnonymousUser(currentUser);
        }
        
        // userAuthorized runs from server callbacks, where currentUser can be null on the first
        // anonymous registration; the null check keeps this comparison from running then.
        if (currentUser!=null && currentUser.getUserId().equals(userId)) {//same user as already expected
            currentUser.setSecret(secret);
            saveCurrentUser();
        } else {
            if (currentUser!=null) {
                currentUser.onNoLongerCurrentUser();
            }
            //new user, see if another user was already authorized on this device
            User previouslySavedUser = restoreUser(userId);
            // A stored record lets a user who logged in on this device before keep its locally
            // stored data; only the secret is replaced.
            if (previouslySavedUser!=null) {
                previouslySavedUser.setSecret(secret);
                //already registered
                setCurrentUser(previouslySavedUser);
                saveCurrentUser();
            } else {
                //fresh login
                User user = new User(userId, secret);
                setCurrentUser(user);
                saveCurrentUser();
            }
        }
        
        //assert: currentUser is now correct
        
        currentUser.addAuthorizationType(type);
        // These run for every path above, including the same-user case, so listeners are notified
        // even when only the secret changed.
        currentUser.refreshProfile(null);
        currentUser.getDAO().setPurchasedRewardsNeedsUpdate();
        currentUser.onBecameCurrentUser();
        sendUserChangedNotification();
    }

    private void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public User getCurrentUser() {
        return currentUser;
    }
    
    /**
     * Clearing removes only the preferences key; the row in the users table is kept, so
     * restoreUser can later bring that user back by id. commit writes synchronously.
     */
    private void saveCurrentUser() {
        if (currentUser==null) {
            sharedPreferences.edit().remove("currentUser").commit();
        } else {
            sharedPreferences.edit().putString("currentUser", currentUser.getUserId()).commit();
            db.saveUser(currentUser);
        }
    }
    
    /**
     * If the stored id has no readable row (missing or failing to deserialize), currentUser stays
     * null and initialize will register a new anonymous user.
     */
    private void restoreCurrentUser() {
        String currentUserId = sharedPreferences.getString("currentUser", null);
        if (currentUserId!=null) {
            setCurrentUser(db.getUser(currentUserId));
            if (currentUser!=null) {
                currentUser.onBecameCurrentUser();
            }
        }
    }
    
    /**
     * Same two-part storage as saveCurrentUser, under the "anonymousUser" key; passing null clears
     * only the key.
     */
    private void saveAnonymousUser(User user) {
        if (user==null) {
            sharedPreferences.edit().remove("anonymousUser").commit();
        } else {
            sharedPreferences.edit().putString("anonymousUser", user.getUserId()).commit();
            db.saveUser(user);
        }
    }
    
    /**
     * Returns null when no anonymous user was remembered or its row cannot be read.
     */
    public User getPreviousAnonymousUser() {
        String anonymousUserId = sharedPreferences.getString("anonymousUser", null);
        return anonymousUserId!=null?db.getUser(anonymousUserId):null;
    }
    
    /**
     * Expects a remembered anonymous user; the result is logged and passed on without a null
     * check.
     */
    public void switchToPreviousAnonymous() {
        User anonymous = getPreviousAnonymousUser();
        Log.d("Switching to user " + anonymous.toString());
        switchToPreviousAnonymous(anonymous);
    }
    
    /**
     * Drops both social-service authorizations, clears the remembered anonymous slot, retires the
     * current user before replacing it, then saves, refreshes and notifies in the same order
     * userAuthorized uses.
     */
    public void switchToPreviousAnonymous(User anonymous) {
        FacebookManager.getInstance().dropAuthorization();
        VKontakteManager.getInstance().dropAuthorization();
        
        removeAnonymousUser();
        
        currentUser.onNoLongerCurrentUser();
        
        setCurrentUser(anonymous);
        saveCurrentUser();
        
        currentUser.refreshProfile(null);
        currentUser.getDAO().setPurchasedRewardsNeedsUpdate();
        currentUser.onBecameCurrentUser();
        
        sendUserChangedNotification();
    }
    
    /**
     * Package-level access so other model classes can write a User's state to the users table
     * without changing which user is current.
     */
    void saveUser(User user) {
        db.saveUser(user);
    }
    
    private User restoreUser(String userId) {
        return db.getUser(userId);
    }
    
    private void removeAnonymousUser() {
        saveAnonymousUser(null);
    }
    
    public void addCurrentUserChangeListener(CurrentUserChangeListener listener) {
        listeners.add(listener);
    }
    
    public void removeCurrentUserChangeListener(CurrentUserChangeListener listener) {
        listeners.remove(listener);
    }
    
    private void sendUserChangedNotification() {
        for(CurrentUserChangeListener listener: listeners) {
            listener.onCurrentUserChanged();
        }
    }
    
    private boolean shownIncorrectSignatureOnce;
    private boolean shownBanOnce;
    
    /**
     * Starts a new anonymous registration with no listener; the current user is left in place
     * until that registration succeeds and userAuthorized replaces it.
     */
    public void onInvalidUserIdRecieved() {
        registerAnonymous(null);
    }
    
    /**
     * Shows the "profile kicked" message at most once at a time. Dismissing it logs out through
     * the activity currently in front. The flag is reset on every logout outcome, so a later
     * signature error can show the message again.
     */
    public void onInvalidSignaruteRecieved() {
        if (!shownIncorrectSignatureOnce) {
            shownIncorrectSignatureOnce = true;
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setMessage(R.string.ALERT_TITLE_API_ERROR_PROFILE_KICKED);
            builder.setIcon(Icon.REMOTE);
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    logout(BaseActivity.getCurrentActivity(), false, new OnLogoutListener() {
                        public void onLogoutFailed() {
                            shownIncorrectSignatureOnce = false;
                        }

                        public void onLogoutComplete() {
                            shownIncorrectSignatureOnce = false;
                        }

                        public void onLogoutCancelled() {
                            shownIncorrectSignatureOnce = false;
                        }
                    });
                }
            });
            builder.create().show();
        }
    }
    
    /**
     * The ban message cannot be cancelled, and because shownBanOnce is never reset it is shown at
     * most once per process.
     */
    public void onUserBannedRecieved() {
        if (!shownBanOnce) {
            shownBanOnce = true;
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setMessage(R.string.ALERT_TITLE_API_ERROR_USER_BANNED);
            builder.setIcon(Icon.EXCLAMATION_VERTICAL);
            builder.setCancelable(false);
            builder.create().show();
        }
    }
    
    /**
     * Logs the current user out and registers a new anonymous user in its place.
     * 
     * @param context activity used to show the progress dialog
     * @param canCancell currently ignored
     * @param listener notified of the logout result, may be null
     */
    public void logout(final Activity context, boolean canCancell, final OnLogoutListener listener) {
        exitToNewUser(context, listener);
    }
    
    /**
     * Drops social authorizations, shows a progress dialog, forgets the anonymous slot and the
     * current user, then registers a new anonymous user. A current user is required, because it is
     * told it is no longer current. Between the reset and a successful registration getCurrentUser
     * returns null; on failure change listeners are not notified.
     */
    private void exitToNewUser(final Activity context, final OnLogoutListener listener) {
        FacebookManager.getInstance().dropAuthorization();
        VKontakteManager.getInstance().dropAuthorization();
        
        
        final Dialog progressDialog = SPProgressDialog.show(context, R.string.ALERT_TITLE_LOGOUT_IN_PROGRESS);
        
        removeAnonymousUser();
        
        currentUser.onNoLongerCurrentUser();
        
        setCurrentUser(null);
        saveCurrentUser();
        
        // Both outcomes dismiss the progress dialog. When offline, failure is reported
        // synchronously inside this call.
        registerAnonymous(new AuthorizationManager.OnAuthorizationProgressListener() {
            public void onAuthorizationFailed(Consts.Error error, String errorDescription) {
                progressDialog.dismiss();
                MessageBox.show(R.string.ALERT_TITLE_CANT_EXIT_PROFILE, Icon.REMOTE);
                if (listener!=null) {
                    listener.onLogoutFailed();
                }
            }
            
            public void onAuthorizationComplete() {
                progressDialog.dismiss();
                if (listener!=null) {
                    listener.onLogoutComplete();
                }
            }
         });
    }
    
    /**
     * Callbacks for logout; exitToNewUser calls the failed or complete method depending on the
     * anonymous registration result.
     */
    public interface OnLogoutListener {
        public void onLogoutFailed();
        public void onLogoutComplete();
        public void onLogoutCancelled();
    }
    
    public static interface OnInitializationCompleteListener {
        public void onInitializationComplete();
    }
    
    /**
     * Result of an authorization attempt; failures carry the server error code and an optional
     * description, which this class sometimes replaces with its own code.
     */
    public static interface OnAuthorizationProgressListener {
        public void onAuthorizationFailed(Consts.Error error, String errorDescription);
        public void onAuthorizationComplete();
    }
    
    /**
     * Notified after the current user is replaced or updated, from userAuthorized, register and
     * switchToPreviousAnonymous.
     */
    public static interface CurrentUserChangeListener {
        public void onCurrentUserChanged();
    }
    
    /**
     * SQLite store holding one serialized User per id. Each call opens and closes its own database
     * handle, and both access methods are synchronized on this helper.
     */
    private static final class Database extends SQLiteOpenHelper {
        public Database() {
            super(SPApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        /**
         * The database file is named after its single table, "users".
         */
        private static final String DATABASE_NAME = UsersTable.TABLE_NAME;
        private static final int DATABASE_VERSION = 1;
        
        public final class UsersTable {
            private static final String TABLE_NAME = "users";

            private static final String COLUMN_ID = "id";
            private static final String COLUMN_DATA = "data";
        }

        /**
         * Builds "create table users (id text primary key, data blob)"; the primary key lets
         * INSERT OR REPLACE in saveUser overwrite a user's row instead of duplicating it.
         */
        public void onCreate(SQLiteDatabase db) {
            StringBuilder stmt = new StringBuilder("create").append(" table ").append("%s").append(" (")
                .append("%s").append(" text ").append("primary key").append(", ")
                .append("%s").append(" blob").append(")");

            String CREATE_TABLE = String.format(stmt.toString(),
                            UsersTable.TABLE_NAME, UsersTable.COLUMN_ID, UsersTable.COLUMN_DATA);
                    db.execSQL(CREATE_TABLE);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //we have no versions to update for now
        }
        
        /**
         * @param userId
         * @return null if user wasn't found
         */
        public synchronized User getUser(String userId) {
            User user = null;
            // A null id returns null without opening the database.
            if (userId==null) {
                return user;
            }
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                c = db.query(UsersTable.TABLE_NAME, 
                        new String[]{UsersTable.COLUMN_DATA}, String.format("%s = ?", UsersTable.COLUMN_ID), 
                        new String[]{userId}, null, null, null);
                // The id is the primary key, so at most one row matches; only the first is read.
                if (c.moveToNext()) {
                    try {
                        byte[] data = c.getBlob(0);
                        // Any deserialization failure is swallowed and the method returns null,
                        // the same result as a missing row.
                        user = (User)Serializer.deserialize(data);
                    } catch (Exception e) {
                    }
                }
            } finally {
                if (c!=null) {
                    c.close();
                }
                if (db!=null) {
                    db.close();
                }
            }
            return user;
        }
        
        public synchronized void saveUser(User user) {
            byte[] serializedUser;
            try {
                // If the User cannot be serialized, nothing is written and the caller is not told.
                serializedUser = Serializer.serialize(user);
            } catch (Exception e) {
                return;
            }
            
            SQLiteDatabase db = getWritableDatabase();
            try {
                
                // INSERT OR REPLACE makes saving idempotent per id: a second save with the same id
                // replaces the earlier data blob.
                String sql = String.format("INSERT OR REPLACE INTO %s (%s, %s) VALUES (?, ?)", UsersTable.TABLE_NAME, UsersTable.COLUMN_ID, UsersTable.COLUMN_DATA);
                SQLiteStatement statement = db.compileStatement(sql);
                
                statement.clearBindings();
                statement.bindString(1, user.getUserId());
                statement.bindBlob(2, serializedUser);
                statement.executeInsert();
            }  finally {
                if (db!=null) {
                    db.close();
                }
            }
        }
    }
}
