/*
 * Builds PrestoMainActivity under Robolectric for a user signed in by TestHost and checks the chat
 * list, the bot store pager with its page dots, the offline snackbar, EventBus unregistering on
 * destroy, and the dialogs that remote config turns on. Tests seed state before building the
 * activity. store writes conversations straight to the database, and botSays feeds a push bundle
 * to the FCM messaging service and waits until the message is stored. Because the list fills
 * asynchronously, each test polls with TestHost.await before asserting on rows. rowOf and text
 * find rows by their bot-name TextView among the list's attached children, and swipe sends a
 * synthetic touch sequence. configSays writes a feature into the config cache file and clears the
 * config manager singleton, so it must run before the activity is built.
 */
package com.yahoo.presto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yahoo.android.yconfig.ConfigManager;
import com.yahoo.android.yconfig.internal.ConfigManagerImpl;
import com.google.firebase.messaging.RemoteMessage;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.presto.bot.LiveBotListManager;
import com.yahoo.presto.bot.PreviewBotListManager;
import com.yahoo.presto.customwidgets.ViewPagerIndicatorGroup;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.firebase.PrestoFCMMessagingService;
import com.yahoo.presto.utils.ConversationHelper;
import com.yahoo.squidi.DependencyInjectionService;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen of a signed-in user: the conversation list, the bot store page, the offline
 * notice, and the remote update check and kill switch.
 */
@RunWith(RobolectricTestRunner.class)
public class PrestoMainActivityTest {

    /**
     * Fixed ISO-8601 UTC timestamp put on every message that botSays pushes.
     */
    private static final String TIMESTAMP = "2017-03-14T21:26:00.000Z";

