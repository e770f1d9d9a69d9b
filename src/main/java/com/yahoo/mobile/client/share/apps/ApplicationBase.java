package com.yahoo.mobile.client.share.apps;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Bundle;

import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The base class intended for use in applications as a starting point for
 * application lifecycle. On creation it loads configuration values declared
 * through the manifest meta-data.
 * <p/>
 * <!----------------------------------------------------------------------------------------->
 * <h3>Bootstrap Mechanism</h3>
 * The Bootstrap Mechanism allows libs and apps to configure themselves via an xml file.
 * <br>A lib declares its config with a meta-data key starting with "ylibconfig_":
 * <br>
 * <meta-data android:name="ylibconfig_yapi"  android:resource="@xml/yapi_config" />
 * <br>The app declares its config with the "yappconfig" key; app values override lib values:
 * <br>
 * <meta-data android:name="yappconfig" android:resource="@xml/config" />
 * <p/>
 * <!----------------------------------------------------------------------------------------->
 * <h3>How to add parameters to the bootstrap xml?</h3>
 * It looks like this:
 * <br>
 * ---
 * <br>
 * &lt;?xml version="1.0" encoding="utf-8"?&gt;
 * <br>
 * &lt;Configs xmlns:android="http://schemas.android.com/apk/res/com.yahoo.mobile.client.android.videoplayer">
 * &lt;Config type="String"  id="sample_string_id" value="this" /&gt;
 * &lt;Config type="byte"    id="sample_byte_id" value="12" /&gt;
 * &lt;Config type="int"     id="sample_int_id" value="12" /&gt;
 * &lt;Config type="short"   id="sample_short_id" value="12" /&gt;
 * &lt;Config type="long"    id="sample_long_id" value="12" /&gt;
 * &lt;Config type="float"   id="sample_float_id" value="12.12" /&gt;
 * &lt;Config type="double"  id="sample_double_id" value="12.12" /&gt;
 * &lt;Config type="boolean" id="sample_boolean_id" value="true" /&gt;
 * &lt;/Configs&gt;
 * <br>
 * ---
 * <br>
 * Type names and attribute names are matched ignoring case.
 * <br>
 * All three attributes (type, id, value) are required; entries missing any of them are skipped.
 */
@Deprecated
public class ApplicationBase extends Application {
    /**
     * Set by the constructor and never read in this class; it holds the most recently constructed
     * instance.
     */
    @Deprecated
    private static ApplicationBase _instance = null;

    /** For keeping the app's config */
    final static Map<String, Object> sApplicationConfig = new HashMap<String, Object>();

    /**
     * Extra config entries, merged into the app config after the
     * manifest configs have been loaded.
     */
    protected static Map<String, Object> lConfigCopy = null;

    /** User agent provider */
    private DefaultUserAgentProvider mUserAgentProvider;

    /** Configuration tag */
    private final String configurationTAG = "ApplicationBase - Configuration" ;

//-------------------------------------------------------------
// public interface
//-------------------------------------------------------------

    /**
     * Create this app
     */
    @Deprecated
    public ApplicationBase() {
        // The instance is recorded in the constructor, so it exists before onCreate runs.
        super();
        _instance = this;
    }

    /**
     * get the user agent
     * @param forUAPhone - ignored
     * @return the user agent
     */
    @Deprecated
    public String getUserAgent(boolean forUAPhone) {
        // The flag has no effect; both overloads return the same cached string.
        return getUserAgent();
    }

    /**
     * get the user agent
     * Format = YMobile/1.0 (apps/2.0; android/2.1-update1; generic; HTC Hero; HTC; HTC Hero; 242.671; 480x320;)
     * @return the user agent
     */
    @Deprecated
    public String getUserAgent() {
        // The provider is built once, on first use, and reused for the life of the app.
        if (mUserAgentProvider == null) { //lazy
            mUserAgentProvider = new DefaultUserAgentProvider(this);
        }
        return mUserAgentProvider.getUserAgent();
    }

//-------------------------------------------------------------
// Override Android methods
//-------------------------------------------------------------

    /**
     * override - created
     */
    @Deprecated
    @Override
    public void onCreate() {
        super.onCreate();
        // Configs are loaded before the user agent is built, so anything created later in onCreate
        // sees the populated map.
        loadVariantConfigurations();

        //init ua now
        getUserAgent(false);

        // This task is constructed but never executed, so doInBackground never runs.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Log.v("ApplicationBase", "Init AsyncTask");
                return null;
            }
        };
    }

