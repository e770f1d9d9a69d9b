package com.yahoo.mobile.client.share.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an HTTP response. A response without a body gives an empty stream. Closing it
 * closes the body and tells the close listener.
 */
public class HttpConnInputStream extends FilterInputStream {

    private HttpConnInputStreamCloseListener mCloseListener;

    public HttpConnInputStream(InputStream in) {
        super(in);
    }

    public void setHttpConnInputStreamCloseListener(HttpConnInputStreamCloseListener listener) {
        mCloseListener = listener;
    }

    @Override
    public int read() throws IOException {
        // A null body reads as end of stream, so callers need no null check.
        return in == null ? -1 : super.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return in == null ? -1 : super.read(buffer, offset, count);
    }

    @Override
    public int available() throws IOException {
        // A null body has nothing buffered, so 0.
        return in == null ? 0 : super.available();
    }

    @Override
    public void close() throws IOException {
        // The finally block runs onClose even when closing the body throws; the listener is told
        // on every call to close.
        try {
            if (in != null) {
                super.close();
            }
        } finally {
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
        }
    }
}
