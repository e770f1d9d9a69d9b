/*
 * Adds to the Snoopy event one flag, fixed at construction, that tells whether the event is timed;
 * every other argument goes unchanged to the YSNEvent constructor.
 */
package com.yahoo.mobile.client.android.snoopy;

import java.util.List;
import java.util.Map;

/**
 * An event whose duration Flurry measures, from its start event to its end event.
 */
public class YSNTimedEvent extends YSNEvent {

    /**
     * Final and set only in the constructor, so an event never switches between timed and untimed.
     */
    private final boolean mTimed;

    public YSNTimedEvent(YSNSnoopy.YSNEventType eventType, String eventName, long spaceid, Map<String, Object> params,
            List<Map<String, String>> linkViews, boolean fromUserInteraction, String containerType,
            String containerState, String sdkName, long seqId, boolean timed) {
        super(eventType, eventName, spaceid, params, linkViews, fromUserInteraction, containerType, containerState,
                sdkName, seqId);
        mTimed = timed;
    }

    public boolean isTimed() {
        return mTimed;
    }
}
