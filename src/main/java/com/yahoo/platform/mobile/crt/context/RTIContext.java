package com.yahoo.platform.mobile.crt.context;

/**
 * RTIContext is an interface of the context for asynchronous computation.
 *
 */
public interface RTIContext {
    // empty
}
