/*
 * Works out how the running app got onto the device and which partner it belongs to, and exposes
 * the install referrer. One instance is built from the application context. Its constructor reads
 * the system flags, a stored installation value and four partner values, all before the log level
 * is assigned. The referrer comes from private shared preferences. While it is empty, a local
 * broadcast receiver waits for the referrer-received action, re-reads the preferences once and
 * then unregisters itself.
 */
package com.yahoo.mobile.client.android.snoopy.partner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.yahoo.mobile.client.android.snoopy.YSNSnoopy;
import com.yahoo.mobile.client.share.logging.Log;

public class PartnerManager {
	// Data for Application installed by partner
	private final boolean currentApplicationPreInstalled;
	/**
	 * Raw value stored under the installation prefix for this package; the text "preinstalled"
	 * marks a preinstall, and any other non-null value marks a partner install.
	 */
	private final String currentApplicationInstalledByPartner;
	/**
	 * Null when there was no context or the fallback package gave no metadata; the getters then
	 * return null.
	 */
	private final PartnerAPKMetaData partnerAPKMetaData;
	/**
	 * Null or empty until the referrer preference is written; it is refreshed only in the
	 * constructor and by the referrer broadcast.
	 */
	private String installReferrer;
    private YSNSnoopy.YSNLogLevel mLogLevel = YSNSnoopy.YSNLogLevel.YSNLogLevelNone;
    private static PartnerManager instance = null;

	LocalBroadcastManager mLocalBroadcastManager;
	IntentFilter mIntentFilter;

