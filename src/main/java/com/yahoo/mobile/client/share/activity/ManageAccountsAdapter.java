/*
 * Shows the accounts from an IAccountManager in a RecyclerView: a header row at position 0, one
 * row per account at positions 1 to n, and an add-account row at n+1 that is counted only outside
 * edit mode. Account rows report info taps, remove taps and switch flips to the Callback. A switch
 * flip also passes an AccountToggleCompleteListener, which the host calls when it is done so the
 * row can match its switch to the account's real state. The edit-mode flag, the tooltip flag and
 * the tooltip window live on the adapter and are shared by every row. The tooltip window is
 * created along with the first view holder.
 */
package com.yahoo.mobile.client.share.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.yahoo.mobile.client.android.fuji.widget.OrbImageView;
import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.android.snoopy.EventParams;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.AccountViewController;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAccountManager;
import com.yahoo.mobile.client.share.account.ImageLoader;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.CustomDialogHelper;
import com.yahoo.mobile.client.share.activity.ui.ToolTipWindow;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ManageAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host side of the list; onNoAccountsFound is called both when loading finds no accounts and
     * when the last account row is removed.
     */
    public interface Callback {
        void onAccountInfoClick(IAccount account);
        void onAddAccount();
        void onAccountToggled(int position, IAccount account, AccountToggleCompleteListener listener);
        void onRemoveAccount(int position, IAccount account);
        void onNoAccountsFound();
    }

    /**
     * Handed over with each toggle request; the host calls onComplete once the enable or disable
     * work has finished, and the row then re-reads account.isEnabled().
     */
    public interface AccountToggleCompleteListener {
        void onComplete();
    }

    /**
     * Cleared by enableEditMode, so each time edit mode is entered the remove tooltip is shown
     * once, on the first account row bound after that.
     */
    private boolean isToolTipShown = false;
    /**
     * Built from the parent's context in onCreateViewHolder and shared by all account rows; its
     * tooltip is shown and dismissed under the key "Remove".
     */
    private ToolTipWindow mToolTipWindow;
    private IAccountManager mAccountManager;
    private Callback mListener;
    /**
     * Sorted copy of the manager's accounts; list index i is shown at adapter position i + 1
     * because the header takes position 0.
     */
    private List<IAccount> mAccounts;

    /**
     * While true, account rows show a remove button instead of the switch, and getItemCount leaves
     * out the add-account row.
     */
    private boolean inEditMode;

    /**
     * mListener must be assigned before setAccounts runs, because an empty account set makes
     * setAccounts call mListener.onNoAccountsFound.
     */
    public ManageAccountsAdapter(Callback listener, IAccountManager accountManager) {
        mListener = listener;
        mAccountManager = accountManager;
        setAccounts();
    }

    /**
     * View types come from getItemViewType: 0 is the header, 1 an account row, 2 the add-account
     * row; any other value throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        if(mToolTipWindow == null) {
            mToolTipWindow = new ToolTipWindow(parent.getContext());
        }

        switch (viewType) {
            case 0: // header
                holder = new HeaderItemViewHolder(LayoutInflater.
                        from(parent.getContext()).inflate(
                            R.layout.manage_accounts_list_item_header, parent, false)
                );
                break;
            case 2: // add account
                holder = new AddAccountItemViewHolder(LayoutInflater.
                        from(parent.getContext()).inflate(
                            R.layout.manage_accounts_list_item_add_account, parent, false),
                        mListener);
                break;
            case 1: // account
                holder = new AccountItemViewHolder(LayoutInflater.
                        from(parent.getContext()).inflate(
                            R.layout.manage_accounts_list_item_account, parent, false),
                        mListener);
                break;
            default:
                throw new IllegalArgumentException("view type not defined");
        }
        return holder;
    }

    /**
     * The add-account row has nothing to bind. Account rows need the image loader, which is taken
     * by casting mAccountManager to AccountManager, so the manager passed in must be of that
     * class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AccountItemViewHolder) {
            ((AccountItemViewHolder) holder).bindData(getAccountAtPosition(position), inEditMode,
                    ((AccountManager) mAccountManager).getImageLoader());
        } else if (holder instanceof HeaderItemViewHolder) {
            ((HeaderItemViewHolder) holder).bindData(inEditMode);
        }
    }

    /**
     * Takes off the header offset, so adapter position 1 reads list index 0.
     */
    private IAccount getAccountAtPosition(int position) {
        // 1st item is header.
        return mAccounts.get(position - 1);
    }

    /**
     * Turns the adapter position into a list index and does nothing if that index is past the end.
     * With 3 accounts, position 3 removes index 2 and calls notifyItemRemoved(3). When the last
     * account is removed, no item notification is sent and the host gets onNoAccountsFound
     * instead.
     */
    public void removeAccountAtPosition(int position){
        int offsetPosition = position-1;
        if(mAccounts.size() > 0 &&  offsetPosition < mAccounts.size()) {
            mAccounts.remove(offsetPosition);
            if(mAccounts.size() > 0) {
                notifyItemRemoved(position);
            } else {
                mListener.onNoAccountsFound();
            }
        }
    }

    /**
     * A null or empty list counts as 0.
     */
    public int getAccountCount() {
        if(!Util.isEmpty(mAccounts)) {
            return mAccounts.size();
        } else {
            return 0;
        }
    }

    /**
     * With 3 accounts, the count is 5 outside edit mode (header, 3 accounts, add row) and 4 in
     * edit mode.
     */
    @Override
    public int getItemCount() {
        int count = getAccountCount();
        if(!inEditMode) {
            count++;
        }
        count++; //for header
        return count;
    }

    /**
     * With 3 accounts, position 0 is the header, positions 1 to 3 are accounts, and position 4 is
     * the add-account row.
     */
    @Override
    public int getItemViewType(int position) {
        // 0: header, 1: account, 2: add account
        return position == 0 ? 0 : position == mAccounts.size() + 1 ? 2 : 1;
    }

    public void notifyAccountSetChanged() {
        setAccounts();
    }

    /**
     * Replaces the list with a new, freshly sorted copy of the manager's set on each call. With a
     * null or empty set, the list stays empty and the host is told. notifyDataSetChanged runs in
     * both cases, so rows already on screen are redrawn from the new list.
     */
    protected void setAccounts() {
        Set<IAccount> accounts = mAccountManager.getAllAccounts();
        mAccounts = new ArrayList<>();

        if (Util.isEmpty(accounts)) {
            mListener.onNoAccountsFound();
        } else {
            mAccounts.addAll(accounts);
            AccountViewController.sortAccounts(mAccounts, null);
        }
        notifyDataSetChanged();
    }

    /**
     * Acts only on the switch from normal to edit mode; clearing isToolTipShown lets the rebind
     * that follows show the remove tooltip again.
     */
    public void enableEditMode() {
        if(!inEditMode) {
            inEditMode = true;
            isToolTipShown = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Removes any open remove tooltip before the rows are redrawn without remove buttons.
     */
    public void disableEditMode() {
        if(inEditMode) {
            inEditMode = false;
            mToolTipWindow.dismiss("Remove");
            notifyDataSetChanged();
        }
    }

    /**
     * Header text depends on the mode; the normal-mode string is formatted with the application
     * name from AccountUtils.
     */
    static class HeaderItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView mHeaderText;

        public HeaderItemViewHolder(View itemView) {
            super(itemView);
            mHeaderText = itemView.findViewById(R.id.account_manage_accounts_header);
        }

        public void bindData(boolean inEditMode) {
            if (inEditMode) {
                mHeaderText.setText(itemView.getResources().getString(R.string.yahoo_account_manage_accounts_edit_mode_header));
            } else {
                mHeaderText.setText(itemView.getResources().getString(R.string.yahoo_account_manage_accounts_header, AccountUtils.getApplicationName(itemView.getContext())));
            }
        }
    }

    /**
     * A tap logs the add-account event, then hands the request to the host.
     */
    class AddAccountItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Callback mListener;

        public AddAccountItemViewHolder(View itemView, Callback listener) {
            super(itemView);
            mListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            AccountUtils.logEvent("asdk_manage_accounts_add_account",
                    true, new EventParams(), 3);
            mListener.onAddAccount();
        }
    }

    /**
     * Declared as an inner (non-static) class so it can read and set the adapter's isToolTipShown
     * and mToolTipWindow. The same holder is rebound to other accounts as rows are recycled.
     */
    class AccountItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private final TextView mName;
        private final TextView mEmail;
        private final OrbImageView mImage;
        private final SwitchCompat mStateToggle;
        private final TextView mRemove;
        private final TextView mAccountInfo;
        private final CoordinatorLayout mCoordinator;
        protected Callback mListener;
        private IAccount mAccount;
        protected Context mContext;
        /**
         * True when the bound account's user name equals the current active account id; worked out
         * again on every bind in setAccountNameAndEmail.
         */
        private boolean isCurrentActiveAccountItem ;

        public AccountItemViewHolder(View itemView, Callback listener) {
            super(itemView);
            mContext = itemView.getContext();
            mName = itemView.findViewById(R.id.account_display_name);
            mEmail = itemView.findViewById(R.id.account_email);
            mImage = itemView.findViewById(R.id.account_profile_image);
            mStateToggle = itemView.findViewById(R.id.account_state_toggle);
            mRemove = itemView.findViewById(R.id.account_remove);
            mAccountInfo = itemView.findViewById(R.id.account_info);
            mCoordinator = itemView.findViewById(R.id.account_coordinator);
            mListener = listener;
        }

        /**
         * mAccount is assigned before setChecked on purpose. On a recycled holder, the previous
         * bind's checked listener is still attached, so setChecked may fire onCheckedChanged. The
         * check in onCheckedChanged then compares the new value against the new account, finds
         * them equal, and does nothing. The listeners are attached last, after the switch state is
         * set.
         */
        public void bindData(IAccount account, final boolean inEditMode, final ImageLoader imageLoader) {
            Resources resources = itemView.getContext().getResources();
            final boolean isSingleUser = resources.getBoolean(R.bool.ACCOUNT_SINGLE_USER);
            mAccount = account;
            setAccountNameAndEmail(account, isSingleUser);
            imageLoader.loadImageIntoView(mAccount.getImageUri(), mImage);
            mStateToggle.setChecked(account.isEnabled());
            if (inEditMode) {
                mStateToggle.setVisibility(View.INVISIBLE);
                mRemove.setVisibility(View.VISIBLE);
                mAccountInfo.setVisibility(View.GONE);
                // Only the first account row bound in edit mode anchors the tooltip, at its remove
                // button.
                if (!isToolTipShown) {
                    isToolTipShown = true;
                    mToolTipWindow.showToolTip(mRemove, "Remove", Html.fromHtml(mContext.getResources().getString(R.string.yahoo_account_manage_accounts_remove_tooltip)));
                }
            } else {
                mStateToggle.setVisibility(View.VISIBLE);
                mRemove.setVisibility(View.INVISIBLE);
                mAccountInfo.setVisibility(View.VISIBLE);
            }
            // Rows whose switch is off are drawn at half opacity.
            setItemViewAlpha(mStateToggle.isChecked());

            // In single-user mode the info button is always hidden. Otherwise it gets a click
            // listener only when the account is enabled.
            if (isSingleUser) {
                mAccountInfo.setVisibility(View.GONE);
            } else {
                if (account.isEnabled()) {
                    mAccountInfo.setOnClickListener(this);
                }
            }
            mRemove.setOnClickListener(this);
            mRemove.setContentDescription(itemView.getContext().getString(R.string.account_accessibility_account_remove_manage_account, mAccount.getAccountName()));
            mStateToggle.setOnCheckedChangeListener(this);
        }

        /**
         * The active-account marker is drawn only in single-user mode, and only for the row that
         * matches the current active account; every other row gets the inactive look.
         */
        private void setAccountNameAndEmail(IAccount account, boolean mIsSingleUser) {
            String userName = account.getUserName();
            String displayName = AccountUtils.getDisplayName(account);
            mName.setText(displayName);

            mAccountInfo.setContentDescription(itemView.getContext().getString(R.string.account_accessibility_account_info_button_in_manage_account, account.getAccountName()));

            // Mark current active item
            String currentActiveUserId = AccountManager.getInstance(itemView.getContext()).getCurrentActiveAccount();
            isCurrentActiveAccountItem = (!Util.isEmpty(currentActiveUserId) && currentActiveUserId.equals(userName));
            if (isCurrentActiveAccountItem && mIsSingleUser) {
                markAccountActive();
            }else {
                markAccountInactive();
            }

            // The email line is hidden when the display name already equals the user name, so the
            // same text is not shown twice.
            if (Util.isEqual(displayName, userName)) {
                mEmail.setVisibility(View.GONE);
            } else {
                mEmail.setText(userName);
                mEmail.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Removes the indicator drawable and resets the row's spoken description to the enabled or
         * disabled wording.
         */
        private void markAccountInactive(){
            mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            updateRootViewContentDesc();
        }

        /**
         * Puts the indicator drawable at the end of the name and makes the row's spoken
         * description say the account is active.
         */
        private void markAccountActive(){
            mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yahoo_account_active_account_indicator, 0);
            itemView.setContentDescription(mAccount.getAccountName() + " " + itemView.getContext().getString(R.string.account_content_desc_active));
        }

        /**
         * The remove tap sends the current adapter position, which the host can later pass to
         * removeAccountAtPosition.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.account_remove) {
                mListener.onRemoveAccount(getAdapterPosition(), mAccount);
                mToolTipWindow.dismiss("Remove");
            } else if (v.getId() == R.id.account_info) {
                EventParams eventParam = new EventParams();
                eventParam.addToStore("initiated_from", "manage_accounts");
                AccountUtils.logEvent("asdk_account_info_tap",
                        true, eventParam, 3);
                mListener.onAccountInfoClick(mAccount);
            }

        }

        /**
         * The completion listener sets the switch from the account's real state, so a toggle that
         * failed flips back. The "success" value it logs is whether the requested state matches
         * the result. The disabled message and inactive look appear only when the request was to
         * turn the account off.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if (buttonView.getId() == R.id.account_state_toggle) {
                final AccountToggleCompleteListener toggleCompleteListener = new AccountToggleCompleteListener() {
                    @Override
                    public void onComplete() {
                        if(!isChecked){
                            showAccountDisabledMessage();
                            markAccountInactive();
                        }

                        mStateToggle.setChecked(mAccount.isEnabled());
                        updateRootViewContentDesc();

                        EventParams eventParams = new EventParams();
                        eventParams.addToStore("enable", isChecked);
                        eventParams.addToStore("success", (isChecked == mAccount.isEnabled()));
                        AccountUtils.logEvent("asdk_manage_accounts_toggle", true, eventParams, 3);
                    }
                };


                // Only a change away from the account's current state counts. Calls to setChecked
                // with a matching value, made during bind, in onComplete or on dialog cancel, pass
                // through here without effect.
                if(isChecked != mAccount.isEnabled()) {
                    SharedPreferences sp = mContext.getSharedPreferences(AccountUtils.getSharedPrefsId(), Context.MODE_PRIVATE);
                    // The counter starts at 1 and goes up each time the dialog is shown, and the
                    // dialog is shown only while the counter is 5 or less. So it appears five
                    // times, for values 1 to 5. After that, turning an account off goes straight
                    // to the host. The dialog is used only when accounts are protected and the
                    // switch is being turned off.
                    int dialogCount = sp.getInt("toggle_account_dialog_confirmation_counter", 1);
                    if (((AccountManager) AccountManager.getInstance(mContext)).getSecurityManager().isAccountsProtected() &&
                            dialogCount <= 5 && !isChecked) {
                        // Takes away the active indicator while the dialog is open; the cancel
                        // button puts it back.
                        if(isCurrentActiveAccountItem){
                            markAccountInactive();
                        }
                        showToggleOffAccountDialog(getAdapterPosition(), toggleCompleteListener);
                        sp.edit().putInt("toggle_account_dialog_confirmation_counter", ++dialogCount).apply();
                    } else {
                        mListener.onAccountToggled(getAdapterPosition(), mAccount, toggleCompleteListener);
                    }
                    // Dims or restores the row at once to the requested state, before the host has
                    // finished.
                    setItemViewAlpha(isChecked);
                }
            }
        }

        /**
         * The enabled or disabled wording comes from mAccount.isEnabled(), not from the switch.
         * When the account is disabled, focus is also taken off the info button.
         */
        protected void updateRootViewContentDesc() {
            String accountName = mAccount.getAccountName();
            mStateToggle.setContentDescription(itemView.getContext().getString(R.string.account_accessibility_account_switch_in_manage_account, accountName));
            if (mAccount.isEnabled()) {
                itemView.setContentDescription(accountName + " " + itemView.getContext().getString(R.string.account_enabled));
            } else {
                mAccountInfo.clearFocus();
                itemView.setContentDescription(accountName + " " + itemView.getContext().getString(R.string.account_disabled));

            }
        }

        /**
         * The snackbar is attached to the row's own CoordinatorLayout and uses the disable
         * background.
         */
        private void showAccountDisabledMessage() {
            Snackbar snackbar = Snackbar
                    .make(mCoordinator, R.string.account_disable_message, Snackbar.LENGTH_SHORT);
            snackbar.getView().setBackground(itemView.getContext().getResources().getDrawable(R.drawable.yahoo_account_snackbar_bg_disable));
            snackbar.show();
        }

        /**
         * Opacity is 1.0 when enabled and 0.5 otherwise, and the info button is also enabled or
         * disabled along with it.
         */
        private void setItemViewAlpha(boolean isEnabled){
            float alpha = isEnabled ? 1.0f : 0.5f;
            mName.setAlpha(alpha);
            mImage.setAlpha(alpha);
            mEmail.setAlpha(alpha);
            mAccountInfo.setAlpha(alpha);
            mAccountInfo.setEnabled(isEnabled);
        }

        /**
         * Confirm passes the same completion listener on to the host's toggle. Cancel turns the
         * switch back on; since the account is still enabled, the guard in onCheckedChanged
         * ignores that change. Both buttons cast mContext to ManageAccountsListActivity and do
         * nothing once it is finishing. The dialog cannot be dismissed by back or by an outside
         * touch, so one of the two buttons has to end it.
         */
        protected void showToggleOffAccountDialog(final int position, final AccountToggleCompleteListener listener) {
            final Dialog dialog = new Dialog(mContext);
            String title = mContext.getResources().getString(R.string.yahoo_account_toggle_off_account_dialog_title);
            String message = mContext.getResources().getString(R.string.yahoo_account_toggle_off_account_dialog_desc, mAccount.getUserName());
            String button1Text = mContext.getResources().getString(R.string.yahoo_account_toggle_off_account_dialog_button);
            String button2Text = mContext.getResources().getString(R.string.cancel);

            View.OnClickListener listener1 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!((ManageAccountsListActivity) mContext).isFinishing()) {
                        dialog.dismiss();
                        mListener.onAccountToggled(position, mAccount, listener);
                    }
                }
            };

            View.OnClickListener listener2 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!((ManageAccountsListActivity) mContext).isFinishing()) {
                        dialog.dismiss();
                        mStateToggle.setChecked(true);
                        setItemViewAlpha(mStateToggle.isChecked());
                        // In this branch, single-user mode is read from the AccountManager
                        // instance, not from the ACCOUNT_SINGLE_USER resource used in bindData.
                        boolean isSingleUser = ((AccountManager) com.yahoo.mobile.client.share.account.AccountManager.getInstance(mContext)).isSingleUser();
                        if (isCurrentActiveAccountItem && isSingleUser) {
                            markAccountActive();
                        }
                    }
                }
            };
            CustomDialogHelper.generateTwoVerticalButtonDialog(dialog, title, message, button1Text, listener1, button2Text, listener2);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
}
