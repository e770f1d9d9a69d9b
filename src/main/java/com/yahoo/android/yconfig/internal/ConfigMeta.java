package com.yahoo.android.yconfig.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.yahoo.mobile.client.share.logging.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This class provides metadata necessary for YConfig to operate.  It exposes interfaces
 * to get/set persistently stored metadata such as app version and last fetch time.
 * It also manages in-memory metadata such as retry timer.
 * 
 *
 */
public class ConfigMeta {
    private static final String PREFS_STORE = "yconfig_meta";
    private static final String PREF_VERSION = "appVersion";
    private static final String PREF_LAST_FETCH_TIME = "lastFetch";
    private static final long MAX_CONFIG_FETCH_INTERVAL = 60 * 60 * 1000; // 1 hour
    private static final long MIN_CONFIG_FETCH_INTERVAL = 5 * 60 * 1000; // 5 min
    private static final String LOG_TAG = "YCONFIG";

    private final Context mContext;
    private final SharedPreferences mStore;

    private int mCurrentAppVersion = 0;
    private boolean mIsDebug;
    private Timer mRetryTimer;
    private Object mRetryLock = new Object();

    // set containing all PropertyKeys that were defaulted before experiment assignment
    private Set<String> mDefaultedProperties = new HashSet<String>();

    // set containing all PropertyKeys that were read before experiment assignment
    private Set<String> mReadProperties = new HashSet<String>();

    private boolean mExperimentEnabled = true;

    // default interval is 1 hour
    private long mFetchInterval = 60 * 60 * 1000;

    public ConfigMeta(final Context context) {
        mContext = context;

        if (Build.VERSION.SDK_INT >= 11) {
            // From API 11 the store is opened in multi-process mode so separate processes see each
            // other's writes; older releases use plain private mode.
            mStore = context.getSharedPreferences(PREFS_STORE, Context.MODE_MULTI_PROCESS);
        } else {
            mStore = context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);
        }

        // If the package lookup fails, the error is only logged and the current version stays 0.
        try {
            mCurrentAppVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public int getCurrentAppVersion() {
        return mCurrentAppVersion;
    }
    
    public boolean isExperimentationEnabled() {
        return mExperimentEnabled;
    }

    public int getRecordedAppVersion() {
        // Returns 0 when nothing has been recorded yet, the same value as an unknown current
        // version.
        return (mStore != null) ? mStore.getInt(PREF_VERSION, 0) : 0;
    }

    public void recordCurrentAppVersion() {
        if (mStore != null) {
            // apply() writes asynchronously, so a read straight after sees the in-memory value but
            // the disk copy may lag.
            mStore.edit().putInt(PREF_VERSION, mCurrentAppVersion).apply();
        }
    }

    // record fetch retry by one-time timer
    public synchronized void recordRetry(final TimerTask task, final long executionTime) {
        // Holds both the instance monitor and mRetryLock; clearRetry takes only mRetryLock, so the
        // two still exclude each other.
        synchronized (mRetryLock) {
            if (mIsDebug) {
                Log.d(LOG_TAG, "Record retry after " + executionTime + " msecs.");
            }
            // A new timer replaces the field without cancelling the previous one, so only the
            // latest timer can be stopped by clearRetry.
            mRetryTimer = new Timer("retry-scheduler");
            mRetryTimer.schedule(task, executionTime);
        }
    }

    // clear fetch retry, and stop retry timer
    public void clearRetry() {
        // Cancel, purge and null the timer under the same lock, so a concurrent recordRetry cannot
        // have its new timer cancelled halfway.
        synchronized (mRetryLock) {
            if (mRetryTimer != null) {
                if (mIsDebug) {
                    Log.d(LOG_TAG, "Clear retry.");
                }
                mRetryTimer.cancel();
                mRetryTimer.purge();
                mRetryTimer = null;
            }
        }
    }

    /**
     * Save property that was defaulted
     * @param key PropertyKey which was defaulted
     */
    public void addDefaultedProperty(final PropertyKey key) {
        synchronized (mDefaultedProperties) {
            // Keys are stored as strings and parsed back on read, so two keys with the same
            // toString() count as one entry.
            if (!mDefaultedProperties.contains(key.toString())) {
                mDefaultedProperties.add(key.toString());
            }
        }
    }

    /**
     * Get all defaulted properties
     * @return Set<PropertyKey> of defaulted properties
     */
    public Set<PropertyKey> getDefaultedProperties() {
        // Builds a new set under the lock so callers can iterate it while other threads keep
        // adding properties.
        final Set<PropertyKey> cpy = new HashSet<PropertyKey>();
        synchronized (mDefaultedProperties) {
            for (final String key : mDefaultedProperties) {
                cpy.add(PropertyKey.parse(key));
            }
        }
        return cpy;
    }

    /**
     * Record a property as read
     * @param key PropertyKey which was read
     */
    public void addReadProperty(final PropertyKey key) {
        synchronized (mReadProperties) {
            if (!mReadProperties.contains(key.toString())) {
                mReadProperties.add(key.toString());
            }
        }
    }

    /**
     * 
     * get all properties which were accessed
     * @return Set<PropertyKey> of accessed properties
     */
    public Set<PropertyKey> getReadProperties() {
        final Set<PropertyKey> cpy = new HashSet<PropertyKey>();
        synchronized (mReadProperties) {
            for (final String key : mReadProperties) {
                cpy.add(PropertyKey.parse(key));
            }
        }
        return cpy;
    }

    /**
     * only returns true if debug mode is enabled
     * @return true if in debug mode, false otherwise
     */
    public boolean isDebug() {
        return mIsDebug;
    }

    /**
     * get the time of the last successful fetch (persisted across reboots)
     * @return time
     */
    public long getTimeOfLastSuccessfulFetch() {
        // 0 means no successful fetch has been recorded.
        return (mStore != null) ? mStore.getLong(PREF_LAST_FETCH_TIME, 0L) : 0L;
    }

    /**
     * set the time of the last successful fetch (persisted across reboots)
     * @param mills
     */
    public void recordTimeOfLastSuccessfulFetch(final long mills) {
        if (mStore != null) {
            mStore.edit().putLong(PREF_LAST_FETCH_TIME, mills).apply();
        }
    }

    /**
     * Get the config fetch interval
     * @return current fetch interval
     */
    public long getFetchInterval() {
        return mFetchInterval;
    }

    /**
     * Set the config fetch interval, clamped between 5 minutes and 1 hour
     * @param fetchInterval
     */
    public void setFetchInterval(final long fetchInterval) {
        // Values are clamped to the range 5 min to 1 h, e.g. 30 s becomes 300000 ms and 2 h
        // becomes 3600000 ms.
        if (fetchInterval > MAX_CONFIG_FETCH_INTERVAL) {
            mFetchInterval = MAX_CONFIG_FETCH_INTERVAL;
        } else if (fetchInterval < MIN_CONFIG_FETCH_INTERVAL) {
            mFetchInterval = MIN_CONFIG_FETCH_INTERVAL;
        } else {
            mFetchInterval = fetchInterval;
        }
        
    }
}
