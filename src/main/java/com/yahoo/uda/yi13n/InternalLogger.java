/*
 * Sends every internal diagnostic message to Android's debug log under the tag YI13N.
 */
package com.yahoo.uda.yi13n;

import android.util.Log;

public class InternalLogger 
{
	public static void log(String logMsg)
	{
		Log.d("YI13N", logMsg);
	}
}
