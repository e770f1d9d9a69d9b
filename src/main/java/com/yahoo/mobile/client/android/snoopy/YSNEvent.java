package com.yahoo.mobile.client.android.snoopy;

import java.util.List;
import java.util.Map;

/**
 * This class defines a YSNEvent object that contains all the information being logged.
 *
 */
public class YSNEvent {
    /* Event type */
    public final YSNSnoopy.YSNEventType mEventType;

    /* Name of the action performed by the user. */
    public final String mEventName;

    /* Spaceid of the event generated */
    public final long mSpaceid;

    /* Container this event originated from. */
    public final String mContainerType;

    /* Container state this event originate from. */
    public final String mContainerState;

    /* List of link views being reported for the user event. */
    public final List<Map<String, String>> mLinkViews;

    /**
     * Set when the event came from a user action, and rendered as usergenf=1 or 0 by toString.
     */
    public final boolean mFromUserInteraction;

    /* The parameter store for this event. */
    public Map<String, Object> mParams;

    /* Sequence number of this event */
    public final long mSeqId;

    /* SDK Name of the event produced */
    public final String mSdkName;

    /**
     * Constructs a YSNEvent.
     *
     * @param eventType
     *            type of the event.
     * @param eventName
     *            name of the event.
     * @param spaceid
     *            spaceid of the event
     * @param params
     *            extended params for the event
     * @param linkViews
     *            link views for the event
     * @param fromUserInteraction
     *            A flag showing if the user event happened due to some user interaction
     * @param containerType
     *            Container the event is coming from (App, Watch, Notification, etc)
     * @param containerState
     *            Container state of the container that raised the event (Is App in foreground,
     *            background)
     * @param sdkName
     *            Name of the SDK across this event produced
     * @param seqId
     *            Sequence number assigned to this event
     */
    public YSNEvent(YSNSnoopy.YSNEventType eventType, String eventName, long spaceid, Map<String, Object> params,
            List<Map<String, String>> linkViews, boolean fromUserInteraction, String containerType,
            String containerState, String sdkName, long seqId) {
        mEventType = eventType;
        mEventName = eventName;
        mSpaceid = spaceid;
        mParams = params;
        mFromUserInteraction = fromUserInteraction;
        mLinkViews = linkViews;
        mContainerType = containerType;
        mContainerState = containerState;
        mSdkName = sdkName;
        mSeqId = seqId;
    }

    @Override
    public String toString() {
        // Used for debug logs only. Example: "app_start {lseq=0}usergenf=0", with no space before
        // usergenf.
        String resultString = "";
        resultString += mEventName + " ";
        if (mParams != null)
            resultString += mParams.toString();
        resultString += "usergenf=" + (mFromUserInteraction ? 1 : 0);
        return resultString;
    }
}
