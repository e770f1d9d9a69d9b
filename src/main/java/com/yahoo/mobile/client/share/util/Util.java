package com.yahoo.mobile.client.share.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Small helpers shared by the libraries: empty tests, string and byte conversions.
 */
public final class Util {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private Util() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(boolean[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    public static boolean isEmpty(JSONArray json) {
        return json == null || json.length() == 0;
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Joins the items with the separator; {@link StringHelper#split(String, char)} splits them again.
     */
    public static String listToString(List<String> list, char separator) {
        StringBuilder sb = new StringBuilder();
        // A null or empty list gives "", which split turns into one empty piece. An item that
        // contains the separator comes back as several pieces.
        if (list != null) {
            boolean first = true;
            for (String item : list) {
                if (!first) {
                    sb.append(separator);
                }
                first = false;
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * A new map of the same class holding the same entries; null for null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map shallowCopy(Map source) throws IllegalAccessException, InstantiationException {
        if (source == null) {
            return null;
        }
        // Needs an accessible no-argument constructor, or newInstance throws. Keys and values are
        // shared with the source, not copied.
        Map copy = source.getClass().newInstance();
        copy.putAll(source);
        return copy;
    }

    /**
     * Name of the application's shared preferences file (the default one).
     */
    public static String getSharedPrefsId(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static byte[] getBytesFromString(String s) {
        // UTF-8 whatever the platform's default charset is; getStringFromBytes decodes the same
        // way.
        return s.getBytes(UTF_8);
    }

    public static String getStringFromBytes(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, UTF_8);
    }

    /**
     * Reads 8 bytes, most significant first, from offset; with wrapAround the bytes continue at
     * the start of the array once its end is reached (a ring buffer).
     */
    public static long getLongFromByte(byte[] bytes, int offset, boolean wrapAround) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Example: length 10, offset 6 with wrapAround reads indices 6, 7, 8, 9, 0, 1, 2, 3.
            // Without wrapAround, offset + 8 must not exceed the length, or it throws
            // ArrayIndexOutOfBoundsException.
            int index = wrapAround ? (offset + i) % bytes.length : offset + i;
            // & 0xFF stops sign extension: byte 0x80 would otherwise be -128 and set all the high
            // bits.
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }
}
