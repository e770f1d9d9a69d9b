package com.yahoo.mobile.client.android.snoopy;

/**
 * A destination of Snoopy events and global parameters.
 */
public interface YSNEventStore {

	void store(YSNEvent event);

	void setGlobalParameter(String paramName, String paramValue);

	/**
	 * The Integer overload lets a store keep the value numeric rather than as text.
	 */
	void setGlobalParameter(String paramName, Integer value);

	/**
	 * @return the bit mask of the reason codes whose events this store takes
	 */
	int getValidReasonCodeForStore();
}
