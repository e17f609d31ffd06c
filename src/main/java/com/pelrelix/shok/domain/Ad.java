package com.pelrelix.shok.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An advert shown between list rows: an image, a phone number and a link.
 */
public class Ad implements Serializable {

	private static final long serialVersionUID = 4417930155270214398L;
	@SerializedName("image_url") private String imageUrl;
	private String phone;
	private String url;

	public String getImageUrl() {
		return imageUrl;
	}
	public String getPhone() {
		return phone;
	}
	public String getUrl() {
		return url;
	}
}
