/*
 * Opens the news bot's detail screen for a signed-in user and checks what it draws and where its
 * chat button leads. chat() taps the button, waits for the screen to finish, and returns the
 * conversation handed to PrestoConversationActivity. That conversation's membership is then
 * checked on StandInServer. Opening the page twice checks that the second tap reuses the first
 * conversation.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.yahoo.presto.adapters.PrestoDetailedScreenAdapter;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.data.PrestoConversation;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * A bot's page: its details and screenshots, and the chat button that opens the user's chat with
 * the bot, made on the app server the first time.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestoBotDetailActivityTest {

    private Application mApp;
    private StandInServer mServer;
    private String mYid;
    private LiveBotListManager mLive;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = StandInServer.start();
        // The server must be running before signIn, which setUp ensures by starting it first.
        mYid = TestHost.signIn("bot-page");
        mLive = TestHost.liveBots();
    }

    @Test
    public void theBotPageShowsScreenshotsAndOpensTheUsersChat() throws Exception {
        PrestoBotDetailActivity detail = open();
        assertEquals("News", ((TextView) detail.findViewById(R.id.botDetailName)).getText().toString());
        RecyclerView screenshots = (RecyclerView) detail.findViewById(R.id.botDetailScreenshots);
        assertTrue(screenshots.getAdapter() instanceof PrestoDetailedScreenAdapter);
        // setup() has laid the screen out, so the screenshot list already holds its child views.
        assertEquals(2, screenshots.getChildCount());
        assertEquals(View.VISIBLE, screenshots.getChildAt(0).getVisibility());

        PrestoConversation conversation = chat(detail);
        assertTrue(mServer.app.members(conversation.getConversationId()).contains(mYid));
        assertEquals("news", conversation.getBotParticipant());
    }

    @Test
    public void theChatIsMadeOnceAndOpenedAfter() throws Exception {
        // Two separate activity instances for the same user and bot.
        PrestoConversation first = chat(open());
        PrestoConversation again = chat(open());
        // Equal IDs show that the second tap opened the existing conversation instead of making
        // another.
        assertEquals(first.getConversationId(), again.getConversationId());
    }

    private PrestoBotDetailActivity open() {
        return Robolectric.buildActivity(PrestoBotDetailActivity.class,
                new Intent(mApp, PrestoBotDetailActivity.class).putExtra("bot_info", mLive.getBotById("news"))).setup().get();
    }

    /** Taps the chat button; the conversation the chat screen is started with. */
    private PrestoConversation chat(final PrestoBotDetailActivity detail) throws Exception {
        detail.findViewById(R.id.botDetailChatButton).performClick();
        // The tap starts asynchronous work; the screen finishing marks it done.
        TestHost.await("the chat", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        Intent chat = shadowOf(detail).getNextStartedActivity();
        // The started activity must be the conversation screen, or the extra read next is
        // meaningless.
        assertEquals(PrestoConversationActivity.class.getName(), chat.getComponent().getClassName());
        return chat.getParcelableExtra("conversation");
    }
}
