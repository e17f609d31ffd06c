/*
 * Robolectric tests of photos and catches: single-shot camera capture, the camera roll grouped
 * under day headers, a recycled header while a place lookup runs, a paid user's catch reaching the
 * server and its standings, and the catch form's checks. MediaProvider replaces the media store
 * with in-memory image rows and keeps each cursor it returns, so tests can check that the screens
 * close them. jpeg writes small real JPEG files to the cache directory for those rows and for the
 * catch form. ReefBayGeocoder replaces reverse geocoding with one fixed place for the header test.
 */
package com.pelrelix.shok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrelix.shok.adapter.CameraRollAdapter;
import com.pelrelix.shok.domain.CameraRollItem;
import com.pelrelix.shok.domain.Category;
import com.pelrelix.shok.domain.Tournament;
import com.pelrelix.shok.request.GetTournamentAndStanding;
import com.pelrelix.shok.request.GetWall;

import org.junit.Test;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class CatchTest extends ShokTestBase {

	/** The device's media store as MediaStore shows it: image rows with its columns, newest first. */
	public static class MediaProvider extends QueryOnlyProvider {
		/**
		 * Rows are kept as column-name to value maps so any projection can be served.
		 */
		final List<Map<String, Object>> images = new ArrayList<Map<String, Object>>();
		final List<Cursor> cursors = new ArrayList<Cursor>();

		void add(String bucket, File file, LocalDateTime modifiedUtc) {
			Map<String, Object> row = new HashMap<String, Object>();
			// Ids count up from 1 in the order rows are added.
			row.put(MediaStore.Images.Media._ID, images.size() + 1);
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
			row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			// DATE_MODIFIED is in epoch seconds and DATE_TAKEN in milliseconds, both from the same
			// UTC time; 12:00 on 15 Mar 2021 gives 1615809600 and 1615809600000.
			row.put(MediaStore.Images.Media.DATE_MODIFIED, modifiedUtc.toEpochSecond(ZoneOffset.UTC));
			row.put(MediaStore.Images.Media.DATE_TAKEN, modifiedUtc.toEpochSecond(ZoneOffset.UTC) * 1000);
			images.add(row);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Every row is returned whatever the selection or sort order, in the order added; a
			// column not held comes back null.
			for (Map<String, Object> row : images) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			// Each cursor is kept so a test can check later whether the screen closed it.
			cursors.add(cursor);
			return cursor;
		}
	}

	private File jpeg(String name) throws Exception {
		File file = new File(app.getCacheDir(), name);
		// A black 64 by 48 RGB image written by ImageIO, so the file decodes as a real JPEG.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	@Test
	public void singleShotCaptureReturnsTheSavedJpeg() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs(); // every device has it
		// Registered under MediaStore.AUTHORITY so the screen's media queries reach it; it holds
		// no rows here.
		final MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		CameraTakingActivity camera = start(CameraTakingActivity.class,
				new Intent(app, CameraTakingActivity.class).putExtra("single_shot", true));
		camera.findViewById(R.id.imgCapture).performClick();
		// Capture and saving finish after the click returns, so the test waits for the screen to
		// close.
		waitFor(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		File photo = new File(shadowOf(camera).getResultIntent().getStringExtra("imagePath"));
		assertEquals(dcim.getAbsolutePath(), photo.getParent());
		// An eight-digit date and a six-digit time, such as Photo_20210315_120000.jpg.
		assertTrue(photo.getName(), photo.getName().matches("Photo_\\d{8}_\\d{6}\\.jpg"));
		BufferedImage image = ImageIO.read(photo);
		// The saved image must be no larger than 1280 by 960.
		assertTrue(image.getWidth() > 0 && image.getWidth() <= 1280 && image.getHeight() <= 960);
		try (FileInputStream in = new FileInputStream(photo)) {
			// The first two bytes are read big-endian, so 0xFF then 0xD8 give 0xFFD8, the JPEG
			// start marker.
			assertEquals(0xFFD8, in.read() << 8 | in.read());
		}
		// The screen's look for the latest gallery photo leaves no cursor open.
		waitFor(() -> media.cursors.size() == 1 && media.cursors.get(0).isClosed());
	}

	@Test
	public void cameraRollShowsMediaImagesUnderTheirDayAndReturnsThePickedPath() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		File newest = jpeg("reef.jpg");
		// Rows are added newest first; two share a bucket and a day, the third differs in both.
		media.add("Camera", newest, LocalDateTime.of(2021, 3, 15, 12, 0));
		media.add("Camera", jpeg("jetty.jpg"), LocalDateTime.of(2021, 3, 15, 9, 0));
		media.add("Download", jpeg("boat.jpg"), LocalDateTime.of(2020, 7, 4, 12, 0));

		// In single mode a tap on an image returns its path and closes the roll.
		final CameraRollActivity roll = start(CameraRollActivity.class,
				new Intent(app, CameraRollActivity.class).putExtra("single_mode", true));
		final StickyGridHeadersGridView grid = (StickyGridHeadersGridView) roll.findViewById(R.id.gridCameraRoll);
		waitFor(() -> grid.getAdapter() != null);
		// Header views are drawn by the grid; each header row's cell holds its header.
		String headers = "";
		View firstImage = null;
		for (int i = 0; i < grid.getChildCount(); i++) {
			View header = grid.getHeaderAt(i);
			headers += header == null ? "" : texts(header);
			// Child i shows adapter position getFirstVisiblePosition() + i; the first child
			// holding a CameraRollItem is the first image cell.
			Object item = grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
			firstImage = firstImage == null && item instanceof CameraRollItem ? grid.getChildAt(i) : firstImage;
		}
		// Each header prints its bucket, then its day; the two Camera photos share one header, so
		// three photos give two headers.
		assertEquals("Camera\n15 Mar\nDownload\n04 Jul\n", headers);
		assertTrue(media.cursors.get(0).isClosed());

		// The first image cell is the newest photo, reef.jpg.
		grid.performItemClick(firstImage, grid.getPositionForView(firstImage), 0);
		assertTrue(roll.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(roll).getResultCode());
		assertEquals(newest.getAbsolutePath(), shadowOf(roll).getResultIntent().getStringExtra("image_path"));
	}

	/** The device's geocoder, which names every position Reef Bay. */
	@Implements(Geocoder.class)
	public static class ReefBayGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address place = new Address(Locale.US);
			place.setLocality("Reef Bay");
			return Collections.singletonList(place);
		}
	}

	/** A header view recycled for a day without a position shows no place, also while a lookup runs. */
	@Test
	@Config(shadows = ReefBayGeocoder.class)
	public void recycledCameraRollHeaderShowsOnlyItsOwnPlace() throws Exception {
		CameraRollItem reef = new CameraRollItem();
		reef.setName("Camera");
		// Only the first item has a position; the second has none, so its header must show no
		// place.
		reef.setLat("-34.05");
		reef.setLng("151.15");
		CameraRollItem boat = new CameraRollItem();
		boat.setName("Download");
		final CameraRollAdapter adapter = new CameraRollAdapter(app, Arrays.asList(reef, boat));
		View header = adapter.getHeaderView(0, null, null);
		TextView place = (TextView) header.findViewById(R.id.tvCameraRollLocation);
		// The header made for item 0 starts a lookup and is then reused at once for item 1, before
		// that lookup can end.
		adapter.getHeaderView(1, header, null);
		// A fresh header for item 0 is polled until the lookup has shown the place; the reused
		// view must still be blank, so the late result did not land in it.
		waitFor(() -> texts(adapter.getHeaderView(0, null, null)).contains("Reef Bay\n"));
		assertEquals("", place.getText().toString());
		adapter.getHeaderView(0, header, null);
		// Binding back to 0 and straight on to 1 must clear the place again, though 0's place is
		// now known.
		adapter.getHeaderView(1, header, null);
		assertEquals("", place.getText().toString());
	}

	/** A paid angler's catch, entered on the catch form, reaches the server and its category standings. */
	@Test
	public void paidUsersCatchIsUploadedAndRanksInItsCategory() throws Exception {
		signIn("ann@shok.test", "ann12345");
		UploadCatchActivity form = start(UploadCatchActivity.class,
				new Intent(app, UploadCatchActivity.class).putExtra("image_path", jpeg("flathead.jpg").getAbsolutePath()));
		final Spinner fish = (Spinner) form.findViewById(R.id.spinFishType);
		// The fish list loads after the screen starts, so the test waits for the spinner to have
		// items.
		waitFor(() -> fish.getAdapter() != null && fish.getAdapter().getCount() > 0);
		// If Flathead appears more than once, the last one is selected.
		for (int i = 0; i < fish.getAdapter().getCount(); i++) {
			if ("Flathead".equals(fish.getAdapter().getItem(i))) {
				fish.setSelection(i);
			}
		}
		((EditText) form.findViewById(R.id.txtSize)).setText("45");
		form.getWindow().getDecorView().findViewById(R.id.tvPost).performClick();
		// Posting closes the form at once and hands over to MeActivity; the upload is started
		// later.
		assertTrue(form.isFinishing());

		Intent me = shadowOf(form).getNextStartedActivity();
		assertEquals(MeActivity.class.getName(), me.getComponent().getClassName());
		// Turning the device rebuilds the profile screen; the catch is still entered once.
		final ActivityController<MeActivity> profile = Robolectric.buildActivity(MeActivity.class, me).setup();
		waitFor(() -> ((ViewPager) profile.get().findViewById(R.id.viewpager)).getAdapter() != null);
		// recreate rebuilds the profile screen as a device rotation would; the adapter is awaited
		// before and after so both instances have finished starting.
		profile.recreate();
		waitFor(() -> ((ViewPager) profile.get().findViewById(R.id.viewpager)).getAdapter() != null);
		final Intent[] upload = new Intent[1];
		// Started services are drained until the UploadService start appears; later services do
		// not overwrite it, and the array lets the lambda keep it.
		waitFor(() -> {
			Intent service = shadowOf(app).getNextStartedService();
			upload[0] = service != null && service.getComponent().getClassName().equals(UploadService.class.getName())
					? service : upload[0];
			return upload[0] != null;
		});
		// The upload is handled on this thread, so the catch is on the server before the search.
		Robolectric.buildIntentService(UploadService.class, upload[0]).create().handleIntent();
		// One match for the catch text, made from size 45 and the fish name, shows the catch went
		// up once despite the recreate.
		assertEquals(1, new GetWall(null, "caught a 45 cm Flathead", null, null, null).loadDataFromNetwork().size());

		Category flathead = null;
		for (Tournament tournament : new GetTournamentAndStanding().loadDataFromNetwork()) {
			for (Category category : tournament.getCategory()) {
				// Searches every tournament; the last Flathead category wins, and none leaves the
				// extra null.
				flathead = "Flathead".equals(category.getName()) ? category : flathead;
			}
		}
		StandingActivity standing = start(StandingActivity.class,
				new Intent(app, StandingActivity.class).putExtra("category", flathead));
		final ListView list = ((PullToRefreshListView) standing.findViewById(R.id.lvStanding)).getRefreshableView();
		// Standings load from the server after the screen starts, so the test waits for a known
		// entry.
		waitFor(() -> texts(list).contains("Dan"));
		String rows = texts(list);
		// Rows read rank then name, each on its own line; the new catch must rank first, ahead of
		// the other entry.
		assertTrue(rows, rows.startsWith("1.\nAnn\n") && rows.contains("2.\nDan\n"));
	}

	@Test
	public void catchFormAsksForSizeThenFish() throws Exception {
		signIn("ann@shok.test", "ann12345");
		// Offline with no fish list cached, the fish spinner stays empty.
		System.setProperty("shok.api_url", server.baseUrl() + "offline/");
		UploadCatchActivity form = start(UploadCatchActivity.class,
				new Intent(app, UploadCatchActivity.class).putExtra("image_path", jpeg("fish.jpg").getAbsolutePath()));
		form.getWindow().getDecorView().findViewById(R.id.tvPost).performClick();
		idle();
		// With the size empty, the dialog names Size as required; the size check comes before the
		// fish check.
		assertTrue(dialogText().startsWith(app.getString(R.string.msg_input_require) + "Size\n"));

		((EditText) form.findViewById(R.id.txtSize)).setText("45");
		form.getWindow().getDecorView().findViewById(R.id.tvPost).performClick();
		idle();
		// Once a size is given, the missing fish type is reported next.
		assertTrue(dialogText().startsWith(app.getString(R.string.msg_missing_fish_type) + "\n"));
		assertFalse(form.isFinishing());
		// A failed check leaves the form open and starts nothing.
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}