//-------------------------------------------------------------
// internal data deconstructs
//-------------------------------------------------------------

    /**
     * helper for onCreate()
     */
    @Deprecated
    private void loadVariantConfigurations() {
        //open the manifest and read the sApplicationConfig for chaining
        ApplicationInfo appinfo = null;
        try {
            // On NameNotFoundException appinfo stays null and no config is loaded at all,
            // including lConfigCopy.
            appinfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException nnfex) {
            Log.e(configurationTAG, "Can not find the meta data from the manifest for the ApplicationBase configuration", nnfex);
        }

        //walk the config list, read in the params
        if (appinfo != null && appinfo.metaData != null) {

            Bundle config = appinfo.metaData;

            // cycle through the lib configs
            for (String key : config.keySet()) {
                // Lib configs are visited in Bundle key order, which is unspecified; when two libs
                // set the same id, the one parsed last wins.
                if (key.startsWith("ylibconfig_")) {
                    parseAndPopulateConfig(config, key);
                }
            }

            // app overrides lib configs
            if (config.containsKey("yappconfig")) {
                // Parsed after every lib config, so an app entry with the same id replaces the lib
                // value.
                parseAndPopulateConfig(config, "yappconfig");
            }

            // load it up
            if (lConfigCopy != null && !lConfigCopy.isEmpty()) {
                // Merged last, so these entries override both lib and app values. They are skipped
                // when the manifest has no meta-data.
                sApplicationConfig.putAll(lConfigCopy);
            }
        }
    }

    /**
     * helper for loadVariantConfigurations, parse out the resource
     *
     * @param configBundle Existing Bundle (per-project config) to use
     * @param key Configuration key value
     */
    @Deprecated
    private void parseAndPopulateConfig(Bundle configBundle, String key) {
        try {
            Resources resources = getResources();

            if (resources != null) {
                XmlResourceParser parser = null;
                // getInt returns 0 when the key is missing or is not an int, and getXml then fails
                // with a Resources.NotFoundException. That exception is not caught here, so it
                // propagates out of onCreate.
                parser = resources.getXml(configBundle.getInt(key));

                if (parser != null) {
                    String key_id = null;
                    String key_type = null;
                    String key_value = null;

                    // The first event is read before the loop, so the loop body always sees a
                    // current event.
                    int eventType = parser.next();
                    // A do-while runs the body once before checking for END_DOCUMENT. An empty
                    // document would therefore call next() past its end.
                    do {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                // get the 'Config' entry data
                                if (name.equalsIgnoreCase("Config")) {
                                    // set our vars to nulls, then fill new values if they are there
                                    key_id = null;
                                    // The values are cleared on every Config start tag, so
                                    // attributes never carry over from the previous entry.
                                    key_type = null;
                                    key_value = null;

                                    // should contain 3 (type, id, value)
                                    for (int x = 0; x < parser.getAttributeCount(); x++) {
                                        // Attribute names are matched ignoring case; a repeated
                                        // attribute keeps its last value.
                                        if ("type".equalsIgnoreCase(parser.getAttributeName(x))) {
                                            key_type = parser.getAttributeValue(x);
                                        } else if ("id".equalsIgnoreCase(parser.getAttributeName(x))) {
                                            key_id = parser.getAttributeValue(x);
                                        } else if ("value".equalsIgnoreCase(parser.getAttributeName(x))) {
                                            key_value = parser.getAttributeValue(x);
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                // if there is a pairing, set it
                                if (parser.getName().equalsIgnoreCase("Config")) {
                                    // The value is stored on the closing tag, only when all three
                                    // attributes were seen. An unknown type name stores nothing.
                                    if (key_type != null && key_id != null && key_value != null) {
                                        if ("boolean".equalsIgnoreCase(key_type)) {
                                            // parseBoolean never throws; anything other than
                                            // "true" (in any case) becomes false.
                                            sApplicationConfig.put(key_id, Boolean.parseBoolean(key_value));
                                        } else if ("byte".equalsIgnoreCase(key_type)) {
                                            // The numeric parsers throw NumberFormatException on
                                            // bad or out-of-range text, for example byte "300".
                                            // That exception is not caught here and aborts
                                            // startup.
                                            sApplicationConfig.put(key_id, Byte.parseByte(key_value));
                                        } else if ("short".equalsIgnoreCase(key_type)) {
                                            sApplicationConfig.put(key_id, Short.parseShort(key_value));
                                        } else if ("int".equalsIgnoreCase(key_type)) {
                                            sApplicationConfig.put(key_id, Integer.parseInt(key_value));
                                        } else if ("long".equalsIgnoreCase(key_type)) {
                                            sApplicationConfig.put(key_id, Long.parseLong(key_value));
                                        } else if ("float".equalsIgnoreCase(key_type)) {
                                            sApplicationConfig.put(key_id, Float.parseFloat(key_value));
                                        } else if ("double".equalsIgnoreCase(key_type)) {
                                            sApplicationConfig.put(key_id, Double.parseDouble(key_value));
                                        } else if ("char".equalsIgnoreCase(key_type)) {
                                            // Only the first character is kept. An empty value
                                            // becomes the zero char.
                                            sApplicationConfig.put(key_id, new Character(((key_value != null && key_value.length() > 0) ? key_value.charAt(0) : 0x00)));
                                        } else if ("String".equalsIgnoreCase(key_type)) {
                                            sApplicationConfig.put(key_id, key_value);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    } while (eventType != XmlPullParser.END_DOCUMENT);
                }
            } else {
                // This guards the error log with the logger's level value.
                if(Log.sLogLevel <= 6)
                    Log.e("ApplicationBase", "Resouces null. Cannot load app config from config.xml files!");
            }
        } catch (XmlPullParserException p) {
            // A parse error drops the rest of this resource, but entries stored before the error
            // stay in the map.
            Log.e(configurationTAG, "Can not parse the configuration resource with the key " + key, p);
        } catch (IOException i) {
            Log.e(configurationTAG, "Can not read the configuration resource with the key " + key, i);
        }
    }

}
