/*
 * Shows one account's details, with name, email, an optional nickname field and a list of the
 * account's linked accounts, and hands every user action to the host activity through
 * DetailsActionable. onAttach binds the host and reads the edit-profile flag. onCreateView reads
 * the account name, display name, email and nickname from the fragment arguments, looks up the
 * account and wires a ManageAccountsDetailsDataAdapter whose clicks come back through
 * OnItemClickedCallback. Linked accounts are shown from the in-memory cache at once and then
 * replaced by an asynchronous request, and every update passes through refreshLinkedAccounts. The
 * sign-out and unlink confirmations share one dialog field, and onStart and onStop dismiss any
 * dialog still showing.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAccountUpdateProfileListener;
import com.yahoo.mobile.client.share.account.LinkedAccountsListener;
import com.yahoo.mobile.client.share.account.model.LinkedAccount;
import com.yahoo.mobile.client.share.account.model.UserProfile;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.activity.ui.EditTextLayout;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that displays the details of a single account: its name, email, nickname and
 * linked accounts.
 */
public class ManageAccountsDetailsFragment extends AccountBaseFragment
        implements ManageAccountsDetailsDataAdapter.OnItemClickedCallback, EditTextLayout.Listener {

    /**
     * Interface that Actionable must implement
     */
    public interface DetailsActionable {
        // editing of the user profile has started
        void onEditModeStarted();

        /**
         * Editing has ended; the fragment also calls this from onStop, so the host gets it on
         * every stop, even with no edit in progress.
         */
        void onEditModeFinished();

        // request account to supply a key
        void onAccountKeyClicked(String userName);

        // user chose to sign out of an account
        void onRemoveAccountClicked(String userName);

        // user chose to sign in to an account
        void onSignInClicked(String userName);

        // user changed the profile of an account
        void onUserProfileUpdate(AccountManager.Account account, UserProfile profile,
                IAccountUpdateProfileListener listener);

        // process an error
        void linkedAccountError(int errorCode, boolean silentFail);
    }

    /**
     * Read from a resource boolean in onAttach; onResume combines it with the account's logged-in
     * state to decide whether the nickname can be edited.
     */
    private boolean mEditProfileEnabled;

    /**
     * The attached activity; sign-in, sign-out, key, profile update and error handling are all
     * delegated here.
     */
    protected DetailsActionable mCallback;

    /**
     * Account name taken from the arguments; it is used to look up mAccount, for the
     * active-account check and as the argument of host callbacks.
     */
    private String mUsername;
    private String mEmailId;
    private String mDisplayName;
    private String mAppName;
    /**
     * Last nickname known to be stored; it changes only when a profile update succeeds, and it is
     * the baseline for detecting edits and for restoring the field after a failure.
     */
    private String mNickname;

    private TextView mName;
    private TextView mEmailTextView;
    private TextView mTermsAndPrivacyTextView;
    private EditTextLayout mNicknameEditText;
    private ProgressDialog mProgressDialog;
    /**
     * One dialog reference shared by sign-out and unlink confirmations; each new dialog first
     * dismisses the previous one, and onStop clears it.
     */
    private Dialog mConfirmationDialog;
    private ManageAccountsDetailsDataAdapter mManageAccountsDetailsDataAdapter;

    private AccountManager mAccountManager;
    /**
     * Must be an AccountManager.Account, because the linked-account and profile calls cast it to
     * that type.
     */
    private IAccount mAccount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mEditProfileEnabled = mAppContext.getResources().getBoolean(
                R.bool.ACCOUNT_ENABLE_EDIT_PROFILE);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        try {
            // Casting here fails fast at attach time, so every later mCallback use can assume the
            // host implements the interface.
            mCallback = (DetailsActionable) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement DetailsActionable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.manage_accounts_details_fragment, container,
                false);

        // The arguments must be present; the email entry in particular is dereferenced below when
        // compared with the display name.
        Bundle args = getArguments();

        // Set up name and email
        mName = (TextView) rootView.findViewById(R.id.account_txt_name);
        mEmailTextView = (TextView) rootView.findViewById(R.id.account_txt_email);

        // Sets up the application name
        mAppName = AccountUtils.getApplicationName(getActivity()).toString();

        // Keys are fixed strings that the code creating this fragment must use when filling the
        // arguments.
        mUsername = args.getString("account_name");
        mDisplayName = args.getString("first");
        mEmailId = args.getString("email");
        mNickname = args.getString("nickname");

        mName.setText(mDisplayName);
        mEmailTextView.setText(mEmailId);

        mTermsAndPrivacyTextView = (TextView) rootView.findViewById(R.id.account_terms_and_privacy);

        // Set up nickname edit text
        mNicknameEditText = (EditTextLayout) rootView.findViewById(R.id.account_layout_nickname);
        mNicknameEditText.setListener(this);
        // manually set hints to reinforce what the label is
        mNicknameEditText.setHint(mAppContext.getString(R.string.account_nickname));
        mNicknameEditText.setLabel(mAppContext.getString(R.string.account_nickname));

        // When the display name is the email address, the second line is hidden; INVISIBLE keeps
        // its space in the layout, unlike GONE.
        if (mEmailId.equals(mDisplayName)) {
            mEmailTextView.setVisibility(View.INVISIBLE);
        }

        // prevent text from wrapping, ever
        mAppName = mAppName.replace(" ", "\u00A0");

        mAccountManager = (AccountManager) AccountManager.getInstance(getActivity());
        // The result is used without a null check, so an account with this name must exist.
        mAccount = mAccountManager.getAccountSynchronized(mUsername);

        // set up recycler view with linear layout manager
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(llm);
        // The adapter gets this fragment as its click callback, so list rows call
        // accountKeyClicked, signOutClicked, useThisAccountClicked and unlinkAccountClicked.
        mManageAccountsDetailsDataAdapter = new ManageAccountsDetailsDataAdapter(mAccount, this);

        recyclerView.setAdapter(mManageAccountsDetailsDataAdapter);

        // Created only here; onStop sets it to null, after which showProgressDialog does nothing
        // until the view is created again.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.Theme_Account_Dialog);

        // Only logged-in accounts fetch linked accounts; onResume gives logged-out accounts an
        // empty list instead.
        if (mAccount.isLoggedIn()) {
            requestLinkedAccounts();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // re-set list items
        if (!mAccount.isLoggedIn()) {
            // The empty list is tagged with the account's own YID so it passes the guard in
            // refreshLinkedAccounts and clears any rows shown earlier.
            refreshLinkedAccounts(mAccount.getYID(), new ArrayList<LinkedAccount>());
        }

        // Editable only when the resource flag is set and the account is logged in.
        setNicknameEnabled(mEditProfileEnabled && mAccount.isLoggedIn());
    }

    protected void setNicknameEnabled(boolean enable) {
        // The field shows when editing is allowed or there is a nickname to display; for example,
        // flag off with nickname "Sam" shows it read-only, and flag off with an empty nickname
        // hides it.
        if (enable || !Util.isEmpty(mNickname)) {
            mNicknameEditText.setText(mNickname);
            mNicknameEditText.setVisibility(View.VISIBLE);
        } else {
            // if we aren't able to edit and there's no nickname we don't show it
            mNicknameEditText.setVisibility(View.GONE);

        }

        // Enabled state is set even when the field is hidden, so it matches the rule whenever it
        // becomes visible again.
        mNicknameEditText.setEnabled(enable);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Passing false as user input ends any edit without sending a profile update, but still
        // clears focus and tells the host editing has finished.
        onEditModeFinished(mNicknameEditText, false);

        dismissConfirmationDialog();
        // Cleared so the next confirmation starts from a fresh dialog.
        mConfirmationDialog = null;

        dismissProgressDialog();
        mProgressDialog = null;
    }

    /**
     * Order matters: the spinner appears only when the cache is empty, the server request starts,
     * and the cached list is shown right away; the server result later replaces it through the
     * listener.
     */
    private void requestLinkedAccounts() {
        // Just initialize with cached
        List<LinkedAccount> initCachedList = ((AccountManager.Account) mAccount)
                .getMemCachedLinkedAccounts();

        // show a spinner while nothing is cached
        if (Util.isEmpty(initCachedList)) {
            // Skipped when cached rows exist, so the user sees them instead of a spinner.
            mManageAccountsDetailsDataAdapter.showSpinner();
        }

        // Results arrive asynchronously and go through refreshLinkedAccounts, which drops them if
        // the fragment is being removed or they belong to another account.
        LinkedAccountsListener listener = new LinkedAccountsListener() {
            @Override
            public void onSuccess(String accountGuid, List<LinkedAccount> linkedAccountList) {
                mManageAccountsDetailsDataAdapter.hideSpinner();

                refreshLinkedAccounts(accountGuid, linkedAccountList);
            }

            @Override
            public void onFailure(int errorCode) {
                mManageAccountsDetailsDataAdapter.hideSpinner();

                // False marks a load failure as not silent, whereas unlink failures pass true.
                mCallback.linkedAccountError(errorCode, false);
            }
        };

        ((AccountManager.Account) mAccount).requestLinkedAccounts(listener);

        // fill up dataset with cached data
        refreshLinkedAccounts(mAccount.getYID(), initCachedList);
    }

    @Override
    public void onStart() {
        super.onStart();

        // update content description
        updateContentDesc();

        // Clears any dialog left showing from before the fragment was stopped.
        dismissConfirmationDialog();
        dismissProgressDialog();
    }

    private void dismissConfirmationDialog() {
        // Safe to call whether the dialog was never created, has been cleared or is already
        // closed.
        if ((mConfirmationDialog != null) && mConfirmationDialog.isShowing()) {
            mConfirmationDialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog != null) {
            // Empty title with an indeterminate spinner; the back key cancels it but a touch
            // outside does not.
            mProgressDialog.setTitle("");
            mProgressDialog.setMessage(mAppContext.getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }

    /**
     * The progress dialog was shown by the caller; both outcomes dismiss it, success redraws the
     * list from the list the server returned, and failure is reported to the host as silent.
     */
    private void unlinkAccount(final LinkedAccount linkedAccount) {
        LinkedAccountsListener listener = new LinkedAccountsListener() {
            @Override
            public void onSuccess(String accountGuid, List<LinkedAccount> aList) {
                // The list is refreshed before the dialog closes, so the unlinked row is already
                // gone when the spinner disappears.
                refreshLinkedAccounts(accountGuid, aList);
                dismissProgressDialog();
            }

            @Override
            public void onFailure(int errorCode) {
                dismissProgressDialog();

                mCallback.linkedAccountError(errorCode, true);
            }
        };

        ((AccountManager.Account) mAccount).unlinkLinkedAccount(linkedAccount, listener);
    }

    /**
     * Sign-out needs confirmation; only the confirm button calls onRemoveAccountClicked, while
     * cancel just closes the dialog.
     */
    private void removeAccount(final String userName) {
        // Dismissed before the field is reassigned; otherwise an old dialog could stay on screen
        // with no reference left to close it.
        dismissConfirmationDialog();

        mConfirmationDialog = new Dialog(getActivity());

        // The message is formatted with the user name and then parsed as HTML, so markup in the
        // string resource is rendered.
        CustomDialogHelper.generateTwoButtonDialogWithTitle(mConfirmationDialog,
                mAppContext.getString(R.string.account_remove_dialog_title),
                Html.fromHtml(mAppContext.getString(R.string.account_remove_dialog, userName)),
                mAppContext.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfirmationDialog.dismiss();
                    }
                }, mAppContext.getString(R.string.account_sign_out),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfirmationDialog.dismiss();
                        mCallback.onRemoveAccountClicked(userName);
                    }
                });

        showConfirmationDialog();
    }

    private void updateContentDesc() {
        String activeAccount = mAccountManager.getCurrentActiveAccount();
        StringBuilder emailIdContentDesc = new StringBuilder(mEmailId);
        emailIdContentDesc.append(",");

        // The active check comes first, so the active account gets the active phrase even though
        // it is also logged in.
        if (!Util.isEmpty(activeAccount) &&
                activeAccount.equals(mUsername)) {
            emailIdContentDesc.append(mAppContext.getString(R.string.account_content_desc_active));
        } else if (mAccount.isLoggedIn()) {
            emailIdContentDesc.append(
                    mAppContext.getString(R.string.account_content_desc_logged_in));
        } else {
            emailIdContentDesc.append(
                    mAppContext.getString(R.string.account_content_desc_logged_out));
        }

        String emailIdFullContentDesc = emailIdContentDesc.toString();

        mEmailTextView.setContentDescription(mAppContext.getString(
                R.string.account_manage_accounts_email_id_content_desc, emailIdFullContentDesc));
    }

    /**
     * The check keeps late asynchronous results from reaching the adapter after the fragment is
     * leaving or when they were fetched for another account.
     */
    private void refreshLinkedAccounts(String accountGuid,
            List<LinkedAccount> linkedAccountList) {
        // Don't update if fragment has already been removed or if it isn't the account you
        // have in hand.
        if (isRemoving() ||
                !mAccount.getYID().equals(accountGuid)) {
            return;
        }

        // The adapter replaces its linked-account rows with this list.
        mManageAccountsDetailsDataAdapter.refreshLinkedAccounts(linkedAccountList);
    }

    @Override
    public void accountKeyClicked() {
        // The key and sign-in actions go straight to the host; only sign-out and unlink ask for
        // confirmation.
        mCallback.onAccountKeyClicked(mUsername);
    }

    @Override
    public void signOutClicked() {
        // Goes through the confirmation dialog before the host is told to remove the account.
        removeAccount(mUsername);
    }

    @Override
    public void useThisAccountClicked() {
        mCallback.onSignInClicked(mUsername);
    }

    @Override
    public void unlinkAccountClicked(final LinkedAccount linkedAccount) {
        // Same replacement rule as removeAccount: the old dialog is closed before the field points
        // to the new one.
        dismissConfirmationDialog();

        mConfirmationDialog = new Dialog(getActivity());

        // The message names both the linked mailbox email and this account's user name.
        CustomDialogHelper.generateTwoButtonDialogWithTitle(mConfirmationDialog,
                getString(R.string.account_linked_accounts_unlink_mailbox_confirmation_dialog_title),
                getString(R.string.account_linked_accounts_unlink_mailbox_confirmation_dialog_message,
                        linkedAccount.getEmail(), mAccount.getUserName()),
                getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfirmationDialog.dismiss();
                    }
                }, getString(R.string.account_linked_accounts_unlink),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfirmationDialog.dismiss();
                        // The spinner is shown before the request so that both unlink listener
                        // outcomes have something to dismiss.
                        showProgressDialog();
                        unlinkAccount(linkedAccount);
                    }
                });

        showConfirmationDialog();
    }

    /**
     * Does nothing if no dialog has been built or it is already showing, so a repeated call never
     * shows it twice.
     */
    private void showConfirmationDialog() {
        if ((mConfirmationDialog != null) &&
                !mConfirmationDialog.isShowing()) {
            mConfirmationDialog.setCanceledOnTouchOutside(false);
            mConfirmationDialog.show();
        }
    }

    @Override
    public void onEditModeStarted(View toEdit) {
        // Passes the start of editing to the host without tracking which view is being edited.
        mCallback.onEditModeStarted();
    }

    @Override
    public void onEditModeFinished(View callingView, boolean IsUserInput) {
        // Only the nickname field runs the profile-update logic, but the host is told editing
        // finished for any view.
        if (callingView == mNicknameEditText) {
            // A change is detected against mNickname: if it is null, only non-empty text counts,
            // otherwise an exact case-sensitive comparison is used, so "Sam" edited to "sam" sends
            // a request while an unchanged value or a call from onStop does not.
            final String text = mNicknameEditText.getText();

            // only send to server if we actually changed nickname
            if (IsUserInput && !(mNickname == null ? Util.isEmpty(text) : mNickname.equals(text))) {
                // build user profile update request
                UserProfile profile = new UserProfile.Builder()
                        .setNickname(text)
                        .build();

                // On success the new text becomes mNickname; on failure the field is reset to the
                // last stored nickname.
                mCallback.onUserProfileUpdate((AccountManager.Account) mAccount, profile,
                        new IAccountUpdateProfileListener() {
                            @Override
                            public void onSuccess() {
                                mNickname = text;
                            }

                            @Override
                            public void onFailure(int errorCode, String errorDesc) {
                                mNicknameEditText.setText(mNickname);
                            }
                        });
            }

            // Clearing focus ends the edit visually whether or not a request was sent.
            mNicknameEditText.clearFocus();
        }

        // Always reached, so the host's edit-mode state is reset even when nothing changed.
        mCallback.onEditModeFinished();
    }
}
