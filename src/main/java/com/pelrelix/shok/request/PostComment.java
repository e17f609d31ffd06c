package com.pelrelix.shok.request;

import android.content.Context;
import android.text.TextUtils;

import com.pelrelix.shok.domain.Wall;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

public class PostComment extends BasePostRequest<Wall> {

	private String photoPath;

	public PostComment(Context context, String token, String message, String parentId, String photoPath, String taggedIds) {
		super(Wall.class, "wall.json");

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

			request.part("photo", "photo.jpg", "image/jpeg", new File(photoPath));
			result = request.body();
		}
		request.disconnect();

		return new Gson().fromJson(result, Wall.class);
	}
}
