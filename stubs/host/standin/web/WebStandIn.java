/*
 * Stand-in for the app's web service (accounts, colour data sharing, icon-set items, purchases,
 * error reports), which can't be had here. It serves HTTPS on https://localhost:8443/ (the
 * str_url_* string resources) with a certificate made when it starts, which this JVM trusts.
 * It keeps its state in memory and computes every answer from the requests before it. The JSON
 * calls are under /api/, the WebView pages under /page/ (WebPages), stored images at the root.
 */
package standin.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * start builds a TLS context, once per JVM, from a key pair that keytool makes in a temporary
 * PKCS12 store; that store serves as both key store and trust store, and the context becomes the
 * default factory for HttpsURLConnection. handle decodes the query, then holds the class lock
 * while it routes the request: /api/ calls go to the api switch and come back as JSON, /page/ and
 * /color go to WebPages with any POST form body merged into the query, a stored image name is
 * answered as that image, and anything else gets 404. A RuntimeException is answered with status
 * 500 and its text. The public synchronized methods let a test add items and images and read
 * accounts, sessions, reports, purchases and colour data under the same lock. Ids come from the
 * next* counters, and an id that is missing or can't be parsed becomes -1 through intOf, so its
 * lookup finds nothing.
 */
public final class WebStandIn {

	public static final int PORT = 8443;
	public static final String BASE = "https://localhost:" + PORT;

	static final class Account {
		String mail, password, nickname, authKey;
		int userId;
	}

	static final class ColorEntry {
		int id, gameTitleId, publicFlg;
		String owner, monitor, gameTitle, comment, data;
	}

	static final class Item {
		int itemId;
		String productId, name, license;
		JsonArray thumbnails = new JsonArray();
		List<JsonObject> details = new ArrayList<>();
	}

	static final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Session cookie value to the account's mail address. */
	static final Map<String, String> sessions = new LinkedHashMap<>();
	static final Map<Integer, ColorEntry> colors = new LinkedHashMap<>();
	static final Map<Integer, String> gameTitles = new LinkedHashMap<>();
	static final Map<Integer, Item> items = new LinkedHashMap<>();
	static final Map<String, byte[]> images = new LinkedHashMap<>();
	/** Mobile id to the icon sets registered as purchased from it. */
	static final Map<String, Set<String>> purchases = new LinkedHashMap<>();
	static final List<JsonObject> errorReports = new ArrayList<>();
	static int nextUserId = 1, nextColorId = 1, nextTitleId = 1, nextItemId = 1, nextDetailId = 1;

	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpsServer server;

	private WebStandIn() {
	}

