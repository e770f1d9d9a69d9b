package com.yahoo.mobile.client.android.snoopy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.yahoo.mobile.client.android.snoopy.util.SnoopyUtils;
import com.yahoo.uda.yi13n.YI13N;

import java.util.HashMap;
import java.util.Map;

/**
 * Event store that forwards Snoopy events and global parameters to the Flurry SDK; maps with more
 * than 10 string parameters are dropped, not truncated.
 */
public class YSNFlurryForwardingStore implements YSNEventStore {

	private YSNSnoopy.YSNEnvironment mEnvironment;


	/**
	 * Initialize the Flurry events store and forward all event calls to Flurry
	 * SDK
	 *
	 * @param context
	 *            - Context from the application launching the event store
	 * @param apiKey
	 *            - Flurry Agent API key
	 * @param logLevel
	 *            - The level of logging that the application wants the Flurry
	 *            Agent SDK to log
	 * @param environment
	 * 			  - The environment that snoopy is operating on.
	 * @param pulseEnabled
	 *            - Enables the Flurry Pulse
	 */
	public YSNFlurryForwardingStore(Context context, String apiKey,
			YSNSnoopy.YSNLogLevel logLevel, YSNSnoopy.YSNEnvironment environment, boolean pulseEnabled) {

		mEnvironment = environment;
		// Without a key the store is left unconfigured: no log level, version or agent build
		// happens, yet the instance is still returned.
		if(apiKey == null) {
			SnoopyUtils.logException(new IllegalArgumentException("Cannot initialize without API key"), environment);
			return;
		}

		// Set Log Level
		if (logLevel.getVal() >= YSNSnoopy.YSNLogLevel.YSNLogLevelBasic.getVal()) {
			FlurryAgent.setLogEnabled(true);
		} else {
			FlurryAgent.setLogEnabled(false);
		}

		if (pulseEnabled) {
			FlurryAgent.setPulseEnabled(true);
		}

		// Set app version name
		FlurryAgent.setVersionName(getAppVersion(context));


		// The builder always enables logging, regardless of the log level chosen above.
		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withListener(new FlurryAgentListener() {

					@Override
					public void onSessionStarted() {
						// set up YI13N to work with Flurry
						YI13N.getInstance().setBatchParam("_flsess", FlurryAgent.getSessionId());
					}
				})
				.build(context, apiKey);
	}


	/* (non-Javadoc)
	 * @see com.yahoo.mobile.client.android.snoopy.YSNEventStore#store(com.yahoo.mobile.client.android.snoopy.YSNEvent)
	 */
	@Override
	public void store(YSNEvent event) {
		Map<String, String> eventParamMap;

		//Converter converts the event params to string params.
		eventParamMap = SnoopyUtils.getStringMapFromObjectMap(event.mParams);

		switch (event.mEventType) {
		case STANDARD:
		case NOTIFICATION:
			if (!hasExceededParamLimit(eventParamMap)) {

				FlurryAgent.logEvent(event.mEventName, eventParamMap);
			}
			break;
		case SCREENVIEW:
			if (eventParamMap == null) {
				eventParamMap = new HashMap<String, String>();
			}

			// The screen name travels as a parameter, so a screen view with 10 caller parameters
			// becomes 11 and is dropped.
			eventParamMap.put("screen_name", event.mEventName);
			if (!hasExceededParamLimit(eventParamMap)) {
				FlurryAgent.logEvent("ScreenView", eventParamMap);
			}
			break;
		case TIMED_START:
			// A TIMED_START event that is not a YSNTimedEvent is silently ignored.
			if (event instanceof YSNTimedEvent) {
				YSNTimedEvent timedEvent = (YSNTimedEvent) event;
				if (!hasExceededParamLimit(eventParamMap)) {
					FlurryAgent.logEvent(event.mEventName, eventParamMap,
							timedEvent.isTimed());
				}
			}

			break;
		case TIMED_END:
			if (!hasExceededParamLimit(eventParamMap)) {
				FlurryAgent.endTimedEvent(event.mEventName, eventParamMap);
			}
			break;
		}

	}

	@Override
	public void setGlobalParameter(String paramName, String paramValue) {
		// Map key value pair as an event and send the event to Flurry
		Map<String, String> params = null;

		if (paramValue != null) {
			params = new HashMap<String, String>();
			params.put(paramName, paramValue);
		}

		// A null value sends the event with a null map, so the parameter name is not sent at all.
		FlurryAgent.logEvent("GlobalParam", params);
	}

	@Override
	public synchronized void setGlobalParameter(String paramName, Integer value) {
		Map<String, String> params = null;

		if (value != null) {
			params = new HashMap<String, String>();
			params.put(paramName, String.valueOf(value));
		}
		// Send an event to log the global param to Flurry
		FlurryAgent.logEvent("GlobalParam", params);
	}

	@Override
	public int getValidReasonCodeForStore() {
		return 1;
	}


	/**
	 * Returns true and reports once when more than 10 entries exist; null or up to 10 entries
	 * pass.
	 */
	private boolean hasExceededParamLimit(Map<String, String> params) {
		if(params != null && params.size() > 10) {
			SnoopyUtils.logException(new IllegalArgumentException("Flurry does not accept more than 10 parameters"), mEnvironment);
			return true;
		}

		return false;
	}


	private String getAppVersion(Context context) {
		PackageInfo packageInfo;
		String versionName = null;
		if (context == null) {
			return null;
		}

		try {
			PackageManager pm = context.getPackageManager();
			if (pm == null) {
				return null;
			}
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			if (packageInfo == null) {
				return null;
			}

			// Example: name "2.1" with code 42 gives "2.1 (42)"; code 0 gives the bare name; a
			// null name with nonzero code gives null.
			if(packageInfo.versionName != null && packageInfo.versionCode != 0) {
				versionName = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
			} else if (packageInfo.versionCode == 0) {
				versionName = packageInfo.versionName;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;

	}

}
