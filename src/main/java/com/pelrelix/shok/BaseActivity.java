package com.pelrelix.shok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.pelrelix.shok.db.DatabaseHelper;
import com.pelrelix.widget.ExAQuery;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.octo.android.robospice.SpiceManager;

/**
 * Subclasses supply layoutId() and their action-bar view. onCreate sets the content view, builds
 * aq on the whole window, installs the action-bar view, then calls init and afterView.
 */
public abstract class BaseActivity extends AppCompatActivity implements IContractor {
	protected ExAQuery aq;
	private SpiceManager spiceManager = new SpiceManager(ShokSpiceService.class);
	private DatabaseHelper databaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		setContentView(layoutId());
		aq = new ExAQuery(this);
		View actionBarView = getActionBarView();
		// A screen without its own bar view keeps the plain action bar.
		if (actionBarView != null) {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		init(savedInstanceState);
		afterView();
	}

	abstract int layoutId();

	protected View getActionBarView() {
		return null;
	}

	protected void init(Bundle savedInstanceState) {}

	protected void afterView() {}

	/**
	 * Requests executed before onStart (from init) wait in the queue until the service is bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		spiceManager.start(this);
	}

	@Override
	protected void onStop() {
		spiceManager.shouldStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OpenHelperManager.releaseHelper();
	}

	public Activity getActivityContext() {
		return this;
	}

	@Override
	public SpiceManager getSpiceManager() {
		return spiceManager;
	}

	@Override
	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	@Override
	public void goToActivity(Class<? extends Activity> cls) {
		startActivity(new Intent(this, cls));
	}

	@Override
	public void goToActivity(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void goToActivityForResult(Class<? extends Activity> cls, int request) {
		startActivityForResult(new Intent(this, cls), request);
	}

	@Override
	public void goToActivityForResult(Intent intent, int request) {
		startActivityForResult(intent, request);
	}

	@Override
	public void goToActivityClearStack(Class<? extends Activity> cls) {
		goToActivityClearStack(new Intent(this, cls));
	}

	/**
	 * CLEAR_TOP without SINGLE_TOP finishes the activities above an existing instance and
	 * recreates it, so it reads the new intent's extras in init.
	 */
	public void goToActivityClearStack(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
