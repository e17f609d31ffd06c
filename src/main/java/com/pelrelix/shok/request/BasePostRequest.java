/*
 * Base for POST, PUT and DELETE requests: the constructor opens an HttpRequest on the API root
 * plus a sub path, subclasses fill params, and loadDataFromNetwork calls buildPart and then the
 * subclass's doRequest, which sends params and parses the body.
 */
package com.pelrelix.shok.request;

import android.text.TextUtils;

import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.utility.HttpRequest;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePostRequest<RESULT> extends SpringAndroidSpiceRequest<RESULT> {
	protected Map<String, String> params = new HashMap<String, String>();
	protected HttpRequest request;
	
	public static final int NONE = -1;	
    public static final int POST = 0;
    public static final int PUT = 1;
    public static final int DELETE = 2;
    
	public BasePostRequest(Class<RESULT> clazz, String subUrl) {
		this(clazz, subUrl, POST);
	}
	
	public BasePostRequest(Class<RESULT> clazz, String subUrl, int flag){
		super(clazz);
		
		// NONE or any other flag leaves request null, so the subclass must create it in doRequest.
		switch (flag) {
		case POST:
			request = HttpRequest.post(GeneralUtil.getApiUrl() + subUrl);
			break;
		case PUT:
			request = HttpRequest.put(GeneralUtil.getApiUrl() + subUrl);
			break;
		case DELETE:
			request = HttpRequest.delete(GeneralUtil.getApiUrl() + subUrl);
			break;
		default:
			break;
		}
	}

	@Override
	public RESULT loadDataFromNetwork() throws Exception {
		buildPart();

		return doRequest();
	}

	abstract RESULT doRequest() throws Exception;
	
	protected void buildPart() {
		// TO BE OVERRIDDEN
	}

	protected void addParam(String key, String data){
		if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(data)) {
			params.put(key, data);
		}
	}
	
	/**
	 * Unlike addParam, keeps empty strings and drops only nulls; a repeated key overwrites the
	 * earlier value.
	 */
	protected void addParamAllowEmpty(String key, String data){
		if (key != null && data != null) {
			params.put(key, data);
		}
	}
}
