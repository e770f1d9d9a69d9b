/*
 * Holds a server reply's batch id and message portions and turns its timestamp string into epoch
 * milliseconds.
 */
package com.yahoo.presto.data;

import com.yahoo.presto.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PrestoMessageResponse {

    String TAG = PrestoMessageResponse.class.getSimpleName();

    /**
     * The quoted 'Z' is matched as literal text, so the zone is set to UTC before parsing.
     */
    private static SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    public String batch_id;
    public long timeStampMillis;
    public List<PrestoMessagePortion> prestoMessageList;

    public PrestoMessageResponse(String batchId, String timestampString, List<PrestoMessagePortion> messages)
    {
        this.batch_id = batchId;
        try {
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utcDateFormat.parse(timestampString);
            timeStampMillis = date.getTime();
        } catch (Exception e) {
            Log.e(TAG, "Error parsing time stamp information.");
        }

        this.prestoMessageList = messages;

    }
}
