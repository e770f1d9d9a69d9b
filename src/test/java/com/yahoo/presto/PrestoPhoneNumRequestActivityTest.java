/*
 * Follows the add-people path from a weather-bot chat to the phone number screen and on to
 * verification. The chat is created on the server and stored, and contacts permission is granted.
 * The conversation screen's add-people button must then start PrestoPhoneNumRequestActivity. On
 * that screen the next button stays hidden until the typed number is complete. Pressing it passes
 * the formatted number and the same conversation to PrestoPhoneVerificationActivity and finishes
 * the screen.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.NetworkUtil;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrestoPhoneNumRequestActivityTest {

    @Test
    public void addingPeopleToABotChatAsksForAValidPhoneNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        String yid = TestHost.signIn("phone-asker");
        final LiveBotListManager live = TestHost.liveBots();
        PrestoConversation chat = new PrestoConversation().initializeConversationWithBot(live.getBotById("weather"));
        chat.setUserId(yid);
        // Waits for the server-assigned id before storing the chat, since the verification intent
        // is later checked against that id.
        chat.setConversationId(NetworkUtil.createConversation(chat, app).toBlocking().single());
        DatabaseUtil.silentAddConversation(app, chat);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        PrestoConversationActivity conversation = Robolectric.buildActivity(PrestoConversationActivity.class,
                new Intent(app, PrestoConversationActivity.class).putExtra("conversation", chat)).setup().get();
        // Contacts permission is already granted, so this tap is expected to go straight to the
        // phone number screen.
        conversation.findViewById(R.id.addPeopleButton).performClick();
        Intent ask = shadowOf(conversation).getNextStartedActivity();
        assertEquals(PrestoPhoneNumRequestActivity.class.getName(), ask.getComponent().getClassName());

        PrestoPhoneNumRequestActivity phone = Robolectric.buildActivity(PrestoPhoneNumRequestActivity.class, ask).setup().get();
        EditText number = (EditText) phone.findViewById(R.id.verifyPhoneEditText);
        View next = phone.findViewById(R.id.nextButton);
        // A number short of a full one must leave next invisible and start nothing.
        number.setText("+1 650 253");
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertNull(shadowOf(phone).getNextStartedActivity());

        number.setText("+1 650 253 0000");
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        Intent verify = shadowOf(phone).getNextStartedActivity();
        assertEquals(PrestoPhoneVerificationActivity.class.getName(), verify.getComponent().getClassName());
        // The number is passed on reformatted: "+1 650 253 0000" as typed arrives as "+1
        // 650-253-0000".
        assertEquals("+1 650-253-0000", verify.getStringExtra("phone_number"));
        assertEquals(chat.getConversationId(), ((PrestoConversation) verify.getParcelableExtra("conversation")).getConversationId());
        assertTrue(phone.isFinishing());
    }
}
