/*
 * A read-only value that Gson fills from a reply. Four keys are renamed from snake case by
 * @SerializedName, text maps under its own name, and only getters are exposed. Serializable lets a
 * whole entry go into an Intent or Bundle as one extra.
 */
package com.pelrelix.shok.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the user's notification list. commentId names the wall post it is about.
 */
public class Notification implements Serializable {

	private static final long serialVersionUID = -7714290285113456519L;
	@SerializedName("from_avatar_url") private String fromAvatarUrl;
	@SerializedName("from_nickname") private String fromNickname;
	private String text;
	@SerializedName("created_at") private String createAt;
	@SerializedName("comment_id") private String commentId;

	public String getFromAvatarUrl() {
		return fromAvatarUrl;
	}
	public String getFromNickname() {
		return fromNickname;
	}
	public String getText() {
		return text;
	}
	public String getCreateAt() {
		return createAt;
	}
	public String getCommentId() {
		return commentId;
	}
}
