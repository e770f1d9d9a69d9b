/*
 * Tracks the Pulse callbacks fired for one trigger, counts how many have completed, and encodes
 * the result in two binary layouts. The constructor links each callback in the supplied map back
 * to this report and fixes the expected count at the map size. Callers then call
 * incrementNumCompletedCallbacks as callbacks finish and poll allCallbacksCompleted.
 * generateLoggingReportData builds the wire report from the trigger, the session, the optional
 * event and each callback's attempt history. The nested serializer stores the report's own fields
 * followed by the callback list, and on read it rebuilds the map and the parent links.
 */
package com.flurry.android.impl.analytics.proton.report;

import com.flurry.android.impl.core.log.Flog;
import com.flurry.android.impl.core.serializer.RecordListSerializer;
import com.flurry.android.impl.core.serializer.Serializer;
import com.flurry.android.impl.core.util.GeneralUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class representing the full callback report associated with a particular PulseCallback. Should have 
 * as associated data the information logged by the callback informing Pulse when it  
 * finished and what its state was
 */

public class PulseCallbackReportInfo {

	/**
	 * Tag used when report generation fails; it takes the name of PulseLoggingManager rather than
	 * of this class.
	 */
	private static final String kLogTag = PulseLoggingManager.class.getName();	

	/**
	 * Expected number of callbacks, set at construction from the map size (0 for a null map) or
	 * restored by the deserializer; it is not recomputed if the map later changes.
	 */
	private int numCallbacks;
	/**
	 * Atomic so that increments from several threads are not lost; compared against numCallbacks
	 * to decide completion.
	 */
	private AtomicInteger numCompletedCallbacks;
	private Map<Long, PulseCallback> fCallbackMap;
	/**
	 * Occurrence id of the triggering event, set after construction through setUniqueId or
	 * restored on read; it is written to the logging report only when fIncludesEventTrigger is
	 * true.
	 */
	private int fEventOccurrenceId;
	private long fSessionId;
	private long fSessionOffset;
    private long fTimeStamp;
	private TriggerType fTriggerType;
	private String fEventName;
	private boolean fIncludesEventTrigger;
	

	/**
	 * Stamps the report with the current wall-clock time and makes itself the parent of every
	 * callback in the map, so a null value in the map would throw here. The map is kept by
	 * reference, so later changes to it show through getCallbackMap and both encoders, but
	 * numCallbacks keeps the size seen at this point.
	 */
	public PulseCallbackReportInfo(String aEventName, boolean aIncludesEventTrigger, long aSessionId, long aSessionOffset, TriggerType aTriggerType, Map<Long, PulseCallback> aCallbackMap){
		this.fEventName = aEventName;
		this.fIncludesEventTrigger = aIncludesEventTrigger;
		this.fSessionId = aSessionId;
		this.fSessionOffset  = aSessionOffset;
		this.fTriggerType = aTriggerType;
		this.fTimeStamp = System.currentTimeMillis();	
		this.fCallbackMap = aCallbackMap;
		if (aCallbackMap != null) {
			Set<Long> callbackSet = aCallbackMap.keySet();
			for (Long key : callbackSet) {
				PulseCallback callback = aCallbackMap.get(key);
				callback.setParentReportInfo(this);
			}
			this.numCallbacks = aCallbackMap.size();
		} else {
			this.numCallbacks = 0;
		}
		this.numCompletedCallbacks = new AtomicInteger(0);
	}


	/* Getters */
	public int getUniqueId(){
		return this.fEventOccurrenceId;
	}

	public long getSessionId(){
		return fSessionId;
	}

	public long getTimeStamp() {
		return fTimeStamp;
	}

	public String getEventName(){
		return fEventName;
	}
	
	/**
	 * Returns a fresh list copy of the callbacks, or an immutable empty list when there is no map,
	 * so callers never get null.
	 */
	public List<PulseCallback> getAllCallbacks() {
		return fCallbackMap != null ? new ArrayList<PulseCallback>(this.fCallbackMap.values()) : Collections.<PulseCallback>emptyList();
	}
	
	/**
	 * Returns the live map itself, which is null for a report built or restored without callbacks.
	 */
	public Map<Long, PulseCallback> getCallbackMap() {
		return fCallbackMap;
	}

	public int getNumCompletedCallbacks() {
		return this.numCompletedCallbacks.get();
	}
	
	public int getNumCallbacks() {
		return this.numCallbacks;
	}

	
	/* Public setters */
	public void setTimeStamp(long aTimeStamp) {
		this.fTimeStamp = aTimeStamp;
	}
	
