/*
 * Wire message with no fields; building one through its Builder yields the bare acknowledgement.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;

/**
 * Acknowledges a {@link NotificationInd} (type 7); it has no fields.
 */
public final class NotificationIndAck extends Message {
    private NotificationIndAck(Builder builder) {
        super(builder);
    }

    public static final class Builder extends Message.Builder<NotificationIndAck> {
        public Builder() {
        }

        @Override
        public NotificationIndAck build() {
            // With no fields to check, this check always passes.
            checkRequiredFields();
            return new NotificationIndAck(this);
        }
    }
}
