package com.yahoo.uda.yi13n;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.yahoo.uda.yi13n.Event.EventType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YI13N is a collection and aggregation system.
 * 
 * It uses a SQLite backend for storing data, and sends it back off to a YQL
 * endpoint.
 * 
 * Once YI13N is initialized, it is a singleton. This class is called by the
 * user.
 */
public final class YI13N {
	private static YI13N _instance = null;
	protected Context appContext = null;
	private EventBuffer buffer = null;
	private Properties config = null;
    private YQLProxy yqlProxy = null;
    private boolean consoleLoggingEnabled = false;
    private ConcurrentHashMap<String, String> cookieJar = null;
    private long appSpaceid = 0L;
    private volatile long lastFlushTimeSeconds = 0L;
    private YI13NStatistics yi13nStats = null;
    private boolean prodFlagForLogInternal = false;
    private volatile boolean startCalled = false;
    protected volatile boolean dbCreatedSuccessfully = false;
    protected volatile boolean dbInitTried = false;
    private boolean debugMode = false;
    private volatile boolean useHTTPS = true;
    private SharedPreferences sharedPrefs = null;
    private ExecutorService mExecutor = null;
    long timeoutPeriod = 0L;

    public synchronized boolean isInitialized() {
        return startCalled;
    }

	/**
	 * Public enum to specify DevMode:
	 * 
	 * DEBUG
	 * PROD
	 * STAGING
	 * MANUAL:      User specified manually
	 */
	public enum DevMode {
		DEBUG, PROD, STAGING, MANUAL;
		@Override
		public String toString() {
			String text = "";
			switch (this) {
			case DEBUG:
				text = "debug";
				break;
			case PROD:
				text = "prod";
				break;
			case STAGING:
				text = "staging";
				break;
			case MANUAL:
				text = "manual";
				break;
			}
			return text;
		}
	}
	
	public enum LibLogSetting {
		OFF, ON;
		@Override
		public String toString() {
			String text = "";
			switch (this) {
			case OFF:
				text = "off";
				break;
			case ON:
				text = "on";
				break;
			}
			return text;
		}
	}
	
	public enum LifeCycleEventType {
		APP_START, APP_STOP, APP_BACKGROUND, APP_FOREGROUND, APP_ACTIVE, APP_INACTIVE;
		@Override
		public String toString() {
			String text = "";
			switch (this) {
			case APP_START:
				text = "app_start";
				break;
			case APP_STOP:
				text = "app_stop";
				break;
			case APP_BACKGROUND:
				text = "app_bg";
				break;
			case APP_FOREGROUND:
				text = "app_fg";
				break;
			case APP_ACTIVE:
				text = "app_act";
				break;
			case APP_INACTIVE:
				text = "app_inact";
				break;
			}
			return text;
		}
	}

	/** Defines the buffer type to be used. */
	public enum BufferType {
		SQLITE
	}

	public enum TelemetryEventType {
		TelemetryEventTypeTimeable(1),
		TelemetryEventTypeNetworkComm(2),
		TelemetryEventTypeParse(3),
		TelemetryEventTypeViewRender(4),
		TelemetryEventTypeImageDownload(5);
			
		protected final int val;
			
		private TelemetryEventType(int v) {
			val = v;
		}
			
		public int getVal() {
			return val;
		}
			
		/**
		 * Any value outside 1 to 5 maps to TelemetryEventTypeImageDownload rather than failing.
		 */
		public static TelemetryEventType typeForVal(int v) {
			TelemetryEventType type;
			switch(v) {
			case 1:
				type = TelemetryEventTypeTimeable;
				break;
			case 2:
				type = TelemetryEventTypeNetworkComm;
				break;
			case 3:
				type = TelemetryEventTypeParse;
				break;
			case 4:
				type = TelemetryEventTypeViewRender;
				break;
			case 5:
				type = TelemetryEventTypeImageDownload;
				break;
			default:
				type = TelemetryEventTypeImageDownload;
				break;
			}
			return type;
		}
	}

	public enum EventPriority {
		INTERNAL, ERROR, WARN, INFO, DEBUG, TRACE 
	};

	/**
	 * Whether HTTPS is used. It is on by default.
	 */
	public boolean getUseHTTPS() {
		return useHTTPS;
	}

	public boolean getDebugMode() {
		return debugMode;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused so that there is never more than one instance.
		throw new CloneNotSupportedException(); // Prevent cloning the singleton.
	}

	/** The constructor */
	private YI13N() {}

	/** Accessor for singleton. */
    public static synchronized YI13N getInstance() {
		// The instance is created lazily under the class lock, so concurrent first calls still get
		// one shared instance.
		if (_instance == null) {
			_instance = new YI13N();
		}

		return _instance;
	}

