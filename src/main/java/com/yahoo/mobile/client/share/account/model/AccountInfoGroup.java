/*
 * Parses one group object into its own title, description, href and auth level through the parent
 * constructor, plus a list of child items built from an optional "items" array, where each array
 * entry becomes an AccountInfoGroupItem.
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.account.model.exception.MembershipException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoGroup extends AccountInfoGroupItem {
    private List<AccountInfoGroupItem> mItems;

    public AccountInfoGroup(JSONObject response) throws JSONException, MembershipException {
        super(response);

        mItems = new ArrayList<>();
        // A missing or empty "items" array leaves an empty list rather than null.
        if (response.has("items")) {
            JSONArray itemsJSONArray = response.getJSONArray("items");
            if (itemsJSONArray.length() > 0) {
                for (int i = 0; i < itemsJSONArray.length(); i++) {
                    // An entry that is not a JSON object fails the cast with ClassCastException.
                    mItems.add(new AccountInfoGroupItem((JSONObject) itemsJSONArray.get(i)));
                }
            }
        }

    }

    public List<AccountInfoGroupItem> getItems() {
        return mItems;
    }
}
