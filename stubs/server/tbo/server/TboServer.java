/*
 * Stand-in for the study's REST server (base .../tbo/apis/), which can't be had here. JDK only, on
 * 127.0.0.1. Respondents, fieldworks (days relative to today) and the activity tree come from a data
 * file (stubs/server/tbo-data.json); phone keys are bound on registration, uploads are kept in
 * memory and logged a line each. Start it with:
 *   javac -d target/stub stubs/server/tbo/server/*.java && java -cp target/stub tbo.server.TboServer 8080
 * and point the app at it with -Dtbo.server=http://127.0.0.1:PORT/tbo/apis/
 */
package tbo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TboServer implements HttpHandler {
	/** The salts of the app's credential hashes (Settings.SALTUSERNAME, Settings.SALTPASSWORD). */
	static final String SALT_USERNAME = "k03k3nb@kk3r";
	static final String SALT_PASSWORD = "ft&9S:AD[?DFG2_lSp";
	static final String PHONE_ERROR = "Your account is registered to a different phone.";
	static final String APIKEY_ERROR = "Invalid API key. Please upgrade your app.";

	/** The array name that each upload carries its rows under. */
	static final Map<String, String> UPLOADS = new HashMap<String, String>();
	static {
		UPLOADS.put("put_gps_observations.json", "gps_observations");
		UPLOADS.put("put_notifications.json", "notifications");
		UPLOADS.put("put_experience.json", "experiences");
		UPLOADS.put("put_socialmedias.json", "socialmedias");
		UPLOADS.put("put_activities.json", "activities");
		UPLOADS.put("put_observations.json", "observations");
	}

	private final Map<String, Object> data;
	private final HttpServer http;
	private final Map<String, String> phonekeys = new HashMap<String, String>();
	private final Map<String, String> vouchers = new HashMap<String, String>();
	private final Map<String, List<Object>> uploads = new HashMap<String, List<Object>>();

	@SuppressWarnings("unchecked")
	private TboServer(File dataFile, int port) throws IOException {
		data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/tbo/apis/", this);
		http.start();
	}

	/** Starts the server on the port (0: a free one). */
	public static TboServer start(File dataFile, int port) throws IOException {
		return new TboServer(dataFile, port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/tbo/apis/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The rows kept from the uploads under this array name. */
	public synchronized List<Object> rows(String arrayname) {
		List<Object> rows = uploads.get(arrayname);
		return rows == null ? new ArrayList<Object>() : new ArrayList<Object>(rows);
	}

	public synchronized String phonekey(String panel) {
		return phonekeys.get(panel);
	}

	public synchronized String voucher(String panel) {
		return vouchers.get(panel);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/tbo/apis/".length());
		String reply;
		synchronized (this) {
			reply = answer(name, exchange);
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	@SuppressWarnings("unchecked")
	private String answer(String name, HttpExchange exchange) throws IOException {
		Map<String, String> auth = query(exchange.getRequestHeaders().getFirst("Authorization"), "TBOREST ");
		if (!String.valueOf(data.get("apikey")).equals(auth.get("apikey")))
			return error(APIKEY_ERROR);
		String panel = null;
		for (Object o : (List<Object>) data.get("respondents")) {
			Map<String, Object> respondent = (Map<String, Object>) o;
			String p = String.valueOf(respondent.get("panel"));
			if (hash("MD5", p + SALT_USERNAME).equals(auth.get("username"))
					&& hash("SHA1", SALT_PASSWORD + respondent.get("password")).substring(4, 24).equals(auth.get("password")))
				panel = p;
		}
		if (panel == null)
			return error("Login failed.");
		String phonekey = auth.get("phonekey");
		String bound = phonekeys.get(panel);
		if (bound != null && !bound.equals(phonekey))
			return error(PHONE_ERROR);
		if (name.equals("put_phonekey.json")) {
			phonekeys.put(panel, phonekey);
			if (auth.containsKey("extra"))
				vouchers.put(panel, auth.get("extra"));
			return ok(null);
		}
		if (bound == null)
			return error(PHONE_ERROR);
		if (name.equals("get_respondent.json"))
			return ok(null);
		if (name.equals("get_fieldworks.json")) {
			List<Object> fieldworks = new ArrayList<Object>();
			for (Object o : (List<Object>) data.get("fieldworks")) {
				Map<String, Object> fieldwork = new LinkedHashMap<String, Object>((Map<String, Object>) o);
				long day = (Long) fieldwork.remove("day");
				fieldwork.put("begin_date", LocalDate.now().plusDays(day).toString());
				fieldwork.put("state", 0L);
				fieldworks.add(fieldwork);
			}
			return ok(one("fieldworks", fieldworks));
		}
		if (name.equals("get_activities.json")) {
			Map<String, Object> tree = one("commonactivities", data.get("commonactivities"));
			tree.put("personalactivities", rows("activities"));
			return ok(tree);
		}
		String arrayname = UPLOADS.get(name);
		if (arrayname == null)
			return null;
		Object rows = null;
		try {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			rows = ((Map<String, Object>) Json.parse(query(form, "").get("data"))).get(arrayname);
		} catch (RuntimeException e) {
			// no readable data: answered below
		}
		if (!(rows instanceof List))
			return error("No data received.");
		List<Object> kept = uploads.get(arrayname);
		if (kept == null)
			uploads.put(arrayname, kept = new ArrayList<Object>());
		kept.addAll((List<Object>) rows);
		System.out.println("upload " + arrayname + ": " + ((List<Object>) rows).size() + " rows from respondent " + panel);
		return ok(null);
	}

	private static Map<String, Object> one(String key, Object value) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	private static String ok(Map<String, Object> payload) {
		Map<String, Object> reply = one("meta", one("status", "ok"));
		if (payload != null)
			reply.put("data", payload);
		return Json.write(reply);
	}

	private static String error(String message) {
		Map<String, Object> meta = one("status", "error");
		List<Object> feedback = new ArrayList<Object>();
		feedback.add(one("message", message));
		meta.put("feedback", feedback);
		return Json.write(one("meta", meta));
	}

	/** Splits "a=1&b=2" (after the prefix) into decoded pairs. */
	private static Map<String, String> query(String text, String prefix) throws IOException {
		Map<String, String> pairs = new HashMap<String, String>();
		if (text == null || !text.startsWith(prefix))
			return pairs;
		for (String pair : text.substring(prefix.length()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				pairs.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return pairs;
	}

	private static String hash(String algorithm, String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/tbo-data.json");
		TboServer server = start(dataFile, port);
		System.out.println("TBO server stand-in listening on " + server.baseUrl());
	}
}
