/*
 * Sanitizes strings before they are sent as analytics values.
 */
package com.yahoo.platform.mobile.messaging.ywa;

public class NotificationYWAHelper {
    /** Replaces ASCII control characters (0-31) with spaces. */
    static String removeControlCharactersForBackend(String pageParamValue) {
        if (pageParamValue == null) {
            return null;
        }
        final StringBuilder output = new StringBuilder();
        for (int i = 0, length = pageParamValue.length(); i < length; i++) {
            char c = pageParamValue.charAt(i);
            int code = c;
            // A char is unsigned, so this matches codes 0 through 31; for example "a\tb" becomes
            // "a b", and the length stays the same.
            if (code >= 0 && code <= 31) {
                output.append(" ");
                continue;
            }
            output.append(c);
        }
        return output.toString();
    }
}
