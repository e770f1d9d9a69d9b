package com.yahoo.presto.viewholders;

import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.data.SuggestedResponse;

/**
 * A listener for when a suggested response is selected
 */
public interface SuggestedResponseSelectedListener {
    /**
     * Called when a suggested response is selected
     *
     * @param message The message containing the response
     * @param response The response
     */
    void onSuggestedResponseSelected(PrestoMessage message, SuggestedResponse response);
}
