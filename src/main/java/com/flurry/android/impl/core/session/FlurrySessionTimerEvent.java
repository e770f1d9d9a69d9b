package com.flurry.android.impl.core.session;

import com.flurry.android.impl.core.event.Event;

/**
 * Posted when the session timer runs out.
 */
public class FlurrySessionTimerEvent extends Event {
    /**
     * Listeners are registered under this name; changing it stops delivery to them.
     */
    public static final String kEventName = "com.flurry.android.sdk.FlurrySessionTimerEvent";

    public FlurrySessionTimerEvent() {
        super(kEventName);
    }
}
