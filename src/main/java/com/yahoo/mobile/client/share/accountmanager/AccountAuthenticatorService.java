/*
 * Hands the system account framework the binder of one lazily created AccountAuthenticator, kept
 * in a static field so every instance of the service reuses it. Intents with any other action get
 * a null binder.
 */
package com.yahoo.mobile.client.share.accountmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service which hosts the {@link AccountAuthenticator}.
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Authenticator shared by all instances of the service.
     */
    private static AccountAuthenticator sAccountAuthenticator;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent pIntent) {
        IBinder lResultIBinder = null;
        if ("android.accounts.AccountAuthenticator".equals(pIntent.getAction())) {
        	lResultIBinder = getAuthenticator().getIBinder();
        }
        return lResultIBinder;
    }

    private AccountAuthenticator getAuthenticator() {
    	
    	if (sAccountAuthenticator == null) {
    		// Built with the first service instance that binds as its context.
    		sAccountAuthenticator = new AccountAuthenticator(this);
    	}
    	
    	return sAccountAuthenticator;
    }

}
