/*
 * Runs AccountNetworkUtil's walled-garden probe against the StandInServer, whose accounts side can
 * be set to redirect the probe to a portal address. probe() clears the response slot, starts the
 * check and runs the main looper until the callback delivers a TaskResponse. The server's record
 * of requests received per host shows whether a later check reached the network again.
 */
package com.yahoo.mobile.client.share.accountmanager;

import static org.junit.Assert.assertEquals;

import com.yahoo.mobile.client.share.account.TestAccounts;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The captive-portal probe against the stand-in (plain HTTP, port 80).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountNetworkUtilTest {

    private StandInServer mServer;
    private final AccountNetworkUtil.TaskResponse[] mResponse = new AccountNetworkUtil.TaskResponse[1];
    private final AccountNetworkUtil.TaskCallback mCallback = new AccountNetworkUtil.TaskCallback() {
        @Override
        public void onCompleted(AccountNetworkUtil.TaskResponse taskResponse) {
            mResponse[0] = taskResponse;
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        TestAccounts.forgetSdk();
    }

    @After
    public void tearDown() {
        // Removes the redirect so the next test's probe gets the normal answer.
        mServer.accounts.setPortal(null);
    }

    @Test
    public void probeAnswered204IsNoPortal() throws Exception {
        // No portal is set, so the probe gets the server's normal answer and is judged not walled.
        assertEquals(AccountNetworkUtil.TaskResponse.NOT_WALLED_GARDEN, probe());
    }

    @Test
    public void redirectedProbeIsAPortalAndIsNotRepeatedForFiveMinutes() throws Exception {
        mServer.accounts.setPortal("http://clients3.google.com/portal");
        assertEquals(AccountNetworkUtil.TaskResponse.WALLED_GARDEN, probe());
        // Requests received by the probe host so far, kept to compare after the second check.
        int probes = mServer.received("clients3.google.com").size();

        mServer.accounts.setPortal(null);
        // The redirect is gone, yet the answer is still walled and no new request reaches the
        // host, so the first result is reused rather than probed again.
        assertEquals(AccountNetworkUtil.TaskResponse.WALLED_GARDEN, probe());
        assertEquals(probes, mServer.received("clients3.google.com").size());
    }

    private AccountNetworkUtil.TaskResponse probe() throws Exception {
        // Reset so the await below waits for this call's answer and not one left by an earlier
        // probe.
        mResponse[0] = null;
        AccountNetworkUtil.getInstance().checkForWalledGarden(mCallback);
        TestAccounts.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResponse[0] != null;
            }
        });
        return mResponse[0];
    }
}
