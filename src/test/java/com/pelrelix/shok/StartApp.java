package com.pelrelix.shok;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start (README): the stand-in server, then the launcher activity that the manifest
 * names, under Robolectric; prints what the first screen shows once the wall has loaded.
 * Not a test: surefire runs it only when asked for with -Dtest=StartApp.
 */
public class StartApp extends ShokTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		waitFor(() -> {
			PullToRefreshListView wall = (PullToRefreshListView) activity.findViewById(R.id.lvWall);
			ListView list = wall == null ? null : wall.getRefreshableView();
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
		});
		System.out.println("== " + cls.getSimpleName() + " against " + server.baseUrl() + " ==");
		System.out.println(texts(activity.getWindow().getDecorView()));
	}
}
