package com.yahoo.mobile.client.android.snoopy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * This class is responsible for creating all event objects.
 *
 */
public class YSNEventFactory implements Observer {

    // Make this thread safe
    private volatile static YSNEventFactory instance;
    private static Object mLock = new Object();

    // keep track of the events sent
    private volatile String previousScreenName;
    private volatile long previousScreenNameTimestamp;

    private volatile YSNAppLifecycleEventGenerator.LIFECYCLE_EVENT previousLifecycleType;
    private volatile long previousLifecycleTimestamp;
    private volatile int lifeCycleEventCounter = 0;

    // lazy initialization: double-checked locking
    static public YSNEventFactory getInstance() {
        // The volatile field makes the first unlocked check see a fully built instance.
        if (instance == null) {
            synchronized(mLock) {
                if (instance == null) {
                    instance = new YSNEventFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Generate an event with current and previous event timestamp params
     */
    public YSNEvent generateEvent(YSNSnoopy.YSNEventType eventType, String name, long spaceId, Map<String, Object> parameters,
            List<Map<String, String>> linkViews, boolean fromUserInteraction,
            String containerType, String containerState) {
        // This overload always uses a null SDK name and takes the sequence id from the current
        // YSNSnoopy sequence.
        return generateEvent(eventType, name, spaceId, parameters, linkViews, fromUserInteraction,
                containerType, containerState, null, YSNSnoopy.getInstance().getSequenceId());
    }

    /**
     * Generate an event with custom SDK name and custom sequence number
     * Adds previous event timestamp params to events for consecutive Screenview and Lifecycle events
     *
     * @param sdkName
     *            Name of the SDK across this event produced
     * @param seqId
     *            Sequence number assigned to this event
     */
    public YSNEvent generateEvent(YSNSnoopy.YSNEventType eventType, String name, long spaceId, Map<String, Object> parameters,
                                  List<Map<String, String>> linkViews, boolean fromUserInteraction,
                                  String containerType, String containerState, String sdkName, long seqId) {
        // make sure parameters is non null
        if (parameters == null)
            parameters = new HashMap<String, Object>();

        // The previous-event params are added to the caller's map in place, so a reused map keeps
        // keys from earlier events.
        if (eventType == YSNSnoopy.YSNEventType.SCREENVIEW) {
            // add previous screen event params
            addPreviousScreenParams(parameters);
        } else if (eventType == YSNSnoopy.YSNEventType.LIFECYCLE) {
            // add previous lifecycle event and screenview params
            addPreviousScreenParams(parameters);
            // Previous values are the ones recorded by update() from the last notified event, so
            // events that were generated but never notified are not counted.
            addPreviousLifecycleParams(parameters);
            addLifeCycleSeqNum(parameters);
        }
        YSNEvent event = new YSNEvent(eventType, name, spaceId, parameters, linkViews, fromUserInteraction,
                containerType, containerState, sdkName, seqId);
        return event;
    }

    public synchronized void setPreviousScreenNameAndTimestamp(String screenName, long timeStamp) {
        previousScreenName = screenName;
        previousScreenNameTimestamp = timeStamp;
    }

    public synchronized void addPreviousScreenParams(Map<String, Object> params) {
        if (previousScreenName != null) {
            params.put("prsevent", previousScreenName.toString());
            params.put("prsevets", String.valueOf(previousScreenNameTimestamp));
        }
    }

    public synchronized void setPreviousLifecycleEventAndTimestamp(YSNAppLifecycleEventGenerator.LIFECYCLE_EVENT lifeCycleType, long timeStamp) {
        previousLifecycleType = lifeCycleType;
        previousLifecycleTimestamp = timeStamp;
    }

    public synchronized void addPreviousLifecycleParams(Map<String, Object> params) {
        if (previousLifecycleType != null) {
            params.put("prlevent", previousLifecycleType.toString());
            params.put("prlevets", String.valueOf(previousLifecycleTimestamp));
        }
    }

    /**
     *  Adds an increasing lifecycle sequence number shared by all lifecycle events
     */
    public synchronized void addLifeCycleSeqNum(Map<String, Object> params) {
        // Post-increment, so the first lifecycle event gets lseq 0. The counter is shared by all
        // lifecycle types and is never reset.
        params.put("lseq", lifeCycleEventCounter++);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof YSNEvent) {
            YSNEvent event = (YSNEvent) data;
            if (event.mEventType == YSNSnoopy.YSNEventType.SCREENVIEW) {
                // Uses the time the event was notified, not the time it was created, and in
                // milliseconds, while fvisitts is in seconds.
                setPreviousScreenNameAndTimestamp(event.mEventName, System.currentTimeMillis());
            } else if (event.mEventType == YSNSnoopy.YSNEventType.LIFECYCLE) {
                // valueOf throws for a lifecycle event whose name is not one of the four
                // LIFECYCLE_EVENT constants.
                YSNAppLifecycleEventGenerator.LIFECYCLE_EVENT lifecycleEventType = YSNAppLifecycleEventGenerator.LIFECYCLE_EVENT.valueOf(event.mEventName);
                setPreviousLifecycleEventAndTimestamp(lifecycleEventType, System.currentTimeMillis());
            }
        }
    }
}
