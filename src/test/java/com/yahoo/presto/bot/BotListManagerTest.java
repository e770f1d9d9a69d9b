/*
 * Exercises the bot list code: BotListParser.parse2 on malformed JSON, PreviewBotListManager
 * loading, storing and reloading from the database, LiveBotListManager reporting a failure against
 * a bad host, and SingleBotFetchManager storing one bot. The managers report through a shared
 * listener that appends "ready N" or "failed" to mTold. awaitTold polls with TestHost.await, which
 * runs the main looper and recorded services, until enough entries have arrived.
 */
package com.yahoo.presto.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.JsonReader;

import com.yahoo.presto.TestHost;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.squidi.DependencyInjectionService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Subscriber;

@RunWith(RobolectricTestRunner.class)
public class BotListManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Listener calls in arrival order; tests read it by index, and JUnit makes a new test instance
     * per test, so each test starts with it empty.
     */
    private final List<String> mTold = new ArrayList<String>();
    private final BotListManagerStatusListener mListener = new BotListManagerStatusListener() {
        @Override
        public void botListReady(BotListManager sender) {
            // Records the list size at callback time; for example, one bot gives "ready 1".
            mTold.add("ready " + sender.getOrderedBotList().size());
        }

        @Override
        public void botListLoadFail(BotListManager sender) {
            mTold.add("failed");
        }
    };

    @Test
    public void theBotListParserEndsOnEntriesItCannotRead() throws Exception {
        // an entry that is no object is skipped
        List<PrestoBotInfo> bots = parse("[\"weather\", {\"chat_alias\":\"movies\"}]");
        assertEquals(1, bots.size());
        assertEquals("movies", bots.get(0).getBotId());

        // a field of the wrong type ends the list with the bots read before it
        bots = parse("[{\"chat_alias\":\"movies\"}, {\"chat_alias\":\"news\", \"live\":\"yes\"}]");
        assertEquals("movies", bots.get(0).getBotId());
    }

    @Test
    public void previewBotsAreLoadedKeptAndServedFromTheDatabaseNextTime() throws Exception {
        PreviewBotListManager preview = DependencyInjectionService.getInstance(PreviewBotListManager.class);
        preview.addBotListManagerStatusListener(mListener);
        preview.load();
        // Waits for the first listener call, since the load answers asynchronously.
        awaitTold(1);
        assertEquals("ready 1", mTold.get(0));
        assertEquals("Movies", preview.getBotById("movies").getDisplayName());
        assertTrue(DatabaseUtil.hasBotInfo(mApp, "movies"));

        // a new process: the stored preview bots (and not the live ones stored beside them) at once
        TestHost.await("the stored live bots", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtil.hasBotInfo(mApp, "weather");
            }
        });
        // A fresh manager plays the role of a restarted app; its load must answer at once from the
        // database, because mTold.get(1) is read without waiting.
        PreviewBotListManager next = new PreviewBotListManager(mApp);
        next.addBotListManagerStatusListener(mListener);
        next.load();
        assertEquals("ready 1", mTold.get(1));
        assertNull(next.getBotById("weather"));
    }

    @Test
    public void aFailedLoadIsReportedWhileOnline() throws Exception {
        String host = NetworkUtil.sAppServerHost;
        // The host is changed only while the manager is constructed, so the manager must take its
        // URL then; the finally block restores it for the other tests.
        NetworkUtil.sAppServerHost = host + "/nothing-here";
        LiveBotListManager live;
        try {
            live = new LiveBotListManager(mApp);
        } finally {
            NetworkUtil.sAppServerHost = host;
        }
        live.load();
        // The listener is added after load(), so the failure has to be reported later, not inside
        // load.
        live.addBotListManagerStatusListener(mListener);
        awaitTold(1);
        assertEquals("failed", mTold.get(0));
    }

    @Test
    public void oneBotIsFetchedAndStored() throws Exception {
        TestHost.signIn("single-bot");
        // A one-element array so the anonymous subscriber can set the flag the wait polls.
        final boolean[] completed = new boolean[1];
        DependencyInjectionService.getInstance(SingleBotFetchManager.class).load(mApp, "movies")
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        completed[0] = true;
                    }

                    @Override
                    public void onError(Throwable e) {
                        mTold.add("error " + e);
                    }

                    @Override
                    public void onNext(String s) {
                        mTold.add("next " + s);
                    }
                });
        TestHost.await("the bot", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return completed[0];
            }
        });
        assertNotNull(BotListManager.getBotInfo(mApp, "movies"));
        // The fetch must complete without emitting a value and without an error.
        assertTrue(mTold.isEmpty());
    }

    /** The bots parse2 reads from the JSON, on a thread of its own; fails if it has not ended in ten seconds. */
    private static List<PrestoBotInfo> parse(final String json) throws Exception {
        // Holds the parser thread's result; if parse2 never returns, the list stays empty and the
        // size assertion fails.
        final List<List<PrestoBotInfo>> parsed = new ArrayList<List<PrestoBotInfo>>();
        Thread parser = new Thread(new Runnable() {
            @Override
            public void run() {
                parsed.add(new BotListParser().parse2(new JsonReader(new StringReader(json)), true));
            }
        });
        // A daemon thread, so a parser stuck in a loop cannot keep the JVM alive after the join
        // times out.
        parser.setDaemon(true);
        parser.start();
        parser.join(10000);
        assertEquals("parses ended", 1, parsed.size());
        return parsed.get(0);
    }

    private void awaitTold(final int count) throws Exception {
        TestHost.await(count + " answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Uses at least rather than equals, so an extra callback cannot stall the wait.
                return mTold.size() >= count;
            }
        });
    }
}
