package com.yahoo.presto.viewholders;

import com.yahoo.presto.data.PrestoMessage;

/**
 * A listener for when suggested responses should show/hide
 */
public interface MessageSuggestedResponseListener {
    /**
     * Called when suggested responses should be shown
     */
    void onShowSuggestedResponses(PrestoMessage message);

    /**
     * Called when suggested responses should be hidden
     */
    void onHideSuggestedResponses();

}
