/*
 * Drives a grid with sticky section headers over gallery groups. The constructor flattens every
 * group's images into one list in group order. Grid items come from that flat list, while headers
 * and their item counts come from the group list, so header i spans the next getCountForHeader(i)
 * items. Thumbnails and header ad banners load through Universal Image Loader, and ad headers open
 * a call or a browser when tapped.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.GalleryItem;
import com.pelrelix.shok.domain.ImageItem;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.widget.ProgressLoadingListener;
import com.pelrelix.utility.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    private LayoutInflater mInflater;
    private DisplayImageOptions adOption;
    private DisplayImageOptions imageOption;
    /**
     * Flat list of all images, built once by init; positions passed to getItem and getView index
     * into it.
     */
    private List<ImageItem> children;
    /**
     * Groups in display order, one header each; the list passed in is kept, not copied.
     */
    private List<GalleryItem> parents;
    private Context context;

    private static class HeaderViewHolder {
        public TextView tvHeaderName;
        public TextView tvHeaderDate;
        public ImageView imgAd;
        public View llGalleryHeader;
        public View viewBottomLine;
    }

    private static class ItemViewHolder {
        public ImageView imgGalleryItem;
        public View progressImageLoading;
    }

    public GalleryAdapter(Context context, List<GalleryItem> objects) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adOption = GeneralUtil
                .getStrectchDisplayOption(R.drawable.default_img);
        imageOption = GeneralUtil
                .getAdapterScaleDisplayOption(R.drawable.default_img);
        // parents must be set before init, which reads it to build children.
        parents = objects;
        init();
        this.context = context;
    }

    private void init() {
        // For groups holding 3 and 2 images, children gets 5 entries: indices 0-2 from the first
        // group and 3-4 from the second.
        children = new ArrayList<ImageItem>();

        for (GalleryItem parent : parents) {
            for (ImageItem child : parent.getImages()) {
                children.add(child);
            }
        }
    }

    /**
     * Linear scan over every group's images using equals; returns the first group that contains a
     * matching image, or null if none does.
     */
    public GalleryItem findGroupByChild(ImageItem childItem) {
        for (GalleryItem parent : parents) {
            for (ImageItem child : parent.getImages()) {
                if (child.equals(childItem)) return parent;
            }
        }

        return null;
    }

    @Override
    public int getCount() {
        return children.size();
    }

    @Override
    public ImageItem getItem(int position) {
        return children.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the image's hashCode, so two equal images report the same id.
        return children.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder holderItem;
        // A row view is inflated only when none is passed in; its holder is stored as the tag and
        // read back on later calls.
        if (convertView == null) {
            holderItem = new ItemViewHolder();
            convertView = mInflater.inflate(R.layout.item_gallery, parent,
                    false);
            holderItem.imgGalleryItem = (ImageView) convertView
                    .findViewById(R.id.imgGalleryItem);
            holderItem.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
            convertView.setTag(holderItem);
        } else {
            holderItem = (ItemViewHolder) convertView.getTag();
        }

        // The thumbnail URL is shown with the scaled option, and the spinner view is handed to
        // ProgressLoadingListener.
        ImageLoader.getInstance().displayImage(getItem(position).getThumbUrl(),
                holderItem.imgGalleryItem, imageOption, new ProgressLoadingListener(holderItem.progressImageLoading));
        return convertView;
    }

    @Override
    public int getCountForHeader(int header) {
        // With the 3-and-2 example, header 0 returns 3 and header 1 returns 2, matching the ranges
        // in children.
        return getHeaderItem(header).getImages().size();
    }

    public GalleryItem getHeaderItem(int header) {
        return parents.get(header);
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        HeaderViewHolder holderHeader;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_header_gallery,
                    parent, false);
            holderHeader = new HeaderViewHolder();
            holderHeader.tvHeaderName = (TextView) convertView
                    .findViewById(R.id.tvHeaderName);
            holderHeader.tvHeaderDate = (TextView) convertView
                    .findViewById(R.id.tvHeaderDate);
            holderHeader.imgAd = (ImageView) convertView
                    .findViewById(R.id.imgAd);
            holderHeader.llGalleryHeader = convertView.findViewById(R.id.llGalleryHeader);
            holderHeader.viewBottomLine = convertView.findViewById(R.id.viewBottomLine);
            convertView.setTag(holderHeader);
        } else {
            holderHeader = (HeaderViewHolder) convertView.getTag();
        }
        final GalleryItem item = getHeaderItem(header);
        // Ad headers hide the name and date block and the bottom line and show only the banner,
        // loaded with the stretch option. Tapping prefers the ad's phone number over its URL and
        // does nothing if both are empty.
        if (item.isAd()) {
            holderHeader.llGalleryHeader.setVisibility(View.GONE);
            holderHeader.imgAd.setVisibility(View.VISIBLE);
            holderHeader.viewBottomLine.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(item.getAd().getImageUrl(), holderHeader.imgAd, adOption);
            holderHeader.imgAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(item.getAd().getPhone())) {
                        Utilities.sendPhoneCall(context, item.getAd().getPhone());
                    } else if (!TextUtils.isEmpty(item.getAd().getUrl())) {
                        Utilities.openBrowser(context, item.getAd().getUrl());
                    }
                }
            });
        } else {
            // The non-ad branch restores all three visibilities, so a header view rebound from an
            // ad shows its name and date again.
            holderHeader.llGalleryHeader.setVisibility(View.VISIBLE);
            holderHeader.imgAd.setVisibility(View.GONE);
            holderHeader.viewBottomLine.setVisibility(View.VISIBLE);
            holderHeader.tvHeaderName.setText(getHeaderItem(header).getGroupName());
            holderHeader.tvHeaderDate.setText(getHeaderItem(header).getFormattedCreateAt());
        }
        return convertView;
    }

    @Override
    public int getNumHeaders() {
        return parents.size();
    }
}
