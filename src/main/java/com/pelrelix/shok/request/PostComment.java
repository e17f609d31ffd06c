package com.pelrelix.shok.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.util.BitmapHelper;
import com.pelrelix.utility.FileUtil;
import com.pelrelix.utility.Utilities;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

public class PostComment extends BasePostRequest<Wall> {

	private static final int MAX_WIDTH = 1280;

	private Context context;
	private String photoPath;

	public PostComment(Context context, String token, String message, String parentId, String photoPath, String taggedIds) {
		super(Wall.class, "wall.json");

		this.context = context;
		this.photoPath = photoPath;

		// A photo comment may have no text, so an empty message is still sent.
		addParamAllowEmpty("message", message);
		addParam("comment_parent_id", parentId);
		addParam("token", token);
		addParam("friend_tag_ids", taggedIds);
	}

	@Override
	Wall doRequest() throws Exception {
		String result;
		if (TextUtils.isEmpty(photoPath)) {
			result = request.form(params).body();
		} else {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				request.part(entry.getKey(), entry.getValue());
			}

			// As in UploadService, photos wider than 1280 px are sent as a scaled-down copy.
			File photo = new File(photoPath);
			File copy = null;
			int[] size = FileUtil.getImageSize(photoPath);
			if (size[0] > MAX_WIDTH) {
				int height = (int) ((float) size[1] * MAX_WIDTH / size[0]);
				Bitmap bmp = BitmapHelper.getResizedBitmap(photoPath, MAX_WIDTH, height);
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, MAX_WIDTH, height, false);
				copy = new File(context.getCacheDir(), Utilities.generateUniqueStringFromDate("yyyyMMdd_HHmmss_SSS"));
				FileUtil.saveBitmap(scaled, copy.getAbsolutePath());
				photo = copy;
			}

			request.part("photo", "photo.jpg", "image/jpeg", photo);
			result = request.body();

			if (copy != null) {
				copy.delete();
			}
		}
		request.disconnect();

		return new Gson().fromJson(result, Wall.class);
	}
}
