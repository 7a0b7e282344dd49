// Stands in for the app's backend API (replaced here): the methods the app calls, with users, points, rewards
// and notifications kept in memory and the catalogue (networks, malls, shops, offers, rewards) read from data.json.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
	private static final int OTHER = 0, CHECK_IN = 1, WALK_IN = 2, SCAN = 3;
	private static final SecureRandom RANDOM = new SecureRandom();

	static class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static class User {
		String id, secret, password, email = "", phone = "", firstName = "", lastName = "", avatar = "", usedPromo = "", pushToken;
		int sex, points, phoneChanges, rewardsBought;
		long birthday = Long.MIN_VALUE, created = System.currentTimeMillis(), checkInsResetAt;
		boolean emailConfirmed, phoneConfirmed, banned;
		Map<Integer, String> links = new TreeMap<>();            // service -> external id
		Set<String> bonusesUsed = new HashSet<>(), favorites = new HashSet<>(), read = new HashSet<>();
		Map<Integer, long[]> uses = new HashMap<>();              // offer id -> {count, last use}
		Map<String, Long> walkIns = new HashMap<>();              // shop id -> time
		List<long[]> earnings = new ArrayList<>();                // {time, kind, points}
		Map<String, Integer> spent = new HashMap<>();             // reward id -> points
		List<JSONObject> purchased = new ArrayList<>();
		JSONArray outbox = new JSONArray();
	}

	private final JSONObject data, settings;
	private final Map<String, JSONObject> networks = new LinkedHashMap<>(), malls = new LinkedHashMap<>(),
			shops = new LinkedHashMap<>(), rewards = new HashMap<>(), groups = new HashMap<>();
	private final Map<Integer, JSONObject> offers = new LinkedHashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String[]> tokens = new HashMap<>();          // token -> {userId, kind, value}
	private final Map<String, String> usedOneTimeCodes = new HashMap<>();  // code -> userId
	private final List<JSONObject> notes = new ArrayList<>();
	private final Map<String, byte[]> avatars = new HashMap<>();
	private final Set<String> images = new HashSet<>();
	private int seq = 1000;

	public Backend(JSONObject data) throws JSONException {
		this.data = data;
		settings = data.getJSONObject("settings");
		collectImages(data);
		for (JSONObject n : list(data.getJSONArray("networks"))) {
			networks.put(n.getString("networkId"), n);
			addOffers(n, n.getString("networkId"));
		}
		for (JSONObject m : list(data.getJSONArray("malls"))) {
			malls.put(m.getString("mallId"), m);
		}
		for (JSONObject s : list(data.getJSONArray("shops"))) {
			shops.put(s.getString("shopId"), s);
			addOffers(s, s.getString("shopId"));
		}
		indexRewards(data.getJSONArray("rewards"));
		long now = System.currentTimeMillis();
		for (JSONObject n : list(data.getJSONArray("notifications"))) {
			addNote(null, n.getString("name"), n.getString("description"), n.optString("icon"), n.optString("content"),
					now - n.optLong("daysAgo") * DAY);
		}
	}

	private void collectImages(Object o) throws JSONException {
		if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) collectImages(((JSONArray) o).get(i));
		} else if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			for (Iterator<String> k = j.keys(); k.hasNext(); ) {
				String key = k.next();
				if (key.equals("icon") || key.equals("iconPath")) images.add(j.getString(key));
				else collectImages(j.get(key));
			}
		}
	}

	private void addOffers(JSONObject owner, String ownerId) throws JSONException {
		for (JSONObject o : list(owner.optJSONArray("terms"))) {
			offers.put(o.getInt("id"), o.put("_owner", ownerId));
		}
	}

	private void indexRewards(JSONArray items) throws JSONException {
		for (JSONObject r : list(items)) {
			if (r.has("rewardId")) {
				rewards.put(r.getString("rewardId"), r);
			} else {
				groups.put(r.getString("groupId"), r);
				indexRewards(r.getJSONArray("rewards"));
			}
		}
	}

	/************************************** the API **************************************/

	/** One API call: params as decoded from the request, image = the uploaded file (multipart) or null. */
	public synchronized String call(Map<String, String> p, byte[] image) {
		try {
			try {
				return new JSONObject().put("response", dispatch(p, image)).toString();
			} catch (ApiError e) {
				return error(e.code, e.getMessage());
			} catch (Exception e) {
				return error(4, "Wrong parameters: " + e);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
	}

	private Object dispatch(Map<String, String> p, byte[] image) throws Exception {
		String method = String.valueOf(p.get("method"));
		if (method.equals("registerAnonymous")) {
			return credentials(newUser());
		}
		User u = users.get(p.get("userId"));
		if (u == null) throw new ApiError(2, "Unknown user");
		if (!signature(p, u.secret).equals(p.get("sig"))) throw new ApiError(1, "Incorrect signature");
		if (u.banned) throw new ApiError(6, "User is banned");
		switch (method) {
			case "register": return register(u, p);
			case "login": return login(p);
			case "loginExternal": {
				User owner = byLink(service(p), externalId(p));
				if (owner == null) throw new ApiError(31, "Profile is not registered");
				return credentials(owner);
			}
			case "registerExternal": link(u, p); return new JSONObject();
			case "linkExternal": link(u, p); return true;
			case "unlinkExternal": {
				if (u.links.remove(service(p)) == null) throw new ApiError(26, "Profile is not linked");
				return true;
			}
			case "resetPassword": {
				User owner = byEmail(req(p, "email"));
				if (owner == null) throw new ApiError(28, "Email not found");
				sendConfirmation(owner, "reset", owner.email);
				return true;
			}
			case "changePassword": {
				if (u.password != null && !u.password.equals(p.get("oldPassword"))) throw new ApiError(23, "Incorrect password");
				if (req(p, "newPassword").isEmpty()) throw new ApiError(4, "Empty password");
				u.password = p.get("newPassword");
				return true;
			}
			case "usePromo": return usePromo(u, req(p, "promoCode"));
			case "getProfile": return profile(u);
			case "setProfile": {
				int bonus = fill(u, p);
				return profile(u).put("receivedBonus", bonus);
			}
			case "useSpecial": {
				int bonus = award(u, req(p, "type"));
				if (bonus == 0) throw new ApiError(33, "Bonus is denied");
				return new JSONObject().put("receivedBonus", bonus);
			}
			case "getStatistics": return statistics(u);
			case "uploadAvatar": {
				if (image == null) throw new ApiError(14, "No image");
				u.avatar = "/avatars/" + (++seq);
				avatars.put(u.avatar, image);
				return new JSONObject().put("path", u.avatar);
			}
			case "getShop": return shopJson(u, shop(req(p, "shopId")), true);
			case "getNearestShops": {
				JSONArray a = new JSONArray();
				if (p.get("mallId") != null) {
					if (!malls.containsKey(p.get("mallId"))) throw new ApiError(4, "Unknown mall");
					for (JSONObject s : shops.values()) {
						if (p.get("mallId").equals(s.optString("mallId"))) a.put(shopJson(u, s, false));
					}
					return a;
				}
				List<JSONObject> places = new ArrayList<>(malls.values());
				for (JSONObject s : shops.values()) {
					if (!s.has("mallId")) places.add(s);
				}
				for (JSONObject o : nearby(p, places)) a.put(o.has("shopId") ? shopJson(u, o, false) : mallJson(u, o));
				return a;
			}
			case "getNearestShopsWithTerms": {
				JSONArray a = new JSONArray();
				for (JSONObject s : nearby(p, shops.values())) {
					JSONArray terms = terms(u, s.getString("shopId"), true);
					if (terms.length() > 0) a.put(new JSONObject().put("shop", shopJson(u, s, false)).put("terms", terms));
				}
				return a;
			}
			case "getNearestFavoriteShops": {
				JSONArray a = new JSONArray();
				for (JSONObject s : nearby(p, shops.values())) {
					if (u.favorites.contains(s.getString("networkId"))) a.put(shopJson(u, s, false));
				}
				return a;
			}
			case "findNearestShops": {
				String filter = req(p, "filter").toLowerCase(Locale.ROOT);
				List<JSONObject> places = new ArrayList<>(malls.values());
				places.addAll(shops.values());
				JSONArray a = new JSONArray();
				for (JSONObject o : nearby(p, places)) {
					String text = o.getString("name") + " " + o.getString("address");
					if (o.has("shopId")) text += " " + networks.get(o.getString("networkId")).getString("name");
					if (text.toLowerCase(Locale.ROOT).contains(filter)) a.put(o.has("shopId") ? shopJson(u, o, false) : mallJson(u, o));
				}
				return a;
			}
			case "checkIn": return checkIn(u, p);
			case "walkIn": return walkIn(u, p);
			case "scanOffer": return scan(u, p, false);
			case "scanOneTime": return scan(u, p, true);
			case "resetBonuses": {
				u.uses.clear();
				u.walkIns.clear();
				u.checkInsResetAt = System.currentTimeMillis();
				usedOneTimeCodes.values().removeIf(u.id::equals);
				return true;
			}
			case "getTerms": return terms(u, owner(p), false);
			case "getNetworks": {
				JSONArray a = new JSONArray();
				for (JSONObject n : networks.values()) a.put(networkJson(u, n));
				return a;
			}
			case "faveNetwork":
			case "unfaveNetwork": {
				String ids = p.get("networkId") != null ? p.get("networkId") : req(p, "networkIds");
				for (String id : ids.split(",")) {
					if (!networks.containsKey(id)) throw new ApiError(4, "Unknown network " + id);
				}
				for (String id : ids.split(",")) {
					if (method.equals("faveNetwork")) u.favorites.add(id);
					else u.favorites.remove(id);
				}
				return true;
			}
			case "getFavoriteTerms": {
				JSONArray a = new JSONArray();
				for (JSONObject n : networks.values()) {
					String id = n.getString("networkId");
					if (u.favorites.contains(id)) a.put(new JSONObject().put("network", networkJson(u, n)).put("terms", terms(u, id, true)));
				}
				return a;
			}
			case "getRewards": {
				JSONArray items = data.getJSONArray("rewards");
				if (p.get("groupId") != null) {
					if (!groups.containsKey(p.get("groupId"))) throw new ApiError(4, "Unknown group");
					items = groups.get(p.get("groupId")).getJSONArray("rewards");
				}
				JSONArray a = new JSONArray();
				for (JSONObject r : list(items)) a.put(r.has("rewardId") ? rewardJson(u, r) : groupJson(r));
				return a;
			}
			case "useReward": return useReward(u, p);
			case "getUsedRewards": return new JSONArray(u.purchased);
			case "getNotifications": {
				JSONArray unread = new JSONArray(p.get("unreadIds") == null ? "[]" : p.get("unreadIds"));
				List<JSONObject> mine = notes(u);
				int start = 0;
				for (int i = 0; i < mine.size(); i++) {
					if (mine.get(i).getString("notificationId").equals(p.get("lastId"))) start = i + 1;
				}
				JSONArray fresh = new JSONArray(), readIds = new JSONArray();
				for (JSONObject n : mine.subList(start, mine.size())) fresh.put(noteJson(u, n));
				for (int i = 0; i < unread.length(); i++) {
					if (u.read.contains(unread.getString(i))) readIds.put(unread.getString(i));
				}
				return new JSONObject().put("new", fresh).put("readIds", readIds);
			}
			case "readNotifications": {
				JSONArray ids = new JSONArray(req(p, "notificationIds"));
				for (int i = 0; i < ids.length(); i++) u.read.add(ids.getString(i));
				return true;
			}
			case "setAndroidPushToken": u.pushToken = req(p, "token"); return true;
			default: throw new ApiError(3, "Unknown method " + method);
		}
	}

	/************************************** users and profiles **************************************/

	private User newUser() {
		User u = new User();
		u.id = String.valueOf(++seq);
		u.secret = md5(u.id + RANDOM.nextLong());
		users.put(u.id, u);
		return u;
	}

	private static JSONObject credentials(User u) throws JSONException {
		return new JSONObject().put("userId", u.id).put("secret", u.secret);
	}

	private static boolean anonymous(User u) {
		return u.password == null && u.links.isEmpty();
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (!u.email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
		}
		return null;
	}

	private User byLink(int service, String externalId) {
		for (User u : users.values()) {
			if (externalId.equals(u.links.get(service))) return u;
		}
		return null;
	}

	private static int service(Map<String, String> p) {
		int service = Integer.parseInt(req(p, "service"));
		if (service != 1 && service != 2) throw new ApiError(4, "Unknown service");
		return service;
	}

	/** The sign-in stand-ins make opaque tokens; the part before a ':' (or the whole token) names the account. */
	private static String externalId(Map<String, String> p) {
		String token = req(p, "accessToken");
		if (token.isEmpty()) throw new ApiError(20, "External service error");
		return token.indexOf(':') > 0 ? token.substring(0, token.indexOf(':')) : token;
	}

	private void link(User u, Map<String, String> p) {
		int service = service(p);
		String externalId = externalId(p);
		User owner = byLink(service, externalId);
		if (owner != null && owner != u) throw new ApiError(25, "Profile is already used");
		u.links.put(service, externalId);
	}

	private Object register(User u, Map<String, String> p) throws Exception {
		if (!anonymous(u)) throw new ApiError(30, "User is already registered");
		if (req(p, "email").isEmpty() || req(p, "password").isEmpty()) throw new ApiError(4, "Email and password are required");
		if (byEmail(p.get("email")) != null) throw new ApiError(24, "Email is already registered");
		fill(u, p);
		u.password = p.get("password");
		return new JSONObject();
	}

	private Object login(Map<String, String> p) throws JSONException {
		// An unconfirmed email does not stop a login: the app then sends the user to its confirmation screen.
		User owner = byEmail(req(p, "email"));
		if (owner == null || owner.password == null || !owner.password.equals(p.get("password"))) {
			throw new ApiError(23, "Incorrect email or password");
		}
		return credentials(owner);
	}

	/** Applies the profile items given (setProfile / register); returns the bonus points earned by first fillings. */
	private int fill(User u, Map<String, String> p) throws Exception {
		String email = p.get("email"), phone = p.get("phone"), birthday = p.get("birthday"), sex = p.get("sex");
		boolean newEmail = email != null && !email.isEmpty() && !email.startsWith("!") && !email.equalsIgnoreCase(u.email);
		boolean newPhone = phone != null && !phone.isEmpty() && !phone.startsWith("!") && !phone.equals(u.phone);
		if (newEmail && byEmail(email) != null) throw new ApiError(24, "Email is already registered");
		if (newPhone) {
			for (User o : users.values()) {
				if (o != u && o.phoneConfirmed && o.phone.equals(phone)) throw new ApiError(39, "Phone is already registered");
			}
		}
		if ((newPhone || phone != null && phone.startsWith("!")) && u.phoneChanges >= settings.optInt("maxPhoneChanges", 5)) {
			throw new ApiError(21, "Too many phone changes");
		}
		long birthdayMs = birthday == null || birthday.isEmpty() ? Long.MIN_VALUE : new SimpleDateFormat("M/d/yyyy").parse(birthday).getTime();
		int bonus = 0;
		if (p.get("firstName") != null) u.firstName = p.get("firstName");
		if (p.get("lastName") != null) u.lastName = p.get("lastName");
		if (sex != null) {
			u.sex = Integer.parseInt(sex);
			if (u.sex != 0) bonus += award(u, "sex");
		}
		if (birthdayMs != Long.MIN_VALUE) {
			u.birthday = birthdayMs;
			bonus += award(u, "birthday");
		}
		if (newEmail) {
			u.email = email;
			u.emailConfirmed = false;
			bonus += award(u, "email");
		}
		if (newEmail || email != null && email.startsWith("!") && !u.emailConfirmed && !u.email.isEmpty()) {
			sendConfirmation(u, "email", u.email);
		}
		if (newPhone) {
			u.phone = phone;
			u.phoneConfirmed = false;
			bonus += award(u, "phone");
		}
		if (newPhone || phone != null && phone.startsWith("!") && !u.phoneConfirmed && !u.phone.isEmpty()) {
			u.phoneChanges++;
			sendConfirmation(u, "phone", u.phone);
		}
		return bonus;
	}

	/** Gives the bonus for a profile item or a special type once; 0 when there is none or it was used. */
	private int award(User u, String item) {
		int bonus = bonusAmount(item);
		if (bonus <= 0 || !u.bonusesUsed.add(item)) return 0;
		earn(u, OTHER, bonus);
		return bonus;
	}

	private int bonusAmount(String item) {
		return data.optJSONObject("profileBonuses").optInt(item, data.optJSONObject("specialBonuses").optInt(item, -1));
	}

	private void earn(User u, int kind, int points) {
		u.points += points;
		u.earnings.add(new long[] {System.currentTimeMillis(), kind, points});
	}

	private boolean promoExpired(User u) {
		return System.currentTimeMillis() > u.created + settings.optInt("promoDays", 30) * DAY;
	}

	private Object usePromo(User u, String code) throws JSONException {
		User friend = null;
		for (User o : users.values()) {
			if (("P" + o.id).equalsIgnoreCase(code)) friend = o;
		}
		if (friend == null || friend == u) throw new ApiError(15, "Promo code not found");
		if (!u.usedPromo.isEmpty()) throw new ApiError(16, "Promo code is already set");
		if (promoExpired(u)) throw new ApiError(17, "Time to enter a promo code has expired");
		u.usedPromo = code;
		int bonus = award(u, "invite");
		int inviterBonus = data.optInt("inviterBonus");
		if (inviterBonus > 0) {
			earn(friend, OTHER, inviterBonus);
			addNote(friend.id, "Your friend joined", "You got " + inviterBonus + " points for the invitation", "", "", System.currentTimeMillis());
		}
		return new JSONObject().put("receivedBonus", bonus);
	}

	private JSONObject profile(User u) throws JSONException {
		JSONObject bonuses = new JSONObject();
		for (String item : new String[] {"sex", "birthday", "phone", "email", "invite", "welcome"}) {
			int bonus = bonusAmount(item);
			boolean none = bonus <= 0 || item.equals("invite") && promoExpired(u) && u.usedPromo.isEmpty();
			bonuses.put(item, none ? -1 : u.bonusesUsed.contains(item) ? 0 : bonus);
		}
		return new JSONObject().put("avatar", u.avatar).put("firstName", u.firstName).put("lastName", u.lastName)
				.put("sex", u.sex).put("birthday", u.birthday == Long.MIN_VALUE ? "" : date(u.birthday))
				.put("usedPromo", u.usedPromo).put("externalServices", new JSONArray(u.links.keySet()))
				.put("bonuses", bonuses).put("phone", u.phone).put("phoneConfirmed", u.phoneConfirmed)
				.put("email", u.email).put("emailConfirmed", u.emailConfirmed)
				.put("canUsePromo", u.usedPromo.isEmpty() && !promoExpired(u)).put("hasPassword", u.password != null)
				.put("ownPromo", "P" + u.id).put("points", u.points)
				.put("settings", new JSONObject()
						.put("scanMaxMinutesSinceWalkIn", settings.optDouble("scanMaxMinutesSinceWalkIn"))
						.put("scanMaxDistanceFromShopKm", settings.optDouble("scanMaxDistanceFromShopKm")));
	}

	private JSONObject statistics(User u) throws JSONException {
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		int[][] sums = new int[2][5];   // today, overall: total, other, checkIns, walkIns, scans
		for (long[] e : u.earnings) {
			for (int i = 0; i < 2; i++) {
				if (i == 1 || e[0] >= today) {
					sums[i][0] += e[2];
					sums[i][(int) e[1] + 1] += e[2];
				}
			}
		}
		JSONObject earned = new JSONObject();
		for (int i = 0; i < 2; i++) {
			earned.put(i == 0 ? "today" : "overall", new JSONObject().put("total", sums[i][0])
					.put("checkIns", sums[i][2]).put("walkIns", sums[i][3]).put("scans", sums[i][4]));
		}
		return new JSONObject().put("rewards", new JSONObject().put("total", u.rewardsBought)).put("pointsEarned", earned);
	}

	/************************************** mail and SMS stand-ins **************************************/

	private void sendConfirmation(User u, String kind, String value) throws JSONException {
		String token = md5(u.id + kind + value + RANDOM.nextLong()).substring(0, 16);
		tokens.put(token, new String[] {u.id, kind, value});
		String text = kind.equals("reset") ? "Open the link to get a new password" : "Open the link to confirm your " + kind;
		message(u, kind.equals("phone") ? "sms" : "mail", value, text, token);
	}

	private void message(User u, String type, String to, String text, String token) throws JSONException {
		JSONObject m = new JSONObject().put("type", type).put("to", to).put("text", text).put("date", date(System.currentTimeMillis()));
		if (token != null) m.put("token", token).put("link", "/confirm?token=" + token);
		u.outbox.put(m);
	}

	/** Opens a confirmation link: returns the page text, or null for an unknown token. */
	public synchronized String confirm(String token) {
		String[] t = token == null ? null : tokens.remove(token);
		if (t == null) return null;
		User u = users.get(t[0]);
		switch (t[1]) {
			case "email":
				u.emailConfirmed |= t[2].equals(u.email);
				return u.emailConfirmed ? "Email confirmed" : "The link is out of date";
			case "phone":
				u.phoneConfirmed |= t[2].equals(u.phone);
				return u.phoneConfirmed ? "Phone confirmed" : "The link is out of date";
			default:
				u.password = md5(token + RANDOM.nextLong()).substring(0, 8);
				return "New password: " + u.password;
		}
	}

	/** The mails and SMS sent to a user, oldest first; null for an unknown user. */
	public synchronized JSONArray outbox(String userId) {
		User u = users.get(userId);
		return u == null ? null : u.outbox;
	}

	/************************************** places and offers **************************************/

	private JSONObject shop(String id) {
		if (!shops.containsKey(id)) throw new ApiError(4, "Unknown shop " + id);
		return shops.get(id);
	}

	/** shopId or networkId of the request, which must exist. */
	private String owner(Map<String, String> p) {
		String id = p.get("shopId") != null ? p.get("shopId") : p.get("networkId");
		if (!shops.containsKey(id) && !networks.containsKey(id)) throw new ApiError(4, "Unknown shop or network " + id);
		return id;
	}

	private List<JSONObject> ownerShops(String owner) throws JSONException {
		if (shops.containsKey(owner)) return Collections.singletonList(shops.get(owner));
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject s : shops.values()) {
			if (s.getString("networkId").equals(owner)) result.add(s);
		}
		return result;
	}

	/** The places within the radius, nearest first; 29 when no shop at all is within it. */
	private List<JSONObject> nearby(Map<String, String> p, Collection<JSONObject> places) {
		double lat = Double.parseDouble(req(p, "lat")), lng = Double.parseDouble(req(p, "lng"));
		double radius = settings.optDouble("radiusKm", 50);
		boolean supported = false;
		for (JSONObject s : shops.values()) supported |= km(lat, lng, s) <= radius;
		if (!supported) throw new ApiError(29, "Location is not supported");
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject o : places) {
			if (km(lat, lng, o) <= radius) result.add(o);
		}
		result.sort(Comparator.comparingDouble(o -> km(lat, lng, o)));
		return result;
	}

	private static double km(double lat, double lng, JSONObject o) {
		double dLat = Math.toRadians(o.optDouble("lat") - lat), dLng = Math.toRadians(o.optDouble("lng") - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(o.optDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The offers of a shop or network; showcase = only the base and scan ones. */
	private JSONArray terms(User u, String owner, boolean showcase) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject o : offers.values()) {
			if (o.getString("_owner").equals(owner) && (!showcase || o.getInt("kind") <= 2)) a.put(offerJson(u, o));
		}
		return a;
	}

	private JSONObject offerOf(String owner, int kind) throws JSONException {
		for (JSONObject o : offers.values()) {
			if (o.getString("_owner").equals(owner) && o.getInt("kind") == kind) return o;
		}
		return null;
	}

	private JSONObject shopJson(User u, JSONObject s, boolean details) throws JSONException {
		String id = s.getString("shopId");
		JSONArray beacons = new JSONArray();
		for (JSONObject b : list(s.optJSONArray("beacons"))) beacons.put(b.getInt("id"));
		JSONObject j = new JSONObject().put("shopId", id).put("networkId", s.getString("networkId")).put("name", s.getString("name"))
				.put("icon", s.getString("icon")).put("address", s.getString("address"))
				.put("isFavorite", u.favorites.contains(s.getString("networkId")))
				.put("lat", s.getDouble("lat")).put("lng", s.getDouble("lng")).put("beacons", beacons).put("priority", s.optInt("priority"))
				.put("checkIn", progress(u, Collections.singletonList(s), 3)).put("walkIn", progress(u, Collections.singletonList(s), 4))
				.put("scanOffer", progress(u, Collections.singletonList(s), 2));
		for (String key : new String[] {"hint", "description", "phoneNumber", "site"}) {
			if (s.has(key)) j.put(key, s.getString(key));
		}
		if (offerOf(id, 3) != null) j.put("checkInTerm", offerJson(u, offerOf(id, 3)));
		if (offerOf(id, 4) != null) j.put("walkInTerm", offerJson(u, offerOf(id, 4)));
		if (details) j.put("offers", terms(u, id, true));
		return j;
	}

	private JSONObject mallJson(User u, JSONObject m) throws JSONException {
		List<JSONObject> inside = new ArrayList<>();
		for (JSONObject s : shops.values()) {
			if (m.getString("mallId").equals(s.optString("mallId"))) inside.add(s);
		}
		return new JSONObject().put("mallId", m.getString("mallId")).put("name", m.getString("name")).put("icon", m.getString("icon"))
				.put("address", m.getString("address")).put("lat", m.getDouble("lat")).put("lng", m.getDouble("lng"))
				.put("priority", m.optInt("priority")).put("checkIn", progress(u, inside, 3)).put("walkIn", progress(u, inside, 4))
				.put("scanOffer", progress(u, inside, 2));
	}

	private JSONObject networkJson(User u, JSONObject n) throws JSONException {
		String id = n.getString("networkId");
		JSONObject j = new JSONObject().put("networkId", id).put("networkName", n.getString("name")).put("icon", n.getString("icon"))
				.put("isFavorite", u.favorites.contains(id)).put("terms", terms(u, id, true));
		if (offerOf(id, 3) != null) j.put("checkInTerm", offerJson(u, offerOf(id, 3)));
		return j;
	}

	/** {earned, total} over the offers of one kind of the given shops: bonus x uses of limit uses. */
	private JSONObject progress(User u, List<JSONObject> owners, int kind) throws JSONException {
		int earned = 0, total = 0;
		for (JSONObject s : owners) {
			for (JSONObject o : offers.values()) {
				if (o.getString("_owner").equals(s.getString("shopId")) && o.getInt("kind") == kind && o.optInt("bonus") > 0) {
					long[] use = u.uses.get(o.getInt("id"));
					earned += o.getInt("bonus") * (use == null ? 0 : (int) use[0]);
					total += o.getInt("bonus") * o.optInt("limit", 1);
				}
			}
		}
		return new JSONObject().put("earned", earned).put("total", total);
	}

	private JSONObject offerJson(User u, JSONObject o) throws JSONException {
		JSONObject product = new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name")).put("kind", o.getInt("kind"));
		for (String key : new String[] {"summary", "description", "details", "iconPath", "afterUseHtml"}) {
			if (o.has(key)) product.put(key, o.getString(key));
		}
		JSONObject security = o.optJSONObject("security");
		if (security != null) {
			JSONObject sec = new JSONObject().put("mode", security.getInt("mode"));
			if (security.has("pattern")) {
				sec.put("authCodePattern", security.getString("pattern"));
			} else {
				JSONArray codes = new JSONArray();
				for (String code : strings(security.optJSONArray("codes"))) {
					String salt = md5(o.getInt("id") + code).substring(0, 8);
					codes.put(new JSONObject().put("salt", salt).put("hash", md5(code + salt)));
				}
				sec.put("authCodes", codes);
			}
			product.put("security", sec);
		}
		JSONObject j = new JSONObject().put("id", o.getInt("id")).put("product", product);
		if (o.optInt("bonus") <= 0) return j.put("bonus", JSONObject.NULL);
		JSONObject bonus = new JSONObject().put("total", o.getInt("bonus")).put("earned", available(u, o) ? 0 : o.getInt("bonus"));
		long[] use = u.uses.get(o.getInt("id"));
		if (use != null) bonus.put("lastUseDate", date(use[1]));
		if (nextUse(u, o) > System.currentTimeMillis()) bonus.put("nextUseDate", date(nextUse(u, o)));
		return j.put("bonus", bonus);
	}

	private boolean available(User u, JSONObject o) throws JSONException {
		long[] use = u.uses.get(o.getInt("id"));
		return use == null || use[0] < o.optInt("limit", 1) && System.currentTimeMillis() >= nextUse(u, o);
	}

	private long nextUse(User u, JSONObject o) throws JSONException {
		long[] use = u.uses.get(o.getInt("id"));
		return use == null || o.optInt("cooldownMinutes") == 0 ? 0 : use[1] + o.optInt("cooldownMinutes") * MINUTE;
	}

	/** The offer named by termId: of that kind and owned by the owner (or by the network of the owning shop). */
	private JSONObject offer(Map<String, String> p, String owner, int kind) throws JSONException {
		JSONObject o = offers.get(Integer.parseInt(req(p, "termId")));
		boolean owned = o != null && (o.getString("_owner").equals(owner)
				|| shops.containsKey(owner) && shops.get(owner).getString("networkId").equals(o.getString("_owner")));
		if (!owned || o.getInt("kind") != kind) throw new ApiError(4, "Unknown term " + p.get("termId"));
		return o;
	}

	private int use(User u, JSONObject o, int kind) throws JSONException {
		long[] use = u.uses.computeIfAbsent(o.getInt("id"), k -> new long[2]);
		use[0]++;
		use[1] = System.currentTimeMillis();
		earn(u, kind, o.getInt("bonus"));
		return o.getInt("bonus");
	}

	private Object checkIn(User u, Map<String, String> p) throws JSONException {
		JSONObject o = offer(p, owner(p), 3);
		if (!available(u, o)) throw new ApiError(11, "Bonus is already used");
		long today = Math.max(u.checkInsResetAt, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		int done = 0;
		for (long[] e : u.earnings) {
			if (e[1] == CHECK_IN && e[0] >= today) done++;
		}
		int perDay = settings.optInt("checkInsPerDay", Integer.MAX_VALUE);
		if (done >= perDay) throw new ApiError(33, "No check-ins left today");
		int bonus = use(u, o, CHECK_IN);
		return new JSONObject().put("receivedBonus", bonus).put("totalPoints", u.points).put("remaining", perDay - done - 1);
	}

	private Object walkIn(User u, Map<String, String> p) throws JSONException {
		JSONObject s = shop(req(p, "shopId"));
		JSONObject o = offer(p, s.getString("shopId"), 4);
		boolean valid = false;
		for (JSONObject b : list(s.optJSONArray("beacons"))) {
			valid |= String.valueOf(b.getInt("id")).equals(p.get("beaconId")) && String.valueOf(b.getInt("secret")).equals(p.get("authCode"));
		}
		if (!valid) throw new ApiError(12, "Wrong code");
		u.walkIns.put(s.getString("shopId"), System.currentTimeMillis());
		if (!available(u, o)) throw new ApiError(11, "Bonus is already used");
		int bonus = use(u, o, WALK_IN);
		return new JSONObject().put("receivedBonus", bonus).put("totalPoints", u.points);
	}

	private Object scan(User u, Map<String, String> p, boolean oneTime) throws JSONException {
		String owner = owner(p);
		JSONObject o = offer(p, owner, 2), security = o.getJSONObject("security");
		String code = req(p, "code");
		if (oneTime) {
			Matcher m = Pattern.compile(security.optString("pattern", "(?!)")).matcher(code);
			if (m.find()) code = m.group(1);
			if (!strings(security.optJSONArray("oneTimeCodes")).contains(code)) throw new ApiError(12, "Wrong code");
			if (usedOneTimeCodes.containsKey(code)) throw new ApiError(11, "Code is already used");
		} else if (!strings(security.optJSONArray("codes")).contains(code)) {
			throw new ApiError(12, "Wrong code");
		}
		if (!available(u, o)) throw new ApiError(11, "Bonus is already used");
		long now = System.currentTimeMillis();
		boolean allowed = security.getInt("mode") == 0;
		for (JSONObject s : ownerShops(owner)) {
			Long walkIn = u.walkIns.get(s.getString("shopId"));
			allowed |= security.getInt("mode") == 1 && walkIn != null && now - walkIn <= settings.optDouble("scanMaxMinutesSinceWalkIn") * MINUTE;
			allowed |= security.getInt("mode") == 2 && km(Double.parseDouble(req(p, "lat")), Double.parseDouble(req(p, "lng")), s)
					<= settings.optDouble("scanMaxDistanceFromShopKm");
		}
		if (!allowed) throw security.getInt("mode") == 1 ? new ApiError(35, "Walk in first") : new ApiError(36, "Too far from the shop");
		if (oneTime) usedOneTimeCodes.put(code, u.id);
		int bonus = use(u, o, SCAN);
		JSONObject r = new JSONObject().put("receivedBonus", bonus).put("totalPoints", u.points);
		if (nextUse(u, o) > now) r.put("nextUseDate", date(nextUse(u, o)));
		return r;
	}

	/************************************** rewards **************************************/

	private JSONObject rewardJson(User u, JSONObject r) throws JSONException {
		JSONArray options = new JSONArray();
		for (JSONObject o : list(r.getJSONArray("options"))) {
			options.put(new JSONObject().put("id", o.getString("id")).put("price", o.getInt("price")).put("name", o.getString("name")));
		}
		JSONObject j = new JSONObject().put("rewardId", r.getString("rewardId")).put("name", r.getString("name"))
				.put("icon", r.getString("icon")).put("type", r.getInt("type")).put("options", options)
				.put("pointsSpent", u.spent.getOrDefault(r.getString("rewardId"), 0));
		for (String key : new String[] {"description", "details"}) {
			if (r.has(key)) j.put(key, r.getString(key));
		}
		if (r.has("milestoneStep")) j.put("milestoneStep", r.getInt("milestoneStep"));
		return j;
	}

	private JSONObject groupJson(JSONObject g) throws JSONException {
		int[] range = {Integer.MAX_VALUE, 0};
		priceRange(g.getJSONArray("rewards"), range);
		return new JSONObject().put("groupId", g.getString("groupId")).put("name", g.getString("name")).put("icon", g.getString("icon"))
				.put("minPrice", range[0] == Integer.MAX_VALUE ? 0 : range[0]).put("maxPrice", range[1]);
	}

	private static void priceRange(JSONArray items, int[] range) throws JSONException {
		for (JSONObject r : list(items)) {
			if (r.has("groupId")) priceRange(r.getJSONArray("rewards"), range);
			for (JSONObject o : list(r.optJSONArray("options"))) {
				range[0] = Math.min(range[0], o.getInt("price"));
				range[1] = Math.max(range[1], o.getInt("price"));
			}
		}
	}

	private Object useReward(User u, Map<String, String> p) throws JSONException {
		JSONObject r = rewards.get(req(p, "rewardId")), option = null;
		if (r == null) throw new ApiError(4, "Unknown reward");
		for (JSONObject o : list(r.getJSONArray("options"))) {
			String wanted = p.get("optionId");
			if (option == null && (wanted == null || wanted.equals(o.getString("id")))) option = o;
		}
		if (option == null) throw new ApiError(4, "Unknown option");
		int type = r.getInt("type"), price = option.getInt("price");
		// Mail-delivered kinds (certificate, goods) need a confirmed email, a mobile top-up a confirmed phone.
		if (anonymous(u) || (type == 1 || type == 2) && !u.emailConfirmed || type == 4 && !u.phoneConfirmed) {
			throw new ApiError(22, "Phone number or email is not confirmed");
		}
		if (r.has("stock") && r.getInt("stock") <= 0) throw new ApiError(38, "Reward is not available");
		if (u.points < price) throw new ApiError(13, "Not enough points");
		u.points -= price;
		u.rewardsBought++;
		u.spent.merge(r.getString("rewardId"), price, Integer::sum);
		if (r.has("stock")) r.put("stock", r.getInt("stock") - 1);
		String code = r.optString("barCodeFormat").equals("ean") ? ean13() : type == 2 ? md5(u.id + RANDOM.nextLong()).substring(0, 8).toUpperCase(Locale.ROOT) : "";
		long now = System.currentTimeMillis();
		JSONObject bought = rewardJson(u, r).put("usedRewardId", String.valueOf(++seq)).put("used", false)
				.put("barCodeFormat", r.optString("barCodeFormat", "none")).put("certificateDeliveryType", r.optInt("certificateDeliveryType"))
				.put("pinCodeDeliveryType", r.optInt("pinCodeDeliveryType")).put("code", code).put("optionName", option.getString("name"))
				.put("issueDate", date(now));
		if (r.has("validDays")) bought.put("expireDate", date(now + r.getInt("validDays") * DAY));
		u.purchased.add(0, bought);
		String text = r.getString("name") + ", " + option.getString("name") + (code.isEmpty() ? "" : ": " + code);
		if (r.optInt("certificateDeliveryType") == 2) message(u, "mail", u.email, text, null);
		if (r.optInt("certificateDeliveryType") == 1) message(u, "sms", u.phone, text, null);
		return true;
	}

	private static String ean13() {
		StringBuilder s = new StringBuilder("2");
		while (s.length() < 12) s.append(RANDOM.nextInt(10));
		int sum = 0;
		for (int i = 0; i < 12; i++) sum += (s.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		return s.append((10 - sum % 10) % 10).toString();
	}

	/************************************** notifications **************************************/

	private JSONObject addNote(String userId, String name, String description, String icon, String content, long created) {
		try {
			JSONObject n = new JSONObject().put("notificationId", String.valueOf(++seq)).put("name", name).put("description", description)
					.put("icon", icon).put("content", content).put("_created", created);
			if (userId != null) n.put("_for", userId);
			if (!icon.isEmpty()) images.add(icon);
			notes.add(n);
			return n;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private List<JSONObject> notes(User u) {
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject n : notes) {
			if (!n.has("_for") || n.optString("_for").equals(u.id)) mine.add(n);
		}
		return mine;
	}

	private static JSONObject noteJson(User u, JSONObject n) throws JSONException {
		String id = n.getString("notificationId");
		return new JSONObject().put("notificationId", id).put("name", n.getString("name")).put("description", n.getString("description"))
				.put("icon", n.getString("icon")).put("content", n.getString("content")).put("created", date(n.getLong("_created")))
				.put("isRead", u.read.contains(id));
	}

	/************************************** test hooks **************************************/

	/** Adds a notification for one user (as a push would announce); returns it as the API sends it. */
	public synchronized JSONObject addNotification(String userId, String name, String description) {
		try {
			return noteJson(users.get(userId), addNote(userId, name, description, "/icons/notification1", "<p>" + description + "</p>",
					System.currentTimeMillis()));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void addPoints(String userId, int points) {
		earn(users.get(userId), OTHER, points);
	}

	/** The token the user's device last sent with setAndroidPushToken (null before any). */
	public synchronized String pushTokenOf(String userId) {
		return users.get(userId).pushToken;
	}

	public synchronized void setBanned(String userId, boolean banned) {
		users.get(userId).banned = banned;
	}

	/** The profile of a user as getProfile answers it. */
	public synchronized JSONObject profileOf(String userId) {
		try {
			return profile(users.get(userId));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/************************************** images **************************************/

	/** An uploaded avatar as stored, or a PNG of the asked size for a known image id; null when unknown. */
	public synchronized byte[] image(String path) {
		Matcher m = Pattern.compile("(.+)_(\\d+)x(\\d+)").matcher(path);
		if (!m.matches()) return null;
		String id = m.group(1);
		if (avatars.containsKey(id)) return avatars.get(id);
		if (!images.contains(id)) return null;
		return ReplacementServer.png(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), id.hashCode() & 0xFFFFFF);
	}

	/************************************** helpers **************************************/

	private static String req(Map<String, String> p, String name) {
		if (p.get(name) == null) throw new ApiError(4, "Missing parameter " + name);
		return p.get(name);
	}

	static String signature(Map<String, String> p, String secret) {
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("sig")) pairs.add(e.getKey() + "=" + e.getValue());
		}
		Collections.sort(pairs);
		return md5(String.join("", pairs) + secret);
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> result = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) result.add(a.getJSONObject(i));
		return result;
	}

	private static List<String> strings(JSONArray a) throws JSONException {
		List<String> result = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) result.add(a.getString(i));
		return result;
	}
}
