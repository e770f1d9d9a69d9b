package com.yahoo.platform.mobile.push.handler.notification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.push.Config;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.SNPAlarm;
import com.yahoo.platform.mobile.push.net.ISNPSocket;
import com.yahoo.platform.mobile.push.pdu.ConnectReq;
import com.yahoo.platform.mobile.push.pdu.ConnectRsp;
import com.yahoo.platform.mobile.push.pdu.KeepAliveReq;
import com.yahoo.platform.mobile.push.pdu.KeepAliveRsp;
import com.yahoo.platform.mobile.push.pdu.NotificationInd;
import com.yahoo.platform.mobile.push.pdu.NotificationIndAck;
import com.yahoo.platform.mobile.push.pdu.WireSDK;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class TransactionHandler extends RTObject implements Runnable {
    private final String TAG;

    private final Context mContext;
    private final IReaderInd mReaderCallback;
    private final ISNPSocket mSocket;
    private final AtomicBoolean mCancelled;
    final Config mCfg;
    private final SNPAlarm mTransactionTimeoutAlarm;
    private final SNPAlarm mKeepAliveAlarm;
    private AtomicLong mKeepAliveInterval;
    private int mLatestMsgID;
    private int mMsgWindow;
    private final long mTransactionTimeout;
    private Thread mReaderThread;

    TransactionHandler(IReaderInd callback, ISNPSocket socket, Config cfg, Context context, AlarmManager alarmMgr) {
        TAG = "NotificationReader@" + context.getPackageName();

        mContext = context;
        mReaderCallback = callback;
        mSocket = socket;
        mCfg = cfg;
        mLatestMsgID = cfg.getLatestMsgID();
        mKeepAliveInterval = new AtomicLong();
        mKeepAliveInterval.set(cfg.getKeepAliveInterval());
        mCancelled = new AtomicBoolean();
        // The config value is in minutes. For example, 2 gives 120000 ms.
        mTransactionTimeout = (long) 60000 * cfg.getTransactionTimeout();

        mTransactionTimeoutAlarm = new SNPAlarm(context, alarmMgr, new SNPAlarm.SNPAlarmCallback() {
            @Override
            public void onAlarm() {
                onTransactionTimeout();
            }
        }, "yahoo_snp_android_transaction_timeout");
        mKeepAliveAlarm = new SNPAlarm(context, alarmMgr, new SNPAlarm.SNPAlarmCallback() {
            @Override
            public void onAlarm() {
                onKeepAlive();
                // Each heartbeat arms the transaction timeout. If no keep-alive response arrives
                // within it, onTransactionTimeout closes the socket, which makes the blocked read
                // fail and ends run().
                mTransactionTimeoutAlarm.resetAlarm(mTransactionTimeout);
            }
        }, "yahoo_snp_android_keep_alive");
    }

    public void start() {
        // Starts only once per instance, because mReaderThread is never cleared after the thread
        // ends.
        if (mReaderThread == null) {
            mCancelled.set(false);
            mReaderThread = new Thread(this);
            mReaderThread.start();
        }
    }

    /**
     * Closing the socket unblocks a reader waiting in receiveData, and the cancel flag suppresses
     * the broken-reader callback.
     */
    public void cancel() {
        mCancelled.set(true);
        mSocket.close();
    }

    @Override
    public void run() {
        if (sendConnReq()) {
            listenNotification();
        }

        mTransactionTimeoutAlarm.stopAlarm();
        mKeepAliveAlarm.stopAlarm();

        // onReaderBroken is reported only when the loop ended on its own, not after cancel(). The
        // flag is set afterwards so a later cancel stays silent.
        if (!mCancelled.get()) {
            mReaderCallback.onReaderBroken(mSocket);
        }

        mCancelled.set(true);
    }

    private boolean sendConnReq() {
        byte[] buf = createConnReq();
        boolean result;

        // The request counts as sent only if every byte was written. A null buffer means the
        // device ID was rejected.
        if (buf == null || mSocket.sendData(buf) != buf.length) {
            result = false;
            if (Log.sLevel <= 6)
                Log.e(TAG, "[reader]: sendConnRequest(): failed to send connection request");
        } else {
            result = true;
            mTransactionTimeoutAlarm.resetAlarm(mTransactionTimeout);
        }

        return result;
    }

    private void listenNotification() {
        byte[] sizeBuf = new byte[5];
        int s = 0;
        // State 1 reads the 5-byte header, state 2 reads the body, and state 3 stops the loop.
        int state = 1;

        while ((state != 3) && !mCancelled.get()) {
            if (state == 1) {
                if (mSocket.receiveData(sizeBuf, 0, 5) != 5) {
                    state = 3;
                    if (Log.sLevel <= 6) {
                        Log.e(TAG, "listenNotification() : failed to get PDU size!");
                    }
                    continue;
                }

                resetKeepAliveTimer();
                // Reads a 4-byte big-endian length. Bytes 1 to 3 are masked because Java
                // sign-extends them, while byte 0 keeps its sign, so a high bit set makes s
                // negative and the frame is rejected below.
                s = sizeBuf[0] << 24 | sizeBuf[1] << 16 & 0xFF0000 | sizeBuf[2] << 8 & 0xFF00 | sizeBuf[3] & 0xFF;

                // For msg type
                s--;
                // A body must be 1 to 2048 bytes. A zero-length body or a larger one ends the
                // connection, which also caps the allocation made in state 2.
                if ((s > 0) && (s <= 2048)) {
                    state = 2;
                } else {
                    state = 3;
                }

                if (Log.sLevel <= 3) {
                    Log.d(TAG,
                                    String.format(
                                                    "listenNotification(): pdu length : buf[0 - 3] = %d, %d, %d,%d, type : %d",
                                                    sizeBuf[0], sizeBuf[1], sizeBuf[2],
                                                    sizeBuf[3], sizeBuf[4]));
                }

            } else if (state == 2) {
                byte[] buf = new byte[s];
                if (mSocket.receiveData(buf, 0, s) != s) {
                    state = 3;
                    if (Log.sLevel <= 6) {
                        Log.e(TAG, "listenNotification(): failed to get PDU body!");
                    }
                    continue;
                }

                // Any received data pushes the next heartbeat back by a full interval.
                resetKeepAliveTimer();

                // The return value is the message type handled, or -1 on a parse failure or
                // rejected type. A non-200 connect response, an unknown type or an IOException all
                // end the connection.
                int ret = parseAndDispatchNotif(buf, sizeBuf[4]);
                if (ret > 0) {
                    state = 1;

                    if (Log.sLevel <= 3) {
                        Log.d(TAG, "listenNotification(): received pdu : " + ret);
                    }

                    // A connect response ends the timeout that was armed when the request was
                    // sent.
                    if(ret == 2) {
                        mTransactionTimeoutAlarm.stopAlarm();

                        if (Log.sLevel <= 3) {
                            Log.d(TAG, "listenNotification(): get connection rsp!");
                        }
                    } else if(ret == 5) {
                        // Every notification is acked, duplicates included, so the server stops
                        // resending it.
                        if (!sendNotificationAck()) {
                            state = 3;
                            if (Log.sLevel <= 6) {
                                Log.e(TAG, "listenNotification(): failed to send ack!");
                            }
                        }
                    } else if(ret == 4) {
                        // A keep-alive response ends the timeout that the keep-alive alarm armed
                        // when it fired.
                        mTransactionTimeoutAlarm.stopAlarm();
                    }
                } else {
                    state = 3;
                    if (Log.sLevel <= 6) {
                        Log.e(TAG, "listenNotification(): failed to parseAndDispatchNotif()!");
                    }
                }
            }
        }
    }

    private boolean sendNotificationAck() {
        boolean ret = false;
        byte[] ack = createNotificationIndAck();

        if (mSocket.sendData(ack) != ack.length) {
            if (Log.sLevel <= 6) {
                Log.e(TAG, "sendNotificationAck(): failed to send notification ack!");
            }
        } else {
            ret = true;
            if (Log.sLevel <= 4) {
                Log.i(TAG, "sendNotificationAck(): has send notification ack");
            }
        }
        return ret;
    }

    private void onKeepAlive()
    {
        // Alarm callbacks are moved onto the task queue rather than run on the alarm's calling
        // thread.
        asyncExecute(new RTTask(this) {
                public void run()
                {
                    if (!mCancelled.get()) {
                        long interval = mKeepAliveInterval.get();
                        if (Log.sLevel <= 4)
                            Log.i(TAG, "request start:<heartbeat-request>:<" + interval / 1000
                                    + ">" + ":<" + mCfg.getNotifSvrIP() + ":" + mCfg.getNotifSvrPort() + ">:<start>");

                        byte[] req = createKeepAlive(interval);
                        // If the heartbeat cannot be fully written, the socket is closed so the
                        // reader thread fails and reports the break.
                        if (mSocket.sendData(req) != req.length) {
                            mSocket.close();
                        } else {
                            if (Log.sLevel <= 4)
                                Log.i(TAG, "request end:<heartbeat-request>:<" + interval / 1000
                                        + ">:<" + mCfg.getNotifSvrIP() + ":" + mCfg.getNotifSvrPort() + ">:<end>");
                        }
                    }
                }
            });
    }

    private void onTransactionTimeout()
    {
        asyncExecute(new RTTask(this) {
                public void run()
                {
                    mSocket.close();
                }
            });
    }

    private byte[] createConnReq()
    {
        String devID = mCfg.getDeviceID();

        // Device IDs shorter than 8 characters are rejected, so no connection is attempted.
        if ((devID == null) || (devID.length() < 8)) {
            if (Log.sLevel <= 6) {
                Log.e(TAG, "createConReq() - device id invalid : " + devID);
            }
            return null;
        }

        ConnectReq req = new ConnectReq.Builder()
                .deviceID(devID)
                .keepAliveInterval((int) (this.mKeepAliveInterval.get() / 1000))
                .version(16)
                .msgID(mLatestMsgID)
                .build();
        if (Log.sLevel <= 3) {
            Log.d(TAG, "createConReq() : latestMsgID = " + mLatestMsgID);
        }

        // Each frame has a 4-byte big-endian length, then a type byte, then the body. The length
        // includes the type byte, so a 10-byte body is sent with length 11.
        int s = req.getSerializedSize();
        byte[] buf = new byte[s + 5];
        System.arraycopy(req.toByteArray(), 0, buf, 5, s);
        s++;

        buf[0] = (byte) (s >> 24 & 0xff);
        buf[1] = (byte) (s >> 16 & 0xff);
        buf[2] = (byte) (s >> 8 & 0xff);
        buf[3] = (byte) (s & 0xff);

        buf[4] = 1;

        return buf;
    }

    private byte[] createNotificationIndAck()
    {
        NotificationIndAck ack = new NotificationIndAck.Builder()
                .build();

        int s = ack.getSerializedSize();
        byte[] buf = new byte[s + 5];
        System.arraycopy(ack.toByteArray(), 0, buf, 5, s);
        s++;

        buf[0] = (byte) (s >> 24 & 0xff);
        buf[1] = (byte) (s >> 16 & 0xff);
        buf[2] = (byte) (s >> 8 & 0xff);
        buf[3] = (byte) (s & 0xff);

        buf[4] = 7;

        return buf;
    }

    private byte[] createKeepAlive(long interval)
    {
        KeepAliveReq req = new KeepAliveReq.Builder()
                .keepAliveInterval((int) (interval / 1000))
                .build();

        int s = req.getSerializedSize();
        byte[] buf = new byte[s + 5]; //+ 4 msg len + 1 type
        System.arraycopy(req.toByteArray(), 0, buf, 5, s);
        s++;

        buf[0] = (byte) (s >> 24 & 0xff);
        buf[1] = (byte) (s >> 16 & 0xff);
        buf[2] = (byte) (s >> 8 & 0xff);
        buf[3] = (byte) (s & 0xff);

        buf[4] = 3;

        return buf;
    }

    private void resetKeepAliveTimer()
    {
        if (Log.sLevel <= 4)
            Log.i(TAG, "resetKeepAlive() : interval=" + mKeepAliveInterval.get());

        mKeepAliveAlarm.resetAlarm(mKeepAliveInterval.get());
    }

    private int parseAndDispatchNotif(byte[] data, byte type)
    {
        int ret = -1;

        try{
            Wire wire = WireSDK.getInstance();

            switch (type)
            {
                case 2:
                {
                    ConnectRsp rsp = wire.parseFrom(data, ConnectRsp.class);

                    int retCode = rsp.retcode != null ? rsp.retcode : ConnectRsp.DEFAULT_RETCODE;
                    if (retCode == 200) {
                        ret = 2;

                        mMsgWindow = rsp.msgWindow != null ? rsp.msgWindow : ConnectRsp.DEFAULT_MSGWINDOW;
                        if (Log.sLevel <= 4)
                            Log.i(TAG, "parseAndDispatchNotif() : type= MSG_TYPE_CONN_RSP msg window = " + mMsgWindow);
                    }
                    break;
                }
                case 4:
                {
                    KeepAliveRsp keepAliveRsp = wire.parseFrom(data, KeepAliveRsp.class);

                    final int responseKeepAliveInterval = keepAliveRsp.keepAliveInterval != null ? keepAliveRsp.keepAliveInterval : KeepAliveRsp.DEFAULT_KEEPALIVEINTERVAL;
                    // The server gives the interval in seconds and it is stored in milliseconds.
                    // For example, 300 becomes 300000.
                    mKeepAliveInterval.set(responseKeepAliveInterval * 1000);
                    resetKeepAliveTimer();

                    if (Log.sLevel <= 4) {
                        Log.i(TAG, "<heartbeat-response>:<" + mKeepAliveInterval.get() / 1000 + ">:<" +
                                mCfg.getNotifSvrIP() + ":" + mCfg.getNotifSvrPort() + ">");
                    }
                    ret = 4;
                    break;
                }
                case 5:
                {
                    NotificationInd notif = wire.parseFrom(data, NotificationInd.class);

                    final ByteString notificationContent = notif.content != null ? notif.content : NotificationInd.DEFAULT_CONTENT;
                    final byte[] buf = notificationContent.toByteArray();
                    final String notificationAppID = notif.appID;
                    final String notificationProdID = notif.prodID != null ? notif.prodID : "";
                    final String notificationTopicID = notif.topicID != null ? notif.topicID : "";
                    String notificationPayload = new String(buf, "UTF-8");

                    // A notification with no appID, or one judged a duplicate, is not broadcast
                    // but still counts as handled (5), so it is still acked.
                    if (notificationAppID != null && this.dedupNotif(notif)) {

                        final Intent intent = new Intent("com.yahoo.snp.android.notif." + notificationAppID);
                        // Limits delivery to the target package, and sendBroadcast requires
                        // receivers to hold the push-agent permission.
                        intent.setPackage(notificationAppID);
                        intent.addCategory("com.yahoo.snp.android.NOTIFICATION_SERVICE");
                        intent.putExtra("notification", notificationPayload);
                        intent.putExtra("prodID", notificationProdID);
                        intent.putExtra("topicID", notificationTopicID);
                        mContext.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
                        mReaderCallback.onNotification(intent);
                    }
                    ret = 5;

                    if(Log.sLevel <= 3) {
                        Log.d(TAG, "parseAndDispatchNotif() : notification = " + notificationPayload);
                    }
                    break;
                }
                case 6:
                {
                    final Intent intent = new Intent("com.yahoo.snp.android.RESET");
                    intent.addCategory("com.yahoo.snp.android.NOTIFICATION_SERVICE");
                    mContext.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
                    ret = 6;

                    if (Log.sLevel <= 6)
                        Log.e(TAG, "parseAndDispatchNotif(): receive RESET!!!");
                    break;
                }
                default:
                {
                    if (Log.sLevel <= 5)
                        Log.w(TAG, "parseAndDispatchNotif(): unknown MSG_TYPE : " + type);
                    break;
                }
            }
        } catch (IOException e) {
            if (Log.sLevel <= 6)
                Log.e(TAG, "parseAndDispatchNotif(): parse PDU exception : " + e);
        }

        return ret;
    }

    private boolean dedupNotif(NotificationInd notif)
    {
        ByteString notificationMsgID = notif.msgID != null ? notif.msgID : NotificationInd.DEFAULT_MSGID;

        int s = notificationMsgID.size();

        boolean ret = true;
        // An empty msgID, or one of 9 or more bytes, skips the check entirely and the notification
        // is always delivered without touching mLatestMsgID.
        if ((s > 0) && (s < 9)) {
            byte[] msgIDBuf = notificationMsgID.toByteArray();
            int msgID = 0;

            // Builds the ID big-endian from up to 8 bytes into an int, so only the last 4 bytes
            // survive the shifts. For example, bytes 01 02 give 258.
            for (int i = 0; i < s; i++) {
                msgID = msgID << 8 | msgIDBuf[i] & 0xff;
            }

            // A message is a duplicate when it is behind the latest ID by no more than mMsgWindow,
            // or equals it and is non-zero. With latest 100 and window 10, ID 95 is dropped, 80 is
            // accepted and 100 is dropped. An ID of 0, or one too far behind, is treated as new.
            int period = msgID - mLatestMsgID;
            if (((period < 0) && (period * -1 <= mMsgWindow))
                    || ((period == 0) && (msgID != 0))) {
                ret = false;
            }

            if (Log.sLevel <= 3) {
                Log.d(TAG, "dedupNotif() : mLatestMsgID = " + mLatestMsgID + ", newmsg ID = " + msgID + ", ret = " + ret);
            }
            if (ret) {

                // Accepted IDs move the mark even when they are lower than it, which makes the
                // window slide backwards.
                mLatestMsgID = msgID;

                // send the latest message id broadcast message
                final Intent intent = new Intent("com.yahoo.snp.android.LATEST.MSGID.CHANGE");
                intent.putExtra("msgID", msgID);
                mContext.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
            }
        }

        return ret;
    }

    interface IReaderInd {
        void onNotification(final Intent intent);

        void onReaderBroken(final ISNPSocket socket);
    }
}
