/*
 * Stand-in for the app's backend (POST api/KillSwitch, POST config, POST api/Feed, images) and for
 * Facebook's Graph API (https://graph.facebook.com, v2.2), over one page and its posts loaded from
 * stubs/server/page.json. Likes, comments, shares and photo uploads change the in-memory store.
 *
 * In-process: StubServer.ensureStarted() (once per JVM). By hand, from the project root:
 *   java -cp <gson jar> stubs/server/stubserver/StubServer.java
 * System properties: stub.port (backend, 8089), stub.graph.port (HTTPS Graph API, 443),
 * stub.keystore (target/stub-keystore.jks, password "changeit"; the build makes it with keytool),
 * stub.data (stubs/server/page.json). A client reaches the Graph part as graph.facebook.com with
 * -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=<the keystore>.
 * In-process it also makes the JVM's https connections send a GET as Android's do (AndroidHttps).
 * Test helpers on the backend: POST /stub/settings {key: value} merges into "config" (its keys) or
 * "settings"; POST /stub/reset reloads page.json; GET /api/Cached?kind=json|xml counts hits.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Runs two local listeners over one in-memory store: plain HTTP for the backend paths and HTTPS
 * for Graph API paths. Both are dispatched by serve, which unzips and parses the request, hands it
 * to backend or graph, and turns any exception into a 500 error reply. start sets base before
 * load, because load rewrites the data's localhost:8089 URLs to it. The store is read and changed
 * under LOCK, while generated and uploaded images use their own lock on images.
 */
public final class StubServer {

	public static final int DEFAULT_PORT = 8089;
	public static final int DEFAULT_GRAPH_PORT = 443;
	static final String GRAPH_BASE = "https://graph.facebook.com/";
	/** Every access token stands for this user. */
	static final String USER_ID = "2000000000001", USER_NAME = "Test User";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String JSON = "application/json; charset=UTF-8";

	private static final Object LOCK = new Object();
	private static JsonObject settings, config, page;
	private static List<JsonObject> posts, userFeed;
	private static Map<String, String> objectSources;
	private static final Map<String, byte[]> images = new HashMap<>();
	private static long counter, cachedHits;
	private static String base;

	public static void main(String[] args) throws Exception {
		ensureStarted();
		System.out.println("StubServer: backend " + base + ", Graph API https://graph.facebook.com:"
				+ port("stub.graph.port", DEFAULT_GRAPH_PORT));
		new CountDownLatch(1).await();
	}

	/**
	 * Starts both listeners, and installs AndroidHttps, once per JVM. The flag is a System property
	 * and the lock an interned string because Robolectric may load this class in more than one
	 * class loader.
	 */
	public static void ensureStarted() {
		synchronized ("stubserver.lock".intern()) {
			if (System.getProperty("stubserver.started") != null) {
				return;
			}
			Exception[] failure = new Exception[1];
			// Servers started from a daemon thread get daemon dispatcher threads and never keep a JVM alive.
			Thread starter = new Thread(() -> {
				try {
					start();
					AndroidHttps.install();
				} catch (Exception e) {
					failure[0] = e;
				}
			}, "StubServer-start");
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (failure[0] != null) {
				throw new IllegalStateException("StubServer failed to start: " + failure[0], failure[0]);
			}
			System.setProperty("stubserver.started", "true");
		}
	}

	private static int port(String name, int def) {
		return Integer.parseInt(System.getProperty(name, String.valueOf(def)));
	}

