/*
 * Flags whether typing is shown; botOriginName holds a conversation id.
 */
package com.yahoo.presto.event;

public class ShowTypingEvent {
    public boolean showShowTyping;
    public String botOriginName;
}
