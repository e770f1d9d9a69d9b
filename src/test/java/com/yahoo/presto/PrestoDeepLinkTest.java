/*
 * Checks that a view intent carrying a bot id and a signed-in user id, handed to
 * PrestoSignInActivity, leads on to the right next screen. Both tests go through open(), which
 * builds the link, sets up the sign-in activity with it and waits until that activity has started
 * another one. A live bot leads to a conversation whose server-side members include the user; a
 * bot that is not live leads to a detail screen showing the bot's name.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.yahoo.presto.data.PrestoConversation;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * A deep link to a bot (presto://open?botId=..&yid=..) opening the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestoDeepLinkTest {

    @Test
    public void aLinkToALiveBotOpensANewConversationWithIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start();
        String yid = TestHost.signIn("linked");
        // open() returns only the recorded intent; nothing is launched from it unless the test
        // builds the activity itself, as the second test does.
        Intent chat = open(app, "news", yid);
        assertEquals(PrestoConversationActivity.class.getName(), chat.getComponent().getClassName());
        PrestoConversation conversation = chat.getParcelableExtra("conversation");
        assertTrue(server.app.members(conversation.getConversationId()).contains(yid));
    }

    @Test
    public void aLinkToABotNotLiveYetOpensItsDetails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String yid = TestHost.signIn("previewer");
        Intent details = open(app, "movies", yid);
        assertEquals(PrestoBotDetailActivity.class.getName(), details.getComponent().getClassName());
        PrestoBotDetailActivity screen = Robolectric.buildActivity(PrestoBotDetailActivity.class, details).setup().get();
        assertEquals("Movies", ((TextView) screen.findViewById(R.id.botDetailName)).getText().toString());
    }

    /** Opens the launcher with a link to the bot and returns the screen it goes on to. */
    static Intent open(final Application app, String botId, String yid) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("presto://open?botId=" + botId + "&yid=" + yid));
        final PrestoSignInActivity signIn = Robolectric.buildActivity(PrestoSignInActivity.class, link).setup().get();
        // A one-element array lets the anonymous callable, which may only capture final locals,
        // hand its intent back out.
        final Intent[] next = new Intent[1];
        TestHost.await("the next screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the awaited condition
                // keeps the first non-null one in next[0] and is satisfied from then on.
                next[0] = shadowOf(signIn).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }
}
