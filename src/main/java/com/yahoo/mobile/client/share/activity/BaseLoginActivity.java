/*
 * Base for the login screens. onCreate gets the account manager, reads the yid, password and
 * launch flag from saved state or the intent, and then calls the subclass hooks
 * setActivityContentView and initializeLayout in that order; initializeFields runs on every
 * resume. doLogin starts an AccountLoginTask for the stored yid, and showLoginResult sends its
 * outcome to the success, error or limited-capabilities handler. On success the activity either
 * returns the yid to its caller or, when launched from settings, opens service selection and
 * finishes once that returns OK. A boolean resource can hide the window while it is paused.
 */
package com.yahoo.mobile.client.share.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountLoginHelper;
import com.yahoo.mobile.client.share.account.AccountLoginTask;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAccountLoginListener;
import com.yahoo.mobile.client.share.accountmanager.activity.AccountServiceSelectActivity;
import com.yahoo.mobile.client.share.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base class for login activity. Holds common state and methods required for all
 * login activities to implement.
 *
 */
public abstract class BaseLoginActivity extends AccountAuthenticatorActivity {

    protected AccountManager mAccountManager;
    protected String mYid;
    protected String mPassword;
    protected Handler mHandler = new Handler();
    protected ProgressDialog mProgressDialog;
    protected AccountLoginTask mLoginTask;
    /**
     * Turned on only when the intent supplies a non-empty yid, or restored from saved state.
     */
    protected boolean mAutoSignIn = false;
    /**
     * When true, doLogin passes no login listener and a successful login leads to service
     * selection instead of returning a result.
     */
    protected boolean mLaunchFromSetting = false;
    /**
     * Changed only by the LoginMethod overload of doLogin; onLoginSuccess checks it for
     * ACCOUNT_KEY.
     */
    protected AccountLoginTask.LoginMethod mLoginMethod = AccountLoginTask.LoginMethod.UNAMEPWD;

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        // Runs before super.onResume and on every resume, not only the first one.
        initializeFields();
        if (hideOnPause()) {
            // Undoes the hiding done in onPause when ACCOUNT_HIDE_ON_PAUSE is true.
            setDecorViewVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (hideOnPause()) {
            setDecorViewVisibility(View.GONE);
        }
        super.onPause();
    }

    private void setDecorViewVisibility(int visibility) {
        // Guards the case where the window or decor view is not yet available.
        if (getWindow() != null && getWindow().getDecorView() != null) {
            getWindow().getDecorView().setVisibility(visibility);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes a dialog still showing so it does not outlive the activity.
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();

        }

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        final Object superObj = super.onRetainNonConfigurationInstance();
        return superObj;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = (AccountManager) AccountManager.getInstance(this);
        // Data is read before the subclass sets its content and layout, so those hooks already see
        // mYid, mPassword and the flags.
        initializeData(savedInstanceState);
        setActivityContentView();
        initializeLayout();
    }

