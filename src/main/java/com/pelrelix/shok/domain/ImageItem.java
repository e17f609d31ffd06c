package com.pelrelix.shok.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One photo of a Hall of Fame group or a tournament. commentId names the wall post it came from,
 * if any.
 */
public class ImageItem implements Serializable {

	private static final long serialVersionUID = -5210384426611977304L;
	@SerializedName("thumb_url") private String thumbUrl;
	@SerializedName("photo_url") private String photoUrl;
	@SerializedName("comment_id") private String commentId;

	public String getThumbUrl() {
		return thumbUrl;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public String getCommentId() {
		return commentId;
	}
}
