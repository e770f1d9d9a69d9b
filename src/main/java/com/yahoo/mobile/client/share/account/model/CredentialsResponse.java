/*
 * Parses the JSON body returned for a credentials request into the account identity, cookies,
 * crumbs and follow-up URIs. The constructor reads the numeric "result" first and fills the other
 * fields only for results 0, 1260 and 1261; for any other result, every field except result stays
 * null. parseCookies runs inside that parse and stores each cookie as a "NAME=value" string. The
 * object is read-only after construction and is meant to be checked by CredentialsValidator
 * together with the request that produced it.
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.account.model.exception.MembershipException;
import com.yahoo.mobile.client.share.account.util.JSONHelper;
import com.yahoo.mobile.client.share.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsResponse {
    private int result;

    private String yid;
    private String username;
    private String token;

    private String cookieY;
    private String cookieT;
    private String cookieTExp;
    private String cookieB;
    private String cookieAO;
    private String cookieSSL;
    private String cookieF;
    private String cookieFS;
    private String allCookies;

    private String crumb;
    private String tcrumb;
    private String stcScrumb;
    private String progRegUri;
    private String migrationUri;

    /**
     * Malformed JSON surfaces here as a JSONException, and a null response as an
     * IllegalArgumentException.
     */
    public CredentialsResponse(String response)
            throws JSONException, IllegalArgumentException, MembershipException {
        if (response == null) {
            throw new IllegalArgumentException("response can't be null");
        }

        JSONObject lResponseJSON = new JSONObject(response);
        result = JSONHelper.getIntResult(lResponseJSON, "result");

        // Results 1260 and 1261 are parsed the same way as success. CredentialsValidator then
        // accepts 0 and 1260 on a login value, and 1261 on a migration URI.
        switch (result) {
            case 0:
            case 1260:
            case 1261:
                username = JSONHelper.getOptionalField(lResponseJSON, "alias");
                yid = JSONHelper.getOptionalField(lResponseJSON, "login");
                token = JSONHelper.getOptionalField(lResponseJSON, "token");

                parseCookies(lResponseJSON);

                crumb = JSONHelper.getOptionalField(lResponseJSON, "crumb");
                tcrumb = JSONHelper.getOptionalField(lResponseJSON, "tcrumb");
                stcScrumb = JSONHelper.getOptionalField(lResponseJSON, "scrumb");
                progRegUri = JSONHelper.getOptionalField(lResponseJSON, "progregUri");
                migrationUri = JSONHelper.getOptionalField(lResponseJSON, "tumblrMigrationUri");

                break;
            default:
                //error response, nothing more to parse: see getResult
        }
    }

    private void parseCookies(JSONObject resultJson) throws JSONException, MembershipException {
        JSONObject lCookies;
        try {
            // A missing or non-object "cookies" entry is not an error; every cookie field,
            // allCookies and cookieTExp simply stay null.
            lCookies = resultJson.getJSONObject("cookies");
        } catch (JSONException e) {
            return; //no cookies in the response
        }

        // Unlike the individual fields below, this keeps the unprefixed JSON of the whole cookie
        // object.
        allCookies = lCookies.toString();

        cookieB = JSONHelper.getOptionalField(lCookies, "B");
        // Prefixing turns the bare value into a name=value pair; for example, a "B" value of "abc"
        // is stored as "B=abc". Empty values are left as they were.
        if (!Util.isEmpty(cookieB))
            cookieB = "B=" + cookieB;

        cookieF = JSONHelper.getOptionalField(lCookies, "F");
        if (!Util.isEmpty(cookieF))
            cookieF = "F=" + cookieF;

        cookieFS = JSONHelper.getOptionalField(lCookies, "FS");
        if (!Util.isEmpty(cookieFS))
            cookieFS = "FS=" + cookieFS;

        cookieY = JSONHelper.getOptionalField(lCookies, "Y");
        if (!Util.isEmpty(cookieY))
            cookieY = "Y=" + cookieY;

        cookieT = JSONHelper.getOptionalField(lCookies, "T");
        if (!Util.isEmpty(cookieT))
            cookieT = "T=" + cookieT;

        cookieSSL = JSONHelper.getOptionalField(lCookies, "SSL");
        if (!Util.isEmpty(cookieSSL))
            cookieSSL = "SSL=" + cookieSSL;

        cookieAO = JSONHelper.getOptionalField(lCookies, "AO");
        if (!Util.isEmpty(cookieAO))
            cookieAO = "AO=" + cookieAO;

        // Once cookies are present, "tcookieexp" is required: a missing or non-numeric value
        // throws a JSONException out of the constructor. The value is multiplied by 1000, so 1700
        // becomes "1700000".
        long lExpire = resultJson.getLong("tcookieexp") * 1000;
        cookieTExp = Long.toString(lExpire);
    }

    /**
     * Read this before the other getters; for results other than 0, 1260 and 1261, they all return
     * null.
     */
    public int getResult() {
        return result;
    }

    public String getYid() {
        return yid;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getCookieAO() {
        return cookieAO;
    }

    public String getCookieB() {
        return cookieB;
    }

    public String getCookieF() {
        return cookieF;
    }

    public String getCookieFS() {
        return cookieFS;
    }

    public String getCookieT() {
        return cookieT;
    }

    public String getCookieY() {
        return cookieY;
    }

    public String getCookieSSL() {
        return cookieSSL;
    }

    public String getCookieTExp() {
        return cookieTExp;
    }

    public String getAllCookies() {
        return allCookies;
    }

    public String getCrumb() {
        return crumb;
    }

    public String getTcrumb() {
        return tcrumb;
    }

    public String getStcScrumb() {
        return stcScrumb;
    }

    public String getProgRegUri() {
        return progRegUri;
    }

    public String getMigrationUri() {
        return migrationUri;
    }
}
