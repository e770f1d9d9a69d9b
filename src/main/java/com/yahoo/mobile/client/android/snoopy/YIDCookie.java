package com.yahoo.mobile.client.android.snoopy;

import com.yahoo.uda.yi13n.YI13N;
import com.yahoo.uda.yi13n.YI13NError;

import org.apache.http.cookie.Cookie;

/**
 * This class manages different types of cookies that may be added to the outgoing http requests.
 * Current support includes bcookies, ad optout cookie and general cookies.
 *
 */
public class YIDCookie {

    /**
     *  Callback interfaces for async setter and getter
     */
    public interface SnoopyGetBcookieCallBack {
        /**
         * Called when getBcookie completes
         * @param bcookie the bcookie value, or null if failed.
         * @param error null if successful, an error code if not successful.
         *
         */
        void onCompleted(String bcookie, YSNSnoopyError error);
    }

    public interface SnoopySetBcookieCallback {
        /**
         * Called when setPromotedv4Bcookie completes
         * @param error null if successful, an error code if not successful.
         */
        void onCompleted(YSNSnoopyError error);
    }

    public static String BCOOKIE_HANDLER_FIELD = "bcookie";

    public static String getCachedBcookie() {
        return YI13N.getInstance().getBcookie();
    }

    public static Cookie getCachedBcookieObject() {
        return YI13N.getInstance().getBcookieObject();
    }

    /**
     * Calls up the interface to get Bcookie
     */
    public static void getBcookie(final SnoopyGetBcookieCallBack snoopyCallback) {

        // Stays null when the caller passes no callback, and YI13N is then called with a null
        // callback.
        YI13N.GetBcookieCallback callback = null;

        if (snoopyCallback != null) {
            callback = new YI13N.GetBcookieCallback() {

                // Runs whenever YI13N finishes, so the caller's callback may fire on a thread
                // other than the one that called getBcookie.
                public void onCompleted(String bcookieval, YI13NError error) {

                    // A null YI13N error maps to a null Snoopy error, so a null error still means
                    // success to the caller.
                    YSNSnoopyError snoopyError = mapYI13NErrorToYSNSnoopyError(error);

                    snoopyCallback.onCompleted(bcookieval, snoopyError);
                }

            };
        }

        YI13N.getInstance().getBcookie(callback);
    }


    /**
     * Set promotedv4 bcookie in YI13N.
     */
    public static void setPromotedv4Bcookie(String bcookiev4, final SnoopySetBcookieCallback snoopyCallback) {
        YI13N.SetBcookieCallback callback = null;

        if (snoopyCallback != null) {
            callback = new YI13N.SetBcookieCallback() {

                public void onCompleted(YI13NError error) {

                    YSNSnoopyError snoopyError = mapYI13NErrorToYSNSnoopyError(error);

                    // The caller is told first, and the privacy global params are logged only
                    // afterwards.
                    snoopyCallback.onCompleted(snoopyError);

                    // send global params only after this call completes successfully
                    if (error == null) {
                        // Runs only on success and only when a callback was given; with a null
                        // snoopyCallback no callback object exists, so the params are never logged
                        // from here.
                        YSNSnoopy.getInstance().logPrivacyPolicyGlobalParams();
                    }
                }
            };
        }

        YI13N.getInstance().setPromotedv4Bcookie(bcookiev4, callback);
    }

    /**
     * Set ao cookie that gets added to all outgoing request
     */
    public static void setAOCookie(String aoCookie) {
        YI13N.getInstance().setAOCookie(aoCookie);
        // Unlike the bcookie setter, the params are logged at once, straight after the cookie is
        // set.
        YSNSnoopy.getInstance().logPrivacyPolicyGlobalParams();
    }

    public static String getEffectiveAOCookie() {
        return YI13N.getInstance().getEffectiveAOCookie();
    }

    /**
     * Set a general cookie key-value pair which are to be included in all
     * outgoing requests.
     */
    public static void setCookieValue(String key, String value) {
        YI13N.getInstance().setCookieValue(key, value);
    }

    /**
     * Get ADS_OPTOUT value that is used by UDA internally.
     */
    public static boolean getEffectiveAdsOptout() {
        return YI13N.getInstance().getEffectiveAdsOptout();
    }

    /**
     * Any YI13N error not listed below maps to SNOOPY_ERR_UNKNOWN_YI13N_ERROR instead of failing.
     */
    private static YSNSnoopyError mapYI13NErrorToYSNSnoopyError(YI13NError error) {
        YSNSnoopyError snoopyError = null;

        if (error != null) {
            switch (error) {
            case ERR_YI13N_NOT_INITIALIZED:
                snoopyError = YSNSnoopyError.SNOOPY_ERR_YI13N_NOT_INITIALIZED;
                break;
            case ERR_NETWORK:
                snoopyError = YSNSnoopyError.SNOOPY_ERR_NETWORK;
                break;
            case ERR_BC_NOT_AVAILABLE:
                snoopyError = YSNSnoopyError.SNOOPY_ERR_BC_NOT_AVAILABLE;
                break;
            case ERR_BC_MATCH_NOTFOUND:
                snoopyError = YSNSnoopyError.SNOOPY_ERR_BC_MATCH_NOTFOUND;
                break;
            case ERR_BC_INVALID_FORMAT:
                snoopyError = YSNSnoopyError.SNOOPY_ERR_BC_INVALID_FORMAT;
                break;
            case ERR_UNKNOWN:
                snoopyError = YSNSnoopyError.SNOOPY_ERR_UNKNOWN;
                break;
            default:
                snoopyError = YSNSnoopyError.SNOOPY_ERR_UNKNOWN_YI13N_ERROR;
                break;
            }
        }

        // Returns null only when the input error is null.
        return snoopyError;
    }
}
