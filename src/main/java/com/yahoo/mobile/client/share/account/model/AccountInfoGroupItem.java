/*
 * Reads the four optional string fields of one group entry from a JSON object, mapping the keys
 * "desc" and "href" onto description and uri. The fields are set once in the constructor and only
 * read afterwards.
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.account.model.exception.MembershipException;
import com.yahoo.mobile.client.share.account.util.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class defining an item in the groups array in the response of Account Groups API
 */
public class AccountInfoGroupItem {

    private String title;
    private String description;
    private String uri;
    private String authLevel;

    public AccountInfoGroupItem(JSONObject response) throws JSONException, MembershipException {
        // A null object is rejected with IllegalArgumentException before any field is read.
        if(response == null){
            throw new IllegalArgumentException("response can't be null");
        }

        title = JSONHelper.getOptionalField(response, "title");
        // The JSON key is "desc", not "description", so the field name and key differ.
        description = JSONHelper.getOptionalField(response, "desc");
        // The link arrives under "href" and is exposed through getUri.
        uri = JSONHelper.getOptionalField(response, "href");
        authLevel = JSONHelper.getOptionalField(response, "authLevel");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUri() {
        return uri;
    }

    public String getAuthLevel() {
        return authLevel;
    }
}
