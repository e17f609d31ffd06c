/*
 * Shows menu entries, each an icon and a label, in a dropdown list, with a count badge on the
 * profile entry only.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelix.shok.GlobalApplication;
import com.pelrelix.shok.R;
import com.pelrelix.shok.widget.MenuItem;
import com.pelrelix.widget.SimpleBaseAdapter;

import java.util.List;

public class DropdownAdapter extends SimpleBaseAdapter<MenuItem, DropdownAdapter.ViewItemHolder>{

	public DropdownAdapter(Context context, List<MenuItem> arrData) {
		super(context, R.layout.item_menu_dropdown, arrData);
	}

	static class ViewItemHolder {
        public ImageView imgMenu;
        public TextView tvMenu;
        public TextView tvNumber;
    }

	@Override
	protected ViewItemHolder getViewHolder(View convertView) {
		ViewItemHolder viewHolder = new ViewItemHolder();
		viewHolder.imgMenu = (ImageView) convertView.findViewById(R.id.imgMenu);
		viewHolder.tvMenu = (TextView) convertView.findViewById(R.id.tvMenu);
		viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
		return viewHolder;
	}

	@Override
	protected void bindView(ViewItemHolder objHolder, MenuItem
			item, int position, View convertView, ViewGroup parent)
	{
		// The item's image resource both sets the icon and decides, below, whether this row gets
		// the badge.
		objHolder.imgMenu.setImageResource(item.getImage());
		objHolder.tvMenu.setText(item.getText());
		// Only the entry whose icon is me_icon shows the app-wide notification count. A null or
		// empty count hides the badge, and every other entry hides it too, so a rebound row never
		// keeps a stale number.
		if (item.getImage() == R.drawable.me_icon) {
			String notificationCount = GlobalApplication.getInstance().getNotificationCountString();
			if (TextUtils.isEmpty(notificationCount)) objHolder.tvNumber.setVisibility(View.GONE);
			else {
				objHolder.tvNumber.setVisibility(View.VISIBLE);
				objHolder.tvNumber.setText(notificationCount);
			}
		} else
			objHolder.tvNumber.setVisibility(View.GONE);
	}
}
