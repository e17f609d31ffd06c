package com.pelrelix.shok.domain;

import android.text.TextUtils;

/**
 * One image of the device gallery. date is in milliseconds; lat and lng are text and may be null.
 * name is the gallery bucket the image belongs to.
 */
public class CameraRollItem {
	private String imagePath;
	private long date;
	private String lat;
	private String lng;
	private String name;

	public String getImagePath() {
		return imagePath;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * True when both coordinates are present.
	 */
	public boolean hasLocation() {
		return !TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng);
	}
}
