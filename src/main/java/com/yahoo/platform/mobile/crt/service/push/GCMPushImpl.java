/*
 * Delivers GCM events to the application without repeats. onEvent looks up the dedup id in each
 * bundle against a persisted list of recent ids and records unseen ids. It then passes the bundle,
 * with a wake lock id, to the publisher on a task run through asyncExecute. The constructor
 * creates the publisher and subscriber before subscribeDefaultTopicAndSetPreDefinedAttributes
 * runs.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.messaging.ywa.MessagingYWA;
import com.yahoo.platform.mobile.push.Log;

import java.util.LinkedList;

public class GCMPushImpl extends PushImplBase implements IAgentListener  {

   /**
    * Shared dedup history kept oldest first; it is read once from SdkSharedPreferences and saved
    * back after each new id.
    */
   private final LinkedList<String> notificationIdList;


   GCMPushImpl( Context context, RTPushConfig pushConfig ) {
      super( context, pushConfig );
      mPubImpl = new GCMPubImpl( context );
      mSubImpl = new GCMSubImpl( context, pushConfig );
      SdkSharedPreferences mPref = SdkSharedPreferences.getInstance( context );
      notificationIdList = mPref.getNotificationIdList();
      subscribeDefaultTopicAndSetPreDefinedAttributes();
   }

   /**
    * Receives notifications from GCM.
    */
   @Override
   public void onEvent( String eventName, Bundle onEventBundle ) {
      String messageID = onEventBundle.getString( "ONEPUSH_MSG_SDK_GCM_DEDUP_ID" );

      // Duplicates are only logged and reported to MessagingYWA; the application callback is not
      // invoked.
      if ( ( messageID != null ) && notificationIdList.contains( messageID ) ) {
         if ( Log.sLevel <= 5 ) {
            Log.w( "GCMPushImpl", "duplicated notification ID #" + messageID );
         }
         MessagingYWA.logDuplicateNotificationEvent( messageID );
      } else {
         if ( ( messageID != null ) ) {
            if ( Log.sLevel <= 3 ) {
               Log.d( "GCMPushImpl", "normal notification ID #" + messageID );
            }
            // keep only the 10 most recent ids for de-duplication
            if ( notificationIdList.size() == 10 ) {
               // With 10 ids stored, the oldest goes before the new one is added, so a list of 10
               // stays at 10.
               notificationIdList.removeFirst();
            }
            notificationIdList.addLast( messageID );
            SdkSharedPreferences mPref = SdkSharedPreferences.getInstance( mContext );
            mPref.setNotificationList( notificationIdList );
            if ( Log.sLevel <= 3 ) {
               Log.d( "GCMPushImpl", "ID cache size is "
                                     + notificationIdList.size()
                                     + ", and ids are "
                                     + notificationIdList );
            }
         }
         invokeApplicationCallbacks( onEventBundle );
      }
   }

   private void invokeApplicationCallbacks( final Bundle onEventBundle ) {
      // Acquired on the calling thread before the task is queued; the id travels with the bundle
      // to onNotification.
      final int wakeLockId = WakeLockHelper.acquireWakeLockIfHavePermission( mContext,
                                                                            GCMPushImpl.class.getSimpleName() );

      asyncExecute( new RTTask( this ) {

         @Override
         public void run() {
            mPubImpl.onNotification( onEventBundle , wakeLockId );
         }
      } );

   }
}
