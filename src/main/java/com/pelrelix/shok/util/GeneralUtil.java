/*
 * Static helpers used across the app. They build Universal Image Loader display options, parse and
 * compare dates with Joda-Time, check connectivity, format prices, turn HTML into clickable text
 * and parse integers with a fallback. Only getUserExpiryDays calls another member here: it parses
 * through stringToDateTime with ISO_DATE_FORMAT, so both dates it compares are in the device's
 * default zone. The class keeps no state beyond its constants.
 */
package com.pelrelix.shok.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

public class GeneralUtil {
    /**
     * Pattern that getUserExpiryDays parses expiry strings with; in Joda, ZZZ reads a time zone id
     * rather than a numeric offset.
     */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss ZZZ";
    public static final String DAILY_DATE = "HH:mm:ss dd/MM/yyyy";
    public static final String SHORT_DATE = "dd/MM";

    /**
     * The API's base URL. The system property shok.api_url points the app at another server.
     */
    public static String getApiUrl() {
        return System.getProperty("shok.api_url", "https://api.fishing-app.example/api/");
    }

    /**
     * The placeholder shows while loading and on failure. The view is cleared before each load, so
     * a recycled item never shows its old image. The bitmap is scaled to the view's exact size,
     * and no memory cache is requested.
     */
    public static DisplayImageOptions getAdapterScaleDisplayOption(int loadingRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingRes).showImageOnFail(loadingRes)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * RGB_565 uses two bytes per pixel instead of four, halving bitmap memory. Images fade in over
     * 200 ms and are cached both in memory and on disk. The placeholder also covers empty or null
     * URIs.
     */
    public static DisplayImageOptions getFeedDisplayOption(int loadingRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingRes).showImageOnFail(loadingRes).showImageForEmptyUri(loadingRes)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .delayBeforeLoading(0)
                .displayer(new FadeInBitmapDisplayer(200))
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    /**
     * IN_SAMPLE_INT downsamples by a whole-number factor, which is cheaper than exact scaling and
     * leaves the image somewhat larger than the target.
     */
    public static DisplayImageOptions getSmallDisplayOption(int loadingRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingRes).showImageOnFail(loadingRes)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * With no loading image and no reset, the view keeps whatever it showed until the new bitmap
     * arrives; the resource appears only on failure.
     */
    public static DisplayImageOptions getNonLoadingDisplayOption(int loadingRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnFail(loadingRes)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    /**
     * EXACTLY_STRETCHED scales up as well as down, so small images are enlarged to the exact
     * target size.
     */
    public static DisplayImageOptions getStrectchDisplayOption(int loadingRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingRes).showImageOnFail(loadingRes)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
    }

    /**
     * Both ends are inclusive, so a dateToCheck equal to from or to returns true. Null arguments
     * throw, since compareTo is called with them.
     */
    public static boolean isBetween(Date from, Date to, Date dateToCheck) {
        if (dateToCheck.compareTo(from) >= 0 && dateToCheck.compareTo(to) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    // Parses the string as UTC and converts the result to the default time zone
    public static DateTime stringToDateTime(String strDate, String strFormat) {
        // Wrapping the pattern's parser in a builder yields a parse-only formatter. withZone(UTC)
        // makes text with no zone of its own read as UTC before the result is moved to the device
        // zone.
        DateTimeParser[] parsers = {DateTimeFormat.forPattern(strFormat).getParser()};
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .append(null, parsers).toFormatter().withZone(DateTimeZone.UTC);
        return formatter.parseDateTime(strDate).withZone(DateTimeZone.getDefault());
    }

    public static final Date stringToDate(String strDate, String inFomat) {
        Date date = null;
        try {
            // Unlike stringToDateTime, no zone is set here, so text with no zone is read in the
            // device's default zone.
            DateTimeFormatter dtf = DateTimeFormat.forPattern(inFomat);
            DateTime jodaTime = dtf.parseDateTime(strDate);
            date = jodaTime.toDate();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A bad pattern or an unparseable string yields the current time instead of null, so
            // callers cannot tell a failure apart from "now"; canParseDate reports that case
            // instead.
            date = new Date();
        }
        return date;
    }

    public static boolean canParseDate(String strDate, String inFomat) {
        // Returns false for either a malformed pattern or a string that does not match it, after
        // printing the stack trace.
        boolean canparse = false;
        try {
            DateTimeFormatter dtf = DateTimeFormat.forPattern(inFomat);
            DateTime jodaTime = dtf.parseDateTime(strDate);
            jodaTime.toDateTime();
            canparse = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            canparse = false;
        }
        return canparse;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network, so both checks are needed; a
        // network that is still connecting counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    public static int getUserExpiryDays(String expiry) {
        // Null or empty expiry gives 0, the same result as an expiry of today.
        if (TextUtils.isEmpty(expiry)) {
            return 0;
        }

        DateTime expiryDate = stringToDateTime(expiry, ISO_DATE_FORMAT);
        DateTime now = new DateTime();

        // Counts calendar days, not 24-hour periods: an expiry at 00:30 tomorrow checked at 23:00
        // today gives 1, and a past expiry gives a negative number.
        return Days.daysBetween(now.toLocalDate(), expiryDate.toLocalDate()).getDays();
    }

    public static String getPriceString(double price) {
        // Locale.US fixes comma grouping and a dot decimal: 1234.5 gives "A$1,234.50" and -3 gives
        // "A$-3.00".
        return String.format(Locale.US, "A$%,.2f", price);
    }

    public static Spannable linkifyHtml(String html, int linkifyMask) {
        Spanned text;
        if (!TextUtils.isEmpty(html)) {
            // Html.fromHtml treats raw newlines as plain whitespace, so they become br tags to
            // keep the line breaks.
            String fixed = html.replaceAll("(\r\n|\n)", "<br/>");
            text = Html.fromHtml(fixed);
        } else {
            text = Html.fromHtml(html);
        }
        // These spans are read from text rather than buffer, so the array still holds the anchor
        // spans after addLinks changes buffer.
        URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);

        SpannableString buffer = new SpannableString(text);
        Linkify.addLinks(buffer, linkifyMask);

        // Restore the links from the HTML that Linkify removed
        for (URLSpan span : currentSpans) {
            int end = text.getSpanEnd(span);
            int start = text.getSpanStart(span);
            // Offsets taken from text are valid in buffer because SpannableString copies the same
            // characters.
            buffer.setSpan(span, start, end, 0);
        }

        return buffer;
    }

    public static int tryParseInt(String value, int defaultVal) {
        try {
            // Null, empty, decimal or out-of-range text all throw NumberFormatException and give
            // defaultVal: "12" gives 12, while "1.5" gives defaultVal.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