    private BroadcastReceiver installReferrerReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the referrer stored before this broadcast, then unregisters.
            // LocalBroadcastManager.unregisterReceiver drops every registration of the receiver,
            // including one re-added just above while the value is still empty, so only one
            // matching broadcast is handled.
            if ("com.yahoo.mobile.client.android.snoopy.partner.INSTALL_REFERRER_RECEIVED".equalsIgnoreCase(intent.getAction())) {
                setReferrerValue(context);
                registerLocalBroadcast(context);
                if (mLocalBroadcastManager != null) {
                    mLocalBroadcastManager.unregisterReceiver(installReferrerReceived);
                }
            }
        }
    };

    /**
     * Only the first call builds the instance; later calls ignore their context and logLevel.
     * Being synchronized, concurrent first calls still create a single instance.
     */
    public static synchronized PartnerManager getInstance(Context context, YSNSnoopy.YSNLogLevel logLevel) {
        if (instance == null) {
            instance = new PartnerManager(context.getApplicationContext(), logLevel);
        }

        return instance;
    }

    private static class PartnerAPKMetaData {
		String partnerId;
		String campaignId;
		String partnerName;
		String hspart;
	}

    /**
     * The three init calls run while mLogLevel still holds YSNLogLevelNone, so their debug logging
     * is decided by that value, not by logLevel.
     */
    private PartnerManager(Context context, YSNSnoopy.YSNLogLevel logLevel) {
		this.currentApplicationPreInstalled = initCurrentApplicationInstalledOnSystemPartition(context);
		this.currentApplicationInstalledByPartner = initCurrentApplicationInstalledByPartner(context);
		this.partnerAPKMetaData = initPartnerMetaData(context);
        mLogLevel = logLevel;

        if (context != null && context.getApplicationContext() != null) {
            setReferrerValue(context);
            registerLocalBroadcast(context);
        } else {
            installReferrer = null;
        }
	}

	/**
	 * True for a system-flagged package, or when the stored installation value is exactly
	 * "preinstalled" even on a normal install.
	 */
	public boolean isCurrentApplicationPreInstalled() {
		return this.currentApplicationPreInstalled ||
			(this.currentApplicationInstalledByPartner != null && "preinstalled".equals(this.currentApplicationInstalledByPartner));
	}

    public boolean isCurrentApplicationInstalledByPartner() {
        // "preinstalled" gives false, null gives false, and any other value, such as "abc", gives
        // true.
        return (this.currentApplicationInstalledByPartner != null && !"preinstalled".equals(this.currentApplicationInstalledByPartner));
    }

	public String getPartnerId() {
		return this.partnerAPKMetaData == null ? null : this.partnerAPKMetaData.partnerId;
	}

	public String getCampaignId() {
		return this.partnerAPKMetaData == null ? null : this.partnerAPKMetaData.campaignId;
	}

    private void setReferrerValue(Context context) {
        // A missing INSTALL_REFERRER key yields null, which makes registerLocalBroadcast keep
        // listening.
        SharedPreferences referrerPrefs = context.getApplicationContext().getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner", Context.MODE_PRIVATE);
        if (referrerPrefs == null) {
            installReferrer = null;
        } else {
            installReferrer = referrerPrefs.getString("INSTALL_REFERRER", null);
        }
    }

    private void registerLocalBroadcast(Context context) {
        // Registers only while the referrer is null or empty, so once a value is stored no
        // listener is added.
        if (TextUtils.isEmpty(installReferrer)) {
            mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.yahoo.mobile.client.android.snoopy.partner.INSTALL_REFERRER_RECEIVED");
            mLocalBroadcastManager.registerReceiver(installReferrerReceived, mIntentFilter);
        }
    }

	public String getInstallReferrer() {
		return installReferrer;
	}

	/**
	 * Every failure path logs an error and returns false, so a missing context, package manager,
	 * name or ApplicationInfo reads as not preinstalled.
	 */
	private boolean initCurrentApplicationInstalledOnSystemPartition(final Context context) {
		boolean result;

		if (context == null) {
			Log.e("PartnerManager",
					"Can not get the context.");
			result = false;
		} else {
			final PackageManager packageManager = context.getPackageManager();
			if (packageManager == null) {
				Log.e("PartnerManager",
						"Can not get the packageManager from the context.");
				result = false;
			} else {
				final String currentApplicationPackageName = context.getPackageName();
				if (currentApplicationPackageName == null) {
					Log.e("PartnerManager",
							"Can not get the package name of the current application.");
					result = false;
				} else {
					try {
						final ApplicationInfo ai = packageManager.getApplicationInfo(currentApplicationPackageName, 0);
						if (ai == null) {
							Log.e("PartnerManager",
									"Can not get the ApplicationInfo of the current application.");
							result = false;
						} else {
							// FLAG_UPDATED_SYSTEM_APP covers a system app that has since been
							// updated; either flag counts as preinstalled.
							result = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
							if (mLogLevel.getVal() >= YSNSnoopy.YSNLogLevel.YSNLogLevelBasic.getVal()) {
								Log.d("PartnerManager",
										"Is " + currentApplicationPackageName
												+ " pre-installed ? : "
												+ result);
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						Log.e("PartnerManager",
								"Can not access the package information of the current application.",
								e);
						result = false;
					}
				}
			}
		}
		return result;
	}

	private String initCurrentApplicationInstalledByPartner(final Context context) {
		String result;

		if (context == null) {
			Log.e("PartnerManager",
					"Can not get the context.");
			result = null;
		} else {
			final String currentApplicationPackageName = context.getPackageName();
			if (currentApplicationPackageName == null) {
				Log.e("PartnerManager",
						"Can not get the package name of the current application.");
				result = null;
			} else {
				// Yields whatever AppKeyDAO holds for this package under the installation prefix;
				// the log reports "no" when that is null.
				result = AppKeyDAO.readString(context, "installation.", currentApplicationPackageName);
				if (mLogLevel.getVal() >= YSNSnoopy.YSNLogLevel.YSNLogLevelBasic.getVal()) {
					Log.d("PartnerManager",
							"Is " + currentApplicationPackageName
									+ " installed thanks to a partner ? : "
									+ (result != null ? "yes (" + result + ")" : "no"));
				}
			}
		}

		return result;
	}

	private PartnerAPKMetaData initPartnerMetaData(final Context context) {
		PartnerAPKMetaData result = null;

		if (context == null) {
			Log.e("PartnerManager",
					"Can not get the context.");
		} else {
			result = new PartnerAPKMetaData();
			// If at least one of the four values is non-null, the object is kept as read, with the
			// others left null.
			result.partnerId = AppKeyDAO.readString(context, "meta.", "partner_id");
			result.campaignId = AppKeyDAO.readString(context, "meta.", "campaign_id");
			result.partnerName = AppKeyDAO.readString(context, "meta.", "partner_name");
			result.hspart = AppKeyDAO.readString(context, "meta.", "hspart");

			// Fall back to reading the locker app's metadata only if the DAO does not contain any of the values.
			if (result.partnerId == null && result.campaignId == null
					&& result.partnerName == null && result.hspart == null) {
				try {
					final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
							"com.yahoo.android.locker",
							PackageManager.GET_META_DATA);
					// The fallback package's manifest metadata replaces all four values; if that
					// package is absent or has no metadata the whole result becomes null.
					if (ai != null && ai.metaData != null) {
						result.partnerId = ai.metaData.getString("partner_id");
						result.campaignId = ai.metaData.getString("campaign_id");
						result.partnerName = ai.metaData.getString("partner_name");
						result.hspart = ai.metaData.getString("hspart");
					} else {
						result = null;
					}
				} catch (PackageManager.NameNotFoundException e) {
					result = null;
				}
			}
		}

		return result;
	}
}
