/*
 * Converts the "results.credentials" array of a linked-accounts response into LinkedAccount
 * objects, tagging each one with the caller's yid as its username. Entries typed "mailbox" become
 * type 0 and "social" become type 1, matching LinkedAccountsHolder; other types are dropped. Any
 * parse failure discards the whole list and returns null, so callers must handle null separately
 * from an empty list.
 */
package com.yahoo.mobile.client.share.account.model;

import com.yahoo.mobile.client.share.account.model.exception.MembershipException;
import com.yahoo.mobile.client.share.account.util.JSONHelper;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.mobile.client.share.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkedAccountsResponseParser {

    private static final String TAG = "LinkedAccountsResponseParser";

    public static List<LinkedAccount> getLinkedAccountsListFromJson(String yid, JSONObject jsonObject) {
        List<LinkedAccount> accounts = new ArrayList<>();
        try {
            JSONArray credentialsArray = jsonObject.getJSONObject("results").getJSONArray("credentials");
            for (int i = 0; i < credentialsArray.length(); i++) {
                JSONObject credentialWrapper = credentialsArray.getJSONObject(i);
                // Each array element must wrap its data in a "credential" object; a missing
                // wrapper throws and ends the whole parse.
                JSONObject credential = credentialWrapper.getJSONObject("credential");
                String type = JSONHelper.getOptionalField(credential, "type");
                if (Util.isEmpty(type)) {
                    // unknown account. skip
                    continue;
                }
                String email = JSONHelper.getOptionalField(credential, "email");
                // spid is read through getRequiredField before the type is matched. If that read
                // fails for any entry with a non-empty type, even one later dropped, the whole
                // parse ends.
                String spid = JSONHelper.getRequiredField(credential, "spid");
                // type 0 is mail, type 1 is social
                if ("mailbox".equals(type)) {
                    accounts.add(new LinkedAccount(yid, email, spid, 0));
                } else if ("social".equals(type)) {
                    accounts.add(new LinkedAccount(yid, email, spid, 1));
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "JSON Exception: " + ex.getLocalizedMessage());
            accounts = null;
        } catch (MembershipException ex) {
            Log.e(TAG, "Membership Exception: " + ex.getLocalizedMessage());
            accounts = null;
        }
        return accounts;
    }
}
