/*
 * Lists users by nickname and avatar and filters them by nickname prefix. The constructor keeps a
 * separate copy of the initial users in origin, and the filter copies that again and always
 * searches it. Results therefore come from the initial users, not from whatever subset is shown
 * now. Matching runs on the Filter worker thread, and the matches replace the adapter's contents
 * when results are published.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.parsedata.UserListResult;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.widget.ProgressLoadingListener;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

/**
 * this is custom adapter which is used for user list
 */
public class UserAdapter extends SimpleBaseAdapter<UserInfo, UserAdapter.ViewHolder> implements Filterable {

	private CustomFilter filter;

	private UserListResult origin;

	private DisplayImageOptions options;

	public UserAdapter(Context context, UserListResult data) {
		super(context, R.layout.item_user_info, data);
		// This snapshot is held apart from the displayed data, which publishResults clears and
		// refills on every filter pass.
		origin = new UserListResult(data);
		options = GeneralUtil.getAdapterScaleDisplayOption(R.drawable.default_avatar);
	}

	public static class ViewHolder {
		TextView tvUserName;
		ImageView imgAvatar;
		View progressAvatarLoading;
	}

	@Override
	protected ViewHolder getViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
		viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
		viewHolder.progressAvatarLoading = convertView.findViewById(R.id.progressAvatarLoading);
		return viewHolder;
	}

	@Override
	protected void bindView(ViewHolder objHolder, UserInfo item, int position, View convertView, ViewGroup parent) {
		objHolder.tvUserName.setText(item.getNickname());
		ImageLoader.getInstance().displayImage(item.getAvatar(), objHolder.imgAvatar, options,
				new ProgressLoadingListener(objHolder.progressAvatarLoading));
	}

	/*
	 * filter data when user input
	 * @see android.widget.Filterable#getFilter()
	 */
	@Override
	public Filter getFilter() {
		// The filter is built once, from origin as it is now, and reused for every later query.
		if (filter == null) {
			filter = new CustomFilter(origin);
		}
		return filter;
	}

	/**
	 * this is custom class to filter data when user input
	 *
	 */
	private class CustomFilter extends Filter {
		private UserListResult source = new UserListResult();

		private CustomFilter(UserListResult source) {
			// This lock is the filter instance, the same object performFiltering locks while
			// reading source.
			synchronized (this) {
				this.source.addAll(source);
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults filterResults = new FilterResults();
			if (!TextUtils.isEmpty(constraint)) {
				// Input is trimmed and lowercased, so " Jo" matches "john" and "JOANNA" but not
				// "Bjorn".
				String searchText = constraint.toString().trim().toLowerCase(Locale.US);
				UserListResult userInfos = new UserListResult();
				synchronized (this) {
					for (UserInfo userInfo : source) {
						String nickname = userInfo.getNickname();
						// Users with empty nicknames never match a non-empty search.
						if (!TextUtils.isEmpty(nickname) && nickname.toLowerCase(Locale.US).startsWith(searchText)) {
							userInfos.add(userInfo);
						}
					}
				}
				filterResults.count = userInfos.size();
				filterResults.values = userInfos;
			} else {
				// Empty or null input restores the full snapshot.
				synchronized (this) {
					filterResults.values = source;
					filterResults.count = source.size();
				}
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			UserListResult userInfos = (UserListResult) results.values;
			if (userInfos == null) {
				notifyDataSetInvalidated();
			} else {
				// Contents are replaced before a single notify, so the list redraws once per
				// filter result.
				clear();
				addAll(userInfos);
				notifyDataSetChanged();
			}
		}

	}

}
