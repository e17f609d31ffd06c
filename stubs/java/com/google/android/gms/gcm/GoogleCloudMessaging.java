/*
 * Stand-in for Google Play services' GCM client (com.google.android.gms.gcm.GoogleCloudMessaging), which
 * is not served here. Only the members this app calls. There is no push service behind it: register()
 * hands out a registration id made once per app install and kept in the app's private preferences, and
 * getMessageType() reads the type of a received push from its "message_type" extra.
 * This is not the real library.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** The server could not send a message. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** The server deleted pending messages (the device was offline too long). */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** A normal push message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFS_NAME = "gcm_registration";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        return new GoogleCloudMessaging(appContext != null ? appContext : context);
    }

    /**
     * Returns the type of a received push: the intent's "message_type" extra, or
     * MESSAGE_TYPE_MESSAGE when the push carries no type.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * Returns this install's registration id. The first call makes a new one and stores it in the
     * app's private preferences; later calls return the stored id.
     */
    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String registrationId = prefs.getString(KEY_REGISTRATION_ID, null);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString().replace("-", "");
                if (!prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit()) {
                    throw new IOException("Could not save the registration id");
                }
            }
            return registrationId;
        }
    }
}
