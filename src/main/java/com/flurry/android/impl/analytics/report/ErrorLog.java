package com.flurry.android.impl.analytics.report;

/**
 * One error already in its binary report form; the session report writes these bytes as they are
 * and counts their size against its error byte limit.
 */
public class ErrorLog {
    private final byte[] fBytes;

    /**
     * @param bytes the encoded error; null is taken as empty
     */
    public ErrorLog(byte[] bytes) {
        // Null becomes an empty array, so the error counts as 0 bytes and getBytes never returns
        // null.
        fBytes = (bytes != null) ? bytes : new byte[0];
    }

    /**
     * @return the size of getBytes() in bytes
     */
    public int getSize() {
        return fBytes.length;
    }

    /**
     * The stored array itself, not a copy; changing it changes this log.
     */
    public byte[] getBytes() {
        return fBytes;
    }
}
