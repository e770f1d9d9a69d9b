/*
 * Decides whether a CredentialsResponse amounts to a usable login. It checks the result code, then
 * every credential type that the matching CredentialsRequest asked for. validate runs
 * validateResult first, then sends each requested name to a per-type check and fails on the first
 * missing item. Requested types with no check of their own, such as "totpSeed", "crumb" and
 * "tcrumb", always pass.
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.util.Util;

import java.util.List;

/**
 * A class for validating CredentialsResponse
 */
public class CredentialsValidator {
    /**
     * see {@link com.yahoo.mobile.client.share.account.model.CredentialsResponse}
     *
     * @param response Credentials response from the server
     * @param request  Credentials request to the server
     * @return True if CredentialsResponse represent an valid login
     */
    public static boolean validate(CredentialsResponse response, CredentialsRequest request) {
        // For example, a token request after setFetchScrumb asks for cookies, totpSeed, crumb,
        // tcrumb and scrumb. It passes only if the result is accepted, the cookie check holds and
        // a scrumb is present.
        if (validateResult(response)) {
            List<String> lParams = request.requestedCredentials();
            for (String lParam : lParams) {
                if (!validate(lParam, response)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean validateResult(CredentialsResponse response) {
        int lResult = response.getResult();

        switch (lResult) {
            case 1260:
            case 0:
                // Result 0 or 1260 needs a non-empty value parsed from the response's "login"
                // field.
                return !Util.isEmpty(response.getYid());
            case 1261:
                // Result 1261 is accepted on its migration URI alone, without a login value, but
                // the requested credentials are still checked afterwards.
                return !Util.isEmpty(response.getMigrationUri());
            default://error result, nothing to parse
                return false;
        }
    }

    /**
     * Unknown names fall through to true, so a new credential type added to the request is not
     * enforced until it gets a branch here.
     */
    private static boolean validate(String aParameter, CredentialsResponse response) {
        boolean lResult;

        if (aParameter.equals("token")) {
            lResult = validateToken(response);
        } else if (aParameter.equals("cookies")) {
            lResult = validateCookies(response);
        } else if (aParameter.equals("scrumb")) {
            lResult = validateScrumb(response);
        } else {
            lResult = true;
        }

        return lResult;
    }

    /**
     * The cookie values arrive already prefixed, so AccountUtils.isValidCookies receives strings
     * such as "Y=..." rather than bare values.
     */
    public static boolean validateCookies(CredentialsResponse response) {
        // Y, T and the T expiry are required; B, SSL, AO, F and FS are checked only when present
        boolean isValid = !(Util.isEmpty(response.getCookieY()))
                && !(Util.isEmpty(response.getCookieT()))
                && !(Util.isEmpty(response.getCookieTExp()))
                && AccountUtils.isValidCookies(response.getCookieY())
                && AccountUtils.isValidCookies(response.getCookieT())
                && (Util.isEmpty(response.getCookieB()) || AccountUtils.isValidCookies(response.getCookieB()))
                && (Util.isEmpty(response.getCookieSSL()) || AccountUtils.isValidCookies(response.getCookieSSL()))
                && (Util.isEmpty(response.getCookieAO()) || AccountUtils.isValidCookies(response.getCookieAO()))
                && (Util.isEmpty(response.getCookieF()) || AccountUtils.isValidCookies(response.getCookieF()))
                && (Util.isEmpty(response.getCookieFS()) || AccountUtils.isValidCookies(response.getCookieFS()));

        return isValid;
    }

    public static boolean validateToken(CredentialsResponse response) {
        return !(Util.isEmpty(response.getToken()));
    }

    public static boolean validateScrumb(CredentialsResponse response) {
        return !(Util.isEmpty(response.getStcScrumb()));
    }

}
