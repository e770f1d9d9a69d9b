package com.flurry.android.impl.analytics.report;

/**
 * One event already in its binary report form; the session report writes these bytes as they are.
 */
public class EventLog {
    private final byte[] fBytes;

    /**
     * @param bytes the encoded event; null is taken as empty
     */
    public EventLog(byte[] bytes) {
        fBytes = (bytes != null) ? bytes : new byte[0];
    }

    /**
     * The stored array itself, not a copy, so it can be written out as it is.
     */
    public byte[] getBytes() {
        return fBytes;
    }
}