    @SuppressLint("NewApi")
    private boolean okToFlush() {
        boolean result = false;
        boolean logging = getConsoleLoggingEnabled();

        // if advertiser id is set, proceed with the flush;
        // if advertiser id is not set and this is the first check, set timeout
        //     to 5 seconds down the road and don't send;
        // otherwise check timeout value.
        //     if timeout has passed, send away the events anyhow
        //     if within timeout, don't send
        if (GooglePlayWrapper.getAdvertiserID().isEmpty()) {
            // The 5-second grace window is armed only once, because timeoutPeriod is never reset.
            // After the first window expires, every later flush proceeds even if the advertiser id
            // is still empty.
            if (timeoutPeriod == 0L) { // not set before
                timeoutPeriod = System.currentTimeMillis() + 5000L;
                if (logging) {
                    InternalLogger.log("POSTPONE FLUSH - first flush, set timeout " + timeoutPeriod);
                }
                return result;
            } else {
                if (System.currentTimeMillis() < timeoutPeriod) {
                    if (logging) {
                        InternalLogger.log("POSTPONE FLUSH - advertiser id not set, inside timeout");
                    }
                    return result;
                } else {
                    if (logging) {
                        
                        InternalLogger.log("PROCEED WITH FLUSH - exceeded timeout");
                    }
                }
            }
        } else {
            if (logging) {
                InternalLogger.log("PROCEED WITH FLUSH - advertiser id set");
            }
        }

        // The advertiser-id check only decides whether to wait. An actual send also needs an
        // active, connected network.
        result = hasConnectivity();
        return result;
    }

    public boolean getDebug() {
		return debugMode;
	}

	/**
	 * 
	 * @param key
	 * @return value of the property
	 */
    public String getConfigValue(String key) {
        // Requires start(), which is where config is assigned. Before that, config is null.
        return this.config.getProperty(key);
    }

    /**
     * 
     * @param key
     * @param defaultValue
     * @return Boolean corresponding to the value for the property
     */
	protected Boolean getConfigValueBoolean(String key, boolean defaultValue) {
        Boolean b;
        String val = this.config.getProperty(key);
        // Only "true" or "false" in any letter case are accepted. Anything else is logged and
        // replaced by the default, and null or empty also yields the default.
        if (val != null && !val.equals("")) {
            val = val.toLowerCase();
            if (val.equals("true") || val.equals("false")) {
                b = Boolean.valueOf(val);
            } else {
                Log.v("YI13N", "Bad config value for: " + key
                        + ".  Value passed was: " + val
                        + ".  Should be 'true' or 'false'.");
                b = defaultValue;
            }
        } else {
            b = defaultValue;
        }
        return b;
    }
    
    public boolean getConsoleLoggingEnabled() {
        return this.consoleLoggingEnabled;
    }
    
    private boolean logicalStateCheck(String method) {
        boolean result = false;
        if (startCalled == false) {
            String err = "YI13N Error: YI13N is not initialized, but " + method
                    + " called.  Was shutdown() called previously?  " +
                                  "This call to log* will not log data.";
            System.err.println(err);
        } else if (dbCreatedSuccessfully == false && dbInitTried == true){
            buffer.cleanup();
            String err = "YI13N Error: YI13N is not initialized successfully, but " +
                         method
                    + " called.  Was database created successfully? "
                    + "This call to log* will not log data.";
            
            System.err.println(err);
        } else {
            result = true;
        }
        
        return result;
    }

    protected long getLastFlushTime() {
        return lastFlushTimeSeconds;
    }

    /** 
     * Flush the SQLite db contents to the YQL pipeline. 
     * 
     */
    public synchronized void flush() {
        if (logicalStateCheck("flush") == false) {
            return;
        }
        if (okToFlush() == false) {
            return;
        }
        //check flush ongoing flag, return if another flush is ongoing
        boolean flag = YQLProxy.getFlushOngoingFlag();
        if (flag) {
            if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N WARNNING : Flush is triggered when another flush is ongoing ");
            }
            return;
        }
            
