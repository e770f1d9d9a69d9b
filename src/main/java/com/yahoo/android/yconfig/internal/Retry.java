package com.yahoo.android.yconfig.internal;

/**
 * Class defining the Retry logic and variables.
 *
 */
public class Retry {

	// Current retry exponential back-off record.
	private final Backoff mBackoff;

	// The timestamp in seconds when this retry was last recorded.
	private int mRecordSeconds;

	/**
	 * Constructor sets the Backoff and Record time.
	 */
	public Retry(final Backoff backoff) {
		mBackoff = backoff;
		// Record the request to retry at a specific time interval.
		mRecordSeconds = nowSeconds();
	}

	/**
	 * Get the current system time in seconds.
	 * @return System time in Int.
	 */
	private int nowSeconds() {
		// Seconds are held as an int, which fits epoch seconds only until 2038.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Return the backoff for this request.
	 * @return Backoff defining how long to wait for the next request.
	 */
	public Backoff getBackoff() {
		return mBackoff;
	}

	/**
	 * Get the amount of seconds to retry. Delta between the backoff time and the time recorded.
	 * @return seconds to retry
	 */
	public int getSecondsToRetry() {
		// The result is negative once the wait has passed. For THIRTY_SEC recorded 12 s ago, this
		// gives 30 + r - (r+12) = 18.
		return mBackoff.seconds + mRecordSeconds - nowSeconds();
	}

	/**
	 *  Enumeration defining the how long to wait for the back off time.
	 *  Each member holds the corresponding retry interval in seconds.
	 */
	public enum Backoff {
		/**
		 * Declaration order is the escalation order used by next(), so ABANDON must stay last.
		 */
		TEN_SEC(10), THIRTY_SEC(30), THREE_MIN(180), THIRTY_MIN(1800), ABANDON(0);

		// Number of seconds between requests.
		int seconds;

		Backoff(final int sec) {
		    this.seconds = sec;
		}

		/**
		 * Method that returns the next backoff time.
		 * If abandon, return yourself.
		 * @return the next request's backoff time
		 */
		public Backoff next() {
			// For example, TEN_SEC.next() is THIRTY_SEC, and ABANDON.next() is ABANDON.
			return ordinal() != (values().length - 1) ? values()[ordinal() + 1] : this;
		}

	}

}
