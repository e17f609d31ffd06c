package com.pelrelix.utility;

import java.io.File;
import java.util.Map;

/**
 * Thin wrapper over kevinsawicki's HttpRequest with the calls the app makes. As there, the first
 * part() switches the body to multipart and sets its own content type, replacing any set before.
 */
public class HttpRequest {
	private final com.github.kevinsawicki.http.HttpRequest request;

	private HttpRequest(com.github.kevinsawicki.http.HttpRequest request) {
		this.request = request;
	}

	public static HttpRequest get(CharSequence url) {
		return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.get(url));
	}

	public static HttpRequest post(CharSequence url) {
		return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.post(url));
	}

	public static HttpRequest put(CharSequence url) {
		return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.put(url));
	}

	public static HttpRequest delete(CharSequence url) {
		return new HttpRequest(com.github.kevinsawicki.http.HttpRequest.delete(url));
	}

	public HttpRequest connectTimeout(int timeout) {
		request.connectTimeout(timeout);
		return this;
	}

	public HttpRequest header(String name, String value) {
		request.header(name, value);
		return this;
	}

	public HttpRequest contentType(String value) {
		request.contentType(value);
		return this;
	}

	/**
	 * Writes the map as a url-encoded form body; an empty map writes nothing.
	 */
	public HttpRequest form(Map<?, ?> values) {
		request.form(values);
		return this;
	}

	public HttpRequest part(String name, String value) {
		request.part(name, value);
		return this;
	}

	public HttpRequest part(String name, File file) {
		request.part(name, file);
		return this;
	}

	public HttpRequest part(String name, String filename, String contentType, File file) {
		request.part(name, filename, contentType, file);
		return this;
	}

	/**
	 * Sends the request and returns the reply text, read from the error stream for statuses of
	 * 400 and above.
	 */
	public String body() {
		return request.body();
	}

	public boolean ok() {
		return request.ok();
	}

	public HttpRequest disconnect() {
		request.disconnect();
		return this;
	}
}
