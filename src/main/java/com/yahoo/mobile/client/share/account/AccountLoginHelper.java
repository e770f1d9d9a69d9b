package com.yahoo.mobile.client.share.account;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.yahoo.mobile.client.share.account.model.CredentialsRequest;
import com.yahoo.mobile.client.share.account.model.CredentialsResponse;
import com.yahoo.mobile.client.share.account.model.CredentialsValidator;
import com.yahoo.mobile.client.share.account.model.exception.MembershipException;
import com.yahoo.mobile.client.share.accountmanager.AccountErrors;
import com.yahoo.mobile.client.share.accountmanager.AccountNetworkAPI;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.TelemetrySession;
import com.yahoo.mobile.client.share.network.HttpConnException;
import com.yahoo.mobile.client.share.util.Util;

import java.util.Locale;

import org.json.JSONException;

/**
 * Helper class that is used to log in, by making calls to the network API
 * and parsing the response.
 * After getting response from the server, and verifying them, it also updates the account
 * cache in memory.
 */
public class AccountLoginHelper {

    /**
     * Custom implementation of Exception to represent any Exceptions during login
     */
    public static class LoginErrorException extends Exception{
        private static final long serialVersionUID = 1L;
        /**
         * 2200 is the default code, but the only constructor always overwrites it.
         */
        private int mErrorCode = 2200;
        private String mErrorMessage = "";

        public LoginErrorException(int pCode, String pMsg){
            super();
            this.mErrorCode = pCode;
            this.mErrorMessage = pMsg;
        }
        public String getErrorMessage(){
            return mErrorMessage;
        }
        public int getErrorCode(){
            return mErrorCode;
        }
    }

    /**
     * This enum defines what stage the login stood while it was being performed
     * FAILURE - Unsuccessful login
     * SUCCESS - Login was successful
     * CAPTCHA - Login was successful, but the user account needs the solution of a captcha puzzle
     * SECOND_CHALLENGE - Login is almost successful, but the user account needs a second challenge solved
     * SUPPREG - Login was unsuccessful as the user needs to be taken through the child registration first
     * LIMITED_CAPABILITIES - Login was successful, but the user account needs the solution of a second
     *          challenge to gain full capability on the server - for eg. use Yahoo! mail
     */
    public enum LoginState {
        NOT_INITIALIZED,
        INITIALIZED,
        FAILURE,
        SUCCESS,
        CAPTCHA,
        SECOND_CHALLENGE,
        SUPPREG,
        LIMITED_CAPABILITIES,
        SCRUMB_FETCH,
    }

    AccountNetworkAPI mAccountNetworkAPI;
    /** the account reference we're working with */
    AccountManager.Account mAccount;
    private Context mContext;

    /**
     * @param pAccountNetworkAPI the network API to use when making requests
     * @param pContext the context in which we are working
     */
    public AccountLoginHelper(
            final AccountNetworkAPI pAccountNetworkAPI,
            final Context pContext,
            final AccountManager.Account pAcc) {
        mAccountNetworkAPI = pAccountNetworkAPI;
        mContext = pContext;
        mAccount = pAcc;
    }

    /**
     * Prefers the name stored in the Android account manager, then the user name, then the yid;
     * the result can be null when all are missing.
     */
    String resolveAccountName(String username, String yid) {
        String resolvedAcctName = null;
        Account acct = AccountUtils.findAccountInAndroidAccountMgr(mContext, yid, username);
        if (acct != null) {
            resolvedAcctName = acct.name;
        } else if (!Util.isEmpty(username)) {
            resolvedAcctName = username;
        } else {
            resolvedAcctName = yid;
        }
        return resolvedAcctName;
    }

    void createOrUpdateCachedAccount(String userName, String yid) throws LoginErrorException {
        // get the cached account object
        IAccountManager accountMgr = AccountManager.getInstance(mContext);
        String accountName = resolveAccountName(userName, yid);
        this.mAccount = (AccountManager.Account) accountMgr.getAccountSynchronized(accountName);

        //if the accountName isn't found in the Android account manager, we create a new account
        Account auserAcct = AccountUtils.findAccountInAndroidAccountMgr(mContext, mAccount.getAccountName());
        // The account is added to the Android account manager only when absent; if adding fails,
        // the login is marked failed and 2202 is raised.
        if (auserAcct == null) {
            if(!mAccount.addAccountExplicitly()){
                mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
                throw createLoginErrorException(2202,
                        AccountErrors.getMessage(mContext, 2202));
            }
        }

        // The user name and yid are updated after the account is known to exist, whether it was
        // just added or already present.
        mAccount.updateUserName(userName);
        mAccount.updateYid(yid);
    }

