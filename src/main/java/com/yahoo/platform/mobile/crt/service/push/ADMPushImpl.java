/*
 * Delivers Amazon Device Messaging events to the application while filtering out repeats. onEvent
 * checks the dedup id carried in each event bundle against a persisted list of recent ids, records
 * new ones, and hands the bundle to the publisher implementation on a task run through
 * asyncExecute. The constructor must create the publisher and subscriber before
 * subscribeDefaultTopicAndSetPreDefinedAttributes runs. Registration results come back through
 * handleRegistrationEvent to the subscriber.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.messaging.ywa.MessagingYWA;
import com.yahoo.platform.mobile.push.Log;

import java.util.LinkedList;

public class ADMPushImpl extends PushImplBase implements IAgentListener {

   /**
    * Recent dedup ids, oldest first, loaded from SdkSharedPreferences at construction and written
    * back whenever onEvent appends one.
    */
   private final LinkedList<String> notificationIdList;

   ADMPushImpl( Context context, RTPushConfig pushConfig ) {
      super( context, pushConfig );
      mPubImpl = new ADMPubImpl( context );
      mSubImpl = new ADMSubImpl( context, pushConfig );
      SdkSharedPreferences mPref = SdkSharedPreferences.getInstance( context );
      notificationIdList = mPref.getNotificationIdList();
      subscribeDefaultTopicAndSetPreDefinedAttributes();
   }

   /**
    * Receives notifications from ADM.
    */
   @Override
   public void onEvent( String eventName, Bundle onEventBundle ) {
      String messageID = onEventBundle.getString( "ONEPUSH_MSG_SDK_ADM_DEDUP_ID" );

      // An event without a dedup id is never treated as a duplicate and is always delivered.
      if ( ( messageID != null ) && notificationIdList.contains( messageID ) ) {
         if ( Log.sLevel <= 5 ) {
            Log.w( "ADMPushImpl", "duplicated notification ID #" + messageID );
         }
         MessagingYWA.logDuplicateNotificationEvent( messageID );
      } else {
         if ( ( messageID != null ) ) {
            if ( Log.sLevel <= 3 ) {
               Log.d( "ADMPushImpl", "normal notification ID #" + messageID );
            }
            // keep only the 10 most recent ids for de-duplication
            if ( notificationIdList.size() == 10 ) {
               // Evicting the oldest id before appending keeps a full list at 10; for example, ids
               // a to j plus k becomes b to k.
               notificationIdList.removeFirst();
            }
            notificationIdList.addLast( messageID );
            SdkSharedPreferences mPref = SdkSharedPreferences.getInstance( mContext );
            mPref.setNotificationList( notificationIdList );
            if ( Log.sLevel <= 3 ) {
               Log.d( "ADMPushImpl", "ID cache size is "
                                     + notificationIdList.size()
                                     + ", and ids are "
                                     + notificationIdList );
            }
         }
         invokeApplicationCallbacks( onEventBundle );
      }
   }

   private void invokeApplicationCallbacks( final Bundle onEventBundle ) {
      // The wake lock id is captured into the task so onNotification receives it along with the
      // bundle.
      final int wakeLockId = WakeLockHelper.acquireWakeLockIfHavePermission( mContext,
                                                                            ADMPushImpl.class.getSimpleName() );

      asyncExecute( new RTTask( this ) {

         @Override
         public void run() {
            mPubImpl.onNotification( onEventBundle , wakeLockId );
         }
      } );

   }

   protected void handleRegistrationEvent( final String registrationId, final String errorMsg ) {
      asyncExecute( new RTTask( this ) {

         @Override
         public void run() {
            Bundle bundle = new Bundle();
            // Uses the same keys that ADMSubImpl.onGetAppToken reads, so a null registrationId
            // clears its in-memory token without persisting anything.
            bundle.putString( "registrationID", registrationId );
            bundle.putString( "registrationErrorMessage", errorMsg );
            mSubImpl.onGetAppToken( bundle );
         }
      } );
   }
}