    private Application mApp;
    private String mYid;
    /**
     * Live bot list that store uses to look bots up by id.
     */
    private LiveBotListManager mLive;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The signed-in yid becomes the conversations' user id and the push "to" field.
        mYid = TestHost.signIn("main-screen");
        mLive = TestHost.liveBots();
    }

    @Test
    public void theListOpensMarksUnreadAndDeletesAfterConfirmation() throws Exception {
        // The returned conversation is kept so its id can be compared with the intent extra later.
        PrestoConversation weather = store("c-weather", "weather");
        store("c-news", "news");
        // The last read id is set before the newer "unread-2" arrives, so Weather counts as
        // unread. News gets no message and stays read.
        DatabaseUtil.updateLastReadMsgId(mApp, "c-weather", "read-1");
        botSays("c-weather", "weather", "unread-2", "Snow tomorrow");

        final PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.chatListView);
        // Waits for both rows and for the latest message text to show as Weather's description.
        TestHost.await("the two conversations", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2 && rowOf(list, "Weather") != null
                        && "Snow tomorrow".equals(text(rowOf(list, "Weather"), R.id.botChoiceBotDescription));
            }
        });
        // With conversations present, tab 0 (the chats page) is selected. With none, tab 1 is
        // selected, as the bot store test shows.
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(View.GONE, main.findViewById(R.id.emptyWarning).getVisibility());
        assertEquals(View.VISIBLE, rowOf(list, "Weather").findViewById(R.id.unreadMsgIndicator).getVisibility());
        assertEquals(View.INVISIBLE, rowOf(list, "News").findViewById(R.id.unreadMsgIndicator).getVisibility());

        // A row click opens the conversation screen with the conversation as the "conversation"
        // parcelable extra.
        rowOf(list, "Weather").performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(PrestoConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(weather.getConversationId(),
                ((PrestoConversation) chat.getParcelableExtra("conversation")).getConversationId());

        // A swipe only asks for confirmation. The row is deleted from both the list and the
        // database after the positive button.
        swipe(list, rowOf(list, "Weather"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await("the list without the deleted conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1 && rowOf(list, "News") != null;
            }
        });
        assertNull(ConversationHelper.getConversationByYid(mApp, "c-weather", mYid));
    }

    @Test
    public void aMessageArrivingWhileTheListShowsMarksItsConversation() throws Exception {
        // The last read id is set and no newer message exists, so the indicator starts INVISIBLE.
        store("c-live", "weather");
        DatabaseUtil.updateLastReadMsgId(mApp, "c-live", "read-1");
        PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.chatListView);
        TestHost.await("the conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(list, "Weather") != null;
            }
        });
        assertEquals(View.INVISIBLE, rowOf(list, "Weather").findViewById(R.id.unreadMsgIndicator).getVisibility());

        // The push arrives while the screen is showing, and the existing list must update in
        // place.
        botSays("c-live", "weather", "unread-3", "Rain at noon");
        TestHost.await("the new message in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = rowOf(list, "Weather");
                return row != null && "Rain at noon".equals(text(row, R.id.botChoiceBotDescription))
                        && row.findViewById(R.id.unreadMsgIndicator).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aSwipedConversationComesBackWhenTheUserSaysNo() throws Exception {
        store("c-keep", "news");
        PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.chatListView);
        TestHost.await("the conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(list, "News") != null;
            }
        });
        swipe(list, rowOf(list, "News"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(ConversationHelper.getConversationByYid(mApp, "c-keep", mYid));
        assertEquals(1, list.getAdapter().getItemCount());
        // A translationX of 0 means the row slid fully back to its place.
        assertEquals(0f, rowOf(list, "News").getTranslationX(), 0f);
    }

    @Test
    public void withoutAnAccountTheMainScreenGivesWayToSignInWithoutCrashing() throws Exception {
        // The account is removed before the screen starts, so it starts without a signed-in user.
        AccountManager.getInstance(mApp).removeAccount(mYid);
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Errors on other threads do not fail the test on their own. Collecting them here lets the
        // assert below report them.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                crashes.add(error);
            }
        });
        final PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        TestHost.await("the conversation query", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stops waiting as soon as anything crashes, or once tab 1 is selected.
                return !crashes.isEmpty() || ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition() == 1;
            }
        });
        // Comparing with an empty list makes a failure print the crashes themselves.
        assertEquals(new ArrayList<Throwable>(), crashes);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrestoSignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theBotStoreShowsLiveAndPreviewBotsWithADotPerLiveBot() throws Exception {
        PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        // The preview bot manager comes from the dependency injection service, and the test waits
        // until it is ready with one preview bot shown.
        final PreviewBotListManager preview = DependencyInjectionService.getInstance(PreviewBotListManager.class);
        final RecyclerView comingSoon = (RecyclerView) main.findViewById(R.id.botComingSoonRecyclerView);
        TestHost.await("the preview bots", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview.isReady() && comingSoon.getAdapter().getItemCount() == 1;
            }
        });
        // no conversations yet: the store is shown, and the chats page says why it is empty
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyWarning).getVisibility());

        ViewPager store = (ViewPager) main.findViewById(R.id.botMarketplaceViewPager);
        // Two live bots give two store pages, and the indicator group shows one dot per page.
        assertEquals(2, store.getAdapter().getCount());
        ViewPagerIndicatorGroup dots = (ViewPagerIndicatorGroup) main.findViewById(R.id.botMarketplaceIndicators);
        assertEquals(2, dots.getChildCount());
        // The dot of the current page is filled. Moving to page 1 moves the fill from the first
        // dot to the second.
        assertTrue(filled(dots.getChildAt(0)));
        assertFalse(filled(dots.getChildAt(1)));
        store.setCurrentItem(1);
        assertTrue(filled(dots.getChildAt(1)));
        assertFalse(filled(dots.getChildAt(0)));
        // a list of another size replaces the dots
        dots.showIndicators(3, null);
        assertEquals(3, dots.getChildCount());
    }

    @Test
    public void aBotCardOpensTheBotsDetails() throws Exception {
        PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        // the update check and the kill switch are off unless the config says so
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ViewPager store = (ViewPager) main.findViewById(R.id.botMarketplaceViewPager);
        // The first card's name is read before the click, so it can be matched against the bot
        // passed to the details screen.
        View card = store.getChildAt(0);
        String name = text(card, R.id.botMarketplaceBotName);
        card.findViewById(R.id.botViewDetailsButton).performClick();

        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(PrestoBotDetailActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the bot as the "bot_info" parcelable extra.
        assertEquals(name, ((PrestoBotInfo) details.getParcelableExtra("bot_info")).getDisplayName());
    }

    @Test
    public void offlineShowsTheSnackbarUntilTheConnectionIsBack() throws Exception {
        PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored later to simulate coming back online.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        ViewGroup snackbars = (ViewGroup) main.findViewById(R.id.snackbarlocation);

        // A null active network plus a CONNECTIVITY_ACTION broadcast is how the screen learns it
        // is offline. The idle call runs the receiver on the main looper.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.err_cant_reach), text(snackbars, R.id.snackbar_text));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The two seconds allow the snackbar to be dismissed and removed, so its text view is
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(snackbars.findViewById(R.id.snackbar_text));
    }

    @Test
    public void aDestroyedMainScreenTakesNoMoreEvents() throws Exception {
        ActivityController<PrestoMainActivity> main = Robolectric.buildActivity(PrestoMainActivity.class).setup();
        // After the full pause, stop and destroy sequence, the activity must be off the default
        // EventBus.
        main.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(main.get()));
    }

    @Test
    public void theUpdateCheckAsksToUpdateWhenTheConfigSaysSo() throws Exception {
        // configSays must come before buildActivity, because the new config manager reads its
        // cache when it starts.
        configSays("update_check_enabled");
        PrestoMainActivity main = Robolectric.buildActivity(PrestoMainActivity.class).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The positive button opens the app's own store page through a market URI built from the
        // package name.
        assertEquals("market://details?id=" + mApp.getPackageName(), store.getDataString());
    }

    @Test
    public void aSkippedUpdateIsNotAskedForAgain() throws Exception {
        configSays("update_check_enabled");
        Robolectric.buildActivity(PrestoMainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the record of the first dialog, so a null result below means the second screen
        // showed no dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(PrestoMainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theKillSwitchStopsTheAppWhenTheConfigSaysSo() throws Exception {
        // The kill switch is read the same way as the update check, from the cached feature.
        configSays("killswitch_enabled");
        Robolectric.buildActivity(PrestoMainActivity.class).setup();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(stop.isShowing());
        // the user can only go on to the store (its OK ends the process, which a test cannot)
        assertFalse(shadowOf(stop).isCancelable());
        assertEquals(View.GONE, stop.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /**
     * The config the app fetched on an earlier run (its cache) turns the feature on, and the app
     * starts again: the config manager reads fetched features when it starts.
     */
    private void configSays(String feature) throws Exception {
        // Waits for the running config manager to finish starting before its cache file is
        // replaced.
        final ConfigManager config = ConfigManager.getInstance(mApp);
        TestHost.await("the start-up config", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return config.isSetupFinished();
            }
        });
        // Mode 0 (private) overwrites the cache. The JSON puts the feature under the package name
        // with the string value "true".
        FileOutputStream cache = mApp.openFileOutput(mApp.getPackageName() + ".experiments", 0);
        cache.write(("{\"experiments\":{},\"feature\":{\"" + mApp.getPackageName() + "\":{\"" + feature
                + "\":\"true\"}}}").getBytes("UTF-8"));
        cache.close();
        // Clears the static singleton by reflection, so the next ConfigManager.getInstance builds
        // a new manager that reads the file just written.
        Field instance = ConfigManagerImpl.class.getDeclaredField("sConfigManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Whether the page dot is drawn filled (the current page) rather than as a ring. */
    private static boolean filled(View dot) {
        // The dot must already be laid out, because createBitmap rejects a width or height of 0.
        Bitmap drawn = Bitmap.createBitmap(dot.getWidth(), dot.getHeight(), Bitmap.Config.ARGB_8888);
        dot.draw(new Canvas(drawn));
        // Only the centre pixel is checked. A ring leaves it transparent, while a filled dot does
        // not. For example, a 20x20 dot is tested at (10, 10).
        return Color.alpha(drawn.getPixel(dot.getWidth() / 2, dot.getHeight() / 2)) != 0;
    }

    /** Stores a conversation of the signed-in user with the bot. */
    private PrestoConversation store(String conversationId, String botId) {
        // The bot id must exist in the live list, because the conversation is built from the bot
        // found there.
        PrestoConversation conversation = new PrestoConversation().initializeConversationWithBot(mLive.getBotById(botId));
        conversation.setConversationId(conversationId);
        conversation.setUserId(mYid);
        DatabaseUtil.silentAddConversation(mApp, conversation);
        return conversation;
    }

    /** The bot's message as FCM delivers it. */
    private void botSays(String conversationId, String botId, final String messageId, String text) throws Exception {
        Bundle bundle = new Bundle();
        // Keys and values alternate in one flat array, and the loop below steps by 2 to put each
        // pair into the bundle.
        String[] keysAndValues = {"from", "inferno.search.yahoo.com", "type", "GROUP_MESSAGE", "to", mYid,
                "channel", conversationId, "from_bot", botId, "batch_id", "b-" + messageId, "timestamp", TIMESTAMP,
                "messages", "[{\"type\":\"text\",\"text\":\"" + text + "\",\"msg_id\":\"" + messageId + "\"}]"};
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Calls onMessageReceived on a service created by Robolectric, the same path a real FCM
        // delivery takes.
        Robolectric.buildService(PrestoFCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        // botSays returns only once the message id is stored, so callers can assert on the list
        // afterwards.
        TestHost.await("message " + messageId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtil.messageIdExists(mApp, messageId);
            }
        });
    }

    /** A finger's quick swipe to the right across the row. */
    private static void swipe(RecyclerView list, View row) {
        long start = SystemClock.uptimeMillis();
        // getTop is relative to the list, so y is the row's vertical centre in the list's
        // coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves of 25 px every 10 ms take x from 35 to 260. With the UP at 110 ms, the finger
        // travels 250 px in 110 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 25, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 260, y, 0));
        // Idling a second lets the swipe animation and the confirmation dialog appear before the
        // caller looks for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Only attached children are searched, so a row scrolled out of view or not yet bound returns
     * null.
     */
    private static View rowOf(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.botChoiceBotName))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // Returns null when the parent has no view with that id.
        return view == null ? null : view.getText().toString();
    }
}
