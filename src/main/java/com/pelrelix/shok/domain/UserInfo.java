package com.pelrelix.shok.domain;

import com.pelrelix.shok.util.GeneralUtil;
import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

/**
 * A user as the server sends it. The signed-in user, token included, is kept as JSON in the
 * preferences under "user_login".
 */
public class UserInfo extends BaseDomain {

	private static final long serialVersionUID = 5902188264913702747L;
	private String uid;
	private String token;
	private String nickname;
	@SerializedName("avatar_url") private String avatar;
	/**
	 * Server timestamp (GeneralUtil.ISO_DATE_FORMAT); empty when the account has no end date.
	 */
	private String expiry;
	/**
	 * True for an unpaid account.
	 */
	private boolean free;
	@SerializedName("notification_count") private int notificationCount;
	/**
	 * Null when the user has no ranking.
	 */
	private Integer rank;
	private String location;
	private String email;
	private String phone;
	private String suburb;
	private String state;

	public String getUid() {
		return uid;
	}
	public String getToken() {
		return token;
	}
	public String getNickname() {
		return nickname;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getExpiry() {
		return expiry;
	}
	/**
	 * Expired once the expiry time has passed. An empty expiry never expires.
	 */
	public boolean isExpired() {
		if(TextUtils.isEmpty(expiry))
			return false;
		return GeneralUtil.stringToDateTime(expiry, GeneralUtil.ISO_DATE_FORMAT).isBeforeNow();
	}
	public boolean isFree() {
		return free;
	}
	public int getNotificationCount() {
		return notificationCount;
	}
	public Integer getRank() {
		return rank;
	}
	/**
	 * "Rank #n", or "" when there is no ranking.
	 */
	public String getFormattedRank() {
		return (rank == null)? "" : "Rank #" + rank;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getSuburb() {
		return suburb;
	}
	public String getState() {
		return state;
	}
	/**
	 * The nickname, which the tag and search autocompletes put into the text box.
	 */
	@Override
	public String toString() {
		return nickname;
	}
}
