/*
 * Plain fragment that only shows fragment_category through BaseFragment's inflation.
 */
package com.pelrelix.shok.fragment;

import com.pelrelix.shok.R;

public class CategoryFragment extends BaseFragment {

	@Override
	int layoutId() {
		return R.layout.fragment_category;
	}
}
