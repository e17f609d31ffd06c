/*
 * Checks two utilities: TimeAgo's wording for how long ago a time was, and Timer's scheduling on
 * the main looper. The wording test walks each band boundary from seconds up to years and builds
 * the expected dates with the same patterns. In the timer test, each tick blocks on a semaphore
 * until the test releases it. The test advances the looper clock to show that a tick fires only
 * after the full delay, that no second tick starts while one is running, and that stop ends
 * ticking.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrelix.shok.util.TimeAgo;
import com.pelrelix.utility.IScheduleTask;
import com.pelrelix.utility.Timer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeAgoTest extends ShokTestBase {
	/**
	 * Units in milliseconds; DAY is 86400000.
	 */
	private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	private String ago(long time) {
		return new TimeAgo(app).timeAgo(time);
	}

	private static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	@Test
	public void relativeBandsThenDates() {
		long now = System.currentTimeMillis();
		// Bands round to the nearest unit: 44 s stays in seconds, 45 to 89 s is 1 minute, and 90 s
		// is 2 minutes; minutes turn into hours at the same 45 and 90 marks.
		assertEquals("10 seconds ago", ago(now - 10 * SECOND));
		assertEquals("44 seconds ago", ago(now - 44 * SECOND));
		assertEquals("1 minute ago", ago(now - 45 * SECOND));
		assertEquals("1 minute ago", ago(now - 89 * SECOND));
		assertEquals("2 minutes ago", ago(now - 90 * SECOND));
		assertEquals("44 minutes ago", ago(now - 44 * MINUTE));
		assertEquals("1 hour ago", ago(now - 45 * MINUTE));
		assertEquals("1 hour ago", ago(now - 89 * MINUTE));
		assertEquals("2 hours ago", ago(now - 90 * MINUTE));
		assertEquals("23 hours ago", ago(now - 23 * HOUR));
		// Future times read as past.
		assertEquals("10 minutes ago", ago(now + 10 * MINUTE));
		// From a day on, the date without the suffix.
		long t = now - 30 * HOUR;
		assertEquals("Yesterday at " + format(t, "hh:mm a"), ago(t));
		t = now - 3 * DAY;
		assertEquals(format(t, "EEEE 'at' hh:mm a"), ago(t));
		t = now - 100 * DAY;
		assertEquals(format(t, "MMM dd 'at' hh:mm a"), ago(t));
		t = now - 400 * DAY;
		assertEquals(format(t, "MMM dd, yyyy"), ago(t));
	}

	@Test
	public void timerTicksAfterEachDelayWithoutOverlapUntilStopped() throws Exception {
		final AtomicInteger ticks = new AtomicInteger();
		final Semaphore finishTick = new Semaphore(0);
		Timer timer = new Timer(1000, new IScheduleTask() {
			@Override
			public void onTick() throws Exception {
				ticks.incrementAndGet();
				// Holds the tick open for up to five seconds unless the test releases a permit
				// first, so the test can watch for overlapping ticks.
				finishTick.tryAcquire(5, TimeUnit.SECONDS);
			}
		});
		final ShadowLooper looper = shadowOf(Looper.getMainLooper());
		timer.start();
		// 999 ms of looper time is just short of the 1000 ms delay, so there is no tick yet; the
		// next 1 ms triggers it.
		looper.idleFor(Duration.ofMillis(999));
		assertEquals(0, ticks.get());
		looper.idleFor(Duration.ofMillis(1));
		waitUntil(() -> ticks.get() == 1);
		// While a tick runs, no other starts however long the delay passes.
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals(1, ticks.get());
		// Ending the first tick lets the next delay begin; the looper is advanced in 100 ms steps
		// until the second tick fires.
		finishTick.release();
		waitUntil(() -> {
			looper.idleFor(Duration.ofMillis(100));
			return ticks.get() == 2;
		});

		// Paused and resumed while a tick runs: still one tick at a time.
		timer.stop();
		// A restart while a tick is still blocked must not start a second, concurrent tick.
		timer.start();
		finishTick.release();
		waitUntil(() -> {
			looper.idleFor(Duration.ofMillis(100));
			return ticks.get() == 3;
		});
		looper.idleFor(Duration.ofSeconds(10));
		Thread.sleep(200); // time for a wrongly started tick to count
		assertEquals(3, ticks.get());

		// After stop, releasing the blocked tick and advancing ten seconds must add no tick.
		timer.stop();
		finishTick.release();
		looper.idleFor(Duration.ofSeconds(10));
		assertEquals(3, ticks.get());
		assertFalse(timer.isStarted());
	}

	private interface Check {
		boolean holds();
	}

	/**
	 * Unlike the base class's waitFor, this never idles the main looper, so the looper clock moves
	 * only where the test advances it; it fails after five seconds of real time.
	 */
	private static void waitUntil(Check check) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!check.holds()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
