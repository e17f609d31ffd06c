package com.pelrelix.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for dialogs, toasts, the soft keyboard, dates and intents. This module has no
 * layouts or strings of its own, so dialogs are built in code.
 */
public class Utilities {

	public static void showAlert(Context context, String title, String message, String button) {
		showAlert(context, title, message, button, null);
	}

	/**
	 * A null listener just closes the alert.
	 */
	public static void showAlert(Context context, String title, String message, String button,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, listener)
				.show();
	}

	/**
	 * Two-button dialog; view, when given, is shown under the message.
	 */
	public static void showDialog(Context context, View view, String message, String title,
			String positive, String negative, boolean cancelable,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setView(view)
				.setCancelable(cancelable)
				.setPositiveButton(positive, positiveListener)
				.setNegativeButton(negative, negativeListener)
				.show();
	}

	public static void showToast(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

	public static void showSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Hides the keyboard of the view that has focus; does nothing when no view has it.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	/**
	 * Formats a time in milliseconds in the device's time zone.
	 */
	public static String formatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static String formatDate(Date date, String pattern, TimeZone timeZone) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	/**
	 * Re-formats a date string from one pattern to another; a string that does not parse is
	 * returned unchanged.
	 */
	public static String formatDate(String date, String inPattern, String outPattern) {
		try {
			Date parsed = new SimpleDateFormat(inPattern, Locale.US).parse(date);
			return new SimpleDateFormat(outPattern).format(parsed);
		} catch (Exception e) {
			return date;
		}
	}

	/**
	 * Never returns null: a string that does not parse gives the current time.
	 */
	public static Date stringToDate(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(date);
		} catch (Exception e) {
			return new Date();
		}
	}

	public static String generateUniqueStringFromDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * True only when the text parses as a double.
	 */
	public static boolean isValidNumber(String text) {
		try {
			Double.parseDouble(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void openBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the dialer with the number filled in; the user places the call.
	 */
	public static void sendPhoneCall(Context context, String phone) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	public static void sendEmail(Context context, String email) {
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
	}

	/**
	 * Wraps an HTML body in a page carrying the given style; the body sits in a div of class
	 * html_description. template takes the three pieces in order: head, body, tail.
	 */
	public static String buidlHtmlDataWithStyle(String body, String style, String template) {
		return String.format(template,
				"<html><head>" + style + "</head><body><div class='html_description'>",
				body,
				"</div></body></html>");
	}
}