        //flush call from main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                YQLProxy.setFlushOngoingFlag(true);
                mExecutor.execute(new Runnable() {
                    public void run() {
                        realFlushWork();
                    }
                });
            } catch (RejectedExecutionException e) {
                if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                    InternalLogger.log("YI13N Error: Flush is rejected because of RejectedExecutionException "
                            + e.getMessage()); 
                }

                // On rejection the flag must be cleared here, because no worker will run to clear
                // it. Otherwise every later flush would return early at the ongoing-flag check.
                YQLProxy.setFlushOngoingFlag(false);
                return;
            }
        } else {
            realFlushWork();
        }
    } // end of flush method

    private void realFlushWork() {
        ArrayList<Integer> rowsToDel = new ArrayList<Integer>();
        JSONArray rows = new JSONArray();
        // The third argument is 1024 * 10 = 10240. It is passed to the buffer as the limit for
        // this batch; rows and rowsToDel are filled as outputs.
        buffer.prepareToFlush(rows, rowsToDel, 1024 * 10);

        if (rows.length() == 0) {
            YQLProxy.setFlushOngoingFlag(false);
        } else {
            yqlProxy.sendToYQL(rows, rowsToDel);
            // Stored in whole seconds, not milliseconds.
            lastFlushTimeSeconds = System.currentTimeMillis() / 1000L;
        }
    }

	/**********************************************************************************
	 **********************************************************************************
	 * Initialization for constants and object refs, should be called from within App *
	 **********************************************************************************
	 **********************************************************************************/

	/**
	 * Start YI13N
	 * The YI13N instance cannot have the start() method used on it once this method has been called successfully.
	 * This is a one-time per application call.
	 * 
	 * @param bufferType
	 * @param config
	 * @param context
	 * @return
	 * @throws InvalidConfigurationException 
	 */
	public synchronized boolean start(
			BufferType bufferType,
			Properties config,
			Context context) throws InvalidConfigurationException {
		
		if (startCalled) {
			throw new InvalidConfigurationException(
					"The YI13N instance already had the start() method " +
					"called on it."
					);
		}

		if (context == null) {
			throw new IllegalArgumentException("Context cannot be null!");
		}

		boolean result = false;
		
		if (config == null) {
			this.config = new Properties();
		} else {
			this.config = config;
		}
		
		this.appContext = context.getApplicationContext();
		this.cookieJar = new ConcurrentHashMap<String, String>();
		this.yi13nStats = new YI13NStatistics();

		consoleLoggingEnabled = getConfigValueBoolean("enable_console_logging",
                false);
		
		String spaceidStr = getConfigValue("appspid");
		if (spaceidStr == null || spaceidStr.length() <= 0) {
			throw new InvalidConfigurationException("Invalid spaceid passed in YI13N.APP_LEVEL_SPACEID " + spaceidStr);
		}
		
		this.appSpaceid = Long.parseLong(spaceidStr);

		String appname = getConfigValue("appname");
		if (appname == null || appname.length() <= 0) {
			throw new InvalidConfigurationException("Application name must be set (YI13N.APP_NAME)");
		}

		String app_spaceid = config.getProperty("appspid");
        if (!ULTUtils.isNumber(app_spaceid)) {
			throw new InvalidConfigurationException("YI13N requires a "
                    + "valid spaceid.  Set this using APP_LEVEL_SPACEID.");
		}

		// get the YQL Proxy at this point.
		yqlProxy = YQLProxy.getInstance();

		String devMode = getConfigValue("devmode");
		// Internal logging is on when devmode is absent, empty or exactly "prod". "staging",
		// "debug", "manual" or any other value turns it off.
		prodFlagForLogInternal = (devMode == null || devMode.equals("") ||
                devMode.equals(DevMode.PROD.toString()) ) ? true : false;
		// startCalled becomes true before the buffer type is checked. A start() that throws below
		// still blocks any further start() call.
		startCalled = true;        

		if (BufferType.SQLITE == bufferType) {
			buffer = new SQLiteEventBuffer();
		} else {
			throw new InvalidConfigurationException(
					"YI13N requires the buffer type to be set to be SQLITE");
		}

        // extract flush_max_evs from config, pass into SQLiteEventBuffer
        int maxRowsForFlush = ULTUtils.getIntFromProps("flush_max_evs",
                config, 100);
        SQLiteEventBuffer.setMaxRowsToSend(maxRowsForFlush);
        
        mExecutor = Executors.
                newSingleThreadExecutor(new YI13NNamedThreadFactory(
                "YI13NMainClass-"));
        
        // Startup work runs on the same single-thread executor that flush and logDirectEventCore
        // use. Tasks queued later therefore always run after buffer.startup() has finished.
        try {
            final Properties config_local = config;
	        mExecutor.execute(
	        		new Runnable() {
	        			
	        		    public void run() {
	                        final int max_rows = ULTUtils.getIntFromProps(
	                                "sqlite_max_evs", config_local, 2048);
	                        buffer.startup(max_rows);
	                        if (getConfigValueBoolean(
	                                "enable_default_exception_handler", false)) {
	                            Thread.setDefaultUncaughtExceptionHandler(
	                                  new YI13NExceptionHandler());
	                        }      
	
	                        boolean locLogging = YI13N.getInstance().
	                        		getConfigValueBoolean("enable_location_logging", true);
	                        if (locLogging) {
	                        	initLocationTracking();
	                        }
	
	                        // The advertiser id is cleared before the bcookie fetch, so
	                        // okToFlush() treats it as unset until something sets it again. That
	                        // starts the 5-second postpone on the first flush.
	                        GooglePlayWrapper.setAdvertiserID(null);
	                        getBcookie(
	                        		new GetBcookieCallback() {
	                        			@Override
	                        			public void onCompleted(String bcookie, YI13NError error) {
	                        			}
	                        		});
	                    }
	                    
	                });
        } catch (RejectedExecutionException e) {
            if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N : RejectedExecutionException in start method : " 
                        + e.getMessage());
            }

            // Marking init as tried without a created database makes logicalStateCheck reject
            // every later log and flush call.
            dbInitTried = true;
        }
        result = true;
		return result;
	}
	
	private void initLocationTracking() {
		// start location tracking.
		LocationTracker.getInstance().setLocationTrackingFlag(true);
	}

    public long getAppSpaceid() {
        return appSpaceid;
    }
	
    /**
     * @return the first visit timestamp stored in the session
     * preferences, or -1 if there is none.
     */
    public int getFirstVisitTimestamp() {
        int firstVisitTimestamp = -1;
        if (sharedPrefs == null) {
            // Preferences are opened lazily on first use and then reused. The result is -1 when no
            // "fv" entry has been stored.
            sharedPrefs = appContext.getSharedPreferences
                    ("yi13n_ywa_session_data", Context.MODE_PRIVATE);
        }

        if (sharedPrefs != null) {
            firstVisitTimestamp = sharedPrefs.getInt("fv",
                    -1);
        }

        return firstVisitTimestamp;
    }
	
	/**
	 * Returns the sleep time of the uploader thread.
	 */
	protected int getUploadThreadSleepTime() {
		// The flush frequency is clamped into [20, upper bound] seconds. Examples: flushfreq 10
		// gives 20, 60 with the default bound 45 gives 45, and the defaults give 27. If the bound
		// is configured below 20, values under 20 still become 20, so the lower limit wins.
		final int seconds_between_tries_upper_bound = ULTUtils.getIntFromProps("upload_timeout_upper_bound",
				config, 45);
		
		int upload_timeout = ULTUtils.getIntFromProps("flushfreq",
				config, 27);
		
		// are you between 20 and the upper bound, inclusive?
		if (upload_timeout < 20) {
			upload_timeout = 20;
		} else if (upload_timeout > seconds_between_tries_upper_bound) {
			upload_timeout = seconds_between_tries_upper_bound;
		}
		
		return upload_timeout;
	}
	
	/**
	 * Sets cookie values with user defined names.
	 * Note: ao and b are special cookies that should be set using setAOCookie or setPromotedv4Bcookie
	 * @param key
	 * @param value
	 */
	public void setCookieValue(String key, String value) {
		if (startCalled == false) {
			return;
		}
		
		if (ULTUtils.isEmpty(key)) {
			if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N Error : name of the cookie is empty");
            }

			return;
		}
		// An empty or null value removes the cookie instead of storing an empty one.
		if (ULTUtils.isEmpty(value)) {
			if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N : try to clear the cookie with name: " + key);
            }

			cookieJar.remove(key);
			return;
		}
		
		// The ao and b names are reserved regardless of case and must go through setAOCookie or
		// setPromotedv4Bcookie.
		if (key.equalsIgnoreCase("ao") == true ||
			key.equalsIgnoreCase("b") == true) {
            String err = "YI13N Error : try to set ao cookie or bcookie. "
                    + "This call to setcookie will not set cookie";
			System.err.println(err);
			return;
		}
		
	    cookieJar.put(key, value);
	}

	protected ConcurrentHashMap<String, String> getCookieJar() {
		return cookieJar;
	}

	/**
	 * Function that checks for network connectivity.
	 * Note - we are using getActiveNetworkINfo
	 * 
	 * @return
	 */
	protected boolean hasConnectivity() {
	    ConnectivityManager connectivityManager = null;
	    boolean result = false;

	    try {
	        connectivityManager = (ConnectivityManager) appContext
	        .getSystemService(Context.CONNECTIVITY_SERVICE);
	    } catch (Exception e) {
	        //this is to prevent any exception inside YI13N lib to crash
	        //the app using the lib.
	        getInstance().logInternalException("hasConnectivity", ULTUtils.generateStackTrace(e));
            if (YI13N.getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N : "
                        + "exception happened when trying to access connectivity manager."
                        + " Exception: " + e.toString());
            }
	    }
	    
	    if (connectivityManager == null) {
	        result = false;
	    } else {
            NetworkInfo infoActive =
                    connectivityManager.getActiveNetworkInfo();
	        // Counts as connected only when there is an active network and it reports connected.
	        // Failing to get the manager counts as offline.
	        result = infoActive != null && infoActive.isConnected();
	    }
	    
	    return result;
	}

	/**
	 * Function that checks if device is on wifi.
	 * Note - we are using getActiveNetworkINfo.
	 * 
	 * @return
	 */
	protected boolean hasWifi() {
		boolean result = false;
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connectivityManager != null) {
			NetworkInfo infoActive = connectivityManager.getActiveNetworkInfo();
			// Only an active Wi-Fi network counts. A connected cellular network returns false even
			// if Wi-Fi is available but inactive.
			if (infoActive != null 
				&& infoActive.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
			    result = infoActive.isConnected();
			}
		}
		
		return result;
	}

	private void addOrientation(ULTContext ult) {
		int orientation = appContext.getResources().getConfiguration().orientation;
		String orient_str;
		
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT: {
				orient_str = "0";
				break;
			}
			case Configuration.ORIENTATION_LANDSCAPE: {
				orient_str = "1";
				break;
			}
			default: {
				orient_str = "9";
			}
		}
		
		// Orientation codes: "0" portrait, "1" landscape, "9" for any other or undefined value.
		ult.pp._addPairInternal("_do", orient_str);
	}

	private void addEventType(EventType type, ULTContext ult, String screenName) {
		switch (type) {
			case PAGEVIEW: {
				ult.pp._addPairInternal("_sn", screenName);
				break;
			}
		}
	}
	
	private void addConnectivity(ULTContext ult) {
		ult.pp._addPairInternal("_o", hasConnectivity() ? "1":"0");
	}

	// convenience method - no TelemetryContext, for now
	protected void basicLog(String screenName, EventType type, long spaceid,
	String eventName, EventPriority pri, PageParams pp,
	LinkViews lv, ClickInfo ci) {
	    basicLog(screenName, type, spaceid, eventName, pri, pp, lv, ci, null);
	}

	// the basic logging method
	protected void basicLog(String screenName, EventType type, long spaceid,
			String eventName, EventPriority pri, PageParams pp,
			LinkViews lv, ClickInfo ci, TelemetryContext tel) {
		if (logicalStateCheck("basicLog") == false) {
			return;
		}

		// A missing PageParams is replaced so the internal pairs below always have somewhere to
		// go.
		if (pp == null) {
			pp = new PageParams();
		}

		ULTContext ult = new ULTContext(pp, lv, ci);
	
		// A non-empty event name is written under both _E and outcm. A null or empty name adds
		// neither.
		if (eventName != null && eventName.length() > 0) {
			ult.pp._addPairInternal("_E", eventName);
			ult.pp._addPairInternal("outcm", eventName);
		}
        
		addEventType(type, ult, screenName);
		addConnectivity(ult);
        addTimezoneOffset(ult);
		addOrientation(ult);
		Event event = new Event(type, spaceid, pri, ult);
		event.setTelemetry(tel);
		buffer.addEvent(event);	
	}
	
	// convenience method - empty screen name
	protected void basicLog(EventType type, long spaceid,
	String eventName, EventPriority pri, PageParams pp,
	LinkViews lv, ClickInfo ci, TelemetryContext tel) {
	    // This check repeats in the nine-argument overload. A rejected call therefore prints only
	    // once, but an accepted one is checked twice.
	    if (logicalStateCheck("basicLog") == false) {
            return;
        }
        basicLog("", type, spaceid, eventName, pri, pp, lv, ci, tel);
	}

	// convenience method - no TelemetryContext, for now
    protected void basicLog(EventType type, long spaceid,
    String eventName, EventPriority pri, PageParams pp,
    LinkViews lv, ClickInfo ci) {
        if (logicalStateCheck("basicLog") == false) {
            return;
        }
        basicLog(type, spaceid, eventName, pri, pp, lv, ci, null);
    }
	
    private void addTimezoneOffset(ULTContext ult) {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // The offset includes daylight saving at the current instant. For example, -18000000 ms /
        // 3600000 gives -5.00, and a +5:30 zone gives 5.50. Locale.US keeps '.' as the decimal
        // separator whatever the device locale.
        double offsetFromUTC = tz.getOffset(now.getTime()) / 3600000F;
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        String offset = nf.format(offsetFromUTC);
        ult.pp._addPairInternal("_tzoff", offset);
    }
    
	/**
	 * Convenience method for screen views. Takes in 
	 * screen name and page parameters only.
	 * 
	 * @param screenName 
	 * @param pageParams
	 */
	public void logScreenview(String screenName, PageParams pageParams) {
		basicLog(screenName, EventType.PAGEVIEW, 
		        appSpaceid, null, EventPriority.INFO, pageParams, null, null);
	}
	
	/**
	 * Convenience method for screen views. Takes in screenName,
	 * spaceid, and page parameters.
	 * @param screenName
	 * @param spaceid
	 * @param pageParams
	 */
	public void logScreenview(String screenName, long spaceid, PageParams pageParams) {
		basicLog(screenName, EventType.PAGEVIEW, 
		        spaceid, null, EventPriority.INFO, pageParams, null, null);
	}
	
	public void logScreenview(String screenName, long spaceid, PageParams pageParams, LinkViews linkViews) {
		basicLog(screenName, EventType.PAGEVIEW, 
		        spaceid, null, EventPriority.INFO, pageParams, linkViews, null);
	}
	
    /**
     * Log a generic event.  Takes in event name and
     * page parameters only.
     * For general further (interaction) parsing.
     * Uses default app-wide spaceid.
     * 
     * @param eventName 
     * @param pageParams
     */
    public void logEvent(String eventName, PageParams pageParams) {
        basicLog(EventType.EVENT, appSpaceid, eventName,
                EventPriority.INFO, pageParams, null, null);
    }
    
    /**
     * Log a generic event.  Takes in spaceid, eventName, and
     * page parameters only.
     * For general further (interaction) parsing.
     * 
     * @param spaceid
     * @param eventName 
     * @param pageParams
     */
    public void logEvent(long spaceid, String eventName, PageParams pageParams) {
        basicLog(EventType.EVENT, spaceid, eventName,
                EventPriority.INFO, pageParams, null, null);
    }

    /**
     * Log a generic event.  Takes in spaceid, eventName, page parameters and
     * linkViews.
     * For general further (interaction) parsing.
     * 
     * @param spaceid
     * @param eventName
     * @param pageParams
     * @param linkViews
     */
    public void logEvent(long spaceid, String eventName, PageParams pageParams, LinkViews linkViews) {
        basicLog(EventType.EVENT, spaceid, eventName,
                EventPriority.INFO, pageParams, linkViews, null);
    }
    
    public void logDirectEvent(String eventName, PageParams pageParams, int samplingPercentage) {
        logDirectEventCore(0, eventName, pageParams, samplingPercentage, null);
    }
    
    protected void logInternalException(String methodName, String stackTrace) {
        PageParams pp = new PageParams();
        pp._addPairInternal("_err_mtd", methodName);
        pp._addPairInternal("_err_st", stackTrace);
        logInternal(EventType.EXCEPTION.toString(), pp);
    }
    
    protected void logInternal(String eventName, PageParams pageParams) {
        // Internal events go out only when devmode resolved to prod in start(). They use a fixed
        // spaceid and 100 percent sampling.
        if (prodFlagForLogInternal) {
            logDirectEventCore(1197767039L,
                    eventName, pageParams, 100, null);
        }
    }
    
    private void logDirectEventCore(final long spaceId, String eventName,
            PageParams pageParams, final int samplingPercentage, final String hostName) {
        
        if (logicalStateCheck("logDirectEvent") == false) {
            return;
        }

        // simply return if no connection, no events are stored
        if (hasConnectivity() == false) {
            if (consoleLoggingEnabled == true) {
                InternalLogger.log("logDirectEvent : no connection");
            }
            
            return;
        }
        
        if (pageParams == null) {
            pageParams = new PageParams();
        }

        // create the ULT object
        final ULTContext ult = new ULTContext(pageParams, null, null);
        
        if (eventName != null && eventName.length() > 0) {
            ult.pp._addPairInternal("_E", eventName);
            ult.pp._addPairInternal("outcm", eventName);
        }

        addConnectivity(ult);
        addTimezoneOffset(ult);
        addOrientation(ult);

        try {
            mExecutor.execute(
            		new Runnable() {
	                    public void run() {
	                    	try {
		                    	// A direct event can only be sent with a bcookie. If none is
		                    	// cached, it is fetched first, and the event is dropped when the
		                    	// fetch returns empty.
		                    	String cachedBcookie = YI13NMetaData.getCachedBcookie();
		                    	if (ULTUtils.isEmpty(cachedBcookie) == true) {
		                    		getBcookie(
		                            		new GetBcookieCallback() {
		                            			@Override
		                            			public void onCompleted(String bcookie, YI13NError error) {
		        		                            if (ULTUtils.isEmpty(bcookie) == true) {
		        		                                if (YI13N.getInstance().getConsoleLoggingEnabled()) {
		        		                                    InternalLogger.log("YI13N Error : bcookie not able to be retrieved. logDirectEvent failed");
		        		                                }
		        		                                return;
		        		                            }
		        
		        		                            YQLProxy.getInstance().logDirectEvent(
		        		                                    spaceId, ult, samplingPercentage, bcookie, hostName);
		                            			}
		                            		});
		                    	} else {
		                    		YQLProxy.getInstance().logDirectEvent(
		                                    spaceId, ult, samplingPercentage, cachedBcookie, hostName);
		                    	}
	                    	} catch (Exception e) {
		                        if (YI13N.getInstance().getConsoleLoggingEnabled()) {
	                                InternalLogger.log("YI13N Error: logDirectEventCore "
	                                		+ "encounters exception : " + e.getMessage()); 
	                            }
	                        }
	                    }
	                });
        } catch (RejectedExecutionException e) {
            if (getInstance().getConsoleLoggingEnabled()) {
                InternalLogger.log("YI13N Error: logDirect is rejected because of RejectedExecutionException "
                        + e.getMessage()); 
            }
        }
    }
    
    // base method to call logTelemetry
    private void basicTelemetry(TelemetryEventType telemetryType, String telemetryJSON) {
    	Boolean validJSON = true;
    	
    	// telemetryJSON must be a valid JSON object
    	try {
    		// The payload must parse as a JSON object. Invalid input is dropped after printing the
    		// stack trace, and no event is logged.
    		new JSONObject(telemetryJSON);
    	} catch (JSONException e) {
    		validJSON = false;
    		e.printStackTrace();
    	}
    	
		if (validJSON) {
			TelemetryContext tel = new TelemetryContext(telemetryType, telemetryJSON);
			basicLog(EventType.TELEMETRY,
					appSpaceid,
					"",
					EventPriority.INFO,
					null,
					null,
					null,
					tel);
		}
    }
    
    /**
     * Log a telemetryEvent.  Takes in eventType,
     * an enum value corresponding to the server-defined type.
     * For curating 3rd-party performance and UX metrics.
     * 
     * @param telemetryType
     * @param telemetryJSON a JSON object string
     */
    public void logTelemetry(TelemetryEventType telemetryType, String telemetryJSON) {
    	basicTelemetry(telemetryType, telemetryJSON);
    }
    
    /**
     * Log a lifecycleEvent.
     * For general further (interaction) parsing.
     * Uses default app-wide spaceid.
     * 
     * @param lifecycleType
     * @param pp
     */
    public void logLifeCycleEvent(LifeCycleEventType lifecycleType,
            PageParams pp) {
        // Lifecycle events go through logEvent with the short string form, for example
        // APP_BACKGROUND becomes "app_bg".
        String name = lifecycleType.toString();
        logEvent(name, pp);
    }
    
    /**
     * Log an exception.
     * 
     * @param message
     * @param stackTrace
     */
    public void logException(String message, String stackTrace) {
        // Exceptions skip the buffer and logicalStateCheck and are sent straight away on a new
        // thread. This lets a report still go out when the app is about to crash. It needs start()
        // to have run, because config is read below.
        ULTContext ult = new ULTContext(new PageParams(), null, null);
        // add connectivity manually
        ult.pp._addPairInternal("_o", hasConnectivity() ? "1":"0");
        ult.pp._addPairInternal("_E", "exception");
        ult.pp._addPairInternal("outcm", "exception");
        addOrientation(ult);
        
        if (stackTrace == null) {
            stackTrace = "";
        }
        
        if (message == null) {
            message = "";
        }
        
        long spaceid = Long.parseLong(config.getProperty("appspid"));
        // The event is built before the _err_* pairs are added. They still appear in the JSON only
        // because ult.pp is the same object that the event holds.
        Event event = new Event(EventType.EXCEPTION, spaceid, EventPriority.ERROR, ult);
        ult.pp._addPairInternal("_err_st", stackTrace);
        ult.pp._addPairInternal("_err_nm", "");
        ult.pp._addPairInternal("_err_rs", message);
        
        JSONArray array = new JSONArray();
        array.put(event.toJSONObject());
        new Thread () {
            public void run () {
                YQLProxy.getInstance().doSend(array, false);
            }
        }.start();
    }
    
    
	/**
	 * @param className
	 * @param spaceid
	 * @param pageParams
	 */
    public void activityOnStart (String className, long spaceid, PageParams pageParams) {
		if (logicalStateCheck("activityOnStart") == false) {
			return;
		}
		
		logScreenview(className, spaceid, pageParams);
	}
	
	public void activityOnStop () {
		
	}

	/**
	 * Only need to call this method after onPause() of a rotation event.
	 */
	public void trackActivityRetainNonConfigurationInstance() {
		// Logged with the app-wide spaceid and no event name.
		basicLog(EventType.ORIENTATION_CHANGE, appSpaceid, null,
		        EventPriority.INFO, null, null, null);
	}
	
	/**
	 * Marked as internal-only method
	 */
	public void setBatchParam(String paramName, String paramValue) {
		YQLProxy.setBatchParam(paramName, paramValue);
	}
	
	/**
	 * Marked as internal-only method
	 */
	public void setBatchParam(String paramName, Integer paramValue) {
		YQLProxy.setBatchParam(paramName, paramValue);
	}
	
	/**
	 * Marked as internal-only method
	 */
	public void setOneTrackProperty(int propertyId) {
		YQLProxy.setBatchParam("prop", propertyId);
	}
	
	/**
	 * Set the download partner id
	 * @param partnerId
	 */
	public void setDownloadPartner(String partnerId) {
		YQLProxy.setBatchParam("tsrc", partnerId);
	}
	
	/**
	 * Set the download referrer
	 * @param referrer
	 */
	public void setDownloadReferrer(String referrer) {
		YQLProxy.setBatchParamInternal("_pnr", referrer);
	}
	
	/**
	 * Set the download distributor
	 * @param distributor
	 */
	public void setDownloadDistributor(String distributor) {
		YQLProxy.setBatchParamInternal("_dtr", distributor);
	}
	
	/**
	 * Get bcookie through the callback.
	 * @param callback
	 */
	public void getBcookie(GetBcookieCallback callback) {
		// Before start(), the callback is invoked synchronously on the caller's thread, with
		// whatever bcookie is cached (none before start() has given a context) and a
		// not-initialized error.
		if (startCalled == false) {
			if (callback != null) {
				callback.onCompleted(appContext == null ? "" : YI13NMetaData.getCachedBcookie(),
						YI13NError.ERR_YI13N_NOT_INITIALIZED);
			}
			return;
		} 
		
		YQLProxy.getInstance().getBcookie(callback);
	}

	public String getBcookie() {
		if (startCalled == false) {
			return "";
		}
		
		return YI13NMetaData.getCachedBcookie();
	}
	
	/**
	 * Get the cached bcookie as a cookie object.
	 * 
	 * @return bcookie apache cookie object
	 */
	public Cookie getBcookieObject() {
		BasicClientCookie bcookie = null;
		
		if (startCalled == false) {
			return bcookie;
		}
		
		String bcookieValue = getBcookie();
		// Returns null when not started or when no bcookie is cached yet.
		if (ULTUtils.isEmpty(bcookieValue) == true) {
			return bcookie;
		}
		
		// The cookie name is upper-case "B", with a fixed domain, root path and a fixed absolute
		// expiry time.
		bcookie = new BasicClientCookie("B", bcookieValue);
    	bcookie.setDomain(".analytics.example");
    	bcookie.setPath("/");
    	Date expiredDate = new Date(2127585600000L);
    	bcookie.setExpiryDate(expiredDate);
    	
    	return bcookie;
	}
	
	protected YI13NStatistics getStats() {
	    return yi13nStats;
	}
    
    /**
     * Sets bcookie
     * @param bcookiev4
     * @param callback
     */
	public void setPromotedv4Bcookie(String bcookiev4, SetBcookieCallback callback) {
		if (startCalled == false) {
			if (YI13N.getInstance().getConsoleLoggingEnabled()) {
				InternalLogger.log("YI13N MetaDta Error: not initialized. setPromotedv4BCookie() failed");
			}

			if (callback != null) {
				callback.onCompleted(YI13NError.ERR_YI13N_NOT_INITIALIZED);
			}

			return;
		} 
		
		YI13NMetaData.getInstance().setPromotedv4Bcookie(bcookiev4, callback);
	}
	
	/**
	 * Sets ao cookie as the paramater aoCookie
	 * @param aoCookie
	 */
	public void setAOCookie(String aoCookie) {
		if (startCalled == false) {
			return;
		} 
		
		YI13NMetaData.getInstance().setAOCookie(aoCookie);
	}
	
	/**
	 * Get effective ao cookie
	 * @return
	 */
	public String getEffectiveAOCookie() {
		if (startCalled == false) {
			return "";
		}
		
		return YI13NMetaData.getInstance().getEffectiveAOCookie();
	}
	
	/**
	 * Whether adcookie is disabled, based on ao cookie values
	 * @return
	 */
	public boolean getEffectiveAdsOptout() {
		if (startCalled == false) {
			return false;
		}
		
		return YI13NMetaData.getInstance().getEffectiveAdsOptout();	
	}

	/** Returns the buffer currently in use. */
	protected EventBuffer getBuffer() {
		return this.buffer;
	}
	
	public interface GetBcookieCallback {
		/**
		 * @param bcookie
		 * @param error
		 */
		void onCompleted(String bcookie, YI13NError error);
	}
	
	public interface SetBcookieCallback {
		/**
		 * @param error
		 */
		public void onCompleted(YI13NError error);
	}
}
