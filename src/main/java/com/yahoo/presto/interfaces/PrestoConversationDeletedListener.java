/*
 * Callback for a conversation swiped in the chooser list, given the adapter, the row's container
 * view and its position.
 */
package com.yahoo.presto.interfaces;

import android.view.View;

import com.yahoo.presto.adapters.PrestoConversationChooserAdapter;
import com.yahoo.presto.data.PrestoConversation;

public interface PrestoConversationDeletedListener {
    void onConversationSwiped(PrestoConversation chatConversation, PrestoConversationChooserAdapter chatConversationChooserAdapter, View chatConversationContainerView, int position);

}
