package com.yahoo.mobile.client.share.util;

import java.io.IOException;

/**
 * Base64 encoding, with the Y64 (URL safe) alphabet as an option.
 */
public final class Base64 {

    /** Option: Y64, where '+', '/' and '=' become '.', '_' and '-'. */
    private static final int Y64 = 64;

    private Base64() {
    }

    public static String encodeBytes(byte[] source, int options) throws IOException {
        // NO_WRAP keeps the output on one line.
        String encoded = android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
        if ((options & Y64) != 0) {
            // Example: "+/8=" becomes "._8-".
            encoded = encoded.replace('+', '.').replace('/', '_').replace('=', '-');
        }
        return encoded;
    }
}
