package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;

import com.amazon.device.messaging.ADM;

class ADMSubImpl extends SubImplBase {

   /**
    * constructor for ADM sub impl
    */
   ADMSubImpl( Context context, RTPushConfig pushConfig ) {
      // Starts with the token saved from an earlier run, or null if none was stored.
      super( context, pushConfig.server, PushImplBase.ADM_CHANNEL_TYPE );
      mAppToken = mSdkSharedPreferences.getChannelId( PushImplBase.ADM_CHANNEL_TYPE );
   }

   @Override
   protected void getAppToken() {
      //call super first
      super.getAppToken();
      ADM adm = new ADM( mContext );
      // On devices without ADM support no token is requested and onGetAppToken is never called
      // from here.
      if ( adm.isSupported() ) {
         //get token from ADM
         String storedTokenID = adm.getRegistrationId();
         if ( storedTokenID == null ) {
            // no registration id yet, register with ADM
            adm.startRegister();
         } else {
            // reuse the existing registration id
            Bundle bundle = new Bundle();
            bundle.putString( "registrationID", storedTokenID );
            onGetAppToken( bundle );
         }
      }
   }

   @Override
   protected void onGetAppToken( Bundle onEventBundle ) {
      //save to memory if valid
      mAppToken = onEventBundle.getString( "registrationID" );
      // A null token (failed registration) does not overwrite the saved one, although the
      // in-memory token becomes null.
      if ( mAppToken != null ) {
         mSdkSharedPreferences.setChannelId( mAppToken, PushImplBase.ADM_CHANNEL_TYPE );
      }

      super.onGetAppToken( onEventBundle );
   }
}
