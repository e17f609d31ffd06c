/*
 * Handles push messages from Google Cloud Messaging. Send errors and server-side deletions are
 * only logged. Ordinary messages update the launcher badge and post a status-bar notification that
 * opens the wall detail screen. The wake lock taken when the broadcast started this service is
 * released at the end of every call, whatever the message type.
 */
package com.pelrelix.shok;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelrelix.shok.event.RefreshNotification;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import me.leolin.shortcutbadger.ShortcutBadger;

public class GCMIntentService extends IntentService {
	public static final String TAG = "GCMIntentService";
	
    /**
     * Every notification uses this one id, so a new push replaces the one already shown instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    
    public GCMIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { 
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.e(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);

                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(Bundle extras) {
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String alertText = extras.getString("alert");
        String commentId = extras.getString("comment_id");

        try {
            // The badge count comes from the message only while a login key is stored; otherwise
            // the badge is reset to 0. A "notification_count" of "5" gives a badge of 5, with 0
            // passed as the fallback value.
            if(PreferenceHelper.hasKey(this, "user_login")) {
                int notificationCount = GeneralUtil.tryParseInt(extras.getString("notification_count"), 0);
                ShortcutBadger.applyCount(this, notificationCount);

                EventBus.getDefault().post(new RefreshNotification());
            } else {
                ShortcutBadger.applyCount(this, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Intent intent = new Intent(this, WallDetailActivity.class);

        if(commentId != null) {
            intent.putExtra("comment_id", commentId);
        }

        // Nothing is shown when both the alert text and the comment id are empty. Otherwise the
        // detail screen is also told to reload.
        if (!TextUtils.isEmpty(alertText) || !TextUtils.isEmpty(commentId)) {
            intent.putExtra("should_reload", true);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and swaps in the
            // newest extras, so a tap opens the latest comment.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.nav_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alertText))
                    .setContentText(alertText);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setSound(soundUri);

            Notification mNotification = mBuilder.build();
            // Auto-cancel removes the notification once the user taps it.
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
    }
}
