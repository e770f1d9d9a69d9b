/*
 * Keeps an in-memory map of bots by id, filled first from the database and then merged with a
 * network fetch. load() reads stored bots on the calling thread and keeps those whose live flag
 * matches isLiveBotList. If any match, it marks the manager ready and notifies listeners. It then
 * fetches the list on a new thread and handles the result on the main thread: web bots are merged
 * into the map or added, written to the database, and listeners are notified again. Each
 * notification clears the listener list. Subclasses set botListUrl, isLiveBotList and mContext
 * before load().
 */
package com.yahoo.presto.bot;

import android.content.Context;

import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.ConnectionManager;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Loads the bot list from the database and the network, keyed by bot id, and notifies listeners.
 */

public class BotListManager {

    /**
     * Set by the subclass and passed to NetworkUtil.allBots as the fetch URL.
     */
    protected String botListUrl;

    /**
     * Selects which stored bots count, since their isLive must equal this, and is passed to the
     * fetch; false unless a subclass sets it.
     */
    protected boolean isLiveBotList;
    private String TAG = BotListManager.class.getSimpleName();

    /**
     * Listeners wait here until the next ready or fail notice, after which the list is cleared; a
     * listener added later is only told on a later notice.
     */
    private List<BotListManagerStatusListener> botListConsumers = new ArrayList<BotListManagerStatusListener>();
    private boolean                       isReady                     = false;
    private Map<String, PrestoBotInfo> botLookUp                   = new HashMap<String, PrestoBotInfo>();
    /**
     * Stops load() from starting again while a fetch is pending; it is cleared on completion, on
     * error, on a non-null result, or as soon as stored bots are found.
     */
    protected boolean isLoading                   = false;
    protected Context mContext;

    /**
     * Set on a network error, and reset when stored bots load or the fetch returns a list.
     */
    protected boolean hasFailed = false;
    
    /**
     * Leaves mContext null; the subclass must assign it before load(), which reads the database
     * through it.
     */
    protected BotListManager() {

    }

    protected BotListManager(Context context) {
        this.mContext = context;
    }

    public boolean isReady() {
        // Needs both the flag and at least one bot, so a successful fetch that returned an empty
        // list, with nothing stored, still reports not ready.
        return isReady && null != botLookUp && !botLookUp.isEmpty();
    }

    public void addBotListManagerStatusListener(BotListManagerStatusListener consumer) {
        botListConsumers.add(consumer);
    }

    private void clearConsumers() {
        botListConsumers.clear();
    }

