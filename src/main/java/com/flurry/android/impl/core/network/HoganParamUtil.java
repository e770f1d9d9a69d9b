/*
 * Finds and compares %{name} placeholders in URL templates: getNextParam returns the first
 * placeholder in a string, and paramEquals tests one against a variable name.
 */
package com.flurry.android.impl.core.network;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HoganParamUtil {
    private static final String kOpenBrace = "%{";
    private static final String kCloseBrace = "}";

    /**
     * matches() must fit the whole string and the prefix is lazy, so the first placeholder is
     * captured; for "a%{x}b%{y}" group 1 is "%{x}".
     */
    private final Pattern fParamSubPattern = Pattern.compile(".*?(%\\{\\w+\\}).*?");

    public String getNextParam(String urlString) {
        String subString = null;

        Matcher matcher = fParamSubPattern.matcher(urlString);
        if (matcher.matches()) {
            subString = matcher.group(1);
        }

        // Null when no %{word} placeholder occurs.
        return subString;
    }

    protected boolean paramEquals(String variableName, String param) {
        if (TextUtils.isEmpty(param)) { return false; }

        // For variableName "id", only "%{id}" is equal.
        return param.equals(kOpenBrace + variableName + kCloseBrace);
    }
}
