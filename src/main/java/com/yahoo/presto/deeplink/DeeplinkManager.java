/*
 * Singleton holder for the most recently stored DeepLinkInformation; it starts as null, and each
 * set replaces the previous value.
 */
package com.yahoo.presto.deeplink;

import javax.inject.Singleton;

@Singleton
public class DeeplinkManager {
    private DeepLinkInformation deepLinkInformation = null;

    public DeepLinkInformation getLastDeepLinkInformation() {
        return deepLinkInformation;
    }

    public void setLastDeepLinkInformation(DeepLinkInformation deepLinkInformation) {
        this.deepLinkInformation = deepLinkInformation;
    }
}
