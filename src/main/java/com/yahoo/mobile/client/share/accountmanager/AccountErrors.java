package com.yahoo.mobile.client.share.accountmanager;

import android.content.Context;
import android.content.res.Resources;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.logging.Log;

/**
 * Account error codes and their user-facing messages.
 *
 */
public class AccountErrors {
    // temp unavailable from server
    private static final int TEMP_UNAVAILABLE = 100;

    private static final String LOG_TAG = "AccountErrors";

    /*
     * Account server errors.
     */
    // login errors
    private static final int STATUS_CODE_SESSION_EXPIRED = 200;
    private static final int ANTIBOT_SERVER_ERROR = 1212;
    private static final int STRIKED_VALIDATION_SERVER_ERROR = 1213;
    private static final int MAX_VALIDATION_SERVER_ERROR = 1214;
    private static final int LOCKED_QUESTION_SERVER_ERROR = 1218;
    private static final int AMC_EXCEEDED_RETRIES = 1221;
    private static final int INVALID_CHALLENGE_SERVER_ERROR = 1219;
    private static final int INVALID_PASSWORD = 1235;
    private static final int INSUFFICIENT_PASSWORD_STRENGTH_1 = 1236;
    private static final int CHILD_SSO_ENABLED = 1238;
    private static final int INTERNAL_SERVER_ERROR = 500;

    private static final int TEST_MODE_NO_ENTRY_SERVER_ERROR = 5556;
    private static final int TEST_MODE_INVALID_EMAIL_SERVER_ERROR = 5557;
    private static final int TEST_MODE_EMPTY_EMAIL_SERVER_ERROR = 5558;
    private static final int SECOND_STEP_AUTHEN_EXCEEDED_CHALLENGE = 1241;
    private static final int SSO_TOKEN_EXPIRY = 1242;
    private static final int CLOCK_SKEW = 2308;

    /**
     * Account login errors.
     */
    // threshold for account client error codes range
    private static final int CLIENT_ERROR = 2200;

    // Failed authentication via uid,password
    private static final int CLIENT_INVALID_UID_ERROR = 2201;
    
    private static final int UNABLE_TO_ADD_ACCOUNT = 2202;

    // threshold for no connection error codes range
    private static final int NO_CONNECTION_ERROR = 2300;    
    
    // The client lost network connectivity - either because of a change in network
    // connectivity or because wireless was disabled via airplane mode.
    private static final int AIRPLANE_MODE_ERROR = 2301;
    
    // the client timed out trying to perform network I/O with a remote resource.
    private static final int CONNECTION_TIMEOUT_ERROR = 2302;
    
    // The client received a 3xx class HTTP response with no location header
    // or with an invalid URI.
    private static final int BAD_REDIRECT_ERROR = 2303;
    
    // The client could not connect to any SAP or there was a failure in trying
    // to connect to any SAP
    private static final int SAP_CONNECTION_ERROR = 2304;

    // Non authentication 40x errors
    private static final int SAP_UNRECOVERABLE_ERROR = 2305;

    // bad redirect error - 302 from yca server
    private static final int YCA_BAD_REDIRECT_ERROR = 2306;

    private static final int SAP_UNRECOVERABLE_NONNETWORK_ERROR = 2307;
    
    // default client error
    private static final int CLIENT_DEFAULT = 2999;

    /**
     * Convert internal error code to a switch account error code.
     *
     * @param pAcctErrorCode actual error code
     * @param pAcctErrorCodeExt sub code of error code
     * @return converted error code
     */
    public static int codeForServerError(int pAcctErrorCode, int pAcctErrorCodeExt) {
        // Only the cases below are mapped. Every other code, including login codes such as 1235,
        // becomes CLIENT_ERROR (2200), which getMessage shows as the generic transport error.
        switch (pAcctErrorCode) {
            case INTERNAL_SERVER_ERROR: {
                // the sub code tells the kind of transport failure
                switch (pAcctErrorCodeExt) {
                    case 2: {
                        return CONNECTION_TIMEOUT_ERROR;
                    }
                    case 4: {
                        return AIRPLANE_MODE_ERROR;
                    }
                    case 5: {
                        return BAD_REDIRECT_ERROR;
                    }
                    case 6: {
                        return SAP_CONNECTION_ERROR;
                    }
                    default: {
                        return NO_CONNECTION_ERROR;
                    }
                }
            }
            // CLOCK_SKEW uses the same number on both sides, so it passes through and getMessage
            // can show the date and time hint.
            case CLOCK_SKEW: {
                return CLOCK_SKEW;
            }
            // non-auth 4xx
            case 4000: {
                return SAP_UNRECOVERABLE_ERROR;
            }

            // bad redirect - 302 from yca service
            case 4002: {
                return YCA_BAD_REDIRECT_ERROR;
            }

            // Maps to 2307, which getMessage shows with the no-connection message.
            case 123457: {
                return SAP_UNRECOVERABLE_NONNETWORK_ERROR;
            }

            // default
            default: {
                return CLIENT_ERROR;
            }
        }
    }

