/*
 * Base for GET requests: the constructor starts a URL from the API root plus a sub path,
 * subclasses append query parameters, and loadDataFromNetwork runs the buildUrl hook, then fetches
 * the URL through the RestTemplate into the declared result class.
 */
package com.pelrelix.shok.request;

import android.net.Uri;
import android.text.TextUtils;

import com.pelrelix.shok.util.GeneralUtil;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.net.URI;

import roboguice.util.temp.Ln;

public abstract class BaseGetRequest<RESULT> extends SpringAndroidSpiceRequest<RESULT> {

	protected Uri.Builder uriBuilder;

	public BaseGetRequest(Class<RESULT> clazz, String subUrl) {
		super(clazz);

		uriBuilder = Uri.parse(GeneralUtil.getApiUrl() + subUrl).buildUpon();
	}

	/**
	 * Skips the pair when key or value is null or empty; a repeated key is appended again, not
	 * replaced; returns this so calls can chain.
	 */
	protected BaseGetRequest<RESULT> addParams(String key, String value) {
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			uriBuilder.appendQueryParameter(key, value);
		}

		return this;
	}

	protected void buildUrl() {
		// TO BE OVERRIDDEN
	}

	@Override
	public RESULT loadDataFromNetwork() throws Exception {
		buildUrl();

		String url = uriBuilder.toString();
		// Query parameters may carry the user token, so only the path part is logged
		Ln.d("execute url: %s", url.split("\\?")[0]);

		return getRestTemplate().getForObject(new URI(url), getResultType());
	}
}
