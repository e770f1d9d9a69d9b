/*
 * Records one HTTP request made for a PulseCallback: its attempt number, session id and offset,
 * status code, response body, redirect count, timestamp, duration and request state. Event name,
 * partner, current URL, limit checks and completion counting are delegated to the parent callback,
 * so fParentCallback must be set before these are used. The nested serializer writes the fields in
 * a fixed order. Deserialize builds the attempt with a null parent, which PulseCallback's
 * deserializer then fills in.
 */
package com.flurry.android.impl.analytics.proton.report;

import com.flurry.android.impl.core.serializer.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Object used to keep track of a single http request to a callback destination
 */
public class PulseCallbackAttempt {

	private static final String kLogTag = PulseCallbackAttempt.class.getName();

	public boolean fFinalAttempt;
	public PulseCallbackHttpRequestState fPulseCallbackHttpRequestState;
	public int fAttemptNum;
	public int fHttpStatusCode;
	public String fHttpResponseEntityBody;
	public long fCallbackSessionId;
	public long fCallbackSessionOffset;

	public int fNumRedirects;
	public long fTimeStamp;
	public long fRequestDurationMS = 0;
	public boolean fLogged;
	public PulseCallback fParentCallback;

	public PulseCallbackAttempt(PulseCallback parentCallback, long callbackSessionId, long callbackSessionOffset, int attemptNum) {
		fParentCallback = parentCallback;
		fCallbackSessionId = callbackSessionId;
		fCallbackSessionOffset = callbackSessionOffset;
		fAttemptNum = attemptNum;
		fHttpStatusCode = 0;
		// New attempts start as PENDING_COMPLETION with status code 0.
		fPulseCallbackHttpRequestState = PulseCallbackHttpRequestState.PENDING_COMPLETION;
	}

	public void addToParent() {
		// Appends this attempt to the parent's list, which PulseCallback serializes after its own
		// fields.
		fParentCallback.addCallbackAttempt(this);
		// If it's the final attempt, mark the parent callback as completed
		if (fFinalAttempt) {
			fParentCallback.setCompleted(true);
		}
	}

	public boolean hasAttemptedMaxAttempts() {
		return fParentCallback.hasAttemptedMaxAttempts();
	}

	public boolean hasAttemptedMaxRedirects() {
		// Passes this attempt's own redirect count, so the redirect limit applies per attempt,
		// while hasAttemptedMaxAttempts uses the parent's count.
		return fParentCallback.hasAttemptedMaxRedirects(fNumRedirects);
	}

	public void setRequestDuration(int requestDuration) {
		// A negative value adds nothing and only resets a non-positive total to 0. Non-negative
		// values accumulate: 120 then 80 gives 200, and a later -1 leaves 200.
		if (requestDuration < 0) {
			if (fRequestDurationMS <= 0) {
				fRequestDurationMS = 0;
			}
		} else {
			this.fRequestDurationMS += requestDuration;
		}
	}

	public String getEventName() {
		return fParentCallback.getEventName();
	}

	public String getPartner() {
		return fParentCallback.getPartner();
	}

	public String getCurrentUrl() {
		return fParentCallback.getCurrentUrl();
	}

	public void setCurrentUrl(String url) {
		fParentCallback.setCurrentUrl(url);
	}

	public void incrementNumCompletedCallbacks() {
		fParentCallback.incrementNumCompletedCallbacks();
	}

	public static class PulseCallbackAttemptSerializer implements Serializer<PulseCallbackAttempt> {

		@Override
		public void serialize(OutputStream os, PulseCallbackAttempt pulseCallbackAttempt) throws IOException {
			if (os == null || pulseCallbackAttempt == null) {
				return;
			}
			// A no-op close keeps the caller's stream open, since the same stream also carries the
			// parent's fields and the other attempts.
			DataOutputStream dos = new DataOutputStream(os) {
				@Override
				public void close() {
					// Disallow closing of stream
				}
			};

			// write the callback attempt to the stream
			dos.writeInt(pulseCallbackAttempt.fAttemptNum);
			dos.writeLong(pulseCallbackAttempt.fCallbackSessionId);
			dos.writeLong(pulseCallbackAttempt.fCallbackSessionOffset);
			dos.writeBoolean(pulseCallbackAttempt.fFinalAttempt);
			dos.writeInt(pulseCallbackAttempt.fHttpStatusCode);
			// Written as the enum code; getHttpRequestState maps it back and yields null for an
			// unknown code.
			dos.writeInt(pulseCallbackAttempt.fPulseCallbackHttpRequestState.getValue());
			if (pulseCallbackAttempt.fHttpResponseEntityBody != null) {
				dos.writeUTF(pulseCallbackAttempt.fHttpResponseEntityBody);
			} else {
				// A null body is written as an empty string and read back as an empty string, not
				// null, unlike the partner field in PulseCallback.
				dos.writeUTF("");
			}
			dos.writeInt(pulseCallbackAttempt.fNumRedirects);
			dos.writeLong(pulseCallbackAttempt.fTimeStamp);
			dos.writeBoolean(pulseCallbackAttempt.fLogged);
			dos.writeLong(pulseCallbackAttempt.fRequestDurationMS);
			dos.flush();

		}

		@Override
		public PulseCallbackAttempt deserialize(InputStream is) throws IOException {
			if (is == null) {
				return null;
			}

			DataInputStream dis = new DataInputStream(is) {
				@Override
				public void close() {
					// Disallow closing of stream
				}
			};

			// Field order must match serialize exactly, since the stream carries no field names.
			int attemptNum = dis.readInt();
			long callbackSessionId = dis.readLong();
			long callbackSessionOffset = dis.readLong();
			boolean finalAttempt = dis.readBoolean();
			int httpStatusCode = dis.readInt();
			PulseCallbackHttpRequestState pulseCallbackHttpRequestState = PulseCallbackHttpRequestState
					.getHttpRequestState(dis.readInt());
			String httpResponseEntityBody = dis.readUTF();
			int numRedirects = dis.readInt();
			long timeStamp = dis.readLong();
			boolean logged = dis.readBoolean();
			long requestDurationMS = dis.readLong();

			// The parent is null here until PulseCallback's deserializer calls
			// setThisAsParentForCallbackAttempts, so delegating methods must not be called before
			// that.
			PulseCallbackAttempt pulseCallbackAttempt = new PulseCallbackAttempt(null, callbackSessionId, callbackSessionOffset, attemptNum);
			pulseCallbackAttempt.fFinalAttempt = finalAttempt;
			pulseCallbackAttempt.fHttpStatusCode = httpStatusCode;
			pulseCallbackAttempt.fPulseCallbackHttpRequestState = pulseCallbackHttpRequestState;
			pulseCallbackAttempt.fHttpResponseEntityBody = httpResponseEntityBody;
			pulseCallbackAttempt.fNumRedirects = numRedirects;
			pulseCallbackAttempt.fTimeStamp = timeStamp;
			pulseCallbackAttempt.fLogged = logged;
			pulseCallbackAttempt.fRequestDurationMS = requestDurationMS;
			return pulseCallbackAttempt;
		}
	}
}
