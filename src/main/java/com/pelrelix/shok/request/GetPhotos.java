/*
 * Fetches photos, passing before_uid only when a last uid is given and non-empty.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.PhotoListResult;

public class GetPhotos extends BaseGetRequest<PhotoListResult> {

	public GetPhotos(String lastUid) {
		super(PhotoListResult.class, "photos.json");

		addParams("before_uid", lastUid);
	}

}
