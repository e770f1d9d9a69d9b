/*
 * Runs one account sign-in off the UI thread and reports the outcome back on the UI thread.
 * doLogin or doLoginAfterCmd stores the listener, rejects an empty user name and starts the inner
 * AsyncTask, whose doInBackground optionally runs a command, then asks
 * AccountManager.createOrUpdateAccount to sign in. If an IExchangeYid is supplied, a side thread
 * looks up an alternative id at the same time, and certain error codes trigger a second attempt
 * with that id. onPostExecute then logs events and telemetry, picks the active account, calls the
 * listener and sends a sign-in broadcast, while onCancelled undoes a login that has already
 * completed. A TelemetrySession spans the whole task: it starts in the constructor, a timer starts
 * in doInBackground, and both end in onPostExecute.
 */
package com.yahoo.mobile.client.share.account;

import android.content.Context;
import android.os.AsyncTask;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.TelemetrySession;
import com.yahoo.mobile.client.share.activity.BaseLoginActivity;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles account login in the background.
 */
public class AccountLoginTask {

    private static final String TAG = AccountLoginTask.class.getSimpleName();
    /**
     * The one LoginTask made in the constructor; an AsyncTask can execute only once, so each
     * AccountLoginTask serves a single login call.
     */
    ILoginTask mLoginTask;

    /**
     * The login method used to signin.
     */
    public enum LoginMethod {
        UNAMEPWD, PWD, SINGLETAP, SLC_AEA, SLC_VOICE, SLC_SMS, SLC_PWQA, ZERO_TAP, ACCOUNT_KEY;

        @Override
        public String toString() {
            // The default also covers SLC_AEA, SLC_VOICE, SLC_SMS and SLC_PWQA, which have no
            // case, so SLC_SMS.toString() returns "signin_userpwd" just as UNAMEPWD does.
            String trackingMethod = "signin_userpwd";
            switch (this) {
                case UNAMEPWD:
                    trackingMethod = "signin_userpwd";
                    break;
                case PWD:
                    trackingMethod = "signin_pwd";
                    break;
                case SINGLETAP:
                    trackingMethod = "signin_onetap";
                    break;
                case ZERO_TAP:
                    trackingMethod = "signin_zerotap";
                    break;
                case ACCOUNT_KEY:
                    trackingMethod = "signin_accountkey";
                    break;
            }
            return trackingMethod;
        }
    }

    /**
     * Login parameters used during the sign in process
     */
    public static class LoginParameter {
        private String mUsername;
        private String mPassword;
        private String mLoginParam;
        private boolean mIsRenew;
        private boolean mIsZeroTap;
        private String mTrackingLoginMethod;
        /**
         * May be null; when set, doInBackground runs an id lookup thread and may retry the login
         * with its result.
         */
        private IExchangeYid mExchangeYidInterface;

        /**
         *
         * @param username username.
         * @param password password.
         * @param loginParam param for the login method.
         * @param isRenew whether the login is in account renew flow or normal flow.
         * @param isZeroTap whether the login is in zero tap flow.
         * @param trackingLoginMethod login method.
         * @param exchangeYidInterface can be null; if set, to fire thread and callback for 1235/1212
         */
        public LoginParameter(String username, String password, String loginParam, boolean isRenew, boolean isZeroTap, String trackingLoginMethod, IExchangeYid exchangeYidInterface) {
            this.mUsername = username;
            this.mPassword = password;
            this.mLoginParam = loginParam;
            this.mIsRenew = isRenew;
            this.mIsZeroTap = isZeroTap;
            this.mTrackingLoginMethod = trackingLoginMethod;
            this.mExchangeYidInterface = exchangeYidInterface;
        }
    }

    /**
     * The telemetry session starts here, so its timing runs from construction, not from the later
     * doLogin call.
     */
    public AccountLoginTask(Context context) {
        mLoginTask = new LoginTask(context);
    }

