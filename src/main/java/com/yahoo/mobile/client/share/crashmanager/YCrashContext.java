/*
 * Holds a 24-byte record of the app's start time, version code and foreground state, either built
 * live for the running app or loaded back from a file. The live constructor writes the magic and
 * fields, then registers activity lifecycle callbacks that drive updateAppState, which keeps
 * counts of started and resumed activities and rewrites the state slot. The file constructor
 * checks the length, the byte count read and the magic, and sets mBuffer to null on any failure.
 * customData turns the buffer into string entries, and getBuffer exposes the raw buffer.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds additional context about the running application.  This
 * information helps debug application crashes in YCrashManager.
 *
 */
class YCrashContext {

    // YCrashContext file contents
    //
    // 00 Magic
    // 08 Start time (millis since the epoch) (long)
    // 10 Version code
    // 14 App state (0: BACKGROUND, 1: INACTIVE, 2: ACTIVE, 3: UNKNOWN)
    private static final char[] MAGIC = {'Y', 'C', 'T', 'X'};
    /**
     * Each char takes two bytes, so the four magic chars fill bytes 0–7. That puts the start time
     * at 8, the version code at 16 and the state at 20, for 24 bytes in all.
     */
    private static final int START_TIME_INDEX = MAGIC.length * 2;
    private static final int VERSION_CODE_INDEX = START_TIME_INDEX + (Long.SIZE / 8);
    private static final int APP_STATE_INDEX = VERSION_CODE_INDEX + (Integer.SIZE / 8);
    private static final int BUFFER_BYTES = APP_STATE_INDEX + (Integer.SIZE / 8);

    private ByteBuffer mBuffer;
    private int mActivitiesStarted = 0;
    private int mActivitiesResumed = 0;

    // Context for the current application
    YCrashContext(Application app, long startTime, PackageInfo packageInfo) {
        mBuffer = ByteBuffer.allocateDirect(BUFFER_BYTES);
        Log.d("YCrashManager", "YCrashContext buffer capacity=" + mBuffer.capacity());

        // The char view starts at position 0, so the magic lands in bytes 0–7 and mBuffer's own
        // position does not move; the later puts use absolute offsets.
        CharBuffer charBuffer = mBuffer.asCharBuffer();
        charBuffer.put(MAGIC);
        mBuffer.putLong(START_TIME_INDEX, startTime);
        // -1 stands in the version slot when no PackageInfo is given.
        mBuffer.putInt(VERSION_CODE_INDEX, packageInfo != null ? packageInfo.versionCode : -1);
        // The state stays UNKNOWN until the first lifecycle event arrives.
        mBuffer.putInt(APP_STATE_INDEX, AppState.UNKNOWN.ordinal());

        // Only the started, resumed, paused and stopped callbacks change state; the other
        // callbacks do nothing.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                updateAppState(LifecycleEvent.STARTED);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                updateAppState(LifecycleEvent.RESUMED);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                updateAppState(LifecycleEvent.PAUSED);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                updateAppState(LifecycleEvent.STOPPED);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    YCrashContext(File file) throws FileNotFoundException {
        Log.d("YCrashManager", "YCrashContext from " + file);

        // A file of any size other than BUFFER_BYTES is rejected before it is opened.
        mBuffer = ByteBuffer.allocate(BUFFER_BYTES);
        if (file.length() != mBuffer.capacity()) {
            Log.e("YCrashManager", "YCrashContext invalid file length " + file.length() + " != " + mBuffer.capacity());
            mBuffer = null;
            return;
        }

        FileInputStream fIn = new FileInputStream(file);
        FileChannel fCh = fIn.getChannel();
        int numBytesRead = 0;
        try {
            // This is one read call. A short read, or an IOException that leaves the count at 0,
            // fails the size check below.
            numBytesRead = fCh.read(mBuffer);
        } catch (IOException e) {
            Log.e("YCrashManager", "YCrashContext IOException reading context", e);
        }

        try {
            fCh.close();
        } catch (IOException e) {
        }
        try {
            fIn.close();
        } catch (IOException e) {
        }

        if (numBytesRead != mBuffer.capacity()) {
            Log.e("YCrashManager", "YCrashContext unexpected read size " + numBytesRead + " != " + mBuffer.capacity());
            mBuffer = null;
            return;
        }

        // The read left the position at the end, and asCharBuffer starts at the current position,
        // so the position must be reset before the magic is compared.
        mBuffer.position(0);
        String magic = mBuffer.asCharBuffer().limit(MAGIC.length).toString();
        // On a mismatch mBuffer becomes null and customData returns null. The stored state ordinal
        // is not range-checked here.
        if (!magic.equals(new String(MAGIC))) {
            Log.e("YCrashManager", "YCrashContext invalid magic: '" + magic + "'");
            mBuffer = null;
        }
    }

