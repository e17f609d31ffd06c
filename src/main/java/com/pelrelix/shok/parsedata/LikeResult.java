/*
 * Reply to a like request, carrying the comment's like count read from the like_count key.
 */
package com.pelrelix.shok.parsedata;

import com.pelrelix.shok.domain.BaseDomain;
import com.google.gson.annotations.SerializedName;

public class LikeResult extends BaseDomain {

	private static final long serialVersionUID = 367448548886904171L;

	@SerializedName("like_count")
	public int likeCount;
}
