package com.pelrelix.shok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.request.SignIn;
import com.pelrelix.shok.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import shokserver.ShokServer;

/**
 * Starts the stand-in server (one per test, fresh state), points the app's base URL at it and
 * binds the RoboSpice service as Android would, then lets tests drive the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShokTestBase {
	protected ShokServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = ShokServer.start(0);
		System.setProperty("shok.api_url", server.baseUrl());
		app = RuntimeEnvironment.getApplication();
		ShokSpiceService service = Robolectric.setupService(ShokSpiceService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShokSpiceService.class),
				service.onBind(new Intent()));
		// As on a device, unbinding does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// Each test gets a new Application, whose onCreate installs the default bus again.
		Field field = EventBus.class.getDeclaredField("defaultInstance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Signs in through the app's own request and stores the session as SignInActivity does. */
	protected UserInfo signIn(String email, String password) throws Exception {
		UserInfo user = new SignIn(email, password).loadDataFromNetwork();
		PreferenceHelper.storeObject(app, "user_login", user);
		return user;
	}

	/** Runs the main looper (and the delayed tasks on it) until the condition holds, up to 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void runDelayed() {
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		controller.setup();
		idle();
		return controller.get();
	}

	/** Takes the device's network down, or brings it back up. */
	protected void network(boolean up) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, up));
	}

	/** With no network, pulls the list down and lets go, as a finger does; the refresh indicator stops once the request fails. */
	protected void refreshOffline(final PullToRefreshBase<?> list) throws Exception {
		network(false);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 60; y <= 420; y += 60) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
		if (!list.isRefreshing()) {
			throw new AssertionError("the pull did not start a refresh");
		}
		waitFor(() -> !list.isRefreshing());
	}

	/** Drags the pager from right to left by most of its width, as a finger swiping to the next page. */
	protected static void swipeToNext(ViewPager pager) {
		long down = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		float x = pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			x -= pager.getWidth() * 0.1f;
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 450, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Binds a grid cell to item 0 (with a photo) and, while that load runs, to item 1 (without); a
	 * second cell loading item 0 tells when the load is over. Returns the first cell's photo view.
	 * Each cell gets a size of its own, so the load starts at once and is not served from memory.
	 */
	protected static ImageView recycledWhileLoading(BaseAdapter adapter, GridView grid) throws Exception {
		final View[] cells = { adapter.getView(1, null, grid), adapter.getView(1, null, grid) };
		for (View cell : cells) {
			cell.findViewById(R.id.imgTournament).setLayoutParams(new FrameLayout.LayoutParams(90, 90));
		}
		adapter.getView(0, cells[0], grid);
		adapter.getView(1, cells[0], grid);
		adapter.getView(0, cells[1], grid);
		waitFor(() -> cells[1].findViewById(R.id.progressImageLoading).getVisibility() != View.VISIBLE);
		return (ImageView) cells[0].findViewById(R.id.imgTournament);
	}

	/** The text of every shown TextView under the view, one per line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** A content provider that only answers queries, as the tests' stand-ins for system providers do. */
	public abstract static class QueryOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	protected static String dialogText() {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}
}
