/*
 * Configures the base loader for the live list: stored bots with live set, fetched from
 * NetworkUtil's live bots URL.
 */
package com.yahoo.presto.bot;

import android.content.Context;

import com.yahoo.presto.networking.NetworkUtil;

import javax.inject.Singleton;

@Singleton
public class LiveBotListManager extends BotListManager{
    public LiveBotListManager(final Context pContextUtil) {
        super();
        mContext = pContextUtil;
        isLiveBotList = true;
        botListUrl = NetworkUtil.getLiveBotsURL();
    }

}
