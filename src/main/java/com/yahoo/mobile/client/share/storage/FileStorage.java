package com.yahoo.mobile.client.share.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * File storage manager - for getting directories and helper methods
 *
 */
public class FileStorage {

    /**
     * The directory to store files in that is suitable to the storage state
     *
     **/
    public static File getSuitableStorageDirectory(Context c) {
        // Stays null when no Context is given.
        File storageDir = null;
        if (c != null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // External storage is used only when mounted read-write; otherwise the app's
                // internal files directory.
                storageDir = c.getExternalFilesDir(null);
            } else {
                storageDir = c.getFilesDir();
            }
        }

        return storageDir;
    }

    /**
     * Gets the yahoo app data folder.
     *
     * @param c
     *            the context
     * @return the yahoo app data folder, or null if there is none
     */
    public static String getYahooAppDataFolder(Context c) {
        // Looks up the directory twice, so the storage state could change between the null check
        // and the path lookup.
        return getSuitableStorageDirectory(c) != null ? getSuitableStorageDirectory(c)
               .getAbsolutePath() : null;
    }
}