	private static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		base = "http://localhost:" + port("stub.port", DEFAULT_PORT) + "/";
		load();
		HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", port("stub.port", DEFAULT_PORT)), 0);
		HttpsServer graph = HttpsServer.create(new InetSocketAddress("127.0.0.1", port("stub.graph.port", DEFAULT_GRAPH_PORT)), 0);
		graph.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer s : new HttpServer[] {backend, graph}) {
			s.createContext("/", ex -> serve(ex, s == graph));
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "StubServer");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	private static SSLContext sslContext() throws Exception {
		File file = new File(System.getProperty("stub.keystore", "target/stub-keystore.jks"));
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Reads page.json (stub.data, else stubs/server/page.json). */
	static void load() throws IOException {
		File file = new File(System.getProperty("stub.data", "stubs/server/page.json"));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("http://localhost:8089/", base);
		JsonObject root = JsonParser.parseString(text).getAsJsonObject();
		synchronized (LOCK) {
			settings = root.getAsJsonObject("settings");
			config = root.getAsJsonObject("config");
			page = root.getAsJsonObject("page");
			posts = new ArrayList<>();
			userFeed = new ArrayList<>();
			objectSources = new HashMap<>();
			counter = 0;
			for (JsonElement e : root.getAsJsonArray("posts")) {
				JsonObject p = e.getAsJsonObject();
				posts.add(p);
				if (p.has("object_id")) {
					objectSources.put(str(p, "object_id"), "video".equals(str(p, "type"))
							? str(p, "source") : base + "images/photo_" + str(p, "object_id") + ".png");
				}
			}
		}
	}

	// ---------------------------------------------------------------- HTTP plumbing

	static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int code, String type, String body) {
			this(code, type, body.getBytes(StandardCharsets.UTF_8));
		}

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static Reply json(int code, JsonElement e) {
		return new Reply(code, JSON, GSON.toJson(e));
	}

	private static void serve(HttpExchange ex, boolean graph) throws IOException {
		Reply reply;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			// The SDK marks even a GET without a body as gzip.
			if (body.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			if (graph) {
				Map<String, byte[]> files = new LinkedHashMap<>();
				parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body, params, files);
				reply = graph(method, path, params, files);
			} else {
				reply = backend(method, path, params, new String(body, StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(500, error("Stub failure: " + e, "StubException", 1));
		}
		reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		ex.getResponseBody().write(reply.body);
		ex.close();
	}

	/** A query or url-encoded form; a '?' after the first one (the SDK appends one to next URLs) acts as '&'. */
	static Map<String, String> parseQuery(String query) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String part : query == null ? new String[0] : query.replace('?', '&').split("&")) {
			int eq = part.indexOf('=');
			if (!part.isEmpty()) {
				out.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	/** Url-encoded or multipart form: fields go to params, parts with a filename to files. */
	static void parseBody(String contentType, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
		if (contentType == null || body.length == 0) {
			return;
		}
		Matcher boundary = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!boundary.find()) {
			params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			return;
		}
		// The SDK ends its last part with "--boundary\r\n", not "--boundary--".
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
			if (!name.find()) {
				continue;
			}
			String content = part.substring(headEnd + 4);
			byte[] bytes = content.substring(0, content.endsWith("\r\n") ? content.length() - 2 : content.length())
					.getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, headEnd).contains("filename=")) {
				files.put(name.group(1), bytes);
			} else {
				params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	/** A JSON object from key, value pairs; null values are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v != null) {
				o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
						: v instanceof Boolean ? new JsonPrimitive((Boolean) v)
						: v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
			}
		}
		return o;
	}

	static JsonObject error(String message, String type, int code) {
		return obj("error", obj("message", message, "type", type, "code", code));
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	// ---------------------------------------------------------------- backend

	private static Reply backend(String method, String path, Map<String, String> params, String body) throws IOException {
		JsonObject in = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
		String p = path.toLowerCase();
		if (p.startsWith("/images/")) {
			return image(path.substring("/images/".length()));
		} else if (p.equals("/api/cached")) {
			return cached(params);
		} else if (p.equals("/api/feed")) {
			String query = str(in, "Query"), pageId = str(in, "PageID");
			if (query == null) {
				return json(400, error("Query is required", "ArgumentException", 100));
			} else if (pageId != null) {
				return graph("GET", "/v2.2/" + pageId, Map.of("fields", query), Map.of());
			}
			// A next-page query is a Graph URL (decoded by the app).
			int qm = query.indexOf('?');
			return graph("GET", (qm < 0 ? query : query.substring(0, qm)).replace(GRAPH_BASE, "/"),
					parseQuery(qm < 0 ? null : query.substring(qm + 1)), Map.of());
		}
		synchronized (LOCK) {
			if (p.equals("/api/killswitch")) {
				boolean killed = settings.getAsJsonArray("killed_guids").contains(in.get("id"));
				return json(200, obj("ShuldKillApplication", killed, "Message", killed ? str(settings, "kill_message") : "",
						"Reason", killed ? str(settings, "kill_reason") : ""));
			} else if (p.equals("/config")) {
				return json(200, config);
			} else if (p.equals("/stub/settings") && method.equals("POST")) {
				in.entrySet().forEach(e -> (config.has(e.getKey()) ? config : settings).add(e.getKey(), e.getValue()));
				return json(200, obj("settings", settings, "config", config));
			} else if (p.equals("/stub/reset") && method.equals("POST")) {
				load();
				return json(200, obj("success", true));
			}
		}
		return json(404, obj("Message", "No HTTP resource was found that matches the request URI."));
	}

	/** A hit counter as JSON or XML, with Cache-Control from maxage (default 60, 0 gives no-cache) and smaxage. */
	private static Reply cached(Map<String, String> params) {
		long hits;
		synchronized (LOCK) {
			hits = ++cachedHits;
		}
		boolean xml = "xml".equals(params.get("kind"));
		Reply r = xml ? new Reply(200, "application/xml; charset=UTF-8", "<Cached><Count>" + hits + "</Count><Kind>xml</Kind></Cached>")
				: json(200, obj("Count", hits, "Kind", "json"));
		String maxAge = params.getOrDefault("maxage", "60");
		r.headers.put("Cache-Control", ("0".equals(maxAge) ? "no-cache" : "public, max-age=" + maxAge)
				+ (params.containsKey("smaxage") ? ", s-maxage=" + params.get("smaxage") : ""));
		return r;
	}

	/** A solid-colour PNG whose colour comes from the name (small for *_s, user_*, page); uploads as sent. */
	private static Reply image(String name) throws IOException {
		byte[] bytes;
		synchronized (images) {
			bytes = images.get(name);
			if (bytes == null && name.endsWith(".png")) {
				String n = name.substring(0, name.length() - 4);
				boolean small = n.endsWith("_s") || n.startsWith("user_") || n.equals("page");
				BufferedImage img = new BufferedImage(small ? 100 : 480, small ? 100 : 360, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.getHSBColor((n.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f));
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				images.put(name, bytes = out.toByteArray());
			}
		}
		return bytes == null ? json(404, obj("Message", "No such image."))
				: new Reply(200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", bytes);
	}

	// ---------------------------------------------------------------- Graph API

	private static Reply graph(String method, String path, Map<String, String> params, Map<String, byte[]> files) {
		String rel = path.replaceFirst("^/+", "").replaceFirst("^v\\d+\\.\\d+/?", "");
		if (rel.isEmpty() && params.containsKey("batch")) {
			return batch(params, files);
		}
		// No access_token is read anywhere, so any token, or none, acts as USER_ID; the Graph API
		// rejects a missing or invalid token.
		String[] seg = rel.split("/");
		String id = seg[0], edge = seg.length > 1 ? seg[1] : "", call = method + " " + edge;
		synchronized (LOCK) {
			JsonObject post = find(id);
			if (id.equals(str(settings, "app_id"))) {
				// The SDK's own app settings, install and app-event calls.
				return json(200, method.equals("GET") ? new JsonObject() : obj("success", true));
			} else if (id.equals("me") && call.equals("GET ")) {
				// me answers with id and name alone, whatever fields are asked for; the Graph API
				// returns the fields requested.
				return json(200, user(false));
			} else if (id.equals("me") && call.equals("GET permissions")) {
				JsonArray data = new JsonArray();
				// Every caller is told these permissions are granted; the Graph API lists only
				// those the token's user actually granted.
				for (String perm : new String[] {"public_profile", "publish_actions", "publish_stream"}) {
					data.add(obj("permission", perm, "status", "granted"));
				}
				return json(200, obj("data", data));
			} else if (id.equals("me") && call.equals("POST feed")) {
				return share(params);
			} else if (id.equals("me") && call.equals("GET feed")) {
				JsonArray data = new JsonArray();
				userFeed.forEach(data::add);
				return json(200, obj("data", data));
			} else if (id.equals(str(page, "id")) && call.equals("GET ")) {
				return json(200, pageObject(params.get("fields")));
			} else if (id.equals(str(page, "id")) && call.equals("GET feed")) {
				return json(200, feed(params));
			} else if (id.equals(str(page, "id")) && call.equals("POST photos")) {
				return upload(params, files);
			} else if (post != null && call.equals("GET ")) {
				// A post is returned whole and its fields parameter is ignored; the Graph API
				// trims the object to the fields asked for.
				return json(200, post);
			} else if (post != null && call.equals("POST likes")) {
				return like(post);
			} else if (post != null && call.equals("POST comments")) {
				return comment(post, params.get("message"));
			} else if (objectSources.containsKey(id) && call.equals("GET ")) {
				return json(200, obj("id", id, "source", objectSources.get(id)));
			}
		}
		return json(400, error("Unsupported " + method.toLowerCase() + " request.", "GraphMethodException", 100));
	}

	/** The SDK's batch form: batch=[{method, relative_url, body?, attached_files?}], answered as [{code, headers, body}]. */
	private static Reply batch(Map<String, String> params, Map<String, byte[]> files) {
		JsonArray out = new JsonArray();
		for (JsonElement e : JsonParser.parseString(params.get("batch")).getAsJsonArray()) {
			JsonObject item = e.getAsJsonObject();
			String url = str(item, "relative_url");
			int qm = url.indexOf('?');
			Map<String, String> p = parseQuery(qm < 0 ? null : url.substring(qm + 1));
			p.putAll(parseQuery(str(item, "body")));
			Map<String, byte[]> f = new LinkedHashMap<>();
			for (String name : item.has("attached_files") ? str(item, "attached_files").split(",") : new String[0]) {
				if (files.containsKey(name.trim())) {
					f.put(name.trim(), files.get(name.trim()));
				}
			}
			String method = item.has("method") ? str(item, "method").toUpperCase() : "GET";
			Reply r = graph(method, "/" + (qm < 0 ? url : url.substring(0, qm)), p, f);
			// Headers are always an empty array here; the Graph API lists each sub-response's
			// headers in this field.
			out.add(obj("code", r.code, "headers", new JsonArray(), "body", new String(r.body, StandardCharsets.UTF_8)));
		}
		return json(200, out);
	}

	static JsonObject user(boolean withPicture) {
		return obj("id", USER_ID, "name", USER_NAME, "picture",
				withPicture ? obj("data", obj("url", base + "images/user_" + USER_ID + ".png")) : null);
	}

	private static JsonObject find(String id) {
		return posts.stream().filter(p -> id.equals(str(p, "id"))).findFirst().orElse(null);
	}

	private static long time(JsonObject post) {
		return OffsetDateTime.parse(str(post, "created_time"), TIME).toEpochSecond();
	}

	private static String now(long atLeast) {
		long t = Math.max(System.currentTimeMillis() / 1000, atLeast);
		return TIME.format(OffsetDateTime.ofInstant(Instant.ofEpochSecond(t), ZoneOffset.UTC));
	}

	/** The page with the top-level fields asked for; "feed.limit(N).fields(...)" adds the N newest posts. */
	private static JsonObject pageObject(String fields) {
		JsonObject o = obj("id", str(page, "id"));
		String f = (fields == null ? "name,link,picture" : fields) + ",";
		for (int i = 0, depth = 0, from = 0; i < f.length(); i++) {
			char c = f.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c != ',' || depth != 0) {
				continue;
			}
			String field = f.substring(from, i).trim(), name = field.split("[.(]")[0];
			from = i + 1;
			if (name.equals("feed")) {
				Matcher limit = Pattern.compile("^feed\\.limit\\((\\d+)\\)").matcher(field);
				Matcher sub = Pattern.compile("\\.fields\\((.*)\\)$").matcher(field);
				Map<String, String> q = new HashMap<>();
				q.put("limit", limit.find() ? limit.group(1) : "25");
				if (sub.find()) {
					q.put("fields", sub.group(1));
				}
				o.add("feed", feed(q));
			} else if (page.has(name)) {
				o.add(name, page.get(name));
			}
		}
		return o;
	}

	/**
	 * One page of the feed, newest first: limit (25) posts from offset, or older than until, or the
	 * newest ones older than since. "next" only while older posts remain.
	 */
	private static JsonObject feed(Map<String, String> q) {
		List<JsonObject> all = new ArrayList<>(posts);
		all.sort(Comparator.comparingLong(StubServer::time).reversed());
		int limit = Integer.parseInt(q.getOrDefault("limit", "25")), start = 0, end = all.size();
		if (q.containsKey("offset")) {
			start = Math.min(end, Integer.parseInt(q.get("offset")));
		} else if (q.containsKey("until")) {
			while (start < end && time(all.get(start)) >= Long.parseLong(q.get("until"))) {
				start++;
			}
		} else if (q.containsKey("since")) {
			while (end > 0 && time(all.get(end - 1)) <= Long.parseLong(q.get("since"))) {
				end--;
			}
			start = Math.max(0, end - limit);
		}
		end = Math.min(end, start + limit);
		JsonArray data = new JsonArray();
		// Posts go out whole: requested fields only reach the paging URLs, whereas the Graph API
		// trims each post to them.
		all.subList(start, end).forEach(data::add);
		JsonObject o = obj("data", data);
		if (end > start) {
			String url = GRAPH_BASE + "v2.2/" + str(page, "id") + "/feed?limit=" + limit;
			String fields = q.containsKey("fields") ? "&fields=" + URLEncoder.encode(q.get("fields"), StandardCharsets.UTF_8) : "";
			String next = q.containsKey("offset") ? "&offset=" + end : "&until=" + time(all.get(end - 1));
			o.add("paging", obj("previous", url + "&since=" + time(all.get(start)) + fields,
					"next", end < all.size() ? url + next + fields : null));
		}
		return o;
	}

	/** Adds the token user's like once; the answer is true either way. */
	private static Reply like(JsonObject post) {
		JsonObject likes = post.getAsJsonObject("likes");
		JsonArray data = likes.getAsJsonArray("data");
		if (!data.contains(user(false))) {
			JsonArray fresh = new JsonArray();
			fresh.add(user(false));
			fresh.addAll(data);
			likes.add("data", fresh);
			JsonObject summary = likes.getAsJsonObject("summary");
			summary.addProperty("total_count", summary.get("total_count").getAsInt() + 1);
		}
		return new Reply(200, JSON, "true");
	}

	private static Reply comment(JsonObject post, String message) {
		if (message == null || message.isEmpty()) {
			return json(400, error("(#100) Missing message or attachment", "OAuthException", 100));
		}
		JsonObject c = obj("id", str(post, "id") + "_" + (900 + ++counter), "message", message, "from", user(true),
				"created_time", now(0));
		post.getAsJsonObject("comments").getAsJsonArray("data").add(c);
		return json(200, obj("id", str(c, "id")));
	}

	/** POST me/feed: a post on the token user's own feed, kept apart from the page. */
	private static Reply share(Map<String, String> params) {
		JsonObject p = obj("id", USER_ID + "_" + (800 + ++counter), "type", params.containsKey("link") ? "link" : "status",
				"from", user(false), "message", params.get("message"), "link", params.get("link"), "name", params.get("name"),
				"caption", params.get("caption"), "description", params.get("description"), "created_time", now(0));
		userFeed.add(0, p);
		return json(200, obj("id", str(p, "id")));
	}

	/** POST {page}/photos: a photo post from the page on top of its feed, or (#200) when photos_allowed is false. */
	private static Reply upload(Map<String, String> params, Map<String, byte[]> files) {
		if (!settings.get("photos_allowed").getAsBoolean()) {
			return json(403, error("(#200) Subject does not have permission to post photos on this page", "OAuthException", 200));
		}
		byte[] bytes = files.getOrDefault("picture", files.getOrDefault("source", files.values().stream().findFirst().orElse(null)));
		if (bytes == null || bytes.length == 0) {
			return json(400, error("(#324) Requires upload file", "OAuthException", 324));
		}
		String objectId = String.valueOf(4000000000100L + ++counter);
		boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
		String url = base + "images/upload_" + objectId + (jpeg ? ".jpg" : ".png");
		synchronized (images) {
			images.put(url.substring((base + "images/").length()), bytes);
		}
		long newest = posts.stream().mapToLong(StubServer::time).max().orElse(0);
		JsonObject p = obj("id", str(page, "id") + "_" + (100 + counter), "type", "photo",
				"from", obj("id", str(page, "id"), "name", str(page, "name")), "message", params.get("message"),
				"object_id", objectId, "picture", url, "full_picture", url, "link", "https://www.facebook.com/photo.php?fbid=" + objectId,
				"created_time", now(newest + 1), "likes", obj("data", new JsonArray(), "summary", obj("total_count", 0)),
				"comments", obj("data", new JsonArray()));
		posts.add(0, p);
		objectSources.put(objectId, url);
		return json(200, obj("id", objectId, "post_id", str(p, "id")));
	}

	/**
	 * Stand-in for one behaviour of Android's HttpURLConnection (OkHttp) that the JVM's differs
	 * from, for the app's https requests (the Facebook SDK's, to the Graph API part): the SDK sets
	 * chunked streaming mode on every connection; Android then sends a GET without a body, while
	 * the JVM's connection tries to write one and fails ("cannot write to a URLConnection if
	 * doOutput=false"). Here https connections are the JVM's own, with the chunked mode applied
	 * only when a body is written.
	 */
	static final class AndroidHttps extends HttpsURLConnection {

		static void install() throws IOException {
			// Made before the factory is set, this URL keeps the JVM's own https handler.
			URL jvmHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return new AndroidHttps((HttpsURLConnection) new URL(jvmHttps, url.toString()).openConnection());
				}
			});
		}

		private final HttpsURLConnection c;
		private int chunkLength = -1;

		private AndroidHttps(HttpsURLConnection connection) {
			super(connection.getURL());
			c = connection;
		}

		@Override
		public void setChunkedStreamingMode(int length) {
			chunkLength = length;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (chunkLength != -1) {
				c.setChunkedStreamingMode(chunkLength);
			}
			return c.getOutputStream();
		}

		// Everything else is the JVM's connection.
		@Override public void connect() throws IOException { c.connect(); }
		@Override public void disconnect() { c.disconnect(); }
		@Override public boolean usingProxy() { return c.usingProxy(); }
		@Override public String getCipherSuite() { return c.getCipherSuite(); }
		@Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
		@Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
		@Override public void setRequestMethod(String method) throws ProtocolException { c.setRequestMethod(method); }
		@Override public String getRequestMethod() { return c.getRequestMethod(); }
		@Override public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
		@Override public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
		@Override public String getRequestProperty(String key) { return c.getRequestProperty(key); }
		@Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
		@Override public void setDoOutput(boolean doOutput) { c.setDoOutput(doOutput); }
		@Override public boolean getDoOutput() { return c.getDoOutput(); }
		@Override public void setUseCaches(boolean useCaches) { c.setUseCaches(useCaches); }
		@Override public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
		@Override public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
		@Override public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
		@Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
		@Override public InputStream getErrorStream() { return c.getErrorStream(); }
		@Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
		@Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
		@Override public String getHeaderField(String name) { return c.getHeaderField(name); }
		@Override public String getHeaderField(int n) { return c.getHeaderField(n); }
		@Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
		@Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
		@Override public String getContentType() { return c.getContentType(); }
		@Override public int getContentLength() { return c.getContentLength(); }
		@Override public String getContentEncoding() { return c.getContentEncoding(); }
	}
}
