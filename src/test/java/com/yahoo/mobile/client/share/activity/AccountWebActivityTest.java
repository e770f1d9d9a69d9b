/*
 * Tests the web-backed account screens by building each activity under Robolectric and reading
 * what its WebView was told to load. Those pages are then fetched from StandInServer with
 * TestAccounts.loadPage or submit, to check that the session carried over. loadedUrl builds a
 * screen from an intent and returns its last loaded address. webCookies returns what was set on
 * the host's CookieManager. The comm-channel tests cover the finished result, sign-out while
 * paused, and the offline dialog, each read from the activity's shadow result code and result
 * intent.
 */
package com.yahoo.mobile.client.share.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.yahoo.mobile.client.android.libs.account.R;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.mobile.client.share.account.TestAccounts;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The account's web pages: terms, privacy and security (AccountWebActivity) and adding a contact
 * channel (CommChannelActivity), whose result tells how it went.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWebActivityTest {

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
    }

    /** The page the screen opened for the intent, as its WebView loads it */
    private static String loadedUrl(Intent intent, Class<? extends BaseWebViewActivity> type) {
        // setup runs through resume, so the WebView has been told its page by the time the
        // shadow's last loaded URL is read.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        return shadowOf((WebView) screen.findViewById(R.id.account_webview)).getLastLoadedUrl();
    }

    /** The cookies the screen gave the WebView (the host's cookie manager keeps them under "yahoo.com") */
    private static String webCookies() {
        return CookieManager.getInstance().getCookie("yahoo.com");
    }

    @Test
    public void termsPrivacyAndSecurityPagesOpen() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "webpages", "pw");
        // A plain host activity is only there to start the screens; its shadow captures the
        // intents sent by startActivityForTerms and startActivityForPrivacy.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        AccountWebActivity.startActivityForTerms(host, yid);
        String terms = loadedUrl(shadowOf(host).getNextStartedActivity(), AccountWebActivity.class);
        AccountWebActivity.startActivityForPrivacy(host, yid);
        String privacy = loadedUrl(shadowOf(host).getNextStartedActivity(), AccountWebActivity.class);
        // The security page is started with an intent built by hand, with the reason value 3 under
        // account_web_activity_reason.
        String security = loadedUrl(new Intent(host, AccountWebActivity.class).putExtra("yid", yid)
                .putExtra("account_web_activity_reason", 3), AccountWebActivity.class);

        assertTrue(terms, terms.startsWith("https://legalredirect.yahoo.com/utos"));
        // The terms page is fetched with no cookies; the security page is fetched with the
        // WebView's cookies and must show the login, which shows that the session went across.
        assertTrue(TestAccounts.loadPage(terms, null).contains("Terms of Service"));
        assertTrue(privacy, privacy.startsWith("https://legalredirect.yahoo.com/privacy"));
        Uri page = Uri.parse(security);
        assertEquals("/account/security", page.getPath());
        // The security address carries the account's tcrumb and uses BaseWebViewActivity's handoff
        // address as its .done parameter.
        assertEquals(am.getAccountSynchronized(yid).getTcrumb(), page.getQueryParameter("tcrumb"));
        assertEquals(BaseWebViewActivity.getHandoffUrl(), page.getQueryParameter(".done"));
        assertTrue(TestAccounts.loadPage(security, webCookies()).contains("<p>webpages</p>"));
    }

    @Test
    public void addedPhoneNumberIsReportedInTheResult() throws Exception {
        String yid = TestAccounts.signIn(AccountManager.getInstance(mApp), "commchannel", "pw");
        // Type 1 shows up as type=ph in the page address and the skippable flag as skippable=1, as
        // the assertions below confirm.
        Intent intent = new Intent(mApp, CommChannelActivity.class).putExtra("yid", yid)
                .putExtra("INTENT_PARA_COMM_TYPE", 1).putExtra("INTENT_PARA_SKIPPABLE", true);
        ActivityController<CommChannelActivity> controller = Robolectric.buildActivity(CommChannelActivity.class, intent).setup();
        final WebView web = (WebView) controller.get().findViewById(R.id.account_webview);
        // This screen hands its page to the WebView with loadDataWithBaseURL, so the test waits
        // for that call and reads the address from its base URL rather than from a plain load.
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        Uri page = Uri.parse(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("edit.yahoo.com", page.getHost());
        assertEquals("ph", page.getQueryParameter("type"));
        assertEquals("1", page.getQueryParameter("skippable"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("name=\"value\""));

        // the user enters the number; the page leads on to the done address
        String done = TestAccounts.submit("https://edit.yahoo.com/progreg/commchannel", webCookies(),
                "type", "ph", "value", "+1 555 0100", ".done", page.getQueryParameter(".done"));
        // Posting the form to the server returns the done address; passing it to the WebViewClient
        // as a navigation makes the screen finish with its result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        Intent result = shadowOf(controller.get()).getResultIntent();
        // The result carries status 0 and the channel type 1 the screen was opened with, and the
        // server now holds the number for the account under ph.
        assertEquals(0, result.getIntExtra("COMM_CHANNEL_STATUS", -1));
        assertEquals(1, result.getIntExtra("COMM_CHANNEL_TYPE", -1));
        assertEquals("+1 555 0100", mServer.accounts.commChannel("commchannel", "ph"));
    }

    @Test
    public void signedOutMeanwhileTheScreenClosesWithStatusTwo() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "commchannel-out", "pw");
        ActivityController<CommChannelActivity> controller = Robolectric.buildActivity(CommChannelActivity.class,
                new Intent(mApp, CommChannelActivity.class).putExtra("yid", yid)).setup();
        // The screen is paused before the sign-out so that the account check happens on resume;
        // finding the account signed out, the screen finishes with status 2.
        controller.pause();

        am.signOut(yid, true, 1);
        controller.resume();

        assertTrue(controller.get().isFinishing());
        assertEquals(2, shadowOf(controller.get()).getResultIntent().getIntExtra("COMM_CHANNEL_STATUS", -1));
    }

    @Test
    public void withoutNetworkTheChannelScreenSaysSoAndCancels() throws Exception {
        String yid = TestAccounts.signIn(AccountManager.getInstance(mApp), "commchannel-offline", "pw");
        // Offline before setup, the screen shows the no-connection alert straight away, so no
        // polling is needed; pressing the alert's button cancels and finishes the screen.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CommChannelActivity screen = Robolectric.buildActivity(CommChannelActivity.class,
                new Intent(mApp, CommChannelActivity.class).putExtra("yid", yid)).setup().get();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.account_no_internet_connection),
                ((android.widget.TextView) alert.findViewById(R.id.account_custom_dialog_message)).getText().toString());
        alert.findViewById(R.id.account_custom_dialog_button).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
