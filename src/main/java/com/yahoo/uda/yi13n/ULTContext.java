package com.yahoo.uda.yi13n;

import org.json.JSONException;

/**
 * high level container that represents 3 pieces of ult
 * 
 */
public class ULTContext {
	public PageParams pp = null;
	public LinkViews lv = null; // could be null
	public ClickInfo ci = null; // could be null

	/**
	 * pp is never null after either constructor; lv and ci may be null.
	 */
	public ULTContext() {
		pp = new PageParams();
		lv = null;
		ci = null;
	}

	public ULTContext(PageParams pp, LinkViews lv, ClickInfo ci) {
		if (pp != null) {
			this.pp = pp;
		} else {
			this.pp = new PageParams();
		}
		this.lv = lv;
		this.ci = ci;
	}

	public static ULTContext ultContextFromJSON(String pp, String lv, String ci) {
		ULTContext ult = new ULTContext();
		// Empty strings leave the defaults: an empty PageParams and null lv and ci. A parse error
		// stops later fields from being read.
		try {
			if (!ULTUtils.isEmpty(pp)) {
				ult.pp = PageParams.fromJSON(pp);
			}
			if (!ULTUtils.isEmpty(lv)) {
				ult.lv = LinkViews.fromJSON(lv);
			}
			if (!ULTUtils.isEmpty(ci)) {
				ult.ci = ClickInfo.fromJSON(ci);
			}
		} catch (JSONException e) {
			// parse failures keep whatever was set so far
		}
		return ult;
	}



}
