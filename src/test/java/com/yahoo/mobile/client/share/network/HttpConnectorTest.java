/*
 * Each test makes a fresh HttpConnector over DefaultNetworkApi and reads replies through read,
 * which drains and closes the returned stream. The test server keeps every request per host and is
 * not cleared here, so tests look at the newest request or compare counts.
 */
package com.yahoo.mobile.client.share.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The Apache connector against the stand-in server (here its analytics endpoints): a GET and a
 * POST answered, an HTTP error status, and the no-network check.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {

    private Application mApp;
    private HttpConnector mConnector;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mConnector = new HttpConnector(mApp, new DefaultNetworkApi(mApp));
    }

    @Test
    public void getAndPostReturnTheServersReply() throws Exception {
        // Headers are passed as a flat name, value array; the query carries two parameters, s and
        // _E, which matches the reply.
        String reply = read(mConnector.doHttpGetRequest("https://geo.yahoo.com/p?s=42&_E=hc_get", new String[] {"X-Test", "get"}));
        assertEquals("Logged 2 parameters", reply);
        // Earlier tests may have left requests for this host, so the last one received is the one
        // just sent.
        StandInServer.Request get = mServer.received("geo.yahoo.com").get(mServer.received("geo.yahoo.com").size() - 1);
        assertEquals("get", get.header("X-Test"));
        assertTrue(get.header("User-Agent").startsWith("YMobile/1.0 (com.yahoo.presto/"));

        String insert = "INSERT INTO data.track2 (trackdata) VALUES ('{\"r\":[{\"t\":\"ev\"}],\"bp\":{}}')";
        // The form body is a single q field holding the URL-encoded YQL insert.
        byte[] body = ("q=" + URLEncoder.encode(insert, "UTF-8")).getBytes("UTF-8");
        reply = read(mConnector.doHttpPostRequest("https://analytics.query.yahoo.com/v1/public/yql",
                null, "application/x-www-form-urlencoded", body));
        assertEquals("{\"query\":{\"count\":1,\"results\":null}}", reply);
    }

    @Test
    public void errorStatusIsReturnedOrThrownWithTheReply() throws Exception {
        // By default an error status does not throw: the error body comes back as the stream, and
        // the code is kept for getRespCode.
        assertEquals("Missing space id", read(mConnector.doHttpGetRequest("https://geo.yahoo.com/p?_E=no_space", null)));
        assertEquals(400, mConnector.getRespCode());

        // With throwing enabled, the same 400 raises HttpConnException carrying both the code and
        // the body.
        mConnector.setThrowConnException(true);
        try {
            mConnector.doHttpGetRequest("https://geo.yahoo.com/p?_E=no_space", null);
            fail("No exception for HTTP 400");
        } catch (HttpConnException e) {
            assertEquals(400, e.getRespCode());
            assertEquals("Missing space id", e.getRespBody());
        }
    }

    @Test
    public void noNetworkFailsBeforeSending() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Counted first so that the final assertion proves no request reached the server.
        int before = mServer.received("geo.yahoo.com").size();
        try {
            mConnector.doHttpGetRequest("https://geo.yahoo.com/p?s=1", null);
            fail("No exception without a network");
        } catch (HttpConnException e) {
            // A missing network is reported as 500 with the ERR_NO_NETWORK type and the localized
            // network_unavailable_error text.
            assertEquals(500, e.getRespCode());
            assertEquals(HttpConnector.ERR_NO_NETWORK, e.getErrorType());
            assertEquals(mApp.getString(com.yahoo.mobile.client.android.libs.network.R.string.network_unavailable_error), e.getMessage());
        }
        assertEquals(before, mServer.received("geo.yahoo.com").size());
    }

    /**
     * Copies until read returns -1, closes the stream and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