    public void load() {
        final String platformWhiteListValue = "native_android";

        // A call made while a load is in progress does nothing, and its listeners wait for the
        // pending notice.
        if (!isLoading) {
            isLoading = true;

            // Runs on the calling thread. The table keeps the live and the preview bots: only
            // this list's count.
            List<PrestoBotInfo> storedBots = new ArrayList<PrestoBotInfo>();
            for (PrestoBotInfo stored : DatabaseUtil.getAllBots(mContext)) {
                if (stored.isLive() == isLiveBotList) {
                    storedBots.add(stored);
                }
            }
            final PrestoBotInfo[] botInfos = storedBots.toArray(new PrestoBotInfo[0]);
            // With stored bots, listeners are told synchronously before the fetch starts; with
            // none, they wait for the network result.
            if(botInfos.length > 0) {
                isReady = true;
                hasFailed = false;
                isLoading = false;

                for(final PrestoBotInfo info : botInfos) {
                    botLookUp.put(info.getBotId(), info);
                }

                for (final BotListManagerStatusListener consumer : botListConsumers) {
                    consumer.botListReady(BotListManager.this);
                }

                clearConsumers();

            }

            // The fetch runs on a new thread, but the callbacks below run on the main thread, so
            // the map and database updates in them happen there.
            NetworkUtil.allBots(botListUrl, "X-Appserver-platform", platformWhiteListValue, this.isLiveBotList)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Subscriber<List<PrestoBotInfo>>() {

                                @Override
                                public void onCompleted() {
                                    isLoading = false;
                                }

                                @Override
                                public void onError(final Throwable e) {
                                    // Bots loaded earlier from the database keep the manager ready
                                    // even when the fetch fails.
                                    isReady = !botLookUp.isEmpty();
                                    hasFailed = true;
                                    isLoading = false;
                                    
                                    // When offline, listeners are neither told nor cleared, so
                                    // they stay registered for the next load.
                                    if(!ConnectionManager.isConnected(mContext)) {
                                        Log.e(TAG, "No Internet connection.");
                                    } else {
                                        // Show a failed notice to those that were consuming the data
                                        for (final BotListManagerStatusListener consumer : botListConsumers) {
                                            consumer.botListLoadFail(BotListManager.this);
                                        }

                                        clearConsumers();
                                    }
                                }

                                @Override
                                public void onNext(final List<PrestoBotInfo> groupBotList) {
                                    // A null list changes nothing here; onCompleted then resets
                                    // isLoading, and listeners keep waiting.
                                    if (null != groupBotList) {
                                        for (PrestoBotInfo groupBot : groupBotList) {
                                            PrestoBotInfo bot = botLookUp.get(groupBot.getBotId());
                                            // Merge DB bot WITH web bot
                                            if (bot != null) {
                                                // Example: stored {a, b} and fetched {b, c} gives
                                                // these steps: b is merged in place and c is added,
                                                // leaving {a, b, c}. a stays even though the server
                                                // did not list it.
                                                bot.mergeBotInfos(groupBot);
                                                botLookUp.put(groupBot.getBotId(), bot);
                                            // Add web bot
                                            } else {
                                                botLookUp.put(groupBot.getBotId(), groupBot);
                                            }
                                        }

                                        isReady = true;
                                        isLoading = false;
                                        hasFailed = false;

                                        // botInfos is the stored list captured before the fetch;
                                        // empty means the table held none of this list's bots, so
                                        // everything goes in one bulk insert, and otherwise each
                                        // bot is updated if present or added.
                                        if(botInfos.length == 0) {
                                            // Add bots to database
                                            PrestoBotInfo[] bots = botLookUp.values().toArray(new PrestoBotInfo[0]);
                                            DatabaseUtil.addBotInfoBulk(mContext, bots);
                                        } else {
                                            // Update existing bots in the database, add new ones
                                            for(PrestoBotInfo bot : botLookUp.values()) {
                                                if(DatabaseUtil.hasBotInfo(mContext, bot.getBotId())) {
                                                    DatabaseUtil.updateBotInfo(mContext, bot);
                                                } else {
                                                    DatabaseUtil.addBotInfo(mContext, bot);
                                                }
                                            }
                                        }

                                        // The listeners are told once the bots are in the
                                        // database, where BotListManager.getBotInfo reads them.
                                        for (final BotListManagerStatusListener consumer : botListConsumers) {
                                            consumer.botListReady(BotListManager.this);
                                        }
                                        clearConsumers();
                                    }
                                }
                            }
                    );
        }
    }

    /**
     * Loads what the server knows of the one entry with this id. The lists are loaded whole by
     * load(), so here this completes at once; SingleBotFetchManager fetches a single bot.
     */
    public Observable<String> load(Context context, String id) {
        return Observable.empty();
    }

    public List<PrestoBotInfo> getOrderedBotList() {
        // Returns a new list in HashMap iteration order, or an empty list while not ready;
        // changing it does not touch the map.
        return isReady && null != botLookUp && botLookUp.size() > 0 ? new ArrayList<>(botLookUp.values()) : new ArrayList<PrestoBotInfo>();
    }
    
    public boolean hasBotById(final String pBotId) {
        return botLookUp.containsKey(pBotId);
    }
    
    public PrestoBotInfo getBotById(String botId) {
        // Returns null for an unknown id.
        return botLookUp.containsKey(botId) ? botLookUp.get(botId) : null;
    }

    public static PrestoBotInfo getBotInfo(Context context, String botId) {
        // Reads the database directly rather than the in-memory map, so it does not need a loaded
        // manager.
        return DatabaseUtil.getBotInfo(context, botId);
    }
}
