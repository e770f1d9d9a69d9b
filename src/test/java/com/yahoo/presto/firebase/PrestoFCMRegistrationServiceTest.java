/*
 * Runs PrestoFCMRegistrationService intents against a server from StandInServer. It checks which
 * tokens the server holds for a user and the acknowledgement flag in default shared preferences.
 * Registering posts the current Firebase token and later sets the flag, unregistering removes the
 * token and stores false, and a token refresh in PrestoInstanceIDListenerService registers the
 * token for the signed-in user.
 */
package com.yahoo.presto.firebase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.yahoo.presto.TestHost;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrestoFCMRegistrationServiceTest {

    private Application mApp;
    private StandInServer mServer;
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        // The token read here is the one each test expects the server to hold or drop.
        mToken = FirebaseInstanceId.getInstance().getToken();
    }

    @Test
    public void registeringSendsTheTokenAndGetsItAcknowledged() throws Exception {
        String yid = TestHost.signIn("register-me");
        register(yid);
        // The server has the token as soon as onHandleIntent returns, but the acknowledgement
        // comes later and is polled for.
        assertTrue(mServer.app.registrations(yid).contains(mToken));
        TestHost.await("the acknowledgement", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getBoolean("registration_acknowledged", false);
            }
        });
    }

    @Test
    public void unregisteringRemovesTheTokenAndTheAcknowledgement() throws Exception {
        String yid = TestHost.signIn("unregister-me");
        register(yid);
        // The flag is set by hand so the unregister step has something to change.
        prefs().edit().putBoolean("registration_acknowledged", true).commit();
        service().onHandleIntent(new Intent("com.yahoo.presto.firebase.action.UNREGISTER").putExtra("yid", yid));
        assertFalse(mServer.app.registrations(yid).contains(mToken));
        // With a default of true, a removed key would also fail this check, so the service must
        // store false.
        assertFalse(prefs().getBoolean("registration_acknowledged", true));
    }

    @Test
    public void aRefreshedTokenIsRegisteredForTheSignedInUser() throws Exception {
        final String yid = TestHost.signIn("refresh-me");
        // The registration is polled for rather than asserted at once after onTokenRefresh
        // returns.
        Robolectric.buildService(PrestoInstanceIDListenerService.class).create().get().onTokenRefresh();
        TestHost.await("the registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.app.registrations(yid).contains(mToken);
            }
        });
    }

    private void register(String yid) {
        // Each register call here passes token_refresh as true along with the user id.
        service().onHandleIntent(new Intent("com.yahoo.presto.firebase.action.REGISTER")
                .putExtra("yid", yid).putExtra("token_refresh", true));
    }

    private PrestoFCMRegistrationService service() {
        // Builds and creates a new service instance on every call.
        return Robolectric.buildService(PrestoFCMRegistrationService.class).create().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mApp);
    }
}
