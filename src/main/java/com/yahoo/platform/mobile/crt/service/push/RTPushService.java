package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.yahoo.mobile.client.share.util.Util;
import com.yahoo.platform.mobile.crt.service.push.RTPushConfig.LogLevel;
import com.yahoo.platform.mobile.crt.service.push.RTPushConfig.MessagingChannel;
import com.yahoo.platform.mobile.crt.service.push.RTPushConfig.MessagingServer;
import com.yahoo.platform.mobile.push.Log;

/**
 * <p><strong>RTPushService is the main class for the SDK clients to access to
 * the register service and RTI push, etc.</strong></p>
 *
 * <p>To use the push SDK, clients first need to {@link #getInstance(Context, RTPushConfig.MessagingServer) getInstance}
 * an RTIPush instance to register the service. Clients can do either 1) to register
 * the service via the method {@link RTIPush#register(String, String, RTIRegisterCallback)
 * register(sdkId, sdkSecret, callback)} provided by the RTIPush instance if app secrets are
 * available, or 2) to register the service via web service to obtain a channel id (push token)
 * and register via the method {@link RTIPush#register(String, RTIRegisterCallback) register(channelId, callback)}.</p>
 *
 * <p>Once registered, clients can use the returned RTIPush instance to do various operations, e.g., to
 * {@link RTIPush#getSubscription(String, String, RTISubscriptionStateCallback) subscribe} device's
 * interest defined by {@link RTISyndicationKey} objects. </p>
 *
 */
public class RTPushService {

    private static final String TAG = "RTPushService";

    /**
     * One instance per channel family, shared by every caller; volatile so the unlocked reads in
     * the getInstance overloads see a fully published object.
     */
    private static volatile ADMPushImpl sADMPush;
    private static volatile GCMPushImpl sGCMPush;
    private static volatile PushImpl sTCPPush;

    private RTPushService() {
    }

    /**
     * Method to create an {@link RTIPush} singleton instance to get RTI service.
     *
     * @param context Application context or any other non-visual context.
     * @param cfg The configuration settings for this RTIPush instance.
     * @return Return an instance of RTIPush, or null if context or cfg is null
     */
    @Deprecated
    public static RTIPush getInstance(Context context, RTPushConfig cfg) {
        PushImplBase push = null;
        if (context != null && cfg != null) {
            synchronized (RTPushService.class) {
                // The GCM range check relies on the declaration order of MessagingServer: every
                // GCM server must lie between GCM_Integration and GCM_Product, and reordering the
                // enum changes which servers count as GCM.
                if (cfg.server.ordinal() >= MessagingServer.GCM_Integration.ordinal()
                        && cfg.server.ordinal() <= MessagingServer.GCM_Product.ordinal()) {
                    // The first config for a family wins. A later call with a different cfg for
                    // the same family returns the existing instance and ignores that cfg.
                    if (sGCMPush == null) {
                        // The application context is stored so the singleton does not hold on to
                        // the caller's Activity.
                        sGCMPush = new GCMPushImpl(context.getApplicationContext(), cfg);
                    }
                    push = sGCMPush;

                } else if (MessagingServer.ADM == cfg.server) {
                    if (sADMPush == null) {
                        sADMPush = new ADMPushImpl(context.getApplicationContext(), cfg);
                    }
                    push = sADMPush;

                } else {
                    if (sTCPPush == null) {
                        sTCPPush = new PushImpl(context.getApplicationContext(), cfg);
                    }
                    push = sTCPPush;
                }
            }
        }

        return push;
    }

