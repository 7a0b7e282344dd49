// Stands in for the app's backend server (replaced here): HTTP on 127.0.0.1 serving the API (every POST, form-encoded
// or multipart), the images (GET <id>_<w>x<h>) and the mail/SMS stand-ins (GET /outbox?userId=..., GET /confirm?token=...).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {

	private final HttpServer http;
	private final Backend backend;
	private volatile boolean maintenance;

	private ReplacementServer(HttpServer http, Backend backend) {
		this.http = http;
		this.backend = backend;
	}

	/** Loads the data file (system property stubs.server.data, default stubs/server/data.json) and serves on the port (0 = any). */
	public static ReplacementServer start(int port) throws IOException {
		Backend backend;
		try {
			backend = new Backend(load("stubs.server.data", "stubs/server/data.json"));
		} catch (JSONException e) {
			throw new IOException("Cannot read the data file", e);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ReplacementServer server = new ReplacementServer(http, backend);
		http.createContext("/", server::handle);
		http.start();
		return server;
	}

	/** A stand-in's data file: the path in the system property, else the default. */
	public static JSONObject load(String property, String defaultFile) throws IOException {
		String file = System.getProperty(property, defaultFile);
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException("Cannot read " + file, e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The state behind the API, with its test hooks (addNotification, outbox, confirm, addPoints, setBanned, profileOf). */
	public Backend backend() {
		return backend;
	}

	/** While on, every API call answers HTTP 404, which the app reads as the server being on maintenance. */
	public void setMaintenance(boolean maintenance) {
		this.maintenance = maintenance;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> query = params(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
			if (ex.getRequestMethod().equals("POST")) {
				if (maintenance) {
					send(ex, 404, "text/plain", "Maintenance".getBytes(StandardCharsets.UTF_8));
					return;
				}
				Map<String, String> params = new LinkedHashMap<>();
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				byte[] image = null;
				if (type.startsWith("multipart/")) image = multipart(body, type, params);
				else params(new String(body, StandardCharsets.UTF_8), params);
				send(ex, 200, "application/json; charset=utf-8", backend.call(params, image).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/confirm")) {
				String page = backend.confirm(query.get("token"));
				send(ex, page == null ? 404 : 200, "text/plain; charset=utf-8", String.valueOf(page).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/outbox")) {
				JSONArray outbox = backend.outbox(query.get("userId"));
				send(ex, outbox == null ? 404 : 200, "application/json; charset=utf-8", String.valueOf(outbox).getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] image = backend.image(path);
				boolean png = image != null && image.length > 0 && image[0] == (byte) 0x89;
				send(ex, image == null ? 404 : 200, png ? "image/png" : "image/jpeg", image == null ? new byte[0] : image);
			}
		} finally {
			ex.close();
		}
	}

	public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/** Form / query decoding: name=value pairs joined by '&'; a name without '=' has a null value. */
	public static Map<String, String> params(String text, Map<String, String> into) {
		if (text == null) return into;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return into;
	}

	/** Puts the text parts into params and returns the bytes of the file part "image" (null if none). */
	private static byte[] multipart(byte[] body, String type, Map<String, String> params) {
		String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] image = null;
		for (String part : text.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0) continue;
			String headers = part.substring(0, headersEnd);
			byte[] content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			if (headers.contains("filename=")) {
				if (name.group(1).equals("image")) image = content;
			} else {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		return image;
	}

	/** A solid-colour RGB PNG of the given size. */
	static byte[] png(int width, int height, int rgb) {
		try {
			byte[] row = new byte[1 + width * 3];
			for (int x = 0; x < width; x++) {
				row[1 + 3 * x] = (byte) (rgb >> 16);
				row[2 + 3 * x] = (byte) (rgb >> 8);
				row[3 + 3 * x] = (byte) rgb;
			}
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
				for (int y = 0; y < height; y++) z.write(row);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(name);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	public static void main(String[] args) throws IOException {
		ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
		System.out.println("Replacement server on http://127.0.0.1:" + server.getPort());
	}
}
