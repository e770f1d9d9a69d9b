/*
 * Shows one account, named by the "account_name" extra, and wires each row to its action. onCreate
 * looks up the account, adds the avatar fragment on first creation, sets the click handlers and
 * starts two background fetches. One fetch fills a layout with the account info group rows; the
 * other gets the legal links, which the terms and privacy rows use once they arrive. Avatar
 * changes pass from the fragment through onUpdateAvatar to UserAvatarEditor and then to the
 * account's upload. onActivityResult and onDestroy forward to that same editor, which must see
 * every result and be cleaned up.
 */
package com.yahoo.mobile.client.share.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountLogoutTaskHandler;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.FetchAccountInfoItemsTask;
import com.yahoo.mobile.client.share.account.FetchLegalLinksTask;
import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.account.IAvatarChangeListener;
import com.yahoo.mobile.client.share.account.model.AccountInfoGroup;
import com.yahoo.mobile.client.share.account.model.AccountInfoGroupItem;
import com.yahoo.mobile.client.share.account.util.UserAvatarEditor;
import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.IUpdateProfileImageListener;
import com.yahoo.mobile.client.share.util.Util;

import java.util.List;

/**
 * One account's details: its picture (which can be changed), name, the account info groups of the
 * login service, Account Key, security settings, the legal pages (the links the login service
 * gives for the account, else the default pages) and sign-out.
 */
public class AccountInfoActivity extends AppCompatActivity implements ManageAccountsAvatarFragment.AvatarActionable {

    private AccountManager mAccountManager;
    /**
     * Looked up once from the extra and used by every handler.
     */
    private IAccount mAccount;
    /**
     * One editor is shared by onUpdateAvatar, onActivityResult and onDestroy, so later results
     * reach the editor that holds the pick's listener.
     */
    private UserAvatarEditor mUserAvatarEditor;
    /**
     * Null until the legal-links fetch succeeds, and reset to null when it fails; the terms and
     * privacy rows check it on each click.
     */
    private FetchLegalLinksTask.LegalLinks mLegalLinks;

