package com.pelrelix.shok.domain;

import com.pelrelix.shok.db.WallDao;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A wall post or comment from the server, filled by Gson. Posts and catches waiting for upload
 * are stored as rows of the ORMLite table through WallDao; only those fields are columns.
 */
@DatabaseTable(tableName = Wall.TABLE_NAME, daoClass = WallDao.class)
public class Wall extends BaseDomain {

	private static final long serialVersionUID = -1734092281565493360L;
	public static final String TABLE_NAME = "walls";

	/**
	 * Local row id, assigned by the database on insert; 0 for posts from the server.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	private String uid;

	@SerializedName("user_id") private String userId;

	@DatabaseField
	@SerializedName("user_nickname") private String nickname;

	@DatabaseField
	@SerializedName("user_avatar_url") private String avatar;

	@DatabaseField(columnName = "created_at")
	@SerializedName("created_at") private String createAt;

	@DatabaseField
	private String message;

	@SerializedName("photo_url") private String photoUrl;

	@SerializedName("like_count") private int likeCount;

	private boolean liked;

	@SerializedName("comment_count") private int commentCount;

	/**
	 * Null when the poster has no ranking.
	 */
	private Integer rank;

	/**
	 * No SerializedName here, so Gson reads the JSON key "ad".
	 */
	private Ad ad;

	/**
	 * Path of the local photo to upload with a queued post.
	 */
	@DatabaseField(columnName = "local_url")
	private String localUrl;

	@DatabaseField
	private boolean uploading;

	@DatabaseField
	private String token;

	/**
	 * Comma-joined uids of the tagged users.
	 */
	@DatabaseField(columnName = "tagged_users")
	private String taggedUsers;

	@DatabaseField(columnName = "parent_id")
	private String parentId;

	/**
	 * True when the queued row is a tournament catch rather than a post.
	 */
	@DatabaseField(columnName = "is_catch")
	private boolean catchPost;

	@DatabaseField
	private String length;

	@DatabaseField
	private String fish;

	public int getId() {
		return id;
	}
	public String getUid() {
		return uid;
	}
	public String getUserId() {
		return userId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getCreateAt() {
		return createAt;
	}
	public void setCreateAt(String createAt) {
		this.createAt = createAt;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getPhotoUrl() {
		return photoUrl;
	}
	public int getLikeCount() {
		return likeCount;
	}
	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	public boolean isLiked() {
		return liked;
	}
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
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
	public String getTaggedUsers() {
		return taggedUsers;
	}
	public void setTaggedUsers(String taggedUsers) {
		this.taggedUsers = taggedUsers;
	}
	public String getParentId() {
		return parentId;
	}
	public boolean isCatch() {
		return catchPost;
	}
	public void setCatch(boolean catchPost) {
		this.catchPost = catchPost;
	}
	public String getLength() {
		return length;
	}
	public void setLength(String length) {
		this.length = length;
	}
	public String getFish() {
		return fish;
	}
	public void setFish(String fish) {
		this.fish = fish;
	}
	@Override
	public boolean equals(Object o) {
		// A stored row (id != 0) equals only the row with the same id, so a queued post read back
		// from the database matches the one already in a list. Server posts (id 0) compare by
		// uid; without either, only the same object is equal.
		if(o == this)
			return true;
		boolean result = false;
		if(o instanceof Wall) {
			Wall other = (Wall)o;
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
