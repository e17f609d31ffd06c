package com.pelrelix.shok.domain;

import com.pelrelix.shok.util.GeneralUtil;
import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Hall of Fame group: a name, its date and its photos. createAt is also the paging cursor.
 */
public class GalleryItem implements Serializable {

	private static final long serialVersionUID = -3857014462310557412L;
	@SerializedName("group_name") private String groupName;
	@SerializedName("created_at") private String createAt;
	private ArrayList<ImageItem> images;
	/**
	 * No SerializedName here, so Gson reads the JSON key "ad".
	 */
	private Ad ad;

	public String getGroupName() {
		return groupName;
	}
	public String getCreateAt() {
		return createAt;
	}
	/**
	 * createAt as a short local day and month (GeneralUtil.SHORT_DATE). An empty value gives "",
	 * and a value that does not parse is returned as it is.
	 */
	public String getFormattedCreateAt() {
		if(TextUtils.isEmpty(createAt))
			return "";
		try {
			return GeneralUtil.stringToDateTime(createAt, GeneralUtil.ISO_DATE_FORMAT).toString(GeneralUtil.SHORT_DATE);
		} catch (IllegalArgumentException e) {
			return createAt;
		}
	}
	public ArrayList<ImageItem> getImages() {
		// Lazily creates an empty list so callers never get null.
		if(images == null)
			images = new ArrayList<ImageItem>();
		return images;
	}
	public Ad getAd() {
		return ad;
	}
	/**
	 * True whenever an Ad is attached.
	 */
	public boolean isAd() {
		return getAd() != null;
	}
}