	public void setUniqueId(int aUniqueId) {
		this.fEventOccurrenceId = aUniqueId;
	}
	
	/**
	 * Uses >= so a report with zero callbacks counts as complete at once, and extra increments
	 * still read as complete; with numCallbacks 3, two completions give false and a third gives
	 * true.
	 */
	public synchronized boolean allCallbacksCompleted() {
		return this.numCompletedCallbacks.intValue() >= this.numCallbacks;
	}

	public synchronized void incrementNumCompletedCallbacks() {
		this.numCompletedCallbacks.incrementAndGet();
	}
	
	/**
	 * Writes fields in big-endian DataOutputStream order: trigger type, session id and offset, the
	 * event flag with an optional occurrence id and name, the callback count, then for each
	 * callback its id, current URL, attempt count and the fields of every attempt. An IOException
	 * is logged and rethrown, and the finally block closes the stream on either path.
	 */
	public byte[] generateLoggingReportData() throws IOException {
		
		byte[] retBytes = null;
		DataOutputStream dataOutputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			
			// write the trigger type
			dataOutputStream.writeShort(this.fTriggerType.getValue());
			
			// SESSION DATA
			// write the session id
			dataOutputStream.writeLong(this.fSessionId);
			// write the session offset
			dataOutputStream.writeLong(this.fSessionOffset);
			
			// EVENT DATA
			// write if the report includes an event or not
			dataOutputStream.writeBoolean(this.fIncludesEventTrigger);
			if (this.fIncludesEventTrigger) {
				// The occurrence id is narrowed to a short here, while the stored form writes it
				// as a full int.
				dataOutputStream.writeShort(this.fEventOccurrenceId);
				dataOutputStream.writeUTF(this.fEventName);
			}
			
			// write the number of callbacks
			dataOutputStream.writeShort(this.fCallbackMap != null ? this.fCallbackMap.size() : 0);
			// write the callbacks data for each callback
			if (fCallbackMap != null) {
				// Callbacks appear in the map's own iteration order, which after deserializing is
				// HashMap order.
				for (Map.Entry<Long, PulseCallback> callbackEntry : this.fCallbackMap.entrySet()) {
					PulseCallback callback = callbackEntry.getValue();

					// write the callback id
					dataOutputStream.writeLong(callbackEntry.getKey());
					// write the callback url
					dataOutputStream.writeUTF(callback.getCurrentUrl());
					// write the number of callback attempts
					dataOutputStream.writeShort(callback.callbackAttempts.size());

					for (PulseCallbackAttempt callbackAttempt : callback.callbackAttempts) {
						// write the attempt number
						dataOutputStream.writeShort(callbackAttempt.fAttemptNum);
						// write the callback session id
						dataOutputStream.writeLong(callbackAttempt.fCallbackSessionId);
						// write the callback session offset
						dataOutputStream.writeLong(callbackAttempt.fCallbackSessionOffset);
						// write True if final attempt; false if further attempts will be made
						dataOutputStream.writeBoolean(callbackAttempt.fFinalAttempt);
						// write the http status code
						dataOutputStream.writeShort(callbackAttempt.fHttpStatusCode);
						// write the http request state
						dataOutputStream.writeShort(callbackAttempt.fPulseCallbackHttpRequestState.getValue());
						
						// The response body is added only for status codes outside 200-399, as a
						// short length followed by the bytes in the platform default charset; a
						// 404 with body "err" writes 3 and then three bytes, a 302 writes nothing,
						// and a null body writes nothing.
						if (callbackAttempt.fHttpStatusCode < 200 || callbackAttempt.fHttpStatusCode >= 400) {
							if (callbackAttempt.fHttpResponseEntityBody != null) {
								byte[] bytes = callbackAttempt.fHttpResponseEntityBody.getBytes();
								dataOutputStream.writeShort(bytes.length);
								dataOutputStream.write(bytes);
							}
						}
						
						// write the number of redirects
						dataOutputStream.writeShort(callbackAttempt.fNumRedirects);
						// write the request duration (ms)
						dataOutputStream.writeInt((int) callbackAttempt.fRequestDurationMS);
					}
				}

			}
			
			// Reached only when every write succeeded; on failure the exception propagates instead
			// of a value being returned.
			retBytes = byteArrayOutputStream.toByteArray();
		}
		catch (IOException e) {
			Flog.p(android.util.Log.ERROR, kLogTag, "Error when generating report", e);
			throw e;
		} finally {
			// Closing the data stream also closes the byte array stream beneath it, after the
			// bytes have already been copied out.
			GeneralUtil.safeClose(dataOutputStream);
		}
		
