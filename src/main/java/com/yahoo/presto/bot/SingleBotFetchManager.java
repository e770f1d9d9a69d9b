/*
 * Fetches metadata for a single bot and merges it into the local bot store. load wraps the
 * NetworkUtil fetch in an Observable that emits no values and only forwards completion or an error
 * to its subscriber. Each returned PrestoBotInfo is written to the database as a side effect. The
 * fetch runs on a new thread, and its results are handled on the Android main thread.
 */
package com.yahoo.presto.bot;

import android.content.Context;

import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.networking.NetworkUtil;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.Log;

import java.util.List;

import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Singleton
public class SingleBotFetchManager extends BotListManager{
    private final String TAG = SingleBotFetchManager.class.getSimpleName();

    public SingleBotFetchManager(Context context) {
        mContext = context;

        // The inherited botListUrl is pointed at the bots info endpoint, and load passes it to
        // fetchBotMetadata.
        botListUrl = NetworkUtil.getBotsInfoURL();
    }

    // id is the bot id
    @Override
    public Observable<String> load(Context context, String id) {
        final Context c = context;
        final String meta = id;
        // Observable.create defers the fetch until subscription and starts a new fetch for every
        // subscriber.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(final Subscriber<? super String> subscriber) {
                NetworkUtil.fetchBotMetadata(botListUrl, meta)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<PrestoBotInfo>>() {
                            @Override
                            public void onCompleted() {
                                // observeOn keeps the order of events, so completion reaches the
                                // outer subscriber only after onNext has stored every bot info.
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors are logged and passed on to the outer subscriber.
                                Log.e(TAG, "onError: " + e.getMessage());
                                subscriber.onError(e);
                            }

                            @Override
                            public void onNext(List<PrestoBotInfo> botInfos) {
                                // A null list is skipped without raising an error.
                                if (botInfos != null) {
                                    final String currentuserId = AccountUtils.getuserId(c);
                                    for (PrestoBotInfo info : botInfos) {
                                        // Each bot is looked up by its id: a stored record is
                                        // merged with the fetched one and updated, otherwise the
                                        // fetched record is inserted.
                                        PrestoBotInfo storedInfo = BotListManager.getBotInfo(c, info.getBotId());
                                        if (storedInfo != null) {
                                            storedInfo = storedInfo.mergeBotInfos(info);
                                            DatabaseUtil.updateBotInfo(c, storedInfo);
                                        } else {
                                            DatabaseUtil.addBotInfo(c, info);
                                        }
                                    }
                                }
                            }
                        });
            }
        });
    }
}
