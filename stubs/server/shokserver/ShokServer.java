/*
 * Stand-in of the app's server for runs and tests. This is not the real server.
 * A small in-memory HTTP server (JDK com.sun.net.httpserver + Gson) that answers the API paths,
 * params and JSON keys the app's requests use (the README lists the API). It starts from the data in
 * seed.json next to this class and then works from its state and the requests it gets.
 *
 * Use: ShokServer server = ShokServer.start(0); System.setProperty("shok.api_url", server.baseUrl());
 * ... server.stop(). From the command line: java shokserver.ShokServer <port>.
 *
 * Errors are {"error": "<text>", "error_code": n} with a 4xx status: 1 = token not valid,
 * 2 = bad or missing input, 3 = the post/comment/classified is gone, 4 = not allowed.
 * Timestamps are "yyyy-MM-dd HH:mm:ss UTC"; new items get strictly increasing times (one second
 * apart at least) so that paging with before_timestamp never skips an item.
 */
package shokserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every request enters through serve: paths under files/ return bytes from the in-memory file map,
 * and all others are parsed into a Req and dispatched by route while the server instance is
 * locked, so handlers read and change the shared lists one request at a time. Handlers signal
 * failures by throwing ApiError, which serve turns into the error JSON and status; any other
 * runtime exception becomes a 500. seed fills every list in the constructor, before the HTTP
 * server starts. Deleted posts and classifieds stay in their lists, flagged deleted, and the
 * listings skip them.
 */
