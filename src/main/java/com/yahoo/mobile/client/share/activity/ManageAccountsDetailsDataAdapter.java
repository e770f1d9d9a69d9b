/*
 * Backs the RecyclerView for one account's details. Row 0 is always the actions row with account
 * key, sign-in button, remove link and spinner. After it come an optional mailbox header with its
 * linked accounts and then an optional social header with its linked accounts.
 * refreshLinkedAccounts works out the header positions, and getItemViewType and onBindViewHolder
 * use them to pick a holder type and to turn a position into an index within one linked-account
 * type. Holders pass every click to OnItemClickedCallback, and showSpinner and hideSpinner rebind
 * only row 0.
 */
package com.yahoo.mobile.client.share.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.model.LinkedAccount;
import com.yahoo.mobile.client.share.account.model.LinkedAccountsHolder;
import com.yahoo.mobile.client.share.activity.ui.FujiProgressDrawable;

import java.util.List;

public class ManageAccountsDetailsDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the owner of the list; the holders call it from their click listeners.
     */
    public interface OnItemClickedCallback {
        void unlinkAccountClicked(LinkedAccount linkedAccount);
        void useThisAccountClicked();
        void accountKeyClicked();
        void signOutClicked();
    }

    private IAccount mAccount;
    private OnItemClickedCallback mCallback;
    private LinkedAccountsHolder mLinkedAccountsHolder;

    /**
     * -1 marks a missing section; since positions start at 0 it never matches a real row.
     */
    private int mMailboxHeaderPosition = -1;
    private int mSocialAccountHeaderPosition = -1;
    /**
     * Read only when row 0 is bound, so changes take effect through notifyItemChanged(0).
     */
    private boolean isSpinnerVisible;

    /**
     * Main ViewHolder for the list. Contains Account key textfield, sign into button,
     * remove link and spinner
     */
    static class AccountActionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mAccountKey;
        private final Button mSignInto;
        private final TextView mRemoveAccount;
        private final FujiProgressDrawable mSpinner;
        private final ImageView mProgressDrawable;
        private final OnItemClickedCallback mCallback;

        public AccountActionsViewHolder(View itemView, OnItemClickedCallback callback) {
            super(itemView);
            mCallback = callback;
            mAccountKey = (TextView) itemView.findViewById(R.id.yahoo_account_txt_account_key);
            mSignInto = (Button) itemView.findViewById(R.id.yahoo_account_btn_signin);
            mRemoveAccount = (TextView) itemView.findViewById(R.id.account_remove_link);

            // Each actions holder has its own drawable; it spins only between
            // updateSpinnerState(true) and updateSpinnerState(false).
            mSpinner = new FujiProgressDrawable(itemView.getContext());
            mProgressDrawable = (ImageView) itemView.
                    findViewById(R.id.yahoo_account_linked_account_fuji_progress_drawable);
            mProgressDrawable.setImageDrawable(mSpinner);

            mAccountKey.setOnClickListener(this);
            mSignInto.setOnClickListener(this);
            mRemoveAccount.setOnClickListener(this);
        }

        public void updateSpinnerState(boolean shouldShow) {
            if(shouldShow) {
                mProgressDrawable.setVisibility(View.VISIBLE);
                mSpinner.start();
            } else {
                mProgressDrawable.setVisibility(View.GONE);
                mSpinner.stop();
            }
        }

        /**
         * The two controls switch places: logged in shows the account key and hides sign-in, and
         * logged out does the reverse.
         */
        public void updateLoginState(boolean isLoggedIn) {
            if(isLoggedIn){
                mSignInto.setVisibility(View.GONE);
                mAccountKey.setVisibility(View.VISIBLE);
            } else {
                mSignInto.setVisibility(View.VISIBLE);
                mAccountKey.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // The remove link reports signOutClicked, not unlinking.
            if(viewId == R.id.account_remove_link){
                mCallback.signOutClicked();
            }
            else if(viewId == R.id.yahoo_account_btn_signin) {
                mCallback.useThisAccountClicked();
            } else if(viewId == R.id.yahoo_account_txt_account_key) {
                mCallback.accountKeyClicked();
            }
        }
    }

    /**
     * Section headers for the linked accounts section
     */
    static class LinkedAccountHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView mHeaderTextView;

        public LinkedAccountHeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderTextView = (TextView) itemView.findViewById(R.id.linked_account_header);
        }

        public void setText(int text) {
            mHeaderTextView.setText(text);
        }
    }

    /**
     * Linked Account items
     */
    static class LinkedAccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mLinkedAccountTextView;
        private final ImageView mUnlinkImageView;
        private final OnItemClickedCallback mCallback;
        private LinkedAccount mLinkedAccount;

        public LinkedAccountViewHolder(View itemView, OnItemClickedCallback callback) {
            super(itemView);
            mCallback = callback;
            mLinkedAccountTextView = (TextView) itemView.findViewById(R.id.yahoo_account_linked_account_name);
            mUnlinkImageView = (ImageView) itemView.findViewById(R.id.yahoo_account_linked_account_unlink_icon);
            mUnlinkImageView.setOnClickListener(this);
        }

        public void setLinkedAccount(LinkedAccount linkedAccount) {
            // Kept so onClick reports the account from the latest bind, since a recycled holder is
            // bound again to other positions.
            mLinkedAccount = linkedAccount;
            mLinkedAccountTextView.setText(linkedAccount.getEmail());
            mUnlinkImageView.setTag(linkedAccount);
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.yahoo_account_linked_account_unlink_icon) {
                mCallback.unlinkAccountClicked(mLinkedAccount);
            }
        }
    }

    public ManageAccountsDetailsDataAdapter(IAccount account, OnItemClickedCallback callback) {
        this.mAccount = account;
        this.mCallback = callback;
        mLinkedAccountsHolder = new LinkedAccountsHolder();
        isSpinnerVisible = false;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the actions row and type 1 a section header; every other position is type 2, a
        // linked account row.
        if (position == 0) {
            return 0;
        } else if (position != mMailboxHeaderPosition && position != mSocialAccountHeaderPosition) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case 0: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_accounts_account_actions, parent, false);
                holder = new AccountActionsViewHolder(view, mCallback);
                break;
            }

            case 1: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_accounts_linked_account_header, parent, false);
                holder = new LinkedAccountHeaderViewHolder(view);
                break;
            }

            case 2: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_accounts_linked_account_item, parent, false);
                holder = new LinkedAccountViewHolder(view, mCallback);
                break;
            }

            default: {
                // Only the three types from getItemViewType are ever requested, so any other value
                // is an error.
                throw new IllegalArgumentException("Invalid View Type");
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == 0) {
            ((AccountActionsViewHolder) holder).updateSpinnerState(isSpinnerVisible);
            ((AccountActionsViewHolder) holder).updateLoginState(mAccount.isLoggedIn());
        } else if (viewType == 1) {
            if (position == mMailboxHeaderPosition) {
                ((LinkedAccountHeaderViewHolder) holder).setText(R.string.account_linked_accounts_mailbox_header);
            } else if (position == mSocialAccountHeaderPosition) {
                ((LinkedAccountHeaderViewHolder) holder).setText(R.string.account_linked_accounts_social_header);
            }
        } else if(viewType == 2){
            // Linked account type 0 is mailbox, 1 is social.
            if (position > mMailboxHeaderPosition && position < mSocialAccountHeaderPosition) {
                LinkedAccount linkedAccount = mLinkedAccountsHolder
                        .getLinkedAccountByIndexForType(position - mMailboxHeaderPosition - 1, 0);
                ((LinkedAccountViewHolder) holder).setLinkedAccount(linkedAccount);
            } else {
                LinkedAccount linkedAccount = mLinkedAccountsHolder
                        .getLinkedAccountByIndexForType(position - mSocialAccountHeaderPosition - 1, 1);
                ((LinkedAccountViewHolder) holder).setLinkedAccount(linkedAccount);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Each non-empty section adds its accounts plus one header, and the actions row adds 1; 2
        // mailbox and 1 social accounts give 3 + 2 + 1 = 6.
        int count = 0;
        int mailboxLinkedAccountsCount = mLinkedAccountsHolder.getCount(0);
        if (mailboxLinkedAccountsCount > 0) {
            count = count + mailboxLinkedAccountsCount + 1;
        }

        int socialLinkedAccountsCount = mLinkedAccountsHolder.getCount(1);
        if (socialLinkedAccountsCount > 0) {
            count = count + socialLinkedAccountsCount + 1;
        }
        count = count + 1;
        return count;
    }

    /**
     * Until this is first called the holder is empty and both headers are -1, so the list shows
     * only the actions row.
     */
    public void refreshLinkedAccounts(List<LinkedAccount> linkedAccounts) {
        mLinkedAccountsHolder.setLinkedAccounts(linkedAccounts);
        mMailboxHeaderPosition = -1;
        mSocialAccountHeaderPosition = -1;
        int count;
        count = mLinkedAccountsHolder.getCount(0);
        int socialCount = mLinkedAccountsHolder.getCount(1);
        if (count > 0) {
            mMailboxHeaderPosition = 1;
            // This is set even when there are no social accounts; the position then lies just past
            // the last row, so it is never bound, but it still bounds the mailbox range in
            // onBindViewHolder.
            mSocialAccountHeaderPosition = mMailboxHeaderPosition + count + 1;
        } else if (socialCount > 0) {
            mSocialAccountHeaderPosition = 1;
        }
        // A full refresh is needed because adding or removing accounts shifts the headers and
        // every later position.
        notifyDataSetChanged();
    }

    public void hideSpinner() {
        isSpinnerVisible = false;
        // Only the actions row shows the spinner, so only position 0 is rebound.
        notifyItemChanged(0);
    }

    public void showSpinner() {
        isSpinnerVisible = true;
        notifyItemChanged(0);
    }
}
