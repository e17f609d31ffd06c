/*
 * Backs a ViewPager of full-size photos. instantiateItem inflates a page, adds it to the container
 * and returns the page view itself as the key. isViewFromObject compares that key by identity, and
 * destroyItem removes it. Each page starts a Glide load of its item's photo URL with a
 * placeholder. The item list is held as given, so after a caller changes it, notifyDataSetChanged
 * is needed before the pager sees the new count.
 */
package com.pelrelix.shok.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelrelix.shok.GlideApp;
import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.ImageItem;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

/**
 * One photo per page. A tap on a page is passed to the listener with its position and item;
 * with no listener the pages are not clickable.
 */
public class FamePhotoAdapter extends PagerAdapter {
    /**
     * getCount reads this list's size on every call.
     */
    private List<ImageItem> items;
    /**
     * May be null, as TournamentPhotoAdapter passes it.
     */
    private IPhotoClickListener listener;

    public FamePhotoAdapter(List<ImageItem> items, IPhotoClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view as its key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // attachToRoot is false so that the page is added explicitly below and returned as the
        // key.
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo_page, container, false);
        final View progressImageLoading = page.findViewById(R.id.progressImageLoading);
        // position and item are final, so the click listener captures them. A page built at
        // position 2 keeps reporting position 2 and that item even if the list changes afterwards.
        final ImageItem item = items.get(position);
        // The spinner stays until Glide reports success or failure; returning false lets Glide
        // still set the drawable.
        GlideApp.with(container.getContext())
                .load(item.getPhotoUrl())
                .placeholder(R.drawable.default_img)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so
                        // the page does not shift.
                        progressImageLoading.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        progressImageLoading.setVisibility(View.INVISIBLE);
                        return false;
                    }
                }).into((ImageView) page.findViewById(R.id.imgPhoto));
        if (listener != null) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPhotoItemClicked(position, item);
                }
            });
        }
        // The page must be in the container before it is returned as the key.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the page returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }
}
