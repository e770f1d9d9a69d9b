/*
 * Builds the predefined device attributes sent with push registration and checks
 * application-supplied attributes against the rules. getPreDefinedAttributesMap gathers OS,
 * locale, time zone, app, device, carrier, bucket and cookie values. On first use it also stores
 * first launch time, last launch time and bucket in SdkSharedPreferences. The smaller language,
 * region and time zone maps serve AttributeReceiver when system settings change. The trim methods
 * strip reserved predefined keys from application input, and the validation methods check key and
 * value length, reserved names and allowed key characters.
 */
package com.yahoo.platform.mobile.crt.service.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.yahoo.mobile.client.android.snoopy.YIDCookie;
import com.yahoo.platform.mobile.messaging.ywa.MessagingYWA;
import com.yahoo.platform.mobile.push.Log;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AttributeUtil {
   /**
    * Keys reserved for predefined attributes; the trim methods remove any of these from
    * application-supplied attributes.
    */
   private static final String[] PREDEFINED_ATTRIBUTES_KEYS = new String[] { "OS", "OSVer", "language",
         "timezone", "appName", "appVer", "firstLaunch", "UID", "devType", "carrier", "manufacturer", "region",
         "bucket", "bCookie" };

   static Map<String, String> getPreDefinedAttributesMap( Context context ) {
      // Keys filled by helper methods can be missing: carrier and bCookie are added only when
      // their source values pass checks.
      Map<String, String> attributesMap = new HashMap<String, String>();
      attributesMap.put( "OS", "Android" );
      attributesMap.put( "OSVer", Build.VERSION.RELEASE );
      attributesMap.put( "language", Locale.getDefault().getLanguage() );
      attributesMap.put( "timezone", String.valueOf( getTimezoneOffset() ) );
      attributesMap.put( "appName", context.getPackageName() );
      attributesMap.put( "appVer", getApplicationVersion( context ) );
      AttributeUtil.putFirstLaunchTime( attributesMap, context );
      attributesMap.put( "UID", SubImplBase.getUniqueDeviceId( context ) );
      attributesMap.put( "devType", Build.MODEL );
      AttributeUtil.putCarrierName( attributesMap, context );
      attributesMap.put( "manufacturer", Build.MANUFACTURER );
      attributesMap.put( "region", Locale.getDefault().getCountry() );
      attributesMap.put( "bucket", String.valueOf( getBucket( context ) ) );
      AttributeUtil.putBcookie( attributesMap );

      return attributesMap;
   }

   private static int getTimezoneOffset() {
      TimeZone tz = TimeZone.getDefault();
      Date now = new Date();
      // Integer division truncates toward zero, so a +5:30 zone (19800000 ms) gives 5 and a -3:30
      // zone gives -3; the offset includes any daylight saving in effect now.
      int offsetFromUtc = tz.getOffset( now.getTime() ) / 3600000; // offset in whole hours
      return offsetFromUtc;
   }

   private static String getApplicationVersion( Context context ) {
      final PackageManager pm = context.getPackageManager();

      // Returned as is when the package lookup fails with either caught exception.
      String applicationVersion = "Unknown";
      try {
         PackageInfo pInfo = pm.getPackageInfo( context.getPackageName(), 0 );
         applicationVersion = pInfo.versionName;
      } catch ( PackageManager.NameNotFoundException e ) {

      } catch ( RuntimeException e ) {
         if ( Log.sLevel <= 5 ) {
            Log.w( "AttibuteUtil", "package manager unable to get applicationVersion " + e.getMessage() );
         }
      }
      return applicationVersion;
   }

   private static void putFirstLaunchTime( Map<String, String> attributesMap, Context context ) {
      long currentTimeMilliSeconds = System.currentTimeMillis();
      SdkSharedPreferences pref = SdkSharedPreferences.getInstance( context );
      // The first call stores the current time as the first launch; later calls report the stored
      // value, and every call updates the last launch time.
      if ( pref.hasFirstLaunchTime() ) {
         attributesMap.put( "firstLaunch",
                            String.valueOf( milliSecondsToSeconds( pref.getFirstLaunchTime() ) ) );
      } else {
         attributesMap.put( "firstLaunch", String.valueOf( milliSecondsToSeconds( currentTimeMilliSeconds ) ) );
         pref.setFirstLaunchTime( currentTimeMilliSeconds );
      }

      pref.setLastLaunchTime( currentTimeMilliSeconds );
   }

   private static void putCarrierName( Map<String, String> attributesMap, Context context ) {
      //puts something like: mcc310-mnc4
      Resources myResources = context.getResources();
      Configuration configuration = myResources.getConfiguration();
      int mcc = configuration.mcc;
      int mnc = configuration.mnc;
      // A zero mcc or mnc leaves the carrier key out entirely.
      if ( ( mcc != 0 ) && ( mnc != 0 ) ) {
         StringBuilder carrierName = new StringBuilder().append( "mcc" ).append( configuration.mcc );
         carrierName.append( "-" ).append( "mnc" ).append( configuration.mnc );
         attributesMap.put( "carrier", carrierName.toString() );
      }
   }

   private static int getBucket( Context context ) {
      SdkSharedPreferences pref = SdkSharedPreferences.getInstance( context );
      if ( pref.hasBucket() ) {
         return pref.getBucket();
      } else {
         final int MAX_BUCKET = 1000;
         // Math.random() is below 1, so the bucket falls in 0 to 999. It is chosen once, then
         // stored and passed to MessagingYWA, so later calls return the same value.
         int bucket = (int) ( Math.random() * MAX_BUCKET );
         pref.setBucket( bucket );
         MessagingYWA.setBucketParameter( bucket );
         return bucket;
      }
   }

   static Map<String, String> getLanguageAndRegionAttributesMap() {
      Map<String, String> attributesMap = new HashMap<String, String>();
      attributesMap.put( "language", Locale.getDefault().getLanguage() );
      attributesMap.put( "region", Locale.getDefault().getCountry() );
      return attributesMap;
   }

   static Map<String, String> getTimezoneAttributeMap() {
      Map<String, String> attributesMap = new HashMap<String, String>();
      attributesMap.put( "timezone", String.valueOf( getTimezoneOffset() ) );
      return attributesMap;
   }

   private static void putBcookie( Map<String, String> attributesMap ) {
      String curBcookieStr = YIDCookie.getCachedBcookie();
      if ( ( curBcookieStr != null ) && !"".equals( curBcookieStr ) ) {
         // Only the part before the first ampersand is kept, and only if it is exactly 13
         // characters; otherwise no bCookie entry is added.
         String bcookie = curBcookieStr.split( "&" )[0];

         if ( bcookie.length() == 13 ) {
            attributesMap.put( "bCookie", bcookie );
         }
      }
   }

   private static long milliSecondsToSeconds( long milliSeconds ) {
      return milliSeconds / 1000L;
   }

   /**
    * must be sure before calling this pre-defined keys are in attributesMap and can be removed
    */
   static void trimPreDefinedAttributesBeforeSet( Map<String, String> attributesMap ) {
      // Removing through the key set view also removes the matching entries from the map itself.
      trimPreDefinedAttributesBeforeUnset( attributesMap.keySet() );
   }

   /**
    * must be sure before calling this pre-defined keys are in keySet(or attribute keys)and can be removed
    */
   static void trimPreDefinedAttributesBeforeUnset( Set<String> attributesKeySet ) {
      for ( String attrKey : PREDEFINED_ATTRIBUTES_KEYS ) {
         if ( attributesKeySet.contains( attrKey ) ) {
            if ( Log.sLevel <= 5 ) {
               Log.w( "AttibuteUtil", attrKey
                                      + " is reserved for default attributes and "
                                      + "should not be used by application" );
            }
            // Removes from the caller's set, so that set must allow removal.
            attributesKeySet.remove( attrKey );
         }
      }
   }

   /**
    * false if any key and value in this Map is invalid
    */
   static boolean isValidAttributeKeyValue( Map<String, String> attributes ) {
      if ( !isValidAttributeKey( attributes.keySet() ) ) {
         return false;
      }

      Collection<String> values = attributes.values();
      for ( String value : values ) {
         // Every value must be 1 to 200 characters; the first bad one ends the check with false.
         if ( ( value.length() < 1 ) || ( value.length() > 200 ) ) {
            if ( Log.sLevel <= 5 ) {
               Log.w( "AttibuteUtil",
                      "Attribute value should be a non-empty or blank string with length 1-200" );
            }
            return false;
         }
      }

      return true;
   }

   /**
    * false if any key in this Set invalid
    */
   static boolean isValidAttributeKey( Set<String> keySet ) {
      // Returns false at the first key that fails any check, so later keys are not examined; an
      // empty set is valid.
      for ( String key : keySet ) {
         if ( ( key.length() < 1 ) || ( key.length() > 200 ) ) {
            if ( Log.sLevel <= 5 ) {
               Log.w( "AttibuteUtil",
                      "Attribute key should be a non-empty or blank string with length 1-200" );
            }
            return false;
         }

         // These three names are rejected as keys even though their characters would otherwise be
         // allowed.
         if ( key.equals( "channel_id" ) || key.equals( "channel_type" )
              || key.equals( "app_id" ) ) {
            if ( Log.sLevel <= 5 ) {
               Log.w( "AttibuteUtil", "key in attributes should not be reserved word " + key );
            }
            return false;
         }

         // Only letters, digits, hyphen, underscore and dot pass, so my.key_1 is accepted and my
         // key fails on the space, without a log line.
         for ( int i = 0; i < key.length(); i++ ) {
            char c = key.charAt( i );
            if ( ! ( Character.isLetterOrDigit( c ) || ( c == '-' )
                     || ( c == '_' ) || ( c == '.' ) ) ) {
               return false;
            }
         }
      }

      return true;
   }
}
