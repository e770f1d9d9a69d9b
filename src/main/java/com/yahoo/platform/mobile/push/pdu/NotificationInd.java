/*
 * Immutable Wire message with five optional fields, two strings and two byte strings among them;
 * the Builder gathers them through chained setters, and build() passes the builder to the private
 * constructor, which copies every field across unchanged.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * A notification pushed by the server (type 5): the target application, the content (UTF-8 JSON),
 * the message ID (1 to 8 bytes, big-endian) and the producer and topic.
 */
public final class NotificationInd extends Message {
    public static final ByteString DEFAULT_CONTENT = ByteString.EMPTY;
    public static final ByteString DEFAULT_MSGID = ByteString.EMPTY;

    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String appID;

    /**
     * Carried as raw bytes, so reading it as JSON text means decoding it as UTF-8 first.
     */
    @ProtoField(tag = 2, type = Message.Datatype.BYTES)
    public final ByteString content;

    /**
     * Read as one big-endian number, the two bytes 0x01 0x2C give 1 × 256 + 44 = 300.
     */
    @ProtoField(tag = 3, type = Message.Datatype.BYTES)
    public final ByteString msgID;

    @ProtoField(tag = 4, type = Message.Datatype.STRING)
    public final String prodID;

    @ProtoField(tag = 5, type = Message.Datatype.STRING)
    public final String topicID;

    /**
     * Fields never set on the builder are null here, not the empty DEFAULT_ byte strings.
     */
    private NotificationInd(Builder builder) {
        super(builder);
        this.appID = builder.appID;
        this.content = builder.content;
        this.msgID = builder.msgID;
        this.prodID = builder.prodID;
        this.topicID = builder.topicID;
    }

    public static final class Builder extends Message.Builder<NotificationInd> {
        public String appID;
        public ByteString content;
        public ByteString msgID;
        public String prodID;
        public String topicID;

        public Builder() {
        }

        public Builder appID(String appID) {
            this.appID = appID;
            return this;
        }

        public Builder content(ByteString content) {
            this.content = content;
            return this;
        }

        public Builder msgID(ByteString msgID) {
            this.msgID = msgID;
            return this;
        }

        public Builder prodID(String prodID) {
            this.prodID = prodID;
            return this;
        }

        public Builder topicID(String topicID) {
            this.topicID = topicID;
            return this;
        }

        @Override
        public NotificationInd build() {
            // None of the five fields is marked required, so this check passes even on an empty
            // builder.
            checkRequiredFields();
            return new NotificationInd(this);
        }
    }
}
