/*
 * Records a source as an id, a name and a URL, with a copy constructor and JSON conversion in both
 * directions. The JSON path mirrors the one for Novel and returns null instead of throwing.
 */
package com.gardevo.book.cache;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Source{
	
	private static final String JSON_KEY_ID		  = "mId";
	private static final String JSON_KEY_NAME	  = "mName";
	private static final String JSON_KEY_URL	  = "mUrl";
	
	public String mId ;
	public String mName ;
	public String mUrl ;
	
	public Source() {}
	
	public Source(Source o) {
		if(o != null) {
			mId = o.mId;
			mName = o.mName ;
			mUrl = o.mUrl ;
		}
	}
	
	/**
	 * Matching goes by URL, not by id, so two entries with different ids but the same URL are
	 * equal; two null URLs also match.
	 */
	public boolean equal(Source o) {
		return (o != null) && TextUtils.equals(mUrl, o.mUrl) ;
	}
	
	public JSONObject toJSON() {
		JSONObject jRet = new JSONObject() ;
		
		try {
			jRet.put(JSON_KEY_ID, mId) ;
			jRet.put(JSON_KEY_NAME, mName) ;
			jRet.put(JSON_KEY_URL, mUrl) ;
		} catch (JSONException e) {}
		
		return jRet ;
	}
	
	public static Source fromJSON(JSONObject json) {
		Source oRet = null ;
		
		if(json != null) {
			oRet = new Source() ;
			do {
				try {
					// Only the id key is required; a missing name or URL reads back as an empty
					// string.
					oRet.mId = json.getString(JSON_KEY_ID) ;
					oRet.mName = json.optString(JSON_KEY_NAME) ;
					oRet.mUrl = json.optString(JSON_KEY_URL) ;
				} catch (JSONException e) {
					oRet = null ;
					break ;
				}
			} while (false);
		}
		
		return oRet ;
	}
	
	public static Source fromJSON(String sJSON) {
		Source oRet = null ;
		
		if(!TextUtils.isEmpty(sJSON)) {
			do {
				try {
					oRet = fromJSON(new JSONObject(sJSON)) ;
				} catch (JSONException e) {}
			} while (false);
		}
		
		return oRet ;
	}
}
