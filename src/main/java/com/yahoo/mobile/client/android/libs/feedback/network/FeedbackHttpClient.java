/*
 * Owns one OkHttp client, built once with a logging interceptor, and queues requests on it
 * asynchronously.
 */
package com.yahoo.mobile.client.android.libs.feedback.network;

import com.yahoo.mobile.client.share.yokhttp.LoggingInterceptor;
import com.yahoo.mobile.client.share.yokhttp.YOkHttp;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FeedbackHttpClient {

	private OkHttpClient mClient;

	public FeedbackHttpClient() {

		// The interceptor list is handed to the YOkHttp factory, so every call from this client
		// passes through the logging interceptor.
		List<Interceptor> interceptors = new ArrayList<Interceptor>();
		interceptors.add(LoggingInterceptor.create("YAPPSTORE_INTERCEPTOR_TAG"));
		mClient = YOkHttp.create(interceptors);
	}

	/**
	 * Rebuilds the request from its builder unchanged and enqueues it, and OkHttp then calls back
	 * on its own worker thread rather than the caller's.
	 */
	public void enqueueRequest(Request request, Callback callback) {

		Request.Builder builder = request.newBuilder();
		mClient.newCall(builder.build()).enqueue(callback);
	}
}
