/*
 * Plain fragment that only shows fragment_catch through BaseFragment's inflation.
 */
package com.pelrelix.shok.fragment;

import com.pelrelix.shok.R;

public class CatchFragment extends BaseFragment {

	@Override
	int layoutId() {
		return R.layout.fragment_catch;
	}
}
