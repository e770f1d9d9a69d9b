/*
 * Carries a registration token, posted after a matching registration acknowledgement.
 */
package com.yahoo.presto.event;

public class NewFCMRegEvent {
    public String regId;

    public NewFCMRegEvent(String message) {
        regId = message;
    }

}
