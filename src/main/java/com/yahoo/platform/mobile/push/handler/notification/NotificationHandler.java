/*
 * Keeps one connection to the notification server alive and relays what arrives on it. Requests
 * from startHandler, restartHandler and stopHandler, reports of a broken reader, and retry alarms
 * are all queued through asyncExecute as RTTasks, and those tasks read and change the two state
 * ints. start opens a plain or SSL socket according to Config and hands it to a
 * TransactionHandler, which calls back into onNotification and onReaderBroken. A failed connect or
 * a broken reader leads to retryConnection, which either arms an alarm that calls start again or,
 * once the persisted retry count is used up, broadcasts an error event and sets the handler idle.
 */
package com.yahoo.platform.mobile.push.handler.notification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.push.Config;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.RetryUtil;
import com.yahoo.platform.mobile.push.SNPAlarm;
import com.yahoo.platform.mobile.push.net.DefaultSNPSocket;
import com.yahoo.platform.mobile.push.net.ISNPSocket;
import com.yahoo.platform.mobile.push.net.SSLSNPSocket;

public class NotificationHandler extends RTObject implements TransactionHandler.IReaderInd
{
    public static interface INotificationCB
    {
        public void onNotificationInd(Intent intent);
    }

    /**
     * The tag includes the host package name, so log lines from different apps can be told apart.
     */
    private final String TAG;
    
    private Context mContext;

    private AlarmManager mAlarmManager;

    private Config mCfg;

    private ISNPSocket mSocket;

    private TransactionHandler mReader;
    
    // Connection and handler states: 0 = idle, 1 = started.
    private int mConnState;
    
    /**
     * mHandlerState is the requested state: startHandler and restartHandler set it to 1, and
     * stopHandler or exhausted retries set it to 0; start only acts when it is 1 and mConnState is
     * 0.
     */
    private int mHandlerState;
    
    private final INotificationCB mCB;
    
    private final SNPAlarm mSocketConnTimeoutAlarm;
    
    private final SNPAlarm mRetryNotifConnAlarm;

    /**
     * This counter is loaded from RetryUtil and written back on every change, so the retry count
     * carries over to new instances.
     */
    private int mCurrentRetryCounter;
    
    public NotificationHandler(Context context, AlarmManager alarmManager, INotificationCB cb)
    {
        TAG = "NotificationHandler@" + context.getPackageName();

        mContext = context;
        mAlarmManager = alarmManager;
        mConnState = 0;
        mHandlerState = 0;
        
        mCB = cb;
        
        // If connect is still pending when this alarm fires, it broadcasts the error event and
        // closes the socket on a new thread; mSocket is checked again inside that thread because
        // startupSocket may have set it to null in the meantime.
        mSocketConnTimeoutAlarm = new SNPAlarm(context, alarmManager,
                new SNPAlarm.SNPAlarmCallback() {
                    public void onAlarm()
                    {
                        sendBrokenInd();
                        if(mSocket != null)
                        {
                            new Thread()
                            {
                                public void run()
                                {
                                    if(mSocket != null)
                                    {
                                        mSocket.close();
                                    }
                                }
                            }.start();
                        }
                        
                        if(Log.sLevel <= 3)
                        {
                            Log.d(TAG, "mSocketConnTimeoutAlarm.onAlarm()");
                        }
                    }
                },

                "yahoo_snp_android_socket_connect_timeout");
        
        // A retry only re-enters start through asyncExecute, and start checks both states again,
        // so an alarm that fires after stopHandler does nothing.
        mRetryNotifConnAlarm = new SNPAlarm(context, alarmManager, 
                new SNPAlarm.SNPAlarmCallback()
                {
                    @Override
                    public void onAlarm()
                    {
                        asyncExecute(new RTTask(NotificationHandler.this) {
                            @Override
                            public void run() {
                                start();
                            }});
                    }
                }, 

                "yahoo_snp_android_try_notif_conn");
        
        mCurrentRetryCounter = RetryUtil.getCurrentRetryCount(context);
    }

