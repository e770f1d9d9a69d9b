/*
 * Provides one lazily created shared instance, and getInstance is synchronized so concurrent first
 * calls cannot create two.
 */
package com.yahoo.presto.utils;

/**
 * Singleton message id generator.
 */

public class SHA256IDGenerator extends MessageIDGenerator {
    private static SHA256IDGenerator sha256IDGenerator;

    public static synchronized SHA256IDGenerator getInstance() {
        if (sha256IDGenerator == null) {
            sha256IDGenerator = new SHA256IDGenerator();
        }
        return sha256IDGenerator;
    }
}
