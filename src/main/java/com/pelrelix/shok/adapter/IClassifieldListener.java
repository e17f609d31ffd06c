package com.pelrelix.shok.adapter;

import android.view.View;

/**
 * Called only from delete buttons, which appear only on the logged-in user's listings.
 */
public interface IClassifieldListener {
	/**
	 * Handle click on the delete button of a classified item.
	 * @param position
	 * @param convertView
	 */
	void onDeleteClassifield(int position, View convertView);
}
