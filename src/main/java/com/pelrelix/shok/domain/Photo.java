/*
 * Gson fills it from a reply, mapping photo_url and thumb_url by @SerializedName and uid by its
 * own name. It exposes getters only and is Serializable for extras.
 */
package com.pelrelix.shok.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of photos.json.
 */
public class Photo implements Serializable {

	private static final long serialVersionUID = 2978346541293187742L;
	private String uid;
	@SerializedName("photo_url") private String photoUrl;
	@SerializedName("thumb_url") private String thumbUrl;

	public String getUid() {
		return uid;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public String getThumbUrl() {
		return thumbUrl;
	}
}
