/*
 * Holds one feedback submission: a required key plus an optional email, description, tags, custom
 * fields map, log flag and screenshot. Instances come only from the nested FeedbackBuilder. Its
 * constructors reject an empty key and default log inclusion to true, its setters fill fields in
 * place, and build() hands back that same object. FeedbackRequest reads the getters to build the
 * upload, and toString gives a readable summary.
 */
package com.yahoo.mobile.client.android.libs.feedback.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Map;

public class Feedback {

	/* Optional */
	private String mEmailId;

	/* Required */
	private String mFlurryKey;
	
	/* Optional */
	private String mFeedbackDesc;

	/* Optional */
	private String mTags;

	/* Optional */
	private Map<String,Object> mCustomFields;

	/* Optional */
	private boolean mIncludeLogs;
	
	/* Optional */
	private Bitmap mScreenshot;

	private Feedback() {
		// Can only be instantiated by Builder
	}
	
	public String getEmailId() {
		return mEmailId;
	}
	
	public String getFeedback() {
		return mFeedbackDesc;
	}

	/**
	 * True unless includeLogs(false) was called, because both builder constructors start the flag
	 * at true.
	 */
	public boolean hasIncludedLogs() {
		return mIncludeLogs;
	}
	
	/**
	 * Null when no screenshot was set, and the request then leaves out the screenshot part.
	 */
	public Bitmap getScreenshot() {
		return mScreenshot;
	}
	
	public String getFlurryKey() {
		return mFlurryKey;
	}
	
	/**
	 * Returns the same map reference given to setCustomFields, so later edits by the caller show
	 * up here.
	 */
	public Map<String,Object> getCustomFields() {
		return mCustomFields;
	}

	public String getTags() {
		return mTags;
	}

	@Override
	public String toString() {

		final String newLine = "\n";
		final String separator = " : ";

		// Null email, description or tags print as the text "null", the screenshot prints only as
		// true or false, and null custom fields print as an empty string. For example, with only a
		// description "hi" set, the output reads "From : null", then "Comments : hi", then
		// "Include Logs : true".
		StringBuffer sb = new StringBuffer();
		sb.append(newLine)
		.append("From").append(separator).append(getEmailId()).append(newLine)
		.append("Comments").append(separator).append(getFeedback()).append(newLine)
		.append("Include Logs").append(separator).append(hasIncludedLogs()).append(newLine)
		.append("Include Screenshot").append(separator).append(getScreenshot()!=null ? true : false).append(newLine)
		.append("Custom Fileds").append(separator).append(getCustomFields() != null ? getCustomFields().toString() : "").append(newLine)
		.append("Tags").append(separator).append(getTags());

		return sb.toString();
	}

	public static class FeedbackBuilder {

		/**
		 * The single instance that every setter writes into and that build() returns.
		 */
		private Feedback mFeedback;
		
		/**
		 * Same as the one-argument constructor, but also sets the description up front.
		 */
		@Deprecated
		public FeedbackBuilder(String flurryKey, String feedback) {

			// TextUtils.isEmpty is true for both null and "", so either value throws here before
			// any object exists.
			if(TextUtils.isEmpty(flurryKey)) {
				throw new IllegalStateException("Cannot create Feedback object. Flurry key cannot be null.");
			}

			mFeedback = new Feedback();
			mFeedback.mFlurryKey = flurryKey;
			// default as true
			mFeedback.mIncludeLogs = true;
			// set description
			mFeedback.mFeedbackDesc = feedback;
		}
		
		public FeedbackBuilder(String flurryKey){
				if(TextUtils.isEmpty(flurryKey)) {
				throw new IllegalStateException("Cannot create Feedback object. Flurry key cannot be null.");
			}

			mFeedback = new Feedback();
			mFeedback.mFlurryKey = flurryKey;
			// default as true
			mFeedback.mIncludeLogs = true;
		}
		
		public FeedbackBuilder setDescription(String description) {
			mFeedback.mFeedbackDesc = description;
			return this;
		}

		public FeedbackBuilder setEmail(String email) {
			mFeedback.mEmailId = email;
			return this;
		}
		
		public FeedbackBuilder includeLogs(boolean includelogs) {
			mFeedback.mIncludeLogs = includelogs;
			return this;
		}
		
		public FeedbackBuilder setScreenshot(Bitmap screenshot) {
			mFeedback.mScreenshot = screenshot;
			return this;
		}
		
		public FeedbackBuilder setCustomFields(Map<String,Object> customFields) {
			mFeedback.mCustomFields = customFields;
			return this;
		}

		public FeedbackBuilder setTags(String tags) {
			mFeedback.mTags = tags;
			return this;
		}
		
		/**
		 * Does no copy or further check, because the key was validated at construction. Calling
		 * setters after build() changes the Feedback already handed out.
		 */
		public Feedback build() {
			return mFeedback;
		}
	}
}
