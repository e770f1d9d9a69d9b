/*
 * Shows a message's suggested responses as a horizontally scrolling row of chips. Each setMessage
 * call builds a fresh SuggestedResponsesAdapter, copies in the stored listener and theme id, and
 * swaps it in, so both settings carry over to later messages. setSuggestedResponseSelectedListener
 * and setResponseTheme also push their values into whichever adapter is current.
 */
package com.yahoo.presto.suggestedresponses;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.viewholders.SuggestedResponseSelectedListener;

/**
 * Presto suggested responses view
 */

public class SuggestedResponsesView extends RecyclerView {

    private SuggestedResponsesAdapter suggestedResponsesAdapter;
    private String mSuggestedResponseThemeId;

    /**
     * listener that would be invoked when a suggested response selected.
     */
    private SuggestedResponseSelectedListener suggestedResponsesViewListener;

    public SuggestedResponsesView(Context context) {
        super(context);

        initialize();
    }

    public SuggestedResponsesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SuggestedResponsesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Shared by all three constructors. It sets a horizontal linear layout and creates an adapter
     * that is kept but not attached; that adapter only gives the listener and theme setters a
     * target before the first setMessage.
     */
    private void initialize() {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(llm);

        // Default adapter
        this.suggestedResponsesAdapter = new SuggestedResponsesAdapter();
    }

    public void setSuggestedResponseSelectedListener(SuggestedResponseSelectedListener listener) {
        this.suggestedResponsesViewListener = listener;

        if (this.suggestedResponsesAdapter != null) {
            this.suggestedResponsesAdapter.setSuggestedResponseSelectedListener(listener);
        }
    }

    public void setMessage(PrestoMessage message) {
        SuggestedResponsesAdapter adapter = new SuggestedResponsesAdapter();
        adapter.setMessage(message);
        adapter.setSuggestedResponseSelectedListener(this.suggestedResponsesViewListener);
        adapter.setThemeId(mSuggestedResponseThemeId);

        // Passing true removes and recycles the old chip views, so none are reused with bindings
        // from the previous adapter.
        swapAdapter(adapter, true);
        this.suggestedResponsesAdapter = adapter;
    }

    public void setResponseTheme(String themeId) {
        // Only the first non-null id is kept: setResponseTheme("pink") followed by
        // setResponseTheme("aqua") leaves "pink" in effect.
        if (mSuggestedResponseThemeId == null) {
            mSuggestedResponseThemeId = themeId;
        }
        if (suggestedResponsesAdapter != null) {
            // Chips already on screen keep their color until they are rebound.
            suggestedResponsesAdapter.setThemeId(mSuggestedResponseThemeId);
        }
    }
}
