/*
 * Hosts a StandingFragment for the Category passed as the "category" intent extra and titles the
 * back-button bar with the category name. init reads the category and adds the fragment; afterView
 * fills the title using the action bar query that getActionBarView created.
 */
package com.pelrelix.shok;

import android.os.Bundle;
import android.view.View;

import com.pelrelix.shok.domain.Category;
import com.pelrelix.shok.fragment.StandingFragment;
import com.pelrelix.widget.ExAQuery;

public class StandingActivity extends BaseActivity implements View.OnClickListener {
	private ExAQuery aqSub;

	@Override
	int layoutId() {
		return R.layout.activity_main;
	}

	private Category data;

	@Override
	protected void init(Bundle savedInstanceState) {
		// The "category" extra is required, because its uid is read straight away.
		data = (Category) getIntent().getSerializableExtra("category");
		getSupportFragmentManager().beginTransaction().replace(R.id.container, StandingFragment.newInstance(data.getUid())).commit();
	}

	@Override
	protected void afterView() {
		// Uses aqSub, assigned in getActionBarView, and data, assigned in init.
		aqSub.id(R.id.tvTitle).text(data.getName());
	}

	@Override
	protected View getActionBarView() {
		View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
		aqSub = new ExAQuery(actionbarView);
		aqSub.id(R.id.imgBack).visible();
		aqSub.id(R.id.llBack).clicked(this);
		return actionbarView;
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
