/*
 * Stand-in for the push agent's servers: device ID registration (/reg/device/), the agent config
 * (/config/) and app tokens (/reg/app/) over HTTPS, protobuf and JSON as the agent sends them, and
 * the notification socket (plain, on the port the config names) with its frames: a 4-byte
 * big-endian length (body + 1), a type byte, then the protobuf body. It keeps the devices, tokens
 * and connections it made, and pushes to a connected device what a test asks it to send.
 */
package standin;

import com.squareup.wire.ByteString;
import com.yahoo.platform.mobile.push.pdu.ConnectReq;
import com.yahoo.platform.mobile.push.pdu.ConnectRsp;
import com.yahoo.platform.mobile.push.pdu.KeepAliveReq;
import com.yahoo.platform.mobile.push.pdu.KeepAliveRsp;
import com.yahoo.platform.mobile.push.pdu.NotificationInd;
import com.yahoo.platform.mobile.push.pdu.RegAppTokenReq;
import com.yahoo.platform.mobile.push.pdu.RegAppTokenRsp;
import com.yahoo.platform.mobile.push.pdu.RegDeviceIDReq;
import com.yahoo.platform.mobile.push.pdu.RegDeviceIDRsp;
import com.yahoo.platform.mobile.push.pdu.WireSDK;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Push {

    /** The notification server the config names. */
    static final String NOTIFICATION_HOST = "push-connector.example";
    static final int NOTIFICATION_PORT = 8996;
    private static final String TOKEN_HOST = "push-register.example";
    private static final int MSG_WINDOW = 10;

    /** One device as the servers know it. */
    public static final class Device {
        public final String id;
        /** Frame types received on its connections, in order (1 connect, 3 keep-alive, 7 ack). */
        public final List<Integer> frames = new CopyOnWriteArrayList<Integer>();
        volatile Connection connection;

        Device(String id) {
            this.id = id;
        }

        public boolean isConnected() {
            return connection != null;
        }

        /** The acks received for pushed notifications. */
        public int acks() {
            int acks = 0;
            for (int type : frames) {
                if (type == 7) {
                    acks++;
                }
            }
            return acks;
        }
    }

    private final Map<String, Device> mDevices = new ConcurrentHashMap<String, Device>();
    /** app token to {device ID, app ID} */
    private final Map<String, String[]> mTokens = new ConcurrentHashMap<String, String[]>();
    private final AtomicInteger mMsgID = new AtomicInteger();

    /** The device a registration gave this ID, or null. */
    public Device device(String deviceID) {
        return deviceID == null ? null : mDevices.get(deviceID);
    }

    /** The device and app an app token was issued to, or null. */
    public String[] tokenOwner(String appToken) {
        return appToken == null ? null : mTokens.get(appToken);
    }

    /**
     * Pushes a notification with the JSON content to the app the token was issued to, over its
     * device's connection; false when the token is unknown or the device is not connected.
     */
    public boolean send(String appToken, String producer, String topic, String content) throws IOException {
        String[] owner = tokenOwner(appToken);
        Device device = owner == null ? null : mDevices.get(owner[0]);
        Connection connection = device == null ? null : device.connection;
        if (connection == null) {
            return false;
        }
        int id = mMsgID.incrementAndGet();
        NotificationInd notification = new NotificationInd.Builder().appID(owner[1])
                .content(ByteString.of(content.getBytes("UTF-8")))
                .msgID(ByteString.of((byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id))
                .prodID(producer).topicID(topic).build();
        return connection.write(5, notification.toByteArray());
    }

    /** Sends the server's RESET to a connected device; false when it is not connected. */
    public boolean reset(String deviceID) throws IOException {
        Device device = device(deviceID);
        Connection connection = device == null ? null : device.connection;
        return connection != null && connection.write(6, new byte[] { 0 });
    }

    final StandInServer.Endpoint register = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            RegDeviceIDReq req = WireSDK.getInstance().parseFrom(request.body, RegDeviceIDReq.class);
            if (!"POST".equals(request.method) || req.version == null) {
                return text(400, "Expected a protobuf registration request");
            }
            Device device = new Device("dev" + UUID.randomUUID().toString().replace("-", ""));
            mDevices.put(device.id, device);
            RegDeviceIDRsp rsp = new RegDeviceIDRsp.Builder().retCode(200).deviceID(device.id).errMsg("").build();
            return new StandInServer.Response(200, "application/x-protobuf", rsp.toByteArray());
        }
    };

    final StandInServer.Endpoint config = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            if (device(request.header("Authorization")) == null) {
                return text(401, "Unknown device");
            }
            String json = "{\"subURL\":\"https://" + TOKEN_HOST + ":443/reg/app/\",\"notifSVRIP\":\""
                    + NOTIFICATION_HOST + "\",\"notifPort\":" + NOTIFICATION_PORT + ",\"notifSvrIsSSL\":false}";
            return new StandInServer.Response(200, "application/json", json.getBytes("UTF-8"));
        }
    };

    final StandInServer.Endpoint appToken = new StandInServer.Endpoint() {
        @Override
        public StandInServer.Response answer(StandInServer.Request request) throws IOException {
            RegAppTokenReq req = WireSDK.getInstance().parseFrom(request.body, RegAppTokenReq.class);
            RegAppTokenRsp.Builder rsp = new RegAppTokenRsp.Builder();
            if (device(req.deviceID) == null || req.appID == null || req.appID.length() == 0) {
                rsp.retCode(401).errMsg("Unknown device or app");
            } else {
                String token = "tok" + UUID.randomUUID().toString().replace("-", "");
                mTokens.put(token, new String[] { req.deviceID, req.appID });
                rsp.retCode(200).appToken(token).errMsg("");
            }
            return new StandInServer.Response(200, "application/x-protobuf", rsp.build().toByteArray());
        }
    };

    /** Opens the notification socket on this machine. */
    void listen() throws IOException {
        final ServerSocket server = new ServerSocket(NOTIFICATION_PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("standin-push-accept") {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        Thread reader = new Thread("standin-push-connection") {
                            @Override
                            public void run() {
                                new Connection(socket).serve();
                            }
                        };
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** One client connection: answers its frames until it closes. */
    private final class Connection {
        private final Socket mSocket;
        private Device mDevice;

        Connection(Socket socket) {
            mSocket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    int type = in.readUnsignedByte();
                    byte[] body = new byte[length - 1];
                    in.readFully(body);
                    if (type == 1) {
                        ConnectReq req = WireSDK.getInstance().parseFrom(body, ConnectReq.class);
                        Device device = device(req.deviceID);
                        if (device == null) {
                            write(2, new ConnectRsp.Builder().retcode(401).build().toByteArray());
                            break;
                        }
                        mDevice = device;
                        device.frames.add(type);
                        device.connection = this;
                        write(2, new ConnectRsp.Builder().retcode(200).msgWindow(MSG_WINDOW).build().toByteArray());
                    } else if (mDevice == null) {
                        break;
                    } else {
                        mDevice.frames.add(type);
                        if (type == 3) {
                            KeepAliveReq req = WireSDK.getInstance().parseFrom(body, KeepAliveReq.class);
                            write(4, new KeepAliveRsp.Builder().keepAliveInterval(req.keepAliveInterval).build()
                                    .toByteArray());
                        }
                    }
                }
            } catch (IOException e) {
                // the client closed the connection
            } finally {
                if (mDevice != null && mDevice.connection == this) {
                    mDevice.connection = null;
                }
                try {
                    mSocket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        synchronized boolean write(int type, byte[] body) throws IOException {
            byte[] frame = new byte[body.length + 5];
            int length = body.length + 1;
            frame[0] = (byte) (length >> 24);
            frame[1] = (byte) (length >> 16);
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
            frame[4] = (byte) type;
            System.arraycopy(body, 0, frame, 5, body.length);
            OutputStream out = mSocket.getOutputStream();
            out.write(frame);
            out.flush();
            return true;
        }
    }

    private static StandInServer.Response text(int status, String body) throws IOException {
        return new StandInServer.Response(status, "text/plain", body.getBytes("UTF-8"));
    }
}
