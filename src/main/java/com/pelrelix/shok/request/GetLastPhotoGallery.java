/*
 * Reads the newest image from the device's external MediaStore, not the network, and maps its
 * path, modified time, bucket name and coordinates into one CameraRollItem.
 */
package com.pelrelix.shok.request;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;

import com.pelrelix.shok.domain.CameraRollItem;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

public class GetLastPhotoGallery extends SpringAndroidSpiceRequest<CameraRollItem> {
	private Context context;

	public GetLastPhotoGallery(Context context) {
		super(CameraRollItem.class);

		this.context = context;
	}

	@Override
	public CameraRollItem loadDataFromNetwork() throws Exception {
		CameraRollItem result = null;
		String[] projection = { Media._ID, Media.BUCKET_DISPLAY_NAME, ImageColumns.DATE_TAKEN, Media.DATA,
				Images.Media.LATITUDE, MediaStore.Images.Media.DATE_MODIFIED, Images.Media.LONGITUDE };
		Uri images = Media.EXTERNAL_CONTENT_URI;
		// Sorting by DATE_MODIFIED descending puts the most recently modified image in the first
		// row, which is the only one read.
		Cursor cursor = context.getContentResolver().query(images, projection, "", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

		// With no rows the method returns null instead of an item.
		if (cursor.moveToFirst()) {
			// Column indexes are looked up by name, so they stay right if the projection order
			// changes.
			int bucketColumn = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
			int pathColumn = cursor.getColumnIndex(Media.DATA);
			int latColumn = cursor.getColumnIndex(Images.Media.LATITUDE);
			int longColumn = cursor.getColumnIndex(Images.Media.LONGITUDE);
			String bucket = cursor.getString(bucketColumn);
			long date = cursor.getLong(dateColumn) * 1000; // DATE_MODIFIED is in seconds
			// Latitude and longitude are read as text, so the item keeps them as strings.
			String latitude = cursor.getString(latColumn);
			String longtitude = cursor.getString(longColumn);
			String path = cursor.getString(pathColumn);
			result = new CameraRollItem();
			result.setImagePath(path);
			result.setDate(date);
			result.setLat(latitude);
			result.setLng(longtitude);
			result.setName(bucket);
		}
		// Closes the cursor whether or not a row was found.
		cursor.close();
		return result;
	}

}
