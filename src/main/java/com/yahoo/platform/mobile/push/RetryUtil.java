/*
 * Keeps a retry counter per package in private SharedPreferences and computes an exponential
 * backoff interval capped at 1800000.
 */
package com.yahoo.platform.mobile.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;

public class RetryUtil
{
  public static int getCurrentRetryCount(Context context)
  {
    String PREF_NAME = "pref_push_agent_app_" + context.getPackageName();
    String PREF_KEY_CURRENT_RETRY_COUNT = "key_push_agent_current_retry_count_" + context.getPackageName();
    SharedPreferences sharedPreferences;
    sharedPreferences = context.getSharedPreferences(PREF_NAME, 0);
    // Returns 0 until a count has been stored.
    return sharedPreferences.getInt(PREF_KEY_CURRENT_RETRY_COUNT, 0);
  }

  public static void setCurrentRetryCount(Context context, int currentRetryCount)
  {
    String PREF_NAME = "pref_push_agent_app_" + context.getPackageName();
    String PREF_KEY_CURRENT_RETRY_COUNT = "key_push_agent_current_retry_count_" + context.getPackageName();
    
    SharedPreferences sharedPreferences;
    sharedPreferences = context.getSharedPreferences(PREF_NAME, 0);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putInt(PREF_KEY_CURRENT_RETRY_COUNT, currentRetryCount).commit();
  }

  /**
   * Returns 2^count × initial, capped at 1800000. For example, count 3 with initial 5000 gives
   * 40000, while count 10 gives 5120000, which is capped to 1800000. The count must not be
   * negative, since BigInteger.pow throws for a negative exponent.
   */
  public static long calculateRetryInterval(int currentRetryCount, long initialRetryInterval)
  {
    // multiply in BigInteger so large retry counts cannot overflow before the cap
    return BigInteger.valueOf(2).pow(currentRetryCount)
        .multiply(BigInteger.valueOf(initialRetryInterval))
        .min(BigInteger.valueOf(1800000L)).longValue();
  }

}
