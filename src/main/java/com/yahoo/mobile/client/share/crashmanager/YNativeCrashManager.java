/*
 * Loads the native crash library once per process and sets up Breakpad minidump capture into the
 * app's files directory, passing it the breadcrumb and context buffers. The outcome is cached in
 * sNativeStatus, so later calls return the first result without retrying. When capture is enabled,
 * a YNativeCrashSender is created to send minidumps already present, through the given report
 * sender.
 */
package com.yahoo.mobile.client.share.crashmanager;

import android.app.Application;

import com.yahoo.mobile.client.crashmanager.utils.LibraryLoader;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.File;
import java.nio.Buffer;

class YNativeCrashManager {

    private static final String[] DEFAULT_NATIVE_LIBRARIES = new String[] { "yahoo_crashmanager" };

    private static String[] sNativeLibraries = DEFAULT_NATIVE_LIBRARIES;

    private static NativeStatus sNativeStatus = NativeStatus.UNINITIALIZED;

    protected synchronized static boolean init(final Application context, final YCrashReportSender reportSender,
            final YCrashBreadcrumbs breadcrumbs, final YCrashContext crashContext) {

        // Only the first call does any work, and the class-level lock prevents concurrent callers
        // from initializing twice.
        if (sNativeStatus == NativeStatus.UNINITIALIZED) {
            boolean libsLoaded = false;
            try {
                LibraryLoader.loadLibraries(context, false, sNativeLibraries);
                libsLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                Log.e("YCrashManager", e);
            }

            // A failed library load leaves dumpDir null, which short-circuits to DISABLED before
            // any native method is called.
            final String dumpDir = libsLoaded ? context.getFilesDir().getAbsolutePath() : null;

            if (dumpDir == null || !createDumpDir(dumpDir)
                    || !native_setUpBreakpad(dumpDir, breadcrumbs.getBuffer(), crashContext.getBuffer())) {
                sNativeStatus = NativeStatus.DISABLED;
                Log.i("YCrashManager", "Native crash reporting disabled");
            }
            else {
                sNativeStatus = NativeStatus.ENABLED;
                Log.i("YCrashManager", "Native crash reporting enabled");

                YNativeCrashSender nativeSender = new YNativeCrashSender(context, dumpDir, reportSender);
                nativeSender.sendPendingMinidumps();
            }
        }

        return sNativeStatus == NativeStatus.ENABLED;
    }

    private static boolean createDumpDir(final String dumpDir) {
        File f = new File(dumpDir);
        // The result of mkdirs is ignored and isDirectory decides, so an already existing
        // directory counts as success.
        f.mkdirs();
        boolean success = true;
        if (!f.isDirectory()) {
            success = false;
            Log.w("YCrashManager", "createDumpDir can't create " + f);
        }
        return success;
    }

    private enum NativeStatus { UNINITIALIZED, DISABLED, ENABLED };
    private static native boolean native_setUpBreakpad(final String dumpDir, final Buffer breadcrumbsBuffer,
            final Buffer contextBuffer);
    private static native void native_induceCrash();

}
