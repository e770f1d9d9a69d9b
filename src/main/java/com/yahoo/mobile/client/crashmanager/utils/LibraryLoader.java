package com.yahoo.mobile.client.crashmanager.utils;

import android.content.Context;

import java.io.File;

/**
 * Loads the crash manager's native libraries.
 */
public final class LibraryLoader {

    private LibraryLoader() {
    }

    /**
     * Loads each library in order. An {@link UnsatisfiedLinkError} from a library that can't be
     * found or linked is passed on to the caller, and the libraries after it are not loaded.
     * @param context Context of the application that ships the libraries
     * @param fromNativeLibraryDir true to load each library by its full path in the app's native
     *        library directory, false to let {@link System#loadLibrary(String)} search for it
     * @param libs Library names without the "lib" prefix and ".so" suffix
     */
    public static void loadLibraries(final Context context, final boolean fromNativeLibraryDir, final String... libs) {
        // Stops at the first library that fails, so list each library after the ones it needs.
        for (String lib : libs) {
            if (fromNativeLibraryDir) {
                // mapLibraryName turns "foo" into the platform file name, such as libfoo.so on
                // Android.
                File dir = new File(context.getApplicationInfo().nativeLibraryDir);
                System.load(new File(dir, System.mapLibraryName(lib)).getAbsolutePath());
            } else {
                System.loadLibrary(lib);
            }
        }
    }
}
