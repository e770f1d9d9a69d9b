/*
 * Copies every byte from an input stream to an output stream through one reused buffer, flushes
 * the output, and closes both streams if the caller asks.
 */
package com.yahoo.mobile.client.share.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream utility methods
 */
public final class FileHelper {

    public static final void writeStreamTo(final InputStream p_fromInputStream, final OutputStream p_toOutputStream
            , boolean p_closeStreams)
            throws IOException {

        try {

            int streamAvailable = p_fromInputStream.available();
            // The buffer matches the reported available bytes only between 129 and 4095; otherwise
            // it is 4096, so available 1000 gives 1000 and available 0 gives 4096.
            int bufferLength = (streamAvailable > 128 && streamAvailable < 4096) ? streamAvailable : 4096;

            byte[] buffer = new byte[bufferLength];
            int length;

            // Ends when read returns -1 at end of stream.
            while ((length = p_fromInputStream.read(buffer)) > 0) {
                p_toOutputStream.write(buffer, 0, length);
            }

            p_toOutputStream.flush();

        } finally {
            // Closing sits in finally so both streams close even when the copy throws.
            if (p_closeStreams) {
                if (p_fromInputStream != null) {
                    try {
                        p_fromInputStream.close();
                    } catch (IOException e) {
                        // close failures are ignored
                    }
                }

                if (p_toOutputStream != null) {
                    try {
                        p_toOutputStream.close();
                    } catch (IOException e) {
                        // close failures are ignored
                    }
                }
            }
        }
    }
}
