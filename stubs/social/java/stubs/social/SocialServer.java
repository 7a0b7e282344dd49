// Stands in for the social networks' servers (Facebook's Graph API and sign-in, VKontakte's API, sign-in page and
// captcha), which the app and the Facebook SDK stand-in reach over HTTP on 127.0.0.1. Accounts, friends and rules come
// from a data file (system property stubs.social.data, default stubs/social/data.json); the account signed in on
// this device is "me". Tokens are granted here ("<account id>:<random>", as the backend stand-in reads them), kept
// with their expiry and checked on every call; wall posts are kept.
// Facebook, under /facebook/ (the Graph base URL):
//   GET oauth/authorize?client_id=  what the Facebook app hands the SDK after sign-in: {access_token, expires_in}
//   GET me/friends                  {data: [{id, first_name, last_name}]}, a name the account lacks left out
//   POST me/feed (message, link)    {id}
//   POST / (batch)                  a JSON array of POSTs to <friend id>/feed, answered [{code, body}] each
//   errors: HTTP 400 {error: {message, type: OAuthException, code}}
// VKontakte, under /vk/:
//   GET oauth/authorize?client_id=&redirect_uri=&response_type=token  the sign-in page, with links "allow" and "deny"
//   GET oauth/grant?...&allow=1|0   redirects to redirect_uri (resolved against oauth/) with, in the fragment,
//                                   access_token, expires_in and user_id, or error=access_denied
//   POST method/friends.get         {response: [{uid, first_name, last_name}]}, likewise
//   POST method/wall.post (message, attachment, owner_id = self if absent; only self and friends)  {response: {post_id}}
//                                   posting a message that is already on that wall needs a captcha answered
//   GET captcha?sid=                the captcha picture (PNG)
//   errors: HTTP 200 {error: {error_code, error_msg[, captcha_sid, captcha_img]}}
package stubs.social;

import static stubs.server.ReplacementServer.params;
import static stubs.server.ReplacementServer.send;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.server.ReplacementServer;

public class SocialServer {

	private static final SecureRandom RANDOM = new SecureRandom();
	// Seven-segment digits for the captcha picture: bits a (top), b, c, d, e, f, g (middle); rectangles x, y, w, h.
	private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
	private static final int[][] SEGMENTS = {{0, 0, 20, 4}, {16, 0, 4, 22}, {16, 22, 4, 22}, {0, 40, 20, 4},
			{0, 22, 4, 22}, {0, 0, 4, 22}, {0, 20, 20, 4}};

	private static class Token {
		String service, account;
		long expires;
	}

	private final HttpServer http;
	private final JSONObject data;
	private final Map<String, Token> tokens = new HashMap<>();
	private final Map<String, List<String>> walls = new HashMap<>();      // service/owner id -> messages
	private final Map<String, String> captchas = new HashMap<>();         // sid -> code
	private String lastCaptcha;
	private int seq;

	private SocialServer(HttpServer http, JSONObject data) {
		this.http = http;
		this.data = data;
	}

	/** Loads the data file and serves on the port (0 = any). */
	public static SocialServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		SocialServer server = new SocialServer(http, ReplacementServer.load("stubs.social.data", "stubs/social/data.json"));
		http.createContext("/", server::handle);
		http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Test hook: the messages on a wall ("facebook" or "vk", owner account id), oldest first. */
	public synchronized List<String> wall(String service, String owner) {
		return new ArrayList<>(walls.getOrDefault(service + "/" + owner, new ArrayList<>()));
	}

