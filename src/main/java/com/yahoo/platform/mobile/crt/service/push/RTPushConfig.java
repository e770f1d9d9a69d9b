/*
 * Settings passed to the push service: the server, the log level, flags for saving the log and for
 * analytics, and an optional sender ID that only the five-argument constructor sets.
 */
package com.yahoo.platform.mobile.crt.service.push;

public class RTPushConfig {
    public LogLevel logLevel;
    public boolean ifSaveLog;
    public boolean ifAnalytics;
    public MessagingServer server;
    public final String senderID;

    public enum LogLevel {
        /**
         * Levels rise with severity from ALL (1) to ASSERT (7), and NONE uses 65535, far above
         * ASSERT. PushImplBase passes getLevel() to Log.setLevel.
         */
        ALL(1),
        VERBOSE(2),
        DEBUG(3),
        INFO(4),
        WARN(5),
        ERROR(6),
        ASSERT(7),
        NONE(65535),
        ;

        private int mLevel;

        LogLevel(int level) {
            mLevel = level;
        }

        public int getLevel() {
            return mLevel;
        }
    }

    public enum MessagingServer {
        @Deprecated
        Integration,
        Stage,
        Product,
        @Deprecated
        GCM_Integration,
        GCM_Stage,
        GCM_Product,
        ADM,
    }

    public enum MessagingChannel {
        TCP,
        GCM,
        ADM,
        ANY,
        ;

        @Override
        public String toString() {
            // Returns the lowercase name, so GCM becomes "gcm"; PushImplBase keeps these values as
            // its channel type strings.
            return name().toLowerCase();
        }
    }

    public RTPushConfig(MessagingServer server, LogLevel logLevel, boolean ifSaveLog, boolean ifAnalytics) {
        // Leaves senderID null, and since the field is final it cannot be set afterwards.
        this(server, null, logLevel, ifSaveLog, ifAnalytics);
    }
    public RTPushConfig(MessagingServer server, final String senderID, LogLevel logLevel, boolean ifSaveLog, boolean ifAnalytics) {
        this.server = server;
        this.logLevel = logLevel;
        this.ifSaveLog = ifSaveLog;
        this.ifAnalytics = ifAnalytics;
        this.senderID = senderID;
    }
}
