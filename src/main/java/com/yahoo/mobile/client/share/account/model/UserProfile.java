package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.account.util.JSONHelper;

import org.json.JSONObject;

/**
 * The public profile fields a user can change, sent to the profile service.
 */
public class UserProfile {

    private final String mNickname;

    /**
     * Copies the builder's value, so later changes to the builder don't alter this profile.
     */
    private UserProfile(Builder builder) {
        mNickname = builder.mNickname;
    }

    public String getNickname() {
        return mNickname;
    }

    /**
     * Produces {"profile": {"nickname": string}}, the shape the profile service returns profiles
     * in; a null nickname is left out.
     */
    public String toJson() {
        JSONObject profile = new JSONObject();
        // A null nickname puts nothing, so the body is then {"profile":{}}.
        JSONHelper.writeJONObject(profile, "nickname", mNickname);
        JSONObject body = new JSONObject();
        JSONHelper.writeJONObject(body, "profile", profile);
        return body.toString();
    }

    public static class Builder {
        private String mNickname;

        public Builder() {
        }

        public Builder setNickname(String nickname) {
            mNickname = nickname;
            return this;
        }

        public UserProfile build() {
            return new UserProfile(this);
        }
    }
}
