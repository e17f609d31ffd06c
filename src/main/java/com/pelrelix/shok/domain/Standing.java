/*
 * One row of a category's standings, filled by Gson from keys such as user_nickname,
 * user_avatar_url and last_position. Absent int keys leave position and lastPosition at 0. A row
 * may carry an Ad instead, and isAd tells the two kinds apart.
 */
package com.pelrelix.shok.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Standing implements Serializable {

	private static final long serialVersionUID = -646835714870860235L;
	private int position;
	@SerializedName("last_position") private int lastPosition;
	@SerializedName("user_nickname") private String userNickname;
	@SerializedName("user_avatar_url") private String avatar;
	@SerializedName("user_id") private String userId;
	@SerializedName("comment_id") private String commentId;
	private Ad ad;
	
	public int getPosition() {
		return position;
	}
	public int getLastPosition() {
		return lastPosition;
	}
	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
	}
	public String getUserNickname() {
		return userNickname;
	}
	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Ad getAd() {
		return ad;
	}
	public void setAd(Ad ad) {
		this.ad = ad;
	}
	/**
	 * Depends only on whether an ad object is attached; the position and user fields are not
	 * consulted, so a row with both set still counts as an ad.
	 */
	public boolean isAd() {
		return getAd() != null;
	}
	
	public String getCommentId() {
		return commentId;
	}
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
	
	
}
