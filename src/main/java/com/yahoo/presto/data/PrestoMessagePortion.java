/*
 * Carries one message entry from a server reply: its type, text and id, as filled by the response
 * parser.
 */
package com.yahoo.presto.data;

class PrestoMessagePortion {

    public String type;
    public String text;
    public String message_id;

    public PrestoMessagePortion(String type, String text, String message_id)
    {
        this.type = type;
        this.text = text;
        this.message_id = message_id;
    }
}
