/*
 * Squidi module that provides one PrestoConversationChooserAdapter, built with the context given
 * to the constructor, as a singleton.
 */
package com.yahoo.presto.adapters;

import android.content.Context;

import com.yahoo.squidi.AbstractModule;
import com.yahoo.squidi.Provides;

import javax.inject.Singleton;

public class ChatChooserModule implements AbstractModule {
    private Context mActivityContext;

    public ChatChooserModule(Context context) {
        this.mActivityContext = context;
    }


    @Provides
    @Singleton
    PrestoConversationChooserAdapter providePrestoGroupChooserAdapter() {
        return new PrestoConversationChooserAdapter(mActivityContext);
    }
}