    /**
     * login with parameters.
     * 
     * @param param instance of LoginParameter.
     */
    public void doLogin(Object param, IAccountLoginListener listener) {
        // param must be a LoginParameter or the cast inside fails; an empty user name throws
        // IllegalArgumentException before anything runs.
        mLoginTask.doLogin(param, listener);
    }
    
    /**
     * login with parameters and an extra command that is executed first.
     * 
     * @param param instance of LoginParameter.
     * @param cmd the extra command.
     */
    public void doLoginAfterCmd(Object param, IAccountLoginListener listener, Runnable cmd) {
        // The command is passed as a second execute argument, and the task runs on
        // AsyncTask.SERIAL_EXECUTOR, so it queues behind other AsyncTasks on that executor.
        mLoginTask.doLoginAfterCmd(param, listener, cmd);
    }
    
    /**
     * Cancel login. It causes onCancelled to be called.
     */
    public void cancelLogin() {
        // cancel(true) may interrupt the background thread, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        mLoginTask.cancelLogin();
    }
    
    interface ILoginTask {
    
        public void doLogin(Object param, IAccountLoginListener listener);
        
        public void doLoginAfterCmd(Object param, IAccountLoginListener listener, Runnable cmd);
        
        public boolean isLoginCancelled();
        
        public void cancelLogin();
    }

    /**
     * Execute arguments are a LoginParameter at index 0 and an optional Runnable at index 1; the
     * LoginState result goes to onPostExecute.
     */
    private static class LoginTask extends AsyncTask<Object, Void, AccountLoginHelper.LoginState>
            implements ILoginTask {

        protected final Context mContext;
        /**
         * Stays 0 unless a LoginErrorException is caught in doInBackground; onPostExecute reads it
         * on the UI thread to choose events and callbacks.
         */
        protected int mErrorCode;
        protected String mErrorMessage;
        protected String mUserName;
        private IAccountLoginListener mListener;

        private String mTrackingLoginMethod;
        private boolean mIsZeroTap;
        private IExchangeYid mExchangeYidInterface;

        /**
         * Written by the exchange thread and read by the background thread, including after a join
         * that may have timed out, so it is volatile for visibility.
         */
        private volatile String mExchangedYid;
        /**
         * Stays null when no IExchangeYid is given, which also turns off the retry path in
         * doInBackground.
         */
        private Thread mExchangeThread;

        public LoginTask(Context context) {
            mContext = context;
            TelemetrySession
                    .getInstance(mContext)
                    .start(
                            "asdk_login"
                    );
        }

        public void doLogin(Object param, IAccountLoginListener listener) {
            mListener = listener;
            // Both entry points set the listener and user name before execution, because
            // onPostExecute and onCancelled read them later on the UI thread.
            mUserName = ((LoginParameter) param).mUsername;

            if (Util.isEmpty(mUserName)) {
                throw new IllegalArgumentException("Null or empty username");
            }

            AccountUtils.runAsyncTask(this, param);
        }
        
        public void doLoginAfterCmd(Object param, IAccountLoginListener listener, Runnable cmd) {
            mListener = listener;
            mUserName = ((LoginParameter) param).mUsername;

            if (Util.isEmpty(mUserName)) {
                throw new IllegalArgumentException("Null or empty username");
            }

            // Passing cmd as a second argument is what makes params.length equal 2 in
            // doInBackground.
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, param, cmd);
        }

        public boolean isLoginCancelled() {
            return isCancelled();
        }
        
        public void cancelLogin() {
            cancel(true);
        }

