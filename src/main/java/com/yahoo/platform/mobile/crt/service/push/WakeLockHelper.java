package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.util.SparseArray;

import com.yahoo.platform.mobile.push.Log;

/**
 * Wake lock helper utilities to keep the CPU on. Wake locks are only acquired
 * when the application holds the
 * <code>android.permission.WAKE_LOCK</code> permission.
 */
class WakeLockHelper {
    /**
     * Maps the int tokens handed to callers to their locks; it is also the monitor that guards
     * sNextId.
     */
    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();

    private static int sNextId = 1;

    /**
     * Acquires a wake lock if the application has permission.
     *
     * @param context Application Context.
     * @param logTag Log tag for the new wake lock.
     * @return Non-zero value identifying this wake lock if acquired, or zero if no wake lock token to keep the CPU on.
     */
    static int acquireWakeLockIfHavePermission(Context context, String logTag) {
        int id = 0;
        if (wakeLockPermissionGranted(context)) {
            synchronized (sActiveWakeLocks) {
                id = sNextId;
                sNextId++;
                // After the counter wraps past Integer.MAX_VALUE it goes back to 1, so 0 stays
                // reserved to mean "no lock acquired".
                if (sNextId <= 0) {
                    sNextId = 1;
                }

                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
                // A lock that is not reference-counted lets a single release() end it, even after
                // the timeout has already released it.
                wakeLock.setReferenceCounted(false);
                // The 60000 ms timeout frees the CPU after one minute even if release is never
                // called.
                wakeLock.acquire(60000L);
                sActiveWakeLocks.put(id, wakeLock);

                if (Log.sLevel <= 3) {
                    Log.d("WakeLockHelper", "acquireWakeLock(), id #" + id);
                }
            }
        } else {
            if (Log.sLevel <= 4) {
                Log.i("WakeLockHelper", "acquireWakeLock(), permission not granted, will not keep CPU on");
            }
        }
        return id;
    }

    /**
     * Releases a wake lock if the wake lock token is not zero.
     *
     * @param id Wake lock token.
     */
    static void releaseWakeLockIfHaveAcquired(int id) {
        if (id == 0) {
            if (Log.sLevel <= 4) {
                Log.i("WakeLockHelper", "acquireWakeLock(), permission not granted, no wake lock to release");
            }
        } else {
            synchronized (sActiveWakeLocks) {
                PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
                if (wakeLock != null) {
                    if (Log.sLevel <= 3) {
                        Log.d("WakeLockHelper", "releaseWakeLock(), will release wakelock with id #" + id);
                    }

                    // Releasing a lock whose timeout has already passed is harmless here because
                    // the lock is not reference-counted.
                    wakeLock.release();
                    sActiveWakeLocks.remove(id);
                } else {
                    if (Log.sLevel <= 5) {
                        Log.w("WakeLockHelper", "releaseWakeLock(), no active wakelock id #" + id);
                    }
                }
            }
        }
    }

    /**
     * Is the wake lock permission granted to the application?
     *
     * @param context Application context.
     * @return Flag indicating if wake lock permission is granted.
     */
    private static boolean wakeLockPermissionGranted(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        int result = packageManager.checkPermission(android.Manifest.permission.WAKE_LOCK, packageName);
        return (result == PackageManager.PERMISSION_GRANTED);
    }
}