    /**
     * A call while the handler is already running is ignored, along with its cfg; use
     * restartHandler to apply a new Config.
     */
    public void startHandler(final Config cfg)
    {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if(mHandlerState == 0)
                {
                    mHandlerState = 1;
                    mCfg = cfg;
                    start();
                }
            }});
    }

    /**
     * If running but not connected (for example, waiting on the retry alarm), this connects at
     * once with the new cfg; if connected, it tears down and reconnects; if idle and not
     * connected, it behaves like startHandler.
     */
    public void restartHandler(final Config cfg) 
    {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if(mHandlerState == 1)
                {
                    mCfg = cfg;
                    if(mConnState == 0)
                    {
                        start();
                    }
                    else if(mConnState == 1)
                    {
                        // stop only acts when mHandlerState is 0, so the state is dropped briefly
                        // and then set back to 1, which lets start proceed.
                        mHandlerState = 0;
                        stop();
                        mHandlerState = 1;
                        start();
                    }
                }
                else if(mHandlerState == 0 && 
                        mConnState == 0)
                {
                    mCfg = cfg;
                    mHandlerState = 1;
                    start();
                }
            }});
    }

    public void stopHandler()
    {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if(mHandlerState == 1)
                {
                    mHandlerState = 0;
                    stop();
                }
            }});
    }

    /**
     * TransactionHandler calls this, and the intent goes straight to the callback without being
     * queued through asyncExecute.
     */
    @Override
    public void onNotification(Intent intent)
    {
        mCB.onNotificationInd(intent);
    }

    @Override
    public void onReaderBroken(final ISNPSocket s)
    {
        asyncExecute(new RTTask(this) {
            @Override
            public void run()
            {
                // The s == mSocket check ignores break reports from a socket that a restart has
                // already replaced.
                if(mHandlerState == 1 && 
                   mConnState == 1 && 
                   s == mSocket)
                {
                    mConnState = 0;
                    retryConnection();            
                }
            }});
    }

    private void start()
    {
        boolean success = false;
        
        if(mHandlerState == 1 && mConnState == 0)
        {
            if(success = startupSocket())
            {
                mReader = new TransactionHandler(this,
                                        mSocket,
                                        mCfg,
                                        mContext,
                                        mAlarmManager);
                mReader.start();
                // mConnState becomes 1 only after the reader has started, so onReaderBroken and
                // stop see a live reader.
                mConnState = 1;
                
                // A successful connect starts the next run of failures from retry count 0 and its
                // first interval.
                resetCurrentRetryCounter();
            }
            
            if(!success)
            {
                retryConnection();
            }
        }
    }
    
    private boolean startupSocket()
    {
        boolean ret = true;
        
        if(mCfg.getNotifSvrIsSSL())
        {
            mSocket = new SSLSNPSocket(mContext);
        }
        else
        {
            mSocket = new DefaultSNPSocket();
        }

        if(Log.sLevel <= 3)
        {
            Log.d(TAG, "startupSocket() : start >>> ip = " + mCfg.getNotifSvrIP() + ", port = " + mCfg.getNotifSvrPort() + ", isSSL = " + mCfg.getNotifSvrIsSSL());
        }
        
        // The connect is bounded by a 360000 ms (six minute) alarm, which is stopped after connect
        // returns, whether it succeeded or not.
        mSocketConnTimeoutAlarm.resetAlarm(360000L);
        if(!mSocket.connect(mCfg.getNotifSvrIP(), mCfg.getNotifSvrPort()))
        {
            // On failure mSocket is cleared, so the timeout thread and later code find no stale
            // socket.
            mSocket = null;
            ret = false;
        }
        mSocketConnTimeoutAlarm.stopAlarm();
        
        if(Log.sLevel <= 3)
        {
            Log.d(TAG, "startupSocket() : end <<< result = " + ret);
        }
        
        return ret;
    }

    /**
     * Example with a retry count of 3: counters 0, 1 and 2 each arm the alarm with an interval
     * from RetryUtil and move the counter to 3. The next failure broadcasts once, moves the
     * counter to 4 and sets the handler idle.
     */
    private void retryConnection()
    {
        int maximumRetryCount = mCfg.getConRetryCount();
        if(mCurrentRetryCounter < maximumRetryCount)
        {
            long retryInterval = RetryUtil.calculateRetryInterval(mCurrentRetryCounter,
                                                                mCfg.getConRetryInterval());
            mRetryNotifConnAlarm.resetAlarm(retryInterval);                

            incrementCurrentRetryCounter();
            
            if(Log.sLevel <= 3)
            {
                Log.d(TAG, "retryConnection() : start retry connection timer. Total times="+maximumRetryCount+", now : "+mCurrentRetryCounter);
            }
        }
        else  if(mCurrentRetryCounter >= maximumRetryCount)
        {
            // Equality makes the broadcast happen once per run; the increment moves the counter
            // past the maximum so later calls skip it.
            if(mCurrentRetryCounter == maximumRetryCount)
            {
                if(Log.sLevel <= 3)
                {
                    Log.d(TAG, "retryConnection() : has retry connection ["+maximumRetryCount+"] times, send failure indication");
                }
                sendBrokenInd();
                
                incrementCurrentRetryCounter();
            }
            
            mRetryNotifConnAlarm.stopAlarm();
            // Only a successful connect resets the counter, so if a later start fails again it
            // comes straight back here and goes idle without broadcasting.
            mHandlerState = 0;
            if(Log.sLevel <= 3)
            {
                Log.d(TAG, "retryConnection() : exceed maximum retry count, call onConnectionServerInd() and wait for CHECK_ALIVE");
            }        
        }
    }

    /**
     * The new value is saved at once, so a restarted process resumes the same retry sequence.
     */
    private void incrementCurrentRetryCounter()
    {
        mCurrentRetryCounter += 1;
        RetryUtil.setCurrentRetryCount(mContext, mCurrentRetryCounter);
    }

    private void resetCurrentRetryCounter()
    {
        mCurrentRetryCounter = 0;
        RetryUtil.setCurrentRetryCount(mContext, 0);
    }

    private void sendBrokenInd()
    {
        Intent intent = new Intent("com.yahoo.snp.android.EVENT.IND");
        intent.putExtra("eventType", "errorEvent");
        intent.putExtra("result", -3);

        // The broadcast reaches only receivers holding the push-agent permission.
        mContext.sendBroadcast(intent, "com.yahoo.snp.android.permission.ACCESS_PUSHAGENT");
    }

    /**
     * This only acts when the handler is already marked idle and a connection is up; with
     * mConnState 0 it does nothing, and a pending retry alarm then finds start refusing.
     */
    private void stop()
    {
        if(mHandlerState == 0 && 
           mConnState == 1)
        {
            mRetryNotifConnAlarm.stopAlarm();
            
            // Cancelling the reader before clearing mSocket means any break it reports later no
            // longer matches mSocket and is ignored.
            mReader.cancel();
            
            mSocket = null;
            mConnState = 0; 
        }   
    }
}