        @Override
        protected AccountLoginHelper.LoginState doInBackground(Object... params) {
        	
            // A task cancelled before it starts returns at once; AsyncTask then routes to
            // onCancelled, and the notify timer below never starts.
            if (isCancelled()) {
                return AccountLoginHelper.LoginState.FAILURE;
            }

            LoginParameter param = (LoginParameter) params[0];

            // run the extra command before logging in
            if (params.length == 2) {
                Runnable cmd = (Runnable) params[1];
                // The command runs on the background thread before the exchange thread starts and
                // before any login attempt.
                cmd.run();
            }

            try {

                mIsZeroTap = param.mIsZeroTap;
                mTrackingLoginMethod = param.mTrackingLoginMethod;
                mExchangeYidInterface = param.mExchangeYidInterface;

                if (mExchangeYidInterface != null) {
                    // The lookup runs alongside the first login attempt so its answer may already
                    // be there if that attempt fails; any exception leaves mExchangedYid null,
                    // which skips the retry.
                    mExchangeThread = new Thread() {
                        public void run() {
                            try {
                                mExchangedYid = mExchangeYidInterface.getYidFromAlternativeName(mUserName);
                            } catch (Exception e) {
                                // nothing happens
                            }
                        }
                    };
                    mExchangeThread.start();
                }

                // First attempt, using the user name exactly as entered; this task is passed along
                // as the ILoginTask.
                return ((AccountManager) AccountManager.getInstance(mContext))
                        .createOrUpdateAccount(mUserName, param.mPassword, param.mLoginParam, param.mIsRenew, LoginTask.this);
            } catch (AccountLoginHelper.LoginErrorException e) {
                // Only codes 1212 and 1235, and only when a lookup thread was started, lead to a
                // retry; any other error goes straight to the error fields below.
                if ((e.getErrorCode() == 1212
                        || e.getErrorCode() == 1235)
                        && mExchangeThread != null) {
                    try {
                        // Waits at most 10 seconds; if the lookup is still running, mExchangedYid
                        // is usually still empty and the retry is skipped.
                        mExchangeThread.join(10000); // wait for response; don't wait forever
                        if (!Util.isEmpty(mExchangedYid)) {
                            // Retries with the looked-up id, reusing the same password, login
                            // parameter and renew flag.
                            AccountLoginHelper.LoginState loginState = ((AccountManager) AccountManager.getInstance(mContext))
                                    .createOrUpdateAccount(mExchangedYid,
                                            param.mPassword,
                                            param.mLoginParam,
                                            param.mIsRenew,
                                            LoginTask.this);
                            // On success the account is stored under the looked-up id, so its user
                            // name is set back to the name that was entered.
                            if (loginState == AccountLoginHelper.LoginState.SUCCESS) {
                                ((AccountManager.Account) AccountManager.getInstance(mContext)
                                    .getAccountSynchronized(mExchangedYid))
                                    .updateUserName(mUserName);
                            }
                            // The retry result is returned directly without setting mErrorCode, so
                            // a non-success state from here reaches onPostExecute with code 0.
                            return loginState;
                        }
                    } catch (InterruptedException ie) {
                        if (Log.sLogLevel <= 6) {
                            Log.e(TAG, "Error logging in", ie);
                        }
                    } catch (AccountLoginHelper.LoginErrorException ee) {
                        // fall-through
                    }
                }
                // Reached when the retry was skipped, timed out, was interrupted or threw; in each
                // case the first attempt's code and message are kept.
                mErrorCode = e.getErrorCode();
                mErrorMessage = e.getErrorMessage();
                // Codes 1260 and 1261 become LIMITED_CAPABILITIES instead of FAILURE, and
                // onPostExecute treats that state like a failure.
                if (mErrorCode == 1260
                        || mErrorCode == 1261) {
                    return AccountLoginHelper.LoginState.LIMITED_CAPABILITIES;
                }
            } finally {
                // The timer starts on every path through the try, success or error, and
                // onPostExecute ends it, so it measures the time until listeners are notified.
                TelemetrySession.getInstance(mContext).beginTimedEvent("asdk_notify_ms");
            }

            // Reached for every caught error except 1260 and 1261 and the returning retry path.
            return AccountLoginHelper.LoginState.FAILURE;
        }

