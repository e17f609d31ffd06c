/*
 * Callback asking to view the profile tied to a row position.
 */
package com.pelrelix.shok.adapter;

import android.view.View;

public interface IProfileClickListener {
	void onViewProfile(int position, View convertView);
}
