package com.yahoo.mobile.client.share.account.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the profile image upload: {"image": {"imageUrl": string}}, the address of the stored
 * picture.
 */
public class UploadProfileImageResponse {

    private final String mImageUrl;

    /**
     * @throws JSONException when the reply is not JSON or has no image object
     */
    public UploadProfileImageResponse(String json) throws JSONException {
        // A missing imageUrl gives null rather than an exception; only a missing image object
        // throws.
        mImageUrl = new JSONObject(json).getJSONObject("image").optString("imageUrl", null);
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
