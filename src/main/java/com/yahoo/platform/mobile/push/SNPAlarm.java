/*
 * Runs a single-shot alarm that delivers to itself: it registers as a receiver for an action built
 * from its name, schedules a broadcast of that action, and calls the callback when it arrives.
 * resetAlarm registers once and reschedules, while stopAlarm cancels the alarm and unregisters.
 */
package com.yahoo.platform.mobile.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SNPAlarm extends BroadcastReceiver
{
  private AlarmManager mAlarmManager;
  private Context mContext;
  private SNPAlarmCallback mCallback;
  /**
   * True from scheduling until delivery or stopAlarm.
   */
  private boolean mIsFired =  false;
  private String mName;
  /**
   * Read and written only inside synchronized blocks, so the receiver is registered at most once.
   * Unregistering a receiver that is not registered would throw.
   */
  private boolean mHasRegisterReceiver = false;
  
  /**
   * The name only builds the action string and appears in logs.
   */
  public SNPAlarm(Context context, AlarmManager alarm, SNPAlarmCallback cb, String wakeLockName)
  {
    mAlarmManager = alarm;
    mContext = context;
    mCallback = cb;
    mName = wakeLockName;
  }
  
  public void resetAlarm(long time)
  {
    if (Log.sLevel <= 4)
      Log.i("SNPAlarm", "resetAlarm() - name: " + mName + ", time : " + time);
    
    synchronized (this)
    {
      if (!mHasRegisterReceiver)
      {
        IntentFilter localIntentFilter = new IntentFilter("com.yahoo.snp.android.snp.alarm" + mName);
        mContext.registerReceiver(this, localIntentFilter);
        mHasRegisterReceiver = true;
      }
    }
    
    Intent alarmIntent = new Intent("com.yahoo.snp.android.snp.alarm" + mName);
    // The same action, request code 0 and flags 0 yield a matching PendingIntent, so cancel clears
    // the earlier schedule and each name keeps at most one pending alarm.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
    mAlarmManager.cancel(pendingIntent);
    // RTC does not wake the device. Time is an offset from now; for example, resetAlarm(60000)
    // fires about a minute later.
    mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + time, pendingIntent);
    mIsFired = true;
  }
  
  /**
   * Discard all pending alarm events
   */
  public void stopAlarm()
  {
    if (Log.sLevel <= 4)
      Log.i("SNPAlarm", "stopAlarm() - name : " + mName + ", mIsFired : " + mIsFired);

    if (mIsFired)
    {
      Intent alarmIntent = new Intent("com.yahoo.snp.android.snp.alarm" + mName);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
      mAlarmManager.cancel(pendingIntent);
      mIsFired = false;
    }

    synchronized (this)
    {
      if (mHasRegisterReceiver)
      {
        mContext.unregisterReceiver(this);
        mHasRegisterReceiver = false;
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (Log.sLevel <= 4)
      Log.i("SNPAlarm", "onReceive() - SNPAlarm");
    
    mCallback.onAlarm();
    // The receiver stays registered after firing, so the next resetAlarm only reschedules.
    mIsFired = false;
    
    if (Log.sLevel <= 4)
      Log.i("SNPAlarm", "onReceive() - SNPAlarm leave");
  }
  
  public interface SNPAlarmCallback
  {
    public void onAlarm();
  }
}
