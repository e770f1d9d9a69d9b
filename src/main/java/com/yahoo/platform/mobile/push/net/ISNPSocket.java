/*
 * Connection contract for the push socket, with default plain and SSL implementations.
 */
package com.yahoo.platform.mobile.push.net;

public interface ISNPSocket {
    public boolean connect(String ip, int port);

    public int receiveData(byte[] buf, int offset, int count);

    public int sendData(byte[] data);

    public boolean close();
}
