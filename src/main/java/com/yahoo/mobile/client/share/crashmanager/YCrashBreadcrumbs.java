package com.yahoo.mobile.client.share.crashmanager;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;

/**
 * YCrashManager breadcrumbs support.  Breadcrumbs are a long rotating list of
 * short, important messages (e.g. "App moved to foreground") posted by the application
 * to aid in debugging.  The breadcrumbs are stored in a direct buffer, and can be
 * read back from a saved file.
 *
 * The toString() method is not used to read single entries but rather to generate
 * a report for logging.
 *
 */
class YCrashBreadcrumbs {

    // YCrashBreadcrumbs file contents
    //
    // 00 Magic
    // 08 Index (short)
    // 0a Wrapped flag (byte)
    // 0b Breadcrumbs (255 x 512 byte: timestamp (long), length (int), chars)
    private static final char[] MAGIC = {'Y', 'C', 'M', 'B'};
    /**
     * Four magic chars of 2 bytes each, a 2-byte index, a 1-byte wrapped flag, then 255 slots of
     * 512 bytes: 8 + 2 + 1 + 130560 = 130571 bytes.
     */
    private static final int BUFFER_BYTES = MAGIC.length * 2 + 2 + 1 + 512 * 255;
    private static final int INDEX_OFFSET = MAGIC.length * 2;
    private static final int WRAPPED_OFFSET = INDEX_OFFSET + 2;
    private static final int BREADCRUMB_OFFSET = WRAPPED_OFFSET + 1;

    private ByteBuffer mBuffer;
    private short mIndex;
    private boolean mWrapped;

    YCrashBreadcrumbs() {
        // Create and initialize a new breadcrumbs buffer
        mBuffer = ByteBuffer.allocateDirect(BUFFER_BYTES);
        Log.d("YCrashManager", "YCrashBreadcrumbs buffer capacity=" + mBuffer.capacity());

        CharBuffer charBuffer = mBuffer.asCharBuffer();
        charBuffer.put(MAGIC);
    }

    YCrashBreadcrumbs(File file) throws FileNotFoundException {
        // Read from an existing file
        Log.d("YCrashManager", "YCrashBreadcrumbs from " + file);

        mBuffer = ByteBuffer.allocate(BUFFER_BYTES);
        // A file of any other size is rejected. A null mBuffer marks an invalid object, and
        // toString then returns null.
        if (file.length() != mBuffer.capacity()) {
            Log.e("YCrashManager", "YCrashBreadcrumbs invalid file length " + file.length() + " != " + mBuffer.capacity());
            mBuffer = null;
            return;
        }

        FileInputStream fIn = new FileInputStream(file);
        FileChannel fCh = fIn.getChannel();
        int numBytesRead = 0;
        try {
            // A single read is expected to fill the whole buffer; a short read is rejected further
            // down.
            numBytesRead = fCh.read(mBuffer);
        } catch (IOException e) {
            Log.e("YCrashManager", "YCrashBreadcrumbs IOException reading breadcrumbs", e);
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
            Log.e("YCrashManager", "YCrashBreadcrumbs unexpected read size " + numBytesRead + " != " + mBuffer.capacity());
            mBuffer = null;
            return;
        }

        mBuffer.position(0);
        String magic = mBuffer.asCharBuffer().limit(MAGIC.length).toString();
        if (!magic.equals(new String(MAGIC))) {
            Log.e("YCrashManager", "YCrashBreadcrumbs invalid magic: '" + magic + "'");
            mBuffer = null;
            return;
        }

        mIndex = mBuffer.getShort(INDEX_OFFSET);
        // The index must be a valid slot, 0 to 254.
        if ((mIndex < 0) || (mIndex >= 255)) {
            Log.e("YCrashManager", "YCrashBreadcrumbs invalid index: '" + mIndex + "'");
            mBuffer = null;
            return;
        }
        // The flag counts as set only when its byte is exactly 1.
        mWrapped = mBuffer.get(WRAPPED_OFFSET) == 1;
    }

    private static void getBreadcrumb(ByteBuffer buffer, int index, SimpleDateFormat dateFormat, StringBuilder out) {
        // Each slot is 512 bytes: an 8-byte timestamp, a 4-byte length, then UTF-16 chars. That
        // leaves room for at most 250 chars per slot.
        buffer.position(BREADCRUMB_OFFSET + index * 512);
        long timestamp = buffer.getLong();
        int length = buffer.getInt();

        // length is read from the buffer as stored and is not range-checked before use.
        String value = buffer.asCharBuffer().limit(length).toString();
        out.append(dateFormat.format(timestamp));
        out.append(": ");
        out.append(value);
        out.append("\n");
    }

    // Get the breadcrumbs list as a report.
    @Override
    public synchronized String toString() {
        if (mBuffer == null) {
            return null;
        }

        // This count is only used to size the builder; the loops below read 255 slots when the log
        // has wrapped.
        int numBreadcrumbs = mWrapped ? 250 : mIndex;
        StringBuilder out = new StringBuilder(numBreadcrumbs * 277); // empirical ~277 characters per line
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        // After a wrap, the oldest entries run from mIndex up to the last slot; they are printed
        // first so the report is in time order.
        if (mWrapped) {
            for (int i = mIndex; i < 255; i++) {
                getBreadcrumb(mBuffer, i, dateFormat, out);
            }
        }

        for (int i = 0; i < mIndex; i++) {
            getBreadcrumb(mBuffer, i, dateFormat, out);
        }

        return out.toString();
    }

    Buffer getBuffer() {
        return mBuffer;
    }

}
