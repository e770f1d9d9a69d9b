/*
 * Wraps the chat app's calls to its app server: push-token registration, sending user and
 * deep-link messages, fetching bot lists and metadata, creating conversations and changing their
 * members, fetching a stored deep link, and contact and phone-number onboarding. Every call builds
 * a new OkHttpClient with the user-agent and debug-log interceptors, aims at a path under
 * sAppServerHost, and most send the platform header and the cookie held by AccountUtils.
 * initialize is meant to run first, because it fills the static user-agent string and, on a
 * background thread, the device id that several request bodies carry. Some methods block the
 * calling thread, some enqueue OkHttp callbacks, and the Observable ones do a blocking request on
 * whatever thread subscribes. On a 403, several methods copy the active account's cookies into the
 * WebView CookieManager, read them back into AccountUtils and retry.
 */
package com.yahoo.presto.networking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.webkit.CookieManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.yahoo.mobile.client.share.account.AccountManager;
import com.yahoo.presto.PrestoApplication;
import com.yahoo.presto.bot.BotListParser;
import com.yahoo.presto.data.PrestoBotInfo;
import com.yahoo.presto.data.PrestoContact;
import com.yahoo.presto.data.PrestoConversation;
import com.yahoo.presto.data.PrestoMessage;
import com.yahoo.presto.data.PrestoMessageResponse;
import com.yahoo.presto.data.PrestoMessageResponseParser;
import com.yahoo.presto.db.DatabaseUtil;
import com.yahoo.presto.event.NoPrestoServerEvent;
import com.yahoo.presto.firebase.PrestoFCMRegistrationService;
import com.yahoo.presto.theme.ThemeManager;
import com.yahoo.presto.utils.AccountUtils;
import com.yahoo.presto.utils.I13nUtils;
import com.yahoo.presto.utils.IOUtil;
import com.yahoo.presto.utils.IdentifierUtils;
import com.yahoo.presto.utils.Log;
import com.yahoo.presto.utils.PrestoJSONBuilder;
import com.yahoo.squidi.DependencyInjectionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * Holds only static state and methods; the device id and user-agent fields are written by
 * initialize and read by each request builder.
 */
public class NetworkUtil {

  public static final String TAG = NetworkUtil.class.getSimpleName();
  // TODO: determine mDeviceId from OS
  private static String mDeviceId = "sample_device_id";
  // default User-Agent string.
  private static String DEFAULT_USER_AGENT = "";

  /**
   * Public and mutable; every URL in this class is concatenated from it at call time, so a change
   * applies to the next request built.
   */
  public static String sAppServerHost = "https://inferno.search.yahoo.com";