public class ShokServer {
	static final int PAGE = 10;
	static final int E_TOKEN = 1, E_INPUT = 2, E_GONE = 3, E_DENIED = 4;
	static final long DAY = 86400L;
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)
			.withZone(ZoneOffset.UTC);
	static final DateTimeFormatter PARSE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

	private final HttpServer http;
	private final ExecutorService pool;
	private final String root;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private final List<User> users = new ArrayList<User>();
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Classified> classifieds = new ArrayList<Classified>();
	private final List<Note> notes = new ArrayList<Note>();
	private final List<Tournament> tournaments = new ArrayList<Tournament>();
	private final List<Group> groups = new ArrayList<Group>();
	private final List<String> fish = new ArrayList<String>();
	private final JsonArray ads = new JsonArray();
	private final List<String[]> reports = new ArrayList<String[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private long lastStamp;
	private int nextId = 100;

	static class User {
		String uid, token, email, password, nickname, name, phone, address, suburb, state, postcode, birthday;
		String avatar, deviceToken, platform;
		boolean free;
		long expiry; // 0 = none
		int notificationCount;
	}

	static class Post {
		String uid, parent, message, photo;
		User user;
		long at;
		boolean deleted;
		Set<String> likes = new LinkedHashSet<String>();
	}

	static class Classified {
		String uid, message, location, phone, email, photo, lat, lng;
		User user;
		long at;
		double price;
		boolean ono, premium, deleted;
	}

	static class Note {
		User to, from;
		String text, postId;
		long at;
	}

	static class Tournament {
		String uid, name, description;
		long start, end;
		List<String> images = new ArrayList<String>();
		List<Category> categories = new ArrayList<Category>();
	}

	static class Category {
		String uid, name, fish, photo;
		int order;
		List<Catch> catches = new ArrayList<Catch>();
	}

	static class Catch {
		User user;
		double length;
		long at;
		Post post;
	}

	static class Group {
		String name;
		long at;
		List<String[]> images = new ArrayList<String[]>(); // {url, post uid or null}
	}

	static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int status, code;

		ApiError(int status, int code, String text) {
			super(text);
			this.status = status;
			this.code = code;
		}
	}

	/** A parsed request: params from the query string plus the form or multipart body. */
	static class Req {
		String method, path;
		boolean multipart;
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> uploads = new HashMap<String, byte[]>();

		String p(String key) {
			String v = params.get(key);
			return v == null || v.trim().isEmpty() ? null : v.trim();
		}
	}

	private ShokServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		root = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "shok-server");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		seed();
	}

	/** Starts a server on 127.0.0.1; port 0 picks any free port. */
	public static ShokServer start(int port) throws IOException {
		ShokServer server = new ShokServer(port);
		server.http.start();
		return server;
	}

	/** The API base URL, e.g. http://127.0.0.1:4567/api/ */
	public String baseUrl() {
		return root + "api/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		ShokServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.baseUrl());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/files/")) {
				byte[] data;
				synchronized (this) {
					data = files.get(path.substring(7));
				}
				if (data == null || !"GET".equals(ex.getRequestMethod())) {
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, imageType(data), data);
				}
				return;
			}
			int status = 200;
			JsonElement out;
			try {
				if (!path.startsWith("/api/")) {
					throw new ApiError(404, E_INPUT, "Unknown path " + path);
				}
				Req r = parse(ex, path.substring(5));
				synchronized (this) {
					out = route(r);
				}
			} catch (ApiError e) {
				status = e.status;
				out = error(e.code, e.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				status = 500;
				out = error(E_INPUT, "Server error: " + e);
			}
			send(ex, status, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private JsonObject error(int code, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("error", text);
		o.addProperty("error_code", code);
		return o;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	private static Req parse(HttpExchange ex, String path) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = path;
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/") && m.find()) {
			r.multipart = true;
			parseMultipart(body, m.group(1), r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), r.params);
		}
		return r;
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty()) {
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
	}

	private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
	private static final Set<String> FILE_FIELDS = new LinkedHashSet<String>(Arrays.asList("avatar", "photo", "photo_url"));

	/** Parts with a filename, or named avatar/photo/photo_url (sent without a filename too), are files. */
	private static void parseMultipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = NAME.matcher(head);
			if (name.find()) {
				if (FILENAME.matcher(head).find() || FILE_FIELDS.contains(name.group(1))) {
					if (content.length > 0) {
						r.uploads.put(name.group(1), content);
					}
				} else {
					r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- routing

	private JsonElement route(Req r) throws ApiError {
		switch (r.method + " " + r.path) {
		case "POST sign_in.json": return signIn(r);
		case "POST user.json": return register(r);
		case "PUT user.json": return r.multipart ? updateAvatar(r) : enablePush(r);
		case "GET user": return fullUser(userByUid(r.p("uid")));
		case "GET users.json": return listUsers(r);
		case "POST upgrade.json": return pay(r, false);
		case "POST renew.json": return pay(r, true);
		case "GET user/notifications.json": return listNotes(r);
		case "POST user/clear_num_new_notifications.json": auth(r).notificationCount = 0; return new JsonObject();
		case "GET wall.json": return listWall(r);
		case "POST wall.json": return postWall(r);
		case "POST like.json": return like(r, true);
		case "POST unlike.json": return like(r, false);
		case "POST report.json": return report(r);
		case "DELETE delete_comment.json": return deletePost(r);
		case "GET classifieds.json": return listClassifieds(r);
		case "POST classifieds.json": return postClassified(r);
		case "DELETE classifieds.json": return deleteClassified(r);
		case "GET fish.json": return gson.toJsonTree(fish);
		case "GET ads.json": return ads;
		case "GET gallery.json": return listGallery(r);
		case "GET photos.json": return listPhotos(r);
		case "GET tournaments.json": return listTournaments();
		case "GET standings.json": return standings(r);
		case "GET category_standings.json": return categoryStandings(r);
		case "POST catch.json": return postCatch(r);
		default: throw new ApiError(404, E_INPUT, "Unknown API call " + r.method + " " + r.path);
		}
	}

	// ---------------------------------------------------------------- users

	private JsonElement signIn(Req r) throws ApiError {
		User u = userByEmail(r.p("email"));
		if (u == null) {
			throw new ApiError(404, E_INPUT, "Email address cant not found: no account uses this email address");
		}
		if (!u.password.equals(r.params.get("password"))) {
			throw new ApiError(403, E_INPUT, "Wrong password");
		}
		return fullUser(u);
	}

	/** A payment token in the request makes the new account paid for a year; otherwise it is free. */
	private JsonElement register(Req r) throws ApiError {
		String email = need(r, "email"), password = need(r, "password"), nickname = need(r, "nickname");
		if (userByEmail(email) != null) {
			throw new ApiError(400, E_INPUT, "This email address is already registered");
		}
		User u = new User();
		u.uid = id();
		u.token = UUID.randomUUID().toString().replace("-", "");
		u.email = email;
		u.password = password;
		u.nickname = nickname;
		u.name = r.p("name");
		u.phone = r.p("phone");
		u.address = r.p("address");
		u.suburb = r.p("suburb");
		u.state = r.p("state");
		u.postcode = r.p("postcode");
		u.birthday = r.p("birthday");
		u.free = r.p("paypal_token") == null && r.p("stripe_token") == null;
		u.expiry = u.free ? 0 : plusYear(now());
		u.avatar = store(r.uploads.get("avatar"));
		users.add(u);
		return fullUser(u);
	}

	private JsonElement enablePush(Req r) throws ApiError {
		User u = auth(r);
		u.deviceToken = r.p("device_token");
		u.platform = r.p("platform");
		return fullUser(u);
	}

	private JsonElement updateAvatar(Req r) throws ApiError {
		User u = auth(r);
		if (r.p("uid") != null && !r.p("uid").equals(u.uid)) {
			throw new ApiError(403, E_DENIED, "You can only change your own profile");
		}
		if (r.uploads.get("avatar") == null) {
			throw new ApiError(400, E_INPUT, "The avatar image is missing");
		}
		u.avatar = store(r.uploads.get("avatar"));
		return fullUser(u);
	}

	private JsonElement listUsers(Req r) {
		String search = r.p("search");
		JsonArray out = new JsonArray();
		for (User u : users) {
			if (search == null || u.nickname.toLowerCase(Locale.US).startsWith(search.toLowerCase(Locale.US))) {
				out.add(publicUser(u));
			}
		}
		return out;
	}

	/** Upgrade: paid for a year from now. Renew: a paid account gets a year more from max(now, expiry). */
	private JsonElement pay(Req r, boolean renew) throws ApiError {
		User u = auth(r);
		if (r.p("paypal_token") == null && r.p("stripe_token") == null) {
			throw new ApiError(400, E_INPUT, "A payment is required: paypal_token or stripe_token is missing");
		}
		if (renew) {
			if (u.free) {
				throw new ApiError(403, E_DENIED, "A free account cannot be renewed; upgrade it instead");
			}
			u.expiry = plusYear(Math.max(now(), u.expiry));
		} else {
			u.free = false;
			u.expiry = Math.max(u.expiry, plusYear(now()));
		}
		return fullUser(u);
	}

	private JsonElement listNotes(Req r) throws ApiError {
		User u = auth(r);
		List<Note> mine = new ArrayList<Note>();
		for (Note n : notes) {
			if (n.to == u) {
				mine.add(n);
			}
		}
		Collections.sort(mine, new Comparator<Note>() {
			@Override
			public int compare(Note a, Note b) {
				return Long.compare(b.at, a.at);
			}
		});
		JsonArray out = new JsonArray();
		for (Note n : mine) {
			out.add(obj("from_avatar_url", url(n.from.avatar), "from_nickname", n.from.nickname, "text", n.text,
					"created_at", fmt(n.at), "comment_id", n.postId));
		}
		return out;
	}

	private void notify(User to, User from, String text, Post about, long at) {
		if (to == from) {
			return;
		}
		Note n = new Note();
		n.to = to;
		n.from = from;
		n.text = from.nickname + " " + text;
		n.postId = about.parent == null ? about.uid : about.parent;
		n.at = at;
		notes.add(n);
		to.notificationCount++;
	}

	private JsonObject publicUser(User u) {
		return obj("uid", u.uid, "nickname", u.nickname, "avatar_url", url(u.avatar), "rank", rank(u),
				"location", location(u), "suburb", u.suburb, "state", u.state);
	}

	private JsonObject fullUser(User u) {
		JsonObject o = publicUser(u);
		o.addProperty("token", u.token);
		o.addProperty("expiry", u.expiry == 0 ? "" : fmt(u.expiry));
		o.addProperty("free", u.free);
		o.addProperty("notification_count", u.notificationCount);
		o.addProperty("email", u.email);
		if (u.phone != null) {
			o.addProperty("phone", u.phone);
		}
		return o;
	}

	private static String location(User u) {
		return u.suburb == null ? null : u.state == null ? u.suburb : u.suburb + ", " + u.state;
	}

	private User auth(Req r) throws ApiError {
		String token = r.p("token");
		for (User u : users) {
			if (u.token.equals(token)) {
				return u;
			}
		}
		throw new ApiError(403, E_TOKEN, "You are not signed in (the token is missing or not valid)");
	}

	private User optionalUser(Req r) {
		try {
			return auth(r);
		} catch (ApiError e) {
			return null;
		}
	}

	private User userByUid(String uid) throws ApiError {
		for (User u : users) {
			if (u.uid.equals(uid)) {
				return u;
			}
		}
		throw new ApiError(404, E_INPUT, "No user has this uid");
	}

	private User userByEmail(String email) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
				return u;
			}
		}
		return null;
	}

	private boolean expired(User u) {
		return !u.free && u.expiry != 0 && u.expiry <= now();
	}

	// ---------------------------------------------------------------- wall

	/** parent_id: the post first, then its comments oldest first. Otherwise posts newest first, paged. */
	private JsonElement listWall(Req r) throws ApiError {
		User viewer = optionalUser(r);
		JsonArray out = new JsonArray();
		String parentId = r.p("parent_id");
		if (parentId != null) {
			Post p = livePost(parentId);
			out.add(wallJson(p, viewer));
			for (Post c : posts) {
				if (!c.deleted && p.uid.equals(c.parent)) {
					out.add(wallJson(c, viewer));
				}
			}
			return out;
		}
		String userId = r.p("user_id"), term = r.p("search_term");
		long before = r.p("before_timestamp") == null ? Long.MAX_VALUE : parseTime(r.p("before_timestamp"));
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts) {
			if (!p.deleted && p.parent == null && p.at < before && (userId == null || userId.equals(p.user.uid))
					&& (term == null || contains(p.message, term))) {
				list.add(p);
			}
		}
		Collections.sort(list, new Comparator<Post>() {
			@Override
			public int compare(Post a, Post b) {
				return Long.compare(b.at, a.at);
			}
		});
		for (Post p : list.subList(0, Math.min(PAGE, list.size()))) {
			out.add(wallJson(p, viewer));
		}
		return out;
	}

	private JsonElement postWall(Req r) throws ApiError {
		User u = auth(r);
		String parentId = r.p("comment_parent_id");
		Post parent = parentId == null ? null : livePost(parentId);
		String message = r.params.get("message") == null ? "" : r.params.get("message");
		Post p = addPost(u, parent, message, store(r.uploads.get("photo")), stamp());
		String tags = r.p("friend_tag_ids");
		if (tags != null) {
			for (String tag : tags.split(",")) {
				for (User t : users) {
					if (t.uid.equals(tag.trim()) && (parent == null || t != parent.user)) {
						notify(t, u, parent == null ? "tagged you in a post" : "tagged you in a comment", p, p.at);
					}
				}
			}
		}
		return wallJson(p, u);
	}

	private Post addPost(User u, Post parent, String message, String photo, long at) {
		Post p = new Post();
		p.uid = id();
		p.user = u;
		p.parent = parent == null ? null : parent.uid;
		p.message = message;
		p.photo = photo;
		p.at = at;
		posts.add(p);
		if (parent != null) {
			notify(parent.user, u, "commented on your post", p, at);
		}
		return p;
	}

	private JsonElement like(Req r, boolean like) throws ApiError {
		User u = auth(r);
		Post p = livePost(r.p("comment_id"));
		if (like && p.likes.add(u.uid)) {
			notify(p.user, u, p.parent == null ? "liked your post" : "liked your comment", p, stamp());
		} else if (!like) {
			p.likes.remove(u.uid);
		}
		return obj("like_count", p.likes.size());
	}

	private JsonElement report(Req r) throws ApiError {
		User u = auth(r);
		Post p = livePost(r.p("comment_id"));
		reports.add(new String[] { p.uid, u.uid, fmt(now()) });
		return new JsonObject();
	}

	/** The owner deletes a post (with its comments) or a comment. */
	private JsonElement deletePost(Req r) throws ApiError {
		User u = auth(r);
		Post p = livePost(r.p("comment_id"));
		if (p.user != u) {
			throw new ApiError(403, E_DENIED, "You can only delete your own posts and comments");
		}
		p.deleted = true;
		for (Post c : posts) {
			if (p.uid.equals(c.parent)) {
				c.deleted = true;
			}
		}
		return new JsonObject();
	}

	private Post livePost(String uid) throws ApiError {
		for (Post p : posts) {
			if (p.uid.equals(uid) && !p.deleted) {
				return p;
			}
		}
		throw new ApiError(404, E_GONE, "This post is no longer available");
	}

	private JsonObject wallJson(Post p, User viewer) {
		int comments = 0;
		for (Post c : posts) {
			if (!c.deleted && p.uid.equals(c.parent)) {
				comments++;
			}
		}
		return obj("uid", p.uid, "user_id", p.user.uid, "user_nickname", p.user.nickname, "user_avatar_url",
				url(p.user.avatar), "created_at", fmt(p.at), "message", p.message, "photo_url", url(p.photo),
				"like_count", p.likes.size(), "liked", viewer != null && p.likes.contains(viewer.uid),
				"comment_count", comments, "rank", rank(p.user));
	}

	/** Photos of live wall posts, newest first, paged by before_uid. */
	private JsonElement listPhotos(Req r) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts) {
			if (!p.deleted && p.photo != null) {
				list.add(p);
			}
		}
		Collections.sort(list, new Comparator<Post>() {
			@Override
			public int compare(Post a, Post b) {
				return Long.compare(b.at, a.at);
			}
		});
		String beforeUid = r.p("before_uid");
		int from = 0;
		for (int i = 0; beforeUid != null && i < list.size(); i++) {
			if (list.get(i).uid.equals(beforeUid)) {
				from = i + 1;
			}
		}
		JsonArray out = new JsonArray();
		for (Post p : list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size()))) {
			out.add(obj("uid", p.uid, "photo_url", url(p.photo), "thumb_url", url(p.photo)));
		}
		return out;
	}

	// ---------------------------------------------------------------- classifieds

	private JsonElement listClassifieds(Req r) throws ApiError {
		String term = r.p("search_term"), userId = r.p("user_id");
		long before = r.p("before_timestamp") == null ? Long.MAX_VALUE : parseTime(r.p("before_timestamp"));
		final double[] here = coords(r.p("lat"), r.p("lng"));
		List<Classified> list = new ArrayList<Classified>();
		for (Classified c : classifieds) {
			if (!c.deleted && c.at < before && (userId == null || userId.equals(c.user.uid))
					&& (term == null || contains(c.message, term) || contains(c.location, term))) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Classified>() {
			@Override
			public int compare(Classified a, Classified b) {
				if (here != null) {
					int byDistance = Double.compare(distance(here, coords(a.lat, a.lng)), distance(here, coords(b.lat, b.lng)));
					if (byDistance != 0) {
						return byDistance;
					}
				}
				return Long.compare(b.at, a.at);
			}
		});
		JsonArray out = new JsonArray();
		for (Classified c : list) {
			out.add(classifiedJson(c));
		}
		return out;
	}

	private JsonObject classifiedJson(Classified c) {
		return obj("uid", c.uid, "user_id", c.user.uid, "user_nickname", c.user.nickname, "location", c.location,
				"message", c.message, "price", c.price, "created_at", fmt(c.at), "photo_url", url(c.photo), "phone",
				c.phone, "email", c.email, "premium_listing", c.premium, "ono", c.ono, "lat", c.lat, "lng", c.lng);
	}

	private JsonElement postClassified(Req r) throws ApiError {
		User u = auth(r);
		Classified c = new Classified();
		c.user = u;
		c.message = need(r, "message");
		try {
			c.price = r.p("price") == null ? 0 : Double.parseDouble(r.p("price"));
		} catch (NumberFormatException e) {
			throw new ApiError(400, E_INPUT, "The price is not a number");
		}
		c.ono = "true".equalsIgnoreCase(r.p("ono"));
		c.premium = "true".equalsIgnoreCase(r.p("premium_listing"));
		c.location = r.p("location");
		c.phone = r.p("phone");
		c.email = r.p("email");
		c.lat = r.p("lat");
		c.lng = r.p("lng");
		c.photo = store(r.uploads.get("photo_url"));
		c.uid = id();
		c.at = stamp();
		classifieds.add(c);
		return classifiedJson(c);
	}

	private JsonElement deleteClassified(Req r) throws ApiError {
		User u = auth(r);
		for (Classified c : classifieds) {
			if (!c.deleted && c.uid.equals(r.p("classified_id"))) {
				if (c.user != u) {
					throw new ApiError(403, E_DENIED, "You can only delete your own classifieds");
				}
				c.deleted = true;
				return new JsonObject();
			}
		}
		throw new ApiError(404, E_GONE, "This classified is no longer available");
	}

	private static double[] coords(String lat, String lng) {
		try {
			return new double[] { Double.parseDouble(lat), Double.parseDouble(lng) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in km; unknown coordinates sort last. */
	private static double distance(double[] a, double[] b) {
		if (b == null) {
			return Double.MAX_VALUE;
		}
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	// ---------------------------------------------------------------- tournaments

	private JsonElement listTournaments() {
		JsonArray out = new JsonArray();
		for (Tournament t : tournaments) {
			JsonArray images = new JsonArray();
			for (String image : t.images) {
				images.add(obj("thumb_url", url(image), "photo_url", url(image)));
			}
			out.add(obj("uid", t.uid, "name", t.name, "description", t.description, "starting", fmt(t.start),
					"ending", fmt(t.end), "images", images));
		}
		return out;
	}

	private JsonElement standings(Req r) throws ApiError {
		for (Tournament t : tournaments) {
			if (t.uid.equals(r.p("tournament_id"))) {
				JsonArray categories = new JsonArray();
				for (Category c : t.categories) {
					categories.add(obj("uid", c.uid, "category_name", c.name, "category_order", c.order, "photo",
							url(c.photo), "standings", standingRows(c)));
				}
				return obj("categories", categories, "ending", fmt(t.end));
			}
		}
		throw new ApiError(404, E_INPUT, "No tournament has this id");
	}

	private JsonElement categoryStandings(Req r) throws ApiError {
		for (Tournament t : tournaments) {
			for (Category c : t.categories) {
				if (c.uid.equals(r.p("category_id"))) {
					return obj("standings", standingRows(c));
				}
			}
		}
		throw new ApiError(404, E_INPUT, "No category has this id");
	}

	/** Best catch per angler, longest first; last_position is the place from catches before today (UTC), 0 if none. */
	private JsonArray standingRows(Category c) {
		List<Catch> today = ranking(c, Long.MAX_VALUE), yesterday = ranking(c, dayStart(now()));
		JsonArray out = new JsonArray();
		for (int i = 0; i < today.size(); i++) {
			Catch k = today.get(i);
			int last = 0;
			for (int j = 0; j < yesterday.size(); j++) {
				if (yesterday.get(j).user == k.user) {
					last = j + 1;
				}
			}
			out.add(obj("position", i + 1, "last_position", last, "user_nickname", k.user.nickname, "user_avatar_url",
					url(k.user.avatar), "user_id", k.user.uid, "comment_id", k.post.uid));
		}
		return out;
	}

	private List<Catch> ranking(Category c, long before) {
		Map<User, Catch> best = new LinkedHashMap<User, Catch>();
		for (Catch k : c.catches) {
			Catch b = best.get(k.user);
			if (k.at < before && !k.post.deleted && (b == null || k.length > b.length)) {
				best.put(k.user, k);
			}
		}
		List<Catch> list = new ArrayList<Catch>(best.values());
		Collections.sort(list, new Comparator<Catch>() {
			@Override
			public int compare(Catch a, Catch b) {
				int byLength = Double.compare(b.length, a.length);
				return byLength != 0 ? byLength : Long.compare(a.at, b.at);
			}
		});
		return list;
	}

	/** A user's best place in any category of a running tournament, or null. */
	private Integer rank(User u) {
		Integer best = null;
		long now = now();
		for (Tournament t : tournaments) {
			if (t.start <= now && now < t.end) {
				for (Category c : t.categories) {
					List<Catch> list = ranking(c, Long.MAX_VALUE);
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).user == u && (best == null || i + 1 < best)) {
							best = i + 1;
						}
					}
				}
			}
		}
		return best;
	}

	/** Paid, unexpired anglers only, while a tournament runs: a wall post plus an entry in the matching category. */
	private JsonElement postCatch(Req r) throws ApiError {
		User u = auth(r);
		if (u.free) {
			throw new ApiError(403, E_DENIED, "Only paid members can enter catches; upgrade your account first");
		}
		if (expired(u)) {
			throw new ApiError(403, E_DENIED, "Your membership has expired; renew it to enter catches");
		}
		double length;
		try {
			length = Double.parseDouble(need(r, "length"));
		} catch (NumberFormatException e) {
			length = -1;
		}
		if (!(length > 0)) {
			throw new ApiError(400, E_INPUT, "The length must be a number above 0");
		}
		String kind = need(r, "fish");
		for (String known : fish) {
			kind = known.equalsIgnoreCase(kind) ? known : kind;
		}
		boolean running = false;
		long now = now();
		for (Tournament t : tournaments) {
			running |= t.start <= now && now < t.end;
		}
		if (!running) {
			throw new ApiError(400, E_INPUT, "No tournament is running now");
		}
		return wallJson(addCatch(u, kind, length, store(r.uploads.get("photo")), stamp()), u);
	}

	private Post addCatch(User u, String kind, double length, String photo, long at) {
		String size = length == Math.rint(length) ? String.valueOf((long) length) : String.valueOf(length);
		Post p = addPost(u, null, "caught a " + size + " cm " + kind, photo, at);
		for (Tournament t : tournaments) {
			for (Category c : t.categories) {
				if (t.start <= at && at < t.end && c.fish.equalsIgnoreCase(kind)) {
					Catch k = new Catch();
					k.user = u;
					k.length = length;
					k.at = at;
					k.post = p;
					c.catches.add(k);
				}
			}
		}
		return p;
	}

	// ---------------------------------------------------------------- hall of fame

	private JsonElement listGallery(Req r) throws ApiError {
		long before = r.p("before_timestamp") == null ? Long.MAX_VALUE : parseTime(r.p("before_timestamp"));
		List<Group> list = new ArrayList<Group>();
		for (Group g : groups) {
			if (g.at < before) {
				list.add(g);
			}
		}
		Collections.sort(list, new Comparator<Group>() {
			@Override
			public int compare(Group a, Group b) {
				return Long.compare(b.at, a.at);
			}
		});
		JsonArray out = new JsonArray();
		for (Group g : list.subList(0, Math.min(PAGE, list.size()))) {
			JsonArray images = new JsonArray();
			for (String[] image : g.images) {
				images.add(obj("thumb_url", url(image[0]), "photo_url", url(image[0]), "comment_id", image[1]));
			}
			out.add(obj("group_name", g.name, "created_at", fmt(g.at), "images", images));
		}
		return out;
	}

	// ---------------------------------------------------------------- seed

	private void seed() throws IOException {
		JsonObject s;
		try (Reader in = new InputStreamReader(seedStream(), StandardCharsets.UTF_8)) {
			s = new JsonParser().parse(in).getAsJsonObject();
		}
		long now = now(), today = dayStart(now);
		for (JsonElement e : s.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.uid = id();
			u.token = UUID.randomUUID().toString().replace("-", "");
			u.email = str(o, "email");
			u.password = str(o, "password");
			u.nickname = str(o, "nickname");
			u.name = str(o, "name");
			u.phone = str(o, "phone");
			u.address = str(o, "address");
			u.suburb = str(o, "suburb");
			u.state = str(o, "state");
			u.postcode = str(o, "postcode");
			u.birthday = str(o, "birthday");
			u.free = o.get("free").getAsBoolean();
			u.expiry = o.has("expiry_days") ? now + o.get("expiry_days").getAsLong() * DAY : 0;
			u.avatar = placeholder(str(o, "avatar"));
			users.add(u);
		}
		Map<String, Post> keyed = new HashMap<String, Post>();
		for (JsonElement e : s.getAsJsonArray("posts")) {
			JsonObject o = e.getAsJsonObject();
			Post p = addPost(userByEmail(str(o, "user")), null, str(o, "message"), placeholder(str(o, "photo")), ago(o, now));
			keyed.put(str(o, "key"), p);
			if (o.has("comments")) {
				for (JsonElement c : o.getAsJsonArray("comments")) {
					JsonObject co = c.getAsJsonObject();
					addPost(userByEmail(str(co, "user")), p, str(co, "message"), null, ago(co, now));
				}
			}
			if (o.has("likes")) {
				for (JsonElement l : o.getAsJsonArray("likes")) {
					User liker = userByEmail(l.getAsString());
					p.likes.add(liker.uid);
					notify(p.user, liker, "liked your post", p, p.at + 600);
				}
			}
		}
		for (JsonElement e : s.getAsJsonArray("classifieds")) {
			JsonObject o = e.getAsJsonObject();
			Classified c = new Classified();
			c.uid = id();
			c.user = userByEmail(str(o, "user"));
			c.at = ago(o, now);
			c.message = str(o, "message");
			c.price = o.get("price").getAsDouble();
			c.ono = o.get("ono").getAsBoolean();
			c.premium = o.get("premium_listing").getAsBoolean();
			c.location = str(o, "location");
			c.lat = str(o, "lat");
			c.lng = str(o, "lng");
			c.phone = str(o, "phone");
			c.email = str(o, "email");
			c.photo = placeholder(str(o, "photo"));
			classifieds.add(c);
		}
		for (JsonElement e : s.getAsJsonArray("fish")) {
			fish.add(e.getAsString());
		}
		for (JsonElement e : s.getAsJsonArray("ads")) {
			JsonObject o = e.getAsJsonObject();
			ads.add(obj("image_url", url(placeholder(str(o, "image"))), "phone", str(o, "phone"), "url", str(o, "url")));
		}
		for (JsonElement e : s.getAsJsonArray("tournaments")) {
			JsonObject o = e.getAsJsonObject();
			Tournament t = new Tournament();
			t.uid = id();
			t.name = str(o, "name");
			t.description = str(o, "description");
			t.start = today + o.get("start_days").getAsLong() * DAY;
			t.end = today + o.get("end_days").getAsLong() * DAY;
			for (JsonElement i : o.getAsJsonArray("images")) {
				t.images.add(placeholder(i.getAsString()));
			}
			for (JsonElement c : o.getAsJsonArray("categories")) {
				JsonObject co = c.getAsJsonObject();
				Category cat = new Category();
				cat.uid = id();
				cat.name = str(co, "name");
				cat.fish = str(co, "fish");
				cat.order = co.get("order").getAsInt();
				cat.photo = placeholder(str(co, "photo"));
				t.categories.add(cat);
			}
			tournaments.add(t);
			if (o.has("catches")) {
				for (JsonElement c : o.getAsJsonArray("catches")) {
					JsonObject co = c.getAsJsonObject();
					addCatch(userByEmail(str(co, "user")), str(co, "fish"), co.get("length").getAsDouble(),
							placeholder("catch_" + str(co, "fish").toLowerCase(Locale.US) + ".png"), ago(co, now));
				}
			}
		}
		for (JsonElement e : s.getAsJsonArray("gallery")) {
			JsonObject o = e.getAsJsonObject();
			Group g = new Group();
			g.name = str(o, "group_name");
			g.at = now - o.get("days_ago").getAsLong() * DAY;
			for (JsonElement i : o.getAsJsonArray("images")) {
				JsonObject io = i.getAsJsonObject();
				Post p = keyed.get(str(io, "post"));
				g.images.add(new String[] { placeholder(str(io, "image")), p == null ? null : p.uid });
			}
			groups.add(g);
		}
		// Seeded items are at most now; new ones come strictly after them.
		lastStamp = now;
	}

	/** seed.json from the class path (next to this class), else from stubs/server/shokserver/ under the working directory. */
	private static InputStream seedStream() throws IOException {
		InputStream in = ShokServer.class.getResourceAsStream("seed.json");
		if (in != null) {
			return in;
		}
		Path path = Paths.get("stubs", "server", "shokserver", "seed.json");
		return Files.newInputStream(Files.exists(path) ? path : Paths.get("seed.json"));
	}

	private static long ago(JsonObject o, long now) {
		return now - Math.round(o.get("hours_ago").getAsDouble() * 3600);
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	// ---------------------------------------------------------------- files

	/** Keeps an uploaded image and returns its file name, or null when there is none. */
	private String store(byte[] data) {
		if (data == null) {
			return null;
		}
		String type = imageType(data);
		String name = "up" + id() + (type.endsWith("png") ? ".png" : type.endsWith("gif") ? ".gif" : ".jpg");
		files.put(name, data);
		return name;
	}

	/** Makes a placeholder PNG under this name (a coloured striped square) unless it exists. */
	private String placeholder(String name) {
		if (name != null && !files.containsKey(name)) {
			files.put(name, png(name));
		}
		return name;
	}

	private String url(String file) {
		return file == null ? null : root + "files/" + file;
	}

	private static String imageType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') {
			return "image/png";
		}
		if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
			return "image/gif";
		}
		return "image/jpeg";
	}

	private static byte[] png(String name) {
		int size = 96, c = name.hashCode();
		int r = 64 + (c & 127), g = 64 + ((c >> 8) & 127), b = 64 + ((c >> 16) & 127);
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < size; y++) {
					z.write(0);
					for (int x = 0; x < size; x++) {
						int light = ((x + y) / 16) % 2 == 0 ? 60 : 0;
						z.write(r + light);
						z.write(g + light);
						z.write(b + light);
					}
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(head);
			h.writeInt(size);
			h.writeInt(size);
			h.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", head.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- helpers

	private JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			if (v != null) {
				o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : gson.toJsonTree(v));
			}
		}
		return o;
	}

	private static String need(Req r, String key) throws ApiError {
		String v = r.p(key);
		if (v == null) {
			throw new ApiError(400, E_INPUT, "The " + key + " is missing");
		}
		return v;
	}

	private static boolean contains(String text, String term) {
		return text != null && text.toLowerCase(Locale.US).contains(term.toLowerCase(Locale.US));
	}

	private String id() {
		return String.valueOf(nextId++);
	}

	/** The time for a new item: now, but always after the previous new item. */
	private long stamp() {
		lastStamp = Math.max(now(), lastStamp + 1);
		return lastStamp;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static long dayStart(long seconds) {
		return seconds - Math.floorMod(seconds, DAY);
	}

	static long plusYear(long seconds) {
		return Instant.ofEpochSecond(seconds).atZone(ZoneOffset.UTC).plusYears(1).toEpochSecond();
	}

	static String fmt(long seconds) {
		return FMT.format(Instant.ofEpochSecond(seconds));
	}

	static long parseTime(String text) throws ApiError {
		try {
			return LocalDateTime.parse(text.replaceFirst("\\s*UTC$", ""), PARSE).toEpochSecond(ZoneOffset.UTC);
		} catch (RuntimeException e) {
			throw new ApiError(400, E_INPUT, "A timestamp must look like yyyy-MM-dd HH:mm:ss UTC");
		}
	}
}
