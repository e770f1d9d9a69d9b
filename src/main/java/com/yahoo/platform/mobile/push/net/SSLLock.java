package com.yahoo.platform.mobile.push.net;

/**
 * The monitor that serializes the agent's TLS work: HTTPS requests and TLS socket connects hold it,
 * so only one handshake runs at a time.
 */
final class SSLLock {

    /**
     * Private, so other classes cannot create instances.
     */
    private SSLLock() {
    }
}
