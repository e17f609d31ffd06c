/*
 * Turns a timestamp into a relative label such as seconds, minutes or hours ago, using string
 * resources, and beyond a day into a formatted absolute date. timeAgo(Date) delegates to
 * timeAgo(long), which compares the timestamp with the current clock, picks a bucket by elapsed
 * time and wraps the result in the resource prefix and suffix.
 */
package com.pelrelix.shok.util;

import android.content.Context;
import android.content.res.Resources;

import com.pelrelix.shok.R;
import com.pelrelix.utility.Utilities;

import java.util.Date;

public class TimeAgo {
	private static final String MONTH_OF_YEAR = "MMM dd 'at' hh:mm a";
	private static final String HOUR_AT_DAY = "hh:mm a";
	private static final String DAY_OF_WEEK = "EEEE 'at' hh:mm a";
	private static final String DAY_MONTH_YEAR = "MMM dd, yyyy";

	protected Context context;

	public TimeAgo(Context context) {
		this.context = context;
	}

	public String timeAgo(Date date) {
		return timeAgo(date.getTime());
	}

	public String timeAgo(long time) {
		String result = null;
		String suffix = null;
		String prefix = null;

		long now = new Date().getTime();
		// Positive for past times. Math.abs below makes future times read like past ones.
		long diff = now - time;
		Resources resources = context.getResources();
		prefix = resources.getString(R.string.time_ago_prefix);
		suffix = resources.getString(R.string.time_ago_suffix);

		// The long division happens before widening to double, so seconds are whole numbers: 1999
		// ms gives 1.0.
		double seconds = Math.abs(diff) / 1000;
		double minutes = seconds / 60;
		double hours = minutes / 60;
		double days = hours / 24;

		// Beyond a day the absolute date is shown, so no suffix is appended
		if (seconds < 45) {
			// Boundaries round toward the larger unit: 50 s shows one minute, and 100 minutes
			// gives hours of 1.67, which Math.round shows as 2 hours.
			result = resources.getString(R.string.time_ago_seconds,
					Math.round(seconds));
		} else if (seconds < 90) {
			result = resources.getString(R.string.time_ago_minute, 1);
		} else if (minutes < 45) {
			result = resources.getString(R.string.time_ago_minutes,
					Math.round(minutes));
		} else if (minutes < 90) {
			result = resources.getString(R.string.time_ago_hour, 1);
		} else if (hours < 24) {
			result = resources.getString(R.string.time_ago_hours,
					Math.round(hours));
		} else if (hours < 42) {
			// Covers 24 to just under 42 hours, so a time two calendar days back, such as 40 hours
			// ago, can still be called yesterday.
			result = resources.getString(R.string.time_ago_yesterday,
					Utilities.formatDate(time, HOUR_AT_DAY));
			suffix = null;
		} else if (days < 7) {
			result = Utilities.formatDate(time, DAY_OF_WEEK);
			suffix = null;
		} else if (days < 365) {
			result = Utilities.formatDate(time, MONTH_OF_YEAR);
			suffix = null;
		} else {
			result = Utilities.formatDate(time, DAY_MONTH_YEAR);
			suffix = null;
		}

		StringBuilder sb = new StringBuilder();
		if (prefix != null && prefix.length() > 0) {
			sb.append(prefix).append(" ");
		}

		sb.append(result);

		if (suffix != null && suffix.length() > 0) {
			sb.append(" ").append(suffix);
		}

		// trim drops stray spaces if the prefix or suffix resource itself begins or ends with
		// whitespace.
		return sb.toString().trim();
	}
}
