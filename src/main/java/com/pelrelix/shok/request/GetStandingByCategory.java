/*
 * Fetches category standings, passing category_id only when it is non-null and non-empty.
 */
package com.pelrelix.shok.request;

import com.pelrelix.shok.parsedata.CategoryData;

public class GetStandingByCategory extends BaseGetRequest<CategoryData> {

	public GetStandingByCategory(String categoryId) {
		super(CategoryData.class, "category_standings.json");

		addParams("category_id",categoryId);
	}

}
