/*
 * Holds one callback destination of a parent PulseCallbackReportInfo: its URL, limits, headers,
 * timeouts and body template, the attempts made so far, and a retry delay that grows as attempts
 * are counted. Completion counting and the event name are delegated to the parent report info, so
 * setParentReportInfo must be called before those methods. The nested serializer writes the scalar
 * fields in a fixed order and then the attempt list. Deserialize reads them back in the same
 * order, rebuilds the object through the constructor, replaces the values the constructor derived,
 * and links each attempt to the new callback.
 */
package com.flurry.android.impl.analytics.proton.report;

import com.flurry.android.impl.core.report.AsyncReportInfo;
import com.flurry.android.impl.core.serializer.RecordListSerializer;
import com.flurry.android.impl.core.serializer.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * class containing callback information. each callback belongs to a parent
 * PulseCallbackReportInfo and keeps the list of its attempts.
 */
public class PulseCallback extends AsyncReportInfo {

	private static final String kLogTag = PulseCallback.class.getName();

	private final long fCallbackId;
	private final int fMaxAttempts;
	private final int fMaxRedirects;
	private final PulseRequestMethod fPulseRequestMethod;
	private final Map<String, String> fHeaders;
	private String fPartner;

	private final int ONE_SECOND = 1000;
	/**
	 * Starting value of fRetryTime (30000); incrementAttempts triples it from there.
	 */
	private final int INITIAL_RETRY_TIME_SECONDS = 30000;
	public ArrayList<PulseCallbackAttempt> callbackAttempts;

	private int fRequestTimeout, fConnectTimeout;
	private String fBodyTemplate;

	private long fRetryTime;
	public PulseCallbackReportInfo fParentReportInfo;

	/**
	 * Set by PulseCallbackAttempt.addToParent when a final attempt is added, and persisted by the
	 * serializer.
	 */
	private boolean completed;

	/**
	 * Initializes a PulseCallback object
	 */
	public PulseCallback(String partner, long callbackId, String url, long expirationTimeEpoch, int maxAttempts,
			int maxRedirects,
			PulseRequestMethod pulseRequestMethod, Map<String, String> headers, int requestTimeout, int connectTimeout,
			String bodyTemplate) {
		super();

		setUrl(url);
		setExpirationTimeEpoch(expirationTimeEpoch);

		// if in this constructor, then our first attempt is being made.
		incrementAttempts();

		fPartner = partner;
		fCallbackId = callbackId;
		setMaxRetries(maxAttempts);
		fMaxAttempts = maxAttempts;
		fMaxRedirects = maxRedirects;
		fPulseRequestMethod = pulseRequestMethod;
		fHeaders = headers;
		fRequestTimeout = requestTimeout;
		fConnectTimeout = connectTimeout;
		fBodyTemplate = bodyTemplate;

		// This runs after incrementAttempts above, so any tripling done there hits the zero
		// default and the starting retry time is 30000.
		fRetryTime = 1 * INITIAL_RETRY_TIME_SECONDS;

		callbackAttempts = new ArrayList<PulseCallbackAttempt>();

	}

	@Override
	public void incrementAttempts() {
		super.incrementAttempts();
		// Every count other than 1 triples the delay: starting from 30000, counts 2 and 3 give
		// 90000 and 270000.
		if (super.getAttempts() != 1) {
			fRetryTime *= 3;
		}
	}

	/**
	 * Delegates to the parent report info, so fParentReportInfo must already be set.
	 */
	public synchronized void incrementNumCompletedCallbacks() {
		fParentReportInfo.incrementNumCompletedCallbacks();
	}

	public synchronized boolean allCallbacksCompleted() {
		return fParentReportInfo.allCallbacksCompleted();
	}

	public boolean hasAttemptedMaxAttempts() {
		// Uses >=, so with fMaxAttempts 3 the limit is reached once the third attempt has been
		// counted.
		return (getAttempts() >= fMaxAttempts);
	}

	public boolean hasAttemptedMaxRedirects(int currNumRedirects) {
		// Uses >, so fMaxRedirects redirects are still allowed: with a limit of 3, a count of 3
		// gives false and 4 gives true.
		return (currNumRedirects > fMaxRedirects);
	}

	public long getCallbackId() {
		return fCallbackId;
	}

	public int getMaxAttempts() {
		return fMaxAttempts;
	}

	public int getMaxRedirects() {
		return fMaxRedirects;
	}

	public PulseRequestMethod getRequestMethod() {
		return fPulseRequestMethod;
	}

	public long getRetryTime() {
		return fRetryTime;
	}

	public Map<String, String> getHeaders() {
		return fHeaders;
	}

	public String getPartner() {
		return fPartner;
	}

	public int getRequestTimeoutMS() {
		return fRequestTimeout;
	}

	public int getConnectTimeoutMS() {
		return fConnectTimeout;
	}

	public String getBodyTemplate() {
		return fBodyTemplate;
	}

	public String getEventName() {
		return fParentReportInfo.getEventName();
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean value) {
		completed = value;
	}

	public void setParentReportInfo(PulseCallbackReportInfo parentReportInfo) {
		fParentReportInfo = parentReportInfo;
	}

	/**
	 * Needed after deserialization, because each attempt is read back with a null parent and its
	 * delegating methods dereference fParentCallback.
	 */
	public void setThisAsParentForCallbackAttempts() {
		for (PulseCallbackAttempt attempt : callbackAttempts) {
			attempt.fParentCallback = this;
		}
	}

