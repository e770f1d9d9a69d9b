/*
 * Immutable Wire message with one optional field, filled in through the Builder and copied into
 * the final field when build() runs the private constructor.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Server answer to {@link KeepAliveReq} (type 4), with the interval in seconds the client keeps
 * next.
 */
public final class KeepAliveRsp extends Message {
    public static final Integer DEFAULT_KEEPALIVEINTERVAL = 0;

    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer keepAliveInterval;

    private KeepAliveRsp(Builder builder) {
        super(builder);
        // An unset interval stays null here; the DEFAULT_ constant is not put in its place.
        this.keepAliveInterval = builder.keepAliveInterval;
    }

    public static final class Builder extends Message.Builder<KeepAliveRsp> {
        public Integer keepAliveInterval;

        public Builder() {
        }

        public Builder keepAliveInterval(Integer keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        @Override
        public KeepAliveRsp build() {
            // The field is not marked required, so a message with no interval still builds.
            checkRequiredFields();
            return new KeepAliveRsp(this);
        }
    }
}
