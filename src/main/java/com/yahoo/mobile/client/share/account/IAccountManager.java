package com.yahoo.mobile.client.share.account;

import android.app.Activity;

import java.util.Collection;
import java.util.Set;

/**
 * IAccount Manager definition
 */
public interface IAccountManager {

    /**
     * Start the sign in flow.  If required, this flow will launch an activity that will conclude with accept/reject
     * as to whether the account can be accessed by the app.
     *
     * @param activity Activity launching the sign in flow
     * @param preConfigiuredYId If set the sign in flow will go directly to username/password for only that user
     * @param scopes The privileges that each sign in will be granted
     * @param listener A listener that will wind up with either onSuccess or onFailure
     */
    public void signIn(final Activity activity, final String preConfigiuredYId, final Collection<String> scopes,
                       final IAccountLoginListener listener);


    /** Fetch the currently active account, null if no accounts saved */
    public String getCurrentActiveAccount();

    /** Sets the current active account */
    public void setCurrentActiveAccount(final String accountName);

    /** Fetch a mapping of all accounts */
    public Set<IAccount> getAllAccounts();

    /**
     * Fetch the list of accounts.  This will either be taken from the cache or will wait until it's read from disk,
     * but it will not wait for a network call.
     */
    public Set<String> getAllAccountsName();

    /** Fetch a specific IAccount - Warning - this is a blocking call */
    public IAccount getAccountSynchronized(final String accountName) throws IllegalArgumentException;

    /** Is an app lock enabled for any accounts used by this accounts instance? */
    public boolean isAppLockEnabled();

    /**
     * Fetch username associated with either the current account or the first account ordered alphabetically by Y! ID.
     * Returns null if there are no accounts.
     *
     * Warning, this method is synchronized and therefore blocking
     */
    public String getFirstAccountUserName();
}