    /**
     * Method to create an {@link RTIPush} singleton instance to get RTI service.<br/>
     * To use this method:
     * 1. Need to have a config file to configure the messaging server;</br>
     * 2. If use GCM, need to provide a sender id in the config file.</br>
     * To provide a customized {@link RTPushConfig}, use {@link #getInstance(Context, RTPushConfig)} instead.
     *
     * @param context Application context or any other non-visual context.
     * @param server The messaging server for the RTIPush instance to connect to.
     * @return Return an instance of RTIPush
     */
    public static RTIPush getInstance(Context context, MessagingServer server) {
        RTIPush push = null;

        // Fast path without the lock: if the singleton already exists it is returned and no config
        // is read.
        if (server.ordinal() >= MessagingServer.GCM_Integration.ordinal() &&
                server.ordinal() <= MessagingServer.GCM_Product.ordinal()) {
            if (sGCMPush != null) {
                push = sGCMPush;
            }
        } else if (MessagingServer.ADM == server) {
            if (sADMPush != null) {
                push = sADMPush;
            }
        } else {
            if (sTCPPush != null) {
                push = sTCPPush;
            }
        }

        if (push == null) {
            // Checked again under the lock because another thread may have created the instance
            // after the unlocked read. The nested getInstance call takes the same class lock
            // again, which Java allows.
            synchronized (RTPushService.class) {
                if (server.ordinal() >= MessagingServer.GCM_Integration.ordinal() &&
                        server.ordinal() <= MessagingServer.GCM_Product.ordinal()) {
                    if (sGCMPush != null) {
                        push = sGCMPush;
                    } else {
                        // readGCMConfig returns null when no sender id is configured, so this call
                        // then returns null and no GCM instance is created.
                        RTPushConfig cfg = readGCMConfig(context, server);
                        push = getInstance(context, cfg);
                    }
                } else if (MessagingServer.ADM == server) {
                    if (sADMPush != null) {
                        push = sADMPush;
                    } else {
                        RTPushConfig cfg = readBaseConfig(context, server);
                        push = getInstance(context, cfg);
                    }
                } else  {
                    if (sTCPPush != null) {
                        push = sTCPPush;
                    } else {
                        RTPushConfig cfg = readBaseConfig(context, server);
                        push = getInstance(context, cfg);
                    }
                }

            }
        }

        return push;
    }

    /**
     * Get an RTPush object for a given push channel.
     * To register the service via the method {@link RTIPush#register(String, String, RTIRegisterCallback)
     * register(sdkId, sdkSecret, callback)} provided by the RTIPush instance if app secrets are
     * available, or via web service to obtain a channel id (push token) and register via the method
     * {@link RTIPush#register(String, RTIRegisterCallback) register(channelId, callback)}.
     */
    public static RTIPush getInstance(Context context, MessagingChannel channelType) {
        RTIPush push = null;

        if (channelType == MessagingChannel.GCM && sGCMPush != null) {
            push = sGCMPush;
        } else if (channelType == MessagingChannel.ADM && sADMPush != null) {
            push = sADMPush;
        } else if (channelType == MessagingChannel.TCP && sTCPPush != null) {
            push = sTCPPush;
        } else {
            // A channel whose instance does not exist yet, including ANY, is resolved to a server
            // from resources and auto-detection, then created through the server-based overload.
            MessagingServer server = getMessagingServer(context, channelType);
            push = getInstance(context, server);
        }
        return push;
    }

