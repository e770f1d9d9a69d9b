package com.yahoo.android.yconfig.internal;

/**
 * Support class to hold package name and version information
 * for YahooConfig registered callback SDK.
 */
public class SdkInfo {
	private final String mPackageName;
	private final String mVersion;

	public SdkInfo(final String packageName, final String version) {
		mPackageName = packageName;
		mVersion = version;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getVersion() {
		return mVersion;
	}

	@Override
	public String toString() {
		// For example, "com.example:1.2". Null fields print as "null".
		return(mPackageName + ":" + mVersion);
	}
}
