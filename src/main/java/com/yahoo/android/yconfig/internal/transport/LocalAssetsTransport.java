/*
 * Serves configuration from a file in the app's assets instead of the network, used when
 * TransportFactory gets no endpoint or one that is not an http or https URL. An optional latency
 * in milliseconds delays the read. A missing file yields a null stream, which Transport.run
 * reports as an IO error.
 */
package com.yahoo.android.yconfig.internal.transport;

import android.content.Context;
import android.text.TextUtils;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalAssetsTransport extends Transport {

    private final Context mContext;
    private final String mFileName;
    private int mLatency;

    LocalAssetsTransport(Context context) {
        this(context, null);
    }

    LocalAssetsTransport(Context context, String fileName) {
        this(context, fileName, 0);
    }

    LocalAssetsTransport(Context context, String fileName,
                                int latency) {
        mContext = context;
        // A null name falls back to the bundled sample file.
        mFileName = (null != fileName) ? fileName : "sample-experiments.json";
        mLatency = latency;
    }

    @Override
    protected InputStream openStream() throws IOException {
        if (mLatency > 0) {
            try {
                // An interrupt cuts the delay short and the read still goes ahead.
                Thread.sleep(mLatency);
            } catch (InterruptedException ex) {
                // Do nothing.
            }
        }

        // The file is opened twice: once in fileExists to probe and close it, then again for the
        // stream that Transport.run reads and closes.
        return (fileExists(mContext, mFileName) ? mContext.getAssets().open(mFileName) : null);
    }

    @Override
    protected void close() {
        // No open connection
    }

    /**
     * Any failure to open, including a null context or an empty name, is logged and reported as
     * false rather than thrown.
     */
    private boolean fileExists(Context context, String fileName) {
        boolean exists = false;

        if (context != null && !TextUtils.isEmpty(fileName)) {
            try {
                InputStream is = context.getAssets().open(fileName);
                is.close();
                exists = true;
            } catch (FileNotFoundException e) {
                Log.w("YCONFIG", "File Not Found when opening " + fileName);
            } catch (IOException e) {
                Log.w("YCONFIG", "IO Exception when opening " + fileName);
            }
        }

        return exists;
    }
}
