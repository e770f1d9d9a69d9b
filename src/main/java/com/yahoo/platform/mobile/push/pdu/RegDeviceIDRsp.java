/*
 * Immutable Wire message: the Builder gathers the return code, the device ID and the error text,
 * and build() passes the builder to the private constructor, which copies all three into final
 * fields.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Answer of the device ID registration: retCode 200 with the new device ID, or an error message.
 */
public final class RegDeviceIDRsp extends Message {
    public static final Integer DEFAULT_RETCODE = 0;

    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer retCode;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String deviceID;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String errMsg;

    /**
     * Unset fields stay null here; DEFAULT_RETCODE is not put in for a missing retCode.
     */
    private RegDeviceIDRsp(Builder builder) {
        super(builder);
        this.retCode = builder.retCode;
        this.deviceID = builder.deviceID;
        this.errMsg = builder.errMsg;
    }

    public static final class Builder extends Message.Builder<RegDeviceIDRsp> {
        public Integer retCode;
        public String deviceID;
        public String errMsg;

        public Builder() {
        }

        public Builder retCode(Integer retCode) {
            this.retCode = retCode;
            return this;
        }

        public Builder deviceID(String deviceID) {
            this.deviceID = deviceID;
            return this;
        }

        public Builder errMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        @Override
        public RegDeviceIDRsp build() {
            // None of the fields is marked required, so a response with only an error message
            // still builds.
            checkRequiredFields();
            return new RegDeviceIDRsp(this);
        }
    }
}
