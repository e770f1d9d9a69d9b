package com.yahoo.platform.mobile.crt.service.push;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.yahoo.platform.mobile.push.Log;

/**
 * <pre>
 *  This class receives the message from the ADMMessageReceiver.
 *  This should extend from ADMMessageHandleBase and the constructor should
 *  call super() with the name of the class implementing it.
 *  We are grouping the ADM under MessagingChannel.
 * </pre>
 */
public class MessagingSDKADMHandler extends ADMMessageHandlerBase {
    /**
    *  Constructor.
    */
   public MessagingSDKADMHandler() {
       // Passes this class's own name to the base, which ADM requires of every handler; the second
       // constructor lets a subclass pass its own name instead.
       super(MessagingSDKADMHandler.class.getName());
   }

   /**
    *  Constructor.
    */
   public MessagingSDKADMHandler(String className) {
       super(className);
   }

   @Override
    protected void onMessage(Intent intent) {
        if (Log.sLevel <= 4) {
            Log.i("MessagingSDKADMHandler", "onMessage. Message received");
        }

        // Messages reach the SDK only through the listener registered for the ADM server; with
        // none registered the message is logged and dropped, not queued.
        IAgentListener listener = RTPushService.getAgentListener(RTPushConfig.MessagingServer.ADM);
        if (listener != null) {
            listener.onEvent(intent.getAction(), intent.getExtras());
        } else {
            Log.e("MessagingSDKADMHandler", "Received adm message without subscribing. Ignoring message");
        }
    }
    
    @Override
    protected void onRegistrationError(String error) {
        Log.e("MessagingSDKADMHandler", "MessagingSDKADMHandler:onRegistrationError " + error);
        // Both registration outcomes go to the ADM channel's handleRegistrationEvent, a failure as
        // a null id with the error and a success as the id with a null error.
        ADMPushImpl channel = (ADMPushImpl)RTPushService.getInstance(this.getApplicationContext(), RTPushConfig.MessagingChannel.ADM);
        channel.handleRegistrationEvent(null, error);
        
    }

    @Override
    protected void onRegistered(String registrationId) {
        if (Log.sLevel <= 4) {
            Log.i("MessagingSDKADMHandler", "MessagingSDKADMHandler:onRegistered");
        }
        ADMPushImpl channel = (ADMPushImpl)RTPushService.getInstance(this.getApplicationContext(), RTPushConfig.MessagingChannel.ADM);
        channel.handleRegistrationEvent(registrationId, null);
    }
    
    @Override
    protected void onUnregistered(String registrationId) {
        if (Log.sLevel <= 4) {
            Log.i("MessagingSDKADMHandler", "MessagingSDKADMHandler:onUnregistered");
        }
    }


    /**
     * <pre>
     *  When using the ADM, you must add your service to the
     *  AndroidManifest.xml. This service will extend from the
     *  com.amazon.device.messaging.ADMMessageReceiver class.
     *  This class should define a Constructor which calls
     *  super with the 'Class' of the class that extends from 'ADMMessageHandlerBase'
     *  i.e. This class extends from the 'ADMMessageReceiver' Class
     *  This is the handler that will receive the intents. We will have the constructor
     *  call super with the 'Class' of its parent i.e. MessagingSDKADMHandler which
     *  in turn extends from 'ADMMessageHandlerBase'.
     * </pre>
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {
        /**
         * Constructor.
         */
        public MessageAlertReceiver() {
            // Names the handler class this receiver forwards ADM intents to, so the two classes
            // must stay paired in the manifest.
            super(MessagingSDKADMHandler.class);
        }
    }
}
