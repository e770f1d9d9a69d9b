/*
 * Tests the add-contacts screen. The device address book is served by
 * PrestoDeviceContactsManagerTest's provider, and other users verify phone numbers on
 * StandInServer so the screen can match them. One test picks Bob, taps done, and checks that a
 * group with the bot is made on the server and stored locally. The other picks Bob and takes him
 * back, checking that he returns to the list and that only the last row hides its dotted line.
 * Rows are found by laying the RecyclerView out at a fixed size and reading each row's user ID
 * text.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.contacts.PrestoDeviceContactsManagerTest;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.ConversationHelper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrestoAddContactsActivityTest {

    /**
     * Bob verifies the number the device's address book has for him (PrestoDeviceContactsManagerTest's),
     * with the address book readable; returns Bob's yid. The user signs in after.
     */
    static String bobInTheAddressBook(StandInServer server, String user) throws Exception {
        // Bob's login is built from the user's, so each test gets its own Bob; "ann-adds" gives
        // "bob-of-ann-adds".
        String bob = withPhone(server, "bob-of-" + user, "+1 415 555 0123");
        // Registering the provider under ContactsContract.AUTHORITY routes contact queries to the
        // AddressBook class.
        Robolectric.setupContentProvider(PrestoDeviceContactsManagerTest.AddressBook.class, ContactsContract.AUTHORITY);
        // Granting READ_CONTACTS on the shadow application makes the permission check for the
        // address book pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return bob;
    }

    private static String withPhone(StandInServer server, String login, String number) throws Exception {
        // Signs in as this login first, so the registration and validation run as that user.
        // Callers sign their main user in afterwards, which makes that user the signed-in one on
        // the screen.
        String yid = TestHost.signIn(login);
        NetworkUtil.phoneNumRegistration(yid, number).toBlocking().single();
        // The validation code is read from the server for this yid and number.
        // toBlocking().single() makes each call finish before the next one starts.
        NetworkUtil.phoneNumValidationCode(yid, number, server.app.verificationCode(yid, number)).toBlocking().single();
        return yid;
    }

    /** The row of the list that shows the user. */
    static View rowOf(RecyclerView list, String yid) {
        // Every row is fetched through row(), which lays the list out again first. If no row shows
        // the yid, an AssertionError names it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (yid.equals(((TextView) row(list, i).findViewById(R.id.userIdTextView)).getText().toString())) {
                return row(list, i);
            }
        }
        throw new AssertionError(yid + " is not listed");
    }

    /** The list's row at the position, laid out as the screen shows it. */
    static View row(RecyclerView list, int position) {
        // A RecyclerView only creates child views during layout, so the list is measured and laid
        // out at 480x800 before asking for the row. A position outside the laid-out window gives
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void chosenContactsMakeAGroupWithTheBot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final StandInServer server = StandInServer.start();
        final String bob = bobInTheAddressBook(server, "ann-adds");
        final String ann = TestHost.signIn("ann-adds");
        final LiveBotListManager live = TestHost.liveBots();
        // A one-to-one conversation with the weather bot, owned by Ann, who is also its
        // participant.
        PrestoConversation chat = new PrestoConversation().initializeConversationWithBot(live.getBotById("weather"));
        chat.setUserId(ann);
        chat.addParticipant(ann);

        final PrestoAddContactsActivity add = Robolectric.buildActivity(PrestoAddContactsActivity.class,
                new Intent(app, PrestoAddContactsActivity.class).putExtra("conversation", chat)).setup().get();
        final RecyclerView contacts = (RecyclerView) add.findViewById(R.id.addContactsList);
        RecyclerView chosen = (RecyclerView) add.findViewById(R.id.addContactsParticipants);
        // Matches come in asynchronously, so the list is awaited until it has at least one row.
        TestHost.await("the matched contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.getAdapter().getItemCount() > 0;
            }
        });
        rowOf(contacts, bob).performClick();
        // Tapping a contact row moves it into the chosen list above.
        assertEquals(1, chosen.getAdapter().getItemCount());

        add.findViewById(R.id.addContactsDoneButton).performClick();
        // Done finishes the screen once the group is made, so isFinishing marks the end of that
        // work.
        TestHost.await("the group", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // The group is read from the conversation extra of the activity the screen started.
        final PrestoConversation group = shadowOf(add).getNextStartedActivity().getParcelableExtra("conversation");
        // Bob's membership on the server is polled; Ann's is then asserted once Bob's is there.
        TestHost.await("Bob in the group on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.app.members(group.getConversationId()).contains(bob);
            }
        });
        assertTrue(server.app.members(group.getConversationId()).contains(ann));
        // The local record must also hold Bob as a participant, keep the weather bot, and have Bob
        // stored as a conversation contact.
        PrestoConversation stored = ConversationHelper.getConversationByYid(app, group.getConversationId(), ann);
        assertTrue(stored.containsParticipant(bob));
        assertEquals("weather", stored.getBotParticipant());
        assertNotNull(DatabaseUtil.getConversationContact(app, bob));
    }

    @Test
    public void aContactTakenBackIsOfferedAgainAndTheLastRowAloneEndsWithoutALine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        String bob = bobInTheAddressBook(server, "ann-undoes");
        // A second user with a verified number; the list is then awaited at exactly two rows.
        withPhone(server, "zed-of-ann-undoes", "+1 415 555 0999");
        String ann = TestHost.signIn("ann-undoes");
        PrestoConversation group = new PrestoConversation();
        group.setConversationId("g-undo");
        group.setUserId(ann);
        group.addParticipant(ann);
        // A group with an ID, Ann and "carl", and no bot.
        group.addParticipant("carl");

        PrestoAddContactsActivity add = Robolectric.buildActivity(PrestoAddContactsActivity.class,
                new Intent(app, PrestoAddContactsActivity.class).putExtra("conversation", group)).setup().get();
        final RecyclerView contacts = (RecyclerView) add.findViewById(R.id.addContactsList);
        RecyclerView chosen = (RecyclerView) add.findViewById(R.id.addContactsParticipants);
        TestHost.await("the matched contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contacts.getAdapter().getItemCount() == 2;
            }
        });
        rowOf(contacts, bob).performClick();
        // Tapping Bob's row in the chosen list takes him back out.
        row(chosen, 0).performClick();
        assertEquals(0, chosen.getAdapter().getItemCount());
        assertEquals(2, contacts.getAdapter().getItemCount());
        // Bob is listed again, at position 1, the last of the two rows.
        assertEquals(bob, ((TextView) row(contacts, 1).findViewById(R.id.userIdTextView)).getText().toString());
        // The first row shows its dotted line, while the last one keeps it INVISIBLE.
        assertEquals(View.VISIBLE, row(contacts, 0).findViewById(R.id.dottedLine).getVisibility());
        assertEquals(View.INVISIBLE, row(contacts, 1).findViewById(R.id.dottedLine).getVisibility());
    }
}
