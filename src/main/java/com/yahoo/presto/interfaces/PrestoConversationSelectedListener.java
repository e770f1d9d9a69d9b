package com.yahoo.presto.interfaces;

import android.support.v4.app.ActivityOptionsCompat;

import com.yahoo.presto.data.PrestoBotInfo;

/**
 * Interface to pass data from the Chat Conversation Chooser to the navigation drawer container
 * activity
 */
public interface PrestoConversationSelectedListener {
    /**
     * When a the user selects navigates from one conversition to another
     */
    void onBotSelected(PrestoBotInfo botInfo, ActivityOptionsCompat options);
}
