/*
 * Tests the check that PrestoSettingsActivity, as a logged-in screen, makes when it is set up.
 * With no account it starts PrestoSignInActivity and finishes. With an account it registers the
 * device's push token for that user on the server. The second test signs a different user in while
 * the last active user still names the first, so the check has to move the token from one user to
 * the other and record the new user as last active.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.yahoo.presto.utils.AccountUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The guard every logged-in screen resumes through.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestoLoggedInActivityTest {

    @Test
    public void withoutAnAccountTheScreenGivesWayToSignIn() {
        // There is no TestHost.signIn call here, so the fresh Robolectric environment has no
        // account when the screen is set up.
        PrestoSettingsActivity screen = Robolectric.buildActivity(PrestoSettingsActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrestoSignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherUserIsRegisteredForPushInsteadOfTheLastOne() throws Exception {
        // the last user's token is dropped, though the deregistration goes with the new user's cookies
        final Application app = RuntimeEnvironment.getApplication();
        final StandInServer server = StandInServer.start();
        // The same Firebase token is expected under both users; only the user it is registered to
        // changes.
        final String token = FirebaseInstanceId.getInstance().getToken();
        final String before = TestHost.signIn("guard-before");
        Robolectric.buildActivity(PrestoSettingsActivity.class).setup();
        TestHost.await("the first user's registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.app.registrations(before).contains(token);
            }
        });
        final String now = TestHost.signIn("guard-now");
        // Marking the first user as last active after the second has signed in makes the next
        // screen see a change of user.
        AccountUtils.setLastActiveUserYID(app, before);

        Robolectric.buildActivity(PrestoSettingsActivity.class).setup();
        TestHost.await("the new user's registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both halves must hold together; the new registration alone would pass even if
                // the old one were never dropped.
                return server.app.registrations(now).contains(token) && !server.app.registrations(before).contains(token);
            }
        });
        assertEquals(now, AccountUtils.getLastActiveUserYID(app));
    }
}
