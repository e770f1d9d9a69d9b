package com.yahoo.squidi;

/**
 * Interface to an object used to construct dependencies. Requesting an Injector
 * yields an implementation bound to the current dependency chain.
 *
 */
public interface Injector {
}