		return retBytes;
	}
	
	/**
	 * Stores the report as fixed-width fields followed by the callbacks, written through a
	 * RecordListSerializer built on PulseCallback's own serializer; deserialize must read the
	 * fields in exactly the order serialize writes them.
	 */
	public static class PulseCallbackAsyncReportInfoSerializer implements Serializer<PulseCallbackReportInfo> {

		RecordListSerializer<PulseCallback> callbackRecordListSerializer = new RecordListSerializer<>(new PulseCallback.PulseCallbackSerializer());
		@Override
		public void serialize(OutputStream aOutputStream, PulseCallbackReportInfo aReportInfo) throws IOException {
			if (aOutputStream != null && aReportInfo != null) {
				// write the report fields, then the callbacks
				DataOutputStream dataOutputStream = new DataOutputStream(aOutputStream){

					// Leaves the caller's stream open even if this wrapper is closed, since the
					// callback list is written to the same stream afterwards.
					@Override
					public void close() {
						// We don't want to close the underlying stream; anyone who might care might be reusing it.
					}
					
				};
				dataOutputStream.writeLong(aReportInfo.fSessionId);
				dataOutputStream.writeLong(aReportInfo.fTimeStamp);
				dataOutputStream.writeLong(aReportInfo.fSessionOffset);
				// Trigger type and occurrence id are stored as full ints here, unlike the short
				// fields of the logging report.
				dataOutputStream.writeInt(aReportInfo.fTriggerType.getValue());
				dataOutputStream.writeBoolean(aReportInfo.fIncludesEventTrigger);
				dataOutputStream.writeInt(aReportInfo.fEventOccurrenceId);
				if (aReportInfo.fEventName != null) {
					dataOutputStream.writeUTF(aReportInfo.fEventName);
				} else {
					// A null event name is stored as an empty string, so it reads back as ""
					// rather than null.
					dataOutputStream.writeUTF("");
				}
				dataOutputStream.writeInt(aReportInfo.numCallbacks);
				dataOutputStream.writeInt(aReportInfo.numCompletedCallbacks.intValue());
				
				// Pushes buffered bytes through before the raw stream is handed to the list
				// serializer, so these fields come before the callback records.
				dataOutputStream.flush();
				
				// A null map and an empty map both produce an empty list here.
				callbackRecordListSerializer.serialize(aOutputStream, aReportInfo.getAllCallbacks());
			}
		}

		@Override
		public PulseCallbackReportInfo deserialize(InputStream aInputStream) throws IOException {
			PulseCallbackReportInfo newReportInfo = null;
			if (aInputStream != null) {
				DataInputStream dataInputStream = new DataInputStream(aInputStream){

					@Override
					public void close() {
						// We don't want to close the underlying stream; someone might care
					}
					
				};
				long sessionId = dataInputStream.readLong();
				long timeStamp = dataInputStream.readLong();
				long sessionOffset = dataInputStream.readLong();
				TriggerType triggerType = TriggerType.getTriggerType(dataInputStream.readInt());
				boolean includesEventTrigger = dataInputStream.readBoolean();
				int eventOccurenceId = dataInputStream.readInt();
				String eventName = dataInputStream.readUTF();
				int numCallbacks = dataInputStream.readInt();
				int numCompletedCallbacks = dataInputStream.readInt();
				
				// A null map gives numCallbacks 0 and skips parent linking; the lines below then
				// overwrite the timestamp set by the constructor, the occurrence id and both
				// counts with the stored values.
				newReportInfo = new PulseCallbackReportInfo(eventName, includesEventTrigger, sessionId, sessionOffset, triggerType, null);
				newReportInfo.fTimeStamp = timeStamp;
				newReportInfo.fEventOccurrenceId = eventOccurenceId;
				
				newReportInfo.numCallbacks = numCallbacks;
				newReportInfo.numCompletedCallbacks = new AtomicInteger(numCompletedCallbacks);
				
				// Callback records follow the fixed fields and are read from the underlying stream
				// directly.
				List<PulseCallback> callbackList = callbackRecordListSerializer.deserialize(aInputStream);
				
				// When the list is null the map stays null. Callbacks are keyed by getCallbackId,
				// so of two with the same id only the last is kept, while numCallbacks still holds
				// the stored count.
				if (callbackList != null) {
					newReportInfo.fCallbackMap = new HashMap<Long, PulseCallback>();
					for (PulseCallback callback : callbackList) {
						callback.fParentReportInfo = newReportInfo;
						newReportInfo.fCallbackMap.put(callback.getCallbackId(), callback);
					}
				}
			}
			// Null only when the input stream itself was null.
			return newReportInfo;
		}
	}
}
