/*
 * Parses a profile JSON body into a guid, an image URL, first and last names, a nickname, a
 * member-since value and the primary email. The constructor reads everything into locals first and
 * assigns the fields only after the required reads succeed. A thrown JSONException therefore
 * leaves no object at all. The getters return the stored values unchanged.
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodProfileResponse {

    private String guid;
    private String imageUri;
    private String primaryEmail;
    private String firstName;
    private String lastName;
    private String nickname;
    private String memberSince;


    public GoodProfileResponse(String response) throws JSONException, IllegalArgumentException {
        if (response == null) {
            throw new IllegalArgumentException("response can't be null");
        }

        // "profile", its "guid" and "image.imageUrl" are required and throw a JSONException when
        // missing. The names and the nickname use optString, which returns an empty string
        // instead.
        JSONObject lProfile = new JSONObject(response).getJSONObject("profile");
        String lguid = lProfile.getString("guid");
        String lImageUrl = lProfile.getJSONObject("image").getString("imageUrl");
        String lFirstName = lProfile.optString("givenName");
        String lLastName = lProfile.optString("familyName");
        String lNickname = lProfile.optString(("nickname"));
        String lPrimaryEmail = null;
        JSONObject lEmailJSONObject = lProfile.optJSONObject("emails");

        // "emails" may be a single object or an array of objects
        if (Util.isEmpty(lEmailJSONObject)) {
            // When "emails" is an array, every entry is scanned and non-object entries are
            // skipped. If several entries are marked primary, the last one's handle wins; if none
            // is, primaryEmail stays null.
            JSONArray lEmailJSONArray = lProfile.optJSONArray("emails");
            if (!Util.isEmpty(lEmailJSONArray)) {
                for (int i = 0; i < lEmailJSONArray.length(); i++) {
                    JSONObject lEmail = lEmailJSONArray.optJSONObject(i);

                    if (!Util.isEmpty(lEmail)) {
                        boolean lIsPrimaryEmail = lEmail.optBoolean("primary");
                        if (lIsPrimaryEmail) {
                            lPrimaryEmail = lEmail.optString("handle");
                        }
                    }
                }
            }
        } else {
            // A single email object yields a handle only when its "primary" flag is true.
            boolean lIsPrimaryEmail = lEmailJSONObject.optBoolean("primary");
            if (lIsPrimaryEmail) {
                lPrimaryEmail = lEmailJSONObject.optString("handle");
            }
        }

        /*
           If one row fails, don't update anything, because something must be wrong.
         */

        guid = lguid;
        firstName = lFirstName;
        lastName = lLastName;
        nickname = lNickname;
        imageUri = lImageUrl;
        primaryEmail = lPrimaryEmail;
        // This is read straight from the profile with optString, so a missing value becomes an
        // empty string rather than null.
        memberSince = lProfile.optString("memberSince");
    }

    public String getGuid() {
        return guid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public String getMemberSince() {
        return memberSince;
    }
}
