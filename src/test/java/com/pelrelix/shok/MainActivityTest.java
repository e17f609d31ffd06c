package com.pelrelix.shok;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class MainActivityTest extends ShokTestBase {

	@Test
	public void launchShowsWallPostsFromServer() throws Exception {
		final MainActivity activity = start(MainActivity.class, null);
		waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Ann"));
		System.out.println(texts(activity.getWindow().getDecorView()));
	}
}
