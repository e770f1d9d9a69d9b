package com.yahoo.android.yconfig.internal;

import com.yahoo.android.yconfig.internal.transport.Transport;

/**
 * The command carried through the fetch states (Starting, Fetching, HandlingFetchResult,
 * WaitingNextRetry, Done).
 */
public class FetchCommand {
    /**
     * Public and mutable: each fetch state reads and updates the same command.
     */
    public Transport fetcher;
    public boolean isForceFetch;
    public FetchListener listener;
    public long startTime;
    public Retry retry;
}
