/*
 * Binds comment entries, stored as Wall objects, to item_comment rows showing avatar, nickname,
 * linkified comment text and relative time. Avatars load through Universal Image Loader with one
 * display option built in the constructor and shared by all rows. The logged-in user, read at
 * construction, decides each row's action: a delete icon on the user's own comments and, when
 * someone is logged in, a report icon on other people's comments. Taps go to the ICommentListener
 * with the position and row view.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.shok.util.TimeAgo;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class WallCommentAdapter extends SimpleBaseAdapter<Wall, WallCommentAdapter.ViewHolder> {
    private DisplayImageOptions avatarOption;
    private TimeAgo timeAgo;
    private UserInfo user;
    private ICommentListener listener;

    public WallCommentAdapter(Context context, List<Wall> objects, ICommentListener listener) {
        super(context, R.layout.item_comment, objects);
        // Built once and reused for every row's avatar load, with default_avatar as the drawable
        // passed to the option helper.
        avatarOption = GeneralUtil.getAdapterScaleDisplayOption(R.drawable.default_avatar);
        timeAgo = new TimeAgo(context);
        // Read only once; with a null user, neither the delete listener nor the report listener is
        // attached.
        user = PreferenceHelper.getObject(context, "user_login", UserInfo.class);
        this.listener = listener;
    }

    @Override
    protected ViewHolder getViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgFeedAvatar = (ImageView) convertView.findViewById(R.id.imgFeedAvatar);
        viewHolder.tvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
        viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
        viewHolder.tvFeedTime = (TextView) convertView.findViewById(R.id.tvFeedTime);
        viewHolder.imgDeletePost = convertView.findViewById(R.id.imgDeletePost);
        viewHolder.imgReportPost = convertView.findViewById(R.id.imgReportPost);
        return viewHolder;
    }

    @Override
    protected void bindView(final ViewHolder viewHolder, final Wall item, final int position, final View convertView, ViewGroup parent) {
        ImageLoader.getInstance().displayImage(item.getAvatar(), viewHolder.imgFeedAvatar, avatarOption);
        viewHolder.tvNickName.setText(item.getNickname());
        String message = item.getMessage();
        // A null or empty comment becomes an empty string before linkifying.
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        viewHolder.tvComment.setText(GeneralUtil.linkifyHtml(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));
        viewHolder.tvComment.setMovementMethod(LinkMovementMethod.getInstance());

        // createAt must match this pattern with a trailing zone name; the millisecond value is
        // shown relative to now.
        long time = Utilities.stringToDate(item.getCreateAt(), "yyyy-MM-dd HH:mm:ss zzz").getTime();

        viewHolder.tvFeedTime.setText(timeAgo.timeAgo(time));

        // Own comments, matched by comparing the comment's user id with the stored uid, show
        // delete and hide report. Other comments hide delete and show report only when a user is
        // logged in.
        if (user != null && item.getUserId() != null && item.getUserId().equals(user.getUid())) {
            viewHolder.imgDeletePost.setVisibility(View.VISIBLE);
            viewHolder.imgDeletePost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, the tap does nothing; the report tap below uses the same
                    // check.
                    if (listener != null) {
                        listener.onDeleteComment(position, convertView, viewHolder.imgDeletePost);
                    }
                }
            });
            viewHolder.imgReportPost.setVisibility(View.GONE);
        } else {
            viewHolder.imgDeletePost.setVisibility(View.GONE);
            if (user != null) {
                viewHolder.imgReportPost.setVisibility(View.VISIBLE);
                viewHolder.imgReportPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onReportComment(position, convertView, viewHolder.imgReportPost);
                        }
                    }
                });
            }

        }

    }

    static class ViewHolder {
        public ImageView imgFeedAvatar;
        public TextView tvNickName;
        public TextView tvFeedTime;
        public TextView tvComment;
        public View imgDeletePost;
        public View imgReportPost;
    }
}
