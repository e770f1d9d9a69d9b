/*
 * Turns a Feedback into an HTTPS POST carrying a multipart form. createRequest checks its inputs,
 * builds the endpoint URL, adds the cookie header and takes its body from
 * buildFeedbackMultiPartEntity. That method collects device and app info, optional logs, the email
 * or an anonymous fallback, tags, a PNG screenshot and custom fields as JSON. FeedbackSender calls
 * it for each send.
 */
package com.yahoo.mobile.client.android.libs.feedback.network;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.yahoo.mobile.client.android.libs.feedback.DeviceInfo;
import com.yahoo.mobile.client.android.libs.feedback.R;
import com.yahoo.mobile.client.android.libs.feedback.data.Feedback;
import com.yahoo.mobile.client.android.snoopy.YIDCookie;
import com.yahoo.mobile.client.android.snoopy.util.SnoopyUtils;
import com.yahoo.mobile.client.share.logging.Log;
import com.yahoo.uda.yi13n.PageParams;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

class FeedbackRequest {

	private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");
	private static final MediaType MEDIA_TYPE_IMAGE_PNG = MediaType.parse("image/png");
	private static final MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json");
    /**
     * Computed once when the class loads, so every request from this process sends the same value
     * in its Content-Type header.
     */
    private static final String mBoundary = "------------------------------"+System.currentTimeMillis();
    private static final String TAG = Feedback.class.getSimpleName();

	/**
	 * Not instantiable, because all behaviour is static.
	 */
	private FeedbackRequest() {}


    /**
     * Null context or feedback are logged and rejected with IllegalStateException before any URL
     * or body work starts.
     */
    public static Request createRequest(final Context context, final Feedback feedback) throws IllegalStateException {
		if (context == null || feedback == null) {
			Log.e(TAG, "Context and Feedback object cannot be null. ");
			throw new IllegalStateException("Unable to create request. Context and Feedback object cannot be null.");
		}

        // Built from parts, giving an https URL with the path api/v2/feedback.
        HttpUrl url = new HttpUrl.Builder()
                .host("feedback.mobile.example")
                .scheme("https")
                .addPathSegment("api")
                .addPathSegment("v2")
                .addPathSegment("feedback")
                .build();

        String snoopyBcookie = YIDCookie.getCachedBcookie();
        if (snoopyBcookie == null) {
            // No B cookie cached yet: sent empty, as before analytics has started.
            snoopyBcookie = "";
        }

        // Adds the "B=" prefix only when it is missing, so a cached "abc" becomes "B=abc" while
        // "B=abc" is kept as is. A missing cookie ends up as the bare prefix.
        String cookie = snoopyBcookie.startsWith("B=") ? snoopyBcookie : "B="+snoopyBcookie;

         // header() replaces any Content-Type already present, while addHeader appends the cookie.
         Request request = new Request.Builder()
                .url(url)
                .post(buildFeedbackMultiPartEntity(context, feedback))
                .header("Content-Type", "multipart/form-data; boundary="+mBoundary)
                .addHeader("cookie", cookie)
                .build();

		return request;
	}

    /**
     * Constructs MultiPart Form Entity to send the feedback
     * @param context Context required for collecting device, app, locale info
     * @param feedback data object which contains the feedback, screenshot etc.
     * @return RequestBody containing all the fields.
     */
    private static RequestBody buildFeedbackMultiPartEntity(final Context context,final Feedback feedback) {

        DeviceInfo deviceInfo = new DeviceInfo(context);

        // These four parts are always sent. The version joins name and code, so name "1.2" with
        // code 5 gives "1.2 (5)".
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("product", feedback.getFlurryKey())
                .addFormDataPart("description", feedback.getFeedback())
                .addFormDataPart("platform", deviceInfo.getAndroidVersion())
                .addFormDataPart("version", deviceInfo.getAppVersionName()+" ("+deviceInfo.getAppVersionCode()+")");

        // The log buffer is read only when the flag is set, and a null result adds no part.
        if(feedback.hasIncludedLogs()) {

            String logString = Log.getLogBuffer().readLogs();

            if(logString != null)
            builder.addFormDataPart("attach", "logs.txt",
                    RequestBody.create(MEDIA_TYPE_TEXT_PLAIN, logString));
        }

        // An empty email is replaced by the localized anonymous string. If resources are
        // unavailable, the original empty or null value is sent.
        String userId = feedback.getEmailId();
        if (TextUtils.isEmpty(userId) && context != null) {
            // If userid (email) is empty, fall back to the anonymous user string
            Resources resources = context.getResources();
            if (resources != null) {
                userId = resources.getString(R.string.feedback_anonymous);
            }
        }

        builder.addFormDataPart("email", userId);

        String tags = feedback.getTags();
        // Tags are added only when non-empty, so a blank value sends no tags field at all.
        if(!TextUtils.isEmpty(tags)) {
            builder.addFormDataPart("tags",tags);
        }

        if(feedback.getScreenshot() != null) {

            Bitmap bitmap = feedback.getScreenshot();

            if(bitmap != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // The whole bitmap is encoded in memory, so a large screenshot costs a full PNG
                // byte array before upload.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80 /*ignored for PNG*/, baos);

                byte[] bytes = baos.toByteArray();

                builder.addFormDataPart("screenshot", "screenshot.png",
                        RequestBody.create(MEDIA_TYPE_IMAGE_PNG, bytes, 0,bytes.length));
            }
        }

        Map<String,Object> customFields = feedback.getCustomFields();

        // Custom fields are converted through PageParams to JSON and sent as a second part also
        // named "attach", next to the logs. getBytes uses the platform default charset.
        if (customFields != null && customFields.size() > 0) {
            PageParams pp = SnoopyUtils.getPageParamsFromMap(customFields);
            String mapToJson = pp.toJSON();

            if (mapToJson != null && mapToJson.length() > 0) {
                byte[] mapToJsonBytes = mapToJson.getBytes();
                builder.addFormDataPart("attach", "customfields.json",
                        RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, mapToJsonBytes, 0, mapToJsonBytes.length));
            }
        }

        RequestBody requestBody = builder.build();
        return requestBody;
	}

}
