/*
 * Immutable Wire message: the Builder gathers the application ID, device ID, expiry and version
 * through chained setters, and build() passes the builder to the private constructor, which copies
 * the four values into final fields.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Body of the app token request: the application, the device, the expiry and the protocol
 * version.
 */
public final class RegAppTokenReq extends Message {
    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String appID;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String deviceID;

    /**
     * A 32-bit integer on the wire; the message gives it no unit and no default.
     */
    @ProtoField(tag = 3, type = Message.Datatype.INT32)
    public final Integer expire;

    @ProtoField(tag = 4, type = Message.Datatype.INT32)
    public final Integer version;

    /**
     * Any field never set on the builder stays null here; this class declares no default
     * constants.
     */
    private RegAppTokenReq(Builder builder) {
        super(builder);
        this.appID = builder.appID;
        this.deviceID = builder.deviceID;
        this.expire = builder.expire;
        this.version = builder.version;
    }

    public static final class Builder extends Message.Builder<RegAppTokenReq> {
        public String appID;
        public String deviceID;
        public Integer expire;
        public Integer version;

        public Builder() {
        }

        public Builder appID(String appID) {
            this.appID = appID;
            return this;
        }

        public Builder deviceID(String deviceID) {
            this.deviceID = deviceID;
            return this;
        }

        public Builder expire(Integer expire) {
            this.expire = expire;
            return this;
        }

        public Builder version(Integer version) {
            this.version = version;
            return this;
        }

        @Override
        public RegAppTokenReq build() {
            // None of the four fields is marked required, so a partly filled builder still builds.
            checkRequiredFields();
            return new RegAppTokenReq(this);
        }
    }
}
