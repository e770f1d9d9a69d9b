/*
 * Checks that PrestoAddContactsActivity opens for a group conversation. setUp starts
 * StandInServer, signs a user in and waits for the live bot list. The test then builds the
 * activity with a two-member group in its intent and looks for the list view and a permission
 * request.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.data.PrestoConversation;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The screens this issue adds open (their own jobs are the screens' issues).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application mApp;
    private StandInServer mServer;
    private String mYid;
    private LiveBotListManager mLive;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        mYid = TestHost.signIn("screens");
        // Waits until the live bot list is ready, so the screen starts with it loaded.
        mLive = TestHost.liveBots();
    }

    @Test
    public void addingPeopleOpensForAGroup() {
        PrestoConversation group = new PrestoConversation();
        group.setConversationId("g-add");
        group.setUserId(mYid);
        // The group holds the signed-in user and one other participant.
        group.addParticipant(mYid);
        group.addParticipant("bob");
        PrestoAddContactsActivity add = Robolectric.buildActivity(PrestoAddContactsActivity.class,
                new Intent(mApp, PrestoAddContactsActivity.class).putExtra("conversation", group)).setup().get();
        assertNotNull(add.findViewById(R.id.addContactsList));
        // Setting up the activity must have requested a permission with request code 1.
        assertEquals(1, shadowOf(add).getLastRequestedPermission().requestCode);
    }
}
