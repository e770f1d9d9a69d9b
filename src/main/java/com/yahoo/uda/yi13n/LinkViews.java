/*
 * Keeps link views in insertion order and converts them to and from a JSON array. Each entry
 * becomes one JSON object built from its LinkView map.
 */
package com.yahoo.uda.yi13n;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ordered link views of an event.
 */
public class LinkViews {

	private final List<LinkView> linkViews = new ArrayList<LinkView>();

	public LinkViews() {
	}

	public void add(LinkView linkView) {
		linkViews.add(linkView);
	}

	/**
	 * One JSON object per link view, in order.
	 */
	public JSONArray toJSONArray() {
		JSONArray a = new JSONArray();
		for (LinkView lv : linkViews) {
			a.put(new JSONObject(lv.getMap()));
		}
		return a;
	}

	public static LinkViews fromJSON(String JSON) throws JSONException {
		LinkViews lvs = new LinkViews();
		// Throws JSONException when the text is not an array or an element is not an object; an
		// empty array gives an empty instance.
		JSONArray a = new JSONArray(JSON);
		for (int i = 0; i < a.length(); i++) {
			lvs.add(LinkView.linkviewFromJSONObject(a.getJSONObject(i)));
		}
		return lvs;
	}
}
