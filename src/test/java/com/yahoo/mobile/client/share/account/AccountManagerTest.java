/*
 * Exercises the account manager singleton under Robolectric against a local test server that
 * answers the sign-in and push calls. setUp gets the application, starts the server and calls
 * TestAccounts.forgetSdk before any test calls AccountManager.getInstance. Most tests then sign an
 * account in through TestAccounts.signIn, act on it, and check two things: the manager's local
 * state (active account, login and enabled flags, counts) and what the server recorded.
 * Asynchronous outcomes are waited for by polling a condition with TestAccounts.await or
 * AgentHost.runUntil. Anonymous listeners pass their results out through one-element arrays or an
 * AtomicInteger. Three private helpers read the server's recorded requests or push subscriptions,
 * or send a raw HTTP GET.
 */
package com.yahoo.mobile.client.share.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.yahoo.mobile.client.share.accountmanager.AccountUtils;
import com.yahoo.mobile.client.share.accountmanager.Constants;
import com.yahoo.mobile.client.share.util.Util;
import com.yahoo.platform.mobile.push.AgentHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The account manager against the sign-in stand-in: start, account queries, cookies, cookie
 * refresh, sign-out and the account-set callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /**
     * Used only by the sign-out test: before sign-out it builds the account's cookie header for
     * this URL, and afterwards a raw GET with those cookies must get 401.
     */
    private static final String PROFILE = "https://ws.progrss.yahoo.com/progrss/v1/user/me/profile?format=json";

    private Application mApp;
    /**
     * Set by StandInServer.start() in setUp; tests use its accounts controls (expire, revoke) and
     * read its recorded requests and push subscriptions.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @Test
    public void initMakesTheDeviceSaltAndStartsLoggedOut() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);

        // A second getInstance must return the very same object, not an equal copy.
        assertTrue(am == AccountManager.getInstance(mApp));
        assertEquals("presto", am.getAppSrc());
        assertEquals("7.2.1", am.getSrcVer());
        // Nothing is signed in yet, so there is no active account.
        assertNull(am.getCurrentActiveAccount());
        // no other app answered the salt request: the SDK made one and the receiver kept it
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the app's shared preferences until v2_salt is non-empty; await repeats
                // this check because the salt is stored only after asynchronous work.
                return !Util.isEmpty(mApp.getSharedPreferences(Util.getSharedPrefsId(mApp), Context.MODE_PRIVATE)
                        .getString("v2_salt", null));
            }
        });
    }

    @Test
    public void firstLaunchWipesStoredCookiesButKeepsTheToken() throws Exception {
        Constants.init(mApp);
        android.accounts.AccountManager system = android.accounts.AccountManager.get(mApp);
        android.accounts.Account account = new android.accounts.Account("restored", Constants.ACCOUNT_TYPE(mApp));
        // Seeds a system account with a stored Y cookie and a v2_t token before the SDK starts, as
        // a restore would leave it.
        system.addAccountExplicitly(account, null, null);
        system.setUserData(account, Constants.KEY_Y_COOKIE, "Y=v=1&n=old; path=/; domain=.yahoo.com");
        system.setUserData(account, "v2_t", "old-token");

        // Starting the SDK is the step under test: afterwards the cookie user data must be gone
        // while the token is untouched.
        AccountManager.getInstance(mApp);

        assertNull(system.getUserData(account, Constants.KEY_Y_COOKIE));
        assertEquals("old-token", system.getUserData(account, "v2_t"));
    }

    @Test
    public void zeroTapSignsInTheOnlyAccountWithItsToken() throws Exception {
        String yid = TestAccounts.signIn(AccountManager.getInstance(mApp), "zerotap", "pw");
        // a reinstall: the app's preferences are gone, the system account and its token stay
        mApp.getSharedPreferences(Util.getSharedPrefsId(mApp), Context.MODE_PRIVATE).edit().clear().commit();
        // Both preference files are cleared, the app's and the account utilities', and forgetSdk
        // follows, so the next getInstance starts with only the system account and its token.
        mApp.getSharedPreferences(AccountUtils.getSharedPrefsId(), Context.MODE_PRIVATE).edit().clear().commit();
        TestAccounts.forgetSdk();
        AccountManager am = AccountManager.getInstance(mApp);
        // Before signIn the account is known but not logged in.
        assertFalse(am.getAccountSynchronized(yid).isLoggedIn());
        // Holds whichever listener callback fired, as a tagged string; await below polls it for
        // non-null.
        final String[] result = new String[1];

        // With one account that still holds a token, the expected path is onAutoLoginSuccess
        // rather than the interactive onLoginSuccess.
        am.signIn(Robolectric.buildActivity(Activity.class).setup().get(), null, null, new IAccountLoginListener() {
            @Override
            public void onLoginSuccess(String loggedIn) {
                result[0] = "success " + loggedIn;
            }

            @Override
            public void onAutoLoginSuccess(String loggedIn) {
                result[0] = "auto " + loggedIn;
            }

            @Override
            public void onLoginFailure(int errorCode, String errorMessage) {
                result[0] = "failure " + errorCode;
            }
        });
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });

        assertEquals("auto zerotap", result[0]);
        assertTrue(am.getAccountSynchronized(yid).isLoggedIn());
        assertEquals(yid, am.getCurrentActiveAccount());
    }

    @Test
    public void accountQueriesAnswerFromTheSignedInAccounts() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        assertEquals("query-one", TestAccounts.signIn(am, "query-one", "pw"));
        assertEquals("query-two", TestAccounts.signIn(am, "query-two", "pw"));

        assertEquals(2, am.getAccountCount());
        assertTrue(am.getAllAccountsName().contains("query-one"));
        assertTrue(am.getAllAccountsName().contains("query-two"));
        // The most recent sign-in becomes the active account.
        assertEquals("query-two", am.getCurrentActiveAccount());
        assertNotNull(am.getFirstAccountUserName());
        am.setCurrentActiveAccount("query-one");
        assertEquals("query-one", am.getCurrentActiveAccount());
        ((AccountManager.Account) am.getAccountSynchronized("query-two")).toggleEnabled();
        // Disabling query-two through toggleEnabled removes it from getAllEnabledAccounts, while
        // getAllAccounts still counts both.
        assertEquals(1, am.getAllEnabledAccounts().size());
        assertEquals(2, am.getAllAccounts().size());
    }

    @Test
    public void cookiesAndCrumbsReachTheCookieManagerAndHeaders() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        IAccount account = am.getAccountSynchronized(TestAccounts.signIn(am, "cookies", "pw"));

        // Writes the account's cookies into the WebView CookieManager; reading them back for the
        // service domain must show the Y, T and F cookies.
        account.setCookiesInCookieManager(CookieManager.getInstance());
        String webCookies = CookieManager.getInstance().getCookie("yahoo.com");
        assertTrue(webCookies, webCookies.contains("Y=v=1&n="));
        assertTrue(webCookies, webCookies.contains("T=z="));
        assertTrue(webCookies, webCookies.contains("F="));
        // The header built for a login API URI must carry both the Y and the T cookie.
        String header = account.buildCookiesHeader(Uri.parse("https://api.login.yahoo.com/api/v1/x"));
        assertTrue(header, header.contains("Y=v=1&n=") && header.contains("T=z="));
        assertFalse(Util.isEmpty(account.getCrumb()));
        assertFalse(Util.isEmpty(account.getTcrumb()));
    }

    @Test
    public void refreshGetsNewCookiesWithTheToken() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        AccountManager.Account account = (AccountManager.Account) am.getAccountSynchronized(
                TestAccounts.signIn(am, "refresh", "pw"));
        String oldCookie = account.getYCookie();
        // Expiring the account's server sessions makes the current cookies stale, so
        // refreshCookies has to get new ones.
        mServer.accounts.expireSessions("refresh");

        // This synchronous refreshCookies reports success as true.
        assertTrue(account.refreshCookies());

        // Fetched again from the manager so the checks see the stored state, not just the held
        // object.
        AccountManager.Account refreshed = (AccountManager.Account) am.getAccountSynchronized("refresh");
        assertNotEquals(oldCookie, refreshed.getYCookie());
        assertTrue(refreshed.isLoggedIn());
        // The body of the latest credentials request must hold the account's token as a JSON
        // field.
        assertTrue(lastCredentialsRequest().contains("\"token\":\"" + refreshed.getToken() + "\""));
    }

    @Test
    public void revokedTokenDisablesAndSignsOutTheAccount() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        IAccount account = am.getAccountSynchronized(TestAccounts.signIn(am, "revoked", "pw"));
        // With the tokens revoked, the asynchronous refresh below cannot succeed.
        mServer.accounts.revokeTokens("revoked");
        // -1 means no callback yet; onSuccess writes 0 and onFailure its code, so await stops on
        // either.
        final int[] failure = {-1};

        account.refreshCookies(new IAccountCookieExpiredListener() {
            @Override
            public void onSuccess(String accountName) {
                failure[0] = 0;
            }

            @Override
            public void onFailure(int errorCode, String accountName) {
                failure[0] = errorCode;
            }
        });
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failure[0] != -1;
            }
        });

        // The failure code must be 200, and the account then ends disabled, logged out and no
        // longer active.
        assertEquals(200, failure[0]);
        IAccount after = am.getAccountSynchronized("revoked");
        assertFalse(after.isEnabled());
        assertFalse(after.isLoggedIn());
        assertNull(am.getCurrentActiveAccount());
    }

    @Test
    public void signOutEndsTheSessionAndTheLocalLogin() throws Exception {
        final AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "signout", "pw");
        // The crumb and cookie header are captured before sign-out, because afterwards they are
        // needed to check the sign-out request and to show the old cookies are refused.
        String crumb = am.getAccountSynchronized(yid).getCrumb();
        String cookies = am.getAccountSynchronized(yid).buildCookiesHeader(Uri.parse(PROFILE));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] done = {false};

        // The handler runs the sign-out; its onComplete sets done, which await polls.
        AccountLogoutTaskHandler handler = new AccountLogoutTaskHandler(activity, am, 1);
        handler.setListener(new AccountLogoutTaskHandler.OnTaskCompleteListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        handler.executeTask(yid, false);
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });

        // The last request recorded for the login API host must be the sign-out call, with the
        // crumb in its query and signOutFromApp true in its JSON body.
        List<StandInServer.Request> api = mServer.received("api.login.yahoo.com");
        StandInServer.Request signOut = api.get(api.size() - 1);
        assertEquals("/api/v1/users/me/signout", signOut.path);
        assertTrue(signOut.query.contains("crumb=" + crumb));
        assertTrue(new String(signOut.body, "UTF-8").contains("\"signOutFromApp\":true"));
        assertEquals(401, status(PROFILE, cookies));
        assertFalse(am.getAccountSynchronized(yid).isLoggedIn());
        assertNull(am.getCurrentActiveAccount());
        // This sign-out keeps the account on the device, so the count stays 1.
        assertEquals(1, am.getAccountCount());
        Intent last = null;
        // Keeps the last broadcast with the signed-out action; its signOutReason extra must be 1,
        // and it reads -1 if that extra is absent.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.yahoo.android.account.signed.out".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals(1, last.getIntExtra("signOutReason", -1));
    }

    @Test
    public void signOutUnsubscribesTheAccountFromPush() throws Exception {
        AgentHost.reset();
        AgentHost host = new AgentHost();
        // the earlier tests' devices keep theirs
        final List<Map<String, String>> others = mServer.onePush.subscriptions();
        AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "pushout", "pw");
        // AgentHost.runUntil drives the host until the condition holds: first until a
        // membership/auth subscription appears.
        host.runUntil("the account's push subscription", new AgentHost.Condition() {
            @Override
            public boolean met() {
                return membershipSubscription(others) != null;
            }
        });

        // The sign-out under test; the next wait ends only once that subscription is gone from the
        // server.
        am.signOut(yid, true, 1);

        host.runUntil("the unsubscription", new AgentHost.Condition() {
            @Override
            public boolean met() {
                return membershipSubscription(others) == null;
            }
        });
    }

    @Test
    public void signOutFromDeviceRemovesTheAccount() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        String yid = TestAccounts.signIn(am, "remove", "pw");

        // Unlike signOut, signoutFromDevice must remove the account outright, leaving a count of 0
        // and no active account.
        am.signoutFromDevice(yid);

        assertEquals(0, am.getAccountCount());
        assertNull(am.getCurrentActiveAccount());
    }

    @Test
    public void callbacksHearLoginAndToggleUntilUnregistered() throws Exception {
        AccountManager am = AccountManager.getInstance(mApp);
        final AtomicInteger events = new AtomicInteger();
        Callback callback = new Callback() {
            @Override
            protected void onCallback(int eventId) {
                // Every event delivered to this callback must carry id 0.
                assertEquals(0, eventId);
                events.incrementAndGet();
            }
        };
        am.registerCallback(callback);

        String yid = TestAccounts.signIn(am, "callbacks", "pw");
        // Sign-in fires at least one event but no exact number, so the count is recorded as
        // afterLogin.
        assertTrue(events.get() > 0);
        int afterLogin = events.get();
        ((AccountManager.Account) am.getAccountSynchronized(yid)).toggleEnabled();
        // A toggle fires exactly one event while the callback is registered; after
        // unregisterCallback a second toggle leaves the count unchanged.
        assertEquals(afterLogin + 1, events.get());
        am.unregisterCallback(callback);
        ((AccountManager.Account) am.getAccountSynchronized(yid)).toggleEnabled();
        assertEquals(afterLogin + 1, events.get());
    }

    /** This device's account push subscription, none of the others */
    private Map<String, String> membershipSubscription(List<Map<String, String>> others) {
        // Returns the first subscription that is not in the snapshot and has producer_id
        // membership and topic auth, or null when there is none, which is what the unsubscription
        // wait looks for.
        for (Map<String, String> subscription : mServer.onePush.subscriptions()) {
            if (!others.contains(subscription) && "membership".equals(subscription.get("producer_id"))
                    && "auth".equals(subscription.get("topic"))) {
                return subscription;
            }
        }
        return null;
    }

    /** The status of a GET with these cookies */
    private static int status(String url, String cookies) throws Exception {
        // openConnection defaults to GET; getResponseCode sends the request with the given Cookie
        // header and returns only the status.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookies);
        return connection.getResponseCode();
    }

    /** The body of the last credentials request sent to the login host */
    private String lastCredentialsRequest() throws Exception {
        List<StandInServer.Request> requests = mServer.received("login.yahoo.com");
        // Walks backwards so the newest credentials request wins; its body is decoded as UTF-8,
        // and null comes back if none was sent.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if ("/auth/2.0/credentials".equals(requests.get(i).path)) {
                return new String(requests.get(i).body, "UTF-8");
            }
        }
        return null;
    }
}
