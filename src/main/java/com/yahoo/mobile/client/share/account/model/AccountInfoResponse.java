/*
 * Parses the full Account Groups response string into a list of AccountInfoGroup objects, one per
 * entry of the top-level "groups" array. Each group parses its own items in turn, so a malformed
 * entry at any depth throws out of this constructor.
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.account.model.exception.MembershipException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class defining the response of Account Groups API
 */
public class AccountInfoResponse {
    private List<AccountInfoGroup> mGroups;

    public AccountInfoResponse(String response) throws JSONException, MembershipException {
        if(response == null){
            throw new IllegalArgumentException("response can't be null");
        }

        mGroups = new ArrayList<AccountInfoGroup>();

        // Text that is not a JSON object throws JSONException here.
        JSONObject jo = new JSONObject(response);
        // Without a "groups" key the list stays empty, not null.
        if (jo.has("groups")) {
            JSONArray jsonArray = jo.getJSONArray("groups");
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    mGroups.add(new AccountInfoGroup((JSONObject) jsonArray.get(i)));
                }
            }
        }

    }

    public List<AccountInfoGroup> getGroups() {
        return mGroups;
    }

}
