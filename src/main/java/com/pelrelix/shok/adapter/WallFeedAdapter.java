/*
 * Binds a list of Wall items to list rows of two kinds. Ad rows show one image that dials a phone
 * number or opens a URL when tapped. Feed rows show the author, relative time, rank, a linkified
 * message, a photo, counts and like, comment, share and delete actions. getItemViewType picks the
 * row kind from isAd, and getView reuses the holder stored in each row's tag. Feed taps go to
 * IWallEventListener with the position and row view, except while the item is uploading; the
 * listener then calls changeLike to redraw the like controls in place.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class WallFeedAdapter extends BaseAdapter {

    /**
     * View type values handed to the list; getViewTypeCount returns 2, so these must stay 0 and 1,
     * because Android expects each type to lie in the range 0 up to the count.
     */
    private static int AD = 0;
    private static int FEED = 1;
    private List<Wall> dataSource;
    private Context context;
    private TimeAgo timeAgo;
    private LayoutInflater layoutInflater;
    /**
     * Drawn as the photo frame's foreground while a post is uploading, with transparentMask used
     * otherwise; both casts require the resources to be plain color drawables, or the constructor
     * throws ClassCastException.
     */
    private ColorDrawable mask;
    private ColorDrawable transparentMask;
    private IWallEventListener listener;

    private int screenWidth;
    /**
     * Text color of the like label: MAIN_COLOR when the item is liked, GRAY_COLOR when not.
     */
    private int MAIN_COLOR;
    private int GRAY_COLOR;
    /**
     * Read once from preferences under "user_login" and used only to decide whether a row shows
     * the delete button; it may be null, and a later login change is not seen by this adapter
     * instance.
     */
    private UserInfo user;

    public WallFeedAdapter(Context context, List<Wall> dataSource, IWallEventListener listener) {
        this.dataSource = dataSource;
        this.context = context;
        this.timeAgo = new TimeAgo(context);
        this.listener = listener;
        this.mask = (ColorDrawable) context.getResources().getDrawable(R.drawable.mask);
        this.transparentMask = (ColorDrawable) context.getResources().getDrawable(R.drawable.transparent_mask);
        GRAY_COLOR = context.getResources().getColor(R.color.menu_text);
        MAIN_COLOR = context.getResources().getColor(R.color.main);
        user = PreferenceHelper.getObject(context, "user_login", UserInfo.class);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screenWidth = Utilities.getScreenSize(context).x;

    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Wall getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Because the list recycles views per type, a convertView handed to getView for an ad
        // position was built by the ad branch, so the tag casts below match.
        return getItem(position).isAd() ? AD : FEED;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Wall item = getItem(position);
        if (getItemViewType(position) == AD) {
            // A fresh holder is made on every call but is replaced by the tagged one when the row
            // is recycled; only a newly inflated row keeps it.
            AdViewHolder adViewHolder = new AdViewHolder();
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_ad, parent, false);
                adViewHolder.imgAd = (ImageView) convertView.findViewById(R.id.imgAd);
                convertView.setTag(adViewHolder);
            } else {
                adViewHolder = (AdViewHolder) convertView.getTag();
            }
            GlideApp.with(getContext())
                    .load(item.getAd().getImageUrl())
                    .into(adViewHolder.imgAd);
            adViewHolder.imgAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A phone number wins over a URL: an ad with both set dials the phone; with
                    // both empty the tap does nothing.
                    if (!TextUtils.isEmpty(item.getAd().getPhone())) {
                        Utilities.sendPhoneCall(getContext(), item.getAd().getPhone());
                    } else if (!TextUtils.isEmpty(item.getAd().getUrl())) {
                        Utilities.openBrowser(getContext(), item.getAd().getUrl());
                    }
                }
            });
        } else {
            final FeedViewHolder holder;
            // A new row looks up all of its child views once and keeps them in the holder;
            // recycled rows skip every findViewById.
            if (convertView == null) {
                holder = new FeedViewHolder();
                convertView = layoutInflater.inflate(R.layout.item_feed, parent, false);
                holder.imgFeedAvatar = (ImageView) convertView.findViewById(R.id.imgFeedAvatar);
                holder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
                holder.tvFeedTime = (TextView) convertView.findViewById(R.id.tvFeedTime);
                holder.tvRanking = (TextView) convertView.findViewById(R.id.tvRanking);
                holder.tvFeedMessage = (TextView) convertView.findViewById(R.id.tvFeedMessage);
                holder.imgFeed = (ImageView) convertView.findViewById(R.id.imgFeed);
                holder.tvLikeFeedCount = (TextView) convertView.findViewById(R.id.tvLikeFeedCount);
                holder.tvCommentFeedCount = (TextView) convertView.findViewById(R.id.tvCommentFeedCount);
                holder.llLikeFeed = convertView.findViewById(R.id.llLikeFeed);
                holder.llCommentFeed = convertView.findViewById(R.id.llCommentFeed);
                holder.llShareFeed = convertView.findViewById(R.id.llShareFeed);
                holder.imgLike = (ImageView) convertView.findViewById(R.id.imgLike);
                holder.tvLikeFeed = (TextView) convertView.findViewById(R.id.tvLikeFeed);
                holder.llWallItem = convertView.findViewById(R.id.llWallItem);
                holder.flFeed = (FrameLayout) convertView.findViewById(R.id.flFeed);
                holder.progressUploading = convertView.findViewById(R.id.progressUploading);
                holder.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
                holder.progressAvatarLoading = convertView.findViewById(R.id.progressAvatarLoading);
                holder.imgDeletePost = convertView.findViewById(R.id.imgDeletePost);
                convertView.setTag(holder);
            } else {
                holder = (FeedViewHolder) convertView.getTag();
            }
            // The avatar spinner is shown on every bind and hidden by whichever Glide callback
            // fires; both return false so Glide still sets the loaded image, or its failure
            // handling, on the ImageView.
            holder.progressAvatarLoading.setVisibility(View.VISIBLE);

            GlideApp
                    .with(getContext())
                    .load(item.getAvatar())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.progressAvatarLoading.setVisibility(View.INVISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressAvatarLoading.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(holder.imgFeedAvatar);

            holder.tvUserName.setText(item.getNickname());
            // The timestamp text is parsed with a zone-aware pattern, then TimeAgo turns its
            // millisecond value into relative text for the row.
            Date date = GeneralUtil.stringToDate(item.getCreateAt(), "yyyy-MM-dd HH:mm:ss zzz");
            holder.tvFeedTime.setText(timeAgo.timeAgo(date.getTime()));
            holder.tvRanking.setText(item.getFormattedRank());

            String message = item.getMessage();
            // A null or empty message becomes "" before linkifying, so the recycled TextView is
            // always overwritten and never keeps the previous item's text.
            if (TextUtils.isEmpty(message)) {
                message = "";
            }
            holder.tvFeedMessage.setText(GeneralUtil.linkifyHtml(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));
            // Without LinkMovementMethod the web and email links made by linkifyHtml would be
            // drawn but would not respond to taps.
            holder.tvFeedMessage.setMovementMethod(LinkMovementMethod.getInstance());

            if (item.isUploading()) {
                // While uploading, the image comes from the local copy, so the image loading
                // spinner is always hidden and no photo URL is kept as shown.
                holder.progressImageLoading.setVisibility(View.INVISIBLE);
                // Clearing the remembered URL makes the next non-uploading bind of this row
                // request the photo again, even if the finished post has the same URL as before.
                holder.imgFeed.setTag(R.id.imgFeed, null);
                if (TextUtils.isEmpty(item.getLocalUrl())) {
                    holder.imgFeed.setVisibility(View.GONE);
                } else {
                    holder.imgFeed.setVisibility(View.VISIBLE);
                    // The local reference may already be a remote address, loaded as a string; any
                    // other value is treated as a file path on the device.
                    if (item.getLocalUrl().startsWith("http")) {
                        GlideApp
                                .with(getContext())
                                .load(item.getLocalUrl())
                                .into(holder.imgFeed);
                    } else {
                        GlideApp
                                .with(getContext())
                                .load(new File(item.getLocalUrl()))
                                .into(holder.imgFeed);
                    }
                }
                // The darkening mask and the upload spinner mark the post as in progress; the else
                // branch resets both, so a recycled row never keeps them.
                holder.flFeed.setForeground(mask);
                holder.progressUploading.setVisibility(View.VISIBLE);
            } else {
                // With no photo the image is hidden and its spinner cleared, but the remembered
                // URL in the tag is left as it was.
                if (TextUtils.isEmpty(item.getPhotoUrl())) {
                    holder.progressImageLoading.setVisibility(View.INVISIBLE);
                    holder.imgFeed.setVisibility(View.GONE);
                } else {
                    holder.imgFeed.setVisibility(View.VISIBLE);
                    // The photo URL last requested for this ImageView is kept in its tag under
                    // R.id.imgFeed (Glide keeps its request in the plain tag). A recycled row
                    // already showing the same URL skips the request and its spinner, so rebinding
                    // an unchanged row does not reload the image.
                    if (holder.imgFeed.getTag(R.id.imgFeed) == null ||
                            !holder.imgFeed.getTag(R.id.imgFeed).equals(item.getPhotoUrl())) {
                        holder.progressImageLoading.setVisibility(View.VISIBLE);
                        GlideApp
                                .with(getContext())
                                .load(item.getPhotoUrl())
                                .placeholder(R.drawable.place_holder_big)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        holder.progressImageLoading.setVisibility(View.INVISIBLE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        holder.progressImageLoading.setVisibility(View.INVISIBLE);
                                        return false;
                                    }
                                })
                                .into(holder.imgFeed);
                        // The URL is remembered right after the request starts, not on success, so
                        // a failed load is not retried on later binds of the same row unless its
                        // URL changes.
                        holder.imgFeed.setTag(R.id.imgFeed, item.getPhotoUrl());
                    }
                }
                holder.flFeed.setForeground(transparentMask);
                holder.progressUploading.setVisibility(View.INVISIBLE);
            }
            // The delete button appears only when a logged-in user's uid equals the post's userId;
            // the null checks hide it when nobody is logged in or the post has no user id.
            if (user != null && item.getUserId() != null && item.getUserId().equals(user.getUid())) {
                holder.imgDeletePost.setVisibility(View.VISIBLE);
                // Click listeners on recycled views are replaced on every bind, so each one
                // captures the current item, position and row instead of those of the item the
                // view showed before.
                final View finalConvertView = convertView;
                holder.imgDeletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Like every action below, a delete tap is ignored while the item is still
                        // uploading or when no listener was given.
                        if (!item.isUploading() && listener != null) {
                            listener.onDelete(position, finalConvertView, holder.imgDeletePost);
                        }
                    }
                });
            } else {
                holder.imgDeletePost.setVisibility(View.GONE);
            }

            // Counts come straight from the item; changeLike later updates the like count in place
            // without a full rebind.
            holder.tvLikeFeedCount.setText(String.valueOf(item.getLikeCount()));
            holder.tvCommentFeedCount.setText(String.valueOf(item.getCommentCount()));

            // Icon, label and color all follow isLiked, and changeLike repeats the same three
            // lines, so both places must change together.
            holder.imgLike.setImageResource(item.isLiked() ? R.drawable.like_icon_big_hover : R.drawable.like_icon_big);
            holder.tvLikeFeed.setText(item.isLiked() ? R.string.unlike : R.string.like);
            holder.tvLikeFeed.setTextColor(item.isLiked() ? MAIN_COLOR : GRAY_COLOR);

            // A final copy of the row view is needed because the anonymous listeners below can
            // only capture effectively final locals.
            final View itemView = convertView;
            holder.llLikeFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        // The liked state passed is the one before the tap; this adapter does not
                        // toggle it, the listener decides what to do.
                        listener.onLikeChange(position, itemView, item.isLiked());
                    }
                }
            });

            holder.llCommentFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        listener.onComment(position, itemView);
                    }
                }
            });

            // One listener is shared by the avatar and the name, so tapping either opens the same
            // profile action.
            View.OnClickListener viewProfileListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        listener.onViewProfile(position, itemView);
                    }
                }
            };
            holder.imgFeedAvatar.setOnClickListener(viewProfileListener);
            holder.tvUserName.setOnClickListener(viewProfileListener);

            holder.llShareFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isUploading() && listener != null) {
                        listener.onShare(position, itemView);
                    }
                }
            });
        }
        return convertView;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Redraws the like area of a row already on screen. The tag check skips ad rows, whose tag is
     * an AdViewHolder. The new count is written to both the Wall and the label, but isLiked is
     * only read here, so the caller must update the item's liked flag first or the icon and label
     * stay unchanged; for example, after liking a post with 4 likes the caller sets liked and
     * passes 5.
     */
    public void changeLike(int position, int likeCount, View convertView) {
        Object tag = convertView.getTag();
        if (tag instanceof FeedViewHolder) {
            FeedViewHolder viewHolder = (FeedViewHolder) tag;
            Wall item = getItem(position);
            item.setLikeCount(likeCount);
            viewHolder.tvLikeFeedCount.setText(String.valueOf(likeCount));

            viewHolder.imgLike.setImageResource(item.isLiked() ? R.drawable.like_icon_big_hover : R.drawable.like_icon_big);
            viewHolder.tvLikeFeed.setText(item.isLiked() ? R.string.unlike : R.string.like);
            viewHolder.tvLikeFeed.setTextColor(item.isLiked() ? MAIN_COLOR : GRAY_COLOR);
        }
    }

    /**
     * Returns the adapter's own list, the same one the constructor received, so changes made
     * through it show up in getCount and getItem.
     */
    public List<Wall> getDatasource() {
        return dataSource;
    }

    public void addAll(Collection<Wall> collection) {
        // Appends to the shared list without notifying the list view; the caller must call
        // notifyDataSetChanged for the new rows to appear.
        dataSource.addAll(collection);
    }

    /**
     * Holder kept in an ad row's tag so recycled ad rows skip the image lookup.
     */
    private static class AdViewHolder {
        public ImageView imgAd;
    }

    /**
     * Holder kept in a feed row's tag; changeLike reads it to reach the like controls of a row
     * already on screen.
     */
    private static class FeedViewHolder {
        public View imgDeletePost;
        public View progressAvatarLoading;
        public View progressImageLoading;
        public View progressUploading;
        public FrameLayout flFeed;
        public View llWallItem;
        public TextView tvLikeFeed;
        public ImageView imgLike;
        public View llShareFeed;
        public View llLikeFeed;
        public View llCommentFeed;
        public TextView tvCommentFeedCount;
        public TextView tvLikeFeedCount;
        public ImageView imgFeed;
        public TextView tvFeedMessage;
        public TextView tvRanking;
        public TextView tvFeedTime;
        public TextView tvUserName;
        public ImageView imgFeedAvatar;
    }
}