    /**
     * Get the account error message corresponding to a server error message.
     *
     * @param pContext context
     * @param pError error code
     * @return the error message of the corresponding server error
     */
    public static String getMessage(Context pContext, int pError) {
        // Callers get "" when the context or resources are missing, and null for any code not
        // listed below, so they must handle both.
        String lMessage = null;
        
        if (pContext == null) {
            Log.e(LOG_TAG, "getMessage got a null context");
            return "";
        }
        
        Context lAppContext = pContext.getApplicationContext(); 
        if (lAppContext == null) {
            Log.e(LOG_TAG, "getMessage got a null app context");
            return "";
        }

        Resources lResources = lAppContext.getResources();
        if (lResources == null) {
            Log.e(LOG_TAG, "getMessage got a null resource");
            return "";
        }    

        // The cases take both raw server codes and codes returned by codeForServerError, so the
        // two sets of numbers must not collide.
        switch (pError) {
            // Anti-bot failure
            case INVALID_CHALLENGE_SERVER_ERROR: {
                lMessage = pContext.getString(R.string.account_login_invalid_challenge_error);
                break;
            }
            
            case STRIKED_VALIDATION_SERVER_ERROR: {
                lMessage = pContext.getString(R.string.account_login_acct_antibot_state_error);
                break;
            }

            // Max validation tries exceeded
            case MAX_VALIDATION_SERVER_ERROR:
            // Both retry-limit codes share the max retries message.
            case AMC_EXCEEDED_RETRIES: {
                lMessage = pContext.getString(R.string.account_login_acct_antibot_state_max_retries_error);
                break;
            }
 
            // Invalid credentials
            case ANTIBOT_SERVER_ERROR:
            // 1212 gets the same invalid-credentials text as a wrong password, not an anti-bot
            // message.
            case INVALID_PASSWORD:
            {
                lMessage = pContext.getString(R.string.account_login_invalid_uid_or_password_error);
                break;
            }

            // Special Handling
            case LOCKED_QUESTION_SERVER_ERROR: {
                lMessage = pContext.getString(R.string.account_login_acct_locked_state_error);
                break;
            }

            // Code 1236 shows the too-many-failed-attempts text.
            case INSUFFICIENT_PASSWORD_STRENGTH_1: {
                lMessage = pContext.getString(R.string.account_login_too_many_failed_attempts);
                break;
            }

            case CHILD_SSO_ENABLED: {
                lMessage = pContext.getString(R.string.account_login_user_below_13_yrs_error);
                break;
            }

            case SECOND_STEP_AUTHEN_EXCEEDED_CHALLENGE:{
                lMessage = pContext.getString(R.string.account_login_second_challenge_no_attempts);
                break;
            }

            case STATUS_CODE_SESSION_EXPIRED: 
            case TEMP_UNAVAILABLE: 
            // Expired session, temporary unavailability and expired SSO token all ask the user to
            // sign in again.
            case SSO_TOKEN_EXPIRY: {
                lMessage = pContext.getString(R.string.account_login_session_expired);
                break;
            }
            
            /**
             * No network connectivity
             */
            case SAP_UNRECOVERABLE_ERROR:
            // The two unrecoverable SAP codes get the no-internet text, not a message of their
            // own.
            case NO_CONNECTION_ERROR: 
            case SAP_UNRECOVERABLE_NONNETWORK_ERROR:{
                lMessage = pContext.getString(R.string.account_no_internet_connection);
                break;
            }
            
            // airplane mode
            case AIRPLANE_MODE_ERROR: {
                lMessage = pContext.getString(R.string.account_login_airplane_mode);
                break;
            }

            // the client timed out trying to perform network I/O with a remote resource.
            case CONNECTION_TIMEOUT_ERROR: {
                lMessage = pContext.getString(R.string.account_network_timeout);
                break;
            }

            // The client received a 3xx class HTTP response with no location header
            // or with an invalid URI.
            case YCA_BAD_REDIRECT_ERROR:
            case BAD_REDIRECT_ERROR: {
                lMessage = pContext.getString(R.string.account_network_authentication_required);
                break;
            }

            // could not connect to any SAP
            case SAP_CONNECTION_ERROR: {
                lMessage = pContext.getString(R.string.account_network_unreachable);
                break;
            }

            case CLOCK_SKEW: {
                lMessage = pContext.getString(R.string.account_error_check_date_time);
                break;
            }
            
            // threshold to handle errors which are not explicitly handled by the client
            case CLIENT_ERROR: {
                lMessage = pContext.getString(R.string.account_login_transport_error);
                break;
            }
            // Fixed English text, not read from resources, so it is not localized.
            case CLIENT_INVALID_UID_ERROR: {
                lMessage = "Invalid uid error";
                break;
            }
            
            // The test-mode codes 5556 to 5558 also use fixed English text.
            case TEST_MODE_NO_ENTRY_SERVER_ERROR: {
                lMessage = "No credentials found corresponding to email address";
                break;
            }
            
            case TEST_MODE_INVALID_EMAIL_SERVER_ERROR: {
                lMessage = "Email address invalid format";
                break;
            }
            
            case TEST_MODE_EMPTY_EMAIL_SERVER_ERROR: {
                lMessage = "Email address is empty or null";
                break;
            }

            case CLIENT_DEFAULT: {
                lMessage = pContext.getString(R.string.account_login_default_error);
                break;
            }
            case UNABLE_TO_ADD_ACCOUNT: {
                lMessage = pContext.getString(R.string.account_unable_to_add_account);
                break;
            }
            // Unlisted codes, e.g. 2200-range values other than those above, return null.
            default:
                lMessage = null;
                break;
        }
        return lMessage;
    }

}
