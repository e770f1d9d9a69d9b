package com.yahoo.presto.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Closes the closeable, if any; a failure to close is ignored.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed; runtime exceptions from close still pass up.
                closeable.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }
}
