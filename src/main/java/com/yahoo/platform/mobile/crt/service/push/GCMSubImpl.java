/*
 * Obtains a GCM registration token, keeps it in memory and in SdkSharedPreferences under the GCM
 * channel type, hands it to the base class, and announces each result through a local broadcast. A
 * token stored earlier is broadcast as soon as the object is built. getAppToken runs the base step
 * first, then registers with the sender id and routes success and each caught failure through
 * onGetAppToken.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.yahoo.platform.mobile.push.Log;

import java.io.IOException;

class GCMSubImpl extends SubImplBase {

   private final String SENDER_ID;

   /**
    * constructor for GCM sub impl
    */
   GCMSubImpl( Context context, RTPushConfig pushConfig ) {
      super( context, pushConfig.server, PushImplBase.GCM_CHANNEL_TYPE );
      SENDER_ID = pushConfig.senderID;
      // A previously saved token is restored here so listeners see it before any new registration.
      mAppToken = mSdkSharedPreferences.getChannelId( PushImplBase.GCM_CHANNEL_TYPE );
      if ( mAppToken != null ) {
         //broadcast for API
         sendLocalBroadcastForGCMRegistration( mAppToken );
      }
   }

   @Override
   protected void getAppToken() {
      super.getAppToken();

      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( mContext );
      String token = null;
      String errorMessage = null;
      try {
         // register is a blocking network call; on failure the token stays null and the exception
         // message becomes the error text.
         token = gcm.register( SENDER_ID );
      } catch ( IOException e ) {
         if ( Log.sLevel <= 5 ) {
            Log.w( "GCMSubImpl", "IOException, failed to get GCM regID:" + e );
         }
         errorMessage = e.getMessage();
      } catch ( SecurityException e ) {
         if ( Log.sLevel <= 5 ) {
            Log.w( "GCMSubImpl", "SecurityException, failed to get GCM regID:" + e );
         }
         errorMessage = e.getMessage();
      } catch ( NullPointerException e ) {
         if ( Log.sLevel <= 5 ) {
            Log.w( "GCMSubImpl", "NullPointerException, failed to get GCM regID:" + e );
         }
         errorMessage = e.getMessage();
      }

      if ( Log.sLevel <= 4 ) {
         Log.i( "GCMSubImpl", "GCM registration ID: " + token );
      }

      // The bundle carries the token or null and the error or null; both keys match what
      // onGetAppToken and the broadcast read.
      Bundle bundle = new Bundle();
      bundle.putString( "registrationID", token );
      bundle.putString( "registrationErrorMessage", errorMessage );

      onGetAppToken( bundle );
   }

   @Override
   protected void onGetAppToken( Bundle onEventBundle ) {
      //save to memory if valid
      mAppToken = onEventBundle.getString( "registrationID" );
      // mAppToken is overwritten even with null, but only a non-null token is persisted, so a
      // failed attempt leaves the stored value untouched.
      if ( mAppToken != null ) {
         mSdkSharedPreferences.setChannelId( mAppToken, PushImplBase.GCM_CHANNEL_TYPE );
      }

      super.onGetAppToken( onEventBundle );

      //broadcast for API
      sendLocalBroadcastForGCMRegistration( onEventBundle );
   }

   private void sendLocalBroadcastForGCMRegistration( String validRegistrationId ) {
      Bundle bundle = new Bundle();
      bundle.putString( "registrationID", validRegistrationId );
      sendLocalBroadcastForGCMRegistration( bundle );
   }

   private void sendLocalBroadcastForGCMRegistration( Bundle onEventBundle ) {
      Intent gcmRegistrationIntent = new Intent( "com.yahoo.platform.mobile.messaging.GCM_REGISTRATION_RESULT" );
      // The id takes precedence: the error message is attached only when there is no id, and with
      // neither the intent goes out with no extra.
      if ( onEventBundle.getString( "registrationID" ) != null ) {
         gcmRegistrationIntent.putExtra( "gcm_registration_id",
                                         onEventBundle.getString( "registrationID" ) );
      } else if ( onEventBundle.getString( "registrationErrorMessage" ) != null ) {
         gcmRegistrationIntent.putExtra( "gcm_registration_error_message",
                                         onEventBundle.getString( "registrationErrorMessage" ) );
      }
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance( mContext );
      localBroadcastManager.sendBroadcast( gcmRegistrationIntent );
   }

}
