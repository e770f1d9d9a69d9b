package com.yahoo.platform.mobile.crt;

/**
 * Names one serial execution queue of the {@link com.yahoo.platform.mobile.crt.dispatch.RTDispatcher}:
 * the tasks dispatched on one domain never run concurrently. Domains are compared by identity.
 */
public class RTDomain {

    private final String mName;

    public RTDomain(String name) {
        // The name only feeds toString; two domains with the same name are still separate queues.
        mName = name;
    }

    @Override
    public String toString() {
        return "RTDomain[" + mName + "]";
    }
}
