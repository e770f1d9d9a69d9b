package com.flurry.android.impl.core.report;

/**
 * Delivery state of a report sent in the background: where it goes, until when it may be sent and
 * how many attempts were made.
 */
public class AsyncReportInfo {
    private String fCurrentUrl;
    /**
     * 0 until set.
     */
    private long fExpirationTimeEpoch;
    private int fAttempts;
    private int fMaxRetries;

    public AsyncReportInfo() {
    }

    /**
     * Sets the url the report is sent to; it becomes the current url.
     */
    public void setUrl(String url) {
        // Writes the same field as setCurrentUrl; whichever is called last wins.
        fCurrentUrl = url;
    }

    /**
     * @return the url of the next attempt, which a redirect may have changed
     */
    public String getCurrentUrl() {
        return fCurrentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        fCurrentUrl = currentUrl;
    }

    /**
     * @param expirationTimeEpoch time in milliseconds since the epoch after which the report is dropped
     */
    public void setExpirationTimeEpoch(long expirationTimeEpoch) {
        fExpirationTimeEpoch = expirationTimeEpoch;
    }

    public long getExpirationTimeEpoch() {
        return fExpirationTimeEpoch;
    }

    public void incrementAttempts() {
        fAttempts++;
    }

    public int getAttempts() {
        return fAttempts;
    }

    public void setAttempts(int attempts) {
        fAttempts = attempts;
    }

    public void setMaxRetries(int maxRetries) {
        fMaxRetries = maxRetries;
    }
}