    private enum AppState {
        BACKGROUND("background"), INACTIVE("inactive"), ACTIVE("active"), UNKNOWN(null);

        private final String value;

        private AppState(String value) {
            this.value = value;
        }
    }

    private enum LifecycleEvent {
        STARTED, RESUMED, PAUSED, STOPPED
    }

    /**
     * For example, one activity started then resumed gives started=1 and resumed=1, so ACTIVE.
     * After a pause, resumed=0, so INACTIVE. After a stop, both are 0, so BACKGROUND. Counts never
     * drop below zero: a pause or stop with no matching count is logged and skipped.
     */
    private synchronized void updateAppState(LifecycleEvent event) {
        switch (event) {
        case STARTED:
            mActivitiesStarted++;
            break;
        case RESUMED:
            mActivitiesResumed++;
            break;
        case PAUSED:
            if (mActivitiesResumed > 0) {
                mActivitiesResumed--;
            } else {
                Log.w("YCrashManager", "YCrashContext.updateAppState PAUSED not expected");
            }
            break;
        case STOPPED:
            if (mActivitiesStarted > 0) {
                mActivitiesStarted--;
            } else {
                Log.w("YCrashManager", "YCrashContext.updateAppState STOPPED not expected");
            }
            break;
        }
        AppState newAppState;
        if (mActivitiesResumed > 0) {
            newAppState = AppState.ACTIVE;
        } else if (mActivitiesStarted > 0) {
            newAppState = AppState.INACTIVE;
        } else {
            newAppState = AppState.BACKGROUND;
        }
        Log.d("YCrashManager", "YCrashContext.updateAppState event=" + event + " state=" + newAppState);
        mBuffer.putInt(APP_STATE_INDEX, newAppState.ordinal());
    }

    /**
     * The stored int is mapped back by ordinal, so the enum's declaration order must match the 0–3
     * codes in the layout comment.
     */
    private synchronized AppState appState() {
        return AppState.values()[mBuffer.getInt(APP_STATE_INDEX)];
    }

    private long startTime() {
        return mBuffer.getLong(START_TIME_INDEX);
    }

    private int versionCode() {
        return mBuffer.getInt(VERSION_CODE_INDEX);
    }

    /**
     * Synchronized with updateAppState so the state slot is not read mid-update. UNKNOWN yields a
     * null app_state value. Any exception, such as an out-of-range ordinal from a file, is logged,
     * and the map keeps the entries put before it.
     */
    synchronized Map<String, String> customData() {
        if (mBuffer == null) {
            return null;
        }

        Map<String, String> data = new HashMap<String, String>();
        try {
            data.put("app_start_date", YCrashManagerUtil.reportTimeString(startTime()));
            data.put("app_state", appState().value);
            data.put("app_version_code", Integer.toString(versionCode()));
        } catch (Exception e) {
            Log.e("YCrashManager", "YCrashContext exception returning customData", e);
        }
        return data;
    }

    /**
     * Returns null when a file load failed.
     */
    Buffer getBuffer() {
        return mBuffer;
    }

}
