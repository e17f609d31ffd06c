/*
 * Holds process-wide shared state. A static instance, set as soon as the application object is
 * built, lets other code reach cached lists (wall, classifieds, users, notifications, ads), the
 * user's last location, dialog-shown flags and the Volley loader. onCreate sets up crash
 * reporting, the image loader, the bundled database file and the default event bus. tearDown drops
 * only some of the caches.
 */
package com.pelrelix.shok;

import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;

import com.pelrelix.shok.parsedata.AdList;
import com.pelrelix.shok.parsedata.ClassifieldsList;
import com.pelrelix.shok.parsedata.NotificationListResult;
import com.pelrelix.shok.parsedata.StringList;
import com.pelrelix.shok.parsedata.UserListResult;
import com.pelrelix.shok.parsedata.WallList;
import com.pelrelix.shok.util.VolleyLoader;
import com.pelrelix.utility.FileUtil;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

public class GlobalApplication extends Application {
	private static GlobalApplication instance = null;
	private StringList fishes;	
	private AdList ads;
	
	private VolleyLoader volleyLoader;
	
	private Location locationInfo; //this is location of user



	private WallList wallData;
	private ClassifieldsList classifieldAllData;
	private ClassifieldsList classifieldClosestData;
	private boolean showedCloseToExpiry;
	private boolean showedExpiryDialog;

	private UserListResult userList;

	/**
	 * Starts as a new result object, so getNotifications is non-null until setNotifications
	 * replaces it.
	 */
	private NotificationListResult notifications = new NotificationListResult();
	private int notificationCount;
	
	public GlobalApplication() {
		// The instance is set here as well as in onCreate, so getInstance returns this object as
		// soon as it is constructed.
		instance = this;
	}
	
	public static GlobalApplication getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		instance = this;
		initImageLoader();
		init();
		
		// The database file is copied only when the check reports it absent, so an existing copy
		// is not replaced.
		if(!FileUtil.hasCreateDatabase(this, "database.sqlite")) {
			FileUtil.copyDatabaseToInternal(this, "database.sqlite");
		}
		
		// Builds the default EventBus so that subscriber exceptions are not rethrown to the
		// poster. installDefaultEventBus only succeeds if no default bus has been created yet, so
		// this must come before any getDefault call.
		EventBus.builder().throwSubscriberException(false).installDefaultEventBus();
	}
	
	private void initImageLoader() {
        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888. This halves bitmap
        // memory but gives up alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.default_img)
				.showImageOnFail(R.drawable.default_img)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();

        // The weak memory cache lets the garbage collector reclaim cached bitmaps when memory runs
        // low.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.memoryCache(new WeakMemoryCache())
		.defaultDisplayImageOptions(defaultOptions);

        ImageLoader.getInstance().init(config.build());
        volleyLoader = new VolleyLoader(this);
	}
	
	private void init() {
		
	}
	
	/**
	 * Clears and drops the wall, fish and ad lists and forgets the location. The classifieds, user
	 * list, notifications, count and flags are left as they are.
	 */
	public void tearDown() {
		if (wallData != null) {
			wallData.clear();
			wallData = null;
		}
		locationInfo = null;
		if (fishes != null) {
			fishes.clear();
			fishes = null;
		}
		
		if (ads != null) {
			ads.clear();
			ads = null;
		}
	}
	
	public AdList getAds() {
		return ads;
	}

	public void setAds(AdList ads) {
		this.ads = ads;
	}
	
	public StringList getFishes() {
		return fishes;
	}

	public void setFishes(StringList fishes) {
		this.fishes = fishes;
	}
	
	public Location getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(Location locationInfo) {
		// A null location is ignored, so once a location is set only tearDown clears it.
		if(locationInfo != null) {
			synchronized (GlobalApplication.class) {
				this.locationInfo = locationInfo;
			}
		}
	}
	
	public WallList getWallData() {
		return wallData;
	}

	public void setWallData(WallList wallData) {
		this.wallData = wallData;
	}

	public ClassifieldsList getClassifieldAllData() {
		return classifieldAllData;
	}

	public void setClassifieldAllData(ClassifieldsList classifieldAllData) {
		this.classifieldAllData = classifieldAllData;
	}

	public ClassifieldsList getClassifieldClosestData() {
		return classifieldClosestData;
	}

	public void setClassifieldClosestData(ClassifieldsList classifieldClosestData) {
		this.classifieldClosestData = classifieldClosestData;
	}

	public boolean isShowedCloseToExpiry() {
		return showedCloseToExpiry;
	}
	
	public void setShowedCloseToExpiry(boolean askedForExpiry) {
		this.showedCloseToExpiry = askedForExpiry;
	}

	public boolean isShowedExpiryDialog() {
		return showedExpiryDialog;
	}

	public void setShowedExpiryDialog(boolean showedExpiryDialog) {
		this.showedExpiryDialog = showedExpiryDialog;
	}

	public UserListResult getUserList() {
		return userList;
	}

	public void setUserList(UserListResult userList) {
		this.userList = userList;
	}
	
	public NotificationListResult getNotifications() {
		return notifications;
	}
	
	public void setNotifications(NotificationListResult notifications) {
		this.notifications = notifications;
	}
	
	public String getNotificationCountString() {
		// A zero or negative count gives null, e.g. 0 gives null and 3 gives "3".
		return notificationCount <= 0 ? null : String.valueOf(notificationCount);
	}
	
	public void setNotificationCount(int notificationCount) {
		this.notificationCount = notificationCount;
	}
	
	public int getNotificationCount() {
		return notificationCount;
	}
	
	public VolleyLoader getVolleyLoader() {
		return volleyLoader;
	}
}