    /**
     * Method to fetch credentials for the supplied SLCC (or the cached SLCC if none is supplied)
     * Returns the updated account, or null if the returned token is empty
     * @throws LoginErrorException
     */
    public AccountManager.Account fetchCredentialsAndUpdateAccount(String slcc)
            throws IllegalArgumentException, LoginErrorException {

        //below exception will have a login error code set if failure.
        CredentialsResponse response = fetchCredentials(CredentialsRequest.createWithSlcc(
                Util.isEmpty(slcc) ? mAccount.getSLCCHeader() : slcc));

        int ret = response == null ? 2200 : response.getResult();
        if(ret != 0){
            mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
            throw createLoginErrorException(ret, AccountErrors.getMessage(mContext, ret));
        }
        String token = response.getToken();
        String yid = response.getYid();
        String userName = response.getUsername();
        //since for some accounts - the yid is a 'phantom' and is = userName, we can't rely on both
        //fields being different - only ensure that at least one is non-null and non-empty
        if(Util.isEmpty(token) || (Util.isEmpty(userName) && Util.isEmpty(yid))){
            mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
            throw createLoginErrorException(2200,
                    AccountErrors.getMessage(mContext, 2200));
        }
        // Must run before the state and token updates below, because it replaces mAccount with the
        // resolved cached account.
        createOrUpdateCachedAccount(userName, yid);


        mAccount.updateAccountLoginState(LoginState.SUCCESS);
        mAccount.updateToken(token);
        mAccount.completeLogin(response);

        
        // The token was already checked to be non-empty above, so this returns mAccount whenever
        // it is reached.
        return response.getToken() != null && !response.getToken().isEmpty() ? mAccount : null; // Fail to login if token is empty
    }

    /*
     * Helper method to make network calls and parse CredentialsResponse
     */
    public CredentialsResponse fetchCredentials(final CredentialsRequest pReq)
            throws LoginErrorException {

        CredentialsResponse response = null;
        // Check if none of the login inputs is empty
        if (Util.isEmpty(pReq.authenticatorValue())) {
            mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
            throw createLoginErrorException(5555, "Authenticator can not be null");
        }
        TelemetrySession sessionInstance = TelemetrySession.getInstance(mContext);
        // The timed event is ended in finally, so its duration is recorded even when the request
        // throws.
        sessionInstance.beginTimedEvent("asdk_get_credentials_ms");
        Bundle rawResp;
        try {
            rawResp = mAccountNetworkAPI.requestCredentials(pReq);
        }
        catch (HttpConnException e){
            // A 500 response still raises an error, but the account login state is not set to
            // FAILURE for it.
            if(e.getRespCode() != 500) {
                mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
            }
            throw createLoginErrorException(e);
        }
        finally {
            sessionInstance.endTimedEvent("asdk_get_credentials_ms");
        }

        // When the network call returns null, the method returns null and changes no login state.
        if (rawResp != null) {
            String retString = rawResp.getString("response");
            try {
                response = new CredentialsResponse(retString);
            } catch (IllegalArgumentException e) {
                mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
                throw createLoginErrorException(2200,
                        AccountErrors.getMessage(mContext, 2200));
            } catch (JSONException e) {
                // this is a server-side error
                mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
                throw createLoginErrorException(2200,
                        AccountErrors.getMessage(mContext, 2200));
            } catch (MembershipException e) {
                mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
                throw createLoginErrorException(2200,
                        AccountErrors.getMessage(mContext, 2200));
            }

            if (response != null) {
                int ret = response.getResult();
                switch (ret) {
                    case 0:
                    // 1260 and 1261 are treated like 0: the response is validated against the
                    // request and then returned to the caller.
                    case 1260:
                    case 1261:
                        if (!CredentialsValidator.validate(response, pReq)) {
                            mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
                            throw createLoginErrorException(2200,
                                    AccountErrors.getMessage(mContext, 2200));
                        }
                        break;
                    default:
                        mAccount.updateAccountLoginState(LoginState.FAILURE); // set account login state as failed
                        // All other errors
                        if(1225 == ret
                        || 1221 == ret) {
                            throw createLoginErrorException(200,
                                    AccountErrors.getMessage(mContext, 200));
                        } else {
                            throw createLoginErrorException(ret, AccountErrors.getMessage(mContext, ret));
                        }

                }
            }
        }

        return response;
    }

    /*
     * Utility method to format an error message for integration errors
     */
    protected LoginErrorException createLoginErrorException(
            int pCode, String pMsg) {
        // An empty message is replaced by the 2999 template, with the code as its single %s
        // argument, formatted in Locale.US.
        if(Util.isEmpty(pMsg)){
            String errMsg = AccountErrors.getMessage(mContext, 2999);
            pMsg = String.format(Locale.US, errMsg, String.valueOf(pCode));
        }
        return new LoginErrorException(pCode, pMsg);
    }

    /*
     * Utility method to translate an HttpConnException into appropriate form
     */
    protected LoginErrorException createLoginErrorException(
            HttpConnException pException) {
        // Maps the HTTP response code and error type to an account error code, then uses that
        // code's message.
        int code = AccountErrors.codeForServerError(pException.getRespCode(), pException.getErrorType());
        String errMsg = AccountErrors.getMessage(mContext, code);
        return new LoginErrorException(code, errMsg);
    }
}
