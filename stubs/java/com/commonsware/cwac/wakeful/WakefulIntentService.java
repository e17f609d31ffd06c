/*
 * Stand-in for the app's variant of CommonsWare's WakefulIntentService
 * (com.commonsware.cwac.wakeful.WakefulIntentService), which is not served here. Only what UploadService
 * uses: an IntentService that gives its work an OrmLite helper (getHelper()) and keeps the device awake
 * from sendWakefulWork until doWakefulWork has returned. This is not the real library.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public abstract class WakefulIntentService<H extends OrmLiteSqliteOpenHelper> extends IntentService {

    private static final String EXTRA_WAKE_LOCK_ID = "com.commonsware.cwac.wakeful.wake_lock_id";

    /** Wake locks taken by sendWakefulWork, by the id put in the service intent. */
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextWakeLockId = 1;

    private final Class<H> helperClass;
    private H helper;

    public WakefulIntentService(String name, Class<H> helperClass) {
        super(name);
        this.helperClass = helperClass;
    }

    /**
     * Runs on the service's worker thread, one intent at a time, while the wake lock taken by
     * sendWakefulWork is held.
     */
    protected abstract void doWakefulWork(Intent intent);

    /**
     * Takes a partial wake lock and starts the service. The lock is released when the service has
     * handled this request.
     */
    public static void sendWakefulWork(Context context, Class<?> serviceClass) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                serviceClass.getName());
        wakeLock.setReferenceCounted(false);
        int id;
        synchronized (wakeLocks) {
            id = nextWakeLockId++;
            wakeLocks.put(id, wakeLock);
        }
        wakeLock.acquire();
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
        ComponentName started = context.startService(intent);
        if (started == null) {
            // No such service: nothing will release the lock later.
            releaseWakeLock(id);
        }
    }

    /** The OrmLite helper of this service, opened on first use and released in onDestroy. */
    public synchronized H getHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(this, helperClass);
        }
        return helper;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            if (intent != null) {
                releaseWakeLock(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
                helper = null;
            }
        }
    }

    private static void releaseWakeLock(int id) {
        PowerManager.WakeLock wakeLock;
        synchronized (wakeLocks) {
            wakeLock = wakeLocks.get(id);
            wakeLocks.remove(id);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
