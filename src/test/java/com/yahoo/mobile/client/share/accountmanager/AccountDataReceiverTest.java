/*
 * Sends the app the inter-app cookie broadcast as an ordered broadcast, guarded by the shared
 * permission. A bundle with only a cookie name ("cn") is a request, and this app is expected to
 * put its own F cookie in the result extras under that name. Adding a cookie value ("cv") instead
 * makes the app take the shared cookie as its own.
 */
package com.yahoo.mobile.client.share.accountmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The shared-cookie broadcast as another app of the family sends it: a request is answered with
 * this app's F cookie, a shared one is adopted.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDataReceiverTest {

    private static final String PERMISSION = "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP";

    private Application mApp;
    /**
     * Result extras as seen by the final receiver of the request broadcast.
     */
    private final Bundle[] mResult = new Bundle[1];

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @Test
    public void cookieRequestIsAnsweredAndSharedCookieAdopted() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        TestAccounts.signIn(am, "shared-cookies", "pw");
        String ownF = am.getFCookie();

        Bundle request = new Bundle();
        request.putString("cn", "fc");
        mApp.sendOrderedBroadcast(new Intent("com.yahoo.android.account.cookie"), PERMISSION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) returns the extras as the earlier receivers left them, or
                // an empty bundle if they set none.
                mResult[0] = getResultExtras(true);
            }
        }, null, Activity.RESULT_OK, null, request);
        // Broadcast delivery runs on the main looper, so idling it runs the app's receiver and
        // then the final one before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ownF, mResult[0].getString("fc"));

        Bundle share = new Bundle();
        share.putString("cn", "fc");
        share.putString("cv", "F=from-another-app; path=/; domain=.yahoo.com");
        // No final receiver is needed here: the effect is checked on the manager, not in the
        // result extras.
        mApp.sendOrderedBroadcast(new Intent("com.yahoo.android.account.cookie"), PERMISSION, null, null,
                Activity.RESULT_OK, null, share);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the name=value part before the first ';' is kept; the path and domain attributes
        // are dropped.
        assertEquals("F=from-another-app", am.getFCookie());
    }
}
