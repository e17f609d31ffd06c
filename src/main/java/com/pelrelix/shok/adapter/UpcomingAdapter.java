/*
 * Shows each tournament as one line of text: its name followed by its start and end dates,
 * reformatted to day/month.
 */
package com.pelrelix.shok.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrelix.shok.R;
import com.pelrelix.shok.domain.Tournament;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.SimpleBaseAdapter;

import java.util.List;

/**
 * this is custom adapter which is used for Tournaments Upcoming
 */
public class UpcomingAdapter extends SimpleBaseAdapter<Tournament, UpcomingAdapter.ViewHolder> {
	private String SEPARATE;

	public UpcomingAdapter(Context context, List<Tournament> objects) {
		super(context, R.layout.item_upcoming, objects);
		// The separator text is read from resources once, not on every bind.
		SEPARATE = context.getString(R.string.separate);
	}

	static class ViewHolder {
		public TextView tvTournamentName;
	}

	@Override
	protected ViewHolder getViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvTournamentName = (TextView) convertView.findViewById(R.id.tvTournamentName);
		return viewHolder;
	}

	@Override
	protected void bindView(ViewHolder objHolder, Tournament item, int position, View convertView, ViewGroup parent) {
		// Both timestamps must match the zone-suffixed pattern shown; the output keeps only the
		// day and the month.
		String start = Utilities.formatDate(item.getStarting(), "yyyy-MM-dd HH:mm:ss zzz", "dd/MM");
		String end = Utilities.formatDate(item.getEnding(), "yyyy-MM-dd HH:mm:ss zzz", "dd/MM");
		// The parts are joined by single spaces as name, start, separator, end.
		objHolder.tvTournamentName.setText(item.getName() + " " + start + " " + SEPARATE + " " + end);
	}

}
