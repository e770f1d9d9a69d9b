/*
 * Records the environment, log level, store list and Flurry key, then writes the fixed global
 * parameters into every store on the caller's thread. It also initializes the partner manager off
 * that path, on a new thread or as a main-looper post, and then copies partner and
 * install-referrer values into the same stores. Because the background work is started first, the
 * two groups of parameters may reach the stores in either order.
 */
package com.yahoo.mobile.client.android.snoopy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yahoo.mobile.client.android.snoopy.partner.PartnerManager;
import com.yahoo.mobile.client.share.logging.Log;

import java.util.List;

/**
 * Holds the info related to the current environment
 */
public class YSNSnoopyEnvironment {
    YSNSnoopy.YSNEnvironment environment;
    YSNSnoopy.YSNLogLevel mLogLevel;
    List<YSNEventStore> mStores;
    String mFlurryApiKey;
    /**
     * Static, so it is shared by every instance; each initialization replaces it.
     */
    private static PartnerManager partnerManager;

    /**
     * Setup the environment parameters
     */
    public YSNSnoopyEnvironment(Context context, List<YSNEventStore> stores, YSNSnoopy.YSNEnvironment env, YSNSnoopy.YSNLogLevel logLevel, String flurryApiKey) {
        // The public path always initializes the partner SDK on a separate thread named
        // "YInitPartnerSDK".
        this(context, stores, env, logLevel, flurryApiKey, false);
    }

    /**
     * Setup the environment parameters, initializing the partner SDK either on the
     * main looper or on a separate thread
     */
    YSNSnoopyEnvironment(Context context, List<YSNEventStore> stores, YSNSnoopy.YSNEnvironment env, YSNSnoopy.YSNLogLevel logLevel, String flurryApiKey, boolean initUsingHandler) {
        this.environment = env;
        this.mLogLevel = logLevel;
        this.mStores = stores;
        this.mFlurryApiKey = flurryApiKey;
        Runnable partnerSDKInitializer = new Runnable() {
            @Override
            public void run() {
                // Locks on the class rather than the instance because partnerManager is static and
                // two environments may initialize at once.
                synchronized (YSNSnoopyEnvironment.class) {
                    YSNSnoopyEnvironment.this.initializePartnerSDK(context, logLevel);
                    YSNSnoopyEnvironment.this.setPartnerSDKGlobalParameters();
                }
            }
        };

        if (initUsingHandler) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(partnerSDKInitializer);
        } else {
            Thread initPartnerSdkThread = new Thread(partnerSDKInitializer, "YInitPartnerSDK");
            initPartnerSdkThread.start();
        }
        this.setSnoopyGlobalParameters();
    }

    private void initializePartnerSDK(Context context, YSNSnoopy.YSNLogLevel loglevel) {

        try {
            partnerManager = PartnerManager.getInstance(context, loglevel);
        } catch (Exception e) {
            // On failure partnerManager keeps its previous value, null if no earlier call
            // succeeded, so no partner parameters are written.
            Log.e("$NPYEnvironment", "Error while initializing the Partner Manager. Default to no partner.");
        }
    }

    private void setSnoopyGlobalParameters() {
        // toString yields "dev", "dogfood" or "prod"; a null environment would throw here.
        this.setGlobalParameter("at", environment.toString());
        this.setGlobalParameter("snsdkver", "4.2.10");
        if (this.mFlurryApiKey != null) {
            this.setGlobalParameter("flurry", mFlurryApiKey);
        }
    }

    private void setGlobalParameter(String param, String value) {
        for (final YSNEventStore store : mStores) {
            store.setGlobalParameter(param, value);
        }
    }

    private void setPartnerSDKGlobalParameters() {
        if (partnerManager != null) {
            // Partner and campaign IDs are sent only for partner or preinstalled apps, while the
            // referrer below is sent whenever it is known.
            if (partnerManager.isCurrentApplicationInstalledByPartner() || partnerManager.isCurrentApplicationPreInstalled()) {
                String partnerId = partnerManager.getPartnerId();
                if (partnerId != null) {
                    this.setGlobalParameter("prtr", partnerId);
                }
                String campaignId = partnerManager.getCampaignId();
                if (campaignId != null) {
                    this.setGlobalParameter("prtr_cpn", campaignId);
                }
            }
            String installReferrer = partnerManager.getInstallReferrer();
            if (installReferrer != null) {
                this.setGlobalParameter("referrer", installReferrer);
            }
        }
    }
}
