package com.pelrelix.shok.util;

import android.content.Context;

/**
 * Created once by GlobalApplication; images load through Universal Image Loader and Glide, so it
 * holds nothing.
 */
public class VolleyLoader {

    public VolleyLoader(Context context) {
    }
}
