package com.flurry.android.impl.analytics.proton.report;

/**
 * Enum of what caused a Pulse report to be made.
 */
public enum TriggerType {
	/**
	 * These ints are the stored and reported form; changing them misreads saved reports.
	 */
	SESSION_START(1),
	SESSION_END(2),
	EVENT(3);

	private int mValue;

	private TriggerType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * Any value outside 1 to 3 returns null.
	 */
	public static TriggerType getTriggerType(int value) {
		TriggerType triggerType = null;

		// Each value is mapped case by case. A new constant needs a case here too, or
		// getTriggerType returns null for it.
		switch (value) {
			case 1:
				triggerType = SESSION_START;
				break;
			case 2:
				triggerType = SESSION_END;
				break;
			case 3:
				triggerType = EVENT;
				break;
			default:
				break;
		}
		return triggerType;
	}
}
