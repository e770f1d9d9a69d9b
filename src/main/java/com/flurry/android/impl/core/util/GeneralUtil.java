package com.flurry.android.impl.core.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Small stream and number helpers shared by the serializers and reports.
 */
public final class GeneralUtil {
    private static final int kCopyBufferSize = 4096;

    private GeneralUtil() {
    }

    /**
     * Copies everything left in the input stream to the output stream. Neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[kCopyBufferSize];
        long total = 0;
        int read;
        // read returns -1 only at end of stream; until then it blocks for data.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
            // A long total, so copies over 2 GB do not overflow.
            total += read;
        }
        return total;
    }

    /**
     * Closes the given object, ignoring null and any IOException from close.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing useful can be done when closing fails
            }
        }
    }

    /**
     * Cuts a value down to the given number of decimal places, without rounding: 37.4219 with
     * precision 2 gives 37.42, and -122.0849 gives -122.08.
     *
     * @param precision the decimal places to keep; -1 (or any negative value) keeps the value unchanged
     */
    public static double truncate(double value, int precision) {
        // NaN and infinities have no decimal form, so they are returned as they are.
        if (precision < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // valueOf goes through Double.toString, so 37.42 stays 37.42 rather than its binary
        // expansion. DOWN cuts toward zero, so -122.0849 becomes -122.08, not -122.09.
        return BigDecimal.valueOf(value).setScale(precision, RoundingMode.DOWN).doubleValue();
    }
}
