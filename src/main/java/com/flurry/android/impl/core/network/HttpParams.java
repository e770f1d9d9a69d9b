package com.flurry.android.impl.core.network;

import com.flurry.android.impl.core.util.GeneralUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordered name/value pairs of an HTTP request, stored in form encoding: "a=1&b=x+y".
 */
public class HttpParams {
    private static final String kCharset = "UTF-8";

    private final List<String> fNames = new ArrayList<String>();
    private final List<String> fValues = new ArrayList<String>();

    /**
     * Writes the pairs in order as URL-encoded name=value, separated by '&'. No pairs write nothing.
     */
    public void writeFormEncodedByteStream(OutputStream outputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fNames.size(); i++) {
            if (i > 0) {
                builder.append('&');
            }
            // URLEncoder turns '&' into %26, '=' into %3D and a space into '+', so such names and
            // values survive a read back.
            builder.append(URLEncoder.encode(fNames.get(i), kCharset));
            builder.append('=');
            builder.append(URLEncoder.encode(fValues.get(i), kCharset));
        }
        outputStream.write(builder.toString().getBytes(kCharset));
    }

    /**
     * Reads the stream to its end and appends the pairs found there; a pair without '=' gets an
     * empty value.
     */
    public void readFormEncodedByteStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Holds the whole body in memory. The stream is not closed here.
        GeneralUtil.copyStream(inputStream, output);
        String form = output.toString(kCharset);
        // Needed because "".split("&") gives one empty string, which would add a pair with an
        // empty name.
        if (form.length() == 0) {
            return;
        }

        // split drops trailing empty strings, so "a=1&" gives one pair, while "a=1&&b=2" adds an
        // empty pair between them.
        for (String pair : form.split("&")) {
            // Only the first '=' splits: "a=b=c" gives name "a" and value "b=c". Names and values
            // are added together, so index i pairs them.
            int equals = pair.indexOf('=');
            String name = (equals >= 0) ? pair.substring(0, equals) : pair;
            String value = (equals >= 0) ? pair.substring(equals + 1) : "";
            fNames.add(URLDecoder.decode(name, kCharset));
            fValues.add(URLDecoder.decode(value, kCharset));
        }
    }
}
