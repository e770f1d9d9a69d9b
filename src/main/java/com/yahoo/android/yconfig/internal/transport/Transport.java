/*
 * Base class for configuration sources run as a Runnable. run calls the subclass's openStream,
 * reads the whole stream into a UTF-8 string and stores it, or stores a ConfigManagerError
 * instead. It then closes the stream and calls the subclass's close. Callers read getError after
 * run and use getPayload or getJsonPayload only when it is null, as Fetching and
 * HandlingFetchResult do.
 */
package com.yahoo.android.yconfig.internal.transport;

import com.yahoo.android.yconfig.ConfigManagerError;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Transport implements Runnable {

    private ConfigManagerError mError;
    private String mJsonStringString;


    @Override
    public void run() {
        InputStream inputStream = null;
        // Only the error is reset on each run; the payload string is not, so after a failed run
        // getPayload still returns the text from an earlier successful run.
        mError = null;
        try {
            inputStream = openStream();

            if (inputStream == null) {
                Log.e("YCONFIG", "Null InputStream");
                mError = new ConfigManagerError(ConfigManagerError.Category.IO, "Null InputStream");
                return;
            }

            final ReadableByteChannel chan = Channels.newChannel(inputStream);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final WritableByteChannel dest = Channels.newChannel(out);

            final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
            // The loop keeps going after end of stream while bytes remain in the buffer, so
            // partial writes are drained: flip prepares the bytes for writing, and compact keeps
            // any unwritten bytes and makes room for the next read.
            while (chan.read(buffer) >= 0 || buffer.position() > 0) {
                buffer.flip();
                dest.write(buffer);
                buffer.compact();
            }
            out.flush();
            // Bytes are decoded only after all of them are collected, so a multi-byte UTF-8
            // character split across two 16 KB reads still decodes correctly.
            mJsonStringString = new String(out.toByteArray(), "utf-8");

        } catch (MalformedURLException e) {
            mError = new ConfigManagerError(ConfigManagerError.Category.OTHER, e.toString());
        } catch (java.io.IOException e) {
            Log.e("YCONFIG", e.getMessage(), e);
            mError = new ConfigManagerError(ConfigManagerError.Category.IO, e.toString());
        /* WARNING: this catches all errors, so there's possibility that
         * something silently fails.*/
        } catch (Exception e) {
            mError = new ConfigManagerError(ConfigManagerError.Category.OTHER, e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.w("YCONFIG", ex.getMessage(), ex);
                }
            }
            // close runs even when openStream threw, so subclasses must cope with a connection
            // that was never fully set up.
            close();
        }
    }

    /**
     * Parses the stored string anew on every call, so each caller gets its own object.
     */
    public JSONObject getJsonPayload() throws JSONException {
        return new JSONObject(mJsonStringString);
    }

    public String getPayload() {
        return mJsonStringString;
    }

    public ConfigManagerError getError() {
        return mError;
    }

    protected abstract InputStream openStream() throws IOException;

    protected abstract void close();
}
