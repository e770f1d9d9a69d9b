/*
 * Static helpers for the YI13N package. They validate keys, numbers and bcookie strings, read
 * version data from the PackageManager, join collections and shorten stack traces. getBcookie
 * derives a 13-character bcookie from a hex id string, using padLeadingZeros to size the binary
 * strings and encode_array to turn each 5-bit group into a character. The only state is the
 * constant alphabet, so the methods can be called in any order.
 */
package com.yahoo.uda.yi13n;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Utility class for YI13N.
 */
public final class ULTUtils{

    /**
     * Alphabet of 32 characters indexed by a 5-bit value from 0 to 31; getBcookie encodes each
     * 5-bit group through it.
     */
    private static final char[] encode_array = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e',
                                                          'f','g','h','i','j','k','l','m','n','o','p','q','r','s','t',
                                                          'u','v'};

    /**
     * Rejects null keys and keys whose String length is over 32, logging the reason; the length is
     * counted in chars.
     */
    protected static boolean isValidULTKey(String key) {
        if (key == null){
            Log.e("YI13N", "Illegal ULT key: key cannot be null");
            return false;
        }

        if (key.length() > 32){
            Log.e("YI13N", "Illegal ULT key: " + key + ". Key length cannot be greater than 32 bytes.");
            return false;
        }

        return true;
    }

    /**
     * Accepts whatever Long.parseLong accepts, such as "-42". Null, decimals, blanks and values
     * beyond the long range give false because the parse exception is caught.
     */
    public static boolean isNumber(String s) {
        try {
            Long.parseLong(s);
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * A missing key yields defaultvalue; a present but non-integer value lets Integer.parseInt's
     * NumberFormatException propagate.
     */
    public static int getIntFromProps(String k, Properties p, int defaultvalue){
        String val = p.getProperty(k);
        if(val != null) return Integer.parseInt(val);
        else return defaultvalue;
    }

    public static String join(Collection<?> items, char join_delim) {
        StringBuilder type_list = new StringBuilder("");
        int i = 0;
        int count = items.size();
        for(Object item : items){
            type_list.append(item.toString());
            // The delimiter goes only between items, so ["a","b","c"] with ',' gives "a,b,c" and
            // an empty collection gives "".
            if(i + 1 < count)
                type_list.append(join_delim);
            i++;
        }
        return type_list.toString();
    }

    public static String getAppVersion(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo info = pm.getPackageInfo(c.getPackageName(), 0);
            // Any lookup failure returns null, while getAppBuildNumber returns "" in the same
            // case.
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected static String getAppBuildNumber(Context c){
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo info = pm.getPackageInfo(c.getPackageName(), 0);
            String v = info.versionCode + "";
            return v;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isBCookieValid(String bcookie)
    {
        // Null, empty or shorter than 13 characters is invalid; 13 is the length getBcookie
        // produces and the prefix length setPromotedv4Bcookie compares.
        if (bcookie == null || bcookie.equals("") || bcookie.length() < 13) {
            return false;
        }
        return true;
    }

    /**
     * Besides the 13-character minimum, the string must contain "b=" and every character must fall
     * in the regex class of word characters and the listed URL punctuation.
     */
    protected static boolean isV4BcookieValid(String bcookie)
    {
        //Check it contains 'b='
        if (isEmpty(bcookie) || bcookie.length() < 13 || !bcookie.contains("b=") ||
                !(bcookie.matches("[\\[\\]\\w-._~:/?#@!$&'()*+,;=]*"))) {
            return false;
        }
        return true;
    }

    protected static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }



    protected static String generateStackTrace(Throwable error) {
        if(error != null) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            error.printStackTrace(printWriter);
            // Tabs become spaces and at most the first 7 lines are kept, each followed by '|', so
            // a 20-line trace yields 7 pipe-terminated segments; null yields "".
            String stackTrace = result.toString().replaceAll("\t", " ");
            StringBuilder finalStack = new StringBuilder();
            StringTokenizer tok = new StringTokenizer(stackTrace, "\n");
            int count = 0;
            while (tok.hasMoreTokens() && count++ < 7) {
                finalStack.append( tok.nextToken() + "|");
            }
            return  finalStack.toString();
        }
        return "";
    }

    /**
     * Reads the first 16 characters as two 8-digit hex numbers and writes them as 33- and 32-bit
     * binary strings, 65 bits in all. It then maps 13 consecutive 5-bit groups through
     * encode_array. Example: "0000000100000002" sets bits 32 and 63 counting from 0 at the left.
     * Group 7 is then 00100 = 4 and group 13 is 00010 = 2, giving "0000004000002".
     */
    protected static String getBcookie(String max_ids) {
        String bcookie = "";
        StringBuilder result = new StringBuilder();
        if (isEmpty(max_ids)) {
            bcookie = "";
        } else {
            try {
                Long sx1 = Long.parseLong(max_ids.substring(0, 8), 16);
                Long sx2 = Long.parseLong(max_ids.substring(8, 16), 16);
                String b_1 = Long.toBinaryString(sx1);
                b_1 = padLeadingZeros(b_1.toString(), 33);
                String b_2 = Long.toBinaryString(sx2);
                b_2 = padLeadingZeros(b_2.toString(), 32);
                String bin_parse = b_1 + b_2;
                for (int index = 1; index < 14 ; index++) {
                    int encodeindex = Integer.parseInt(bin_parse.substring((index -1) * 5, index * 5), 2);
                    result.append(encode_array[encodeindex]);
                }
            } catch (NumberFormatException e) {
               // A non-hex character in either 8-character slice ends the conversion with "".
               return "";
            }
            bcookie = result.toString();
        }
        return bcookie;
    }

    /**
     * Left-pads with '0' up to numOfTotalChars. Null or empty input becomes all zeros, and input
     * already that long is returned unchanged.
     */
    private static String padLeadingZeros (String inputString, int numOfTotalChars) {

        StringBuilder result = new StringBuilder();
        if (isEmpty(inputString)) {
            for (int i = 0; i < numOfTotalChars; i++) {
                result.append("0");
            }
            inputString = result.toString();
        } else {
            if(inputString.length() < numOfTotalChars){
                int numOf0 = numOfTotalChars-inputString.length();
                for(int i = 0; i < numOf0; i++){
                    result.append("0");
                }
                result.append(inputString);
                inputString = result.toString();
            }
        }
        return inputString;
    }
}
