/*
 * Encodes bytes as Base64 text, mapping each 3-byte group to four characters from a 64-entry
 * lookup table, padding a short final group with '=' and adding a newline after every 72 input
 * bytes.
 */
package com.yahoo.uda.yi13n;

import java.io.UnsupportedEncodingException;

/**
 * Utility class for Base64 encoding.
 */
public class Base64 {

    static String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static byte[] encodeData;

    static {
        // Built once at class load: index i holds the ASCII byte of charSet position i, so any
        // 6-bit value from 0 to 63 maps to its output character.
        encodeData = new byte[64];
        for (int i = 0; i < 64; i++) {
            encodeData[i] = (byte) charSet.charAt(i);
        }
    }

    private Base64() {
    }

    public static String encode(byte[] src) {
        return encode(src, 0, src.length);
    }

    public static String encode(byte[] src, int source_index, int source_len) {
        // Sized for four characters per started 3-byte group plus one newline per full 72 input
        // bytes; for example, 5 bytes give (5+2)/3*4 = 8 and no newline.
        byte[] converted_data = new byte[((source_len + 2) / 3 * 4)
                + source_len / 72];
        int ri = 0;
        int mod = 0;
        int previous_char = 0;
        int current_char = 0;
        int source_maxi = source_index + source_len;
        for (int i = source_index; i < source_maxi; i++) {
            current_char = src[i] & 0xff;
            // mod is the byte's position in its 3-byte group, from 1 to 3, and is reset to 0 after
            // the third byte, which emits two characters.
            switch (++mod) {
                case 1:
                    converted_data[ri++] = encodeData[(current_char >> 2) & 0x3f];
                    break;
                case 2:
                    // The low 2 bits of the previous byte become bits 4-5 and are joined with the
                    // current byte's high 4 bits.
                    converted_data[ri++] = encodeData[((previous_char << 4) & 0x30 /* 00110000 */
                            | (((current_char) >> 4) & 0xf)/* 00001111 */)];
                    break;
                case 3:
                    converted_data[ri++] = encodeData[((previous_char << 2) & 0x3c/*
                                                             * 00111100
                                                             */
                            | ((current_char >> 6) & 3)/* 00000011 */)];
                    converted_data[ri++] = encodeData[current_char & 0x3f];
                    mod = 0;
                    break;
            }
            previous_char = current_char;
            // line break after every 72 source bytes
            if (((i - source_index + 1) % 72) == 0) {
                converted_data[ri++] = '\n';
            }
        }
        // One leftover byte yields one character plus "==", and two leftover bytes yield one more
        // character plus "="; for example, 4 input bytes end with mod 1.
        switch (mod) {
            case 1:
                converted_data[ri++] = encodeData[(previous_char << 4) & 0x30];
                converted_data[ri++] = '=';
                converted_data[ri++] = '=';
                break;
            case 2:
                converted_data[ri++] = encodeData[(previous_char << 2) & 0x3c];
                converted_data[ri++] = '=';
                break;
        } // switch
        String ret;
        // The buffer holds only ASCII bytes; if UTF-8 were unavailable, the result would fall back
        // to an empty string.
        try {
            ret = new String(converted_data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("Base64 error : " + "UnsupportedEncodingException"
                        + " " + e.toString());
            }
            ret = "";
        }
        return ret;
    }

}
