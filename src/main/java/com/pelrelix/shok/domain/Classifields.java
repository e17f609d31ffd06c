package com.pelrelix.shok.domain;

import com.pelrelix.shok.db.ClassifieldsDao;
import com.pelrelix.shok.util.GeneralUtil;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A classified listing from the server, filled by Gson. Listings waiting for upload are stored
 * as rows of the ORMLite table through ClassifieldsDao; only those fields are columns.
 */
@DatabaseTable(tableName = Classifields.TABLE_NAME, daoClass = ClassifieldsDao.class)
public class Classifields implements Serializable {

	private static final long serialVersionUID = 8620476130957288541L;
	public static final String TABLE_NAME = "classifields";

	/**
	 * Local row id, assigned by the database on insert; 0 for listings from the server.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	private String uid;

	@SerializedName("user_id") private String userId;

	@SerializedName("user_nickname") private String userNickname;

	@DatabaseField
	private String location;

	@DatabaseField
	private String message;

	@DatabaseField
	private double price;

	@DatabaseField(columnName = "created_at")
	@SerializedName("created_at") private String createdAt;

	@SerializedName("photo_url") private String photoUrl;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String email;

	/**
	 * Null when the server leaves it out, which counts as not premium.
	 */
	@DatabaseField(columnName = "premium_listing")
	@SerializedName("premium_listing") private Boolean premiumListing;

	@DatabaseField
	private boolean ono;

	@DatabaseField
	private String lat;

	@DatabaseField
	private String lng;

	/**
	 * No SerializedName here, so Gson reads the JSON key "ad".
	 */
	private Ad ad;

	/**
	 * Path of the local photo to upload with a queued listing.
	 */
	@DatabaseField(columnName = "local_url")
	private String localUrl;

	@DatabaseField
	private boolean uploading;

	@DatabaseField
	private String token;

	public int getId() {
		return id;
	}
	public String getUid() {
		return uid;
	}
	public String getUserId() {
		return userId;
	}
	public String getUserNickname() {
		return userNickname;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	/**
	 * The price as GeneralUtil.getPriceString writes it, e.g. "A$1,234.50".
	 */
	public String getPriceString() {
		return GeneralUtil.getPriceString(price);
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Boolean isPremiumListing() {
		return premiumListing;
	}
	public void setPremiumListing(Boolean premiumListing) {
		this.premiumListing = premiumListing;
	}
	public boolean isOno() {
		return ono;
	}
	public void setOno(boolean ono) {
		this.ono = ono;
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
	public Ad getAd() {
		return ad;
	}
	public void setAd(Ad ad) {
		this.ad = ad;
	}
	/**
	 * True whenever an Ad is attached.
	 */
	public boolean isAd() {
		return getAd() != null;
	}
	public String getLocalUrl() {
		return localUrl;
	}
	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}
	public boolean isUploading() {
		return uploading;
	}
	public void setUploading(boolean uploading) {
		this.uploading = uploading;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	@Override
	public boolean equals(Object o) {
		// A stored row (id != 0) equals only the row with the same id, so a queued listing read
		// back from the database matches the one already in a list. Server listings (id 0)
		// compare by uid; without either, only the same object is equal.
		if(o == this)
			return true;
		boolean result = false;
		if(o instanceof Classifields) {
			Classifields other = (Classifields)o;
			if(other.getId() != 0 || getId() != 0) {
				result = other.getId() == getId();
			} else if(other.getUid() != null && getUid() != null) {
				result = other.getUid().equals(getUid());
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Built from the same field equals decides on.
		if(getId() != 0)
			return getId();
		return (getUid() == null)? 17 : getUid().hashCode();
	}
}
