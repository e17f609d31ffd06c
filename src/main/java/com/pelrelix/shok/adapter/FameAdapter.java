/*
 * Fills grid cells for gallery groups, each with the group's name and a picture of its first image
 * loaded through Glide. getViewHolder looks up the image, name and spinner views once per cell.
 * bindView then chooses between a static placeholder and a tracked image load.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.GlideApp;
import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.GalleryItem;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.widget.SimpleBaseAdapter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class FameAdapter extends SimpleBaseAdapter<GalleryItem, FameAdapter.ViewHolder> {
    private DisplayImageOptions imageOption;

    public static class ViewHolder {
        public ImageView imgTournament;
        public TextView tvTournamentName;
        public View progressImageLoading;
    }

    public FameAdapter(Context context, List<GalleryItem> data) {
        super(context, R.layout.item_tournament, data);
        imageOption = GeneralUtil
                .getAdapterScaleDisplayOption(R.drawable.default_img);
    }

    @Override
    protected ViewHolder getViewHolder(View convertView) {
        // Each child view is found by id once here, and bindView writes to these fields.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imgTournament = (ImageView) convertView.findViewById(R.id.imgTournament);
        viewHolder.tvTournamentName = (TextView) convertView.findViewById(R.id.tvTournamentName);
        viewHolder.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
        return viewHolder;
    }

    @Override
    protected void bindView(final ViewHolder viewHolder, GalleryItem item, int position, View convertView,
                            ViewGroup parent) {

        // getImages() must be non-null. An empty list or an empty first thumbnail URL shows the
        // static placeholder with no spinner, after dropping a load the recycled cell still runs.
        if (item.getImages().size() == 0
                || TextUtils.isEmpty(item.getImages().get(0).getThumbUrl())) {
            GlideApp.with(getContext()).clear(viewHolder.imgTournament);
            viewHolder.imgTournament.setImageResource(R.drawable.place_holder_grid_view);
            viewHolder.progressImageLoading.setVisibility(View.INVISIBLE);
        } else {
            // The spinner is shown before the load starts and hidden by whichever of the two
            // callbacks Glide calls, so it clears on failure as well as on success.
            viewHolder.progressImageLoading.setVisibility(View.VISIBLE);
            GlideApp.with(getContext())
                    .load(item.getImages().get(0).getPhotoUrl())
                    .placeholder(R.drawable.default_img)
                    .listener(new RequestListener<Drawable>() {
                        // Both callbacks return false, so Glide still updates the image view
                        // itself; they only hide the spinner.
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
                    }).into(viewHolder.imgTournament);
        }

        // The group name is set whichever image branch ran.
        viewHolder.tvTournamentName.setText(item.getGroupName());

    }

}
