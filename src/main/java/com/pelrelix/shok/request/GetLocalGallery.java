/*
 * Lists every image in the device's external MediaStore, newest modification first, turning each
 * row into a CameraRollItem with its path, modified time in milliseconds, bucket name and
 * coordinates; it reads only the local content resolver.
 */
package com.pelrelix.shok.request;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.pelrelix.shok.domain.CameraRollItem;
import com.pelrelix.shok.parsedata.CameraRollItemList;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class GetLocalGallery extends SpringAndroidSpiceRequest<CameraRollItemList> {
	private Context context;

	public GetLocalGallery(Context context) {
		super(CameraRollItemList.class);

		this.context = context;
	}

	@Override
	public CameraRollItemList loadDataFromNetwork() throws Exception {
		CameraRollItemList result = new CameraRollItemList();
		String[] projection = { Media._ID, Media.BUCKET_DISPLAY_NAME, ImageColumns.DATE_TAKEN, Media.DATA, Images.Media.LATITUDE,
				MediaStore.Images.Media.DATE_MODIFIED, Images.Media.LONGITUDE };
		Uri images = Media.EXTERNAL_CONTENT_URI;
		// DATE_MODIFIED descending gives the list its order, so index 0 is the most recently
		// modified image.
		Cursor cursor = context.getContentResolver().query(images, projection, "", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

		Log.i("ListingImages", " query count=" + cursor.getCount());

		// No rows leave the list empty rather than null.
		if (cursor.moveToFirst()) {
			// Column indexes are looked up once before the loop, as they are the same for every
			// row.
			int bucketColumn = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
			int pathColumn = cursor.getColumnIndex(Media.DATA);
			int latColumn = cursor.getColumnIndex(Images.Media.LATITUDE);
			int longColumn = cursor.getColumnIndex(Images.Media.LONGITUDE);

			do {
				String bucket = cursor.getString(bucketColumn);
				// For example, 1,600,000,000 seconds becomes 1,600,000,000,000 ms; the multiply is
				// done in long, so it does not overflow.
				long date = cursor.getLong(dateColumn) * 1000; // DATE_MODIFIED is in seconds
				String latitude = cursor.getString(latColumn);
				String longtitude = cursor.getString(longColumn);
				String path = cursor.getString(pathColumn);
				CameraRollItem imageitem = new CameraRollItem();
				imageitem.setImagePath(path);
				imageitem.setDate(date);
				imageitem.setLat(latitude);
				imageitem.setLng(longtitude);
				imageitem.setName(bucket);
				result.add(imageitem);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}
}