    /**
     * The name put here is the one onCreate passes to getAccountSynchronized.
     */
    public static Intent getStartIntent(Context context, String userName) {
        return new Intent(context, AccountInfoActivity.class).putExtra("account_name", userName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info_activity);
        mAccountManager = AccountManager.getInstance(this);
        mAccount = mAccountManager.getAccountSynchronized(getIntent().getStringExtra("account_name"));
        mUserAvatarEditor = new UserAvatarEditor(this);
        // On recreation the fragment manager restores the avatar fragment itself, so it is only
        // added on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.account_info_avatar, ManageAccountsAvatarFragment.newInstance(mAccount)).commit();
        }
        ((TextView) findViewById(R.id.account_info_name)).setText(AccountUtils.getDisplayName(mAccount));
        findViewById(R.id.account_info_account_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccount.displayAuthorizationActivity(AccountInfoActivity.this);
            }
        });
        findViewById(R.id.account_info_security).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountInfoActivity.this, SecurityProtectionActivity.class));
            }
        });
        findViewById(R.id.account_info_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a fetched terms link, for example before the fetch returns or after it
                // fails, the default terms page for the account's yid opens.
                if (mLegalLinks != null && !Util.isEmpty(mLegalLinks.termsLink)) {
                    openPage(mLegalLinks.termsLink);
                } else {
                    AccountWebActivity.startActivityForTerms(AccountInfoActivity.this, mAccount.getYID());
                }
            }
        });
        findViewById(R.id.account_info_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy row follows the same fallback as terms.
                if (mLegalLinks != null && !Util.isEmpty(mLegalLinks.privacyLink)) {
                    openPage(mLegalLinks.privacyLink);
                } else {
                    AccountWebActivity.startActivityForPrivacy(AccountInfoActivity.this, mAccount.getYID());
                }
            }
        });
        findViewById(R.id.account_info_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLogoutTaskHandler handler = new AccountLogoutTaskHandler(AccountInfoActivity.this, mAccountManager, 1);
                // The screen closes only once the logout task reports completion.
                handler.setListener(new AccountLogoutTaskHandler.OnTaskCompleteListener() {
                    @Override
                    public void onComplete() {
                        finish();
                    }
                });
                handler.executeTask(mAccount.getUserName(), false);
            }
        });
        // Both fetches run in the background. Until they return, the group rows stay empty and the
        // legal rows use the default pages.
        loadGroups();
        new FetchLegalLinksTask.Builder(this).setYid(mAccount.getYID()).setListener(new FetchLegalLinksTask.Listener() {
            @Override
            public void onSuccess(FetchLegalLinksTask.LegalLinks legalLinks) {
                mLegalLinks = legalLinks;
            }

            @Override
            public void onFailure(int errorCode, String englishError) {
                mLegalLinks = null;
            }
        }).build().execute();
    }

    /** One row per group title and item; an item opens its page */
    private void loadGroups() {
        final LinearLayout groups = (LinearLayout) findViewById(R.id.account_info_groups);
        new FetchAccountInfoItemsTask.Builder(this).setYid(mAccount.getYID())
                .setListener(new FetchAccountInfoItemsTask.Listener() {
                    @Override
                    public void onSuccess(List<AccountInfoGroup> items) {
                        // Clearing first keeps a repeated success from doubling the rows.
                        groups.removeAllViews();
                        for (AccountInfoGroup group : items) {
                            // Group titles get a null uri, so they are plain rows that do not
                            // respond to clicks, while items open their uri.
                            addRow(groups, group.getTitle(), null);
                            for (AccountInfoGroupItem item : group.getItems()) {
                                addRow(groups, item.getTitle(), item.getUri());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code, String description) {
                        // A failed fetch leaves the rows as they were and shows the network error
                        // dialog.
                        AlertUtils.showNetworkErrorDialog(AccountInfoActivity.this, code, description);
                    }
                }).build().execute();
    }

    private void addRow(LinearLayout parent, String text, final String uri) {
        TextView row = new TextView(this);
        row.setText(text);
        // setPadding takes pixels, so these gaps change in size with screen density.
        row.setPadding(24, 16, 24, 16);
        if (uri != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPage(uri);
                }
            });
        }
        parent.addView(row);
    }

    private void openPage(String uri) {
        // The uri is opened by whatever app handles viewing it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Override
    public void onItemSelected(String accountName) {
    }

    @Override
    public void onUpdateAvatar(final IAvatarChangeListener listener) {
        // Each editor outcome is mapped to the fragment's listener. Started becomes
        // onUpdateAvatarStarted, and a picked bitmap is uploaded through the account. Failure and
        // cancel both become onUpdateAvatarCancelled, with no dialog shown.
        mUserAvatarEditor.showImageChooserDialog(new UserAvatarEditor.Listener() {
            @Override
            public void onProfileImageUpdateSuccess(final Bitmap profileImage) {
                ((AccountManager.Account) mAccount).updateProfileImage(profileImage, new IUpdateProfileImageListener() {
                    @Override
                    public void onSuccess(String imageUrl) {
                        // The fragment gets the local bitmap, not the returned imageUrl.
                        listener.onUpdateAvatarDone(profileImage);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // An upload failure both resets the fragment's avatar state and shows the
                        // error dialog.
                        listener.onUpdateAvatarCancelled();
                        AlertUtils.showNetworkErrorDialog(AccountInfoActivity.this, errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onProfileImageUpdateFailure() {
                listener.onUpdateAvatarCancelled();
            }

            @Override
            public void onProfileImageUpdateCancelled() {
                listener.onUpdateAvatarCancelled();
            }

            @Override
            public void onProfileImageUpdateStarted() {
                listener.onUpdateAvatarStarted();
            }
        });
    }

    @Override
    public boolean isEditEnabled() {
        return getResources().getBoolean(R.bool.ACCOUNT_ENABLE_EDIT_PROFILE);
    }

    @Override
    public boolean isCurrentAccount(String userName) {
        return mAccount.getUserName().equals(userName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded. The editor ignores results when no pick has been started and
        // treats any non-OK result as a cancel.
        mUserAvatarEditor.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The chooser is dismissed while the activity's window still exists, so the dialog does
        // not outlive it.
        mUserAvatarEditor.cleanUp();
        super.onDestroy();
    }
}
