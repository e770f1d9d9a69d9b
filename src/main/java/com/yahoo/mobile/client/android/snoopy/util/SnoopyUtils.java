/*
 * Static helpers for the analytics code: reading the current process name, converting parameter
 * maps, checking numeric strings and logging exceptions by environment.
 */
package com.yahoo.mobile.client.android.snoopy.util;

import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.uda.yi13n.PageParams;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SnoopyUtils {

    /**
     * Utility that returns pid cmdline
     * @return the process name, or null if it cannot be read
     */
    public static String getProcessName() {
        StringBuilder processName = null;

        try {

            // ISO-8859-1 maps each byte to one char, so the per-byte cast below keeps the bytes
            // unchanged.
            final BufferedReader cmdlineReader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"
                    )
            );

            try {

                processName = new StringBuilder();
                int temp;
                // cmdline separates arguments with NUL bytes, so stopping at 0, or at -1 at end of
                // file, keeps only the first argument; an error while reading still returns the
                // text read so far.
                while ((temp = cmdlineReader.read()) > 0) {
                    processName.append((char) temp);
                }


            } finally {
                cmdlineReader.close();
            }

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return processName == null ? null : processName.toString();
    }

    public static PageParams getPageParamsFromMap(Map<String, Object> params) {
        PageParams pp = null;
        // A null map gives null; otherwise each entry is copied with addPair.
        if (params != null) {
            pp = new PageParams();
            Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> pairs = it.next();
                pp.addPair(pairs.getKey(), pairs.getValue());
            }
        }
        return pp;
    }

	public static boolean isNumber(String number) {
        boolean isNumber = false;
        try {
            // "-12" passes, while null, "", "1.5" and "9223372036854775808", which is past
            // Long.MAX_VALUE, all fail.
            Long.parseLong(number);  
            isNumber = true;
        } catch(Exception e) {
        	isNumber = false; 
        }
        return isNumber;
    }

    public static void logException(RuntimeException e, YSNSnoopy.YSNEnvironment env) {
        // DEVELOPMENT logs at debug level and every other environment at warning level, both with
        // the stack trace.
        if (env == YSNSnoopy.YSNEnvironment.DEVELOPMENT) {
            Log.d("$NPYUtils", e.getMessage(), e);
        } else {
            Log.w("$NPYUtils", e.getMessage(), e);
        }
    }
        public static Map<String, String> getStringMapFromObjectMap(Map<String, Object> current) {
            Map<String, String> rmap = null;
            if (current == null) {
                return null;
            } else {
                rmap = new HashMap<String, String>();
                for (Map.Entry<String, Object> entry : current.entrySet()) {
                    // Null values stay null instead of becoming the text "null" that
                    // String.valueOf would give: {a=5, b=null} becomes {a="5", b=null}.
                    if (entry.getValue() != null) {
                        rmap.put(entry.getKey(), String.valueOf(entry.getValue()));
                    } else {
                        rmap.put(entry.getKey(), null);
                    }
                }
            }
            return rmap;
        }
}
