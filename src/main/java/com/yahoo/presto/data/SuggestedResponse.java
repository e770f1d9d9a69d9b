package com.yahoo.presto.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestedResponse {

    public final String text;
    public final String payload;
    public final String url;

    public SuggestedResponse(String text, String payload, String url) {
        this.text = text;
        this.payload = payload;
        this.url = url;
    }

    /**
     * This method parses the array of suggested response and creates a list of SuggestedResponse objects
     * @param rawSuggestions : array of raw suggestions received from server
     * @return : List of parsed suggested response objects
     */
    public static List<SuggestedResponse> parse(JSONArray rawSuggestions) {

        List<SuggestedResponse> suggestedResponses = new ArrayList<>();

        // A null or empty array yields an empty list, never null.
        if (rawSuggestions != null && rawSuggestions.length() > 0) {
            final int length = rawSuggestions.length();

            for (int i = 0; i < length; i++) {
                Object obj = rawSuggestions.opt(i);
                // Entries that are neither a string nor a JSON object come back null and are
                // dropped, so the result can be shorter than the input.
                SuggestedResponse sr = parse(obj);
                if (sr != null) {
                    suggestedResponses.add(sr);
                }
            }
        }

        return suggestedResponses;
    }

    /**
     * This method parses the Json object of suggestion into SuggestedResponse object
     * @param suggestion : raw suggestion object received from server
     * @return : SuggestedResponse object
     */
    public static SuggestedResponse parse(Object suggestion) {

        SuggestedResponse result = null;

        // A bare string becomes a suggestion with text only; payload and url stay null.
        if (suggestion instanceof String) {
            String text = (String) suggestion;
            result = new SuggestedResponse(text, null, null);
        } else if (suggestion instanceof  JSONObject) {
            JSONObject suggestionObj = (JSONObject) suggestion;
            // optString returns an empty string for a missing key, so object-form suggestions
            // never carry null fields.
            String text = suggestionObj.optString("text");
            String payload = suggestionObj.optString("payload");
            String url = suggestionObj.optString("url");
            result = new SuggestedResponse(text, payload, url);
        }

        return result;
    }
}
