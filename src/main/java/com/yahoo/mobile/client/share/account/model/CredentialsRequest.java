/*
 * Builds the JSON request that asks the login server at auth/2.0/credentials for a set of
 * credential types, keyed by either a "token" or an "slcc" value. The factory methods fix the
 * authenticator type, and the constructor picks the credential-type list for that type.
 * setFetchScrumb can add to that list before getRequestBody serializes it. CredentialsValidator
 * later reads the same list back through requestedCredentials to decide which fields the response
 * must carry, so keep the request object and pass it to validation alongside the response.
 */
package com.yahoo.mobile.client.share.account.model;

import android.content.Context;
import android.net.Uri;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.util.JSONHelper;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling credentials request flow
 * 
 * @see AccountManager
 */
public class CredentialsRequest {

    /**
     * Non-empty by construction; it is written into the body under the key held in
     * mAuthenticatorType.
     */
    private final String mAuthenticatorValue;
    private final String mAuthenticatorType;
    /**
     * This list is mutable and shared: requestedCredentials hands out this same instance, so
     * anything setFetchScrumb adds shows up both in the request body and in validation.
     */
    private List<String> mCredentials;

    /* Caution: Please do not change these values.
     * They are used as keys in the request body.
     */
    private static final String TOKEN_KEY = "token";
    private static final String SLCC_KEY = "slcc";

    public static CredentialsRequest createWithToken(String token) {
        return new CredentialsRequest(TOKEN_KEY, token);
    }

    public static CredentialsRequest createWithSlcc(String slcc) {
        return new CredentialsRequest(SLCC_KEY, slcc);
    }

    /**
     * Instantiate a credentials request.
     * 
     * @param authenticatorType type used for authentication, "token" or "slcc"
     * @param authenticatorValue value of the authenticator
     * @throws IllegalArgumentException if authenticatorValue is empty
     */
    protected CredentialsRequest(String authenticatorType, String authenticatorValue)
            throws IllegalArgumentException {
        // Rejecting the value here means getRequestBody never sends an authenticator key with an
        // empty value.
        if (Util.isEmpty(authenticatorValue)) {
            throw new IllegalArgumentException("Empty authenticator value");
        }

        mAuthenticatorType = authenticatorType;
        mAuthenticatorValue = authenticatorValue;

        // The slcc list also asks for "token", so a response to an slcc request must include a
        // token to pass CredentialsValidator; the token list does not ask for one.
        if (mAuthenticatorType.equals(SLCC_KEY)) {
            String[] lParams = new String[]{"token", "cookies", "totpSeed", "crumb", "tcrumb"};
            mCredentials = new ArrayList<>(Arrays.asList(lParams));
        } else if (mAuthenticatorType.equals(TOKEN_KEY)) {
            String[] lParams = new String[]{"cookies", "totpSeed", "crumb", "tcrumb"};
            mCredentials = new ArrayList<>(Arrays.asList(lParams));
        }
    }

    public String getRequestUrl(Context mContext) {
        final Uri.Builder lRequestUri = new Uri.Builder();

        lRequestUri.scheme("https")
                .authority(AccountManager.LOGIN_SERVER(mContext))
                .encodedPath("auth/2.0/credentials");

        return lRequestUri.toString();
    }

    public JSONObject getRequestBody(final Context context) {
        JSONObject lBody = new JSONObject();

        // The authenticator becomes a top-level key named after its type; for example,
        // createWithToken("abc") puts "abc" under "token", next to "credentialTypes" holding
        // cookies, totpSeed, crumb and tcrumb.
        JSONHelper.writeJONObject(lBody, authenticatorType(), authenticatorValue());
        JSONHelper.writeJONObject(lBody, "credentialTypes", new JSONArray(requestedCredentials()));
        JSONHelper.writeJONObject(lBody, "pushDevice", getDeviceInfo(context));
        JSONHelper.writeJONObject(lBody, "ts", AccountUtils.millisToSeconds(System.currentTimeMillis()));

        return lBody;
    }

    /**
     * If any put fails, this returns null and drops the whole device object rather than sending it
     * partly filled.
     */
    private JSONObject getDeviceInfo(final Context context) {
        JSONObject lResult;
        try {
            lResult = new JSONObject();
            lResult.put("deviceId", AccountUtils.getDeviceId(context));
            lResult.put("deviceName", AccountUtils.getDeviceName());
            lResult.put("deviceType", "android");
            lResult.put("appId", context.getPackageName());
        } catch (JSONException e) {
            lResult = null;
        }

        return lResult;
    }

    /**
     * Call this before getRequestBody and before validation so both see it; each call appends
     * another "scrumb" entry.
     */
    public void setFetchScrumb() {
        mCredentials.add("scrumb");
    }

    public List<String> requestedCredentials() {
        return mCredentials;
    }

    public String authenticatorValue() {
        return mAuthenticatorValue;
    }

    public String authenticatorType() {
        return mAuthenticatorType;
    }
}
