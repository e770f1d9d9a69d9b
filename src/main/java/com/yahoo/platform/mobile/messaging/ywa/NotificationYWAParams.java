/*
 * Mutable holder for one notification event's type, title, topic and message ID. Its setters
 * return this, so MessagingYWA can fill an instance in a single chain.
 */
package com.yahoo.platform.mobile.messaging.ywa;

public class NotificationYWAParams {
    private boolean local;
    private String contentTitle;
    private String topic;
    private String messageID;
    private int samplingPercentage;

    public NotificationYWAParams() {
        // New instances report as remote, and their string fields start null, which MessagingYWA
        // leaves out of the event.
        local = false;
        samplingPercentage = 10;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public NotificationYWAParams setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }

    public String getTopic() {
        return topic;
    }

    public NotificationYWAParams setTopic(String topic) {
        this.topic = topic;
        return this;
    }

    public String getMessageID() {
        return messageID;
    }

    public NotificationYWAParams setMessageID(String messageID) {
        this.messageID = messageID;
        return this;
    }

    public boolean isLocal() {
        return local;
    }

    public NotificationYWAParams setLocal(boolean local) {
        this.local = local;
        return this;
    }
}
