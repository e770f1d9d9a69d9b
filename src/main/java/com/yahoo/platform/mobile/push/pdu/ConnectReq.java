/*
 * Wire protobuf message for the connect request. A caller sets the fields on the Builder, then
 * build() runs the required-field check and copies the values into this immutable message.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * First frame on the notification socket (type 1): the device, its keep-alive interval in
 * seconds, the protocol version and the latest message ID it has seen.
 */
public final class ConnectReq extends Message {
    /**
     * The tag numbers are the protobuf field numbers on the wire; changing one breaks decoding by
     * the peer.
     */
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String deviceID;

    /**
     * Boxed Integer, so an unset field is null rather than 0.
     */
    @ProtoField(tag = 2, type = Message.Datatype.INT32)
    public final Integer keepAliveInterval;

    @ProtoField(tag = 3, type = Message.Datatype.INT32)
    public final Integer version;

    @ProtoField(tag = 4, type = Message.Datatype.INT32)
    public final Integer msgID;

    /**
     * Private, so instances come only from Builder.build().
     */
    private ConnectReq(Builder builder) {
        super(builder);
        this.deviceID = builder.deviceID;
        this.keepAliveInterval = builder.keepAliveInterval;
        this.version = builder.version;
        this.msgID = builder.msgID;
    }

    public static final class Builder extends Message.Builder<ConnectReq> {
        /**
         * Public, mutable fields; each setter below assigns one of them and returns the builder
         * for chaining.
         */
        public String deviceID;
        public Integer keepAliveInterval;
        public Integer version;
        public Integer msgID;

        public Builder() {
        }

        public Builder deviceID(String deviceID) {
            this.deviceID = deviceID;
            return this;
        }

        public Builder keepAliveInterval(Integer keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        public Builder version(Integer version) {
            this.version = version;
            return this;
        }

        public Builder msgID(Integer msgID) {
            this.msgID = msgID;
            return this;
        }

        @Override
        public ConnectReq build() {
            // Validation runs before the message is made, so a failed check throws and no message
            // is created.
            checkRequiredFields();
            return new ConnectReq(this);
        }
    }
}