    protected void initializeData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // onSaveInstanceState stores no password, so after a restore mPassword is null and
            // doLogin takes its empty-password branch; mAutoSignIn and mLaunchFromSetting come
            // back later, in onRestoreInstanceState.
            mYid = savedInstanceState.getString("account_yid");
            mPassword = savedInstanceState.getString("account_password");
        } else {
            mYid = getIntent().getStringExtra("account_yid");

            if(!Util.isEmpty(mYid)){
                mAutoSignIn = true;
            }

            mPassword = getIntent().getStringExtra("account_password");
            mLaunchFromSetting = getIntent().getBooleanExtra("account_launch_from_setting", false);
            // The dark window background is set only when hiding on pause is enabled and the
            // screen was opened from settings.
            if (hideOnPause() && mLaunchFromSetting) {
                final ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.account_background_dark));
                getWindow().setBackgroundDrawable(drawable);
            }
        }

    }

    private boolean hideOnPause() {
        return getResources().getBoolean(R.bool.ACCOUNT_HIDE_ON_PAUSE);
    }

   @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("account_launch_from_setting", mLaunchFromSetting);
        outState.putString("account_yid", mYid);
        outState.putBoolean("account_auto_sign_in", mAutoSignIn);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart, so these values replace whatever initializeData set
        // during onCreate.
        mLaunchFromSetting = savedInstanceState.getBoolean("account_launch_from_setting");
        mYid = savedInstanceState.getString("account_yid");
        mAutoSignIn = savedInstanceState.getBoolean("account_auto_sign_in", false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA window surface once the window is attached.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed on both press and release, so the framework never sees it.
        if (keyCode== KeyEvent.KEYCODE_SEARCH) return true;
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode== KeyEvent.KEYCODE_SEARCH) return true;
        return super.onKeyUp(keyCode,event);
    }

    /**
     * Set the layout for the activity.
     */
    protected abstract void setActivityContentView();

    /**
     * Initialize all the fields for the activity.
     */
    protected abstract void initializeFields();

    /**
     * Layout the activity.
     */
    protected abstract void initializeLayout();

    /**
     * Handle login error.
     *
     * @param errorCode errorCode
     * @param errorDesc errorDesc
     */
    protected abstract void onLoginError(int errorCode, String errorDesc);


    /**
     * Do login
     *
     * @param password login parameter
     * @param loginMethod login method name
     */
    protected void doLogin(String password, String loginMethod) {
        // Each call creates a new task and replaces the previous reference.
        mLoginTask = new AccountLoginTask(this);
        IAccountLoginListener listener = mLaunchFromSetting ? null : mAccountManager.getLoginListener();
        // The user name sent to the task comes from the account looked up by mYid, not from mYid
        // itself.
        IAccount iAccount = mAccountManager.getAccountSynchronized(mYid);
        String userName = iAccount.getUserName();

        // A non-empty mPassword goes in the second slot with the fourth argument false; otherwise
        // null and true are passed. The password argument fills the third slot either way.
        if(Util.isEmpty(mPassword)) {
            mLoginTask.doLogin(new AccountLoginTask.LoginParameter(userName, null, password, true, mAutoSignIn, loginMethod, mAccountManager.getExchangeYidInterface()), listener);
        }
        else {
            mLoginTask.doLogin(new AccountLoginTask.LoginParameter(userName, mPassword, password, false, mAutoSignIn, loginMethod, mAccountManager.getExchangeYidInterface()), listener);
        }

    }

    /**
     * Stores the login method and logs in with its string form.
     * @param password
     * @param loginMethod
     */
    protected void doLogin(String password, AccountLoginTask.LoginMethod loginMethod) {
        // Stored so that onLoginSuccess can tell ACCOUNT_KEY logins apart; the String overload
        // leaves mLoginMethod unchanged.
        mLoginMethod = loginMethod;
        doLogin(password, mLoginMethod.toString());
    }

    /**
     * Show login result to the user.
     *
     * @param pRetValue LoginState corresponding to the result of login
     * @param pErrorCode errorCode
     * @param pErrorMessage Information corresponding to the error
     */

    public void showLoginResult(AccountLoginHelper.LoginState pRetValue, int pErrorCode, String pErrorMessage) {
        // The progress dialog is closed only while the activity is not finishing.
        if (!isFinishing()) {
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }

        switch (pRetValue) {
            case SUCCESS:
                onLoginSuccess(pErrorMessage);
                break;

            case FAILURE:
                // Error code 107 is handled as a success, with the message passed on as the yid.
                if (pErrorCode == 107) {
                    onLoginSuccess(pErrorMessage);
                } else {
                    onLoginError(pErrorCode, pErrorMessage);
                }
                break;

            case LIMITED_CAPABILITIES:
                onLimitedCapabilities(pErrorMessage);
                break;

            // Any other state, including an unexpected one, is treated as an error.
            default:
                onLoginError(pErrorCode, pErrorMessage);
                break;
        }
    }

    protected void onLoginSuccess(String pErrorMessage) {
        //If login is sucessful, get the yid from result and store it in our local variable since we will need it further

        if(mLoginMethod == AccountLoginTask.LoginMethod.ACCOUNT_KEY){
            mYid = null;
        } else {
            // On success the message carries the yid; a non-empty one replaces mYid, and an empty
            // one keeps the current mYid.
            if (!Util.isEmpty(pErrorMessage)) {
                mYid = pErrorMessage;
            }

            if (!mLaunchFromSetting) {

                // Marks zero-tap for the account, then hands the yid back to the caller through
                // the result intent.
                mAccountManager.setZeroTapStatus(mYid, true);
                Intent data = new Intent();
                data.putExtra("account_yid", mYid);
                setResult(RESULT_OK, data);
                finish();

            } else {

                Intent intent = new Intent(BaseLoginActivity.this, AccountServiceSelectActivity.class);
                intent.putExtra("account_yid", mYid);
                // The outcome arrives in onActivityResult under request 905.
                startActivityForResult(intent, 905);
            }
        }
    }

    protected void onLimitedCapabilities(String errorInfo) {

        try {
            // optString returns an empty string for a missing key; malformed JSON is swallowed,
            // and the activity stays on screen with nothing launched.
            JSONObject errorJO = new JSONObject(errorInfo);
            String url = errorJO.optString("url");
            String provisionalCookies = errorJO.optString("provisionalCookies");


            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("request_code", 2);
            intent.putExtra("upgrade_url", url);
            intent.putExtra("provisional_cookies", provisionalCookies);
            startActivityForResult(intent, 922);

        } catch (JSONException e) {
            // do nothing
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
            // Only two outcomes close the screen: 905 counts only when launched from settings, and
            // for 910 the returned intent is passed straight on to the caller.
            if (mLaunchFromSetting && requestCode == 905 && resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else if(requestCode == 910 && resultCode == RESULT_OK) {
                setResult(RESULT_OK, intent);
                finish();
            }
    }


    protected boolean shouldNotifiyListener() {
        IAccountLoginListener loginListener = mAccountManager.getLoginListener();
        // All three must hold: a registered listener, a launch not from settings, and a true
        // notify_listener extra (false when the extra is absent).
        return loginListener != null && !mLaunchFromSetting && getIntent().getBooleanExtra("notify_listener", false);
    }

}
