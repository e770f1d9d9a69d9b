/*
 * Holds a stored config response with its timestamp and limit-ad-tracking flag, and converts it to
 * and from a byte stream. The nested serializer writes a long, a boolean, a four-byte length and
 * then the raw bytes, and reads them back in exactly that order. Both directions wrap the caller's
 * stream in a data stream whose close does nothing, so the caller keeps ownership of the stream.
 */
package com.flurry.android.impl.analytics.proton;

import com.flurry.android.impl.core.serializer.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtonConfigResponseInfo {
    // Time of the last config response
    private long mLastConfigResponseTimeMs;

    // Limit ad tracking value. True if limit ad tracking is enabled, false otherwise.
    private boolean mLimitAdTracking;

    // Serialized config response
    private byte[] mConfigResponseBytes;

    public long getLastConfigResponseTimeMs() {
        return mLastConfigResponseTimeMs;
    }

    public boolean getLimitAdTracking() {
        return mLimitAdTracking;
    }

    public byte[] getConfigResponseBytes() {
        return mConfigResponseBytes;
    }

    public void setLastConfigResponseTimeMs(long lastConfigResponseTimeMs) {
        mLastConfigResponseTimeMs = lastConfigResponseTimeMs;
    }

    public void setLimitAdTracking(boolean limitAdTracking) {
        mLimitAdTracking = limitAdTracking;
    }

    public void setConfigResponseBytes(byte[] configResponseBytes) {
        mConfigResponseBytes = configResponseBytes;
    }

    public static class ProtonConfigResponseInfoSerializer implements Serializer<ProtonConfigResponseInfo> {

        @Override
        public void serialize(OutputStream os, ProtonConfigResponseInfo protonConfigResponseInfo) throws IOException {
            // A null stream or null info writes nothing and raises no error.
            if (os != null && protonConfigResponseInfo != null) {
                DataOutputStream dos = new DataOutputStream(os) {
                    @Override
                    public void close() {
                        // leave os open
                    }
                };
                dos.writeLong(protonConfigResponseInfo.mLastConfigResponseTimeMs);
                dos.writeBoolean(protonConfigResponseInfo.mLimitAdTracking);
                // size prepended
                dos.writeInt(protonConfigResponseInfo.mConfigResponseBytes.length);
                dos.write(protonConfigResponseInfo.mConfigResponseBytes);
                // Since close is a no-op, flushing is what pushes the written bytes on to any
                // buffering in the caller's stream.
                dos.flush();
            }
        }

        @Override
        public ProtonConfigResponseInfo deserialize(InputStream is) throws IOException {
            if (is == null) {
                // A null stream yields null rather than an exception.
                return null;
            }

            DataInputStream dis = new DataInputStream(is) {
                @Override
                public void close() {
                    // leave is open
                }
            };
            ProtonConfigResponseInfo protonConfigResponseInfo = new ProtonConfigResponseInfo();
            protonConfigResponseInfo.mLastConfigResponseTimeMs = dis.readLong();
            protonConfigResponseInfo.mLimitAdTracking = dis.readBoolean();
            int size = dis.readInt();
            protonConfigResponseInfo.mConfigResponseBytes = new byte[size];
            // readFully waits for all size bytes and throws EOFException if the stream ends first.
            dis.readFully(protonConfigResponseInfo.mConfigResponseBytes);
            return protonConfigResponseInfo;
        }
    }
}
