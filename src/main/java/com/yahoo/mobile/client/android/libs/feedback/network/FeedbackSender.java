/*
 * Static entry point for sending feedback. It builds the request with FeedbackRequest, queues it
 * on one shared FeedbackHttpClient and maps the outcome to an optional callback. Sending is
 * asynchronous, so callback methods run on OkHttp's worker thread, not the caller's.
 */
package com.yahoo.mobile.client.android.libs.feedback.network;

import android.content.Context;

import com.yahoo.mobile.client.android.libs.feedback.data.Feedback;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class FeedbackSender {
	
	private static final String TAG = FeedbackSender.class.getSimpleName();
	/**
	 * Created once when the class loads and shared by every send.
	 */
	private static FeedbackHttpClient httpClient = new FeedbackHttpClient();

	public static void sendFeedback(final Context context, final Feedback feedback, final FeedbackSenderCallback callback) throws IOException {

		// Null inputs throw here, synchronously, before anything is queued.
		Request request = FeedbackRequest.createRequest(context, feedback);

		httpClient.enqueueRequest(request, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

				// Covers network failures where no response arrived, and a null callback is simply
				// skipped.
				if(callback != null) {
					callback.onError();
				}

				Log.e(TAG, "Failed to submit Feedback - " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Only 2xx codes count as success, so a 500 reaches onError after logging the
				// code.
				if (response.isSuccessful()) {

					Log.i(TAG, "Feedback submitted succesfully");

					if(callback != null) {
						callback.onSuccess();
					}

				} else {
					Log.e(TAG, "Unknown error, failed to submit Feedback. Response code = "+response.code());

					if(callback != null) {
						callback.onError();
					}
				}
			}
		});

	}

	/**
	 * Per queued request, exactly one of these is called, from a background thread.
	 */
	public interface FeedbackSenderCallback {

		public void onSuccess();
		public void onError();

	}
}
