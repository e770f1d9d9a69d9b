/*
 * Drives PrestoGroupSettingsActivity under Robolectric against a StandInServer started fresh
 * before each test, checking renaming, adding a member, a refused contacts permission and leaving.
 * Each test signs a user in through TestHost. group() then creates a weather-bot conversation on
 * the server, adds the user and "carl" as participants and stores it locally, and the settings
 * screen is built with it as the "conversation" extra. Robolectric records started activities
 * instead of running them, so the tests build each next screen from the recorded intent and feed
 * results back by hand, in the order the platform would.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.bot.MessageFilter;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.SHA256IDGenerator;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrestoGroupSettingsActivityTest {

    private Application mApp;
    /**
     * Started fresh for every test in setUp; the tests read its app state to confirm that
     * membership changes reached the server.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
    }

    /** The user's group with the weather bot and Carl, on the server and stored. */
    private PrestoConversation group(String yid) throws Exception {
        final LiveBotListManager live = TestHost.liveBots();
        PrestoConversation group = new PrestoConversation().initializeConversationWithBot(live.getBotById("weather"));
        group.setUserId(yid);
        // toBlocking().single() waits for the creation call's one emitted id, so the conversation
        // has its server id before participants are added and before it is stored.
        group.setConversationId(NetworkUtil.createConversation(group, mApp).toBlocking().single());
        group.addParticipant(yid);
        group.addParticipant("carl");
        // Stored locally so the screens and ConversationHelper lookups can find it by conversation
        // id and user.
        DatabaseUtil.silentAddConversation(mApp, group);
        return group;
    }

    private PrestoGroupSettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(PrestoGroupSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void theGroupNameIsKeptWhenTheKeyboardCloses() throws Exception {
        String yid = TestHost.signIn("renamer");
        PrestoConversation group = group(yid);
        PrestoGroupSettingsActivity settings = settings(new Intent(mApp, PrestoGroupSettingsActivity.class)
                .putExtra("conversation", group));
        EditText name = (EditText) settings.findViewById(R.id.groupNameEditText);
        name.setText("Weekend plans");
        // A back key seen before the input method closes is how a dismissed keyboard reaches the
        // field. The rename must be saved at that point with no button pressed, and the assertion
        // reads the stored conversation, not the field.
        name.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Weekend plans", ConversationHelper.getConversationByYid(mApp, group.getConversationId(), yid).getTitle());
    }

    @Test
    public void anAddedMemberJoinsTheGroupAndShowsInIt() throws Exception {
        // The returned id is what the server's member list must later contain once the user picks
        // the first matched contact.
        final String bob = PrestoAddContactsActivityTest.bobInTheAddressBook(mServer, "ann-grows");
        String yid = TestHost.signIn("ann-grows");
        // With contacts denied, tapping add member has to ask for the permission before it can
        // open the picker.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_CONTACTS);
        final PrestoConversation group = group(yid);
        PrestoGroupSettingsActivity settings = settings(new Intent(mApp, PrestoGroupSettingsActivity.class)
                .putExtra("conversation", group));
        RecyclerView members = (RecyclerView) settings.findViewById(R.id.groupSettingsRecyclerView);
        // The members list starts with no rows even though the stored group names the user and
        // carl; only the picker's result later gives it a row.
        assertEquals(0, members.getAdapter().getItemCount());

        settings.findViewById(R.id.addMemberLayout).performClick();
        // Request code 1 is the one the screen uses for the contacts permission, so the grant
        // below is replayed with the same code.
        assertEquals(1, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PrestoAddContactsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The default of true in this lookup makes the assertion fail if the picker is started
        // without load_participants set to false.
        assertFalse(started.intent.getBooleanExtra("load_participants", true));

        final PrestoAddContactsActivity add = Robolectric.buildActivity(PrestoAddContactsActivity.class, started.intent)
                .setup().get();
        final RecyclerView contacts = (RecyclerView) add.findViewById(R.id.addContactsList);
        // The address book is matched asynchronously, so the first row is only clicked once the
        // adapter has one.
        TestHost.await("the matched contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.getAdapter().getItemCount() > 0;
            }
        });
        PrestoAddContactsActivityTest.row(contacts, 0).performClick();
        add.findViewById(R.id.addContactsDoneButton).performClick();
        // Done finishes the picker at once, but Bob's membership on the server shows up only
        // later, hence the wait that follows.
        assertTrue(add.isFinishing());
        TestHost.await("Bob in the group on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.app.members(group.getConversationId()).contains(bob);
            }
        });

        // Robolectric does not pass the picker's result back on its own, so its result code and
        // intent are handed to the settings screen, which must then list exactly one member.
        shadowOf(settings).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        assertEquals(1, members.getAdapter().getItemCount());
    }

    @Test
    public void aRefusedContactsPermissionKeepsAddingMembersOff() throws Exception {
        String yid = TestHost.signIn("refuser");
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_CONTACTS);
        PrestoGroupSettingsActivity settings = settings(new Intent(mApp, PrestoGroupSettingsActivity.class)
                .putExtra("conversation", group(yid)));
        settings.findViewById(R.id.addMemberLayout).performClick();
        // The denial is replayed with request code 1; the second tap after it must not open the
        // picker and must instead show the contact_disabled_message toast.
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        settings.findViewById(R.id.addMemberLayout).performClick();
        ShadowActivity.IntentForResult started;
        // getNextStartedActivityForResult removes each intent it returns, so this loop checks
        // every screen started for a result until none is left; none of them may be the contact
        // picker.
        while ((started = shadowOf(settings).getNextStartedActivityForResult()) != null) {
            assertFalse(String.valueOf(started.intent.getComponent()).endsWith(PrestoAddContactsActivity.class.getName()));
        }
        assertEquals(settings.getString(R.string.contact_disabled_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheGroupEndsItsConversationScreen() throws Exception {
        final String yid = TestHost.signIn("leaver");
        final PrestoConversation group = group(yid);
        ActivityController<PrestoConversationActivity> screen = Robolectric.buildActivity(PrestoConversationActivity.class,
                new Intent(mApp, PrestoConversationActivity.class).putExtra("conversation", group)).setup();
        PrestoConversationActivity chat = screen.get();
        // Settings are opened from the conversation screen's own button, so the result can later
        // be delivered against the same started intent.
        chat.findViewById(R.id.groupSettingsButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        // Pausing and stopping the conversation screen puts it in the state it would be in while
        // settings are on top.
        screen.pause().stop();

        PrestoGroupSettingsActivity settings = settings(started.intent);
        settings.findViewById(R.id.leaveGroupLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the leave posts work to the main looper; idling runs it before the finishing,
        // the result code and the removed local conversation are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertNull(ConversationHelper.getConversationByYid(mApp, group.getConversationId(), yid));
        // The server side of the leave lands later, so the user's absence from the member list is
        // awaited rather than asserted.
        TestHost.await("the user gone from the group on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mServer.app.members(group.getConversationId()).contains(yid);
            }
        });

        // a bot message the app stored while the leave was under way
        for (PrestoMessage late : MessageFilter.parseMessage("[{\"type\":\"text\",\"text\":\"Still there?\",\"msg_id\":\"late\"}]",
                "b1", "2017-03-14T21:26:00.000Z", group.getBotParticipant(), group)) {
            // Each parsed message is written as if it had arrived after the leave, so the resumed
            // screen finds new content for a conversation that is no longer stored.
            DatabaseUtil.addConversationMessages(mApp, late, SHA256IDGenerator.getInstance());
        }
        // back on the conversation screen: restarted, given the result, resumed, laid out
        screen.restart();
        // The result goes in after restart and before resume, the point in the lifecycle at which
        // the platform delivers results.
        shadowOf(chat).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        screen.resume();
        // Twenty rounds of 50 ms advance the main looper's clock by one second and let about one
        // second of real time pass for background threads; by then the conversation screen must
        // have finished itself.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(chat.isFinishing());
    }
}
