/*
 * onCreate fills two lists, a horizontal row of chosen people and a vertical list of contacts, and
 * gives both adapters this activity as their callback, so taps come back to onContactAdded and
 * onContactRemoved, which move a contact between the two lists. mChosen holds only the people
 * picked here, while the row may also show members loaded from the conversation. Contacts load
 * only after READ_CONTACTS is granted, either straight from onCreate or later through
 * onRequestPermissionsResult. Done either just finishes, adds people to the given conversation, or
 * first gets a new conversation ID from the server and then adds them.
 */
package com.yahoo.presto;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.yahoo.presto.adapters.PrestoContactsAdapter;
import com.yahoo.presto.adapters.PrestoGroupParticipantAdapter;
import com.yahoo.presto.bot.BotListManager;
import com.yahoo.presto.contacts.PrestoDeviceContactsManager;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.interfaces.PrestoGroupParticipantInterface;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.permission.PermissionManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Picks people to chat with: the device contacts the app server knows are listed, tapping one
 * moves it to the chosen row (and back). "Done" adds them to the conversation (extra
 * "conversation"): a group gets the new members and this screen returns result 21; a one-on-one
 * bot chat becomes a new group with the bot, which opens. Extra "load_participants" (default true)
 * shows the conversation's members among the chosen.
 */
public class PrestoAddContactsActivity extends PrestoLoggedInActivity implements PrestoGroupParticipantInterface {

    private static final String TAG = PrestoAddContactsActivity.class.getSimpleName();

