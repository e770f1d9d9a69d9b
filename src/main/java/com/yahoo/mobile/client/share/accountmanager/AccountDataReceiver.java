/*
 * Answers ordered broadcasts that sync the fc and fsc cookies and the v2_salt preference between
 * apps. Each receiver reads the result extras passed along the chain. When the broadcast carries
 * no value, the receiver adds its own local one. When it carries a value that differs, the
 * receiver adopts it locally. It then writes the extras back so later receivers see them.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.util.Util;

/**
 * BroadcastReceiver that keeps the shared cookies and the global salt in sync between apps.
 */

public class AccountDataReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		// Passing true creates an empty bundle when the broadcast has no result extras, so the
		// getString calls below return null rather than throwing.
		Bundle lResultBundle = getResultExtras(true);
		if (pIntent.getAction().equals("com.yahoo.android.account.cookie")) {
			String lBroadCastDataCookieName = lResultBundle.getString("cn");
			// With no cookie name, this returns before setResultExtras and leaves the result
			// extras as received.
			if(Util.isEmpty(lBroadCastDataCookieName)){	return; }
			String lBroadCastDataCookieValue = lResultBundle.getString("cv");
			AccountManager accountManager = (AccountManager) AccountManager
					.getInstance(pContext);
			if (lBroadCastDataCookieName.equals("fc")) {
				String lLocalFCookie = accountManager.getFCookie();
				if (Util.isEmpty(lBroadCastDataCookieValue)) {
					if(!Util.isEmpty(lLocalFCookie)){
						lResultBundle.putString("fc", lLocalFCookie);
					}
				} else {
					// The local cookie is kept when the broadcast value starts with it: local
					// "abc" with broadcast "abcd" stays unchanged, while broadcast "xyz" replaces
					// it.
					if(Util.isEmpty(lLocalFCookie) || !lBroadCastDataCookieValue.startsWith(lLocalFCookie)){
						accountManager.setFCookie(lBroadCastDataCookieValue);
					}
				}
			}
			if (lBroadCastDataCookieName.equals("fsc")) {
				String lLocalFSCookie = accountManager.getFSCookie();
				if(Util.isEmpty(lBroadCastDataCookieValue)){
					if(!Util.isEmpty(lLocalFSCookie)){
						lResultBundle.putString("fsc", lLocalFSCookie);
					}
				}else{
					if(Util.isEmpty(lLocalFSCookie) || !lBroadCastDataCookieValue.startsWith(lLocalFSCookie)){
						accountManager.setFSCookie(lBroadCastDataCookieValue);
					}
				}
			}
		} else if (pIntent.getAction().equals("com.yahoo.android.account.globalsalt")) {
			String lBroadCastDataSalt = lResultBundle.getString("global_salt");
			if(Util.isEmpty(lBroadCastDataSalt)){
				// The broadcast carries no salt yet. Push this app's
				// salt into the result.
				String lGlobalSalt = pContext.getSharedPreferences(Util.getSharedPrefsId(pContext), 0).getString("v2_salt", "");
				if(!Util.isEmpty(lGlobalSalt)){
					lResultBundle.putString("global_salt", lGlobalSalt);
				}
			}else{
				String lGlobalSalt = pContext.getSharedPreferences(Util.getSharedPrefsId(pContext), 0).getString("v2_salt", "");
				if (!lGlobalSalt.equals(lBroadCastDataSalt)) {
					// Adopt the salt received from the broadcast.
					SharedPreferences.Editor lEditor = pContext
							.getSharedPreferences(
									Util.getSharedPrefsId(pContext), 0).edit();
					lEditor.putString("v2_salt", lBroadCastDataSalt);
					lEditor.commit();
				}
			}
		}
		// Sets the possibly updated bundle as the result handed to the next receiver of the
		// ordered broadcast.
		setResultExtras(lResultBundle);
	}
}
