/*
 * Provides a blocking TCP connection for the push channel that can connect, read, write and close.
 * connect calls the private initSocket, which gets its socket from the overridable createSocket
 * and keeps that socket's input and output streams in fields. receiveData and sendData use those
 * stream fields, and close shuts everything down and clears mSocket so that a later connect can
 * open a new socket. connect and close lock on the instance. receiveData and sendData report
 * failures as negative return codes rather than exceptions.
 */
package com.yahoo.platform.mobile.push.net;

import com.yahoo.platform.mobile.push.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class DefaultSNPSocket implements ISNPSocket {

    private Socket mSocket;
    private String mIP;
    private int mPort;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Set by createSocket and read by close, which skips the half-close shutdown calls for SSL
     * sockets because SSLSocket does not support shutdownInput or shutdownOutput.
     */
    protected boolean mIsSSL = false;
    
    public DefaultSNPSocket() {
    }
    
    /**
     * Subclasses override this hook to return a different kind of connected socket. Each override
     * sets mIsSSL to match the kind of socket it returns. This version opens a plain socket, and
     * the constructor blocks until the TCP connect succeeds or throws.
     */
    protected Socket createSocket(String ip, int port) throws UnknownHostException, IOException {
        mIsSSL = false;
        return new Socket(ip, port); 
    }
    
    /**
     * Only called from connect while mSocket is null. It returns true once the socket and both of
     * its streams exist. If createSocket throws UnknownHostException, nothing has been assigned
     * yet. An IOException thrown after the socket exists causes whatever was already opened to be
     * closed and set back to null.
     */
    private boolean initSocket(String ip, int port) {
        boolean success = false;
        try {
            mSocket = createSocket(ip, port);
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
            success = true;
        } catch (UnknownHostException e) {
            if (Log.sLevel <= 6) {
                Log.e("DefaultSNPSocket", "initSocket() - exception 1 : " + e);
            }
        } catch (IOException e) {
            if (Log.sLevel <= 6) { 
                Log.e("DefaultSNPSocket", "initSocket() - exception 2 : " + e);
            }
            try {
                if(null != mInputStream) {
                    mInputStream.close();
                    mInputStream = null;
                }
                if(null != mOutputStream) {
                    mOutputStream.close();
                    mOutputStream = null;
                }
                if(null != mSocket) {
                    mSocket.close();

                    mSocket = null;

                    if(Log.sLevel <= 6) {
                        Log.e("DefaultSNPSocket", "initSocket() - close socket.");
                    }
                }
            } catch(IOException e2) {
                // Even when a close throws, all three fields are cleared, so connect treats the
                // object as unconnected next time.
                mSocket = null;
                mInputStream = null;
                mOutputStream = null;
                if(Log.sLevel <= 6) {
                    Log.e("DefaultSNPSocket", "initSocket() - exception 3 : " + e2);
                }
            }
        }
        return success;
    }

    /**
     * Returns true if a socket is already open to the same ip and port, and false if one is open
     * to a different address. Otherwise it returns whether a new socket could be opened. It is
     * synchronized with close, so a connect and a close cannot interleave.
     */
    public synchronized boolean connect(String ip, int port) {
        boolean success = true;

        if (mSocket != null) {
            if (mIP.equals(ip) && port == mPort) {
                if (Log.sLevel <= 6) {
                    Log.e("DefaultSNPSocket", "connect() - already with same ip/port!");
                }
            } else {
                success = false;
                if (Log.sLevel <= 6) {
                    Log.e("DefaultSNPSocket", "connected() - " + mIP + ":" + mPort + "already. return false.");
                }
            }
        } else if (!initSocket(ip, port)) {
            if (Log.sLevel <= 6) {
                Log.e("DefaultSNPSocket", "initSocket() failed!");
            }
            success = false;
        } else {
            // The address is recorded only after a successful open, so the comparison above always
            // refers to the socket that is currently held.
            mIP = ip;
            mPort = port;
        }

        return success;
    }

    /**
     * Tries to fill exactly count bytes starting at offset and returns the total read. It returns
     * -1 if there is no stream, -2 if the buffer is too short and -3 on an IOException. For
     * example, buf.length 10, offset 4 and count 8 give 12 > 10, so the result is -2.
     */
    public int receiveData(byte[] buf, int offset, int count) {
        int received = 0;

        if (mInputStream == null) {
            if (Log.sLevel <= 6) {
                Log.e("DefaultSNPSocket", "receiveData(buf, offset, count) - mInputStream == null");
            }
            received = -1;
        } else if (buf.length < offset + count) {
            if (Log.sLevel <= 6) {
                Log.e("DefaultSNPSocket", "receiveData(buf, offset, count) - buff not enough");
            }
            received = -2;
        } else {
            try {
                if (Log.sLevel <= 3) {
                    Log.d("DefaultSNPSocket", "receiveData()... start, count : " + count);
                }
                // Blocks until at least one byte arrives or the stream ends.
                int singleReceived = mInputStream.read(buf, offset, count);
                if (Log.sLevel <= 3) {
                    Log.d("DefaultSNPSocket", "receiveData()... receive : " + singleReceived);
                }

                received = singleReceived;

                // keep reading until count bytes have arrived or a read returns nothing
                while ((singleReceived > 0) && (received < count)) {
                    if (Log.sLevel <= 3) {
                        Log.d("DefaultSNPSocket", "receiveData()... start, count : " + count);
                    }

                    // Each later read appends after the bytes already received. For example, with
                    // count 100 and a first read of 60, this read asks for 40 more at offset + 60.
                    singleReceived = mInputStream.read(buf, offset + received, count - received);
                    if (Log.sLevel <= 3) {
                        Log.d("DefaultSNPSocket", "receiveData()... receive : " + singleReceived);
                    }
                    received += singleReceived;
                }
            } catch (IOException e) {
                if (Log.sLevel <= 6) {
                    Log.e("DefaultSNPSocket", "receiveData(buf,offset, count) - exception : " + e);
                }
                received = -3;
            }
        }
        return received;
    }

    /**
     * Writes the whole array and flushes it so it goes out immediately. It returns data.length on
     * success, -1 if no stream is open and -3 if the write fails.
     */
    public int sendData(byte[] data) {
        
        int ret = -1;

        if(null != mOutputStream) {
            try {
                mOutputStream.write(data);
                mOutputStream.flush();

                ret = data.length;
            } catch (IOException e) {
                if(Log.sLevel <= 6) {
                    Log.e("DefaultSNPSocket", "sendData() - exception : " + e);
                }

                ret = -3;
            }
        } else {

            if(Log.sLevel <= 6) {
                Log.e("DefaultSNPSocket", "sendData() - mOutput == null.");
            }
        }

        return ret;
    }

    /**
     * Returns true when nothing was open or the shutdown finished without error. The state logged
     * before the lock is taken may already be out of date.
     */
    public boolean close() {

        boolean ret = false;

        if(Log.sLevel <= 4) {
            Log.i("DefaultSNPSocket", "close socket " + mSocket);
        }

        synchronized(this) {

            if(null == mSocket) {

                if(Log.sLevel <= 6) {
                    Log.e("DefaultSNPSocket", "close() - not opened");
                }

                ret = true;

            } else {
                try {
                    // Half-closes both directions first so the peer sees the end of the stream
                    // before the socket itself is closed.
                    if(!mIsSSL) {
                        mSocket.shutdownOutput();
                        mSocket.shutdownInput();
                    }

                    mOutputStream.close();
                    mInputStream.close();

                    mSocket.close();

                    if(Log.sLevel <= 4) {
                        Log.i("DefaultSNPSocket", "close() - close socket");
                    }

                    ret = true;

                } catch (SocketException e) {
                    if(Log.sLevel <= 6) {
                        Log.e("DefaultSNPSocket", "close() - socket exception : " + e);
                    }
                } catch (IOException e) {
                    if(Log.sLevel <= 6) {
                        Log.e("DefaultSNPSocket", "close() - exception : " + e);
                    }
                } finally {
                    // Clearing mSocket even after a failed close lets a later connect open a fresh
                    // socket instead of being refused as already connected.
                    mSocket = null;
                }
            }
        }

        return ret;
    }
}
