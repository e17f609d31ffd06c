/*
 * Robolectric tests of the app's background work: the upload service that sends queued wall posts
 * and classifieds, push handling through the receiver and GCMIntentService, the connectivity
 * receiver that restarts uploads, and sending the push registration id at sign-in. Queued rows are
 * written straight into the OrmLite tables through DatabaseHelper, the services are run by calling
 * doWakefulWork or onHandleIntent directly, and results are read back from the server with the
 * app's own request classes. emptyQueues runs before the upload tests because the database helper
 * is shared between tests. recordingProxy routes the app's API base URL through a local HTTP
 * server that records each request before forwarding it.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.pelrelix.shok.db.DatabaseHelper;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.parsedata.WallList;
import com.pelrelix.shok.request.GetClassifieds;
import com.pelrelix.shok.request.GetWall;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.util.GCMHelper;
import com.pelrelix.shok.util.PreferenceHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundTest extends ShokTestBase {

	/** J58: queued rows go to the server and leave the queue; rows the server refuses stay; a failed row is retried. */
	@Test
	public void uploadServiceSendsQueue() throws Exception {
		// The row's token decides the session it is sent under, as the stale-token case below
		// shows.
		UserInfo ann = signIn("ann@shok.test", "ann12345");
		final DatabaseHelper db = emptyQueues();
		db.getWallDao().create(wall(ann, "Queued from the boat ramp", null));
		Classifields rod = new Classifields();
		rod.setMessage("Queued surf rod for sale");
		rod.setPrice(35);
		rod.setLocation("Manly, NSW");
		rod.setToken(ann.getToken());
		db.getClassifieldsDao().create(rod);

		UploadService.kickOffUpload(app);
		// kickOffUpload only starts the service; the test takes the started intent and does the
		// work on this thread, so it has finished before the checks.
		final Intent work = shadowOf(app).getNextStartedService();
		assertEquals(UploadService.class.getName(), work.getComponent().getClassName());
		// create only attaches the service; the work runs when doWakefulWork is called directly.
		final UploadService service = Robolectric.buildService(UploadService.class, work).create().get();
		service.doWakefulWork(work);
		// Both tables empty means each queued row was sent and then deleted.
		assertTrue(db.getWallDao().queryForAll().isEmpty() && db.getClassifieldsDao().queryForAll().isEmpty());
		assertEquals("Ann", search("Queued from the boat ramp").get(0).getNickname());
		GetClassifieds classifieds = new GetClassifieds("Queued surf rod", null, null, null, null);
		// GetClassifieds is given a RestTemplate built by the app's spice service before it loads.
		classifieds.setRestTemplate(Robolectric.setupService(ShokSpiceService.class).createRestTemplate());
		assertEquals(35, classifieds.loadDataFromNetwork().get(0).getPrice(), 0.001);

		// A free account's catch and a post under a session the server no longer knows are refused;
		// a post whose photo is not written yet fails here.
		Wall refused = wall(new SignIn("bob@shok.test", "bob12345").loadDataFromNetwork(), null, null);
		refused.setCatch(true);
		refused.setLength("40");
		refused.setFish("Snapper");
		db.getWallDao().create(refused);
		Wall stale = wall(ann, "Posted under an old session", null);
		stale.setToken("old-session");
		db.getWallDao().create(stale);
		File photo = new File(app.getCacheDir(), "later.png");
		db.getWallDao().create(wall(ann, "Posted on the second try", photo.getAbsolutePath()));
		// This run goes on its own thread because the photo row keeps the service waiting to
		// retry, and the test writes the file meanwhile.
		final Thread worker = new Thread(() -> service.doWakefulWork(work));
		worker.start();
		try {
			// TIMED_WAITING is taken as the service waiting before a retry, with all three rows
			// still queued.
			waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING);
			assertEquals(3, db.getWallDao().queryForAll().size());
			Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
			// A 32 by 32 PNG is written to the path the photo row names, so the retry finds a
			// readable file.
			try (FileOutputStream out = new FileOutputStream(photo)) {
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Two rows left means only the photo row was sent; the other two were refused and
			// kept.
			waitFor(() -> db.getWallDao().queryForAll().size() == 2);
			// These checks rely on queryForAll returning rows in creation order: the refused catch
			// first, then the stale-session post with its token unchanged.
			assertTrue(db.getWallDao().queryForAll().get(0).isCatch());
			assertEquals("old-session", db.getWallDao().queryForAll().get(1).getToken());
			assertTrue(search("Posted on the second try").get(0).getPhotoUrl() != null);
		} finally {
			// The worker is interrupted and joined even when a check fails so it is not left
			// running, and the queues are emptied again.
			worker.interrupt();
			worker.join();
			emptyQueues();
		}
	}

	/** J59: a push runs GCMIntentService through the receiver; it notifies with a link to the post and sets the badge. */
	@Test
	public void pushNotifiesAndSetsBadge() throws Exception {
		signIn("ann@shok.test", "ann12345");
		ComponentName launcher = new ComponentName("launcher.example", "launcher.example.BadgeReceiver");
		// A receiver for BADGE_COUNT_UPDATE is installed in another package so that a handler for
		// badge updates exists when the push arrives.
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
				new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

		// A GCM message arrives as a RECEIVE broadcast in the app's package category; the extras
		// carry the alert, the comment id and the count as a string.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("alert", "Bob commented on your post").putExtra("comment_id", "101")
				.putExtra("notification_count", "3"));
		idle();
		// The receiver's visible effect is starting GCMIntentService; the test then runs
		// onHandleIntent itself on this thread.
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), push.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, push).create().get();
		service.onHandleIntent(push);
		// The most recent wake lock must be released once handling ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is reused, so a later push replaces this notification rather than adding one.
		Notification note = shadowOf(manager).getNotification(1);
		assertEquals("Bob commented on your post", shadowOf(note).getContentText());
		assertTrue((note.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(WallDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("101", open.getStringExtra("comment_id"));
		assertTrue(open.getBooleanExtra("should_reload", false));
		// The badge number is parsed from the string extra "3".
		assertEquals(3, lastBadge());
		// A later push about another comment opens that comment.
		service.onHandleIntent(new Intent(push).putExtra("comment_id", "102"));
		note = shadowOf(manager).getNotification(1);
		assertEquals("102", shadowOf(note.contentIntent).getSavedIntent().getStringExtra("comment_id"));

		// Signed out: the badge goes to 0; a push with only a count posts no notification.
		PreferenceHelper.removeData(app, "user_login");
		// Removing user_login signs out; cancelAll clears the earlier notification so size()
		// counts only what the next push posts.
		manager.cancelAll();
		Intent countOnly = new Intent(push);
		countOnly.removeExtra("alert");
		countOnly.removeExtra("comment_id");
		// With no alert and no comment id only the count is left; signed out, a badge broadcast is
		// still sent, with 0.
		service.onHandleIntent(countOnly);
		assertEquals(0, lastBadge());
		assertEquals(0, shadowOf(manager).size());
	}

	/** J60: connectivity coming back starts the upload of rows that waited while offline. */
	@Test
	public void connectivityKicksUpload() throws Exception {
		UserInfo ann = signIn("ann@shok.test", "ann12345");
		DatabaseHelper db = emptyQueues();
		db.getWallDao().create(wall(ann, "Written out of signal", null));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a disconnected Wi-Fi one.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// A run while offline leaves the row queued, as the count below checks.
		Robolectric.buildService(UploadService.class).create().get().doWakefulWork(new Intent());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		// A connectivity broadcast that still shows no connection must start no service.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, db.getWallDao().queryForAll().size());

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(UploadService.class.getName(), work.getComponent().getClassName());
		// The started intent is handled on this thread, so the queue is empty before the next
		// check.
		Robolectric.buildService(UploadService.class, work).create().get().doWakefulWork(work);
		assertTrue(db.getWallDao().queryForAll().isEmpty());
		// Exactly one match shows the row was sent once, not also by the offline run.
		assertEquals(1, search("Written out of signal").size());
	}

	/** J61: signing in sends the GCM registration id that the app got at start (checked on the way to the server). */
	@Test
	public void signInSendsPushRegistration() throws Exception {
		// Synchronized because the proxy's handler thread adds entries while the test thread reads
		// them.
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		HttpServer proxy = recordingProxy(sent);
		try {
			start(MainActivity.class, null);
			// The registration id is obtained after MainActivity starts; sign-in waits until it is
			// non-empty so the update can carry it.
			waitFor(() -> !GCMHelper.getRegistrationId(app).isEmpty());
			SignInActivity signIn = start(SignInActivity.class, null);
			((EditText) signIn.findViewById(R.id.txtEmail)).setText("ann@shok.test");
			((EditText) signIn.findViewById(R.id.txtPassword)).setText("ann12345");
			MeTest.bar(signIn, R.id.tvDone).performClick();
			// Wait until the app has sent its user update through the proxy.
			waitFor(() -> sent.toString().contains("PUT /api/user.json"));
			// The current token comes from a fresh sign-in and must match the one in the recorded
			// body.
			String token = new SignIn("ann@shok.test", "ann12345").loadDataFromNetwork().getToken();
			for (String request : sent) {
				// Every PUT to user.json is checked, so each such update must carry the id, the
				// token and the platform.
				if (request.startsWith("PUT /api/user.json")) {
					assertTrue(request, request.contains("device_token=" + GCMHelper.getRegistrationId(app))
							&& request.contains("token=" + token) && request.contains("platform=android"));
				}
			}
			assertTrue(signIn.isFinishing());
		} finally {
			// A delay of 0 stops the proxy at once.
			proxy.stop(0);
		}
	}

	/** OrmLite's helper outlives a test (screens are not destroyed here), so rows of earlier tests may still be queued. */
	private static DatabaseHelper emptyQueues() throws Exception {
		DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
		// A delete builder with no where clause removes every row of the table.
		db.getWallDao().deleteBuilder().delete();
		db.getClassifieldsDao().deleteBuilder().delete();
		return db;
	}

	/**
	 * Each row is marked uploading and carries the user's token; photo is null for a post without
	 * one.
	 */
	private static Wall wall(UserInfo user, String message, String photo) {
		Wall wall = new Wall();
		wall.setMessage(message);
		wall.setLocalUrl(photo);
		wall.setToken(user.getToken());
		wall.setUploading(true);
		return wall;
	}

	private static WallList search(String term) throws Exception {
		// Searches the server's wall for the term, with the other filters left null.
		return new GetWall(null, term, null, null, null).loadDataFromNetwork();
	}

	private int lastBadge() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Scanning newest first makes the latest badge update win; -1 means no badge broadcast or
		// no badge_count extra.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra("badge_count", -1);
			}
		}
		return -1;
	}

	/** A proxy in front of the stand-in server that notes "METHOD path body" of each request the app sends. */
	private HttpServer recordingProxy(final List<String> sent) throws Exception {
		// Removing /api/ from the base URL lets target plus the request URI, which already starts
		// with /api/, rebuild the server's address.
		final String target = server.baseUrl().replace("/api/", "");
		// Port 0 takes any free port; a backlog of 0 uses the system default.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			// The body is read in full so it can be both recorded and resent.
			byte[] body = exchange.getRequestBody().readAllBytes();
			sent.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(body, StandardCharsets.UTF_8));
			HttpURLConnection to = (HttpURLConnection) new URL(target + exchange.getRequestURI()).openConnection();
			to.setRequestMethod(exchange.getRequestMethod());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null) {
				to.setRequestProperty("Content-Type", type);
			}
			// Output is turned on only for a non-empty body, because HttpURLConnection switches a
			// GET with output enabled to POST.
			if (body.length > 0) {
				to.setDoOutput(true);
				try (OutputStream out = to.getOutputStream()) {
					out.write(body);
				}
			}
			int status = to.getResponseCode();
			byte[] reply;
			// From status 400 up the reply is read from the error stream, as getInputStream would
			// throw; a null stream becomes an empty reply.
			try (InputStream in = status < 400 ? to.getInputStream() : to.getErrorStream()) {
				reply = in == null ? new byte[0] : in.readAllBytes();
			}
			exchange.getResponseHeaders().set("Content-Type", String.valueOf(to.getContentType()));
			// A length of -1 tells the exchange no body follows; otherwise exactly that many bytes
			// are sent.
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		proxy.start();
		// Pointing shok.api_url at the proxy's port sends the app's later API calls through it.
		System.setProperty("shok.api_url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/api/");
		return proxy;
	}
}
