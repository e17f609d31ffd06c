/*
 * Drains two local database queues, wall posts and classified listings, by posting each row to the
 * server API and deleting the row once the server replies without an error. doWakefulWork handles
 * the wall queue first and then the classified queue. After each pass, a queue method re-reads its
 * table; while rows remain and its retry counter is below RETRY_COUNT, it sleeps RETRY_TIME ms and
 * calls itself again. Each successful upload posts an event on the default EventBus. A row is sent
 * as a plain form post, or as multipart when it has a local photo path; wall comment photos wider
 * than 1280 px are first scaled into a temporary cache file.
 */
package com.pelrelix.shok;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelrelix.shok.db.DatabaseHelper;
import com.pelrelix.shok.domain.BaseDomain;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.event.UploadClassifieldsCompleted;
import com.pelrelix.shok.event.UploadWallCompleted;
import com.pelrelix.shok.util.BitmapHelper;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.utility.FileUtil;
import com.pelrelix.utility.HttpRequest;
import com.pelrelix.utility.Utilities;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.temp.Ln;

public class UploadService extends
		WakefulIntentService<DatabaseHelper> {

	/**
	 * Number of extra passes made over the wall queue by this instance; it is reset to zero in
	 * onDestroy.
	 */
	private int wallRetryCount;

	/**
	 * Number of extra passes made over the classified queue, counted apart from the wall queue so
	 * each queue has its own budget.
	 */
	private int classifieldRetryCount;

	/**
	 * Retries allowed per queue, so with the first pass a queue gets at most 11 passes in one run.
	 */
	private static final int RETRY_COUNT = 10;

	/**
	 * Milliseconds passed to Thread.sleep before each retry; ten retries add at least 50 seconds
	 * to a run.
	 */
	private static final int RETRY_TIME = 5000;

	/**
	 * Connect timeout in milliseconds given to HttpRequest.connectTimeout; it bounds only opening
	 * the connection, not reading the reply.
	 */
	private static final int TIMEOUT = 1000;

	public UploadService() {
		// The simple class name becomes the worker name, and DatabaseHelper.class is passed to the
		// base class, whose getHelper() supplies the DAOs used below.
		super(UploadService.class.getSimpleName(), DatabaseHelper.class);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * 
	 * @param intent
	 *            the intent of service
	 */
	@Override
	protected void doWakefulWork(Intent intent) {
		// Per-row failures are caught inside each queue method, so anything reaching the catch
		// below comes from a query, a sleep or the retry itself; if doUploadWall throws, the
		// classified queue is skipped for this run.
		try {
			doUploadWall();
			doUploadClassifield();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The counters are cleared only when the service is destroyed, so a later start gets a
		// fresh budget of RETRY_COUNT retries per queue.
		wallRetryCount = 0;
		classifieldRetryCount = 0;
	}

	public static void kickOffUpload(Context context) {
		// Starts one wakeful run; it uploads whatever rows the wall and classifieds tables hold
		// when the run begins.
		sendWakefulWork(context, UploadService.class);
	}

	private void doUploadWall() throws Exception {
		// When offline the method returns before reading the table, and no retry is scheduled.
		if (!GeneralUtil.isOnline(this)) {
			Ln.i("no network");
			return;
		}
		List<Wall> walls = getHelper().getWallDao().queryForAll();
		if (walls == null || walls.size() == 0) {
			return;
		}
		// Each row has its own try, so a failed upload leaves that row in the table and the loop
		// moves on to the next one.
		for (Wall item : walls) {
			try {
				// A catch row counts as sent when postCatch returns true; a comment row counts as
				// sent when the parsed reply is non-null with no error, and its event carries the
				// server's Wall. Only a sent row is deleted.
				if (item.isCatch()) {
					if (postCatch(item)) {
						Ln.d("upload catch completed");
						getHelper().getWallDao().deleteById(item.getId());
						EventBus.getDefault().post(new UploadWallCompleted());
					}
				} else {
					Wall wall = postComment(item.getToken(), item.getMessage(), item.getParentId(), item.getLocalUrl(), item.getTaggedUsers());

					if (wall != null && wall.getError() == null) {
						Ln.d("upload comment completed");
						getHelper().getWallDao().deleteById(item.getId());
						EventBus.getDefault().post(new UploadWallCompleted().setWall(wall));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The retry decision re-reads the table instead of counting failures, so rows added during
		// a pass also cause a retry. Example: if one row fails every time, passes repeat until
		// wallRetryCount reaches 10, which makes 11 passes with a 5 second sleep before each
		// retry.
		List<Wall> rawData = getHelper().getWallDao().queryForAll();
		if (rawData != null && rawData.size() > 0 && wallRetryCount < RETRY_COUNT) {
			Ln.d("should retry upload wall");
			wallRetryCount++;
			Thread.sleep(RETRY_TIME);
			System.gc();
			doUploadWall();
		}
	}

	/**
	 * Follows the same pass-and-retry pattern as doUploadWall, using classifieldRetryCount as its
	 * own counter.
	 */
	private void doUploadClassifield() throws Exception {
		if (!GeneralUtil.isOnline(this)) {
			Ln.i("no network");
			return;
		}
		List<Classifields> fields = getHelper().getClassifieldsDao().queryForAll();
		if (fields == null || fields.size() == 0) {
			return;
		}
		for (Classifields item : fields) {
			try {
				if (postClassifield(item)) {
					Ln.d("upload classifields completed");
					// Here the event is posted before the row is deleted, the reverse of the wall
					// queue's order.
					EventBus.getDefault().post(new UploadClassifieldsCompleted());
					getHelper().getClassifieldsDao().deleteById(item.getId());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		List<Classifields> rawData = getHelper().getClassifieldsDao().queryForAll();
		if (rawData != null && rawData.size() > 0 && classifieldRetryCount < RETRY_COUNT) {
			Ln.i("should retry upload classifields");
			classifieldRetryCount++;
			Thread.sleep(RETRY_TIME);
			System.gc();
			doUploadClassifield();
		}
	}

	/**
	 * Drops the pair when the key or the value is null or empty, so blank fields are left out of
	 * the request entirely.
	 */
	private static void addParam(Map<String, String> params, String key, String data) {
		if ((!TextUtils.isEmpty(key)) && (!TextUtils.isEmpty(data))) {
			params.put(key, data);
		}
	}

	/**
	 * Drops only null keys or values, so an empty string is still sent as a field.
	 */
	private static void addParamAllowEmpty(Map<String, String> params, String key, String data) {
		if ((key != null) && (data != null)) {
			params.put(key, data);
		}
	}

	/**
	 * Returns true only when online and the reply parses to a BaseDomain whose error is null; Gson
	 * gives null for an empty reply, which counts as a failure.
	 */
	private boolean postCatch(Wall wall) {
		boolean completed = false;
		if (!GeneralUtil.isOnline(this)) {
			Ln.i("no network while posting catch");
		} else {
			String url = GeneralUtil.getApiUrl() + "catch.json";
			HttpRequest httpRequest = HttpRequest.post(url);
			httpRequest.connectTimeout(TIMEOUT);
			Map<String, String> post = new HashMap<>();
			addParam(post, "token", wall.getToken());
			addParam(post, "length", wall.getLength());
			addParam(post, "fish", wall.getFish());
			String responseText = "";
			String photo = wall.getLocalUrl();
			// With no photo path the fields go as a URL-encoded form; otherwise each field becomes
			// a multipart part, followed by the file under the name photo.
			if (photo == null) {
				responseText = httpRequest.form(post).body();
			} else {
				httpRequest.header("Content-Type", "multipart/form-data; boundary=0xKhTmLbOuNdArY");
				httpRequest.contentType("image/png image/jpg image/jpeg image/gif");
				for (Map.Entry<String, String> entry : post.entrySet()) {
					httpRequest.part(entry.getKey(), entry.getValue());
				}
				File file = new File(photo);
				httpRequest.part("photo", "photo.jpg", "image/jpeg", file);
				responseText = httpRequest.body();
			}
			// body() has already read the whole reply, so the connection can be released before
			// parsing.
			httpRequest.disconnect();

			Gson gson = new Gson();
			BaseDomain result = gson.fromJson(responseText, BaseDomain.class);
			if (result != null && result.getError() == null) {
				completed = true;
			}
		}
		return completed;
	}

	private boolean postClassifield(Classifields item) throws Exception {
		boolean completed = false;
		if (!GeneralUtil.isOnline(this)) {
			Ln.i("no network while posting classifield");
		} else {
			String url = GeneralUtil.getApiUrl() + "classifieds.json";
			HttpRequest httpRequest = HttpRequest.post(url);
			httpRequest.connectTimeout(TIMEOUT);
			Map<String, String> post = new HashMap<String, String>();
			addParam(post, "message", item.getMessage());
			// String.valueOf never returns an empty string, so price, ono and premium_listing
			// always pass addParam's check and are always sent.
			addParam(post, "price", String.valueOf(item.getPrice()));
			addParam(post, "ono", String.valueOf(item.isOno()));
			addParam(post, "location", item.getLocation());
			addParam(post, "phone", item.getPhone());
			addParam(post, "email", item.getEmail());
			addParam(post, "lng", item.getLng());
			addParam(post, "lat", item.getLat());
			addParam(post, "premium_listing", String.valueOf(item.isPremiumListing()));
			addParam(post, "token", item.getToken());
			String responseText = "";
			String photo = item.getLocalUrl();
			if (photo == null) {
				responseText = httpRequest.form(post).body();
			} else {
				httpRequest.header("Content-Type", "multipart/form-data; boundary=0xKhTmLbOuNdArY");
				httpRequest.contentType("image/png image/jpg image/jpeg image/gif");
				for (Map.Entry<String, String> entry : post.entrySet()) {
					httpRequest.part(entry.getKey(), entry.getValue());
				}
				File file = new File(photo);
				// The classified photo part is named photo_url, while catch and comment uploads
				// name theirs photo.
				httpRequest.part("photo_url", "photo.jpg", "image/jpeg", file);
				responseText = httpRequest.body();
			}
			httpRequest.disconnect();
			Gson gson = new Gson();
			BaseDomain result = gson.fromJson(responseText, BaseDomain.class);
			if (result != null && result.getError() == null) {
				completed = true;
			}
		}
		return completed;
	}

	/**
	 * Returns the Wall parsed from the response, or null when offline or when the body parses to
	 * nothing. The wall queue treats null or an error reply as a failed upload.
	 */
	private Wall postComment(String token, String message, String parentId, String photo, String taggedUser) throws Exception {
		Wall wall = null;
		if (!GeneralUtil.isOnline(this)) {
			System.out.println("no network while posting comment");
		} else {
			String url = GeneralUtil.getApiUrl() + "wall.json";
			HttpRequest httpRequest = HttpRequest.post(url);
			httpRequest.connectTimeout(TIMEOUT);
			Map<String, String> post = new HashMap<>();
			// Message uses the variant that keeps empty strings, so a comment with an empty text
			// still sends the message field.
			addParamAllowEmpty(post, "message", message);
			addParam(post, "comment_parent_id", parentId);
			addParam(post, "token", token);
			if (!TextUtils.isEmpty(taggedUser)) {
				addParam(post, "friend_tag_ids", taggedUser);
			}
			String responseText = "";
			if (photo == null) {
				responseText = httpRequest.form(post).body();
			} else {
				httpRequest.header("Content-Type", "multipart/form-data; boundary=0xKhTmLbOuNdArY");
				httpRequest.contentType("image/png image/jpg image/jpeg image/gif");
				for (Map.Entry<String, String> entry : post.entrySet()) {
					httpRequest.part(entry.getKey(), entry.getValue());
				}
				// Index 0 is read as width and index 1 as height. Example: a 4000x3000 photo gives
				// scale 3.125 and a target height of 3000 / 3.125 = 960, so it is resized to
				// 1280x960.
				int[] originalSize = FileUtil.getImageSize(photo);
				int default_width = 1280;
				if (originalSize[0] > default_width) {

					float scale = (float) originalSize[0] / (float) default_width;
					int default_height = (int) ((float) originalSize[1] / scale);
					// The scaled copy goes to a cache file named from the current timestamp down
					// to milliseconds.
					File copyFile = new File(getCacheDir(), Utilities.generateUniqueStringFromDate("yyyyMMdd_HHmmss_SSS"));
					boolean hasError = false;
					try {
						Bitmap bmp = BitmapHelper.getResizedBitmap(photo, default_width, default_height);
						Ln.i("size: " + bmp.getWidth() + " , " + bmp.getHeight());
						// If the decoded bitmap is still larger than the target in either
						// dimension, it is scaled exactly to the target size, without filtering,
						// before being saved.
						if (bmp.getWidth() > default_width || bmp.getHeight() > default_height) {
							Ln.d("still larger than expect, should resize again");
							Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, default_width, default_height, false);
							Ln.i("size: " + resizedBitmap.getWidth() + " , " + resizedBitmap.getHeight());
							bmp.recycle();
							FileUtil.saveBitmap(resizedBitmap, copyFile.getAbsolutePath());
							resizedBitmap.recycle();

						} else {
							FileUtil.saveBitmap(bmp, copyFile.getAbsolutePath());
							bmp.recycle();
							bmp = null;
						}
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						hasError = true;
						System.gc();
					} catch (Exception e) {
						hasError = true;
						e.printStackTrace();
					}

					try {
						// The copy is sent only if it was written without error; otherwise the
						// original file is used.
						if (copyFile.exists() && !hasError) {
							httpRequest.part("photo", "photo.jpg", "image/jpeg", copyFile);
							responseText = httpRequest.body();
						} else {
							File file = new File(photo);
							httpRequest.part("photo", "photo.jpg", "image/jpeg", file);
							responseText = httpRequest.body();
						}
					} finally {
						// Only the temporary copy in the cache directory is deleted, whether or not
						// it was sent; the user's original photo is left in place.
						copyFile.delete();
					}

				} else {
					// Photos 1280 px wide or narrower are sent unchanged.
					File file = new File(photo);
					httpRequest.part("photo", "photo.jpg", "image/jpeg", file);
					responseText = httpRequest.body();
				}
			}
			httpRequest.disconnect();
			Gson gson = new Gson();
			// The reply is parsed straight into a Wall, and doUploadWall checks its error field to
			// decide whether to delete the row.
			wall = gson.fromJson(responseText, Wall.class);
		}
		return wall;
	}
}