        @Override
        protected void onPostExecute(AccountLoginHelper.LoginState result) {
            super.onPostExecute(result);

            AccountManager am = (AccountManager) AccountManager.getInstance(mContext);
            // The login task record for the user is cleared on both success and failure.
            am.clearLoginTaskForAccount(mUserName);
            TelemetrySession telemetrySession = TelemetrySession.getInstance(mContext);
            telemetrySession.addCustomParams("asdk_login_type", mTrackingLoginMethod);

            if (AccountLoginHelper.LoginState.SUCCESS.equals(result)) {
                EventParams eventParams = new EventParams();
                // Success always logs a_err as 1, while the failure branch logs the actual error
                // code.
                eventParams.addToStore("a_err", (int) 1);
                eventParams.addToStore("a_nitems", am.getAccountCount());
                eventParams.addToStore("a_pro", "y");
                eventParams.addToStore("a_bind", "y");
                eventParams.addToStore("a_method", mTrackingLoginMethod);
                // Zero-tap sign-ins are logged with the boolean argument false, all other methods
                // with true.
                if("signin_zerotap".equals(mTrackingLoginMethod)){
                    // log login
                    AccountUtils.logEvent("asdk_signin", false, eventParams, 3);
                } else {
                    // log login
                    AccountUtils.logEvent("asdk_signin", true, eventParams, 3);
                }

                // Default first time login to the active account
                if (shouldSetAccountActive(am)) {
                    am.setCurrentActiveAccount(mUserName);
                }

                // Sets ZeroTap status after a successful login
                am.setZeroTapStatus(mUserName, true);

                // Ends the timer started in doInBackground and finishes the session begun in the
                // constructor.
                telemetrySession.endTimedEvent("asdk_notify_ms");
                telemetrySession.finish();
                
                if (mListener != null) {
                    IAccount account = am.getAccountSynchronized(mUserName);
                    String yid = account.getYID();

                    // success callback
                    if (mIsZeroTap) {
                        // Zero-tap logins report through onAutoLoginSuccess, all others through
                        // onLoginSuccess, each with the account's YID.
                        mListener.onAutoLoginSuccess(yid);
                    } else {
                        mListener.onLoginSuccess(yid);
                    }
                }
                
                // send signin broadcast
                AccountBroadcasts.sendLocalBroadcast(mContext, new AccountBroadcasts.SignInBroadcastBuilder(mUserName).build());
                // By calling this here, we are ensuring listeners get callback on the UI thread.
                am.getCallbackManager().notify(0);

            } else {
                // Code 102 is the same code onCancelled reports, so it is logged as a cancel
                // rather than a sign-in failure.
                if (mErrorCode == 102) {
                    EventParams eventParams = new EventParams();
                    eventParams.addToStore("a_method", "cancel_signin");
                    AccountUtils.logEvent("asdk_cancel", true, eventParams, 3);
                } else if (AccountLoginHelper.LoginState.FAILURE.equals(result)
                        || AccountLoginHelper.LoginState.LIMITED_CAPABILITIES.equals(result)) {
                    EventParams eventParams = new EventParams();
                    eventParams.addToStore("a_err",
                            (int) mErrorCode);
                    eventParams.addToStore("a_nitems", am.getAccountCount());
                    eventParams.addToStore("a_pro", "y");
                    eventParams.addToStore("a_bind", "y");
                    eventParams.addToStore("a_method", mTrackingLoginMethod);

                    if("signin_zerotap".equals(mTrackingLoginMethod)){
                        // log login
                        AccountUtils.logEvent("asdk_signin", false, eventParams, 3);
                    } else {
                        // log login
                        AccountUtils.logEvent("asdk_signin", true, eventParams, 3);
                    }
                }
                if (mErrorCode == 200) { // phone reg expiration
                    boolean usePhoneReg = false;
                    String url = "";
                    try {
                        // If the message is JSON with a non-empty "url", the message becomes that
                        // url, for example {"url":"x"} gives "x"; a parse failure or an empty url
                        // sets the message to null.
                        JSONObject jsonobj = new JSONObject(mErrorMessage);
                        url = jsonobj.getString("url");
                        if(!Util.isEmpty(url)){
                            usePhoneReg = true;
                        }
                    } catch (JSONException e) {
                        // no url; regular token expiration
                    }
                    EventParams eventParams = new EventParams();
                    if (usePhoneReg) {
                        mErrorMessage = url;
                        eventParams.addToStore("a_method", "token_expiration_phonereg");
                    } else {
                        mErrorMessage = null;
                        eventParams.addToStore("a_method", "token_expiration_regular");
                    }
                    AccountUtils.logEvent("asdk_token_expiration", false, eventParams);
                }
                telemetrySession.endTimedEvent("asdk_notify_ms");
                // The code is sent as text, so a failure returned by the retry path records "0".
                telemetrySession.addCustomParams("asdk_error_code", String.valueOf(mErrorCode));
                telemetrySession.finish();
                
                // failure callback
                if (mListener != null) {
                    // When the listener is the AccountManager's own login listener, it is called
                    // only for zero-tap FAILURE or LIMITED_CAPABILITIES and then reset; any other
                    // listener always gets onLoginFailure.
                    if (am.getLoginListener() == mListener) {
                        if(shouldNotifyAccountManagerListenerOnFailure(result)) {
                            mListener.onLoginFailure(mErrorCode, mErrorMessage);
                            am.resetLoginListener(); // reset the login listener
                        }
                    } else {
                        mListener.onLoginFailure(mErrorCode, mErrorMessage);
                    }
                }
            }
            // Runs after both branches, so the activity sees the final code and message, including
            // the url or null set for code 200.
            if (mContext instanceof BaseLoginActivity) {
                ((BaseLoginActivity) mContext).showLoginResult(result, mErrorCode, mErrorMessage);
            }
        }

