/*
 * Hosts the account-management screen, where a pager shows one page per signed-in account and the
 * page fragments call back into the activity for every action. Launch flags come from intent
 * extras on first creation and from saved state after that. onStart either fills the pager or,
 * when there are no accounts, opens web sign-in. Switching accounts uses one of three paths: an
 * immediate switch, a login task that uses the stored token, or web sign-in. Removing an account
 * runs a logout task first, then removes the page or finishes the activity. The caller reads the
 * outcome through setResult: RESULT_OK after a successful sign-in, 1 when no accounts remain and 2
 * when the active account was removed.
 */
package com.yahoo.mobile.client.share.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountLoginTask;
import com.yahoo.mobile.client.share.account.AccountLogoutTaskHandler;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAccountLoginListener;
import com.yahoo.mobile.client.share.account.IAccountUpdateProfileListener;
import com.yahoo.mobile.client.share.account.IAvatarChangeListener;
import com.yahoo.mobile.client.share.account.model.UserProfile;
import com.yahoo.mobile.client.share.account.util.UserAvatarEditor;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.accountmanager.IUpdateProfileImageListener;
import com.yahoo.mobile.client.share.accountmanager.intent.SignInIntentBuilder;
import com.yahoo.mobile.client.share.activity.ui.AccountProgressDialog;
import com.yahoo.mobile.client.share.activity.ui.ManageAccountsViewPager;
import com.yahoo.mobile.client.share.util.Util;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * ManageAccountsActivity displays all the accounts in a view pager.
 * </p>
 */
