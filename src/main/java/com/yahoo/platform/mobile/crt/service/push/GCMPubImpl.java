/*
 * Turns a GCM message bundle into JSON for the shared publisher logic. getJsonPayload nests each
 * string value as a JSON object, a JSON array or a plain string under its own key.
 * getNotificationInfo then adds the MSGSDK_META message id, topic and Yid keys to that same
 * object.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.os.Bundle;

import com.yahoo.platform.mobile.push.Log;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMPubImpl extends PubImplBase {

   GCMPubImpl( Context context ) {
      super( context );
   }

   @Override
   String getNotificationMsg( Bundle bundle ) {
      return null;
   }

   /**
    * Returns null rather than throwing when the text is null or not a JSON object, letting the
    * caller fall back to other forms.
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

   private static JSONArray tryJSONArray( String str ) {
      JSONArray json = null;

      if ( str != null ) {
         try {
            json = new JSONArray( str );
         }
         catch ( JSONException jsone ) {
            //do nothing now
         }
      }

      return json;
   }

   @Override
   JSONObject getNotificationInfo( JSONObject jsonPayload ) {
      try {
         // Adds to the same object it returns; a JSONException stops at the failing key, leaving
         // any earlier metadata keys in place.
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
    * converts every string value in the bundle into a JSON object,
    * a JSON array or a plain string, keyed by its bundle key
    */
   JSONObject getJsonPayload( Bundle onEventBundle ) {
      JSONObject topObject = new JSONObject();
      Set<String> sets = onEventBundle.keySet();
      for ( String key : sets ) {
         try {
            // Non-string bundle values are skipped and do not appear in the result.
            if ( onEventBundle.get( key ) instanceof String ) {
               String pair = onEventBundle.getString( key );
               // Object is tried before array: {"a":1} becomes a nested object, [1,2] an array,
               // and hello or 123 stays a string since neither parser accepts it.
               JSONObject jsonObject = tryJSONObject( pair );
               if ( jsonObject != null ) {
                  topObject.put( key, jsonObject );
               } else {
                  //not an object: try an array, otherwise keep the plain string
                  JSONArray jsonArray = tryJSONArray( pair );
                  if ( jsonArray != null ) {
                     topObject.put( key, jsonArray );
                  } else {
                     topObject.put( key, pair );
                  }
               }
            }
         } catch ( JSONException e ) {
            // A failure on one key is logged and the loop moves on to the next key.
            if ( Log.sLevel <= 3 ) {
               Log.d( "GCMPubImpl", "getNotificationInfo(), JSONException " + e.getMessage() );
            }
         }
      }
      return topObject;
   }

}
