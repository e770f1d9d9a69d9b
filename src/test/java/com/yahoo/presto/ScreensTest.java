package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.squidi.DependencyInjectionService;

import java.util.concurrent.Callable;

import org.json.JSONObject;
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
        mLive = DependencyInjectionService.getInstance(LiveBotListManager.class);
        TestHost.await("the live bots", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mLive.isReady();
            }
        });
    }

    @Test
    public void theBotPageOpensTheUsersChatWithTheBot() throws Exception {
        PrestoBotInfo news = mLive.getBotById("news");
        final PrestoBotDetailActivity detail = Robolectric.buildActivity(PrestoBotDetailActivity.class,
                new Intent(mApp, PrestoBotDetailActivity.class).putExtra("bot_info", news)).setup().get();
        assertEquals("News", ((TextView) detail.findViewById(R.id.botDetailName)).getText().toString());
        detail.findViewById(R.id.botDetailChatButton).performClick();
        TestHost.await("the chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        Intent chat = shadowOf(detail).getNextStartedActivity();
        PrestoConversation conversation = chat.getParcelableExtra("conversation");
        assertTrue(mServer.app.members(conversation.getConversationId()).contains(mYid));
    }

    @Test
    public void theConversationSendsWhatTheUserTypes() throws Exception {
        PrestoConversation conversation = new PrestoConversation().initializeConversationWithBot(mLive.getBotById("weather"));
        conversation.setUserId(mYid);
        final String id = NetworkUtil.createConversation(conversation, mApp).toBlocking().single();
        conversation.setConversationId(id);
        DatabaseUtil.silentAddConversation(mApp, conversation);

        PrestoConversationActivity chat = Robolectric.buildActivity(PrestoConversationActivity.class,
                new Intent(mApp, PrestoConversationActivity.class).putExtra("conversation", conversation)).setup().get();
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Snow?");
        chat.findViewById(R.id.sendButton).performClick();
        TestHost.await("the message on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (JSONObject message : mServer.app.messages(id)) {
                    if ("Snow?".equals(message.optString("text"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void addingPeopleOpensForAGroup() {
        PrestoConversation group = new PrestoConversation();
        group.setConversationId("g-add");
        group.setUserId(mYid);
        group.addParticipant(mYid);
        group.addParticipant("bob");
        PrestoAddContactsActivity add = Robolectric.buildActivity(PrestoAddContactsActivity.class,
                new Intent(mApp, PrestoAddContactsActivity.class).putExtra("conversation", group)).setup().get();
        assertNotNull(add.findViewById(R.id.addContactsList));
        assertEquals(1, shadowOf(add).getLastRequestedPermission().requestCode);
    }
}
