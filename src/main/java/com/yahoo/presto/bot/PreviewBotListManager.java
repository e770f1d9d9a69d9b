/*
 * Bot list manager for preview bots: it marks the list as not live and points the inherited bot
 * list URL at the preview bots address.
 */
package com.yahoo.presto.bot;

import android.content.Context;

import com.yahoo.presto.networking.NetworkUtil;

import javax.inject.Singleton;

@Singleton
public class PreviewBotListManager extends BotListManager{

     public PreviewBotListManager(Context context){
        mContext = context;

        isLiveBotList = false;
        botListUrl = NetworkUtil.getPreviewBotsURL();

        mContext = context;
    }
}
