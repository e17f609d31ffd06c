package com.pelrelix.shok.adapter;

import android.view.View;

/**
 * Each callback receives the row position, the row view and the mImgOption view.
 */
public interface ICommentListener {
	/**
	 * Handle a request to delete a comment.
	 * @param position
	 * @param convertView
	 */
	void onDeleteComment(int position, View convertView, View mImgOption);
	
	/**
	 * Handle a request to report a comment.
	 * @param position
	 * @param convertView
	 */
	void onReportComment(int position, View convertView, View mImgOption);
}
