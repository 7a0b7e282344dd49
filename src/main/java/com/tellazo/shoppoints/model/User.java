/*
 * Holds the signed-in account's profile, point balance, daily check-in allowance and authorization
 * types, and keeps them in step with the server. Each server call takes a ServerListener callback.
 * On success, profile replies go through parseProfile, which updates every field through setters
 * and then saves the user via AuthorizationManager. Setters request listener notifications, which
 * are merged and posted to the main looper, so a burst of changes yields one callback per kind.
 * The class is Serializable; handlers, listeners and the DAO are transient and are rebuilt after
 * deserialization. GCM registration is tied to the user becoming or ceasing to be current.
 */
package com.tellazo.shoppoints.model;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.tellazo.shoppoints.EventLogger;
import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.SPApplication;
import com.tellazo.shoppoints.model.gcm.GCMIntentService;
import com.tellazo.shoppoints.model.server.Consts;
import com.tellazo.shoppoints.model.server.Consts.Error;
import com.tellazo.shoppoints.model.server.Server;
import com.tellazo.shoppoints.model.server.Server.ServerListener;
import com.tellazo.shoppoints.social.SocialServiceType;
import com.tellazo.utils.Log;
import com.tellazo.utils.ParseUtils;
import com.tellazo.utils.PhoneNumber;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Sentinel birthday timestamp that tells sendProfile to send an empty date string instead of
	 * formatting a date.
	 */
	public static final long NOT_SET = Long.MIN_VALUE;
	
	public enum AuthorizationType {
		DEVICE(0), FACEBOOK(1), VKONTAKTE(2), LOGIN(3);
		
		public final int value;
		AuthorizationType(int val) {
			value = val;
		}
		
		/**
		 * Linear search over the declared constants; an unknown code yields null, which
		 * addAuthorizationType ignores.
		 */
		public static final AuthorizationType fromValue(int val) {
			for (int i=0; i<values().length; i++) {
				if (values()[i].value == val)
					return values()[i];
			}
			
			return null;
		}
	}
	
	public enum Sex {
		UNKNOWN(0, R.string.sex_not_set),
		MALE(1, R.string.sex_male),
		FEMALE(2, R.string.sex_female);
		
		public final int value;
		public final int titleId;
		Sex(int val, int titleId) {
			value = val;
			this.titleId = titleId;
		}
		
		public String getTitle() {
			return SPApplication.getInstance().getString(titleId);
		}
		
		/**
		 * Unlike AuthorizationType.fromValue, an unknown code falls back to UNKNOWN rather than
		 * null.
		 */
		public static Sex fromValue(int val) {
			for (int i=0; i<values().length; i++) {
				if (values()[i].value == val)
					return values()[i];
			}
			
			return UNKNOWN;
		}
	}
	
	public static class Bonuses implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final static int BONUS_USED = 0;
		public final static int BONUS_NONE = -1;
		
		private int sex;
		public int getSex() { return sex; }
		public void setSex(int sex) { this.sex = sex; }
		
		private int birthday;
		public int getBirthday() { return birthday; }
		public void setBirthday(int birthday) { this.birthday = birthday; }
		
		private int phone;
		public int getPhone() { return phone; }
		public void setPhone(int phone) { this.phone = phone; }
		
		private int email;
		public int getEmail() { return email; }
		public void setEmail(int email) { this.email = email; }
		
		private int invite;
		public int getInvite() { return invite; }
		public void setInvite(int invite) { this.invite = invite; }
		
		private int welcome;
		public int getWelcome() { return welcome; }
		public void setWelcome(int welcome) { this.welcome = welcome; }
		
		/**
		 * A null object gives null. org.json's get throws JSONException for a missing key, so all
		 * six keys are required.
		 */
		public static Bonuses fromJSON(JSONObject o) throws JSONException {
			if (o == null)
				return null;
			Bonuses b = new Bonuses();
			b.sex = ParseUtils.objToInt(o.get("sex"));
			b.birthday = ParseUtils.objToInt(o.get("birthday"));
			b.phone = ParseUtils.objToInt(o.get("phone"));
			b.email = ParseUtils.objToInt(o.get("email"));
			b.invite = ParseUtils.objToInt(o.get("invite"));
			b.setWelcome(ParseUtils.objToInt(o.get("welcome")));
			return b;
		}
		
		/**
		 * Private, so instances come only from fromJSON.
		 */
		private Bonuses() { }
		
		@Override
		public String toString() {
			return "Bonuses [sex=" + sex + ", birthday=" + birthday
					+ ", phone=" + phone + ", email=" + email + ", invite="
					+ invite + ", welcome=" + welcome + "]";
		}
	}
	
	/**
	 * Shared by all users; every notification and GCM retry runnable runs on the main thread.
	 */
	private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	
	private String userId;
	private String secret;
	private EnumSet<AuthorizationType> status = EnumSet.noneOf(AuthorizationType.class);
	
	/**
	 * Integer.MAX_VALUE is the value both reset paths restore, and it is paired with a null
	 * checkinsResetDate.
	 */
	private int checkinsRemaining = Integer.MAX_VALUE;
	private Date checkinsResetDate = null;
	
	private String avatarUrl;
	private String firstName;
	private String lastName;
	private Sex sex;
	private long birthday;
	
	private Bonuses bonuses;
	
	private String phone;
	private boolean phoneConfirmed;
	
	private String email;
	private boolean emailConfirmed;
	
	private String promoCode;
	private boolean canUsePromoCode;
	private int points;
	private String usedPromo;
	
	/**
	 * Both limits are filled only when a profile reply carries "settings", converted to
	 * milliseconds and meters; otherwise they keep earlier values.
	 */
	private long maxMsSinceWalkIn;
	private long maxMetersFromShop;
	
	/**
	 * Transient members are not serialized and must be recreated through
	 * initializeTransientFields, which the constructor and readObject both call.
	 */
	private transient UserDAO dao;
	private transient List<OnUserInfoChangeListener> listeners;
	private transient Runnable sendUserDetailsUpdatedNotification;
	private transient boolean userDetailsNotificationScheduled;
	private transient Runnable sendUserAuthorizationUpdatedNotification;
	private transient boolean userAuthorizationNotificationScheduled;
	private transient Runnable resheduleTokenSend;
	
	/**
	 * Package-private, so instances are created inside the model package; transient state is ready
	 * before the constructor returns.
	 */
	User(String userId, String secret) {
		this.userId = userId;
		this.secret = secret;
		initializeTransientFields();
	}
	
	/**
	 * Has three cases. If registered locally but not on the server, the stored token is resent. If
	 * not registered, registration is requested, and the token is expected back through
	 * onGCMTokenRegistered. If fully registered, nothing is done.
	 */
	void onBecameCurrentUser() {
		if (GCMIntentService.isGCMSupported()) {
			if (GCMRegistrar.isRegistered(SPApplication.getInstance())) {
				if (!GCMRegistrar.isRegisteredOnServer(SPApplication.getInstance())) {
					String gcmToken = GCMRegistrar.getRegistrationId(SPApplication.getInstance());
					onGCMTokenRegistered(gcmToken);
				}
			} else {
				GCMRegistrar.register(SPApplication.getInstance(), GCMIntentService.PROJECT_ID);
			}
		}
	}
	
	/**
	 * Clears the server-registered flag, unregisters and cancels any pending token retry, so a
	 * retry cannot send the token for a user who is no longer current.
	 */
	void onNoLongerCurrentUser() {
		if (GCMIntentService.isGCMSupported()) {
			if (GCMRegistrar.isRegisteredOnServer(SPApplication.getInstance()))
				GCMRegistrar.setRegisteredOnServer(SPApplication.getInstance(), false);
			GCMRegistrar.unregister(SPApplication.getInstance());
			if (resheduleTokenSend != null) {
				mainLoopHandler.removeCallbacks(resheduleTokenSend);
				resheduleTokenSend = null;
			}
		}
	}
	
	/**
	 * Posts a send at once. On failure, whatever runnable the field holds is reposted after 60000
	 * ms (one minute), so it retries until success or until onNoLongerCurrentUser clears it. A
	 * later call replaces the field, so only the newest token keeps retrying.
	 */
	public void onGCMTokenRegistered(final String gcmToken) {
		resheduleTokenSend = new Runnable() {
			
			@Override
			public void run() {
				Server.getInstance().sendGCMToken(new Server.ServerListener() {
					
					@Override
					public void onOperationFailed(Consts.Error error, String description) {
						mainLoopHandler.postDelayed(resheduleTokenSend, 60000);
					}
					
					@Override
					public void onOperationComplete(Object result) {
						// Marks registration complete so onBecameCurrentUser won't resend, then
						// drops any queued retry.
						GCMRegistrar.setRegisteredOnServer(SPApplication.getInstance(), true);
						if (resheduleTokenSend != null) {
							mainLoopHandler.removeCallbacks(resheduleTokenSend);
							resheduleTokenSend = null;
						}
					}
				}, User.this, gcmToken);
			}
		};
		mainLoopHandler.post(resheduleTokenSend);
	}

	/**
	 * Default deserialization leaves transient fields null; rebuilding them here keeps listeners
	 * and notifications usable on a restored user.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initializeTransientFields();
	}
	
	private void initializeTransientFields() {
		listeners = new LinkedList<User.OnUserInfoChangeListener>();
		sendUserDetailsUpdatedNotification = new Runnable() {
			
			@Override
			public void run() {
				// The flag is cleared before listeners run, so a change made inside a listener
				// schedules a fresh notification rather than being lost.
				userDetailsNotificationScheduled = false;
				for (OnUserInfoChangeListener listener : listeners)
					listener.onUserDetailsChanged();
			}
		};
		sendUserAuthorizationUpdatedNotification = new Runnable() {
			
			@Override
			public void run() {
				userAuthorizationNotificationScheduled = false;
				for (OnUserInfoChangeListener listener : listeners)
					listener.onAuthorizationTypeChanged();
			}
		};
		
		// A limited count with no reset date would never be restored by
		// resetRemainingCheckinsIfNeeded, so such a restored state is reset to unlimited.
		if (checkinsRemaining != Integer.MAX_VALUE && checkinsResetDate == null) {
			Log.i("Reseting remaining checkins count");
			checkinsRemaining = Integer.MAX_VALUE;
			checkinsResetDate = null;
		}
		
		dao = new UserDAO(this);
	}
	
	/**
	 * Applies a profile reply and returns its receivedBonus, or 0 when that key is absent. Keys
	 * read with get are required. Only receivedBonus, points and settings are guarded with has.
	 * Any exception leaves the fields already set in place.
	 */
	private int parseProfile(JSONObject response) throws JSONException {
		setAvatarUrl(ParseUtils.objToStr(response.get("avatar")));
		setFirstName(ParseUtils.objToStr(response.get("firstName")));
		setLastName(ParseUtils.objToStr(response.get("lastName")));
		setSex(Sex.fromValue(ParseUtils.objToInt(response.get("sex"))));
		String bday = ParseUtils.objToStr(response.get("birthday"));
		if (!TextUtils.isEmpty(bday)) {
			// Pulls the signed millisecond number out of a value such as "/Date(631152000000)/".
			// "Date()" with no digits makes Long.parseLong throw NumberFormatException, which the
			// callers catch as Exception.
			Pattern pattern = Pattern.compile("Date\\((-?\\d*)\\)");
			Matcher m = pattern.matcher(bday);
			if (m.find()) {
				long birthday = Long.parseLong(m.group(1));
				// A parsed 0 is stored as 1, so a birthday taken from the server never equals the
				// field's default 0.
				if (birthday == 0)
					birthday += 1;
				setBirthday(birthday);
			} else
				throw new JSONException("Birthday field cannot be parsed.");
		}
		
		setUsedPromo(ParseUtils.objToStr(response.get("usedPromo")));
		
		// The set is rebuilt from scratch. Unknown service codes map to null and are skipped, and
		// DEVICE is added only when nothing else was.
		clearAuthorizationType();
		JSONArray externalServices = response.getJSONArray("externalServices");
		for (int i=0; i<externalServices.length(); ++i) {
			AuthorizationType type = AuthorizationType.fromValue(ParseUtils.objToInt(externalServices.get(i)));
			addAuthorizationType(type);
		}
		if (getAuthorizationTypes().isEmpty())
			addAuthorizationType(AuthorizationType.DEVICE);

		setBonuses(Bonuses.fromJSON(response.getJSONObject("bonuses")));
		
		setPhone(ParseUtils.objToStr(response.get("phone")));
		setPhoneConfirmed(ParseUtils.objToBoolean(response.get("phoneConfirmed")));
		
		setEmail(ParseUtils.objToStr(response.get("email")));
		setEmailConfirmed(ParseUtils.objToBoolean(response.get("emailConfirmed")));
		
		setPromoCode(ParseUtils.objToStr(response.get("ownPromo")));
		setCanUsePromoCode(ParseUtils.objToBoolean(response.get("canUsePromo")));
		
		boolean hasPassword = ParseUtils.objToBoolean(response.get("hasPassword"));
		// Runs after the DEVICE fallback. An account with only a password therefore ends with
		// {DEVICE, LOGIN} and is not anonymous.
		if (hasPassword)
			addAuthorizationType(AuthorizationType.LOGIN);
		
		int recievedBonus = 0;
		if (response.has("receivedBonus"))
			recievedBonus = ParseUtils.objToInt(response.get("receivedBonus"));
		
		int points = 0;
		if (response.has("points"))
			points = ParseUtils.objToInt(response.get("points")); 
		
		// A missing "points" key sets the balance to 0, and listeners get the full difference as
		// the delta.
		setPoints(points);
		
		if (response.has("settings")) {
			JSONObject settings = response.getJSONObject("settings");
			// Minutes and kilometers become milliseconds and meters. For example, 2.5 minutes
			// becomes 150000 and 0.3 km becomes 300.
			maxMsSinceWalkIn = Math.round(ParseUtils.objToDouble(settings.get("scanMaxMinutesSinceWalkIn")) * 60 * 1000);
			maxMetersFromShop = Math.round(ParseUtils.objToDouble(settings.get("scanMaxDistanceFromShopKm")) * 1000);
		}
		
		AuthorizationManager.getInstance().saveUser(this);
		
		return recievedBonus;
	}
	
	/**
	 * The listener may be null; usePromoCode passes null to refresh silently after a promo is
	 * applied.
	 */
	public void refreshProfile(final OnProfileRefreshListener listener) {
		Server.getInstance().getProfile(new ServerListener() {
			
			@Override
			public void onOperationFailed(Consts.Error error, String description) {
				if (listener != null)
					listener.onProfileRefreshFailed();
			}
			
			@Override
			public void onOperationComplete(Object result) {
				try {
					JSONObject object = (JSONObject)result;
					parseProfile(object);
					// Setters already posted notifications; this extra call is merged with them
					// while one is pending.
					notifyAboutDetailsChanged();
					if (listener != null)
						listener.onProfileRefreshComplete();
				} catch (Exception e) {
					Log.e("Cannot parse profile info from server!");
					if (listener != null)
						listener.onProfileRefreshFailed();
				}
			}
		}, User.this);
	}
	
	public UserDAO getDAO() {
		return dao;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getSecret() {
		return secret;
	}
	
	/**
	 * True for an empty set or a set holding only DEVICE. Any linked service or LOGIN makes the
	 * user non-anonymous.
	 */
	public boolean isAnonymous() {
		return status.isEmpty() || (status.contains(AuthorizationType.DEVICE) && status.size() == 1);
	}
	
	/**
	 * Returns the live set itself, so changes made through it skip authorization notifications.
	 */
	public EnumSet<AuthorizationType> getAuthorizationTypes() {
		return status;
	}
	
	/**
	 * A new set is assigned rather than cleared, so a set returned earlier by
	 * getAuthorizationTypes no longer follows this user.
	 */
	void clearAuthorizationType() {
		status = EnumSet.noneOf(AuthorizationType.class);
		notifyAboutAuthorizationChanged();
	}
	
	void addAuthorizationType(AuthorizationType type) {
		if (type != null) {
			status.add(type);
			notifyAboutAuthorizationChanged();
		}
	}
	
	void removeAuthorizationType(AuthorizationType type) {
		if (type != null) {
			status.remove(type);
			notifyAboutAuthorizationChanged();
		}
	}
	
	void setSecret(String secret) {
		this.secret = secret;
	}
	
	public boolean hasAvatar() {
		return !TextUtils.isEmpty(avatarUrl);
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	private void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
		notifyAboutDetailsChanged();
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	void setFirstName(String firstName) {
		this.firstName = firstName;
		notifyAboutDetailsChanged();
	}
	
	public String getLastName() {
		return lastName;
	}
	
	void setLastName(String lastName) {
		this.lastName = lastName;
		notifyAboutDetailsChanged();
	}
	
	/**
	 * Joins the non-empty parts with one space. First "Ann" and an empty last name give "Ann";
	 * both empty give "".
	 */
	public String getFullName() {
		StringBuilder value = new StringBuilder();
		if (!TextUtils.isEmpty(firstName))
			value.append(firstName);
		if (!TextUtils.isEmpty(lastName)) {
			if (value.length() > 0)
				value.append(' ');
			value.append(lastName);
		}
		return value.toString();
	}
	
	public Sex getSex() {
		// Guards against a null field, for example in a user deserialized before sex was set.
		return sex == null ? Sex.UNKNOWN : sex;
	}
	
	public void setSex(Sex sex) {
		this.sex = sex == null ? Sex.UNKNOWN : sex;
		notifyAboutDetailsChanged();
	}
	
	public long getBirthday() {
		return birthday;
	}
	
	public void setBirthday(long birthday) {
		this.birthday = birthday;
		notifyAboutDetailsChanged();
	}
	
	public Bonuses getBonuses() {
		return bonuses;
	}
	
	private void setBonuses(Bonuses bonuses) {
		this.bonuses = bonuses;
		notifyAboutDetailsChanged();
	}
	
	public String getPhone() {
		return phone;
	}
	
	private void setPhone(String phone) {
		this.phone = phone;
		notifyAboutDetailsChanged();
	}
	
	public boolean isPhoneConfirmed() {
		return phoneConfirmed;
	}
	
	private void setPhoneConfirmed(boolean phoneConfirmed) {
		this.phoneConfirmed = phoneConfirmed;
		notifyAboutDetailsChanged();
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		notifyAboutDetailsChanged();
	}
	
	public boolean isEmailConfirmed() {
		return emailConfirmed;
	}

	private void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
		notifyAboutDetailsChanged();
	}
	
	public String getPromoCode() {
		return promoCode;
	}
	
	private void setPromoCode(String promo) {
		promoCode = promo;
		notifyAboutDetailsChanged();
	}
	
	public boolean canUsePromoCode() {
		return canUsePromoCode;
	}
	
	/**
	 * Throws IllegalStateException when promo use is not allowed, so callers should check
	 * canUsePromoCode first.
	 */
	public void usePromoCode(final OnPromoCodeListener listener, String friendsPromoCode) {
		if (!canUsePromoCode)
			throw new IllegalStateException();
		Server.getInstance().usePromo(new ServerListener() {
			
			@Override
			public void onOperationFailed(Error error, String description) {
				if (listener != null)
					listener.onPromoCodeFailed(error, description);
			}
			
			@Override
			public void onOperationComplete(Object result) {
				try {
					JSONObject response = (JSONObject) result;
					// getInt throws if "receivedBonus" is absent. The catch routes that to
					// onOperationFailed with INVALID_RESPONSE, so the listener hears failure
					// instead of success.
					int recievedBonus = response.getInt("receivedBonus");
					addPoints(recievedBonus);
					setCanUsePromoCode(false);
					// Adds the bonus locally for immediate display, then reloads the profile so
					// the server's balance and flags replace the local guess.
					refreshProfile(null);
					if (listener != null)
						listener.onPromoCodeUsed(recievedBonus);
				} catch (Exception e) {
					onOperationFailed(Error.INVALID_RESPONSE, null);
				}
			}
		}, User.this, friendsPromoCode);
	}
	
	private void setCanUsePromoCode(boolean canUse) {
		canUsePromoCode = canUse;
		notifyAboutDetailsChanged();
	}

	public int getPoints() {
		return points;
	}
	
	/**
	 * Does not save; parseProfile saves afterwards. The delta is new minus old, so 100 becoming
	 * 130 reports 30.
	 */
	void setPoints(int points) {
		int delta = points - this.points;
		this.points = points;
		for (OnUserInfoChangeListener listener : listeners)
			listener.onBalanceChanged(delta);
	}

	/**
	 * Saves immediately and reports the added amount, unlike setPoints, which relies on its caller
	 * to save.
	 */
	void addPoints(int points) {
		this.points += points;
		AuthorizationManager.getInstance().saveUser(this);
		for (OnUserInfoChangeListener listener : listeners)
			listener.onBalanceChanged(points);
	}

	/**
	 * Reports a negative delta. For example, a price of 50 is sent to listeners as -50.
	 */
	void substractPoints(int points) {
		this.points -= points;
		AuthorizationManager.getInstance().saveUser(this);
		for (OnUserInfoChangeListener listener : listeners)
			listener.onBalanceChanged(-points);
	}
	
	/**
	 * Restores the unlimited count once the stored reset moment has passed, and saves so the reset
	 * survives a restart.
	 */
	private void resetRemainingCheckinsIfNeeded() {
		if (checkinsResetDate != null) {
			Date current = new Date();
			if (current.after(checkinsResetDate)) {
				checkinsRemaining = Integer.MAX_VALUE;
				checkinsResetDate = null;
				AuthorizationManager.getInstance().saveUser(this);
			}
		}
	}
	
	/**
	 * Checks for expiry on each read, so the returned count is never from a window that has ended.
	 */
	public int getRemainingCheckinsCount() {
		resetRemainingCheckinsIfNeeded();
		return checkinsRemaining;
	}
	
	/**
	 * A reset date is set only when none exists, so later counts in the same window keep the
	 * original reset moment. A call at 15:00 on the 10th in GMT+04:00 gives a reset at 00:00:00 on
	 * the 11th in that zone. Listeners are called directly, not through the posted notification,
	 * and the user is not saved here.
	 */
	void setRemainingCheckinsCount(int count) {
		checkinsRemaining = count;
		if (checkinsResetDate == null) {
			Calendar gmtTomorrow = new GregorianCalendar(TimeZone.getTimeZone("GMT+04:00"));
			gmtTomorrow.set(Calendar.HOUR_OF_DAY, 0);
			gmtTomorrow.set(Calendar.MINUTE, 0);
			gmtTomorrow.set(Calendar.SECOND, 0);
			gmtTomorrow.add(Calendar.DAY_OF_MONTH, 1);
			checkinsResetDate = gmtTomorrow.getTime();
		}
		for (OnUserInfoChangeListener listener : listeners)
			listener.onUserDetailsChanged();
	}
	
	public long getMaxTimeSinceWalkin() {
		return maxMsSinceWalkIn;
	}
	
	public long getMaxDistanceFromShop() {
		return maxMetersFromShop;
	}
	
	/**
	 * Changes only the count: the reset date stays, nothing is saved and no listener is told.
	 */
	public void resetCheckins() {
		checkinsRemaining = Integer.MAX_VALUE;
	}
	
	/**
	 * Subtracts the chosen option's price locally on success, then marks purchased rewards stale
	 * and reloads them through the DAO. The reward and option must be non-null because their ids
	 * are read at once.
	 */
	public void buyReward(final OnBuyRewardListener listener, final Reward reward, final Reward.Option option) {
		Server.getInstance().buyRewards(new ServerListener() {
			
			@Override
			public void onOperationFailed(Error error, String description) {
				if (listener != null)
					listener.onRewardPurchaseFailed(error, description);
			}
			
			@Override
			public void onOperationComplete(Object result) {
				EventLogger.logResponse(EventLogger.Event.REWARD_BUY_SUCCESS, reward.getId());
				substractPoints(option.getPrice());
				dao.setPurchasedRewardsNeedsUpdate();
				dao.getPurchasedRewards().update();
				if (listener != null)
					listener.onRewardPurchased();
			}
		}, User.this, reward.getId(), option.getId());
	}
	
	/**
	 * Each change method sends only its own field. The other strings are passed as null and the
	 * birthday as NOT_SET.
	 */
	public void changeName(OnChangeFieldListener listener, String newName) {
		sendProfile(listener, newName, null, null, null, null, NOT_SET);
	}
	
	public void changeSurname(OnChangeFieldListener listener, String newSurname) {
		sendProfile(listener, null, newSurname, null, null, null, NOT_SET);
	}
	
	public void changeSex(OnChangeFieldListener listener, Sex newSex) {
		sendProfile(listener, null, null, newSex, null, null, NOT_SET);
	}
	
	public void changePhone(OnChangeFieldListener listener, String newPhone) {
		sendProfile(listener, null, null, null, newPhone, null, NOT_SET);
	}
	
	public void requestSmsResend(OnChangeFieldListener listener) {
		// Sends the current number prefixed with "!" through the phone field, with no other field
		// set.
		sendProfile(listener, null, null, null, "!" + phone, null, NOT_SET);
	}
	
	public void changeEmail(OnChangeFieldListener listener, String newEmail) {
		sendProfile(listener, null, null, null, null, newEmail, NOT_SET);
	}
	
	public void requestEmailResend(OnChangeFieldListener listener) {
		sendProfile(listener, null, null, null, null, "!" + email, NOT_SET);
	}
	
	public void changeBirthday(OnChangeFieldListener listener, long newBirthday) {
		sendProfile(listener, null, null, null, null, null, newBirthday);
	}
	
	/**
	 * A birthday is formatted as month/day/year without padding, in the device's default time
	 * zone. A timestamp for 5 March 1990 becomes "3/5/1990". Zero-based Calendar.MONTH needs the
	 * +1. A non-null phone is converted by PhoneNumber.toPlainForm before sending.
	 */
	public void sendProfile(final OnChangeFieldListener listener, String firstName, String lastName, Sex sex, String phone, String email, long birthdayTimestamp) {
		String birthday = "";
		if (birthdayTimestamp != NOT_SET) {
			Calendar birthdayCal = new GregorianCalendar();
			birthdayCal.setTimeInMillis(birthdayTimestamp);
			birthday = String.format(Locale.US, "%d/%d/%d", birthdayCal.get(Calendar.MONTH) + 1, 
					birthdayCal.get(Calendar.DATE), birthdayCal.get(Calendar.YEAR));
		}
		String phoneToSend = null;
		if (phone != null)
			phoneToSend = PhoneNumber.toPlainForm(phone);
		Server.getInstance().setProfile(new ServerListener() {
			
			@Override
			public void onOperationFailed(Error error, String description) {
				if (listener != null)
					listener.onFieldValueChangeFailed(User.this, error, description);
			}
			
			@Override
			public void onOperationComplete(Object result) {
				try {
					JSONObject object = (JSONObject)result;
					// The reply is a full profile, so every field is refreshed and saved, not only
					// the one that changed, and its bonus is passed to the listener.
					int recievedBonus = parseProfile(object);
					if (listener != null)
						listener.onFieldValueChanged(User.this, recievedBonus);
				} catch (Exception e) {
					onOperationFailed(Error.INVALID_RESPONSE, null);
				}
			}
		}, this, firstName, lastName, sex, phoneToSend, email, birthday);
	}
	
	public void uploadAvatar(final OnChangeFieldListener listener, File file) {
		Server.getInstance().uploadImage(new ServerListener() {
			
			@Override
			public void onOperationFailed(Error error, String description) {
				if (listener != null)
					listener.onFieldValueChangeFailed(User.this, error, description);
			}
			
			@Override
			public void onOperationComplete(Object result) { 
				try {
					JSONObject object = (JSONObject)result;
					// Assigns the field directly instead of calling setAvatarUrl, then saves and
					// notifies explicitly. Bonus 0 is reported because the reply is not a profile.
					avatarUrl = ParseUtils.objToStr(object.get("path")); 
					AuthorizationManager.getInstance().saveUser(User.this);
					notifyAboutDetailsChanged();
					if (listener != null)
						listener.onFieldValueChanged(User.this, 0);
				} catch (Exception e) {
					onOperationFailed(Error.INVALID_RESPONSE, null);
				}
			}
			
		}, this, file);
	}

	/**
	 * The listener must be non-null, since both callbacks call it without a check. On success, the
	 * service's authorization type is added, which posts an authorization notification.
	 */
	public void linkSocialService(final OnLinkageListener listener, final SocialServiceType service, String accessToken) {
		Server.getInstance().linkExternal(new ServerListener() {
			
			@Override
			public void onOperationFailed(Error error, String description) {
				listener.onLinkageError(error);
			}
			
			@Override
			public void onOperationComplete(Object result) {
				if (service == SocialServiceType.FACEBOOK)
					EventLogger.logResponse(EventLogger.Event.LINK_FB);
				else if (service == SocialServiceType.VKONTAKTE)
					EventLogger.logResponse(EventLogger.Event.LINK_VK);
				addAuthorizationType(service.getAuthorizationType());
				listener.onExternalServiceLinked();
			}
		}, this, service, accessToken);
	}
	
	/**
	 * The mirror of linkSocialService. The listener is again required, and removing the type may
	 * make isAnonymous true.
	 */
	public void unlinkSocialService(final OnLinkageListener listener, final SocialServiceType service) {
		Server.getInstance().unlinkExternal(new ServerListener() {
			
			@Override
			public void onOperationFailed(Error error, String description) {
				listener.onLinkageError(error);
			}
			
			@Override
			public void onOperationComplete(Object result) {
				if (service == SocialServiceType.FACEBOOK)
					EventLogger.logResponse(EventLogger.Event.UNLINK_FB);
				else if (service == SocialServiceType.VKONTAKTE)
					EventLogger.logResponse(EventLogger.Event.UNLINK_VK);
				removeAuthorizationType(service.getAuthorizationType());
				listener.onExternalServiceUnlinked();
			}
		}, this, service);
	}
	
	/**
	 * The list allows duplicates, so a listener added twice is called twice; remove takes out one
	 * occurrence.
	 */
	public void addOnUserInfoChangeListener(OnUserInfoChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeOnUserInfoChangeListener(OnUserInfoChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Merges changes: only the first call before the posted runnable runs queues it.
	 * removeCallbacks keeps at most one copy in the main queue, so a whole parseProfile pass
	 * yields one onUserDetailsChanged.
	 */
	private void notifyAboutDetailsChanged() {
		if (!userDetailsNotificationScheduled) {
			userDetailsNotificationScheduled = true;
			mainLoopHandler.removeCallbacks(sendUserDetailsUpdatedNotification);
			mainLoopHandler.post(sendUserDetailsUpdatedNotification);
		}
	}
	
	/**
	 * Same merging as for details, applied to authorization changes and
	 * onAuthorizationTypeChanged.
	 */
	private void notifyAboutAuthorizationChanged() {
		if (!userAuthorizationNotificationScheduled) {
			userAuthorizationNotificationScheduled = true;
			mainLoopHandler.removeCallbacks(sendUserAuthorizationUpdatedNotification);
			mainLoopHandler.post(sendUserAuthorizationUpdatedNotification);
		}
	}
	
	@Override
	public String toString() {
		return String.format("User #%s, named %s, secret = %s", userId, firstName, secret);
	}

	public String getUsedPromo() {
		return usedPromo;
	}

	/**
	 * Unlike the other setters, this neither notifies listeners nor saves; parseProfile saves
	 * after calling it.
	 */
	public void setUsedPromo(String usedPromo) {
		this.usedPromo = usedPromo;
	}

	/**
	 * Callbacks arrive on the main thread when they come through posted notifications. Balance
	 * changes are delivered synchronously on the calling thread.
	 */
	public interface OnUserInfoChangeListener {
		void onUserDetailsChanged();
		void onBalanceChanged(int delta);
		void onAuthorizationTypeChanged();
	}
	
	public interface OnBuyRewardListener {
		void onRewardPurchased();
		void onRewardPurchaseFailed(Error error, String description);
	}
	
	public interface OnChangeFieldListener {
		void onFieldValueChanged(User user, int recievedBonus);
		void onFieldValueChangeFailed(User user, Error error, String description);
	}
	
	public interface OnLinkageListener {
		void onExternalServiceLinked();
		void onExternalServiceUnlinked();
		void onLinkageError(Error error);
	}
	
	public interface OnProfileRefreshListener {
		void onProfileRefreshComplete();
		void onProfileRefreshFailed();
	}
	
	public interface OnPromoCodeListener {
		void onPromoCodeUsed(int bonus);
		void onPromoCodeFailed(Error error, String description);
	}
}
