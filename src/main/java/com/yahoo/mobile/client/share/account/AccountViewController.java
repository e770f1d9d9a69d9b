/*
 * Connects account screens to the shared AccountManager: it lists enabled accounts, switches or
 * logs in accounts, handles sign out, and edits avatars. Login picks one of three paths depending
 * on whether the account still has cookies, only a token, or neither. Failures route to a
 * session-expired dialog, a migration sign-up screen or an error dialog. Every background task it
 * starts is kept in a field, so cancelTasks can stop the latest one of each kind. Avatar editing
 * needs the host activity to forward its activity results through proxyOnActivityResult.
 */
package com.yahoo.mobile.client.share.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.util.UserAvatarEditor;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.accountmanager.IUpdateProfileImageListener;
import com.yahoo.mobile.client.share.accountmanager.UploadProfileImageTask;
import com.yahoo.mobile.client.share.accountmanager.intent.SignInIntentBuilder;
import com.yahoo.mobile.client.share.activity.AccountInfoActivity;
import com.yahoo.mobile.client.share.activity.AlertUtils;
import com.yahoo.mobile.client.share.activity.ManageAccountsListActivity;
import com.yahoo.mobile.client.share.activity.SignUpActivity;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountViewController implements IAccountViewController {

    protected AccountLoginTask mLoginTask;
    protected AccountLogoutTaskHandler mAccountLogoutTaskHandler;
    protected UserAvatarEditor mUserAvatarEditor;
    protected UploadProfileImageTask mUploadProfileImageTask;
    /**
     * Held as the concrete AccountManager, because the constructor casts whatever IAccountManager
     * it is given.
     */
    AccountManager mAccountManager;

    public AccountViewController(IAccountManager accountManager){
        mAccountManager = (AccountManager)accountManager;
    }

    @Override
    public List<IAccount> getAccountList() {
        // A fresh list is built on every call, so callers may reorder it. When there are no
        // enabled accounts the result is an empty list, never null.
        Set<IAccount> lAccounts = mAccountManager.getAllEnabledAccounts();
        List<IAccount> lAccountList;
        if (!Util.isEmpty(lAccounts)){
            lAccountList = new ArrayList<IAccount>(lAccounts);
            sortAccounts(lAccountList, mAccountManager.getCurrentActiveAccount());
        } else {
            lAccountList = new ArrayList<IAccount>();
        }
        return lAccountList;
    }

    @Override
    public String getCurrentActiveAccount(){
        return mAccountManager.getCurrentActiveAccount();
    }

    /**
     * Puts the active account first and orders the rest by name, ignoring case. For example, with
     * active account "bob", the list [Carl, alice, BOB] becomes [BOB, alice, Carl].
     */
    public static void sortAccounts(List<IAccount> accountList, final String currentActiveAccount) {
        if (accountList != null && accountList.size() > 0) {
            Collections.sort(accountList, new Comparator<IAccount>() {

                @Override
                public int compare(IAccount lhs, IAccount rhs) {
                        // When lhs is the active account it sorts first (-1). Otherwise, when rhs
                        // is the active account it sorts first (1). Otherwise the two names are
                        // compared case-insensitively.
                        return lhs.getAccountName().equalsIgnoreCase(currentActiveAccount) ? -1 : rhs
                            .getAccountName().equalsIgnoreCase(currentActiveAccount) ? 1 : lhs
                            .getAccountName().compareToIgnoreCase(rhs.getAccountName());
                }

            });
        }
    }

    @Override
    public void loginWithAccount(final Activity activity, IAccount account, final AccountLoginListener loginListener){
        final String username = account.getUserName();
        boolean hasCookies = account.isLoggedIn();
        boolean hasToken = !Util.isEmpty(((AccountManager.Account) account).getToken());

        // With cookies still present, no network login is needed. The switch is immediate: the
        // account becomes active, a sign-in broadcast is sent, registered callbacks are notified,
        // and success is reported synchronously.
        if (hasCookies) {
            mAccountManager.setCurrentActiveAccount(username);
            AccountBroadcasts.sendLocalBroadcast(activity, new AccountBroadcasts.SignInBroadcastBuilder(username).build());
            mAccountManager.getCallbackManager().notify(0);
            if (loginListener != null) {
                loginListener.onLoginSuccess();
            }
        } else if (hasToken) {

            // In single-user mode, sign out the last active account first.
            String lastActiveAccount = mAccountManager.getCurrentActiveAccount();
            // A token is enough to log in again in the background. In single-user mode the
            // previously active account is signed out first, so that only one account stays signed
            // in.
            if (lastActiveAccount != null) {
                if (mAccountManager.isSingleUser()) {
                    IAccount lastAccount = mAccountManager.getAccountSynchronized(lastActiveAccount);
                    mAccountManager.signOut(lastAccount.getUserName(), false, 1);
                }
            }

            doLogin(activity, username, loginListener);
        } else {
            // With neither cookies nor a token, the user must sign in through the web flow. The
            // listener hears failure right away, before that flow finishes.
            launchSignInWebActivity(activity, username);
            if (loginListener != null) {
                loginListener.onLoginFailure();
            }
        }
    }
    

    // Launch sign in webview
    private void launchSignInWebActivity(Activity activity, String username) {
    	// The email address is prefilled only when a username is known.
    	SignInIntentBuilder intentBuilder = new SignInIntentBuilder(activity);
        if (!Util.isEmpty(username)) {
        	intentBuilder.setEmailAddress(username);
        }
        
    	activity.startActivity(intentBuilder.build());
    }
    
    private void doLogin(final Activity activity,
            final String username,
            final AccountLoginListener listener){
        // Kept in a field so cancelTasks can cancel this login if the screen goes away.
        mLoginTask = getAccountLoginTask(activity);
        mLoginTask.doLogin(new AccountLoginTask.LoginParameter(username, null, null,
				true, true, "signin_onetap",
				mAccountManager.getExchangeYidInterface()), new IAccountLoginListener()
        {

            @Override
            public void onAutoLoginSuccess(String yid) {
                if (listener != null) {
                    listener.onLoginSuccess();
                }
            }

            @Override
            public void onLoginSuccess(String yid) {
                if (listener != null) {
                    listener.onLoginSuccess();
                }
            }

            @Override
            public void onLoginFailure(int errorCode, String errorMessage) {
                // Once the activity is finishing, failures are dropped silently: no dialog is
                // shown and the listener is not told.
                if (!activity.isFinishing()) {
                    switch (errorCode) {
                        // Codes 100 and 200 both lead to the session-expired dialog. Code 1261
                        // treats the error message as JSON for the migration flow. Every other
                        // code shows a network error dialog.
                        case 100:
                        case 200:
                            handleSessionExpire(activity, username, false);
                            break;
                        case 1261:
                        	onFlaggedForMigration(activity, errorMessage);
                            break;
                        default:
                            AlertUtils.showNetworkErrorDialog(activity, errorCode, errorMessage);
                            break;
                    }
                    if (listener != null) {
                        listener.onLoginFailure();
                    }
                }
            }
        });

    }
    
    /**
     * Shows a two-button dialog. Cancel only dismisses it; OK also opens the web sign-in prefilled
     * with the username. When finishActivityOnDialogDismiss is true, both buttons finish the
     * activity first.
     */
    public void handleSessionExpire(Activity activity, String username, boolean finishActivityOnDialogDismiss) {
        final Dialog customDialog = new Dialog(activity);
        // Final copies so the anonymous click listeners below can capture them.
        final Activity activityLocal = activity;
        final String usernameLocal = username;
        final boolean finishActivityOnDialogDismissLocal = finishActivityOnDialogDismiss;
        CustomDialogHelper.generateTwoButtonDialog(customDialog,
                activity.getString(R.string.account_session_expired),
                activity.getString(R.string.cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        if (finishActivityOnDialogDismissLocal) {
                            activityLocal.finish();
                        }
                    }
                }, activity.getString(R.string.account_ok), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        if (finishActivityOnDialogDismissLocal) {
                            activityLocal.finish();
                        }
                        launchSignInWebActivity(activityLocal, usernameLocal);
                    }
                });

        // Tapping outside or pressing back also closes the dialog. That path runs neither button
        // handler, so the activity is not finished.
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }
    
    /**
     * Expects data to be a JSON object with url and provisionalCookies. optString yields an empty
     * string for a missing key, so missing fields still start the sign-up screen. Text that is not
     * JSON is shown as an error dialog instead.
     */
    public void onFlaggedForMigration(Activity activity, String data) {
        try{
            JSONObject json = new JSONObject(data);
            String url = json.optString("url");
            String cookies = json.optString("provisionalCookies");

            Intent intent = new Intent(activity, SignUpActivity.class);
            intent.putExtra("request_code", 2);
            intent.putExtra("upgrade_url", url);
            intent.putExtra("provisional_cookies", cookies);
            activity.startActivityForResult(intent, 922);
        }catch (JSONException e) {
            AlertUtils.showErrorDialog(activity, data);
        }
    }

    /**
     * Factory for the login task; subclasses can override it to supply a different
     * AccountLoginTask.
     */
    protected AccountLoginTask getAccountLoginTask(Activity activity) {
        return new AccountLoginTask(activity);
    }
    
    /**
     * Each field stays null until its task is first started, so this is a no-op for tasks that
     * never ran. Only the most recent task of each kind is reachable here.
     */
    public void cancelTasks(){
        if (mLoginTask != null) {
            mLoginTask.cancelLogin();
        }

        if (mAccountLogoutTaskHandler != null && mAccountLogoutTaskHandler.getAccountLogoutTask() != null) {
            mAccountLogoutTaskHandler.getAccountLogoutTask().cancel(true);
        }

        if (mUploadProfileImageTask != null) {
            mUploadProfileImageTask.cancel(true);
        }
    }

    // -----------------------------------------------------------------------
    // Login view controller methods.
    // -----------------------------------------------------------------------

    /**
     * Start sign in intent.
     */
    @Override
    public void signIn(Activity activity) {
        // All optional sign-in arguments are left null, so the manager's default sign-in flow is
        // started.
        mAccountManager.signIn(activity, null, null, null);
    }

    // -----------------------------------------------------------------------
    // Manage accounts view controller methods.
    // -----------------------------------------------------------------------

    @Override
    public void manageAccounts(Activity activity) {
        Intent intent = ManageAccountsListActivity.getStartIntent(activity);
        activity.startActivity(intent);
    }

    // -----------------------------------------------------------------------
    // Account info view controller methods.
    // -----------------------------------------------------------------------

    @Override
    public void accountKey(Activity activity, IAccount account) {
        // The account itself decides how to show its authorization screen.
        account.displayAuthorizationActivity(activity);
    }

    @Override
    public void accountInfo(Activity activity, String userName) {
        Intent accountInfoStartIntent = AccountInfoActivity.getStartIntent(activity, userName);
        activity.startActivity(accountInfoStartIntent);
    }

    public void signOut(Activity activity, String userName,
            AccountLogoutTaskHandler.OnTaskCompleteListener listener, int reason) {
        // A new handler replaces any earlier one on each call, so cancelTasks can only cancel the
        // latest sign out.
        mAccountLogoutTaskHandler = new AccountLogoutTaskHandler(activity, mAccountManager, reason);
        mAccountLogoutTaskHandler.setListener(listener);
        mAccountLogoutTaskHandler.executeTask(userName, false);
    }

    // -----------------------------------------------------------------------
    // Avatar view controller logic.
    // -----------------------------------------------------------------------

    public void updateAvatar(final Activity activity, final IAccount account, final IAvatarChangeListener avatarChangeListener) {

        // With no network the editor is never created. The tap is logged with reason -1009, the
        // listener is told the update was cancelled, and a no-connection dialog is shown.
        if (!AccountUtils.isNetworkAvailable(activity)) {
            EventParams params = new EventParams();
            params.put("reason", -1009);
            params.put("updated", false);
            AccountUtils.logEvent("asdk_account_info_avatar_tap", true, params, 3);
            avatarChangeListener.onUpdateAvatarCancelled();
            AlertUtils.showErrorDialog(activity, activity.getString(R.string.account_no_internet_connection));
            return;
        }

        // Stored so that proxyOnActivityResult can hand the image chooser's results back to this
        // editor.
        mUserAvatarEditor = createUserAvatarEditor(activity);
        mUserAvatarEditor.showImageChooserDialog(new UserAvatarEditor.Listener() {

            @Override
            public void onProfileImageUpdateSuccess(Bitmap profileImage) {
                // A chosen image is not saved locally here; it goes straight to the upload, and
                // the listener hears the final outcome from there.
                uploadProfileImage(activity, (AccountManager.Account) account, profileImage, avatarChangeListener);
            }

            @Override
            public void onProfileImageUpdateFailure() {
                EventParams params = new EventParams();
                params.put("reason", "failed");
                params.put("updated", false);
                AccountUtils.logEvent("asdk_account_info_avatar_tap", true, params, 3);
                avatarChangeListener.onUpdateAvatarCancelled();
            }

            @Override
            public void onProfileImageUpdateCancelled() {
                EventParams params = new EventParams();
                params.put("reason", "cancelled");
                params.put("updated", false);
                AccountUtils.logEvent("asdk_account_info_avatar_tap", true, params, 3);
                avatarChangeListener.onUpdateAvatarCancelled();
            }

			@Override
			public void onProfileImageUpdateStarted() {
			    // Lets the caller show progress while the image is being picked or prepared.
			    avatarChangeListener.onUpdateAvatarStarted();
			}
        });
    }

    /**
     * The returned task is stored so cancelTasks can cancel the upload. Success passes the same
     * bitmap on to the listener; failure logs the server message and shows it in a dialog.
     */
    protected void uploadProfileImage(final Activity activity, AccountManager.Account account,
            final Bitmap bitmap, final IAvatarChangeListener mAvatarChangeListener) {
        mUploadProfileImageTask = account.updateProfileImage(bitmap,
                new IUpdateProfileImageListener() {

                    @Override
                    public void onSuccess(String responseMsg) {
                        EventParams params = new EventParams();
                        params.put("updated", true);
                        AccountUtils.logEvent("asdk_account_info_avatar_tap", true, params, 3);
                        mAvatarChangeListener.onUpdateAvatarDone(bitmap);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        EventParams params = new EventParams();
                        params.put("reason", errorMessage);
                        params.put("updated", false);
                        AccountUtils.logEvent("asdk_account_info_avatar_tap", true, params, 3);
                        mAvatarChangeListener.onUpdateAvatarCancelled();
                        AlertUtils.showErrorDialog(activity, errorMessage);
                    }
            });
    }

    /**
     * Must be called from the host activity's onActivityResult. Results are ignored until
     * updateAvatar has created an editor.
     */
    public void proxyOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (mUserAvatarEditor != null) {
            mUserAvatarEditor.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Factory for the avatar editor; subclasses can override it to supply a different editor.
     */
    protected UserAvatarEditor createUserAvatarEditor(Activity activity) {
        return new UserAvatarEditor(activity);
    }

    /**
     * Callback interface for login.
     */
    public interface AccountLoginListener {
        /**
         * Called when user is logged in.
         */
        void onLoginSuccess();

        /**
         * Called when a login attempt fails.
         */
        void onLoginFailure();
    }

}
