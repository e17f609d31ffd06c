package com.pelrelix.shok.parsedata;

import java.io.Serializable;

/**
 * A catch entered on UploadCatchActivity, handed to MeActivity to queue its upload. photo is a
 * local file path.
 */
public class CatchParam implements Serializable {

	private static final long serialVersionUID = -4128855097245651012L;
	private String token;
	private String photo;
	private String length;
	private String fish;

	public CatchParam(String token, String photo, String length, String fish) {
		this.token = token;
		this.photo = photo;
		this.length = length;
		this.fish = fish;
	}

	public String getToken() {
		return token;
	}
	public String getPhoto() {
		return photo;
	}
	public String getLength() {
		return length;
	}
	public String getFish() {
		return fish;
	}
}
