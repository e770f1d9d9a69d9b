/*
 * Lists the request states of a callback attempt, each with a fixed integer code used when
 * attempts are serialized; getHttpRequestState maps a code back to its state.
 */
package com.flurry.android.impl.analytics.proton.report;

/**
 *  Enum defining the different states of our callback HTTPRequest
 */
public enum PulseCallbackHttpRequestState {
	COMPLETE(1),
	TIMEOUT(2),
	INVALID_RESPONSE(3),
	PENDING_COMPLETION(4);
	
	private int mValue;
	
	private PulseCallbackHttpRequestState(int value) {
		mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	public static PulseCallbackHttpRequestState getHttpRequestState(int value) {
		PulseCallbackHttpRequestState requestState = null;
		
		switch (value) {
			case 1:
				requestState = COMPLETE;
				break;
			case 2:
				requestState = TIMEOUT;
				break;
			case 3:
				requestState = INVALID_RESPONSE;
				break;
			case 4:
				requestState =  PENDING_COMPLETION;
				break;
			// Any code outside 1 to 4 leaves the result null.
			default:
				break;
		}
		return requestState;
	}
}
