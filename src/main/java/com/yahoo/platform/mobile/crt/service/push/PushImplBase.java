/*
 * Shared base of the push service. The constructor applies the logging settings from RTPushConfig
 * and queues one-time analytics work. Each public subscribe, watch or attribute call is wrapped in
 * an RTTask, handed to asyncExecute, and forwarded to mSubImpl or mPubImpl when the task runs. The
 * two-argument overloads pass a null Looper to the three-argument ones. Subclasses must assign
 * mSubImpl and mPubImpl before any queued task runs, because every task dereferences them.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.messaging.ywa.MessagingYWA;
import com.yahoo.platform.mobile.push.Log;

import java.util.Map;

abstract class PushImplBase extends RTObject implements RTIPush {
	/**
	 * Lowercase channel names come from MessagingChannel.toString, so GCM gives "gcm", TCP gives
	 * "tcp" and ADM gives "adm".
	 */
	final static String GCM_CHANNEL_TYPE = RTPushConfig.MessagingChannel.GCM.toString();
	final static String TCP_CHANNEL_TYPE = RTPushConfig.MessagingChannel.TCP.toString();
	final static String ADM_CHANNEL_TYPE = RTPushConfig.MessagingChannel.ADM.toString();

	protected Context mContext;
	/**
	 * Subclasses set both fields. Subscribe, unsubscribe and attribute calls go to mSubImpl, and
	 * watch calls go to mPubImpl.
	 */
	protected PubImplBase mPubImpl;
	protected SubImplBase mSubImpl;

	PushImplBase(Context context, RTPushConfig cfg) {
		mContext = context;
		// The logging setup runs first, using the number from cfg.logLevel. After that, ifSaveLog
		// turns the log store on or off for this context.
		Log.setLevel(cfg.logLevel.getLevel());
		if (cfg.ifSaveLog) {
			Log.enableLogStore(context);
		} else {
			Log.disableLogStore(context);
		}
		initAnalytics();
	}
	
	private void initAnalytics() {
		// Log GCM support once, apply the bucket and record the SDK version
		asyncExecute(new RTTask(this) {
			public void run() {
				SdkSharedPreferences sdkSharedPreferences = SdkSharedPreferences
						.getInstance(mContext);
				// Because the flag is stored in preferences, the GCM support event fires at most
				// once for as long as those preferences are kept. The flag is set only after the
				// event has been logged.
				if (!sdkSharedPreferences.hasLoggedGCMSupportEvent()) {
					MessagingYWA.logGCMSupportEvent(supportGCM(mContext));
					sdkSharedPreferences.setLoggedGCMSupportEvent();
				}
				if (sdkSharedPreferences.hasBucket()) {
					MessagingYWA.setBucketParameter(sdkSharedPreferences
							.getBucket());
				}
				// The version literal is written only when the stored value differs, so an
				// unchanged version causes no write.
				if (!"2.9.12".equals(sdkSharedPreferences
						.getMessagingSDKVersion())) {
					sdkSharedPreferences
							.setMessagingSDKVersion("2.9.12");
				}
			}
		});
	}

	// ISub
	public void subscribe(final Subscription subscription,
			final ISubResult listener) {
		subscribe(subscription, listener, null);
	}

	public void subscribe(final Subscription subscription,
			final ISubResult listener, final Looper looper) {
		// The subscription, listener and looper are captured as finals and read only when the task
		// runs, so any result reaches the caller through listener.
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				mSubImpl.subscribe(subscription, listener, looper);
			}
		});
	}

	@Override
	public void unsubscribe(final Subscription subscription,
			final ISubResult listener) {
		unsubscribe(subscription, listener, null);
	}

	public void unsubscribe(final Subscription subscription,
			final ISubResult listener, final Looper looper) {
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				mSubImpl.unsubscribe(subscription, listener, looper);
			}
		});
	}

	// IPub
	public void watchNotificationsBySubscription(
			final Subscription subscription, final INotifyListener listener) {
		watchNotificationsBySubscription(subscription, listener, null);
	}

	public void watchNotificationsBySubscription(
			final Subscription subscription, final INotifyListener listener,
			final Looper looper) {
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				mPubImpl.watchNotificationsBySubscription(subscription,
						listener, looper);
			}
		});
	}

	public void stopWatchNotificationsBySubscription(
			final Subscription subscription, final INotifyListener listener) {
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				mPubImpl.stopWatchNotificationsBySubscription(subscription,
						listener);
			}
		});
	}

	@Override
	public void setApplicationAttributes(
			final Map<String, String> attributesMap, final ISubResult listener) {
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				// remove predefined attributes from the map before setting it
				AttributeUtil.trimPreDefinedAttributesBeforeSet(attributesMap);
				mSubImpl.setApplicationAttributes(attributesMap, listener);
			}
		});
	}

	/**
	 * Sets predefined attributes the SDK keeps up to date itself, so they are not trimmed.
	 */
	void setPreDefinedAttributes(final Map<String, String> attributesMap) {
		// Unlike setApplicationAttributes, this skips the trimming step and passes a null
		// listener, so no result is reported back.
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				mSubImpl.setApplicationAttributes(attributesMap, null);
			}
		});
	}

	private static boolean supportGCM(Context context) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		// Any code other than SUCCESS, such as a missing or outdated Play services install, counts
		// as no GCM support.
		return resultCode == ConnectionResult.SUCCESS;
	}

	protected void subscribeDefaultTopicAndSetPreDefinedAttributes() {
		// Both steps run in one task, so the default subscription is requested before the
		// predefined attributes are set. Its event type is "onepush" and its topic is the package
		// name, for example "com.example.app". Both calls pass null listeners, so their outcomes
		// are not reported.
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				// Subscribe the default topic, named after the package
				mSubImpl.subscribe(new RTIPush.TopicSubscription("onepush",
						mContext.getPackageName()), null, null);
				mSubImpl.setApplicationAttributes(
						AttributeUtil.getPreDefinedAttributesMap(mContext),
						null);
			}
		});
	}
}
