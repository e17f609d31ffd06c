/*
 * Flags set once at class load, true when the device's API level is at least each named release.
 */
package com.pelrelix.utility;

import android.os.Build;

public class Version {
	public static boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	/**
	 * JELLY_BEAN_MR1 is API level 17, Android 4.2.
	 */
	public static boolean SUPPORTS_JELLYBEAN_4_2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	public static boolean SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
}
