/*
 * Registers and removes push subscriptions and app attributes by posting YQL statements to a push
 * server chosen at construction. The public entry points (subscribe, unsubscribe,
 * setApplicationAttributes, exclusiveSubscribe) first ask SubscriptionManager for cached state,
 * then call a send method. That method builds a YQL string, wraps it in a form POST and hands it
 * to sendHttpRequest, which retries on a fixed schedule. User-type requests first fetch a crumb
 * with the caller's cookie. Work that arrives while an app token fetch is in progress is held in
 * maps and replayed by onGetAppToken, and results reach ISubResult callbacks posted through a
 * Handler.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.yahoo.mobile.client.android.snoopy.YIDCookie;
import com.yahoo.platform.mobile.crt.service.push.RTIPush.ISubResult;
import com.yahoo.platform.mobile.crt.service.push.RTIPush.Subscription;
import com.yahoo.platform.mobile.crt.service.push.RTIPush.SubscriptionType;
import com.yahoo.platform.mobile.push.Log;
import com.yahoo.platform.mobile.push.NetworkHelper;
import com.yahoo.platform.mobile.push.net.SNPHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base: getAppToken here only marks a fetch as in progress, and onGetAppToken is the
 * point where queued subscriptions, attribute requests and exclusive subscriptions resume once a
 * token is available.
 */
abstract class SubImplBase {
	/**
	 * Pauses in milliseconds between attempts in sendHttpRequest. Three entries allow up to four
	 * attempts and at most 500 + 800 + 1000 = 2300 ms of sleeping per request, on top of the 30 s
	 * timeouts per attempt.
	 */
	private static final long[] RETRY_INTERVAL = {500, 800, 1000};

	/**
	 * Indexed by the MessagingServer ordinal in the constructor, so entry order must follow the
	 * enum's constant order. Each URL already carries a query string, which is why
	 * getHttpPostForYQL appends its parameter with "&".
	 */
	private static final String[] ONEPUSH_SERVER_LIST = {
		"https://onepush.query.yahoo.com/v1/public/yql?env=int",
		"https://onepush.query.yahoo.com/v1/public/yql?env=stage",
		"https://onepush.query.yahoo.com/v1/public/yql?env=prod",
		"https://onepush.query.yahoo.com/v1/public/yql?env=int",
		"https://onepush.query.yahoo.com/v1/public/yql?env=stage",
		"https://onepush.query.yahoo.com/v1/public/yql?env=prod",
		"https://onepush.query.yahoo.com/v1/public/yql?env=prod",
	};
	/**
	 * Endpoint fixed at construction; every request, crumb fetches included, goes to this URL.
	 */
	private final String ONEPUSH_SERVER;
	/**
	 * Sent as channel_type in every subscription and attribute statement.
	 */
	private final String DEVICE_TYPE;

	protected Context mContext;
	/**
	 * Subscriptions waiting for doSubscription. An equal subscription added again before it is
	 * processed replaces the earlier callback, so only the newest callback is invoked.
	 */
	private Map<RTIPush.Subscription, ISubResultCallbackInfo> mSubscriptionCallbackInfoMap;
	/**
	 * Attribute requests held while an app token fetch is running; resumeSetAttributesRequest
	 * replays and removes them. Equal maps share one entry.
	 */
	private Map<Map<String, String>, ISubResultCallbackInfo> mSetAttributeCallbackInfoMap;
	/**
	 * Exclusive subscribe calls held during a token fetch, keyed by exclusiveKey, so a later call
	 * with the same key replaces the earlier one.
	 */
	private Map<String, ExclusiveSubscribeParam> mExclusiveSubscribeParamMap;
	private SubscriptionManager mSubscriptionManager;
	protected SdkSharedPreferences mSdkSharedPreferences;

	/**
	 * Sent as channel_id. While it is null, every sender except the by-token unsubscribe returns
	 * ERR_APP_TOKEN without contacting the server.
	 */
	protected String mAppToken;
	/**
	 * True from getAppToken until onGetAppToken. Together with a null mAppToken it decides whether
	 * new requests are queued or run at once.
	 */
	protected boolean mIsGetAppToken;

	SubImplBase(Context context, RTPushConfig.MessagingServer unpSvr, String devType) {
		ONEPUSH_SERVER = ONEPUSH_SERVER_LIST[unpSvr.ordinal()];
		DEVICE_TYPE = devType;
		mContext = context;
		mSubscriptionCallbackInfoMap = new HashMap<RTIPush.Subscription, ISubResultCallbackInfo>();
		mSetAttributeCallbackInfoMap = new HashMap<Map<String, String>, ISubResultCallbackInfo>();
		mSdkSharedPreferences = SdkSharedPreferences.getInstance(context);
		mSubscriptionManager = new SubscriptionManager(this, devType);
		mExclusiveSubscribeParamMap = new HashMap<String, ExclusiveSubscribeParam>();
	}

	/**
	 * Runs synchronously and may block on network I/O through doSubscription. QUERY subscriptions
	 * are rejected with an exception before anything is queued.
	 */
	public void subscribe(RTIPush.Subscription subscription, ISubResult callback, Looper looper) {
		if (subscription.getSubscriptionType() == RTIPush.SubscriptionType.QUERY) {
			throw new UnsupportedOperationException("Match query subscription not supported");
		}

		// Queued before any network or token check, so the subscription is handled either by the
		// doSubscription call below or later, when onGetAppToken drains the map.
		mSubscriptionCallbackInfoMap.put(subscription, new ISubResultCallbackInfo(callback, looper));

		if (NetworkHelper.networkAvailable(mContext, false)) {
			// With no token and a fetch already running, nothing more is done here; the entry
			// waits in the map for onGetAppToken.
			if (mAppToken == null) {
				if (!mIsGetAppToken) {
					getAppToken();
				}
			} else {
				if (Log.sLevel <= 4) {
					Log.i("RTSubImpl", "has appToken already : " + mAppToken);
				}
				doSubscription();
			}
		} else {
			// Without network the queue is still drained: sendSubscriptionRequest returns
			// ERR_NETWORK, so each waiting callback receives that error instead of staying queued.
			doSubscription();
		}
	}

