package com.yahoo.presto.utils;

/**
 * Base class for message id generators.
 */

public abstract class MessageIDGenerator {
}
