package com.yahoo.mobile.client.share.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers that do not depend on the default locale.
 */
public final class StringHelper {

    private StringHelper() {
    }

    /**
     * Compares ignoring the case of ASCII letters only; two nulls are equal.
     */
    public static boolean equalsIgnoreCaseAscii(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Case mapping never changes the length, so differing lengths can return at once.
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (toLowerAscii(a.charAt(i)) != toLowerAscii(b.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static char toLowerAscii(char c) {
        // Shifts by 'a' - 'A' = 32, e.g. 'Q' to 'q'. Non-ASCII letters stay as they are, so 'É'
        // and 'é' differ.
        return c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c;
    }

    /**
     * Splits on every separator, keeping empty pieces; the inverse of
     * {@link Util#listToString(java.util.List, char)}.
     */
    public static String[] split(String s, char separator) {
        List<String> pieces = new ArrayList<String>();
        int start = 0;
        // Example: "a,,b" gives ["a", "", "b"], and "" gives [""]. A null string throws
        // NullPointerException.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                pieces.add(s.substring(start, i));
                start = i + 1;
            }
        }
        pieces.add(s.substring(start));
        return pieces.toArray(new String[pieces.size()]);
    }
}
