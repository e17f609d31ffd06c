/*
 * Binds classified listings and interleaved ad rows into list rows. The constructor reads theme
 * colours into static fields, the logged-in user from preferences, and the two foreground masks.
 * getViewHolder looks up each child view of a row once, and bindView fills that holder for one
 * item. Ads show only a clickable banner image. Listings show text, an uploader line, an image
 * loaded through Glide, call and email actions, a delete button on the user's own posts, and a
 * premium or normal colour scheme. Delete clicks are forwarded to the IClassifieldListener given
 * at construction.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.GlideApp;
import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.Classifields;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.shok.util.TimeAgo;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ClassifieldsAdapter extends SimpleBaseAdapter<Classifields, ClassifieldsAdapter.ViewHolder> {
    /**
     * The colours are static, so each new adapter overwrites the values every instance reads; all
     * six are resolved from resources in the constructor.
     */
    private static int defaultColor;
    private static int selectedColor;
    private static int blackColor;
    private static int defaultFrameColor;
    private static int selectedFrameColor;
    private static int uploaderTextColor;
    private ColorDrawable mask;
    private ColorDrawable transparentMask;
    private TimeAgo timeAgo;
    /**
     * Logged-in user, read once at construction; it may be null, and then no row shows the delete
     * button.
     */
    private UserInfo user;
    /**
     * Receives delete clicks; it may be null, and bindView then ignores them.
     */
    private IClassifieldListener listener;

    /**
     * Holds the row's child views; imgAd and llClassifields are the two alternative blocks that
     * bindView switches between.
     */
    public static class ViewHolder {
        public ImageView imgClassifields;
        public TextView tvClassifieldsMessage;
        public TextView tvClassifieldsPrice;
        public TextView tvClassifieldsLocation;
        public View llClassifieldsFrame;
        public View llClassifieldsActionFrame;
        public TextView tvClassifieldsCall;
        public TextView tvClassifieldsEmail;
        public TextView tvClassifieldsUploader;
        public View imgDelClassifield;
        public ImageView imgAd;
        public View llClassifields;
        public FrameLayout flClassifield;
        public View progressUploading;
        public View progressImageLoading;
    }

    public ClassifieldsAdapter(Context context, List<Classifields> objects, IClassifieldListener listener) {
        super(context, R.layout.item_classifields, objects);
        defaultColor = context.getResources().getColor(R.color.white);
        selectedColor = context.getResources().getColor(R.color.main);
        blackColor = context.getResources().getColor(R.color.black);
        defaultFrameColor = context.getResources().getColor(R.color.tab_bg);
        selectedFrameColor = context.getResources().getColor(R.color.classifield_frame);
        uploaderTextColor = context.getResources().getColor(R.color.menu_text);
        timeAgo = new TimeAgo(context);
        this.listener = listener;
        // The user is loaded under the key user_login only here, so a later change of login is not
        // seen by this adapter.
        user = PreferenceHelper.getObject(context, "user_login", UserInfo.class);

        // Mask will be used when item is uploading.
        mask = (ColorDrawable) context.getResources().getDrawable(R.drawable.mask);
        // transparentMask replaces mask on rows that are not uploading, so a rebound row does not
        // keep the dimmed foreground.
        transparentMask = (ColorDrawable) context.getResources().getDrawable(R.drawable.transparent_mask);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    protected ViewHolder getViewHolder(View convertView) {
        // Each child view is found by id once here, so bindView can write to these fields without
        // further lookups.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgClassifields = (ImageView) convertView.findViewById(R.id.imgClassifields);
        viewHolder.tvClassifieldsMessage = (TextView) convertView.findViewById(R.id.tvClassifieldsMessage);
        viewHolder.tvClassifieldsPrice = (TextView) convertView.findViewById(R.id.tvClassifieldsPrice);
        viewHolder.tvClassifieldsLocation = (TextView) convertView.findViewById(R.id.tvClassifieldsLocation);
        viewHolder.llClassifieldsFrame = convertView.findViewById(R.id.llClassifieldsFrame);
        viewHolder.llClassifieldsActionFrame = convertView.findViewById(R.id.llClassifieldsActionFrame);
        viewHolder.tvClassifieldsCall = (TextView) convertView.findViewById(R.id.tvClassifieldsCall);
        viewHolder.tvClassifieldsEmail = (TextView) convertView.findViewById(R.id.tvClassifieldsEmail);
        viewHolder.tvClassifieldsUploader = (TextView) convertView.findViewById(R.id.tvClassifieldsUploader);
        viewHolder.imgDelClassifield = convertView.findViewById(R.id.imgDelClassifield);
        viewHolder.imgAd = (ImageView) convertView.findViewById(R.id.imgAd);
        viewHolder.llClassifields = convertView.findViewById(R.id.llClassifields);
        viewHolder.flClassifield = (FrameLayout) convertView.findViewById(R.id.flClassifield);
        viewHolder.progressUploading = convertView.findViewById(R.id.progressUploading);
        viewHolder.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
        return viewHolder;
    }

    @Override
    protected void bindView(final ViewHolder objHolder, final Classifields item, final int position, final View convertView, ViewGroup parent) {
        // Both branches set the visibility of llClassifields and imgAd, so a row view rebound from
        // an ad to a listing, or back, shows only the right block.
        if (item.isAd()) {
            objHolder.llClassifields.setVisibility(View.GONE);
            objHolder.imgAd.setVisibility(View.VISIBLE);
            GlideApp.with(getContext())
                    .load(item.getAd().getImageUrl())
                    .placeholder(R.drawable.default_img)
                    .into(objHolder.imgAd);
            // A phone number takes precedence over a URL; if both are empty the click does
            // nothing.
            objHolder.imgAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getAd().getPhone())) {
                        Utilities.sendPhoneCall(getContext(), item.getAd().getPhone());
                    } else if (!TextUtils.isEmpty(item.getAd().getUrl())) {
                        Utilities.openBrowser(getContext(), item.getAd().getUrl());
                    }
                }
            });
        } else {
            objHolder.llClassifields.setVisibility(View.VISIBLE);
            objHolder.imgAd.setVisibility(View.GONE);

            objHolder.tvClassifieldsLocation.setText(item.getLocation());
            objHolder.tvClassifieldsMessage.setText(item.getMessage());
            // The price string gets a fixed suffix, so a price string of 25 shows as 25 ONO.
            objHolder.tvClassifieldsPrice.setText(item.getPriceString() + " ONO");

            // createdAt must match the pattern yyyy-MM-dd HH:mm:ss zzz. The parsed Date becomes
            // epoch milliseconds for TimeAgo, whose text fills the second slot of the uploader
            // line: Posted by <nickname> - <relative time>.
            long ago = Utilities.stringToDate(item.getCreatedAt(), "yyyy-MM-dd HH:mm:ss zzz").getTime();
            String strAgo = timeAgo.timeAgo(ago);
            String uploadMessage = "Posted by %s - %s";
            objHolder.tvClassifieldsUploader.setText(String.format(Locale.US, uploadMessage, item.getUserNickname(), strAgo));

            // While uploading, the dim mask and the upload spinner are shown and the image-loading
            // spinner is hidden. The other branch reverses all three, so a rebound row is reset
            // either way.
            if (item.isUploading()) {
                objHolder.progressImageLoading.setVisibility(View.INVISIBLE);
                objHolder.flClassifield.setForeground(mask);
                objHolder.progressUploading.setVisibility(View.VISIBLE);

                // With no local URL the image view is hidden; the non-uploading branch makes it
                // visible again.
                if (TextUtils.isEmpty(item.getLocalUrl())) {
                    objHolder.imgClassifields.setVisibility(View.GONE);
                } else {
                    objHolder.imgClassifields.setVisibility(View.VISIBLE);
                    // A local URL that starts with http, which includes https, is loaded as a
                    // remote address; anything else is treated as a file path and wrapped in a
                    // File.
                    if (item.getLocalUrl().startsWith("http")) {
                        GlideApp.with(getContext())
                                .load(item.getLocalUrl())
                                .placeholder(R.drawable.place_holder_big)
                                .into(objHolder.imgClassifields);
                    } else {
                        GlideApp.with(getContext())
                                .load(new File(item.getLocalUrl()))
                                .placeholder(R.drawable.place_holder_big)
                                .into(objHolder.imgClassifields);
                    }
                }
            } else {
                objHolder.imgClassifields.setVisibility(View.VISIBLE);
                // The loading spinner stays visible until Glide reports success or failure. Both
                // callbacks return false, so Glide still sets the result or error drawable on the
                // view.
                objHolder.progressImageLoading.setVisibility(View.VISIBLE);
                GlideApp.with(getContext())
                        .load(item.getPhotoUrl())
                        .placeholder(R.drawable.place_holder_big)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                objHolder.progressImageLoading.setVisibility(View.INVISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                objHolder.progressImageLoading.setVisibility(View.INVISIBLE);
                                return false;
                            }
                        })
                        .into(objHolder.imgClassifields);
                objHolder.flClassifield.setForeground(transparentMask);
                objHolder.progressUploading.setVisibility(View.INVISIBLE);
            }

            // Call and email clicks do nothing when the listing has no phone or email. Each
            // listener captures this item, and binding again replaces it.
            objHolder.tvClassifieldsCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getPhone())) {
                        Utilities.sendPhoneCall(getContext(), item.getPhone());
                    }

                }
            });

            objHolder.tvClassifieldsEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getEmail())) {
                        Utilities.sendEmail(getContext(), item.getEmail());
                    }

                }
            });

            // Only the poster sees the delete button: both the logged-in user and the item's user
            // id must be present and equal. The click passes the position and row view captured at
            // bind time.
            if (user != null && item.getUserId() != null && item.getUserId().equals(user.getUid())) {
                objHolder.imgDelClassifield.setVisibility(View.VISIBLE);
                objHolder.imgDelClassifield.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onDeleteClassifield(position, convertView);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                objHolder.imgDelClassifield.setVisibility(View.INVISIBLE);
            }

            // isPremiumListing returns a nullable Boolean, and null counts as a normal listing.
            // Premium rows use the main colour as background with white text; normal rows do the
            // reverse, with black message text. Both branches set the same eight properties, so no
            // colour carries over from a previous binding.
            if (item.isPremiumListing() != null && item.isPremiumListing()) {
                objHolder.llClassifieldsFrame.setBackgroundColor(selectedColor);
                objHolder.tvClassifieldsLocation.setTextColor(defaultColor);
                objHolder.tvClassifieldsMessage.setTextColor(defaultColor);
                objHolder.tvClassifieldsPrice.setTextColor(defaultColor);
                objHolder.tvClassifieldsEmail.setTextColor(defaultColor);
                objHolder.tvClassifieldsCall.setTextColor(defaultColor);
                objHolder.llClassifieldsActionFrame.setBackgroundColor(selectedFrameColor);
                objHolder.tvClassifieldsUploader.setTextColor(defaultColor);
            } else {
                objHolder.llClassifieldsFrame.setBackgroundColor(defaultColor);
                objHolder.tvClassifieldsLocation.setTextColor(selectedColor);
                objHolder.tvClassifieldsMessage.setTextColor(blackColor);
                objHolder.tvClassifieldsPrice.setTextColor(selectedColor);
                objHolder.tvClassifieldsEmail.setTextColor(selectedColor);
                objHolder.tvClassifieldsCall.setTextColor(selectedColor);
                objHolder.llClassifieldsActionFrame.setBackgroundColor(defaultFrameColor);
                objHolder.tvClassifieldsUploader.setTextColor(uploaderTextColor);
            }
        }
    }
}