  public static void initialize(final PrestoApplication app) {
    // The trim and rebuild below turn the base agent into one ending in locale, time-zone offset
    // and ";)". For an input like "App/1 (Android; )" the result is "App/1 (Android; en_US;
    // -300;)". An empty base string makes substring throw.
    String defaultUserAgent = app.getUAC().getUserAgent(app);
    // cut off the last character of the user-agent string
    defaultUserAgent = defaultUserAgent.substring(0, defaultUserAgent.length() - 1);
    String locale = Locale.getDefault().toString();
    // getRawOffset ignores daylight saving, and integer division truncates toward zero: -18000000
    // ms gives -300.
    int tzOffsetInMinutes = TimeZone.getDefault().getRawOffset() / 60000;
    DEFAULT_USER_AGENT = defaultUserAgent + locale + "; " + String.valueOf(tzOffsetInMinutes) + ";)";
    // retrieve the advertising id on a background thread

    Thread thread = new Thread() {
      @Override
      public void run() {
        try {
          // getAdvertisingIdInfo blocks and may not run on the main thread, which is why this runs
          // in its own thread. A null info falls back to IdentifierUtils; on any of the caught
          // exceptions the device id keeps its earlier value. Requests built before this thread
          // finishes carry that earlier value.
          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(app.getApplicationContext());
          if (adInfo != null) {
            mDeviceId = adInfo.getId();
          } else {
            mDeviceId = IdentifierUtils.getDeviceId(app.getApplicationContext());
          }
        } catch (GooglePlayServicesNotAvailableException e) {
          Log.e(TAG, "Error: " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
          Log.e(TAG, "Error: " + e.getMessage());
        } catch (IOException e) {
          Log.e(TAG, "Error: " + e.getMessage());
        }
        Log.i(TAG, "deviceId: " + mDeviceId);
      }
    };
    thread.start();

    // Runs right after the thread starts, without waiting for the device id.
    updateEndPoint(app);

  }

  /**
   * These three builders read sAppServerHost when called, not when the class loads.
   */
  public static String getLiveBotsURL() {
    return sAppServerHost + "/api/v1/bots/live";
  }

  public static String getPreviewBotsURL() {
    return sAppServerHost + "/api/v1/bots/preview";
  }

  public static String getBotsInfoURL() {
    return sAppServerHost + "/api/v1/bots";
  }

  public static void updateEndPoint(final PrestoApplication app) {
  }

  public static void sendNewUserMsg(final String yid, final String botId,
                                    final Location loc, final String conversationId,
                                    final Context context) {
    // Posts the new-user message asynchronously. Nothing is sent, and no retry is scheduled,
    // unless cookies, yid and botId are all non-null; conversationId and loc are passed to the
    // body builder without a check.
    OkHttpClient mClient = new OkHttpClient.Builder()
        .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
        .addNetworkInterceptor(new DebugLogInterceptor()).build();

    if (AccountUtils.getCookies() != null && yid != null && botId != null) {
      RequestBody mRequestBody = RequestBody.create(
          MediaType.parse("application/json"),
          PrestoJSONBuilder.getNewUserPostBodyMessage(yid, conversationId, PrestoJSONBuilder.flattenLocation(loc)));
      Request request = new Request.Builder()
          .url(sAppServerHost + "/api/v1/channel/message")
          .addHeader("X-Appserver-platform", "native_android")
          .addHeader("Cookie", AccountUtils.getCookies())
          .post(mRequestBody).build();

      // Success and failure both go to handleNewUserLoop, and the status code is not examined.
      // Whether to resend is decided only by the delivered flag in shared preferences, which no
      // code in this class writes.
      mClient.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          handleNewUserLoop(yid, botId, loc, conversationId, context);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          handleNewUserLoop(yid, botId, loc, conversationId, context);
        }
      });
    }
  }

  /**
   * Bounds resends with a counter kept in default shared preferences, so the limit holds across
   * app restarts. Each call that finds the count at 3 or below starts a thread that waits 30 s and
   * resends if the delivered flag is still false. The resend's own callback lands here again.
   * Trace: counts 1, 2 and 3 each schedule a resend and store 2, 3 and 4; the call that reads 4
   * stops. That makes at most three resends after the first post for one yid and conversation.
   */
  private static void handleNewUserLoop(final String yid, final String botId, final Location loc,
                                        final String conversationId, final Context context) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The same prefix keys both the delivered flag and, with a suffix appended, the retry count. A
    // null conversationId becomes the text "null" in the key.
    final String firstRunCheckString = "new_user_loop" + yid + conversationId;
    int numRetry = sharedPreferences.getInt(firstRunCheckString + "number_of_retries", 1);
    Log.i(TAG, "handleNewUserLoop: retry " + numRetry + " check string " + firstRunCheckString + "number_of_retries");
    if (numRetry <= 3) {
      // wait, then resend unless the new user message has been marked as delivered
      Thread runThread = new Thread() {
        @Override
        public void run() {
          try {
            // An interrupt ends the chain with no resend. The slot is still used up, because the
            // counter was already bumped.
            Thread.sleep(30000);
          } catch (InterruptedException e) {
            Log.w(TAG, "the wait for new user loop is interrupted, we will no longer retry!");
            return;
          }
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
          // Read fresh after the wait, so a flag set during those 30 seconds cancels the resend.
          boolean isSuccess = sp.getBoolean(firstRunCheckString, false);
          if (!isSuccess) {
            sendNewUserMsg(yid, botId, loc, conversationId, context);
          }
        }
      };
      runThread.start();
      // The count is bumped when the resend is scheduled, not when it runs. apply writes to disk
      // asynchronously, but the in-memory value updates at once.
      sharedPreferences.edit().putInt(firstRunCheckString + "number_of_retries", numRetry + 1).apply();
    }
  }

  public static void unRegisterYidWithAppServer(Context context, final String yid, final String regId) {
    // Deregisters the push token with the same body shape as registration, including the current
    // device id. It blocks on execute, so it must run off the main thread; Android rejects network
    // calls on the main thread.
    OkHttpClient mClient = new OkHttpClient.Builder()
        .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
        .addNetworkInterceptor(new DebugLogInterceptor()).build();

    RequestBody mRequestBody = RequestBody.create(
        MediaType.parse("application/json"), PrestoJSONBuilder.getPostBodyUser(yid, regId, mDeviceId));
    Request request = new Request.Builder()
        .url(sAppServerHost + "/api/v1/user/deregister")
        .addHeader("X-Appserver-platform", "native_android")
        .addHeader("Cookie", AccountUtils.getCookies())
        .post(mRequestBody).build();

    Log.d(TAG, "url: " + "/api/v1/user/register");
    // TODO: Need to handle failed POST
    try {
      // Only the status code is logged. An IOException is swallowed, so the caller learns nothing
      // about the result.
      Response response = mClient.newCall(request).execute();
      int resultCode = response.code();
      Log.d(TAG, "resultCode: " + resultCode);
      if (response.isSuccessful()) {

      }
    } catch (IOException e) {
    }
  }

  public static Observable<List<PrestoBotInfo>> fetchBotMetadata(final String url, final String botid) {
    // Cold Observable: nothing is requested until subscription, and the blocking call runs on the
    // subscriber's thread. Each subscription makes a new request.
    return Observable.create(new Observable.OnSubscribe<List<PrestoBotInfo>>() {
      @Override
      public void call(Subscriber<? super List<PrestoBotInfo>> subscriber) {
        OkHttpClient mClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
            .addNetworkInterceptor(new DebugLogInterceptor()).build();
        Request request;

        // The alias is added as an encoded query parameter. For example, a url ending
        // "/api/v1/bots" with botid "weather" becomes "/api/v1/bots?bot_chat_alias=weather".
        HttpUrl base = HttpUrl.parse(url);
        HttpUrl.Builder urlBuilder = base.newBuilder();
        urlBuilder.addQueryParameter("bot_chat_alias", botid);
        String urlRequest = urlBuilder.build().toString();
        request = new Request.Builder()
            .url(urlRequest)
            .addHeader("X-Appserver-platform", "native_android")
            .addHeader("Cookie", AccountUtils.getCookies())
            .build();

        Log.d(TAG, "url: " + urlRequest);
        Log.d(TAG, "request: " + request.toString());
        try {
          Response response = mClient.newCall(request).execute();
          // On a non-success status or an exception, the subscriber gets onError.
          if (!response.isSuccessful()) {
            // A non-success status closes the body and ends the stream with onError, carrying the
            // code in the message; no onNext is sent.
            Log.e(TAG, response.toString());
            response.body().close();
            subscriber.onError(new Exception("response failed - " + response.code()));
          } else if (response.isSuccessful()) {
            Log.i(TAG, "Successful: " + response.toString());
            ResponseBody responseBody = null;
            List<PrestoBotInfo> botInfoList = null;
            try {
              responseBody = response.body();
              InputStream inputStream = responseBody.byteStream();
              JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
              // Streams a single top-level object. "chat_agents" goes to the bot parser with
              // liveBots false, and "themes:v1" goes to the injected ThemeManager, reading from
              // the same reader. Each of those must consume its whole value so the loop lands on
              // the next name.
              jsonReader.beginObject();
              while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if ("chat_agents".equals(name)) {
                  BotListParser botListParser = new BotListParser();
                  botInfoList = botListParser.parse2(jsonReader, false);
                } else if ("themes:v1".equals(name)) {
                  ThemeManager themeManager = DependencyInjectionService.getInstance(ThemeManager.class);
                  themeManager.load(jsonReader);
                }
              }
              jsonReader.endObject();
              jsonReader.close();
              // If "chat_agents" was absent, botInfoList is still null and null is what gets
              // emitted.
              subscriber.onNext(botInfoList);
              subscriber.onCompleted();
            } catch (IOException e) {
              Log.e(TAG, "call IOException: " + e.getMessage());
              subscriber.onError(e);
            }
          }
        } catch (Exception responseException) {
          // Catches everything thrown outside the inner parse block, including failures from
          // execute, and ends the stream with onError.
          Log.e(TAG, "call: " + responseException.getMessage());
          subscriber.onError(responseException);
        }
      }
    });
  }


  // Registers the user's FCM token with the app server: /api/v1/user/register
  public static void registerYidWithAppServer(Context context, final String yid, final String regId,
                                              boolean isTokenRefreshPending) {
    // Whether to POST is decided by three preference entries: the last token the server accepted,
    // a sent flag, and a registration version. The sent flag is cleared when a refresh is pending,
    // or when the stored token differs from regId. Trace: on a fresh install the version is 0, so
    // it posts. After success the stored token is regId, the flag is true and the version is 1, so
    // a later call with the same regId and no pending refresh sends nothing, and a new regId
    // clears the flag and posts again.
    OkHttpClient mClient = new OkHttpClient.Builder()
        .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
        .addNetworkInterceptor(new DebugLogInterceptor()).build();

    Log.d(TAG, "new token: " + regId);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String fcmRegId = sharedPreferences.getString("sent_fcm_token", "");
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (isTokenRefreshPending) {
      editor.putBoolean("sent_fcm_token_to_server", false);
    } else if (!fcmRegId.equals(regId)) { // comparison only for not token refresh.
      Log.d(TAG, "Token refresh not called. but reg id changed. (" + fcmRegId + ") differs: " + regId);
      editor.putBoolean("sent_fcm_token_to_server", false);
    }
    // commit, not apply, because the lines below re-read the flag and must see it cleared before
    // the check.
    editor.commit();

    int lastFCMRegVersion = sharedPreferences.getInt("fcm_registration_version", 0);
    boolean tokenSentToServer = sharedPreferences.getBoolean("sent_fcm_token_to_server", false);

    if (lastFCMRegVersion < 1
        || !tokenSentToServer) {

      // Set before the request and cleared only on a successful response. Any failure leaves it
      // true.
      sharedPreferences.edit().putBoolean("registering_user", true).commit();

      RequestBody mRequestBody = RequestBody.create(
          MediaType.parse("application/json"), PrestoJSONBuilder.getPostBodyUser(yid, regId, mDeviceId));
      Request request = new Request.Builder()
          .url(sAppServerHost + "/api/v1/user/register")
          .addHeader("X-Appserver-platform", "native_android")
          .addHeader("Cookie", AccountUtils.getCookies())
          .post(mRequestBody).build();

      Log.d(TAG, "url: " + "/api/v1/user/register");
      // TODO: Need to handle failed POST
      try {
        // Blocking call; this method must not run on the main thread.
        Response response = mClient.newCall(request).execute();
        int resultCode = response.code();
        Log.d(TAG, "resultCode: " + resultCode);
        if (response.isSuccessful()) {
          // A success records regId as sent, sets the flag and version, clears the in-progress
          // guard and stamps the time, all in one commit.
          editor.putString("sent_fcm_token", regId);
          editor.putBoolean("sent_fcm_token_to_server", true);
          editor.putInt("fcm_registration_version", 1);
          // set the guard to false, since registration for now successful
          editor.putBoolean("registering_user", false);
          editor.putLong("last_register_timestamp", System.currentTimeMillis());
          editor.commit();
        } else if (response.code() == 403) {
          // On 403 the active account's cookies are pushed into the WebView CookieManager, read
          // back for the domain given here, and stored in AccountUtils. Then the same body is
          // posted once more with the new Cookie header. If that retry fails, the sent flag stays
          // false, so the next call posts again.
          AccountManager am = AccountManager.getInstance(context);
          am.getAccountSynchronized(am.getCurrentActiveAccount())
              .setCookiesInCookieManager(CookieManager.getInstance());
          AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));
          // retry since cookie refreshed
          request = new Request.Builder()
              .url(sAppServerHost + "/api/v1/user/register")
              .addHeader("X-Appserver-platform", "native_android")
              .addHeader("Cookie", AccountUtils.getCookies())
              .post(mRequestBody).build();
          response = mClient.newCall(request).execute();
          if (response.isSuccessful()) {
            editor.putString("sent_fcm_token", regId);
            editor.putBoolean("sent_fcm_token_to_server", true);
            editor.putInt("fcm_registration_version", 1);
            // set the guard to false, since registration for now successful
            editor.putBoolean("registering_user", false);
            editor.putLong("last_register_timestamp", System.currentTimeMillis());
            editor.commit();
          } // TODO: on not 200 retry
        }
      } catch (IOException e) {
        // A network failure hands registration to the FCM registration service. The intent carries
        // the REGISTER action, token_refresh set to true and the current user id. The in-progress
        // guard stays true.
        e.printStackTrace();
        Intent intent = new Intent(context, PrestoFCMRegistrationService.class);
        intent.setAction("com.yahoo.presto.firebase.action.REGISTER");
        intent.putExtra("token_refresh", true);
        intent.putExtra("yid", AccountUtils.getuserId(context));
        context.startService(intent);
      }
    }
  }

  public static void sendConversationDeepLinkMessage(final PrestoMessage prestoMessage) {
    // The context comes from the injector rather than a parameter; it is used for the user id and
    // for the account manager on a cookie refresh.
    final Context context = DependencyInjectionService.getInstance(Context.class);
    // Sends nothing unless cookies exist and the message names an originating bot.
    if (AccountUtils.getCookies() != null && prestoMessage.mBotOriginName != null) {
      OkHttpClient mClient = new OkHttpClient.Builder()
          .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
          .addNetworkInterceptor(new DebugLogInterceptor()).build();
      RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json"),
          PrestoJSONBuilder.getPostBodyDeeplinkMessage(prestoMessage, AccountUtils.getuserId(context)));
      Request request = new Request.Builder()
          .url(sAppServerHost + "/api/v1/channel/message")
          .addHeader("X-Appserver-platform", "native_android")
          .addHeader("Cookie", AccountUtils.getCookies())
          .post(mRequestBody)
          .build();
      Log.d(TAG, "url: " + sAppServerHost + "/api/v1/channel/message");
      Log.d(TAG, "request: " + request.toString());
      Log.d(TAG, "body: " + mRequestBody);

      // A one-element array, because the anonymous callback cannot reassign a captured local.
      // Retries pass the same callback instance, so every attempt shares this counter.
      final int[] attemptCount = {0};
      mClient.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          // Transport failures are reported app-wide through EventBus as a no-server event;
          // nothing is retried.
          EventBus.getDefault().post(new NoPrestoServerEvent());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // A 200 only logs and closes the body. Status codes other than 200 and 403 are ignored.
          if (response.code() == 200) {
            ResponseBody body = response.body();
            Log.d(TAG, "Response message: " + response.message() + ", code: " + response.code());
            body.close();
          } else if (response.code() == 403) {
            // Trace of 403s: with the counter at 0 it refreshes the cookie and re-enqueues,
            // counter 1; at 1 it does so again, counter 2; at 2 it logs and stops. That is at most
            // two retries after the first send.
            if (attemptCount[0] < 2) {
              AccountManager am = AccountManager.getInstance(context);
              am.getAccountSynchronized(am.getCurrentActiveAccount())
                  .setCookiesInCookieManager(CookieManager.getInstance());
              AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));
              // retry with new cookie
              Request requestforRetry = new Request.Builder()
                  .url(sAppServerHost + "/api/v1/channel/message")
                  .addHeader("X-Appserver-platform", "native_android")
                  .addHeader("Cookie", AccountUtils.getCookies())
                  .post(mRequestBody)
                  .build();
              // Enqueues with this same callback, so the retry's response runs through the same
              // status handling and shares the counter.
              mClient.newCall(requestforRetry).enqueue(this);
              attemptCount[0] += 1;
              Log.d(TAG, "onResponse: Cookie failure retrying attempt:" + attemptCount[0]);
            } else {
              Log.e(TAG, "onResponse: Cookie refresh failure! Retried 5 times");
            }
          }
        }
      });
    }
  }


  public static void sendConversationMessage(final PrestoMessage prestoMessage,
                                             final PrestoConversation prestoConversation) {
    // Same send path as the deep-link method, but the body shape depends on whether the
    // conversation is one-on-one or group, and a 200 response updates the stored message.
    final Context context = DependencyInjectionService.getInstance(Context.class);
    OkHttpClient mClient = new OkHttpClient.Builder()
        .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
        .addNetworkInterceptor(new DebugLogInterceptor()).build();

    byte[] body;

    // Sends nothing unless cookies exist and the message has a conversation id. prestoConversation
    // is dereferenced, so it must be non-null.
    if (AccountUtils.getCookies() != null && prestoMessage.mConversationId != null) {

      if (prestoConversation.isOneOnOneType()) {
        // The one-on-one and group bodies both carry the current user id and the device id.
        body = PrestoJSONBuilder.getOneOnOnePostBodyMessage(prestoMessage, AccountUtils.getuserId(context), mDeviceId);
      } else {
        body = PrestoJSONBuilder.getGroupPostBodyMessage(prestoMessage, AccountUtils.getuserId(context), mDeviceId);
      }

      RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json"), body);
      Request request = new Request.Builder()
          .url(sAppServerHost + "/api/v1/channel/message")
          .addHeader("X-Appserver-platform", "native_android")
          .addHeader("Cookie", AccountUtils.getCookies())
          .post(mRequestBody)
          .build();
      Log.d(TAG, "url: " + sAppServerHost + "/api/v1/channel/message");
      Log.d(TAG, "send message request: " + request.toString());
      Log.d(TAG, "body: " + mRequestBody.toString());
      final int[] attemptCount = {0};

      mClient.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          // Transport failures post the no-server event; there is no retry on this path.
          EventBus.getDefault().post(new NoPrestoServerEvent());
          Log.e(TAG, "Error: " + e.getMessage().toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          if (response.code() == 403) {
            // Same two-retry cookie refresh as in sendConversationDeepLinkMessage, sharing one
            // counter across attempts.
            if (attemptCount[0] < 2) {
              AccountManager am = AccountManager.getInstance(context);
              am.getAccountSynchronized(am.getCurrentActiveAccount())
                  .setCookiesInCookieManager(CookieManager.getInstance());
              AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));
              Request requestforRetry = new Request.Builder()
                  .url(sAppServerHost + "/api/v1/channel/message")
                  .addHeader("X-Appserver-platform", "native_android")
                  .addHeader("Cookie", AccountUtils.getCookies())
                  .post(mRequestBody)
                  .build();
              mClient.newCall(requestforRetry).enqueue(this);
              attemptCount[0] += 1;
              Log.d(TAG, "onResponse: Cookie failure retrying attempt:" + attemptCount[0]);
            } else {
              Log.e(TAG, "onResponse: Cookie refresh failure! Retried 5 times");
            }
          } else if (response.code() == 200) {
            // The 200 body is parsed into a PrestoMessageResponse. The message is then marked as
            // no longer a draft, logged for instrumentation and saved to the database
            // asynchronously.
            Log.d(TAG, "Response message: " + response.message() + ", code: " + response.code());
            ResponseBody body = response.body();
            InputStream inputStream = body.byteStream();
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            PrestoMessageResponse prestoMessageResponse = PrestoMessageResponseParser.parse(jsonReader);
            // Only a positive server timestamp counts as a usable echo. Otherwise the message
            // keeps its local values, but it is still marked sent below.
            if (prestoMessageResponse.timeStampMillis > 0) {
              prestoMessage.mergeMessageFromResponse(prestoMessageResponse); // time stamp and message id
            }
            prestoMessage.isDraft = false;
            I13nUtils.logUserSendMsg(context, prestoMessage);
            DatabaseUtil.updateMessageIdAsync(context, prestoMessage);
            response.body().close();

          } else { // any other response code
            Log.e(TAG, "onResponse: unknown response code! Message " + response.message() + ", code " + response.code());
          }
        }
      });
    }
  }

  public static Observable<String> createConversation(final PrestoConversation prestoConversation, final Context context) {
    // Cold Observable that posts a new conversation built around the conversation's bot
    // participant and emits the server-assigned id.
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override
      public void call(Subscriber<? super String> subscriber) {
        OkHttpClient mClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
            .addNetworkInterceptor(new DebugLogInterceptor()).build();
        RequestBody mRequestBody = RequestBody.create(
            MediaType.parse("application/json"), PrestoJSONBuilder.getPostNewGroup(prestoConversation.getBotParticipant(), context));

        Request request = new Request.Builder()
            .url(sAppServerHost + "/api/v1/conversations")
            .addHeader("X-Appserver-platform", "native_android")
            .addHeader("Cookie", AccountUtils.getCookies())
            .post(mRequestBody)
            .build();

        Log.d(TAG, "url: " + sAppServerHost + "/api/v1/conversations");

        try {
          Response response = mClient.newCall(request).execute();
          int resultCode = response.code();
          Log.d(TAG, "resultCode: " + resultCode);
          if (response.isSuccessful()) {

            // string() reads and closes the whole body.
            String responseStr = response.body().string();
            try {
              JSONObject reader = new JSONObject(responseStr);
              // A missing "conversation_id" key makes optString return the given null, so the
              // subscriber receives null rather than an error.
              String groupId = reader.optString("conversation_id", null);
              subscriber.onNext(groupId);
            } catch (JSONException e) {
              e.printStackTrace();
              subscriber.onError(new Exception("create not successful"));
            }
          } else {
            subscriber.onError(new Exception("create not successful"));
          }
          // onCompleted is called on every path, including after onError.
          subscriber.onCompleted();
        } catch (IOException e) {
          subscriber.onError(new Exception("exception in create group"));
          subscriber.onCompleted();
        }


      }
    });
  }

  public static void addUsersToConversation(List<String> yidTobeAdded, final String conversationId) {
    OkHttpClient mClient = new OkHttpClient.Builder()
        .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
        .addNetworkInterceptor(new DebugLogInterceptor()).build();
    // The id is placed after a literal colon in the path: id "abc" gives
    // "/api/v1/conversations/:abc/members".
    final String addUserUrl = sAppServerHost + "/api/v1/conversations/:" + conversationId + "/members";
    RequestBody mRequestBody = RequestBody.create(
        MediaType.parse("application/json"), PrestoJSONBuilder.getPostAddUser(yidTobeAdded));

    Request request = new Request.Builder()
        .url(addUserUrl)
        .addHeader("X-Appserver-platform", "native_android")
        .addHeader("Cookie", AccountUtils.getCookies())
        .post(mRequestBody)
        .build();

    Log.d(TAG, "url: " + addUserUrl);
    mClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        handleAddUserToConversationFail();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // Only a 2xx response whose JSON "result" equals "added", ignoring case, counts as
        // success. Transport errors, other statuses, unparsable JSON and a missing key (optString
        // then gives an empty string) all go to the failure handler.
        if (response.isSuccessful()) {
          String responseStr = response.body().string();
          try {
            JSONObject reader = new JSONObject(responseStr);
            String result = reader.optString("result");
            // toLowerCase uses the default locale, so the comparison follows that locale's case
            // rules.
            if (!result.toLowerCase().equals("added")) {
              handleAddUserToConversationFail();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            handleAddUserToConversationFail();
          }
        } else {
          handleAddUserToConversationFail();
        }
      }
    });
  }

  private static void handleAddUserToConversationFail() {
    // TODO handle add user to conversation failure
  }

  public static void removeUserFromConversation(final String conversationId, String userId) {
    OkHttpClient mClient = new OkHttpClient.Builder()
        .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
        .addNetworkInterceptor(new DebugLogInterceptor()).build();
    // Both ids follow a literal colon: conversation "abc" and user "u1" give
    // "/api/v1/conversations/:abc/members/:u1". The request is a DELETE with no body.
    final String deleteUserUrl = sAppServerHost + "/api/v1/conversations/:" + conversationId + "/members/:" + userId;

    Request request = new Request.Builder()
        .url(deleteUserUrl)
        .addHeader("X-Appserver-platform", "native_android")
        .addHeader("Cookie", AccountUtils.getCookies())
        .delete()
        .build();
    mClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        handleDeleteUserToConversationFail();
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // Success requires a 2xx status and a "result" of "removed", ignoring case; every other
        // outcome calls the failure handler.
        if (response.isSuccessful()) {
          String responseStr = response.body().string();
          try {
            JSONObject reader = new JSONObject(responseStr);
            String result = reader.optString("result");
            if (!result.toLowerCase().equals("removed")) {
              handleDeleteUserToConversationFail();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            handleDeleteUserToConversationFail();
          }
        } else {
          handleDeleteUserToConversationFail();
        }
      }
    });
  }

  private static void handleDeleteUserToConversationFail() {
    // TODO handle delete user to conversation failure
  }

  public static Observable<String> getStoredDeepLink(final Context context) {
    // Cold Observable that looks up a deep link stored on the server for this device's advertising
    // id. The id lookup blocks, so it must be subscribed off the main thread.
    return Observable.create(new Observable.OnSubscribe<String>() {
      @Override
      public void call(Subscriber<? super String> subscriber) {
        OkHttpClient mClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
            .addNetworkInterceptor(new DebugLogInterceptor()).build();
        // Stays empty when Play services is missing, throws, or returns no info. That case takes
        // the onError branch below without any request.
        String token = "";
        try {


          AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
          if (adInfo != null) {
            token = adInfo.getId();
          }
        } catch (GooglePlayServicesNotAvailableException e) {
          Log.e(TAG, "Error: " + e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
          Log.e(TAG, "Error: " + e.getMessage());
        } catch (IOException e) {
          Log.e(TAG, "Error: " + e.getMessage());
        }
        if (token.isEmpty()) { // no device Id, no link
          subscriber.onError(new Exception("Cannot retrieve device token!"));
          subscriber.onCompleted();
        } else {
          // The advertising id is appended unencoded as the token query value. Unlike the other
          // requests, no Cookie header is sent.
          final String deeplinkFetchUrl = sAppServerHost + "/api/v1/user/deep_link?token=" + token;
          Request request = new Request.Builder()
              .url(deeplinkFetchUrl)
              .addHeader("X-Appserver-platform", "native_android")
              .build();

          Log.d(TAG, "url: " + sAppServerHost + "/api/v1/channel/message");
          try {
            Response response = mClient.newCall(request).execute();
            // On 200 the body must hold "token" and "deep_link_url"; a missing key raises
            // JSONException and becomes onError.
            if (response.code() == 200) {
              String storedDeepLink = response.body().string();
              try {
                JSONObject deeplinkStor = new JSONObject(storedDeepLink);
                String tokenInJson = deeplinkStor.getString("token");
                String link = deeplinkStor.getString("deep_link_url");
                if (tokenInJson.equals(token)) { // to prevent tampering of data in JSON
                  subscriber.onNext(link);
                } else {
                  subscriber.onError(new Exception("Token for deep link does not match!"));
                }
              } catch (JSONException e) {
                subscriber.onError(new Exception("Cannot validate deep link data"));
              }
            } else if (response.code() == 204) { // no content
              // 204 means nothing is stored for this token. Any other status emits neither a value
              // nor an error, only the onCompleted below.
              subscriber.onError(new Exception("No valid link found for this token"));
            }
          } catch (IOException e) {
            subscriber.onError(new Exception("exception in getting deep link data"));
          }
          // Reached on every path of this branch, after onNext or onError.
          subscriber.onCompleted();
        }
      }
    });
  }

  /**
   * Cold Observable that downloads the bot list from a caller-supplied url. The url is used
   * exactly as given.
   */
  public static Observable<List<PrestoBotInfo>> allBots(final String url, final String userAgent,
                                                        final String userAgentStr,
                                                        final boolean liveBots) {
    return Observable.create(new Observable.OnSubscribe<List<PrestoBotInfo>>() {
      @Override
      public void call(Subscriber<? super List<PrestoBotInfo>> subscriber) {
        OkHttpClient mClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
            .addNetworkInterceptor(new DebugLogInterceptor()).build();
        // Sets one extra header, whose name and value are both parameters. The interceptors added
        // to the client also run on this request.
        Request request = new Request.Builder().url(url).header(userAgent, userAgentStr).build();

        ResponseBody responseBody = null;
        JsonReader jsonReader = null;
        List<PrestoBotInfo> botInfoList = null;
        try {
          Response response = mClient.newCall(request).execute();
          int resultCode = response.code();
          Log.d(TAG, "resultCode: " + resultCode);
          // Same streaming parse as fetchBotMetadata, except the caller's liveBots value is passed
          // to the parser.
          if (response.isSuccessful()) {
            responseBody = response.body();
            InputStream inputStream = responseBody.byteStream();
            jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
              String name = jsonReader.nextName();
              if ("chat_agents".equals(name)) {
                BotListParser botListParser = new BotListParser();
                botInfoList = botListParser.parse2(jsonReader, liveBots);
              } else if ("themes:v1".equals(name)) {
                ThemeManager themeManager = DependencyInjectionService.getInstance(ThemeManager.class);
                themeManager.load(jsonReader);
              }
            }
            jsonReader.endObject();
            jsonReader.close();
          } else {
            // After this onError the code still goes on to emit an empty list and complete.
            subscriber.onError(new Exception("response failed - " + response.code()));
          }

          // only hand over non null bot list
          if (botInfoList == null) {
            // Also covers a 2xx response without "chat_agents".
            botInfoList = Collections.emptyList();
          }
          subscriber.onNext(botInfoList);
          subscriber.onCompleted();
        } catch (IOException e) {
          subscriber.onError(new Exception("exception while fetching all bots"));
          subscriber.onCompleted();
        } finally {
          // Closes the reader and the body on every path, including after exceptions.
          IOUtil.safeClose(jsonReader);
          IOUtil.safeClose(responseBody);
        }
      }
    });
  }

  public static Observable<List<PrestoContact>> onboardContacts(List<String> contacts) {

    // The context is fetched when onboardContacts is called, not at subscription.
    final Context context = DependencyInjectionService.getInstance(Context.class);

    return Observable.create(new Observable.OnSubscribe<List<PrestoContact>>() {
      @Override
      public void call(Subscriber<? super List<PrestoContact>> subscriber) {

        // Each subscription refreshes the account cookies first, then posts the given contact list
        // and emits the server's matching contacts.
        OkHttpClient mClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
            .addNetworkInterceptor(new DebugLogInterceptor()).build();
        RequestBody mRequestBody = RequestBody.create(
            MediaType.parse("application/json"), PrestoJSONBuilder.createAppServerContactsObject(contacts));
        String groupCreateUrl = sAppServerHost + "/api/v1/contacts/onboarded";
        AccountManager am = AccountManager.getInstance(context);
        am.getAccountSynchronized(am.getCurrentActiveAccount())
            .setCookiesInCookieManager(CookieManager.getInstance());
        // Reading the cookie back into AccountUtils before building the request puts the fresh
        // value in this request's Cookie header.
        AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));
        Request request = new Request.Builder()
            .url(groupCreateUrl)
            .addHeader("X-Appserver-platform", "native_android")
            .addHeader("Cookie", AccountUtils.getCookies())
            .post(mRequestBody)
            .build();


        try {
          List<PrestoContact> appServerContacts = new ArrayList<>();
          Response response = mClient.newCall(request).execute();
          int resultCode = response.code();
          Log.d(TAG, "appServer contacts resultCode: " + resultCode);
          JSONArray contactArray;
          JSONObject jsonObject;
          // A non-success status emits onError.
          if (response.isSuccessful()) {

            // Expects an object with a "contacts" array; each element becomes one PrestoContact,
            // in order. An empty array emits an empty list.
            String responseStr = response.body().string();

            jsonObject = new JSONObject(responseStr);
            contactArray = jsonObject.getJSONArray("contacts");

            for (int itr = 0; itr < contactArray.length(); itr++) {
              appServerContacts.add(new PrestoContact(contactArray.getJSONObject(itr)));
            }
            subscriber.onNext(appServerContacts);
            subscriber.onCompleted();
          } else {
            // A non-success status closes the body and emits onError only; onCompleted is not
            // called on this path.
            response.body().close();
            subscriber.onError(new Exception("response failed - " + resultCode));
          }
        } catch (IOException e) {
          subscriber.onError(new Exception("exception while fetching contacts from appServer"));
          subscriber.onCompleted();
        } catch (JSONException e) {
          subscriber.onError(new Exception("exception while parsing contacts from appServer"));
          subscriber.onCompleted();
        }
      }
    });
  }

  public static Observable<Boolean> phoneNumRegistration(final String name, final String phoneNum) {
    // Posts a name and number to the contacts endpoint and emits whether the server accepted it. A
    // non-success status gives false, not an error.
    final Context context = DependencyInjectionService.getInstance(Context.class);
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {

        OkHttpClient mClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
            .addNetworkInterceptor(new DebugLogInterceptor()).build();

        String groupCreateUrl = sAppServerHost + "/api/v1/contacts";
        // The cookies are refreshed on every subscription, before the body is built.
        AccountManager am = AccountManager.getInstance(context);
        am.getAccountSynchronized(am.getCurrentActiveAccount())
            .setCookiesInCookieManager(CookieManager.getInstance());
        AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));
        byte[] body = PrestoJSONBuilder.createAppServerPhoneRegistrationObject(name, phoneNum);
        // A null body means the builder could not produce the JSON. onError is emitted and the
        // method returns without completing.
        if (body == null) {
          subscriber.onError(new Exception("exception while requesting phone registration code"));
          return;
        }

        RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json"), body);
        Request request = new Request.Builder()
            .url(groupCreateUrl)
            .addHeader("X-Appserver-platform", "native_android")
            .addHeader("Cookie", AccountUtils.getCookies())
            .post(mRequestBody)
            .build();


        try {
          Response response = mClient.newCall(request).execute();
          // Emits the 2xx check as a boolean; only an IOException turns into onError.
          subscriber.onNext(response.isSuccessful());
          subscriber.onCompleted();
        } catch (IOException e) {
          subscriber.onError(new Exception("exception while requesting phone registration code"));
          subscriber.onCompleted();
        }

      }
    });
  }

  public static Observable<Boolean> phoneNumValidationCode(final String name, final String phoneNum, final String code) {
    // Sends the received code to the same contacts endpoint as registration, but with PUT, and
    // emits whether the server accepted it.
    final Context context = DependencyInjectionService.getInstance(Context.class);
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(Subscriber<? super Boolean> subscriber) {

        OkHttpClient mClient = new OkHttpClient.Builder()
            .addNetworkInterceptor(new UserAgentInterceptor(DEFAULT_USER_AGENT))
            .addNetworkInterceptor(new DebugLogInterceptor()).build();
        // The cookies are refreshed on every subscription before the request is built.
        String groupCreateUrl = sAppServerHost + "/api/v1/contacts";
        AccountManager am = AccountManager.getInstance(context);
        am.getAccountSynchronized(am.getCurrentActiveAccount())
            .setCookiesInCookieManager(CookieManager.getInstance());
        AccountUtils.setCookies(CookieManager.getInstance().getCookie("yahoo.com"));

        RequestBody mRequestBody = RequestBody.create(MediaType.parse("application/json"),
            PrestoJSONBuilder.createAppServerCodeVerificationObject(name, phoneNum, code));

        Request request = new Request.Builder()
            .url(groupCreateUrl)
            .addHeader("X-Appserver-platform", "native_android")
            .addHeader("Cookie", AccountUtils.getCookies())
            .put(mRequestBody)
            .build();

        try {
          Response response = mClient.newCall(request).execute();
          // As with registration, a rejected code gives false rather than an error; only a
          // transport failure reaches onError.
          subscriber.onNext(response.isSuccessful());
          subscriber.onCompleted();
        } catch (IOException e) {
          subscriber.onError(new Exception("exception while validating code"));
          subscriber.onCompleted();
        }

      }
    });
  }
}
