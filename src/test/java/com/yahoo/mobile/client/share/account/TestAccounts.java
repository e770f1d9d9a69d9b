package com.yahoo.mobile.client.share.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.yahoo.mobile.client.share.accountmanager.AccountNetworkUtil;
import com.yahoo.mobile.client.share.accountmanager.AccountVolleyAPI;
import com.yahoo.mobile.client.share.accountmanager.TelemetrySession;
import com.yahoo.mobile.client.share.activity.BaseWebViewActivity;
import com.yahoo.mobile.client.share.activity.SSOActivity;
import com.yahoo.mobile.client.share.activity.SignInWebActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the account tests share: a fresh SDK per test (its singletons forgotten, as in a new
 * process), waiting on the main looper, and the user's part of a web sign-in (the WebView loads
 * nothing here, so the sign-in form is posted as the page would and the address it leads to is
 * handed to the WebView client).
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    /** Forgets the SDK's process-wide objects made by an earlier test (stopping its request queue). */
    public static void forgetSdk() throws Exception {
        // The old instance's request queue is stopped before the reference is cleared, since it
        // can no longer be reached afterwards.
        Field volley = AccountVolleyAPI.class.getDeclaredField("sInstance");
        volley.setAccessible(true);
        // The first test in a process has no instance yet.
        if (volley.get(null) != null) {
            ((AccountVolleyAPI) volley.get(null)).getRequestQueue().stop();
        }
        forget(AccountManager.class, "sInstance");
        forget(TelemetrySession.class, "sInstance");
        forget(AccountVolleyAPI.class, "sInstance");
        forget(AccountNetworkUtil.class, "sInstance");
    }

    /**
     * Only for static fields: set with a null receiver fails on an instance field.
     */
    private static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Deadline is 10000 ms from now; the condition is checked before each idle, so one that
        // already holds returns without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // A timeout fails the test rather than returning.
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background network threads time to deliver their results before the next idle.
            Thread.sleep(10);
        }
    }

    /**
     * The browser's part of a sign-in: posts the user name and password to the login page and
     * returns where it leads (the handoff address with an SLCC), or null when it was refused.
     */
    public static String postSignInForm(String login, String password) throws Exception {
        return postForm("/", login, password);
    }

    /** Posts the user name and password to the login page at the path (sign-in "/" or sign-up). */
    public static String postForm(String path, String login, String password) throws Exception {
        // ".done" carries the handoff address, so an accepted login redirects there.
        return submit("https://login.yahoo.com" + path, null, "username", login, "passwd", password,
                ".done", BaseWebViewActivity.getHandoffUrl());
    }

    /**
     * The browser's part of a web page's form: posts the fields (name, value, ...) with the cookies
     * and returns where the page leads, or null when it did not lead on.
     */
    public static String submit(String url, String cookies, String... fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The 302 and its Location header are the result, so the redirect must not be followed.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
        StringBuilder form = new StringBuilder();
        // Fields are name/value pairs, and an odd count throws on the last name. Example:
        // ("username", "a b", "passwd", "p&w") gives "username=a+b&passwd=p%26w".
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        int status = connection.getResponseCode();
        // The body is closed unread; the error stream can be null, hence the check.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in != null) {
            in.close();
        }
        // Only 302 counts as leading on; every other status, including other redirects, gives
        // null.
        return status == 302 ? connection.getHeaderField("Location") : null;
    }

    /** The browser's part of a web screen: loads the page with the cookies, or null when refused */
    public static String loadPage(String url, String cookies) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Cookie", cookies);
        if (connection.getResponseCode() != 200) {
            return null;
        }
        // The "\\A" delimiter makes next() return the whole stream as one token; an empty body
        // gives "".
        java.util.Scanner page = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        try {
            return page.hasNext() ? page.next() : "";
        } finally {
            page.close();
        }
    }

    /**
     * Opens the web sign-in screen from the intent the SDK started, waits for its page and hands
     * the WebView client the address the page leads to.
     */
    public static ActivityController<SignInWebActivity> completeWebSignIn(Intent started, String handoff)
            throws Exception {
        return completeWebPage(SignInWebActivity.class, started, handoff);
    }

    /** Opens the web screen from the intent, waits for its page and hands over the address. */
    public static <T extends BaseWebViewActivity> ActivityController<T> completeWebPage(Class<T> screen,
            Intent started, String handoff) throws Exception {
        assertNotNull("No web screen started", started);
        final ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        final WebView web = (WebView) controller.get().findViewById(
                com.yahoo.mobile.client.android.libs.account.R.id.account_webview);
        // The handoff is only given once the screen has loaded its page data, as a user's
        // navigation would follow the page.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        // The WebView loads nothing here, so the address is delivered straight to its client.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, handoff);
        return controller;
    }

    /**
     * Signs the user in through the SDK's sign-in (the web page, through the account chooser when
     * there are accounts already) and returns the yid, or "failure" and the code.
     */
    public static String signIn(final AccountManager accountManager, String login, String password) throws Exception {
        // A fresh host per sign-in, so getNextStartedActivity sees only the intent this sign-in
        // started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] result = new String[1];
        accountManager.signIn(host, null, null, new IAccountLoginListener() {
            @Override
            public void onLoginSuccess(String yid) {
                result[0] = yid;
            }

            @Override
            public void onAutoLoginSuccess(String yid) {
                result[0] = yid;
            }

            @Override
            public void onLoginFailure(int errorCode, String errorMessage) {
                result[0] = "failure " + errorCode;
            }
        });
        Intent started = shadowOf(host).getNextStartedActivity();
        if (SSOActivity.class.getName().equals(started.getComponent().getClassName())) {
            // accounts exist: the chooser's last row adds one through the web sign-in
            SSOActivity chooser = Robolectric.buildActivity(SSOActivity.class, started).setup().get();
            ListView list = (ListView) chooser.findViewById(com.yahoo.mobile.client.android.libs.account.R.id.account_list);
            // The chooser's last row adds an account; the clicked view may be null.
            list.performItemClick(null, list.getCount() - 1, 0);
            started = shadowOf(chooser).getNextStartedActivity();
        }
        // The form is posted first; a refused login passes a null handoff.
        completeWebSignIn(started, postSignInForm(login, password));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // Either the yid or "failure " followed by the error code.
        return result[0];
    }
}
