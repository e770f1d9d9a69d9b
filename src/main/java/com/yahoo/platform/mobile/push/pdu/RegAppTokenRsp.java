/*
 * Immutable Wire message: the Builder gathers the return code, token and error text, and build()
 * passes the builder to the private constructor, which copies all three into final fields.
 */
package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * Answer of the app token request: retCode 200 with the token, or an error message.
 */
public final class RegAppTokenRsp extends Message {
    public static final Integer DEFAULT_RETCODE = 0;

    @ProtoField(tag = 1, type = Message.Datatype.INT32)
    public final Integer retCode;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String appToken;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String errMsg;

    /**
     * Unset fields stay null, so a retCode never set reads as null rather than DEFAULT_RETCODE.
     */
    private RegAppTokenRsp(Builder builder) {
        super(builder);
        this.retCode = builder.retCode;
        this.appToken = builder.appToken;
        this.errMsg = builder.errMsg;
    }

    public static final class Builder extends Message.Builder<RegAppTokenRsp> {
        public Integer retCode;
        public String appToken;
        public String errMsg;

        public Builder() {
        }

        public Builder retCode(Integer retCode) {
            this.retCode = retCode;
            return this;
        }

        public Builder appToken(String appToken) {
            this.appToken = appToken;
            return this;
        }

        public Builder errMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        @Override
        public RegAppTokenRsp build() {
            // No field is marked required, so a response with only an error message, or with
            // nothing at all, still builds.
            checkRequiredFields();
            return new RegAppTokenRsp(this);
        }
    }
}
