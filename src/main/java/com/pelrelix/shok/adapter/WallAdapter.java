/*
 * Binds wall feed entries to list rows. Each row shows either a full-width ad image or a post with
 * avatar, name, relative time, rank, linkified message, optional photo, and like, comment and
 * share controls. Child views are looked up once into a ViewHolder, and bindView refills them for
 * the item at each position. Taps are forwarded to the IWallEventListener with the position and
 * row view, and the owner can later pass that same row to changeLike to refresh only its like
 * widgets. The logged-in user, read from preferences at construction, decides whether the delete
 * icon appears.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.GlideApp;
import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.shok.util.TimeAgo;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.Date;
import java.util.List;

public class WallAdapter extends SimpleBaseAdapter<Wall, WallAdapter.ViewHolder> {
    /**
     * Formats each post's parsed creation time as relative text.
     */
    private TimeAgo timeAgo;
    private IWallEventListener listener;
    /**
     * Foreground overlays for the photo frame: mask is drawn while a post is uploading and
     * transparentMask otherwise, so a reused row loses the upload tint.
     */
    private ColorDrawable mask;
    private ColorDrawable transparentMask;
    /**
     * Like label colors: MAIN_COLOR when the post is liked, GRAY_COLOR when it is not.
     */
    private int GRAY_COLOR;
    private int MAIN_COLOR;
    private UserInfo user;

    public WallAdapter(Context context, List<Wall> datasource, IWallEventListener listener) {
        super(context, R.layout.item_feed, datasource);
        timeAgo = new TimeAgo(context);
        this.listener = listener;

        // These casts need both drawable resources to resolve to plain colors; any other drawable
        // type throws ClassCastException when the adapter is built.
        mask = (ColorDrawable) context.getResources().getDrawable(R.drawable.mask);
        transparentMask = (ColorDrawable) context.getResources().getDrawable(R.drawable.transparent_mask);
        GRAY_COLOR = context.getResources().getColor(R.color.menu_text);
        MAIN_COLOR = context.getResources().getColor(R.color.main);
        // The logged-in user is read only once here, so a later login change is not seen by this
        // adapter. A null user hides every delete icon.
        user = PreferenceHelper.getObject(context, "user_login", UserInfo.class);
    }

    /**
     * Stores the new like count for position and redraws only that row's like widgets, without a
     * full rebind. The icon, label and color come from item.isLiked(), so the caller must already
     * have set the liked flag. For example, after liking a post with 4 likes, the caller passes 5,
     * and the row shows 5 with the hover icon and the unlike label in MAIN_COLOR. If convertView's
     * tag is not a ViewHolder, nothing happens and the count is not stored either.
     */
    public void changeLike(int position, int likeCount, final View convertView) {
        if (convertView.getTag() instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            final Wall item = getItem(position);
            item.setLikeCount(likeCount);
            viewHolder.tvLikeFeedCount.setText(String.valueOf(likeCount));
            viewHolder.imgLike.setImageResource(item.isLiked() ? R.drawable.like_icon_big_hover : R.drawable.like_icon_big);
            viewHolder.tvLikeFeed.setText(item.isLiked() ? R.string.unlike : R.string.like);
            viewHolder.tvLikeFeed.setTextColor(item.isLiked() ? MAIN_COLOR : GRAY_COLOR);
        }
    }

    @Override
    protected ViewHolder getViewHolder(View convertView) {
        // Finds every child of an item_feed row once and keeps the references, so binding does not
        // search the view tree again.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgFeedAvatar = (ImageView) convertView.findViewById(R.id.imgFeedAvatar);
        viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
        viewHolder.tvFeedTime = (TextView) convertView.findViewById(R.id.tvFeedTime);
        viewHolder.tvRanking = (TextView) convertView.findViewById(R.id.tvRanking);
        viewHolder.tvFeedMessage = (TextView) convertView.findViewById(R.id.tvFeedMessage);
        viewHolder.imgFeed = (ImageView) convertView.findViewById(R.id.imgFeed);
        viewHolder.tvLikeFeedCount = (TextView) convertView.findViewById(R.id.tvLikeFeedCount);
        viewHolder.tvCommentFeedCount = (TextView) convertView.findViewById(R.id.tvCommentFeedCount);
        viewHolder.llLikeFeed = convertView.findViewById(R.id.llLikeFeed);
        viewHolder.llCommentFeed = convertView.findViewById(R.id.llCommentFeed);
        viewHolder.llShareFeed = convertView.findViewById(R.id.llShareFeed);
        viewHolder.imgLike = (ImageView) convertView.findViewById(R.id.imgLike);
        viewHolder.tvLikeFeed = (TextView) convertView.findViewById(R.id.tvLikeFeed);
        viewHolder.imgAd = (ImageView) convertView.findViewById(R.id.imgAd);
        viewHolder.llWallItem = convertView.findViewById(R.id.llWallItem);
        viewHolder.flFeed = (FrameLayout) convertView.findViewById(R.id.flFeed);
        viewHolder.progressUploading = convertView.findViewById(R.id.progressUploading);
        viewHolder.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
        viewHolder.progressAvatarLoading = convertView.findViewById(R.id.progressAvatarLoading);
        viewHolder.imgDeletePost = convertView.findViewById(R.id.imgDeletePost);
        return viewHolder;
    }

    @Override
    protected void bindView(final ViewHolder viewHolder, final Wall item, final int position, final View convertView, ViewGroup parent) {

        // Ads reuse the post row layout: the post body is hidden and only the ad image is shown,
        // so the post branch below has to restore both visibilities.
        if (item.isAd()) {
            viewHolder.llWallItem.setVisibility(View.GONE);
            viewHolder.imgAd.setVisibility(View.VISIBLE);
            GlideApp.with(getContext()).load(item.getAd().getImageUrl()).placeholder(R.drawable.default_img).into(viewHolder.imgAd);
            viewHolder.imgAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A phone number takes priority over a URL. With neither, the tap does
                    // nothing.
                    if (!TextUtils.isEmpty(item.getAd().getPhone())) {
                        Utilities.sendPhoneCall(getContext(), item.getAd().getPhone());
                    } else if (!TextUtils.isEmpty(item.getAd().getUrl())) {
                        Utilities.openBrowser(getContext(), item.getAd().getUrl());
                    }
                }
            });
        } else {
            viewHolder.llWallItem.setVisibility(View.VISIBLE);
            viewHolder.imgAd.setVisibility(View.GONE);
            // The avatar spinner is shown before each load, and the listener hides it on both
            // success and failure. Returning false leaves Glide to put the image or fallback into
            // the view itself.
            viewHolder.progressAvatarLoading.setVisibility(View.VISIBLE);
            GlideApp.with(getContext()).load(item.getAvatar()).placeholder(R.drawable.default_avatar).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    viewHolder.progressAvatarLoading.setVisibility(View.INVISIBLE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    viewHolder.progressAvatarLoading.setVisibility(View.INVISIBLE);
                    return false;
                }
            }).into(viewHolder.imgFeedAvatar);
            viewHolder.tvUserName.setText(item.getNickname());
            // createAt must match this pattern with a trailing zone name. Its millisecond value is
            // then rendered relative to now by timeAgo.
            Date date = GeneralUtil.stringToDate(item.getCreateAt(), "yyyy-MM-dd HH:mm:ss zzz");
            long time = date.getTime();
            viewHolder.tvFeedTime.setText(timeAgo.timeAgo(time));
            viewHolder.tvRanking.setText(item.getFormattedRank());
            String message = item.getMessage();
            // A null or empty message becomes an empty string, so the link helper always receives
            // text.
            if (TextUtils.isEmpty(message)) {
                message = "";
            }
            viewHolder.tvFeedMessage.setText(GeneralUtil.linkifyHtml(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));
            // Without this movement method, the links produced above would show but not respond to
            // taps.
            viewHolder.tvFeedMessage.setMovementMethod(LinkMovementMethod.getInstance());
            //uploading state
            if (item.isUploading()) {
                // No remote photo is fetched while uploading, so the image spinner stays hidden.
                // The preview comes from localUrl instead.
                viewHolder.progressImageLoading.setVisibility(View.INVISIBLE);
                if (!TextUtils.isEmpty(item.getLocalUrl())) {
                    viewHolder.imgFeed.setVisibility(View.VISIBLE);
                    // A localUrl starting with "http" is loaded as a URL; any other value is
                    // treated as a file path and wrapped in a File.
                    if (item.getLocalUrl().startsWith("http")) {
                        GlideApp.with(getContext()).load(item.getLocalUrl()).placeholder(R.drawable.place_holder_big).into(viewHolder.imgFeed);
                    } else {
                        GlideApp.with(getContext()).load(new File(item.getLocalUrl())).placeholder(R.drawable.place_holder_big).into(viewHolder.imgFeed);
                    }
                } else {
                    viewHolder.imgFeed.setVisibility(View.GONE);
                }
                // The dark overlay and upload spinner mark the post as pending. The else branch
                // restores the transparent overlay and hides the spinner, so a recycled row does
                // not keep them.
                viewHolder.flFeed.setForeground(mask);
                viewHolder.progressUploading.setVisibility(View.VISIBLE);
            } else {
                // A post without a photo collapses the image view. Otherwise the image spinner
                // runs until Glide reports the image ready or failed.
                if (TextUtils.isEmpty(item.getPhotoUrl())) {
                    viewHolder.progressImageLoading.setVisibility(View.INVISIBLE);
                    viewHolder.imgFeed.setVisibility(View.GONE);
                } else {
                    viewHolder.imgFeed.setVisibility(View.VISIBLE);
                    viewHolder.progressImageLoading.setVisibility(View.VISIBLE);

                    GlideApp.with(getContext()).load(item.getPhotoUrl()).placeholder(R.drawable.place_holder_big).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressImageLoading.setVisibility(View.INVISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            viewHolder.progressImageLoading.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    }).into(viewHolder.imgFeed);
                }
                viewHolder.flFeed.setForeground(transparentMask);
                viewHolder.progressUploading.setVisibility(View.INVISIBLE);
            }
            // The delete icon shows only on the logged-in user's own posts, matched by comparing
            // the post's user id with the stored uid. A null user or null post owner hides it.
            if (user != null && item.getUserId() != null && item.getUserId().equals(user.getUid())) {
                viewHolder.imgDeletePost.setVisibility(View.VISIBLE);
                viewHolder.imgDeletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on a post that is still uploading are ignored, and so are all taps
                        // when no listener was given. Like, comment, profile and share use the
                        // same guard.
                        if (!item.isUploading() && listener != null) {
                            listener.onDelete(position, convertView, viewHolder.imgDeletePost);
                        }
                    }
                });
            } else {
                viewHolder.imgDeletePost.setVisibility(View.GONE);
            }
            viewHolder.tvLikeFeedCount.setText(String.valueOf(item.getLikeCount()));
            viewHolder.tvCommentFeedCount.setText(String.valueOf(item.getCommentCount()));
            // Uses the same like styling as changeLike, so a full bind and a partial refresh draw
            // a row identically.
            viewHolder.imgLike.setImageResource(item.isLiked() ? R.drawable.like_icon_big_hover : R.drawable.like_icon_big);
            viewHolder.tvLikeFeed.setText(item.isLiked() ? R.string.unlike : R.string.like);
            viewHolder.tvLikeFeed.setTextColor(item.isLiked() ? MAIN_COLOR : GRAY_COLOR);


            viewHolder.llLikeFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        // Passes the liked state at tap time, so the listener can tell a like from
                        // an unlike; it can then call changeLike on this convertView.
                        listener.onLikeChange(position, convertView, item.isLiked());
                    }
                }
            });

            viewHolder.llCommentFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        listener.onComment(position, convertView);
                    }
                }
            });

            //view profile
            View.OnClickListener viewProfileListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        listener.onViewProfile(position, convertView);
                    }
                }
            };

            // Avatar and name share one listener, so both open the same profile.
            viewHolder.imgFeedAvatar.setOnClickListener(viewProfileListener);
            viewHolder.tvUserName.setOnClickListener(viewProfileListener);

            viewHolder.llShareFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        listener.onShare(position, convertView);
                    }
                }
            });
        }


    }

    /**
     * Holds references to one row's child views; the fields are filled by getViewHolder.
     */
    static class ViewHolder {
        public ImageView imgFeedAvatar;
        public TextView tvUserName;
        public TextView tvFeedTime;
        public TextView tvRanking;
        public TextView tvFeedMessage;
        public ImageView imgFeed;
        public TextView tvLikeFeedCount;
        public TextView tvCommentFeedCount;
        public View llLikeFeed;
        public View llCommentFeed;
        public View llShareFeed;
        public ImageView imgLike;
        public TextView tvLikeFeed;
        public ImageView imgAd;
        public View llWallItem;
        public FrameLayout flFeed;
        public View progressUploading;
        public View progressImageLoading;
        public View progressAvatarLoading;
        public View imgDeletePost;
    }

    /**
     * Every row, ads included, reports itself as enabled, so the list treats each one as
     * clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