    /**
     * Null when the intent has no "conversation" extra; then every found contact is offered and
     * Done only closes the screen.
     */
    private PrestoConversation mConversation;
    private PrestoContactsAdapter mContactsAdapter;
    private PrestoGroupParticipantAdapter mParticipantAdapter;
    /**
     * Never holds the same contact twice, and never holds members loaded in onCreate, so only
     * people picked here are sent to the server.
     */
    private final List<PrestoContact> mChosen = new ArrayList<PrestoContact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presto_add_contacts);
        mConversation = getIntent().getParcelableExtra("conversation");

        mParticipantAdapter = new PrestoGroupParticipantAdapter(this, this);
        LinearLayoutManager participantsLayout = new LinearLayoutManager(this);
        participantsLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        RecyclerView participants = (RecyclerView) findViewById(R.id.addContactsParticipants);
        participants.setLayoutManager(participantsLayout);
        participants.setAdapter(mParticipantAdapter);

        mContactsAdapter = new PrestoContactsAdapter(this, this);
        RecyclerView contacts = (RecyclerView) findViewById(R.id.addContactsList);
        contacts.setLayoutManager(new LinearLayoutManager(this));
        contacts.setAdapter(mContactsAdapter);

        // A participant with no stored contact row is skipped, so the row can show fewer people
        // than the conversation has.
        if (mConversation != null && getIntent().getBooleanExtra("load_participants", true)) {
            for (String userId : mConversation.getParticipants()) {
                PrestoContact member = DatabaseUtil.getConversationContact(this, userId);
                if (member != null) {
                    mParticipantAdapter.addContact(member);
                }
            }
        }

        Button done = (Button) findViewById(R.id.addContactsDoneButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChosenContacts();
            }
        });

        // When this returns false, contacts load only through onRequestPermissionsResult, which
        // checks for the same request code 1.
        if (PermissionManager.checkIfGrantedAndTakeAction(this, Manifest.permission.READ_CONTACTS, 1)) {
            loadContacts();
        }
        I13nUtils.logScreen(this, I13nUtils.YI13N_ADD_CONTACTS_TO_GROUP_CONVERSATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is empty when the request is interrupted, and then nothing happens; only
        // the first result is read.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The user's answer is recorded whether it was yes or no.
            AccountUtils.setContactStatus(granted, this);
            if (granted) {
                loadContacts();
            } else {
                Toast.makeText(this, R.string.contact_disabled_warning, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadContacts() {
        final PrestoDeviceContactsManager manager = DependencyInjectionService.getInstance(PrestoDeviceContactsManager.class);
        // The load runs on a new thread and the callbacks run on the main thread, so the adapter
        // is only touched from the UI thread; onNext's value is ignored and the list is read from
        // the manager once loading completes.
        manager.loadGroupContacts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        // A copy, so the filtering below never changes the manager's own list.
                        List<PrestoContact> found = new ArrayList<PrestoContact>(manager.getContacts());
                        List<String> members = mConversation == null ? new ArrayList<String>() : mConversation.getParticipants();
                        List<PrestoContact> offered = new ArrayList<PrestoContact>();
                        for (PrestoContact contact : found) {
                            // People already in the conversation are left out by user ID, even
                            // when load_participants is false: with members [a, b] and found
                            // contacts a and c, only c is offered.
                            if (!members.contains(contact.getUserId())) {
                                offered.add(contact);
                            }
                        }
                        mContactsAdapter.setContactList(offered);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list keeps whatever it showed before.
                        Log.e(TAG, "Contacts not loaded: " + e.getMessage());
                        Toast.makeText(PrestoAddContactsActivity.this, R.string.err_cant_reach, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }
                });
    }

    @Override
    public void onContactAdded(PrestoContact contact) {
        // Guards only mChosen against duplicates; both adapters are updated on every call.
        if (!mChosen.contains(contact)) {
            mChosen.add(contact);
        }
        mParticipantAdapter.addContact(contact);
        mContactsAdapter.removeContact(contact);
    }

    @Override
    public void onContactRemoved(PrestoContact contact) {
        // Only the people chosen here can be taken out again.
        if (mChosen.remove(contact)) {
            mParticipantAdapter.removeContact(contact);
            mContactsAdapter.addContact(contact);
        }
    }

    private void addChosenContacts() {
        // Finishing here sets no result, so the caller gets Android's default RESULT_CANCELED.
        if (mChosen.isEmpty() || mConversation == null) {
            finish();
            return;
        }
        // A conversation with participants gets the new people directly; otherwise a new
        // conversation is built.
        if (mConversation.hasParticipants()) {
            addToConversation(mConversation);
            Intent result = new Intent();
            result.putExtra("result", 21);
            setResult(RESULT_OK, result);
            finish();
        } else {
            startGroupConversation();
        }
    }

    /**
     * Adds the chosen people on the server and to the stored conversation, and keeps their
     * contact details for the group's screens.
     */
    private void addToConversation(PrestoConversation conversation) {
        Context context = getApplicationContext();
        List<String> userIds = new ArrayList<String>();
        for (PrestoContact contact : mChosen) {
            userIds.add(contact.getUserId());
            // Each person is added locally one at a time, then one server call sends every ID
            // together.
            conversation.addParticipant(contact.getUserId());
            // Contacts already stored are not written again, so adding a known person leaves one
            // row.
            if (!DatabaseUtil.hasConversationContact(context, contact.getUserId())) {
                DatabaseUtil.addContactToDatabase(context, contact);
            }
        }
        NetworkUtil.addUsersToConversation(userIds, conversation.getConversationId());
        ConversationHelper.updateConversation(context, conversation, AccountUtils.getuserId(context));
    }

    /**
     * Makes a new conversation with the bot on the server, with the user and the chosen people
     * in it, and opens it.
     */
    private void startGroupConversation() {
        final String yid = AccountUtils.getuserId(this);
        String botId = mConversation.getBotParticipant();
        // With no conversation made, the screen closes without opening anything.
        final PrestoConversation group = ConversationHelper.createNewConversation(this, botId);
        if (group == null) {
            finish();
            return;
        }
        group.initializeConversationWithBot(BotListManager.getBotInfo(this, botId));
        // Covers the case where initializing from the bot info did not set the bot participant.
        if (group.getBotParticipant().isEmpty()) {
            group.addBotParticipant(botId);
        }
        group.setUserId(yid);
        // Only the user joins here; the chosen people are added in onCompleted once the server ID
        // is known.
        group.addParticipant(yid);
        ConversationHelper.getConversationIdFromServer(group)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        // onNext has already set the server's ID, so the saved conversation and
                        // the server call in addToConversation both use it.
                        DatabaseUtil.silentAddConversation(PrestoAddContactsActivity.this, group);
                        addToConversation(group);
                        Intent intent = new Intent(PrestoAddContactsActivity.this, PrestoConversationActivity.class);
                        intent.putExtra("conversation", group);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The screen stays open with the choices kept, so Done can be tapped
                        // again.
                        Log.e(TAG, "No conversation from the server: " + e.getMessage());
                        Toast.makeText(PrestoAddContactsActivity.this, R.string.err_cant_reach, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(String conversationId) {
                        group.setConversationId(conversationId);
                    }
                });
    }
}
