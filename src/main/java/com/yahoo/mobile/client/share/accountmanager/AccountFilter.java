package com.yahoo.mobile.client.share.accountmanager;

import android.content.Intent;
import android.os.Bundle;

import com.yahoo.mobile.client.share.account.IAccount;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Filters a set of {@link IAccount} at the time of account list retrieval.
 */
public class AccountFilter {

	/** Extras key */
	private static final String KEY_SSO_ACCOUNT_FILTER = "ssoAccountFilter";

	/**
	 * A private copy: later changes to the caller's collection don't affect the filter, and
	 * duplicate ids collapse.
	 */
	private final Set<String> mFilteredOutYids = new HashSet<String>();

	/**
	 * Init with the list of filtered out accounts.
	 * @param filteredOutYids the list of filtered out accounts, null if none
	 */
	public AccountFilter(Collection<String> filteredOutYids) {
		// A null collection leaves the set empty, so filter keeps every account.
		if(filteredOutYids != null){
			mFilteredOutYids.addAll(filteredOutYids);
		}
	}

	/**
	 * Construct an AccountFilter from the extras of the given intent.
	 * @param extras the extras to read from. Will ignore the ssoAccountFilter
	 * extra if not present.
	 * @return the AccountFilter
	 */
	public static final AccountFilter getFromIntentExtras(Bundle extras) {
		List<String> sl = null;
		if (extras != null) {
			sl = extras.getStringArrayList(KEY_SSO_ACCOUNT_FILTER);
		}
		return new AccountFilter(sl);
	}

	/**
	 * Filter the given list of {@link IAccount}. Accounts whose YID or user name
	 * is in filteredOutYids are removed.
	 * @param accountSet the list of {@link IAccount} to filter
	 */
	public void filter(Collection<IAccount> accountSet) {
		if (mFilteredOutYids.isEmpty() || Util.isEmpty(accountSet)) {
			// Nothing to do.
			return;
		}

		Iterator<IAccount> iter = accountSet.iterator();
		while (iter.hasNext()) {
			IAccount account = iter.next();
			// An entry matches on either the YID or the user name. The break is needed because
			// iter.remove may be called only once per next().
			for(String yid : mFilteredOutYids){
				if (yid.equals(account.getYID())
					|| yid.equals(account.getUserName())) {
					iter.remove();
					break;
				}
			}
		}	
	}
	
	/**
	 * Write the filtered out accounts to the designated intent, if necessary.
	 * @param intent the intent on which to write the filtered out accounts
	 */
	public void writeToIntent(Intent intent) {	
		
		// With an empty set nothing is written. getFromIntentExtras on the receiving side then
		// reads no extra and builds an empty filter.
		if (!Util.isEmpty(mFilteredOutYids)) {
			// Only write if we have yids to filter out.
			intent.putStringArrayListExtra(KEY_SSO_ACCOUNT_FILTER,
					new ArrayList<String>(mFilteredOutYids));
			}
	}


}
