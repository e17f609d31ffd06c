/*
 * Fetches gallery items, adding before_timestamp to the query only when it is non-empty.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.GalleryList;

public class GetGallery extends BaseGetRequest<GalleryList>{

	public GetGallery(String timeStamp) {
		super(GalleryList.class, "gallery.json");

		addParams("before_timestamp", timeStamp);
	}

}