public class ManageAccountsActivity extends FragmentActivity implements
        ManageAccountsAddAccountAvatarFragment.AddAccountActionable,
        ManageAccountsAddAccountDetailsFragment.AddAccountActionable,
        ManageAccountsAvatarFragment.AvatarActionable,
        ManageAccountsDetailsFragment.DetailsActionable {

    /**
     * Created in onCreate and cleaned up in onDestroy; it also receives the activity results for
     * request codes 923 to 925.
     */
    protected UserAvatarEditor mUserAvatarEditor;
    /**
     * Set to true on every start and cleared while a page is in edit mode; onItemSelected ignores
     * selections while it is false.
     */
    private boolean mPageScrollEnabled;
    /**
     * Replaced on every onUpdateAvatar call and cleared in onDestroy, which is why the upload
     * callbacks check it for null.
     */
    protected IAvatarChangeListener mAvatarChangeListener;
    /**
     * Each of these keys is used both as a saved-state key and, except the current-account key, as
     * the name of an intent extra read on first launch.
     */
    private static final String INSTANCE_STATE_CURRENT_ACCOUNT_NAME = "currentAccount";
    private static final String INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_NO_ACCOUNTS = "dismissActivityWhenNoAccounts";
    private static final String INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_ACTIVE_ACCOUNT_REMOVED = "dismissWhenActiveAccountRemoved";
    private static final String INSTANCE_STATE_HIDE_ADD_ACCOUNTS_CARD = "hideAddAccountsCard";
    private boolean mShouldDismissActivityWhenNoAccounts;
    private boolean mShouldDismissActivityWhenActiveAccountRemoved;
    /**
     * Name of the page to reselect after recreation; onSaveInstanceState stores an empty string
     * when the pager has no current account.
     */
    private String mCurrentAccount;
    /**
     * The failure callback of the login listener receives no yid, so the account being logged in
     * is kept here for onLoginFailure.
     */
    private String mYidPendingLogin;
    private AccountManager mAccountManager;
    /**
     * Replaced on each startLoginTask, cancelled from the progress dialog's cancel listener, and
     * set to null by onSignInFinished.
     */
    private AccountLoginTask mLoginTask;
    /**
     * Shared by both showProgressDialog overloads, so dismissProgressDialog only dismisses the
     * dialog shown most recently.
     */
    private Dialog mProgressDialog;
    /**
     * This flag and the next one limit each kind of linking-error toast to one per activity
     * instance; they are reset only in onCreate.
     */
    private boolean mNetworkUnavailableToastShown;
    private boolean mRequestFailureToastShown;
    private boolean mHideAddAccountsCard;
    /**
     * True from onCreate until the first onStop; it decides whether an empty account list on start
     * opens sign-in or counts as a removal of all accounts.
     */
    private boolean mInitialLaunch;

    ManageAccountsViewPager mManageAccountViewPager;

    /**
     * Fallback for isDestroyed on platforms where Activity.isDestroyed does not exist.
     */
    private boolean mDestroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity takes every flag and the selected account from the saved bundle
        // instead of from the intent.
        if (savedInstanceState != null) {
            mShouldDismissActivityWhenNoAccounts = savedInstanceState
                    .getBoolean(INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_NO_ACCOUNTS, false);
            mShouldDismissActivityWhenActiveAccountRemoved = savedInstanceState
                    .getBoolean(INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_ACTIVE_ACCOUNT_REMOVED, false);
            mCurrentAccount = savedInstanceState.getString(INSTANCE_STATE_CURRENT_ACCOUNT_NAME);
            mHideAddAccountsCard = savedInstanceState
                    .getBoolean(INSTANCE_STATE_HIDE_ADD_ACCOUNTS_CARD, false);
        } else {
            // On first launch mCurrentAccount stays null, so onStart selects the first account.
            mShouldDismissActivityWhenNoAccounts = getIntent().getBooleanExtra(INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_NO_ACCOUNTS, false);
            mShouldDismissActivityWhenActiveAccountRemoved = getIntent().getBooleanExtra(INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_ACTIVE_ACCOUNT_REMOVED, false);
            mHideAddAccountsCard = getIntent().getBooleanExtra(INSTANCE_STATE_HIDE_ADD_ACCOUNTS_CARD, false);
        }

        setContentView(R.layout.manage_accounts_activity);

        mUserAvatarEditor = new UserAvatarEditor(this);

        mManageAccountViewPager = (ManageAccountsViewPager) findViewById(R.id.account_pager);

        mAccountManager = (AccountManager)AccountManager.getInstance(this);

        mNetworkUnavailableToastShown = false;
        mRequestFailureToastShown = false;

        mInitialLaunch = true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Scrolling is turned back on at every start, even if the activity stopped while a page
        // was in edit mode.
        mPageScrollEnabled = true;

        EventParams eventParams = new EventParams();
        eventParams.put("a_nitems", mAccountManager.getAccountCount());

        AccountUtils.logScreenView("asdk_manage_accounts_screen", eventParams, 3);

        final Set<IAccount> accounts = mAccountManager.getAllAccounts();
        // Example: if there are no accounts on the first start, web sign-in opens. If there are no
        // accounts on a later start, onAllAccountsRemoval either finishes with result 1 or opens
        // sign-in again.
        if (Util.isEmpty(accounts)) {
            if (mInitialLaunch) {
                launchWebSignIn(null);
            } else {
                onAllAccountsRemoval();
            }
        } else {
            mManageAccountViewPager.loadAccountsIfNeeded(accounts);

            // The value restored from saved state can be an empty string, and it is passed to the
            // pager unchanged.
            if (mCurrentAccount != null) {
                mManageAccountViewPager.setCurrentItem(mCurrentAccount);
            } else {
                mManageAccountViewPager.setCurrentItemToFirstAccount();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Any later start now treats an empty account list as removal of all accounts rather than
        // as a first launch.
        mInitialLaunch = false;
        // Dialog.dismiss does not call the OnCancelListener, so a login task that is still running
        // is not cancelled here.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mUserAvatarEditor.cleanUp();

        mAvatarChangeListener = null;

        mDestroyed = true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean isDestroyed() {

        // Activity.isDestroyed exists from API level 17; older platforms use the flag set in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= 17) {
            return super.isDestroyed();
        } else {
            return mDestroyed;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_NO_ACCOUNTS,
                mShouldDismissActivityWhenNoAccounts);
        outState.putBoolean(INSTANCE_STATE_DISMISS_ACTIVITY_WHEN_ACTIVE_ACCOUNT_REMOVED,
                mShouldDismissActivityWhenActiveAccountRemoved);
        outState.putBoolean(INSTANCE_STATE_HIDE_ADD_ACCOUNTS_CARD,
                mHideAddAccountsCard);

        // Read at save time so that recreation restores the page that was visible.
        final IAccount currentAccount = mManageAccountViewPager.getCurrentAccount();
        mCurrentAccount = (currentAccount == null) ? "" : currentAccount.getAccountName();

        outState.putString(INSTANCE_STATE_CURRENT_ACCOUNT_NAME, mCurrentAccount);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemSelected(String accountName) {
        if (mPageScrollEnabled) {
            mManageAccountViewPager.setCurrentItem(accountName);
        }
    }

    @Override
    public void onUpdateAvatar(IAvatarChangeListener accountAvatarListener) {
        mAvatarChangeListener = accountAvatarListener;

        // All chooser outcomes are forwarded to the stored listener. On success, the bitmap is
        // uploaded for whichever account the pager shows at that moment.
        mUserAvatarEditor.showImageChooserDialog(new UserAvatarEditor.Listener() {

            @Override
            public void onProfileImageUpdateSuccess(Bitmap profileImage) {
                uploadProfileImage((AccountManager.Account)mManageAccountViewPager.getCurrentAccount(), profileImage);
            }

            @Override
            public void onProfileImageUpdateFailure() {
                mAvatarChangeListener.onUpdateAvatarCancelled();
            }

            @Override
            public void onProfileImageUpdateCancelled() {
                mAvatarChangeListener.onUpdateAvatarCancelled();
            }

            @Override
            public void onProfileImageUpdateStarted() {
                mAvatarChangeListener.onUpdateAvatarStarted();
            }
        });
    }

    protected void uploadProfileImage(final AccountManager.Account account, final Bitmap bitmap) {
        // On success the listener receives the local bitmap, not the returned image URL.
        account.updateProfileImage(bitmap, new IUpdateProfileImageListener() {

            @Override
            public void onSuccess(String userProfileImageUrl) {
                if (mAvatarChangeListener != null) {
                    mAvatarChangeListener.onUpdateAvatarDone(bitmap);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (mAvatarChangeListener != null) {
                    mAvatarChangeListener.onUpdateAvatarCancelled();
                }
                // The error dialog appears even when the avatar listener has already been cleared.
                AlertUtils.showErrorDialog(ManageAccountsActivity.this, errorMessage);
            }
        });
    }

    @Override
    public boolean isCurrentAccount(String userName) {
        // Returns false when the pager has no current account or that account has no user name;
        // otherwise the result is a plain equals on the user name.
        return mManageAccountViewPager.getCurrentAccount() != null && mManageAccountViewPager.getCurrentAccount().getUserName() != null && mManageAccountViewPager.getCurrentAccount().getUserName().equals(userName);
    }

    @Override
    public boolean isEditEnabled() {
        return getResources().getBoolean(R.bool.ACCOUNT_ENABLE_EDIT_PROFILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 921 comes from launchWebSignIn and 922 from the upgrade flow in
        // onFlaggedForMigration; 923 to 925 belong to the avatar editor.
        if (requestCode == 921) { // Web sign-in
            if (resultCode == RESULT_OK) {
                final String signedInUser = data.getStringExtra("account_yid");
                onSignInFinished(signedInUser, 0);
            } else if (resultCode == RESULT_CANCELED){
                final Set<IAccount> accounts = mAccountManager.getAllAccounts();
                if (Util.isEmpty(accounts)) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        } else if (requestCode == 922) { // Account upgrade
            if (resultCode == RESULT_OK) { // Account has been upgraded; log in
                final String signedInUser = data.getStringExtra("account_yid");
                onSignInFinished(signedInUser, 0);
            }
        } else if (requestCode == 924
                || requestCode == 923 || requestCode == 925) {

            // Image-picking results go back to the editor, which reports them through the listener
            // given in onUpdateAvatar.
            mUserAvatarEditor.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void launchWebSignIn(String yid) {
        SignInIntentBuilder builder = new SignInIntentBuilder(this);
        // Passing a yid pre-fills the sign-in form; a null yid, as used by addAccount, opens a
        // blank form.
        if (!Util.isEmpty(yid)) {
            builder.setEmailAddress(yid);
        }

        startActivityForResult(builder.build(), 921);
    }

    @Override
    public void onAccountKeyClicked(String userName) {
        EventParams params = new EventParams();
        AccountUtils.logEvent("asdk_account_key_tapped", true, params, 3);

        // Tapping the key opens the account's own authorization activity; this screen stays open
        // underneath it.
        IAccount account = mAccountManager.getAccountSynchronized(userName);
        account.displayAuthorizationActivity(this);
    }

    @Override
    public void onUserProfileUpdate(AccountManager.Account account, UserProfile userProfile, final IAccountUpdateProfileListener listener) {

        showProgressDialog();

        // Send update request to server
        account.updateUserProfile(userProfile, new IAccountUpdateProfileListener() {

            @Override
            public void onSuccess() {
                dismissProgressDialog();

                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                dismissProgressDialog();

                if (listener != null) {
                    listener.onFailure(errorCode, errorMessage);
                }
                AlertUtils.showNetworkErrorDialog(ManageAccountsActivity.this, errorCode, errorMessage);
            }
        });

    }

    @Override
    public void onSignInClicked(final String userName) {
        final AccountManager.Account account = (AccountManager.Account)mAccountManager.getAccountSynchronized(userName);

        EventParams params = new EventParams();
        AccountUtils.logEvent("asdk_switch_active_user", true, params, 3);

        // Cookies are checked before the token. Example: an account with no cookies but a stored
        // token goes to the login task, and an account with neither goes to web sign-in pre-filled
        // with its name.
        final boolean hasCookies = account.isLoggedIn();
        final boolean hasToken = !Util.isEmpty(account.getToken());

        if (hasCookies) { // Logged in
            mAccountManager.setCurrentActiveAccount(userName);
            onSignInFinished(userName, 0);
        } else if (hasToken) { // Valid token is stored: log in with it
            final String lastActiveAccount = mAccountManager.getCurrentActiveAccount();
            // In single-user mode the previously active account is logged out (reason 1) first,
            // and the login only starts from the completion callback, after that logout has
            // finished.
            if (lastActiveAccount != null && mAccountManager.isSingleUser()) { // Sign out the active account first
                AccountLogoutTaskHandler accountLogoutTaskHandler = getAccountLogoutTaskHandler(1);

                accountLogoutTaskHandler.setListener(new AccountLogoutTaskHandler.OnTaskCompleteListener() {

                    @Override
                    public void onComplete() {
                        mAccountManager.signOut(lastActiveAccount, false, 1);
                        startLoginTask(userName);
                    }
                });

                accountLogoutTaskHandler.executeTask(lastActiveAccount, false);
            } else {
                startLoginTask(userName);
            }
        } else { // No token found; need web sign-in
            launchWebSignIn(userName);
        }
    }

    @Override
    public void onRemoveAccountClicked(final String userName) {

        EventParams params = new EventParams();
        AccountUtils.logEvent("remove_account", true, params, 3);

        // Reason 0 is used for a user-requested removal, as opposed to the 1 passed when switching
        // accounts in single-user mode.
        final AccountLogoutTaskHandler accountLogoutTaskHandler = getAccountLogoutTaskHandler(0);

        accountLogoutTaskHandler.setListener(new AccountLogoutTaskHandler.OnTaskCompleteListener() {

            @Override
            public void onComplete() {
                // The logout runs asynchronously, so the activity may already be finishing by the
                // time it completes.
                if (!isFinishing()) {
                    // Example: if dismiss-on-active-removal is set and the removed user is the
                    // active account, the result is 2 and the activity finishes; in every other
                    // case the page is removed from the pager.
                    if (mShouldDismissActivityWhenActiveAccountRemoved &&
                            userName.equals(mAccountManager.getCurrentActiveAccount())) {
                        setResult(2); // Handle the removal of active account
                        finish();
                    } else {
                        removePageAndLogout(userName);
                    }
                }
            }
        });

        accountLogoutTaskHandler.executeTask(userName, false);
    }

    protected AccountLogoutTaskHandler getAccountLogoutTaskHandler(int signOutReason) {
        return new AccountLogoutTaskHandler(this, mAccountManager, signOutReason);
    }

    /**
     * Remove account page whether it is last account or middle of list of accounts
     * @param userName String
     */
    protected void removePageAndLogout(final String userName) {
        // If the manager reports exactly one account, the page is removed without animation and
        // the all-removed handling runs; otherwise the page is removed with an animation.
        if (mAccountManager.getAccountCount() == 1) {
            mManageAccountViewPager.removePage(userName);
            onAllAccountsRemoval();
        } else {
            mManageAccountViewPager.animateRemovePage(userName);
        }
    }

    private void onAllAccountsRemoval() {
        // Result 1 tells the caller that no accounts remain; without that flag the user is sent
        // straight back to sign-in.
        if (mShouldDismissActivityWhenNoAccounts) {
            setResult(1);
            finish();
        } else {
            launchWebSignIn(null);
        }
    }

    private void startLoginTask(final String yid) {
        mLoginTask = new AccountLoginTask(this);
    	mYidPendingLogin = yid;
        // Back can cancel the dialog, which stops the login and reports 102. Because 102 is not 0,
        // the activity stays open.
        showProgressDialog(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mLoginTask.cancelLogin();

                onSignInFinished(yid, 102);
            }
        }, getString(R.string.account_logging_into_yahoo));

        final AccountLoginTask.LoginParameter params =
                new AccountLoginTask.LoginParameter(yid, null, null, true, false, AccountLoginTask.LoginMethod.SINGLETAP.toString(), mAccountManager.getExchangeYidInterface());
        // The outcome arrives through the shared mLoginListener below.
        mLoginTask.doLogin(params, getLoginListener());
    }

    IAccountLoginListener getLoginListener() {
        return mLoginListener;
    }

    /**
     * Both success callbacks finish the activity with RESULT_OK through onSignInFinished.
     */
    private IAccountLoginListener mLoginListener =
        new IAccountLoginListener() {

        @Override
    	public void onAutoLoginSuccess(String yid) {
    	    onSignInFinished(yid, 0);
        }

        @Override
        public void onLoginSuccess(String yid) {
            onSignInFinished(yid, 0);
        }

        @Override
        public void onLoginFailure(int errorCode, String errorMsg) {
            // Dialogs are skipped once the activity is finishing, but onSignInFinished still runs
            // afterwards.
            if (!isFinishing()) {
                // Codes 100 and 200 open the session-expired dialog for the pending yid, 1261
                // starts the upgrade flow, and any other code shows a network error dialog.
                switch (errorCode) {
                    case 100:
                    case 200:
                        handleSessionExpire(errorMsg, mYidPendingLogin);
                        break;
                    case 1261: // Flagged for migration
                        onFlaggedForMigration(errorMsg);
                        break;

                    default:
                        AlertUtils.showNetworkErrorDialog(ManageAccountsActivity.this, errorCode, errorMsg);
                        break;
                }
            }

            // Any non-zero error code dismisses the progress dialog and clears the task without
            // finishing the activity.
            onSignInFinished(mYidPendingLogin, errorCode);
        }
    };

    /**
     * The error message is expected to be JSON holding "url" and "provisionalCookies". optString
     * yields an empty string for a missing key, so only unparseable text reaches the catch, which
     * shows the raw message.
     */
    protected void onFlaggedForMigration(String error) {
        try {
            final JSONObject errorObj = new JSONObject(error);

            final String upgradeUrl = errorObj.optString("url");
            final String provisionalCookies = errorObj.optString("provisionalCookies");

            final Intent signUpIntent = new Intent(this, SignUpActivity.class);
            signUpIntent.putExtra("request_code", 2);
            signUpIntent.putExtra("upgrade_url", upgradeUrl);
            signUpIntent.putExtra("provisional_cookies", provisionalCookies);

            // A successful upgrade returns through request code 922 and is treated as a completed
            // sign-in.
            startActivityForResult(signUpIntent, 922);
        } catch (JSONException e) { // Parsing error
            AlertUtils.showErrorDialog(this, error);
        }

    }

    /**
     * Cancel or a tap outside only closes the dialog. OK closes it and opens web sign-in
     * pre-filled with the expired account's yid.
     */
    private void handleSessionExpire(String errorMessage, final String yid) {
        final Dialog dismissDialog = new Dialog(this);
        CustomDialogHelper.generateTwoButtonDialog(dismissDialog, getString(R.string.account_session_expired),
            getString(R.string.cancel), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog.dismiss();
            }
        }, getString(R.string.account_ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog.dismiss();
                launchWebSignIn(yid);
            }
        });
        dismissDialog.setCancelable(true);
        dismissDialog.setCanceledOnTouchOutside(true);
        dismissDialog.show();
    }

    protected void showProgressDialog(DialogInterface.OnCancelListener onCancelListener, String message) {
        // This overload is used for the login task: an indeterminate dialog with an empty title
        // and the given message that Back can cancel.
        mProgressDialog = new ProgressDialog(this, R.style.Theme_Account_Dialog);
        mProgressDialog.setTitle("");
        ((ProgressDialog)mProgressDialog).setMessage(message);
        mProgressDialog.setCancelable(true);
        ((ProgressDialog)mProgressDialog).setIndeterminate(true);

        mProgressDialog.setOnCancelListener(onCancelListener);
        // To prevent the dialog from dismissing when the outside is tapped
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    protected void dismissProgressDialog() {
        // Skips the dismiss when the activity is finishing, when no dialog was ever shown, or when
        // it is already hidden.
        if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void showProgressDialog() {
        if (!isFinishing()) {
            // This overload is used for profile updates and is given no cancel listener; when the
            // activity is finishing, no dialog is shown and the previous reference is kept.
            mProgressDialog = AccountProgressDialog.show(this, false, null);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onEditModeStarted() {
        // While a page is being edited, swiping and item selection are both blocked.
        setPageScrollEnabled(false);
    }

    @Override
    public void onEditModeFinished() {
        setPageScrollEnabled(true);
    }

    protected void setPageScrollEnabled(boolean isEnabled) {
        mPageScrollEnabled = isEnabled;
        mManageAccountViewPager.setPageScrollEnabled(mPageScrollEnabled);
    }


    /**
     * A result of 0 means success and finishes the activity with RESULT_OK; any other result only
     * dismisses the progress dialog and drops the login task, so the user stays on this screen.
     */
    private void onSignInFinished(final String yid, int result) {
        if (Util.isEmpty(yid)) {
        }

        dismissProgressDialog();
        mLoginTask = null;

        if (result == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void linkedAccountError(int error, boolean isUnlinkingError) {
        // Unlinking errors show a toast every time. For linking errors, codes 1 and 2 share one
        // flag. Example: a network failure (0) twice and then code 2 produce two toasts in total.
        if (isUnlinkingError) {
            if (error == 0) {
                showToast(R.string.account_unlink_account_network_unavailable_toast_message);
            } else if (error == 1) {
                showToast(R.string.account_linked_accounts_unlink_error_toast_message);
            }
        } else { // Linking error
            if (error == 0 && !mNetworkUnavailableToastShown) {
                showToast(R.string.account_linked_accounts_network_unavailable_toast_message);
                mNetworkUnavailableToastShown = true;
            }

            if ((error == 1 || error == 2) && !mRequestFailureToastShown) {
                showToast(R.string.account_linked_accounts_generic_error_toast_message);
                mRequestFailureToastShown = true;
            }
        }
    }

    private void showToast(int stringId) {
        // The message is resolved here and shown through the application context.
        AlertUtils.showToast(getApplicationContext(), getString(stringId));
    }

    @Override
    public void addAccount() {
        launchWebSignIn(null);
    }

    @Override
    public void createAccountClicked() {
        // Account creation is handed to the account manager, which receives this activity.
        mAccountManager.signUp(this);
    }

    /**
     * Comes from the intent extra on first launch and from saved state after recreation.
     */
    public boolean shouldHideAddAccountsCard() {
        return mHideAddAccountsCard;
    }
}
