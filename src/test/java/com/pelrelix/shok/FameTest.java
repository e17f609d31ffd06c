/*
 * Robolectric tests for the Hall of Fame grid on the home screen's second tab and the photo pager
 * that a grid cell opens. Each test first calls openFame, which starts MainActivity, selects the
 * tab, waits until the grid's adapter holds at least one group, and keeps the activity in main so
 * that later steps can read its started intents and its request manager. The tests cover paging
 * order, prev/next and swipe navigation in the pager, whether tapping a photo opens a linked post,
 * the placeholder in a recycled cell, and a pull-to-refresh that fails.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.pelrelix.shok.adapter.FameAdapter;
import com.pelrelix.shok.domain.GalleryItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FameTest extends ShokTestBase {

	/**
	 * Set by every openFame call and read afterwards, so a test must call openFame before it
	 * touches main.
	 */
	private MainActivity main;

	/** The Hall of Fame grid: the wall's "gallery" tab, once its first page has loaded. */
	private GridView openFame() throws Exception {
		main = start(MainActivity.class, null);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		// Tab index 1 is the second tab, the one whose layout holds gridPhotos.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		final GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.gridPhotos)).getRefreshableView();
		// The test waits for a non-empty adapter, not merely one that is set, so the first page's
		// groups have arrived before any test reads a position.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return grid;
	}

	@Test
	public void hallOfFameShowsGroupsNewestFirstAndPages() throws Exception {
		final GridView grid = openFame();
		// The expected order is the three named groups followed by "Club day 1" to "Club day 8": 3
		// + 8 = 11 names, which matches the count the test waits for after paging.
		List<String> expected = new ArrayList<String>(Arrays.asList("Catch of the month",
				"Spring Flathead Cup winners", "Autumn Kingfish Shootout winners"));
		for (int i = 1; i <= 8; i++) {
			expected.add("Club day " + i);
		}
		// Checks that the group name is actually drawn in a grid cell, not only held by the
		// adapter.
		assertTrue(texts(grid).contains("Spring Flathead Cup winners\n"));
		// The first page holds 10 groups; scrolling to its end appends the older one, once.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		// 10 groups from the first page plus the single older group gives 11; any other count
		// means the next page was not requested, or was appended twice.
		waitFor(() -> grid.getAdapter().getCount() == 11);
		// Waits until no request is pending or queued, so no late page can append more items while
		// the names are being read.
		waitFor(() -> main.getSpiceManager().getPendingRequestCount() == 0
				&& main.getSpiceManager().getRequestToLaunchCount() == 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((GalleryItem) grid.getAdapter().getItem(i)).getGroupName());
		}
		assertEquals(expected, names);
	}

	@Test
	public void fameGroupPagerStepsAndOpensTheCommentedPhoto() throws Exception {
		GridView grid = openFame();
		// Position 1 is the second-newest group, the "Spring Flathead Cup winners" with three
		// photos that have no linked post.
		grid.performItemClick(null, 1, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FamePhotoActivity.class.getName(), next.getComponent().getClassName());
		FamePhotoActivity photos = start(FamePhotoActivity.class, next);
		assertEquals("Spring Flathead Cup winners",
				((TextView) photos.getWindow().getDecorView().findViewById(R.id.tvTitle)).getText());
		ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Traced: Prev at page 0 stays at 0, Next moves 0→1→2, Next on the last page stays at 2,
		// and Prev returns to 1, so both ends of the range are checked for clamping.
		int[] steps = { R.id.cmdPrev, R.id.cmdNext, R.id.cmdNext, R.id.cmdNext, R.id.cmdPrev };
		int[] pages = { 0, 1, 2, 2, 1 };
		for (int i = 0; i < steps.length; i++) {
			photos.findViewById(steps[i]).performClick();
			assertEquals(pages[i], pager.getCurrentItem());
		}
		// This group's photos are not linked to a post: a tap stays here.
		pager.getChildAt(0).performClick();
		assertNull(shadowOf(photos).getNextStartedActivity());

		// Position 0 is the newest group, whose first photo is linked to a post, so the same tap
		// must now start WallDetailActivity.
		grid.performItemClick(null, 0, 0);
		photos = start(FamePhotoActivity.class, shadowOf(main).getNextStartedActivity());
		((ViewPager) photos.findViewById(R.id.pager)).getChildAt(0).performClick();
		next = shadowOf(photos).getNextStartedActivity();
		assertEquals(WallDetailActivity.class.getName(), next.getComponent().getClassName());
		final WallDetailActivity post = start(WallDetailActivity.class, next);
		// The detail screen loads the post after it starts, so the test waits for the post's text
		// to appear.
		waitFor(() -> texts(post.getWindow().getDecorView()).contains("First snapper of the season"));
	}

	@Test
	public void fameNextStepsOnFromASwipedPhoto() throws Exception {
		openFame().performItemClick(null, 1, 0);
		FamePhotoActivity photos = start(FamePhotoActivity.class, shadowOf(main).getNextStartedActivity());
		ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
		// The swipe moves the pager itself, bypassing the buttons, so the following Next must step
		// on from the swiped page (1→2) rather than from an index that only the buttons track.
		swipeToNext(pager);
		assertEquals(1, pager.getCurrentItem());
		photos.findViewById(R.id.cmdNext).performClick();
		assertEquals(2, pager.getCurrentItem());
	}

	/** A cell recycled while its photo loads, for a group without photos, keeps the grid placeholder. */
	@Test
	public void recycledCellOfAGroupWithoutPhotosKeepsThePlaceholder() throws Exception {
		GridView grid = openFame();
		// The second item is an empty GalleryItem, which models a group without photos; the first
		// is a real group taken from the loaded grid.
		FameAdapter fame = new FameAdapter(main, Arrays.asList((GalleryItem) grid.getAdapter().getItem(0), new GalleryItem()));
		ImageView photo = recycledWhileLoading(fame, grid);
		// getCreatedFromResId reports which drawable resource the view's image was built from.
		assertEquals(R.drawable.place_holder_grid_view, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void failedPullToRefreshStops() throws Exception {
		openFame();
		refreshOffline((PullToRefreshGridView) main.findViewById(R.id.gridPhotos));
	}
}
