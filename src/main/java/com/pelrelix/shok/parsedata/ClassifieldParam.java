package com.pelrelix.shok.parsedata;

import java.io.Serializable;

/**
 * The classified form as entered, returned with the queued item. The constructor takes lng
 * before lat, as UploadClassifieldsActivity passes them.
 */
public class ClassifieldParam implements Serializable {

	private static final long serialVersionUID = 3309912570644832067L;
	private String token;
	private String message;
	private String photo;
	private String price;
	private boolean ono;
	private boolean premium;
	private String location;
	private String phone;
	private String email;
	private String lng;
	private String lat;

	public ClassifieldParam(String token, String message, String photo, String price, boolean ono,
			boolean premium, String location, String phone, String email, String lng, String lat) {
		this.token = token;
		this.message = message;
		this.photo = photo;
		this.price = price;
		this.ono = ono;
		this.premium = premium;
		this.location = location;
		this.phone = phone;
		this.email = email;
		this.lng = lng;
		this.lat = lat;
	}
}