	/** Starts the server once in this JVM and makes this JVM's HTTPS connections trust it. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			SSLContext ssl = makeSslContext();
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "web-stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", WebStandIn::handle);
			server.start();
		} catch (Exception e) {
			throw new IllegalStateException("web stand-in could not start", e);
		}
	}

	/** A key pair for CN=localhost with SAN dns:localhost, made by the JDK's keytool. */
	private static SSLContext makeSslContext() throws Exception {
		File dir = Files.createTempDirectory("web-stand-in").toFile();
		File store = new File(dir, "localhost.p12");
		char[] pass = "stand-in".toCharArray();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass),
				"-keypass", new String(pass)).redirectErrorStream(true).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IOException("keytool: " + new String(out, StandardCharsets.UTF_8));
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		store.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), RANDOM);
		return ssl;
	}

	// ---- what the service's operator and a test see and put in ----

	/** Adds an icon-set item for sale; returns its item_id. */
	public static synchronized int addItem(String androidProductId, String itemName, String licenseSource) {
		Item item = new Item();
		item.itemId = nextItemId++;
		item.productId = androidProductId;
		item.name = itemName;
		item.license = licenseSource;
		items.put(item.itemId, item);
		return item.itemId;
	}

	/** Adds one of an item's preview groups, the two images it names are stored as files. */
	public static synchronized void addThumbnail(int itemId, int groupIndex, String fileName1, byte[] image1,
			String fileName2, byte[] image2) {
		JsonObject t = new JsonObject();
		t.addProperty("group_index", groupIndex);
		t.addProperty("file_name1", fileName1);
		t.addProperty("file_name2", fileName2);
		items.get(itemId).thumbnails.add(t);
		images.put(fileName1, image1);
		images.put(fileName2, image2);
	}

	/** Adds one row of an item's data (data_type, data_index, data, animation_type, ...). */
	public static synchronized void addItemDetail(int itemId, JsonObject detail) {
		JsonObject d = detail.deepCopy();
		d.addProperty("item_id", itemId);
		d.addProperty("id", nextDetailId++);
		items.get(itemId).details.add(d);
	}

	public static synchronized void putImage(String fileName, byte[] bytes) {
		images.put(fileName, bytes);
	}

	public static synchronized String nickname(String mail) {
		Account a = accounts.get(mail);
		return a == null ? null : a.nickname;
	}

	public static synchronized boolean hasSession(String cookieValue) {
		return sessions.containsKey(cookieValue);
	}

	public static synchronized List<JsonObject> errorReports() {
		return new ArrayList<>(errorReports);
	}

	public static synchronized Set<String> purchasedBy(String mobileId) {
		Set<String> s = purchases.get(mobileId);
		return s == null ? new LinkedHashSet<>() : new LinkedHashSet<>(s);
	}

	public static synchronized Map<Integer, String> colorData() {
		Map<Integer, String> m = new LinkedHashMap<>();
		for (ColorEntry c : colors.values()) {
			m.put(c.id, c.data);
		}
		return m;
	}

	// ---- requests ----

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (WebStandIn.class) {
				if (path.startsWith("/api/")) {
					api(ex, path.substring(5), body);
				} else if (path.startsWith("/page/") || path.equals("/color")) {
					if ("POST".equals(ex.getRequestMethod())) {
						query.putAll(form(new String(body, StandardCharsets.UTF_8)));
					}
					WebPages.page(ex, path, query);
				} else if (images.containsKey(path.substring(1))) {
					String type = path.endsWith(".gif") ? "image/gif" : "image/png";
					send(ex, 200, type, images.get(path.substring(1)));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void api(HttpExchange ex, String name, byte[] body) throws IOException {
		JsonObject in = new JsonObject();
		String text = new String(body, StandardCharsets.UTF_8).trim();
		if (!text.isEmpty()) {
			in = JsonParser.parseString(text).getAsJsonObject();
		}
		JsonElement out;
		switch (name) {
			case "nickname": {
				JsonArray list = new JsonArray();
				Account a = accounts.get(str(in, "e_mail"));
				if ("getNickname".equals(str(in, "call_methode")) && a != null) {
					JsonObject o = new JsonObject();
					o.addProperty("nickname", a.nickname);
					list.add(o);
				}
				out = list;
				break;
			}
			case "logout": {
				String sid = cookie(ex, "SID");
				out = status(sid != null && sessions.remove(sid) != null ? 0 : 1);
				break;
			}
			case "upload": {
				Account a = signedIn(str(in, "auth_comp"), str(in, "login_key"));
				if (a == null || str(in, "color_data").isEmpty()) {
					out = status(0);
					break;
				}
				ColorEntry c = new ColorEntry();
				c.id = nextColorId++;
				c.owner = a.mail;
				c.monitor = str(in, "monitor_name");
				c.gameTitle = str(in, "game_title");
				c.gameTitleId = titleId(str(in, "game_title_id"), c.gameTitle);
				c.comment = str(in, "comment");
				c.data = str(in, "color_data");
				c.publicFlg = "1".equals(str(in, "public_flg")) ? 1 : 0;
				colors.put(c.id, c);
				JsonObject o = status(1);
				o.addProperty("color_id", c.id);
				out = o;
				break;
			}
			case "download": {
				ColorEntry c = colors.get(intOf(str(in, "color_id")));
				if (c == null) {
					send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				JsonObject o = new JsonObject();
				o.addProperty("color_id", c.id);
				o.addProperty("color_data", c.data);
				out = o;
				break;
			}
			case "delete":
				out = status("colorDataDel".equals(str(in, "call_methode"))
						&& colors.remove(intOf(str(in, "color_id"))) != null ? 1 : 0);
				break;
			case "error_data":
				out = errorData(in);
				break;
			case "item":
				out = item(in);
				break;
			case "purchase_data":
				out = purchaseData(in);
				break;
			default:
				send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
				return;
		}
		send(ex, 200, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Stores each report; answers status 0 with the app's row ids of the stored reports. */
	private static JsonObject errorData(JsonObject in) {
		if (!"setErrorData".equals(str(in, "call_methode")) || !in.has("data_list")
				|| !in.get("data_list").isJsonArray() || in.getAsJsonArray("data_list").size() == 0) {
			return status(1);
		}
		StringBuilder ids = new StringBuilder();
		for (JsonElement e : in.getAsJsonArray("data_list")) {
			JsonObject report = e.getAsJsonObject();
			errorReports.add(report);
			ids.append(ids.length() == 0 ? "" : ",").append(report.get("id").getAsString());
		}
		JsonObject o = status(0);
		o.addProperty("id", ids.toString());
		return o;
	}

	private static JsonElement item(JsonObject in) {
		JsonArray list = new JsonArray();
		String method = str(in, "call_methode");
		if ("getItemList".equals(method)) {
			for (Item item : items.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("item_id", item.itemId);
				o.addProperty("android_product_id", item.productId);
				o.addProperty("item_name", item.name);
				o.addProperty("license_source", item.license);
				o.addProperty("thumbnail", item.thumbnails.toString());
				list.add(o);
			}
		} else if ("getItemDetailList".equals(method)) {
			// The details are given for a purchase of the item's own product only.
			Item item = items.get(intOf(str(in, "item_id")));
			if (item != null && paidFor(str(in, "signed_data"), item.productId)) {
				for (JsonObject d : item.details) {
					list.add(d);
				}
			}
		}
		return list;
	}

	private static boolean paidFor(String signedData, String productId) {
		try {
			JsonObject p = JsonParser.parseString(signedData).getAsJsonObject();
			return productId.equals(str(p, "productId"))
					&& (!p.has("purchaseState") || p.get("purchaseState").getAsInt() == 0);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * 0 registered; 1 no mobile id; 2 a mobile id that never registered a purchase asks with no
	 * icon set. A mobile id becomes known with its first purchased icon sets.
	 */
	private static JsonObject purchaseData(JsonObject in) {
		String mobileId = str(in, "mobile_id");
		if (!"setPurchaseData".equals(str(in, "call_methode")) || mobileId.isEmpty()) {
			return status(1);
		}
		String sets = str(in, "purchased_iconset");
		if (sets.isEmpty() && !purchases.containsKey(mobileId)) {
			return status(2);
		}
		Set<String> owned = purchases.computeIfAbsent(mobileId, k -> new LinkedHashSet<>());
		for (String s : sets.split(",")) {
			if (!s.trim().isEmpty()) {
				owned.add(s.trim());
			}
		}
		return status(0);
	}

	// ---- accounts, used by the pages too ----

	static Account signedIn(String mail, String authKey) {
		Account a = accounts.get(mail);
		return a != null && a.authKey != null && a.authKey.equals(authKey) ? a : null;
	}

	static String newToken() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	/** The id of a known title, or of a new title with this name. */
	static int titleId(String id, String title) {
		int known = intOf(id);
		if (gameTitles.containsKey(known)) {
			return known;
		}
		for (Map.Entry<Integer, String> e : gameTitles.entrySet()) {
			if (e.getValue().equals(title)) {
				return e.getKey();
			}
		}
		gameTitles.put(nextTitleId, title);
		return nextTitleId++;
	}

	// ---- plumbing ----

	static JsonObject status(int status) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		return o;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int intOf(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String cookie(HttpExchange ex, String name) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	static Map<String, String> form(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String pair : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return m;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
