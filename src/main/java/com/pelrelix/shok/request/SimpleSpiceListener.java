package com.pelrelix.shok.request;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import roboguice.util.temp.Ln;

/**
 * Listeners only need to handle success; a failed request is logged unless they override it.
 */
public abstract class SimpleSpiceListener<RESULT> implements RequestListener<RESULT> {

	@Override
	public void onRequestFailure(SpiceException ex) {
		Ln.e(ex, "request failed");
	}
}
