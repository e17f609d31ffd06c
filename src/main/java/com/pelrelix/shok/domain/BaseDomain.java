package com.pelrelix.shok.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Error part shared by server replies. A null error means the request succeeded.
 */
public class BaseDomain implements Serializable {

	private static final long serialVersionUID = -2318474521865012893L;
	/**
	 * The server may send a text or an object here, so the type is left open.
	 */
	private Object error;
	@SerializedName("error_code") private int errorCode;

	public Object getError() {
		return error;
	}
	public int getErrorCode() {
		return errorCode;
	}
}
