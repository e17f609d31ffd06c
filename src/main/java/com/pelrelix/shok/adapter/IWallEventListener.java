/*
 * Callback contract for per-row list actions; each method gets the row position and that row's
 * view.
 */
package com.pelrelix.shok.adapter;

import android.view.View;

public interface IWallEventListener {
	void onViewProfile(int position, View convertView);

	void onShare(int position, View convertView);

	void onComment(int position, View convertView);

	void onLikeChange(int position, View convertView, boolean isLiked);

	void onDelete(int position, View convertView, View imgDeletePost);
}
