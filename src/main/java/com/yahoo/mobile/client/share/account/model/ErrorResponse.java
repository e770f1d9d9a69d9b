/*
 * Turns an error body of the form {"error":{...}} into an object holding the message, localized
 * message and error id, plus an optional nested response with an action and a message. fromJson is
 * the only place the fields are filled, and any parsing failure yields null instead of a partial
 * object.
 */
package com.yahoo.mobile.client.share.account.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representation of the error response from the upstream servers
 */
public class ErrorResponse {
    private String localizedMessage;
    private String errorId;
    private String message;

    /**
     * Stays null when the error carries no "response" object.
     */
    private ResponseBody responseBody;

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public String getErrorId() {
        return errorId;
    }

    public String getMessage() {
        return message;
    }

    public ResponseBody getResponseBody() {
        return responseBody;
    }

    /**
     * Parse the ErrorResponse object from a JSON string
     *
     * @param jsonString The raw JSON string representation
     * @return An ErrorResponse instance representing the input JSON, or null if parsing fails
     */
    public static ErrorResponse fromJson(final String jsonString) {
        ErrorResponse errorResponse = new ErrorResponse();

        // "localizedMessage", "message" and "errorId" are all required. If any of them is missing,
        // or the "error" object is absent, the JSONException is logged and null is returned.
        try {
            JSONObject responseObject = new JSONObject(jsonString);
            JSONObject errorResponseObj = responseObject.getJSONObject("error");
            errorResponse.localizedMessage = errorResponseObj.getString("localizedMessage");
            errorResponse.message = errorResponseObj.getString("message");
            errorResponse.errorId = errorResponseObj.getString("errorId");

            // The nested "response" is optional, but once it is present, both its "action" and its
            // "message" must exist or the whole result becomes null.
            if (errorResponseObj.has("response")) {
                JSONObject responseBodyObj = errorResponseObj.getJSONObject("response");
                errorResponse.responseBody = new ResponseBody();
                errorResponse.responseBody.action = responseBodyObj.getString("action");
                errorResponse.responseBody.message = responseBodyObj.getString("message");
            }

        } catch (JSONException e) {
            Log.e("ErrorResponse", e.getLocalizedMessage());
            errorResponse = null;
        }

        return errorResponse;
    }

    public static class ResponseBody {
        private String action;
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
