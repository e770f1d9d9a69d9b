/*
 * Carries one session's values, set one by one and then read through the getters by the report
 * constructor in its fixed write order. Numeric fields start at -1, and the orientation starts at
 * Configuration.ORIENTATION_UNDEFINED, so unset values are still written as defaults. Reference
 * fields start null; the nullable sections are the optional strings, the maps, the lists, the
 * location and the birth date, and each is encoded as absent. No setter validates or copies its
 * argument.
 */
package com.flurry.android.impl.analytics.report;

import android.content.res.Configuration;
import android.location.Location;

import java.util.List;
import java.util.Map;

public class FlurryAnalyticsSessionReportDataHolder {


    /**
     * Passed to writeUTF unguarded, so it must be non-null before the report is built.
     */
    private String mVersion; // c Version

    /**
     * The three times are written as longs unchanged, so -1 reaches the report when a time was
     * never set.
     */
    private long mSessionStartTime = -1; // 8 Session Start Time
    private long mSessionLength = -1;  // 8 Session Length
    private long mPauseTime = -1;  // 8 Pause time
    private String mSessionOrigin;
    private String mDeepLink;
    /**
     * Written as a count followed by key/value pairs; null is encoded the same way as an empty
     * map.
     */
    private Map<String, String> mSessionPropertyParams; // map count followed by pairs of string values
    /**
     * Like the params map, but each pair is followed by a reserved byte in the report.
     */
    private Map<String, String> mSessionProperties; // map count followed by pairs of string values

    private String mLocale; // d localestr
    private String mTimeZone; // d currentTimeZone
    /**
     * Network status and orientation are narrowed to one byte when written.
     */
    private int mNetworkStatus = -1;
    private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Written with writeUTF like the locale and time zone, so it must be set.
     */
    private String mUserId; // c UId

    private int mPageViewCount = -1;
    /**
     * When null, the report writes only a false flag. Otherwise it writes latitude and longitude
     * truncated to the configured precision, followed by the accuracy.
     */
    private Location mLocation;

    private byte mGender = -1; // c Female or Male
    /**
     * A boxed Long so that null can mean no birth date, which writes only a false flag.
     */
    private Long mBirthDate; // Birth Date

    private Map<String, EventCount> mEventCounts;
    /**
     * Each entry is written through its own getBytes, in list order.
     */
    private List<EventLog> mEvents;

    /**
     * Written as a single flag after the events.
     */
    private boolean mEventLogComplete = false;

    /**
     * Written independently of mErrors; nothing here keeps it equal to the list size.
     */
    private int mErrorCount = -1;
    /**
     * Only the leading entries whose getSize values sum to at most 160000 bytes have their bytes
     * written.
     */
    private List<ErrorLog> mErrors;

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setSessionStartTime(long sessionStartTime) {
        mSessionStartTime = sessionStartTime;
    }

    public long getSessionStartTime() {
        return mSessionStartTime;
    }

    public void setSessionLength(long sessionLength) {
        mSessionLength = sessionLength;
    }

    public long getSessionLength() {
        return mSessionLength;
    }

    public void setPauseTime(long pauseTime) {
        mPauseTime = pauseTime;
    }

    public long getPauseTime() {
        return mPauseTime;
    }

    public void setSessionProperties(Map<String, String> sessionProperties) {
        mSessionProperties = sessionProperties;
    }

    public Map<String, String> getSessionProperties() {
        return mSessionProperties;
    }

    public void setSessionOrigin(String sessionOrigin) {
        mSessionOrigin = sessionOrigin;
    }

    public String getSessionOrigin() {
        return mSessionOrigin;
    }

    public void setDeepLink(String deepLink) {
        mDeepLink = deepLink;
    }

    public String getDeepLink() {
        return mDeepLink;
    }

    public void setSessionPropertyParams(Map<String, String> sessionPropertyParams) {
        mSessionPropertyParams = sessionPropertyParams;
    }

    public Map<String, String> getSessionPropertyParams() {
        return mSessionPropertyParams;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    public String getLocale() {
        return mLocale;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setNetworkStatus(int networkStatus) {
        mNetworkStatus = networkStatus;
    }

    public int getNetworkStatus() {
        return mNetworkStatus;
    }

    public void setScreenOrientation(int screenOrientation) {
        mScreenOrientation = screenOrientation;
    }

    public int getScreenOrientation() {
        return mScreenOrientation;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }

    public void setPageViewCount(int pageViewCount) {
        mPageViewCount = pageViewCount;
    }

    public int getPageViewCount() {
        return mPageViewCount;
    }

    public void setGender(byte gender) {
        mGender = gender;
    }

    public byte getGender() {
        return mGender;
    }

    public void setBirthDate(Long birthDate) {
        mBirthDate = birthDate;
    }

    public Long getBirthDate() {
        return mBirthDate;
    }

    public void setEventCounts(Map<String, EventCount> eventCounts) {
        mEventCounts = eventCounts;
    }

    public Map<String, EventCount> getEventCounts() {
        return mEventCounts;
    }

    /**
     * Stores the caller's list itself, so changes made to it before the report is built appear in
     * the bytes.
     */
    public void setEvents(List<EventLog> events) {
        mEvents = events;
    }

    public List<EventLog> getEvents() {
        return mEvents;
    }

    public void setEventLogComplete(boolean eventLogComplete) {
        mEventLogComplete = eventLogComplete;
    }

    public boolean getEventLogComplete() {
        return mEventLogComplete;
    }

    public void setErrorCount(int errorCount) {
        mErrorCount = errorCount;
    }

    public int getErrorCount() {
        return mErrorCount;
    }

    /**
     * Also stored by reference; the report constructor indexes into this list by position.
     */
    public void setErrors(List<ErrorLog> errors) {
        mErrors = errors;
    }

    public List<ErrorLog> getErrors() {
        return mErrors;
    }


}
