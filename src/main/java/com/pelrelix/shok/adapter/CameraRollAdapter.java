/*
 * Grid adapter for camera-roll items with sticky section headers. Each cell loads its image from
 * the item's file path through Glide and shows a progress view until the load succeeds or fails.
 * Adjacent items are grouped under a header whose id is the hash of the item's name. A header
 * shows the name, a "dd MMM" date and a place name found by reverse geocoding in an AsyncTask.
 * Place names are cached in locations by header position, and threadsAlreadyExecuted keeps at most
 * one lookup started per position.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.GlideApp;
import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.CameraRollItem;
import com.pelrelix.utility.Utilities;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CameraRollAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private LayoutInflater mInflater;
	private List<CameraRollItem> datasource;
	/**
	 * Maps header position to place text; an empty string means the lookup failed or found
	 * nothing.
	 */
	private Map<Integer, String> locations;
	private Context context;
	/**
	 * Positions whose lookup has been started; entries are never removed, and a failed lookup
	 * still caches an empty string, so no position is looked up twice.
	 */
	private List<Integer> threadsAlreadyExecuted;

	public CameraRollAdapter(Context context, List<CameraRollItem> list) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.datasource = list;
		this.context = context;
		locations = new HashMap<>();
		threadsAlreadyExecuted = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return datasource.size();
	}

	@Override
	public CameraRollItem getItem(int position) {
		return datasource.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while the list is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final ItemViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_gallery, viewGroup, false);
			viewHolder = new ItemViewHolder();
			viewHolder.imgGalleryItem = (ImageView) convertView.findViewById(R.id.imgGalleryItem);
			viewHolder.progressImageLoading = convertView.findViewById(R.id.progressImageLoading);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}
		// The progress view is shown on every bind and hidden by the listener on either outcome;
		// returning false lets Glide go on and set the image or its placeholder as usual.
		viewHolder.progressImageLoading.setVisibility(View.VISIBLE);
		GlideApp.with(context).load(new File(getItem(position).getImagePath())).placeholder(R.drawable.default_img).
				listener(new RequestListener<Drawable>() {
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
				}).into(viewHolder.imgGalleryItem);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Adjacent items whose names have the same hashCode share one header.
		return getItem(position).getName().hashCode();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_header_camera_roll, parent, false);
			viewHolder = new HeaderViewHolder();
			viewHolder.tvCameraRollName = (TextView) convertView.findViewById(R.id.tvCameraRollName);
			viewHolder.tvCameraRollLocation = (TextView) convertView.findViewById(R.id.tvCameraRollLocation);
			viewHolder.tvCameraRollDate = (TextView) convertView.findViewById(R.id.tvCameraRollDate);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}

		CameraRollItem header = getItem(position);
		// The position is stored so that a finishing lookup can tell whether this recycled holder
		// still shows its header.
		viewHolder.position = position;
		viewHolder.tvCameraRollName.setText(header.getName());
		viewHolder.tvCameraRollDate.setText(Utilities.formatDate(header.getDate(), "dd MMM"));

		// The first bind of a header with a location starts a lookup, and the task fills the text
		// later if the view still shows that header. Later binds read the cached text. Headers
		// without a cached place show none.
		if (!locations.containsKey(position)) {
			viewHolder.tvCameraRollLocation.setText("");
			if (header.hasLocation() && !threadsAlreadyExecuted.contains(position)) {
				new GetLocationTask(position, header.getLat(), header.getLng()).execute(viewHolder);
				threadsAlreadyExecuted.add(position);
			}
		} else {
			viewHolder.tvCameraRollLocation.setText(locations.get(position));
		}

		return convertView;
	}

	private class GetLocationTask extends AsyncTask<HeaderViewHolder, Void, String> {
		private HeaderViewHolder viewHolder;
		private String lat;
		private String lng;
		private int pos;
		Geocoder geocoder;

		/**
		 * A new Geocoder is made for each task using the device's default locale.
		 */
		GetLocationTask(int pos, String lat, String lng) {
			this.pos = pos;
			this.lat = lat;
			this.lng = lng;
			this.geocoder = new Geocoder(CameraRollAdapter.this.context, Locale.getDefault());
		}

		@Override
		protected String doInBackground(HeaderViewHolder... params) {
			// The result is written to the holder that was passed when the task started, unless it
			// was rebound to another header meanwhile.
			this.viewHolder = params[0];
			String addressResult = "";
			try {
				// The coordinate strings are parsed with Double.valueOf; NumberFormatException is
				// an IllegalArgumentException, so a malformed value also ends in that catch.
				// Locality and sub-locality are joined with no separator, and a missing locality
				// leaves only the sub-locality.
				List<Address> addresses = geocoder.getFromLocation(Double.valueOf(lat), Double.valueOf(lng), 1);
				if (addresses != null && addresses.size() > 0) {
					if (addresses.get(0).getLocality() != null)
						addressResult = addresses.get(0).getLocality();
					if (addresses.get(0).getSubLocality() != null)
						addressResult += addresses.get(0).getSubLocality();
				}

			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
				addressResult = "not available";
			} catch (IOException e) {
				e.printStackTrace();
				addressResult = "not available";
			}
			return addressResult;
		}

		@Override
		protected void onPostExecute(String result) {
			// The failure marker becomes empty before caching, so a failure and an empty result
			// look the same and neither is retried.
			if (result.equalsIgnoreCase("not available")) {
				result = "";
			}
			locations.put(pos, result);
			// The text is written only if the holder was not rebound to another header while the
			// lookup ran; the cache is updated either way.
			if (viewHolder.position == pos)
				viewHolder.tvCameraRollLocation.setText(result);
		}
	}

	private static class ItemViewHolder {
		ImageView imgGalleryItem;
		View progressImageLoading;
	}

	/**
	 * The position field is the header position last bound to this holder, which GetLocationTask
	 * reads to decide whether to fill in the text.
	 */
	private static class HeaderViewHolder {
		TextView tvCameraRollName;
		TextView tvCameraRollLocation;
		TextView tvCameraRollDate;
		int position;
	}
}