	/**
	 * Blocks the calling thread for any HTTP exchange and its retries. The callback is posted to
	 * the given looper, or to the main looper when it is null.
	 */
	public void unsubscribe(RTIPush.Subscription subscription, ISubResult callback, Looper looper) {
		if (subscription.getSubscriptionType() == RTIPush.SubscriptionType.QUERY) {
			throw new UnsupportedOperationException("Match query subscription not supported");
		}

		RTPushError result;
		// Syncs first so that shouldCallUnsubscribeYQL decides on current manager state.
		mSubscriptionManager.syncSubscriptions(subscription);
		boolean shouldCallYQL = mSubscriptionManager.shouldCallUnsubscribeYQL(subscription);
		if (!shouldCallYQL) {
			if (Log.sLevel <= 3) {
				Log.d("RTSubImpl", "no need to call YQL to unsubscribe " + subscription);
			}
		}
		if (shouldCallYQL) {
			result = sendUnsubscriptionRequestForErrorCode(subscription);
		} else {
			result = RTPushError.ERR_OK;
		}
		invokeISubResultCallback(callback, result, looper, mContext);
		// Runs after the callback is posted. shouldCallYQL tells the manager whether a server
		// request was actually made.
		mSubscriptionManager.onUnsubscribeComplete(subscription, result, shouldCallYQL);
	}

