/*
 * Refreshes device attributes when the system reports a locale or time zone change. onReceive
 * builds only the changed attributes through AttributeUtil and pushes them to the Product and
 * GCM_Product push agents.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class AttributeReceiver extends BroadcastReceiver {
   /**
    * receive locale and timezone changes from system
    */
   @Override
   public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      // Any other action, and a null action, is ignored.
      if ( action != null ) {
         if ( action.equals( Intent.ACTION_LOCALE_CHANGED ) ) {
            setAttribute( AttributeUtil.getLanguageAndRegionAttributesMap() );
         } else if ( action.equals( Intent.ACTION_TIMEZONE_CHANGED ) ) {
            setAttribute( AttributeUtil.getTimezoneAttributeMap() );
         }
      }
   }

   private static void setAttribute( Map<String, String> attributesMap ) {
      RTIPush tcpPushAgent = RTPushService.getRTIPush( RTPushConfig.MessagingServer.Product );
      // An agent that RTPushService returns as null is skipped; a non-null one is cast to
      // PushImplBase to reach setPreDefinedAttributes.
      if ( tcpPushAgent != null ) {
         ( (PushImplBase) tcpPushAgent ).setPreDefinedAttributes( attributesMap );
      }

      RTIPush gcmPushAgent = RTPushService.getRTIPush( RTPushConfig.MessagingServer.GCM_Product );
      if ( gcmPushAgent != null ) {
         ( (PushImplBase) gcmPushAgent ).setPreDefinedAttributes( attributesMap );
      }
   }

}
