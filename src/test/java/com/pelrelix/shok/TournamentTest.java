/*
 * Exercises the tournament screens against the test server's data. These are MainActivity's
 * category grid with its countdown, the standings list opened from a category, the tournament
 * detail screen opened from the prize link, and a grid cell recycled mid-load. Most tests begin
 * with openTournaments, which waits for the grid to fill. Robolectric only records started
 * intents, so each test starts the next activity itself. The countdown checks compute the expected
 * text on their own and accept the value from either before or after the screen was drawn, because
 * a minute boundary may pass in between.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrelix.shok.adapter.TournamentAdapter;
import com.pelrelix.shok.domain.Category;

import org.junit.Test;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TournamentTest extends ShokTestBase {

	/** MainActivity opened on the Tournament view, once its category grid has loaded. */
	private MainActivity openTournaments() throws Exception {
		// VIEW_KEY picks the opening view by its icon's drawable id.
		final MainActivity main = start(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra(MainActivity.VIEW_KEY, R.drawable.tournament_icon));
		// Categories load asynchronously, and the grid may not exist yet, so both conditions are
		// checked.
		waitFor(() -> grid(main) != null && grid(main).getAdapter().getCount() > 0);
		return main;
	}

	private static GridView grid(Activity activity) {
		return (GridView) activity.findViewById(R.id.gridTournament);
	}

	/** The countdown the screen should show at the given time: whole days, then the hour and minute parts (local time). */
	private static String countdown(LocalDateTime end, long nowMillis) {
		// Both times are in local time. E.g. 2 days 3 h 5 min left gives "2d 3h 5min"; a zero part
		// is left out entirely, so exactly one hour gives "1h ".
		Duration left = Duration.between(LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), ZoneId.systemDefault()), end);
		String text = left.toDays() > 0 ? left.toDays() + "d " : "";
		text += left.toHoursPart() > 0 ? left.toHoursPart() + "h " : "";
		return text + (left.toMinutesPart() > 0 ? left.toMinutesPart() + "min" : "");
	}

	@Test
	public void runningTournamentCategoriesShowWithCountdown() throws Exception {
		// Taken before the screen opens, this is the earlier bound of the moment the countdown was
		// computed.
		long opened = System.currentTimeMillis();
		MainActivity main = openTournaments();
		GridView grid = grid(main);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add(((Category) grid.getAdapter().getItem(i)).getName());
		}
		// Only the running tournament's categories, by category_order; the upcoming one is left out.
		assertEquals(Arrays.asList("Snapper", "Flathead", "Bream"), names);
		assertTrue(texts(grid).contains("Flathead"));

		// The ending stamp is UTC in the server's format; it is shifted to the device zone so it
		// can be compared with local now.
		LocalDateTime end = LocalDateTime.parse(((Category) grid.getAdapter().getItem(0)).getTournamentEnding(),
				DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'")).atOffset(ZoneOffset.UTC)
				.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
		TextView remaining = (TextView) main.findViewById(R.id.tvRemaining);
		String shown = remaining.getText().toString();
		// Either bound is accepted, because the minute part can roll over between opening the
		// screen and this check.
		assertTrue(shown, shown.equals(countdown(end, opened)) || shown.equals(countdown(end, System.currentTimeMillis())));

		// The Timer recomputes the text once a minute while the view is resumed.
		remaining.setText("");
		long tick = System.currentTimeMillis();
		// Advances the looper clock by a minute so the once-a-minute timer fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> remaining.getText().length() > 0);
		shown = remaining.getText().toString();
		assertTrue(shown, shown.equals(countdown(end, tick)) || shown.equals(countdown(end, System.currentTimeMillis())));
	}

	@Test
	public void categoryStandingsShowTrendAndOpenTheCatchPost() throws Exception {
		MainActivity main = openTournaments();
		// Clicking cell 0, Snapper, must start StandingActivity; the recorded intent is then used
		// to start it here.
		grid(main).performItemClick(null, 0, 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(StandingActivity.class.getName(), next.getComponent().getClassName());

		final StandingActivity standing = start(StandingActivity.class, next);
		assertEquals("Snapper", ((TextView) standing.getWindow().getDecorView().findViewById(R.id.tvTitle)).getText());
		final ListView list = ((PullToRefreshListView) standing.findViewById(R.id.lvStanding)).getRefreshableView();
		// Standings load asynchronously, and Dan's row appearing means the list has filled.
		waitFor(() -> row(list, "Dan") != null);
		assertTrue(texts(row(list, "Ann")).startsWith("1.\n"));
		// Dan led yesterday and is second now: the down icon with -1.
		View dan = row(list, "Dan");
		// Row text in view order: rank, nickname, then the change in rank.
		assertEquals("2.\nDan\n-1\n", texts(dan));
		ImageView trend = (ImageView) dan.findViewById(R.id.imgTrend);
		assertEquals(View.VISIBLE, trend.getVisibility());
		// getCreatedFromResId shows which drawable resource the trend icon was set from.
		assertEquals(R.drawable.down_icon, shadowOf(trend.getDrawable()).getCreatedFromResId());

		// Clicking a row opens the post behind that catch.
		list.performItemClick(dan, list.getPositionForView(dan), 0);
		next = shadowOf(standing).getNextStartedActivity();
		assertEquals(WallDetailActivity.class.getName(), next.getComponent().getClassName());
		final WallDetailActivity post = start(WallDetailActivity.class, next);
		waitFor(() -> texts(post.getWindow().getDecorView()).contains("caught a 52 cm Snapper"));
	}

	@Test
	public void failedStandingsPullToRefreshStops() throws Exception {
		MainActivity main = openTournaments();
		grid(main).performItemClick(null, 0, 0);
		StandingActivity standing = start(StandingActivity.class, shadowOf(main).getNextStartedActivity());
		PullToRefreshListView list = (PullToRefreshListView) standing.findViewById(R.id.lvStanding);
		waitFor(() -> row(list.getRefreshableView(), "Dan") != null);
		// After one successful load, a pull with the network down must end the refreshing state;
		// refreshOffline fails if the pull never starts a refresh or the refresh never stops.
		refreshOffline(list);
	}

	private static View row(ListView list, String nickname) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matching the nickname followed by a newline rules out a longer nickname that merely
			// starts with it. Only attached child views are searched, so the row must be on
			// screen.
			if (texts(list.getChildAt(i)).contains(nickname + "\n")) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void prizeShowsTournamentDetailWithSignUpLinksWhenSignedOut() throws Exception {
		MainActivity main = openTournaments();
		main.findViewById(R.id.tvPrize).performClick();
		idle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TournamentDetailActivity.class.getName(), next.getComponent().getClassName());

		TournamentDetailActivity detail = start(TournamentDetailActivity.class, next);
		View decor = detail.getWindow().getDecorView();
		assertEquals("Summer Snapper Classic", ((TextView) decor.findViewById(R.id.tvTitle)).getText());
		WebView web = (WebView) detail.findViewById(R.id.webviewTournament);
		// The description is loaded into the WebView as HTML data, which the shadow keeps for
		// reading back.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Biggest fish in each category wins") && html.contains("Gotham"));

		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Three pages: Next on the last page and Prev on the first leave the pager in place, as
		// the repeated 2 and 0 show.
		assertEquals(3, pager.getAdapter().getCount());
		int[] steps = { R.id.cmdNext, R.id.cmdNext, R.id.cmdNext, R.id.cmdPrev, R.id.cmdPrev, R.id.cmdPrev };
		int[] pages = { 1, 2, 2, 1, 0, 0 };
		for (int i = 0; i < steps.length; i++) {
			detail.findViewById(steps[i]).performClick();
			assertEquals(pages[i], pager.getCurrentItem());
		}

		View signUp = detail.findViewById(R.id.tvSignUp);
		View signIn = detail.findViewById(R.id.tvSignIn);
		// The sign-up links stay hidden until a page has finished loading.
		assertEquals(View.GONE, signUp.getVisibility());
		// Robolectric loads no pages, so the client's page-finished callback is called directly,
		// and runDelayed then runs any delayed main-thread tasks.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		runDelayed();
		assertEquals(View.VISIBLE, signUp.getVisibility());
		assertEquals(View.VISIBLE, signIn.getVisibility());

		signUp.performClick();
		assertEquals(AccountActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		signIn.performClick();
		// Sign-in is started for a result; feeding RESULT_OK back must make the detail screen go
		// on to MeActivity, flagged as coming from sign-in.
		Intent signInIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(SignInActivity.class.getName(), signInIntent.getComponent().getClassName());
		shadowOf(detail).receiveResult(signInIntent, Activity.RESULT_OK, new Intent());
		next = shadowOf(detail).getNextStartedActivity();
		assertEquals(MeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("from_sign_in", false));

		// Signed in, the next page load hides the links.
		signIn("ann@shok.test", "ann12345");
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		runDelayed();
		assertEquals(View.GONE, signUp.getVisibility());
		assertEquals(View.GONE, signIn.getVisibility());
	}

	@Test
	public void tournamentNextStepsOnFromASwipedPhoto() throws Exception {
		MainActivity main = openTournaments();
		main.findViewById(R.id.tvPrize).performClick();
		idle();
		TournamentDetailActivity detail = start(TournamentDetailActivity.class, shadowOf(main).getNextStartedActivity());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// After a real swipe moves the pager to page 1, Next must step on from there to page 2.
		swipeToNext(pager);
		assertEquals(1, pager.getCurrentItem());
		detail.findViewById(R.id.cmdNext).performClick();
		assertEquals(2, pager.getCurrentItem());
	}

	/** A cell recycled while its photo loads, for a category without one, keeps the grid placeholder. */
	@Test
	public void recycledCellOfACategoryWithoutPhotoKeepsThePlaceholder() throws Exception {
		GridView grid = grid(openTournaments());
		// Two items: the server's first category, which has a photo, and an empty Category, which
		// has none.
		TournamentAdapter adapter = new TournamentAdapter(app, Arrays.asList((Category) grid.getAdapter().getItem(0), new Category()));
		ImageView photo = recycledWhileLoading(adapter, grid);
		// Once the late photo load ends, the cell now showing the photo-less category must still
		// hold the grid placeholder and not the stale photo.
		assertEquals(R.drawable.place_holder_grid_view, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}
}
