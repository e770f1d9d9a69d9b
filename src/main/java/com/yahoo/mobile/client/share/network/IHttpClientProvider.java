package com.yahoo.mobile.client.share.network;

import org.apache.http.impl.client.AbstractHttpClient;

/**
 * Provides the HTTP client that executes requests.
 */
public interface IHttpClientProvider {
    /**
     * Returns the mutable AbstractHttpClient, so callers can change its settings and handlers.
     */
    AbstractHttpClient getHttpClient();
}
