package com.pelrelix.shok.adapter;

import com.pelrelix.shok.domain.ImageItem;

/**
 * Receives both the position and the item, so implementations need no separate lookup.
 */
public interface IPhotoClickListener {
    /**
     * Handle click event on photo item.
     *
     * @param position
     * @param item
     */
    void onPhotoItemClicked(int position, ImageItem item);
}
