/*
 * Immutable Wire message: the Builder gathers retcode and msgWindow through chained setters, and
 * build() hands itself to the private constructor, which is the only way to make one.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Server answer to {@link ConnectReq} (type 2): retcode 200 accepts the connection; msgWindow is
 * the duplicate window for message IDs.
 */
public final class ConnectRsp extends Message {
    public static final Integer DEFAULT_RETCODE = 0;
    public static final Integer DEFAULT_MSGWINDOW = 0;

    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer retcode;

    @ProtoField(tag = 2, type = Message.Datatype.INT32)
    public final Integer msgWindow;

    private ConnectRsp(Builder builder) {
        super(builder);
        this.retcode = builder.retcode;
        // The constructor copies the builder's values as they are, so an unset field is null here,
        // not the DEFAULT_ value declared above.
        this.msgWindow = builder.msgWindow;
    }

    public static final class Builder extends Message.Builder<ConnectRsp> {
        public Integer retcode;
        public Integer msgWindow;

        public Builder() {
        }

        public Builder retcode(Integer retcode) {
            this.retcode = retcode;
            return this;
        }

        public Builder msgWindow(Integer msgWindow) {
            this.msgWindow = msgWindow;
            return this;
        }

        @Override
        public ConnectRsp build() {
            // No field carries a required label, so this check passes even with both fields unset.
            checkRequiredFields();
            return new ConnectRsp(this);
        }
    }
}
