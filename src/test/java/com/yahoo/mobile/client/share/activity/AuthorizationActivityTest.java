package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The Account Key page: it opens on the account's session, shows its open requests and closes on
 * the page's done address.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @Test
    public void accountKeyPageShowsTheOpenRequestAndClosesWhenDone() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "authorize", "pw");
        JSONObject request = mServer.accounts.requestAccountKey(yid, 60000);
        AccountManager.Account account = (AccountManager.Account) am.getAccountSynchronized(yid);
        // The account needs a pending request for the page to have something open.
        account.updatePendingNotification(request.toString());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The account starts the screen from the host. That intent is then built into the real
        // screen.
        account.displayAuthorizationActivity(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        AuthorizationActivity screen = Robolectric.buildActivity(AuthorizationActivity.class, started).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.account_webview);
        // The page is loaded during setup, so its URL is read right after.
        String url = shadowOf(web).getLastLoadedUrl();

        Uri page = Uri.parse(url);
        assertEquals("login.yahoo.com", page.getHost());
        assertEquals("/account/module/authorize", page.getPath());
        assertEquals("mbr-authorize", page.getQueryParameter(".bucket"));
        // The page gets the account's crumb.
        assertEquals(account.getCrumb(), page.getQueryParameter("crumb"));
        // Opening the page consumes the pending request.
        assertNull(account.getPendingNotification());
        // the page as the WebView loads it, with the cookies the screen set
        // (the host's cookie manager keeps the domain cookies under "yahoo.com" and does not hand
        // them to its sub-hosts, as the device's does)
        String html = TestAccounts.loadPage(url, CookieManager.getInstance().getCookie("yahoo.com"));
        assertTrue(html, html.contains(request.getJSONObject("data").getString("alert")));
        // the page is done
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getQueryParameter("done"));
        // The done address from the page's own query must close the screen.
        assertTrue(screen.isFinishing());
    }
}
