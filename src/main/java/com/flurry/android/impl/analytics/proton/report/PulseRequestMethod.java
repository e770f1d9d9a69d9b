/*
 * Maps Pulse callback request methods to the integers used to store them; getRequestMethod turns
 * 0, 1 or 2 back into GET, PUT or POST, and returns null for any other value.
 */
package com.flurry.android.impl.analytics.proton.report;

/**
 * Enum used to indicate the Pulse callback request methods.
 */
public enum PulseRequestMethod {

	GET("GET", 0),
	PUT("PUT", 1),
	POST("POST", 2);
	
	String mToString;
	int mValue;
	
	private PulseRequestMethod(String aString, int aValue) {
		mToString = aString;
		mValue = aValue;
	}
	
	public static PulseRequestMethod getRequestMethod(int aIntValue) {
		PulseRequestMethod method = null;
		
		switch(aIntValue){
			case(0):
				method = GET;
				break;
			case(1):
				method = PUT;
				break;
			case(2):
				method = POST;
				break;
		}
		
		return method;
	}	
	
	public int getValue(){
		return mValue;
	}
	
}
