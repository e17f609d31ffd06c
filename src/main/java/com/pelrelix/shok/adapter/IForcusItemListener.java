/*
 * Callback reporting that a row at a position gained or lost focus.
 */
package com.pelrelix.shok.adapter;

import android.view.View;

public interface IForcusItemListener {
	void onForcus(int position, View convertView, boolean isForcus);
}