	/**
	 * Fills the caller's list and returns a status. It checks network, then token, then, for USER
	 * type, a crumb, and stops at the first failure.
	 */
	RTPushError sendListSubscriptionsRequest(RTIPush.GetType fetcher, List<RTIPush.Subscription> subscriptions) {
		if (!NetworkHelper.networkAvailable(mContext, false)) {
			return RTPushError.ERR_NETWORK;
		}

		if (mAppToken == null) {
			return RTPushError.ERR_APP_TOKEN;
		}

		boolean isUserBasedSub = (fetcher.getSubscriptionType() == SubscriptionType.USER);
		String yql;

		if (isUserBasedSub) {
			String crumb = getCrumb(fetcher.getEventType(), fetcher.getYTcookie());
			if (crumb == null) {
				return RTPushError.ERR_SERVER_INTERNAL;
			}
			yql = getListUserSubsriptionsYQL(fetcher, crumb);
		} else {
			yql = getListTopicSubscriptionYQL(fetcher);
		}

		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "list subscriptions YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendListSubscriptionsRequest(), UnsupportedEncodingException " + e.getMessage());
			}
			return RTPushError.ERR_HTTP;
		}
		if (isUserBasedSub) {
			setCookieForUserBasedRequest(request, fetcher.getYTcookie());
		}
		OnePushHttpResponse onePushResponse = sendHttpRequest(request, ONEPUSH_SERVER);
		if (onePushResponse.errorCode != RTPushError.ERR_OK) {
			return onePushResponse.errorCode;
		}

		String onePushResult = onePushResponse.httpResponse;
		try {
			JSONObject json = new JSONObject(onePushResult);
			// Expects query.results.json.regInfos; a missing level or a non-array value throws
			// JSONException and is handled below.
			JSONArray jsonArray = json.getJSONObject("query").getJSONObject("results").getJSONObject("json").getJSONArray("regInfos");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject subJSON = jsonArray.getJSONObject(i);
				String targetId = subJSON.getString("target_id");
				Subscription s = getSubscrtipionFromTargetId(targetId, fetcher);
				subscriptions.add(s);
			}
			return RTPushError.ERR_OK;
		} catch (JSONException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendListSubscriptionsRequest(), JSONException " + e.getMessage());
			}
			// Clearing discards any subscriptions added before the parse failed, and any entries
			// the caller's list already held.
			subscriptions.clear();
			return RTPushError.ERR_SERVER_INTERNAL;
		}
	}

	/**
	 * The package name fills both producer_key and app_id; the crumb restricts the listing to the
	 * cookie's user.
	 */
	private String getListUserSubsriptionsYQL(RTIPush.GetType fetcher, String crumb) {
		return String.format("select * from onepush.subscriptions where producer_id=\"%s\"" +
				" and producer_key=\"%s\"" +
				" and channel_type=\"%s\"" +
				" and channel_id=\"%s\"" +
				" and app_id=\"%s\"" +
				" and target_type=\"%s\"" +
				" and crumb=\"%s\"",
				fetcher.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, mContext.getPackageName(),
				"user", crumb);
	}

	private String getListTopicSubscriptionYQL(RTIPush.GetType fetcher) {
		return String.format("select * from onepush.subscriptions where producer_id=\"%s\"" +
				" and producer_key=\"%s\"" +
				" and channel_type=\"%s\"" +
				" and channel_id=\"%s\"" +
				" and app_id=\"%s\"" +
				" and target_type=\"%s\"",
				fetcher.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, mContext.getPackageName(),
				"topic");
	}

	/**
	 * For USER listings the topic is whatever follows the first "/" in target_id: "abc/news" gives
	 * topic "news", and a target_id without "/" gives a user subscription with no topic.
	 */
	private static Subscription getSubscrtipionFromTargetId(String targetId, RTIPush.GetType fetcher) {
		Subscription s;
		if (fetcher.getSubscriptionType() == RTIPush.SubscriptionType.TOPIC) {
			s = new RTIPush.TopicSubscription(fetcher.getEventType(), targetId);
		} else {
			int topichIndex = targetId.indexOf("/");
			if (topichIndex == -1) {
				s = new RTIPush.UserSubscription(fetcher.getEventType(), fetcher.getYTcookie(), fetcher.getYID());
			} else {
				s = new RTIPush.UserSubscription(fetcher.getEventType(), fetcher.getYTcookie(), fetcher.getYID(), targetId.substring(topichIndex + 1));
			}
		}
		return s;
	}

	/**
	 * Drains mSubscriptionCallbackInfoMap one entry at a time, sending a request only for
	 * subscriptions the manager does not report as active.
	 */
	private void doSubscription() {
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "start to doSubscription()");
		}
		Iterator<Map.Entry<RTIPush.Subscription, ISubResultCallbackInfo>> iter = mSubscriptionCallbackInfoMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<RTIPush.Subscription, ISubResultCallbackInfo> entry = iter.next();
			Subscription subscription = entry.getKey();

			String token = null;
			RTPushError result;
			boolean shouldCallYQL;
			// Called for every entry before syncing, so each decision sees the manager's
			// channel-id check.
			mSubscriptionManager.checkChannelIdChange();
			mSubscriptionManager.syncSubscriptions(subscription);
			shouldCallYQL = mSubscriptionManager.isSubscriptionActive(subscription);

			// A true value here means the manager already reports the subscription active, so
			// ERR_OK is reported without a request and no token is passed on.
			if (shouldCallYQL) {
				if (Log.sLevel <= 3) {
					Log.d("RTSubImpl", "subcription " + subscription + " is already active, no need to call YQL");
				}
				result = RTPushError.ERR_OK;
			} else {
				OnePushSubscribeResponse onePushSubscribeResponse = sendSubscriptionRequest(subscription);
				result = onePushSubscribeResponse.errorCode;
				token = onePushSubscribeResponse.token;
			}

			ISubResultCallbackInfo callbackInfo = entry.getValue();
			ISubResult callback = callbackInfo.callback;
			invokeISubResultCallback(callback, result, callbackInfo.looper, mContext);

			// Removing through the iterator avoids the ConcurrentModificationException that a
			// direct map removal would cause during iteration.
			iter.remove();
			mSubscriptionManager.onSubscribeComplete(subscription, result, token, shouldCallYQL);
		}
	}

	/**
	 * Returns null for a null body or when query.results.json.token is missing; the caller still
	 * reports ERR_OK in that case.
	 */
	private static final String getTokenFromOnePushResponse(String onePushResponse) {
		String token = null;
		if (onePushResponse != null) {
			try {
				JSONObject json = new JSONObject(onePushResponse);
				token = json.getJSONObject("query").getJSONObject("results").getJSONObject("json").getString("token");
			} catch (JSONException e) {
				if (Log.sLevel <= 5) {
					Log.w("RTSubImpl", "getTokenFromOnePushResponse(), JSONException " + e.getMessage());
				}
			}
		}
		return token;
	}

	/**
	 * Always asynchronous: even an immediate result runs on the handler's looper after the caller
	 * returns. A null callback is skipped.
	 */
	private static void invokeISubResultCallback(final ISubResult callback, final RTPushError result, Looper looper, Context context) {
		if (callback != null) {
			Looper callbackLooper = looper;
			if (callbackLooper == null) {
				callbackLooper = context.getMainLooper();
			}
			Handler handler = new Handler(callbackLooper);
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onCompleted(result);
				}
			});
		}
	}

	/**
	 * Carries the server token only when the request succeeded; failures use the one-argument
	 * constructor.
	 */
	static class OnePushSubscribeResponse {
		final RTPushError errorCode;
		final String token;

		OnePushSubscribeResponse(RTPushError errorCode) {
			this(errorCode, null);
		}

		OnePushSubscribeResponse(RTPushError errorCode, String token) {
			this.errorCode = errorCode;
			this.token = token;
		}
	}


	/**
	 * Same precondition order as the other senders: network, token, then crumb for USER type; any
	 * failure returns before an HTTP call.
	 */
	OnePushSubscribeResponse sendSubscriptionRequest(Subscription subscription) {
		if (!NetworkHelper.networkAvailable(mContext, false)) {
			return new OnePushSubscribeResponse(RTPushError.ERR_NETWORK);
		}

		if (mAppToken == null) {
			return new OnePushSubscribeResponse(RTPushError.ERR_APP_TOKEN);
		}

		boolean isUserBasedSub = (subscription.getSubscriptionType() == SubscriptionType.USER);
		String yql;

		if (isUserBasedSub) {
			String crumb = getCrumb(subscription.getEventType(), subscription.getYTcookie());
			if (crumb == null) {
				return new OnePushSubscribeResponse(RTPushError.ERR_SERVER_INTERNAL);
			}
			yql = getUserSubscribeYQL(subscription, crumb);
		} else {
			yql = getTopicSubscribeYQL(subscription);
		}

		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "subscribe YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendSubscriptionRequest(), UnsupportedEncodingException " + e.getMessage());
			}
			return new OnePushSubscribeResponse(RTPushError.ERR_HTTP);
		}
		if (isUserBasedSub) {
			setCookieForUserBasedRequest(request, subscription.getYTcookie());
		}
		OnePushHttpResponse onePushResponse = sendHttpRequest(request, ONEPUSH_SERVER);
		// On success the token is parsed from the body; on failure only the error code is kept.
		return (onePushResponse.errorCode == RTPushError.ERR_OK) ? new OnePushSubscribeResponse(RTPushError.ERR_OK, getTokenFromOnePushResponse(onePushResponse.httpResponse)) : new OnePushSubscribeResponse(onePushResponse.errorCode);
	}

	/**
	 * An empty or null topic drops the topic column, so the statement has eight values instead of
	 * nine.
	 */
	private String getUserSubscribeYQL(Subscription subscription, String crumb) {
		String deviceId = getUniqueDeviceId(mContext);
		if (TextUtils.isEmpty(subscription.getTopic())) {
			return String.format("insert into onepush.subscriptions(producer_id, producer_key, channel_type, channel_id, app_id, target_type, device_id, crumb)" +
					"values(\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\")",
					subscription.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, mContext.getPackageName(),
					"user", deviceId, crumb);
		} else {
			return String.format("insert into onepush.subscriptions(producer_id, producer_key, channel_type, channel_id, app_id, target_type, topic, device_id, crumb)" +
					"values(\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\")",
					subscription.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, mContext.getPackageName(),
					"user", subscription.getTopic(), deviceId, crumb);
		}
	}

	/**
	 * Topic subscriptions need no crumb or cookie; the topic goes in as target_id, together with
	 * the hashed device id.
	 */
	private String getTopicSubscribeYQL(Subscription subscription) {
		return String.format("insert into onepush.subscriptions(producer_id, producer_key, channel_type, channel_id, app_id, target_type, target_id, device_id)" +
				"values(\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\")",
				subscription.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, mContext.getPackageName(),
				"topic", subscription.getTopic(), getUniqueDeviceId(mContext));
	}

	/**
	 * setHeader replaces any earlier Cookie header on the request.
	 */
	private static void setCookieForUserBasedRequest(HttpPost request, String yTCookie) {
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "user based request");
		}
		request.setHeader("Cookie", yTCookie);
	}

	RTPushError sendUnsubscriptionRequestForErrorCode(Subscription subscription) {
		return sendUnsubscriptionRequest(subscription).errorCode;
	}

	/**
	 * Mirrors sendSubscriptionRequest but returns the raw HTTP result, so sendUnsubscriptionRetry
	 * can classify the body.
	 */
	private OnePushHttpResponse sendUnsubscriptionRequest(Subscription subscription) {
		if (!NetworkHelper.networkAvailable(mContext, false)) {
			return new OnePushHttpResponse(RTPushError.ERR_NETWORK);
		}

		if (mAppToken == null) {
			return new OnePushHttpResponse(RTPushError.ERR_APP_TOKEN);
		}

		boolean isUserBasedSub = (subscription.getSubscriptionType() == SubscriptionType.USER);

		String yql;

		if (isUserBasedSub) {
			String crumb = getCrumb(subscription.getEventType(), subscription.getYTcookie());
			if (crumb == null) {
				return new OnePushHttpResponse(RTPushError.ERR_SERVER_INTERNAL);
			}
			yql = getUserUnsubscibeYQL(subscription, crumb);
		} else {
			yql = getTopicUnsubscribeYQL(subscription);
		}

		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "unsubscribe YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendUnsubscriptionRequest(), UnsupportedEncodingException " + e.getMessage());
			}
			return new OnePushHttpResponse(RTPushError.ERR_HTTP);
		}
		if (isUserBasedSub) {
			setCookieForUserBasedRequest(request, subscription.getYTcookie());
		}
		return sendHttpRequest(request, ONEPUSH_SERVER);
	}

	/**
	 * With a topic, the topic column narrows the delete to that topic; without one, every USER row
	 * matching the other columns is targeted.
	 */
	private String getUserUnsubscibeYQL(Subscription subscription, String crumb) {
		if (TextUtils.isEmpty(subscription.getTopic())) {
			return String.format("delete from onepush.subscriptions where producer_id=\"%s\"" + " and " +
					"producer_key=\"%s\"" + " and " +
					"channel_type=\"%s\"" + " and " +
					"channel_id=\"%s\"" + " and " +
					"app_id=\"%s\"" + " and " +
					"target_type=\"%s\"" + " and " +
					"crumb=\"%s\"",
					subscription.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, mContext.getPackageName(),
					"user", crumb);
		} else {
			return String.format("delete from onepush.subscriptions where producer_id=\"%s\"" + " and " +
					"producer_key=\"%s\"" + " and " +
					"channel_type=\"%s\"" + " and " +
					"channel_id=\"%s\"" + " and " +
					"app_id=\"%s\"" + " and " +
					"target_type=\"%s\"" + " and " +
					"topic=\"%s\"" + " and " +
					"crumb=\"%s\"",
					subscription.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, mContext.getPackageName(),
					"user", subscription.getTopic(), crumb);
		}
	}

	private String getTopicUnsubscribeYQL(Subscription subscription) {
		return String.format("delete from onepush.subscriptions where producer_id=\"%s\"" + " and " +
				"producer_key=\"%s\"" + " and " +
				"channel_type=\"%s\"" + " and " +
				"channel_id=\"%s\"" + " and " +
				"app_id=\"%s\"" + " and " +
				"target_type=\"%s\"" + " and " +
				"target_id=\"%s\"",
				subscription.getEventType(), mContext.getPackageName(), DEVICE_TYPE, mAppToken,
				mContext.getPackageName(), "topic", subscription.getTopic());
	}

	/**
	 * Unlike the other senders it does not check mAppToken, since the statement names the token
	 * directly. It uses the cached B cookie both for the crumb and for the request.
	 */
	private OnePushHttpResponse sendUnsubscriptionRequestByToken(String producerId, String token) {
		if (!NetworkHelper.networkAvailable(mContext, false)) {
			return new OnePushHttpResponse(RTPushError.ERR_NETWORK);
		}

		String bCookie = "B=" + YIDCookie.getCachedBcookie();
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "sendUnsubscriptionRequestByToken(), B cookie is set");
		}
		String crumb = getCrumb(producerId, bCookie);
		if (crumb == null) {
			return new OnePushHttpResponse(RTPushError.ERR_SERVER_INTERNAL);
		}
		String yql = getUnsubscribeByTokenYQL(token, crumb);
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "unsubscribe by token YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendUnsubscriptionRequestByToken(), UnsupportedEncodingException " + e.getMessage());
			}
			return new OnePushHttpResponse(RTPushError.ERR_HTTP);
		}
		request.setHeader("Cookie", bCookie);
		return sendHttpRequest(request, ONEPUSH_SERVER);
	}

	/**
	 * Only token and crumb identify the rows to delete.
	 */
	private static String getUnsubscribeByTokenYQL(String token, String crumb) {
		return String.format("delete from onepush.subscriptions where token=\"%s\"" +
				" and crumb=\"%s\"",
				token, crumb);
	}

	/**
	 * The YQL goes in a form-encoded body under "q"; the URL only gains the format parameter. The
	 * list capacity of 3 is just a sizing hint.
	 */
	private static HttpPost getHttpPostForYQL(final String hostURL, final String yql) throws UnsupportedEncodingException {
		final String paramYql = hostURL + "&format=json";
		HttpPost httpPost = new HttpPost(paramYql);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("q", yql));
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		return httpPost;
	}

	/**
	 * Any exception while creating or configuring the client yields null, which sendHttpRequest
	 * turns into ERR_HTTP without attempting a request.
	 */
	private static HttpClient getHttpClientForUNP(final String hostURL) {
		HttpClient client;
		try {
			client = SNPHttpClientFactory.getHttpClient(hostURL);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
		} catch (Exception e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "getHttpClientForUNP(), Expcetion " + e.getMessage());
			}
			client = null;
		}
		return client;
	}

	/**
	 * Reads 512-byte chunks until read returns 0 or -1. A null entity gives an empty string, not
	 * null.
	 */
	private static String entityToString(HttpEntity httpEntity) throws IOException {
		InputStream is = null;
		StringBuilder jsonBuf = new StringBuilder(512);
		try {
			if (httpEntity != null) {
				is = httpEntity.getContent();
				byte[] readBuf = new byte[512];
				int ret;
				while ((ret = is.read(readBuf)) > 0) {
					jsonBuf.append(new String(readBuf, 0, ret, "UTF-8"));
				}
			}
			return jsonBuf.toString();
		} finally {
			// The finally block closes the stream even when reading throws, and the IOException
			// still reaches sendHttpRequest.
			closeInputStream(is);
		}
	}

	private static void closeInputStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				if (Log.sLevel <= 3) {
					Log.d("RTSubImpl", "closeInputStream(), IOException " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Only sets the in-progress flag; mAppToken stays null until the token is available.
	 */
	protected void getAppToken() {
		mIsGetAppToken = true;
	}

	/**
	 * Clears the flag first so that the replayed setApplicationAttributes and exclusiveSubscribe
	 * calls run instead of re-queuing into the maps being iterated. Subscriptions are processed
	 * before the attribute and exclusive requests.
	 */
	protected void onGetAppToken(Bundle bundle) {
		mIsGetAppToken = false;
		doLocalNotification();
		doSubscription();
		resumeSetAttributesRequest();
		resumeExclusiveSubscribe();
	}

	/**
	 * Announces the current token and channel type through a local broadcast, which stays inside
	 * the app process.
	 */
	private void doLocalNotification() {
		Intent intent = new Intent("com.yahoo.platform.mobile.messaging.NEW_TOKEN");
		intent.putExtra("channelType", DEVICE_TYPE);
		intent.putExtra("token", mAppToken);
		LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(mContext);
		localBroadCastManager.sendBroadcast(intent);
	}

	private void resumeSetAttributesRequest() {
		Iterator<Map.Entry<Map<String, String>, ISubResultCallbackInfo>> iter = mSetAttributeCallbackInfoMap.entrySet().iterator();
		while (iter.hasNext()) {
			if (Log.sLevel <= 3) {
				Log.d("RTSubImpl", "restart the set attribute request after get app token");
			}
			Map.Entry<Map<String, String>, ISubResultCallbackInfo> entry = iter.next();
			// With mIsGetAppToken now false this call runs directly. The saved looper is not
			// reused, since queued entries always store null.
			setApplicationAttributes(entry.getKey(), entry.getValue().callback);
			iter.remove();
		}
	}

	private void resumeExclusiveSubscribe() {
		Iterator<Map.Entry<String, ExclusiveSubscribeParam>> iter = mExclusiveSubscribeParamMap.entrySet().iterator();
		while (iter.hasNext()) {
			if (Log.sLevel <= 3) {
				Log.d("RTSubImpl", "restart the exclusive request after get app token");
			}
			Map.Entry<String, ExclusiveSubscribeParam> entry = iter.next();
			// Each replayed call may itself block on network I/O through the manager.
			exclusiveSubscribe(entry.getValue().subscriptions, entry.getKey(), entry.getValue().callbackInfo.callback);
			iter.remove();
		}
	}

	/**
	 * Hashes Build.SERIAL, when usable, concatenated with ANDROID_ID, so the result is a
	 * 40-character hex SHA-1 rather than either raw id.
	 */
	static String getUniqueDeviceId(Context context) {
		final StringBuilder builder = new StringBuilder();
		String deviceId = null;
		// Build.SERIAL exists from API 9; empty values and the literal "unknown" are skipped.
		if (Build.VERSION.SDK_INT >= 9 && !TextUtils.isEmpty(Build.SERIAL) && !Build.SERIAL.equals("unknown")) {
			deviceId = Build.SERIAL;
		}
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "Serial is " + deviceId);
		}
		if (deviceId != null) {
			builder.append(deviceId);
		}

		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "Android id is " + deviceId);
		}
		// A null ANDROID_ID is appended as the text "null" by StringBuilder.
		builder.append(deviceId);
		return toSHA1(builder.toString());
	}

	/**
	 * SHA-1 yields 20 bytes, printed as 40 lowercase hex characters. If hashing fails, the input
	 * string is returned unhashed.
	 */
	private static String toSHA1(String str) {
		byte[] sha1Byte;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(str.getBytes("UTF-8"));
			sha1Byte = md.digest();
		} catch (Exception e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", e.getMessage());
			}
			return str;
		}
		Formatter formatter = new Formatter();
		for (byte b : sha1Byte) {
			// Formatter prints a negative Byte as its unsigned value, so byte -1 becomes "ff" and
			// byte 10 becomes "0a".
			formatter.format("%02x", b);
		}
		String sha1 = formatter.toString();
		formatter.close();
		return sha1;
	}

	/**
	 * Runs synchronously; the callback always goes to the main looper because null is passed.
	 */
	public void setApplicationAttributes(Map<String, String> attributesMap, ISubResult callback) {
		// Queued only while a fetch is running. With a null token and no fetch, the request
		// proceeds and ends with ERR_APP_TOKEN from sendSetAttributesRequest.
		if (mAppToken == null && mIsGetAppToken) {
			mSetAttributeCallbackInfoMap.put(attributesMap, new ISubResultCallbackInfo(callback, null));
			return;
		}

		// Invalid keys or values are reported as ERR_SERVER_INTERNAL without touching the manager.
		if (!AttributeUtil.isValidAttributeKeyValue(attributesMap)) {
			if (Log.sLevel <= 3) {
				Log.d("RTSubImpl", "attributes " + attributesMap + " contains illegal argument, invoke callback and returns directly");
			}
			invokeISubResultCallback(callback, RTPushError.ERR_SERVER_INTERNAL, null, mContext);
			return;
		}

		RTPushError result;
		mSubscriptionManager.syncAttributes();
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "check if attributesMap " + attributesMap + " are already set");
		}
		// Syncing first lets areAttributesSetSuccess compare against current stored attributes.
		boolean shouldCallYQL = !mSubscriptionManager.areAttributesSetSuccess(attributesMap);
		if (!shouldCallYQL) {
			if (Log.sLevel <= 3) {
				Log.d("RTSubImpl", "attributesMap are already set, no need to call YQL");
			}
		} else {
			if (Log.sLevel <= 3) {
				Log.d("RTSubImpl", "attributes " + attributesMap + " are not set, should call YQL");
			}
		}
		result = shouldCallYQL ? sendSetAttributesRequestForErrorCode(attributesMap) : RTPushError.ERR_OK;
		invokeISubResultCallback(callback, result, null, mContext);

		// The third argument is true when the attributes were already set and no request was sent.
		mSubscriptionManager.onSetAttributesComplete(attributesMap, result, !shouldCallYQL);
	}

	RTPushError sendSetAttributesRequestForErrorCode(Map<String, String> attributesMap) {
		return sendSetAttributesRequest(attributesMap).errorCode;
	}

	/**
	 * Uses the current mAppToken as the channel id; a null token gives ERR_APP_TOKEN.
	 */
	RTPushError sendUnsetAttributesRequestForErrorCode(Set<String> attributesKeySet) {
		return sendUnsetAttributesRequest(mAppToken, attributesKeySet).errorCode;
	}

	private OnePushHttpResponse sendSetAttributesRequest(Map<String, String> attributesMap) {
		if (!NetworkHelper.networkAvailable(mContext, false)) {
			return new OnePushHttpResponse(RTPushError.ERR_NETWORK);
		}

		if (mAppToken == null) {
			return new OnePushHttpResponse(RTPushError.ERR_APP_TOKEN);
		}

		String yql = getSetAttributesYQL(attributesMap);
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "set attributes YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendSettingAttributesRequest(), UnsupportedEncodingException " + e.getMessage());
			}
			return new OnePushHttpResponse(RTPushError.ERR_HTTP);
		}
		return sendHttpRequest(request, ONEPUSH_SERVER);
	}

	/**
	 * producer_id is fixed to "onepush", and the attributes are embedded as a JSON object in
	 * single quotes, e.g. {"k":"v"} becomes '{"k":"v"}'.
	 */
	private String getSetAttributesYQL(Map<String, String> attributesMap) {
		return String.format("insert into onepush.attributes(producer_id, producer_key, app_id, channel_type, channel_id, attributes)" +
				"values(\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",'%s')",
				"onepush", mContext.getPackageName(), mContext.getPackageName(), DEVICE_TYPE, mAppToken, (new JSONObject(attributesMap).toString()));
	}

	/**
	 * Takes the channel id as a parameter instead of reading mAppToken, so callers can name any
	 * channel; null maps to ERR_APP_TOKEN.
	 */
	private OnePushHttpResponse sendUnsetAttributesRequest(String channelId, Set<String> attributesKeySet) {
		if (!NetworkHelper.networkAvailable(mContext, false)) {
			return new OnePushHttpResponse(RTPushError.ERR_NETWORK);
		}

		if (channelId == null) {
			return new OnePushHttpResponse(RTPushError.ERR_APP_TOKEN);
		}

		String yql = getUnsetAttributesYQL(channelId, attributesKeySet);
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "unset attributes YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendSettingAttributesRequest(), UnsupportedEncodingException " + e.getMessage());
			}
			return new OnePushHttpResponse(RTPushError.ERR_HTTP);
		}

		return sendHttpRequest(request, ONEPUSH_SERVER);
	}

	/**
	 * The key set is serialized as a JSON array, e.g. keys a and b give ["a","b"] in the set's
	 * iteration order.
	 */
	private String getUnsetAttributesYQL(String channelId, Set<String> attributesKeySet) {
		return String.format("delete from onepush.attributes where producer_id=\"%s\" and producer_key=\"%s\" and app_id=\"%s\" and channel_type=\"%s\" and channel_id=\"%s\" and attributes='%s'",
				"onepush", mContext.getPackageName(), mContext.getPackageName(), DEVICE_TYPE, channelId, (new JSONArray(attributesKeySet).toString()));
	}

	/**
	 * Copies every key of query.results.json into the caller's map, converting values to strings
	 * with getString.
	 */
	RTPushError sendListAttributesRequest(Map<String, String> attributesMap) {
		if (!NetworkHelper.networkAvailable(mContext, false)) {
			return RTPushError.ERR_NETWORK;
		}

		if (mAppToken == null) {
			return RTPushError.ERR_APP_TOKEN;
		}

		String yql = getListAttributesYQL();
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "list attributes YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendListAttributesRequest(), UnsupportedEncodingException " + e.getMessage());
			}
			return RTPushError.ERR_HTTP;
		}

		OnePushHttpResponse onePushResponse = sendHttpRequest(request, ONEPUSH_SERVER);

		if (onePushResponse.errorCode != RTPushError.ERR_OK) {
			return onePushResponse.errorCode;
		}

		try {
			JSONObject resultJson = new JSONObject(onePushResponse.httpResponse).getJSONObject("query").getJSONObject("results").getJSONObject("json");
			Iterator<?> it = resultJson.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				attributesMap.put(key, resultJson.getString(key));
			}
		} catch (JSONException e) {
			if (Log.sLevel <= 4) {
				Log.i("RTSubImpl", "sendListAttributesRequest(), JSONException " + e.getMessage());
			}
			// A malformed body empties the map but still leads to ERR_OK below, so callers see
			// success with no attributes.
			attributesMap.clear();
		}
		return RTPushError.ERR_OK;
	}

	private String getListAttributesYQL() {
		return String.format("select * from onepush.attributes where producer_id=\"%s\" and producer_key=\"%s\" and app_id=\"%s\" and channel_type=\"%s\" and channel_id=\"%s\"",
				"onepush", mContext.getPackageName(), mContext.getPackageName(), DEVICE_TYPE, mAppToken);
	}

	/**
	 * Static and stateless; the same POST object is re-executed on each attempt. A non-200 status
	 * is also retried, and its body is returned for checkRetryResponse.
	 */
	private static OnePushHttpResponse sendHttpRequest(HttpPost httpPost, String hostURL) {
		HttpClient client = getHttpClientForUNP(hostURL);
		if (client != null) {
			RTPushError onePushResult;
			InputStream is = null;
			String onePushResponse = null;
			int mRetryCounter = 0;

			// one initial attempt plus one retry per RETRY_INTERVAL entry
			while (true) {
				if (Log.sLevel <= 3) {
					Log.d("RTSubImpl", "try sending http request " + (mRetryCounter + 1) + " time(s)");
				}

				// Reset at the start of each attempt so that a previous attempt's outcome cannot
				// carry over.
				onePushResult = RTPushError.ERR_HTTP;
				try {
					HttpResponse response = client.execute(httpPost);
					StatusLine status = response.getStatusLine();
					// A missing status line counts as code 0, which is treated as a server error
					// below.
					int statusCode = (status == null) ? 0 : status.getStatusCode();
					if (Log.sLevel <= 3) {
						Log.d("RTSubImpl", "status code is " + statusCode);
					}

					// The body is read for error statuses too, so a failed request can still
					// return the server's error JSON.
					onePushResponse = entityToString(response.getEntity());
					if (Log.sLevel <= 3) {
						Log.d("RTSubImpl", "http response is " + onePushResponse);
					}
					onePushResult = (statusCode == 200) ? RTPushError.ERR_OK : RTPushError.ERR_SERVER_INTERNAL;
				} catch (IOException e) {
					if (Log.sLevel <= 5) {
						Log.w("RTSubImpl", "sendHttpRequest(), IOException " + e.getMessage());
					}
					onePushResult = RTPushError.ERR_HTTP;

				} finally {
					closeInputStream(is);
				}

				if (onePushResult == RTPushError.ERR_OK) {
					if (Log.sLevel <= 3) {
						Log.d("RTSubImpl", "http request success at " + (mRetryCounter + 1) + " time(s) try");
					}
					return new OnePushHttpResponse(RTPushError.ERR_OK, onePushResponse);
				}

				if (Log.sLevel <= 3) {
					Log.d("RTSubImpl", "http request failure at " + (mRetryCounter + 1) + " time(s) try with error code " + onePushResult.name());
				}

				// After the third retry (counter 3 equals the array length) the last error and
				// body are returned.
				if (mRetryCounter == RETRY_INTERVAL.length) {
					if (Log.sLevel <= 3) {
						Log.d("RTSubImpl", "will NOT retry anymore");
					}
					return new OnePushHttpResponse(onePushResult, onePushResponse);
				}
				if (Log.sLevel <= 3) {
					Log.d("RTSubImpl", "will retry after " + RETRY_INTERVAL[mRetryCounter] + " ms");
				}

				try {
					// An interrupt only cuts the pause short; the loop still makes the next
					// attempt.
					Thread.sleep(RETRY_INTERVAL[mRetryCounter]);
				} catch (InterruptedException e) {
					if (Log.sLevel <= 3) {
						Log.d("RTSubImpl", "sendHttpPostRequest(), InterruptedException " + e.getMessage());
					}
				}
				mRetryCounter++;
			}
		} else {
			if (Log.sLevel <= 3) {
				Log.d("RTSubImpl", "sendHttpRequest(), get httpclient failure");
			}
			return new OnePushHttpResponse(RTPushError.ERR_HTTP);
		}
	}

	/**
	 * errorCode is ERR_OK only for HTTP 200; httpResponse may hold an error body alongside a
	 * failure code.
	 */
	private static class OnePushHttpResponse {
		final RTPushError errorCode;
		final String httpResponse;

		OnePushHttpResponse(RTPushError errorCode) {
			this(errorCode, null);
		}

		OnePushHttpResponse(RTPushError errorCode, String httpResponse) {
			this.errorCode = errorCode;
			this.httpResponse = httpResponse;
		}
	}

	/**
	 * A null looper means invokeISubResultCallback posts to the main looper.
	 */
	static class ISubResultCallbackInfo {
		final ISubResult callback;
		final Looper looper;

		public ISubResultCallbackInfo(ISubResult callback, Looper looper) {
			this.callback = callback;
			this.looper = looper;
		}
	}

	/**
	 * Returns null on any failure, including an explicit JSON null crumb; callers turn null into
	 * ERR_SERVER_INTERNAL.
	 */
	private String getCrumb(String producerId, String cookie) {
		String yql = getGetCrumbUrl(producerId);
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "Get crumb YQL is " + yql);
		}

		HttpPost request;
		try {
			request = getHttpPostForYQL(ONEPUSH_SERVER, yql);
		} catch (UnsupportedEncodingException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "getCrumb(), UnsupportedEncodingException " + e.getMessage());
			}
			return null;
		}
		setCookieForUserBasedRequest(request, cookie);
		OnePushHttpResponse onePushResponse = sendHttpRequest(request, ONEPUSH_SERVER);

		if (onePushResponse.errorCode != RTPushError.ERR_OK) {
			return null;
		}

		String onePushResult = onePushResponse.httpResponse;
		try {
			JSONObject json = new JSONObject(onePushResult);
			JSONObject jsonObject = json.getJSONObject("query").getJSONObject("results").getJSONObject("json");
			String crumb = jsonObject.isNull("crumb") ? null : jsonObject.getString("crumb");
			return crumb;
		} catch (JSONException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "getCrumb(), JSONException " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * The issue_crumb flag makes this a crumb request rather than a listing.
	 */
	private String getGetCrumbUrl(String producerId) {
		return String.format("select * from onepush.subscriptions where producer_id=\"%s\"" +
				" and producer_key=\"%s\"" +
				" and issue_crumb=\"true\"",
				producerId, mContext.getPackageName());
	}

	/**
	 * Each send*Retry overload runs the request once through sendHttpRequest's own retries, then
	 * reduces the outcome to a RETRY_RESULT.
	 */
	RETRY_RESULT sendUnsubscriptionRetry(Subscription subscription) {
		return checkRetryResponse(sendUnsubscriptionRequest(subscription));
	}

	RETRY_RESULT sendUnsubscriptionRetry(String producerId, String token) {
		return checkRetryResponse(sendUnsubscriptionRequestByToken(producerId, token));
	}

	RETRY_RESULT sendSetAttributesRetry(Map<String, String> attributesMap) {
		return checkRetryResponse(sendSetAttributesRequest(attributesMap));
	}

	RETRY_RESULT sendUnsetAttributesRetry(Set<String> attributesKeySet) {
		return checkRetryResponse(sendUnsetAttributesRequest(mAppToken, attributesKeySet));
	}

	RETRY_RESULT sendUnsetAttributesRetry(String channelId, Set<String> attributesKeySet) {
		return checkRetryResponse(sendUnsetAttributesRequest(channelId, attributesKeySet));
	}

	/**
	 * The values checkRetryResponse returns.
	 */
	static enum RETRY_RESULT {
		SUCCESS,
		HARD_FAILURE,
		SOFT_FAILURE
	}

	// Known 400/401 error descriptions are hard failures; anything else may be retried.
	private static RETRY_RESULT checkRetryResponse(OnePushHttpResponse onePushResponse) {
		String[] HARD_FAILURE_CONTAIN_400 = {
				"\"ret_code\":-2",
				"\"ret_code\":-3",
				"\"ret_code\":-5",
				"\"ret_code\":-6"
		};

		String[] HARD_FAILURE_CONTAIN_401 = {
				"\"ret_code\":-1",
				"Unauthorized: invalid token"
		};
		String httpResponse = onePushResponse.httpResponse;
		try {
			if (onePushResponse.errorCode == RTPushError.ERR_OK) {
				JSONObject json = new JSONObject(httpResponse);
				// A 200 response whose query.results is null counts as HARD_FAILURE.
				return json.getJSONObject("query").isNull("results") ? RETRY_RESULT.HARD_FAILURE : RETRY_RESULT.SUCCESS;
			}
			// Only server errors with a body are examined. ERR_NETWORK, ERR_HTTP and ERR_APP_TOKEN
			// fall through to SOFT_FAILURE.
			if (onePushResponse.errorCode == RTPushError.ERR_SERVER_INTERNAL && httpResponse != null) {
				JSONObject errorJson = new JSONObject(httpResponse).getJSONObject("error");
				String description = errorJson.getString("description");
				// Example: status "400" with a description containing "ret_code":-3 is
				// HARD_FAILURE, while status "500" matches neither list.
				if (errorJson.getString("status").equals("400")) {
					for (String candidate : HARD_FAILURE_CONTAIN_400) {
						if (description.contains(candidate)) {
							return RETRY_RESULT.HARD_FAILURE;
						}
					}
				}
				if (errorJson.getString("status").equals("401")) {
					for (String candidate : HARD_FAILURE_CONTAIN_401) {
						if (description.contains(candidate)) {
							return RETRY_RESULT.HARD_FAILURE;
						}
					}
				}
			}
		} catch (JSONException e) {
			if (Log.sLevel <= 5) {
				Log.w("RTSubImpl", "sendUnsubscriptionRetry(), JSONException " + e.getMessage());
			}
		}

		// Reached for unmatched errors and for any JSON parse failure.
		return RETRY_RESULT.SOFT_FAILURE;
	}

	/**
	 * Queued when a token fetch is running; otherwise the manager performs the work synchronously
	 * and the callback is posted to the main looper.
	 */
	public void exclusiveSubscribe(Set<Subscription> subscriptions, String exclusiveKey, ISubResult callback) {
		if (mAppToken == null && mIsGetAppToken) {
			mExclusiveSubscribeParamMap.put(exclusiveKey, new ExclusiveSubscribeParam(subscriptions, new ISubResultCallbackInfo(callback, null)));
			return;
		}
		RTPushError exclusiveSubscribeResult = mSubscriptionManager.handleExclusiveSubscribe(subscriptions, exclusiveKey);
		if (Log.sLevel <= 3) {
			Log.d("RTSubImpl", "exlusive subscribe result is " + exclusiveSubscribeResult);
		}
		invokeISubResultCallback(callback, exclusiveSubscribeResult, null, mContext);
	}

	/**
	 * Holds an exclusive subscribe call for replay; the callback info always carries a null
	 * looper.
	 */
	static class ExclusiveSubscribeParam {
		final Set<Subscription> subscriptions;
		final ISubResultCallbackInfo callbackInfo;

		public ExclusiveSubscribeParam(Set<Subscription> subscriptions, ISubResultCallbackInfo callbackInfo) {
			this.subscriptions = subscriptions;
			this.callbackInfo = callbackInfo;
		}
	}
}
