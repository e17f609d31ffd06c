package com.pelrelix.shok.adapter;

import com.pelrelix.shok.domain.ImageItem;

import java.util.List;

/**
 * The tournament photo pager: the same pages as the Hall of Fame, without tap handling.
 */
public class TournamentPhotoAdapter extends FamePhotoAdapter {

    public TournamentPhotoAdapter(List<ImageItem> items) {
        super(items, null);
    }
}
