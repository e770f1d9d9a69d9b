/*
 * Carries a message text and image URL; posted with both null after messages are stored.
 */
package com.yahoo.presto.event;

public class NewMessageEvent {

    public String message;
    public String imgUrl;

    public NewMessageEvent(String message, String imgUrl) {
        this.message = message;
        this.imgUrl = imgUrl;
    }

}