	public void addCallbackAttempt(PulseCallbackAttempt callbackAttempt) {
		callbackAttempts.add(callbackAttempt);
	}


	public static class PulseCallbackSerializer implements Serializer<PulseCallback> {

		RecordListSerializer<PulseCallbackAttempt> callbackRecordListSerializer = new RecordListSerializer<PulseCallbackAttempt>
				(new PulseCallbackAttempt.PulseCallbackAttemptSerializer());

		@Override
		public void serialize(OutputStream os, PulseCallback pulseCallback) throws IOException {
			if (os == null || pulseCallback == null) {
				return;
			}
			// A no-op close means closing this wrapper can't close the caller's stream, which the
			// attempt list is written to afterwards.
			DataOutputStream dos = new DataOutputStream(os) {
				@Override
				public void close() {
					// Disallow closing of stream
				}
			};

			// write partner
			if (pulseCallback.fPartner != null) {
				dos.writeUTF(pulseCallback.fPartner);
			} else {
				// A null partner is written as an empty string, and deserialize turns an empty
				// string back into null.
				dos.writeUTF("");
			}

			// write superclass variables
			if (pulseCallback.getCurrentUrl() != null) {
				dos.writeUTF(pulseCallback.getCurrentUrl());
			} else {
				// The URL has no reverse mapping, so a null URL comes back as an empty string.
				dos.writeUTF("");
			}

			dos.writeLong(pulseCallback.getExpirationTimeEpoch());
			dos.writeInt(pulseCallback.getAttempts());

			// write this classes variables
			dos.writeLong(pulseCallback.fCallbackId);
			dos.writeInt(pulseCallback.fMaxAttempts);
			dos.writeInt(pulseCallback.fMaxRedirects);
			// Stored as the enum's integer code and mapped back with
			// PulseRequestMethod.getRequestMethod.
			dos.writeInt(pulseCallback.fPulseRequestMethod.getValue());

			Map<String, String> headersMap = pulseCallback.fHeaders;
			// Writes a count, then key/value pairs. A null map writes count 0, which deserialize
			// reads as a null map, so an empty map also comes back as null.
			if (headersMap != null) {
				dos.writeInt(pulseCallback.fHeaders.size());
				Set<String> mapEntries = pulseCallback.fHeaders.keySet();
				for (String key : mapEntries) {
					dos.writeUTF(key);
					dos.writeUTF(headersMap.get(key));

				}
			}else {
				dos.writeInt(0);
			}

			dos.writeLong(pulseCallback.fRetryTime);
			dos.writeInt(pulseCallback.fRequestTimeout);
			dos.writeInt(pulseCallback.fConnectTimeout);
			if(pulseCallback.fBodyTemplate != null) {
				dos.writeUTF(pulseCallback.fBodyTemplate);
			}else {
				dos.writeUTF("");
			}
			dos.writeBoolean(pulseCallback.completed);
			// Pushes the fields through to os before the list serializer writes to os directly, so
			// the fields stay ahead of the list.
			dos.flush();

			callbackRecordListSerializer.serialize(os, pulseCallback.callbackAttempts);

		}

		@Override
		public PulseCallback deserialize(InputStream is) throws IOException {
			if (is == null) {
				return null;
			}

			DataInputStream dis = new DataInputStream(is) {
				@Override
				public void close() {
					// Disallow closing of stream
				}
			};
			// Reads must follow the exact order of serialize; any change to one side needs the
			// same change on the other.
			String partner = dis.readUTF();
			if(partner.equals("")){
				partner = null;
			}
			String url = dis.readUTF();
			long expirationTimeEpoch = dis.readLong();
			int numAttempts = dis.readInt();
			long callbackId = dis.readLong();
			int maxAttempts = dis.readInt();
			int maxRedirects = dis.readInt();
			PulseRequestMethod pulseRequestMethod = PulseRequestMethod.getRequestMethod(dis.readInt());
			Map<String, String> headers = null;
			int numHeaders = dis.readInt();
			if(numHeaders != 0){
				headers = new HashMap<String, String>();
				int i = 0;
				while(i < numHeaders){
					headers.put(dis.readUTF(), dis.readUTF());
					i++;
				}
			}
			long retryTime = dis.readLong();
			int requestTimeout = dis.readInt();
			int connectTimeout = dis.readInt();
			String bodyTemplate = dis.readUTF();
			if(bodyTemplate.equals("")){
				bodyTemplate = null;
			}
			boolean completed = dis.readBoolean();

			// The constructor counts an attempt and resets the retry time, so the stored retry
			// time, completion flag and attempt count are applied afterwards to replace those
			// values.
			PulseCallback pulseCallback = new PulseCallback(
						partner,
						callbackId,
						url,
						expirationTimeEpoch,
						maxAttempts,
						maxRedirects,
						pulseRequestMethod,
						headers,
						requestTimeout,
						connectTimeout,
						bodyTemplate
					);
			pulseCallback.fRetryTime = retryTime;
			pulseCallback.completed = completed;
			pulseCallback.setAttempts(numAttempts);
			// DataInputStream reads only the bytes each field needs, so is is now positioned at
			// the start of the attempt list.
			ArrayList<PulseCallbackAttempt> pulseCallbackAttempts = (ArrayList<PulseCallbackAttempt>) callbackRecordListSerializer
					.deserialize(is);
			pulseCallback.callbackAttempts = pulseCallbackAttempts;
			pulseCallback.setThisAsParentForCallbackAttempts();
			
			// fParentReportInfo is not stored, so the caller must set it before any method that
			// delegates to it.
			return pulseCallback;
		}

	}

}
