package com.yahoo.uda.yi13n;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A LinkView container class extends a KeyValueContainer. A linkView must have 
 * a "sec", and a "slk". These are checked in the map constructor.
 *
 */
public class LinkView extends KeyValueContainer {
	
	public LinkView(){
		
	}
	
	public LinkView(Map<String, String> kvs) {
		
		// An invalid map is logged and leaves this LinkView empty, not null.
		if(!isValidLinkView(kvs)) {
			System.err.println("YI13N ERROR: Invalid linkview.  Linkviews must contain \"sec\" and \"slk\" keys.");
		} else {
			
            String key;
            Object value;
            for (Map.Entry<String, String> entry : kvs.entrySet()) {
              key = entry.getKey();
              value = entry.getValue();
              // Goes through addPair, so "outcm" and keys failing ULT validation are dropped.
              this.addPair(key, value);
            }
			
		}
		
	}
	
	public static boolean isValidLinkView(Map<String, String> kvs) {
		// Both keys must be present with non-null values.
		return(kvs.get("slk") != null && kvs.get("sec") != null);
	}
	
	public static LinkView linkviewFromJSONObject(JSONObject o) {
		
		Iterator<String> it = o.keys();
		String key;
				
		LinkView lv = new LinkView();
		while(it.hasNext()) {
			key = it.next();
			try {
				// Each key is still validated by put; pairs that fail to read are skipped one by
				// one.
				lv.put(key,o.get(key));
			}catch(JSONException e) {
				//Bad key-value pair, skip
			}
		}
		return lv;
	}
}
