/*
 * Immutable Wire message with one optional field, set through the Builder and copied into the
 * final field when build() runs the private constructor.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Body of the device ID registration request, with the agent's protocol version.
 */
public final class RegDeviceIDReq extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer version;

    private RegDeviceIDReq(Builder builder) {
        super(builder);
        // A version left unset on the builder stays null here.
        this.version = builder.version;
    }

    public static final class Builder extends Message.Builder<RegDeviceIDReq> {
        public Integer version;

        public Builder() {
        }

        public Builder version(Integer version) {
            this.version = version;
            return this;
        }

        @Override
        public RegDeviceIDReq build() {
            // The version is not marked required, so the check passes with it unset.
            checkRequiredFields();
            return new RegDeviceIDReq(this);
        }
    }
}
