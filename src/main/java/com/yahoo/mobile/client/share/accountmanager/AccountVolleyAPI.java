package com.yahoo.mobile.client.share.accountmanager;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide holder of one Volley RequestQueue built on the application context.
 */
public class AccountVolleyAPI implements IAccountVolleyAPI {
	
	/**************** Data members begin ****************/
	
	// instance
	private static IAccountVolleyAPI sInstance;
    private Context mAppContext;
    private RequestQueue mRequestQueue;
	
	/**************** Data members end ****************/
	
	/**************** Constructors begin ****************/
	
	public static synchronized IAccountVolleyAPI getInstance(Context pContext) {
		// Only the first caller's context is used, and only its application context is kept. Later
		// contexts are ignored.
		if(sInstance == null) {
			sInstance = new AccountVolleyAPI(pContext);
		}
        return sInstance;
    }
	
    private AccountVolleyAPI(Context context) {
        // The application context is held rather than the caller's, so a singleton won't pin an
        // Activity.
        mAppContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(mAppContext, new AccountStringRequest.Stack());
    }
	
	
	/**************** Constructors end ****************/
	
	/**************** Getters/setters begin ****************/
	
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
	
	/**************** Getters/setters end ****************/
	
	/**************** Business methods begin ****************/
	
	
	/**
	 * 
	 * @param req : Volley request to add to the queue
	 * @param tag : Tag for the request; a default tag is used when empty.
	 */
    @Override
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		
		// set the default tag if tag is empty
        req.setTag((TextUtils.isEmpty(tag)) ? "AccountVolleyAPI" : tag);        
        getRequestQueue().add(req);
    }
	
    @Override
	public <T> void addToRequestQueue(Request<T> req) {
        req.setTag("AccountVolleyAPI");
        getRequestQueue().add(req);
    }
	
	/**************** Business methods end ****************/
}
