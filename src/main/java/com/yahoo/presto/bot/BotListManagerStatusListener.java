package com.yahoo.presto.bot;

/**
 * Notified when a {@link BotListManager} has loaded its bot list or failed to load it.
 */
public interface BotListManagerStatusListener {
    /**
     * sender is the manager that loaded, so one listener can serve several managers.
     */
    void botListReady(BotListManager sender);
    
    void botListLoadFail(BotListManager sender);
}