        private boolean shouldNotifyAccountManagerListenerOnFailure(AccountLoginHelper.LoginState result) {
            // Example: a zero-tap login returning FAILURE gives true, while a password login with
            // FAILURE gives false.
            return mIsZeroTap && (AccountLoginHelper.LoginState.FAILURE.equals(result) ||
                    AccountLoginHelper.LoginState.LIMITED_CAPABILITIES.equals(result));
        }

        @Override
        protected void onCancelled() {
            EventParams eventParams = new EventParams();
            eventParams.addToStore("a_method", "cancel_signin");
            AccountUtils.logEvent("asdk_cancel", true, eventParams, 3);

            // reset login state if the account is logged in
            AccountManager am = (AccountManager) AccountManager.getInstance(mContext);
            am.clearLoginTaskForAccount(mUserName);
            AccountManager.Account account = (AccountManager.Account) AccountManager.getInstance(mContext).getAccountSynchronized(mUserName);
            // If the account manager had already signed the account in before the cancel, the
            // account is reset.
            if (account.isLoggedIn()) {
                account.resetAccount(true, am.getAppSrc());
            }

            // The activity is shown a FAILURE with code 102 and the cancelled message, the same
            // code onPostExecute treats as a cancel.
            if (mContext instanceof BaseLoginActivity) {
                ((BaseLoginActivity) mContext).showLoginResult(AccountLoginHelper.LoginState.FAILURE,
                        102,
                        mContext.getString(R.string.account_login_cancelled));
            }
        }

        /**
         * Example: a zero-tap login with two users and an active account already set returns
         * false, so the active account is kept; any ACCOUNT_KEY login returns false.
         */
        private boolean shouldSetAccountActive(AccountManager am) {
            // 1. login method is not account key and
            // 2. login is not zero-tap, or there is a single user, or no active account yet
            return !mTrackingLoginMethod.equals(LoginMethod.ACCOUNT_KEY.toString())
                    && (!mIsZeroTap || am.isSingleUser() || Util.isEmpty(am
                            .getCurrentActiveAccount()));
        }
    };
}
