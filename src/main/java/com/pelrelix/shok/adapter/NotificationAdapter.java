/*
 * Binds notifications to rows. Each row shows an asynchronously loaded sender avatar, the creation
 * time as relative text, and the message rendered as HTML with the sender's nickname in bold. The
 * image options and the TimeAgo formatter are built once per adapter and reused for every bind.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.Notification;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.TimeAgo;
import com.pelrelix.shok.widget.ProgressLoadingListener;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * this is custom adapter which is used for Notification
 */
public class NotificationAdapter extends SimpleBaseAdapter<Notification, NotificationAdapter.ViewHolder> {
	private DisplayImageOptions options;
	private TimeAgo timeAgo;

	public NotificationAdapter(Context context, List<Notification> data) {
		super(context, R.layout.item_notification, data);
		// The avatar placeholder is set in these options, so rows show it while loading or when
		// there is no image.
		options = GeneralUtil.getAdapterScaleDisplayOption(R.drawable.default_avatar);
		timeAgo = new TimeAgo(context);
	}

	public static class ViewHolder {
		TextView tvNotification;
		TextView tvTime;
		ImageView imgAvatar;
		View progressAvatarLoading;
	}

	@Override
	protected ViewHolder getViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvNotification = (TextView) convertView.findViewById(R.id.tvNotification);
		viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
		viewHolder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
		viewHolder.progressAvatarLoading = convertView.findViewById(R.id.progressAvatarLoading);
		return viewHolder;
	}

	@Override
	protected void bindView(ViewHolder objHolder, Notification item, int position, View convertView, ViewGroup parent) {
		// The row's progress view is handed to the loading listener, so each recycled row tracks
		// the load of its own avatar.
		ImageLoader.getInstance().displayImage(item.getFromAvatarUrl(), objHolder.imgAvatar, options,
				new ProgressLoadingListener(objHolder.progressAvatarLoading));
		// The time is shown only when a creation string exists, else cleared. It is parsed with the
		// pattern below and shown relative to now.
		if (!TextUtils.isEmpty(item.getCreateAt())) {
			Date date = GeneralUtil.stringToDate(item.getCreateAt(), "yyyy-MM-dd HH:mm:ss zzz");
			long time = date.getTime();
			objHolder.tvTime.setText(timeAgo.timeAgo(time));
		} else {
			objHolder.tvTime.setText("");
		}
		String displayText = item.getText();
		String nickName = item.getFromNickname();
		// A null text or nickname becomes empty so the lowercase checks below cannot throw.
		if (displayText == null) {
			displayText = "";
		}
		if (nickName == null) {
			nickName = "";
		}
		// The check ignores case but replace does not, and replace also needs a trailing space. So
		// nickname "Ann" bolds "Ann liked" but not "ann liked" or a final "Ann".
		if (displayText.toLowerCase(Locale.US).contains(nickName.toLowerCase(Locale.US))) {
			displayText = displayText.replace(nickName + " ", "<b>" + nickName + "</b> ");
		}
		// The text is parsed as HTML, so any markup already in it is rendered as well as the added
		// bold tags.
		objHolder.tvNotification.setText(Html.fromHtml(displayText));
	}

}
