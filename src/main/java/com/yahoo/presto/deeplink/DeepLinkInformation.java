/*
 * Immutable holder for a deep link's bot id, incoming user id, message and payload, whose validity
 * is decided once in the constructor.
 */
package com.yahoo.presto.deeplink;

public class DeepLinkInformation {
    public String getPayload() {
        return payload;
    }

    private String payload;
    private String msg;
    private boolean isValid;

    public String getBotId() {
        return botId;
    }

    private String botId;

    public String getIncomingYid() {
        return incomingYid;
    }

    private String incomingYid;

    public String getMsg() {
        return msg;
    }

    public DeepLinkInformation(String pBotId, String pIncomingYid, String pMsg, String pPayload) {
        this.botId = pBotId;
        this.incomingYid = pIncomingYid;
        this.msg = pMsg;
        this.payload = pPayload;
        // Valid when botId or incomingYid is non-null and non-empty; msg and payload do not count,
        // so botId "" with incomingYid "u1" is still valid.
        isValid = ((botId != null && !botId.isEmpty()) || (incomingYid != null && !incomingYid.isEmpty())) ? true : false;

    }

    public boolean isValid() {
        return this.isValid;
    }
}
