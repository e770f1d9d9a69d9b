package com.yahoo.mobile.client.share.network;

/**
 * Told when an {@link HttpConnInputStream} is closed.
 */
public interface HttpConnInputStreamCloseListener {
    /**
     * Runs on every close of the stream, including when closing the body throws.
     */
    void onClose();
}
