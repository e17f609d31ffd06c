/*
 * Binds a ranking list that mixes advert entries and standing entries in one layout. Advert rows
 * hide the standing block and divider and show a tappable image that calls the advert's phone
 * number or, failing that, opens its URL. Standing rows show the avatar, the rank, the change
 * since yesterday and the nickname. Rows are recycled, so both branches explicitly set the
 * visibility of the divider, the standing block and the advert image.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.Standing;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.widget.ProgressLoadingListener;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * this is custom adapter which is used for standing
 */
public class StandingAdapter extends SimpleBaseAdapter<Standing, StandingAdapter.ViewHolder> {
	/**
	 * Two option sets give adverts and avatars different placeholder images.
	 */
	private DisplayImageOptions avatarOption;
	private DisplayImageOptions adOption;

	public StandingAdapter(Context context, List<Standing> objects) {
		super(context, R.layout.item_standing, objects);
		adOption = GeneralUtil.getAdapterScaleDisplayOption(R.drawable.default_img);
		avatarOption = GeneralUtil.getAdapterScaleDisplayOption(R.drawable.default_avatar);
	}

	static class ViewHolder {
		public ImageView imgAvatar;
		public View llStanding;
		public TextView tvPosition;
		public TextView tvPositionYesterday;
		public ImageView imgTrend;
		public TextView tvUserName;
		public ImageView imgAd;
		public View progressImageLoading;
		public View viewDivider;
	}

	@Override
	protected ViewHolder getViewHolder(View convertView) {
		ViewHolder viewholder = new ViewHolder();
		viewholder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
		viewholder.tvPosition = (TextView) convertView.findViewById(R.id.tvPosition);
		viewholder.tvPositionYesterday = (TextView) convertView.findViewById(R.id.tvPositionYesterday);
		viewholder.imgTrend = (ImageView) convertView.findViewById(R.id.imgTrend);
		viewholder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
		viewholder.imgAd = (ImageView) convertView.findViewById(R.id.imgAd);
		viewholder.llStanding = convertView.findViewById(R.id.llStanding);
		viewholder.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
		viewholder.viewDivider = convertView.findViewById(R.id.viewDivider);
		return viewholder;
	}

	@Override
	protected void bindView(final ViewHolder viewHolder, final Standing item, final int position, final View convertView,
			final ViewGroup parent) {
		if (item.isAd()) {
			viewHolder.viewDivider.setVisibility(View.GONE);
			viewHolder.llStanding.setVisibility(View.GONE);
			viewHolder.imgAd.setVisibility(View.VISIBLE);
			// Advert images get no loading listener, so this row's progress view is not updated
			// here.
			ImageLoader.getInstance().displayImage(item.getAd().getImageUrl(), viewHolder.imgAd, adOption);
			viewHolder.imgAd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A phone number takes priority over a URL; with neither, a tap does nothing.
					if (!TextUtils.isEmpty(item.getAd().getPhone())) {
						Utilities.sendPhoneCall(getContext(), item.getAd().getPhone());
					} else if (!TextUtils.isEmpty(item.getAd().getUrl())) {
						Utilities.openBrowser(getContext(), item.getAd().getUrl());
					}
				}
			});
		} else {
			// hide the divider when the next item is an ad
			if (position + 1 < getCount() && getDatasource().get(position + 1).isAd()) {
				viewHolder.viewDivider.setVisibility(View.GONE);
			} else {
				viewHolder.viewDivider.setVisibility(View.VISIBLE);
			}
			viewHolder.llStanding.setVisibility(View.VISIBLE);
			viewHolder.imgAd.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(item.getAvatar(), viewHolder.imgAvatar, avatarOption,
					new ProgressLoadingListener(viewHolder.progressImageLoading));
			// Position 3 shows as "3.".
			viewHolder.tvPosition.setText(item.getPosition() + ".");

			// hide the rank change when there is no position from yesterday
			if (item.getLastPosition() == 0) {
				// INVISIBLE, unlike GONE, keeps the space these views take up in the layout.
				viewHolder.imgTrend.setVisibility(View.INVISIBLE);
				viewHolder.tvPositionYesterday.setVisibility(View.INVISIBLE);
			} else {

				// Positive means the user climbed. Last 5 and now 2 gives 3 with the up icon. Last
				// 2 and now 5 gives -3, shown with its minus sign and the down icon.
				int rankChange = item.getLastPosition() - item.getPosition();
				// An unchanged rank hides the trend just as missing history does.
				if (rankChange == 0) {
					viewHolder.imgTrend.setVisibility(View.INVISIBLE);
					viewHolder.tvPositionYesterday.setVisibility(View.INVISIBLE);
				} else if (rankChange > 0) {
					viewHolder.imgTrend.setVisibility(View.VISIBLE);
					viewHolder.tvPositionYesterday.setVisibility(View.VISIBLE);
					viewHolder.tvPositionYesterday.setText(String.valueOf(rankChange));
					viewHolder.imgTrend.setImageResource(R.drawable.up_icon);
				} else {
					viewHolder.imgTrend.setVisibility(View.VISIBLE);
					viewHolder.tvPositionYesterday.setVisibility(View.VISIBLE);
					viewHolder.tvPositionYesterday.setText(String.valueOf(rankChange));
					viewHolder.imgTrend.setImageResource(R.drawable.down_icon);
				}
			}

			viewHolder.tvUserName.setText(item.getUserNickname());
		}
	}

}
