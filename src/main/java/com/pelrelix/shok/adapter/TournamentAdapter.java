/*
 * Binds categories to tiles showing a remotely loaded photo and the category name. When there is
 * no photo, a local placeholder is shown instead.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.Category;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.widget.ProgressLoadingListener;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * this is custom adapter which is used for Tournaments
 */
public class TournamentAdapter extends SimpleBaseAdapter<Category, TournamentAdapter.ViewHolder> {
	/**
	 * A single option set is reused for every tile; its default image shows while a photo loads.
	 */
	private DisplayImageOptions imageOption;

	public TournamentAdapter(Context context, List<Category> objects) {
		super(context, R.layout.item_tournament, objects);
		imageOption = GeneralUtil.getAdapterScaleDisplayOption(R.drawable.default_img);
	}

	static class ViewHolder {
		public ImageView imgTournament;
		public TextView tvTournamentName;
		public View progressImageLoading;
	}

	@Override
	protected ViewHolder getViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.imgTournament = (ImageView) convertView.findViewById(R.id.imgTournament);
		viewHolder.tvTournamentName = (TextView) convertView.findViewById(R.id.tvTournamentName);
		viewHolder.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
		return viewHolder;
	}

	@Override
	protected void bindView(ViewHolder viewHolder, Category item, int position, View convertView, ViewGroup parent) {
		// An empty photo cancels the recycled view's pending load, then shows the grid
		// placeholder and hides the spinner. Otherwise the loader shows its default image and
		// drives the spinner through the listener.
		if (TextUtils.isEmpty(item.getPhoto())) {
			// Without this cancel, a load started for the view's previous item could finish later
			// and overwrite the placeholder.
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.imgTournament);
			viewHolder.imgTournament.setImageResource(R.drawable.place_holder_grid_view);
			// No loading listener is attached on this path, so the spinner must be hidden here by
			// hand.
			viewHolder.progressImageLoading.setVisibility(View.INVISIBLE);
		} else {
			ImageLoader.getInstance().displayImage(item.getPhoto(), viewHolder.imgTournament, imageOption,
					new ProgressLoadingListener(viewHolder.progressImageLoading));
		}
		// The name is set on both paths, so a recycled tile never keeps the previous item's name.
		viewHolder.tvTournamentName.setText(item.getName());
	}

}
