package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;

import com.yahoo.platform.mobile.push.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publisher for ADM pushes: the notification content comes from the JSON string stored under the
 * "payload" bundle key.
 */
public class ADMPubImpl extends PubImplBase {

   ADMPubImpl( Context context ) {
      super( context );
   }

   @Override
   String getNotificationMsg( Bundle bundle ) {
      return null;
   }

   /**
    * Returns null for a null string or a string that is not a JSON object, so callers need only
    * one null check.
    */
   private static JSONObject tryJSONObject( String str ) {
      JSONObject json = null;

      if ( str != null ) {
         try {
            json = new JSONObject( str );
         }
         catch ( JSONException jsone ) {
            //do nothing now
         }
      }

      return json;
   }

   @Override
   JSONObject getNotificationInfo( JSONObject jsonPayload ) {
      // A JSONException here is swallowed, so the payload may be returned with only some of the
      // meta keys added.
      try {
         jsonPayload.put( "MSGSDK_META_MID", getMessageID( jsonPayload ) );
         jsonPayload.put( "MSGSDK_META_TOPIC", getTopic( jsonPayload ) );
         jsonPayload.put( "MSGSDK_META_YID", getYid( jsonPayload ) );
      }
      catch ( JSONException e ) {
         //do nothing now
      }

      return jsonPayload;
   }

   @Override
   /**
    * all default fields in bundle we don't care about,
    * only need to find out and parse the content of "payload" key
    */
   JSONObject getJsonPayload( Bundle onEventBundle ) {
      // Dumps every bundle entry only at verbose log levels (2 or lower), since this is
      // per-notification work.
      if ( Log.sLevel <= 2 ) {
         for ( String key : onEventBundle.keySet() ) {
            Log.v( "ADMPubImpl", key + " = " + onEventBundle.get( key ) );
         }
      }

      String payload = onEventBundle.getString( "payload" );
      // Empty when "payload" is absent or not valid JSON, as for the other channels.
      JSONObject jsonObject = tryJSONObject( payload );

      return jsonObject != null ? jsonObject : new JSONObject();
   }

}
