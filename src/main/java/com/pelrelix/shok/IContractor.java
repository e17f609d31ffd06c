/*
 * Contract for hosts that open activities, optionally for a result or with the back stack cleared,
 * and that expose a SpiceManager and a database helper.
 */
package com.pelrelix.shok;

import android.app.Activity;
import android.content.Intent;

import com.pelrelix.shok.db.DatabaseHelper;
import com.octo.android.robospice.SpiceManager;

public interface IContractor {
	void goToActivity(Class<? extends Activity> cls);
	void goToActivity(Intent i);
	void goToActivityForResult(Class<? extends Activity> cls, int request);
	void goToActivityForResult(Intent i, int request);
	void goToActivityClearStack(Class<? extends Activity> cls);
	SpiceManager getSpiceManager();
	DatabaseHelper getDatabaseHelper();
}