    /**
     * Auto-detect the appropriate MessagingChannel, based on Google Play Services or Amazon Device Messaging availability.
     */
    public static MessagingChannel autoDetectChannel(Context context) {
        boolean googlePlayServicesAvailable = false;
        boolean admAvailable = false;
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            admAvailable = true;
            Log.d(TAG, "adm is available");
        } catch (ClassNotFoundException e) {
            // do nothing
        }
        // Google Play Services is always queried, even when ADM is found, but only to log the
        // result.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            googlePlayServicesAvailable = true;
        }

        if (googlePlayServicesAvailable) {
            Log.d(TAG, "gcm is available");
        }
        MessagingChannel channelType;

        // ADM takes priority over GCM: on a device where both are present, ADM is chosen.
        if (admAvailable) {
            Log.d(TAG, "Amazon Device Messaging Available, using ADM");
            channelType = MessagingChannel.ADM;
        } else if (googlePlayServicesAvailable) {
            Log.d(TAG, "Defaulting to GCM");
            channelType = MessagingChannel.GCM;
        } else {
            Log.d(TAG, "No native services detected. Defaulting to TCP");
            channelType = MessagingChannel.TCP;
        }
        return channelType;
    }

    // Maps the messaging channel type and the configured environment to a MessagingServer
    // used to create an instance of {@link RTIPush}.
    private static MessagingServer getMessagingServer(Context context, MessagingChannel channelType) {

        // Any value other than "stage", ignoring case, selects the production servers.
        boolean isStage = context.getString(R.string.ONE_PUSH_ENVIRONMENT)
                .equalsIgnoreCase("stage");
        Log.d(TAG, "MsgSDK is using stage environment: " + isStage);

        if (channelType == MessagingChannel.ANY) {
            channelType = RTPushService.autoDetectChannel(context);
        }

        // ANY has already been replaced by a concrete channel above, so this default only matters
        // for a channel the switch does not list.
        MessagingServer server = MessagingServer.GCM_Product;
        switch (channelType) {
        case GCM:
            server = isStage ? MessagingServer.GCM_Stage:MessagingServer.GCM_Product;
            break;
        case ADM:
            server = MessagingServer.ADM;
            break;
        case TCP:
            server = isStage ? MessagingServer.Stage:MessagingServer.Product;
            break;
        default:
            break;

        }

        return server;
    }

    /**
     * Internal use.
     */
    private static RTPushConfig readGCMConfig(Context context, MessagingServer server) {
        RTPushConfig cfg = null;

        Log.d(TAG, "Reading GCM config from config file...");
        String senderId = context.getString(R.string.GCM_SENDER_ID);
        // Without a sender id, null is returned instead of a config.
        if (Util.isEmpty(senderId)) {
            Log.w(TAG, "GCM sender ID is not found in the config");
        } else {
            Log.d(TAG, "Sender id is: " + senderId);
            String sLogLevel = context.getString(R.string.MESSAGING_SDK_LOG_LEVEL);
            // LogLevel.valueOf throws IllegalArgumentException if the resource string is not
            // exactly a LogLevel constant name, including on case differences.
            LogLevel logLevel = LogLevel.valueOf(sLogLevel);
            boolean saveLog = context.getResources().getBoolean(R.bool.SAVE_MESSAGING_SDK_LOG);
            boolean analyticsEnabled = context.getResources().getBoolean(R.bool.MESSAGING_SDK_ANALYTICS);
            cfg = new RTPushConfig(server, senderId, logLevel, saveLog, analyticsEnabled);
        }

        return cfg;
    }

    /**
     * Internal use.
     */
    private static RTPushConfig readBaseConfig(Context context, MessagingServer server) {
        RTPushConfig cfg = null;

        Log.d(TAG, "Reading TCP config from config file...");

        String sLogLevel = context.getString(R.string.MESSAGING_SDK_LOG_LEVEL);
        LogLevel logLevel = LogLevel.valueOf(sLogLevel);
        boolean saveLog = context.getResources().getBoolean(R.bool.SAVE_MESSAGING_SDK_LOG);
        boolean analyticsEnabled = context.getResources().getBoolean(R.bool.MESSAGING_SDK_ANALYTICS);
        // This variant has no sender id; it is used for both ADM and TCP.
        cfg = new RTPushConfig(server, logLevel, saveLog, analyticsEnabled);

        return cfg;
    }

    /**
     * Internal use.
     */
    static synchronized IAgentListener getAgentListener(MessagingServer server) {
        IAgentListener base = null;

        switch (server) {
        case GCM_Integration:
        case GCM_Stage:
        case GCM_Product:
            base = sGCMPush;
            break;
        case ADM:
            base = sADMPush;
            break;
        default:
            base = sTCPPush;
            break;
        }

        return base;
    }

    /**
     * Internal use.
     */
    static synchronized RTIPush getRTIPush(MessagingServer server) {
        PushImplBase push = null;

        switch (server) {
        case GCM_Integration:
        case GCM_Stage:
        case GCM_Product:
            push = sGCMPush;
            break;
        case ADM:
            push = sADMPush;
            break;
        default:
            push = sTCPPush;
            break;
        }

        return push;
    }
}
