package com.pelrelix.shok.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for GCM pushes and keeps the registration id, with the app version it was
 * made for, in the "prefs" file. A new app version needs a new registration.
 */
public class GCMHelper {
    private static final String TAG = "GCMHelper";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";

    private Activity activity;
    private String senderId;

    public GCMHelper(Activity activity, String senderId) {
        this.activity = activity;
        this.senderId = senderId;
    }

    /**
     * Registers in the background when no id is stored for this app version.
     */
    public void setup() {
        if (getRegistrationId(activity).isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * True when Google Play services can be used; otherwise the reason is only logged.
     */
    public boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services not available, code " + resultCode);
            return false;
        }
        return true;
    }

    /**
     * Returns the stored registration id, or "" when there is none or it was made for another app
     * version.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = PreferenceHelper.getShareReference(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) {
            Log.i(TAG, "App version changed, registration id dropped");
            return "";
        }
        return registrationId;
    }

    private void registerInBackground() {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
                    storeRegistrationId(context, registrationId);
                } catch (IOException ex) {
                    // Nothing is stored, so the next setup tries again.
                    Log.e(TAG, "GCM registration failed", ex);
                }
            }
        }).start();
    }

    private static void storeRegistrationId(Context context, String registrationId) {
        PreferenceHelper.getShareReference(context).edit()
                .putString(PROPERTY_REG_ID, registrationId)
                .putInt(PROPERTY_APP_VERSION, getAppVersion(context))
                .commit();
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
