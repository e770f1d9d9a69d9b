/*
 * Immutable Wire message with one optional field, set through the Builder and copied into the
 * final field when build() calls the private constructor.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Heartbeat on the notification socket (type 3), with the interval in seconds.
 */
public final class KeepAliveReq extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer keepAliveInterval;

    private KeepAliveReq(Builder builder) {
        super(builder);
        // An interval never set on the builder stays null here.
        this.keepAliveInterval = builder.keepAliveInterval;
    }

    public static final class Builder extends Message.Builder<KeepAliveReq> {
        public Integer keepAliveInterval;

        public Builder() {
        }

        public Builder keepAliveInterval(Integer keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        @Override
        public KeepAliveReq build() {
            // The interval is not marked required, so this check passes with it unset and the
            // message is still built.
            checkRequiredFields();
            return new KeepAliveReq(this);
        }
    }
}