	/** Test hook: what the newest captcha picture shows (the user reads it off the picture). */
	public synchronized String captchaText() {
		return captchas.get(lastCaptcha);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			Map<String, String> p = params(uri.getRawQuery(), new LinkedHashMap<>());
			params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String path = uri.getPath();
			if (path.startsWith("/facebook/")) facebook(ex, path.substring("/facebook/".length()), p);
			else if (path.startsWith("/vk/")) vkontakte(ex, uri, path.substring("/vk/".length()), p);
			else send(ex, 404, "text/plain", new byte[0]);
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/************************************** Facebook **************************************/

	private void facebook(HttpExchange ex, String path, Map<String, String> p) throws IOException, JSONException {
		JSONObject service = data.getJSONObject("facebook");
		if (path.equals("oauth/authorize")) {
			if (!service.getString("appId").equals(p.get("client_id"))) {
				graphError(ex, 101, "Error validating application. Invalid application ID.");
				return;
			}
			json(ex, 200, new JSONObject().put("access_token", grant("facebook", service.getString("me")))
					.put("expires_in", String.valueOf(data.getLong("tokenLifetime"))));
			return;
		}
		Token token = token("facebook", p.get("access_token"));
		if (token == null) {
			graphError(ex, 190, "Invalid OAuth access token.");
		} else if (path.equals("me/friends")) {
			JSONArray friends = new JSONArray();
			for (JSONObject f : friends(service, token.account)) {
				friends.put(new JSONObject().put("id", f.getString("id")).put("first_name", f.opt("first_name"))
						.put("last_name", f.opt("last_name")));
			}
			json(ex, 200, new JSONObject().put("data", friends));
		} else if (path.equals("me/feed") && ex.getRequestMethod().equals("POST")) {
			// Only the message is kept; the link, which the Graph API would attach to the post, is
			// ignored in this stub.
			json(ex, 200, new JSONObject().put("id", post("facebook", token.account, p.get("message"))));
		} else if (path.isEmpty() && p.get("batch") != null) {
			JSONArray batch = new JSONArray(p.get("batch")), answers = new JSONArray();
			for (int i = 0; i < batch.length(); i++) {
				JSONObject request = batch.getJSONObject(i);
				String owner = request.getString("relative_url").replaceAll("/feed$", "");
				Map<String, String> body = params(request.optString("body"), new HashMap<>());
				// Unlike the Graph API, whose batches take any method and relative_url, this stub
				// carries out only POSTs to <id>/feed and answers anything else 400 without
				// running it.
				if (!request.getString("method").equals("POST") || !request.getString("relative_url").endsWith("/feed")) {
					answers.put(new JSONObject().put("code", 400).put("body", graphErrorBody(100, "Unsupported request").toString()));
				} else if (!isFriend(service, token.account, owner)) {
					answers.put(new JSONObject().put("code", 403).put("body", graphErrorBody(200, "Cannot post to this wall").toString()));
				} else {
					// Each answer here holds only code and body, while the Graph API's batch
					// answers also carry the response headers.
					answers.put(new JSONObject().put("code", 200).put("body", new JSONObject().put("id", post("facebook", owner, body.get("message"))).toString()));
				}
			}
			send(ex, 200, "application/json; charset=utf-8", answers.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			graphError(ex, 100, "Unknown path components: /" + path);
		}
	}

	private void graphError(HttpExchange ex, int code, String message) throws IOException, JSONException {
		json(ex, 400, graphErrorBody(code, message));
	}

	private static JSONObject graphErrorBody(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException").put("code", code));
	}

	/************************************** VKontakte **************************************/

	private void vkontakte(HttpExchange ex, URI uri, String path, Map<String, String> p) throws IOException, JSONException {
		JSONObject service = data.getJSONObject("vkontakte");
		if (path.equals("oauth/authorize")) {
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			String page = "<html><body><p>Allow the application to use your account?</p>"
					+ "<a id=\"allow\" href=\"" + ("grant?" + query + "&allow=1").replace("&", "&amp;") + "\">Allow</a> "
					+ "<a id=\"deny\" href=\"" + ("grant?" + query + "&allow=0").replace("&", "&amp;") + "\">Deny</a></body></html>";
			send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("oauth/grant")) {
			String fragment;
			if (!service.getString("appId").equals(p.get("client_id")) || !"token".equals(p.get("response_type"))) {
				fragment = "error=invalid_request&error_description=" + URLEncoder.encode("Invalid client or response type", StandardCharsets.UTF_8);
			} else if (!"1".equals(p.get("allow"))) {
				fragment = "error=access_denied&error_reason=user_denied&error_description=" + URLEncoder.encode("User denied your request", StandardCharsets.UTF_8);
			} else {
				String me = service.getString("me");
				fragment = "access_token=" + URLEncoder.encode(grant("vk", me), StandardCharsets.UTF_8)
						+ "&expires_in=" + data.getLong("tokenLifetime") + "&user_id=" + me;
			}
			URI here = URI.create("http://" + ex.getRequestHeaders().getFirst("Host") + uri.getRawPath());
			ex.getResponseHeaders().set("Location", here.resolve(String.valueOf(p.get("redirect_uri"))) + "#" + fragment);
			send(ex, 302, "text/plain", new byte[0]);
		} else if (path.equals("captcha") && captchas.containsKey(p.get("sid"))) {
			send(ex, 200, "image/png", picture(captchas.get(p.get("sid"))));
		} else if (path.startsWith("method/")) {
			Token token = token("vk", p.get("access_token"));
			JSONObject answer;
			if (token == null) {
				answer = vkError(5, "User authorization failed: invalid access_token.");
			} else if (path.equals("method/friends.get")) {
				JSONArray friends = new JSONArray();
				for (JSONObject f : friends(service, token.account)) {
					friends.put(new JSONObject().put("uid", f.getString("id")).put("first_name", f.opt("first_name"))
							.put("last_name", f.opt("last_name")));
				}
				answer = new JSONObject().put("response", friends);
			} else if (path.equals("method/wall.post")) {
				answer = wallPost(ex, service, token, p);
			} else {
				answer = vkError(3, "Unknown method passed");
			}
			json(ex, 200, answer);
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** Repeated posts are flood: one that repeats a message already on the wall is made only with a captcha answered. */
	private JSONObject wallPost(HttpExchange ex, JSONObject service, Token token, Map<String, String> p) throws JSONException {
		String owner = p.get("owner_id") == null ? token.account : p.get("owner_id");
		if (!isFriend(service, token.account, owner)) return vkError(214, "Access to adding post denied");
		if (walls.getOrDefault("vk/" + owner, new ArrayList<>()).contains(p.get("message"))) {
			String sid = p.get("captcha_sid");
			String code = sid == null ? null : captchas.remove(sid);
			if (code == null || !code.equals(p.get("captcha_key"))) {
				sid = lastCaptcha = String.valueOf(++seq);
				captchas.put(sid, String.format("%04d", RANDOM.nextInt(10000)));
				JSONObject answer = vkError(14, "Captcha needed");
				answer.getJSONObject("error").put("captcha_sid", sid)
						.put("captcha_img", "http://" + ex.getRequestHeaders().getFirst("Host") + "/vk/captcha?sid=" + sid);
				return answer;
			}
		}
		// The attachment parameter is ignored here, where VK's wall.post would attach it to the
		// post.
		return new JSONObject().put("response", new JSONObject().put("post_id", post("vk", owner, p.get("message"))));
	}

	private static JSONObject vkError(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message));
	}

	/************************************** accounts, tokens, posts **************************************/

	private String grant(String service, String account) {
		Token t = new Token();
		t.service = service;
		t.account = account;
		t.expires = System.currentTimeMillis() + data.optLong("tokenLifetime") * 1000;
		String value = account + ":" + Long.toHexString(RANDOM.nextLong());
		tokens.put(value, t);
		return value;
	}

	/** The token's grant, or null for a token not granted here, granted for the other network, or expired. */
	private Token token(String service, String value) {
		Token t = value == null ? null : tokens.get(value);
		return t != null && t.service.equals(service) && System.currentTimeMillis() < t.expires ? t : null;
	}

	private static List<JSONObject> friends(JSONObject service, String account) throws JSONException {
		JSONArray accounts = service.getJSONArray("accounts");
		JSONArray ids = new JSONArray();
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString("id").equals(account)) ids = accounts.getJSONObject(i).optJSONArray("friends");
		}
		List<JSONObject> friends = new ArrayList<>();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			for (int j = 0; j < accounts.length(); j++) {
				if (accounts.getJSONObject(j).getString("id").equals(ids.getString(i))) friends.add(accounts.getJSONObject(j));
			}
		}
		return friends;
	}

	/** One may post on one's own wall and on one's friends' walls. */
	private static boolean isFriend(JSONObject service, String account, String owner) throws JSONException {
		if (account.equals(owner)) return true;
		for (JSONObject f : friends(service, account)) {
			if (f.getString("id").equals(owner)) return true;
		}
		return false;
	}

	private String post(String service, String owner, String message) {
		walls.computeIfAbsent(service + "/" + owner, k -> new ArrayList<>()).add(message);
		return owner + "_" + (++seq);
	}

	/************************************** HTTP **************************************/

	private static byte[] picture(String code) throws IOException {
		BufferedImage image = new BufferedImage(130, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 130, 60);
		g.setColor(Color.BLACK);
		for (int i = 0; i < code.length(); i++) {
			int segments = DIGITS[code.charAt(i) - '0'];
			for (int s = 0; s < 7; s++) {
				int[] r = SEGMENTS[s];
				if ((segments & (1 << s)) != 0) g.fillRect(12 + 28 * i + r[0], 8 + r[1], r[2], r[3]);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		SocialServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8767);
		System.out.println("Social networks stand-in on http://127.0.0.1:" + server.getPort());
	}
}
