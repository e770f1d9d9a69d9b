package com.yahoo.platform.mobile.push.pdu;

import com.squareup.wire.Wire;

/**
 * The one {@link Wire} instance that parses the agent's protocol messages (they use no
 * extensions).
 */
public final class WireSDK {

    /**
     * Built once when the class loads; every caller gets this same instance.
     */
    private static final Wire sWire = new Wire();

    private WireSDK() {
    }

    public static Wire getInstance() {
        return sWire;
    }
}
