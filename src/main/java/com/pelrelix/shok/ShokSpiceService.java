package com.pelrelix.shok;

import com.octo.android.robospice.GsonSpringAndroidSpiceService;

/**
 * The app's RoboSpice service. Its RestTemplate reads JSON with Gson, so @SerializedName names
 * hold, and results executed with a cache key are kept as Gson JSON files.
 */
public class ShokSpiceService extends GsonSpringAndroidSpiceService {
}
