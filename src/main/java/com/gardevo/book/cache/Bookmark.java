/*
 * Bookmark records a reading position (id, name, chapter, offset and creation time) and converts
 * it to and from a JSONObject whose keys match the field names, so that toJSON output can be read
 * back by fromJSON.
 */
package com.gardevo.book.cache;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark {

	private static final String JSON_KEY_ID = "mId";
	private static final String JSON_KEY_NAME = "mName";
	private static final String JSON_KEY_CHAPTER = "mChapter";
	private static final String JSON_KEY_OFFSET = "mOffset";
	private static final String JSON_KEY_CREATE_TIME = "mCreateTime";
	
	public String mId;
	public String mName;
	public String mChapter;
	public long mOffset;
	public long mCreateTime;

	public JSONObject toJSON() {
		JSONObject pJSON = new JSONObject();
		try {
			// A null String field is left out of the object, because JSONObject.put with a null
			// value removes the key; a missing mId then makes fromJSON return null.
			pJSON.put(JSON_KEY_ID, mId);
			pJSON.put(JSON_KEY_NAME, mName);
			pJSON.put(JSON_KEY_CHAPTER, mChapter);
			pJSON.put(JSON_KEY_OFFSET, mOffset);
			pJSON.put(JSON_KEY_CREATE_TIME, mCreateTime);
		} catch (JSONException aException) {
			// No need in handling
		}
		return pJSON;
	}

	public static Bookmark fromJSON(JSONObject aJSON) {
		Bookmark pMark = null;
		if (null == aJSON) {
			pMark = null;
		} else {
			pMark = new Bookmark();
			try {
				// Only mId is required. getString throws when the key is missing, so the whole
				// result becomes null. The other fields fall back to "" or 0.
				pMark.mId = aJSON.getString(JSON_KEY_ID);
				pMark.mName = aJSON.optString(JSON_KEY_NAME);
				pMark.mChapter = aJSON.optString(JSON_KEY_CHAPTER);
				pMark.mOffset = aJSON.optLong(JSON_KEY_OFFSET);
				pMark.mCreateTime = aJSON.optLong(JSON_KEY_CREATE_TIME);
			} catch (JSONException aException) {
				pMark = null;
			}
		}
		return pMark;
	}
	
	/**
	 * Returns null when the text is null, empty or not a valid JSON object.
	 */
	public static Bookmark fromJSON(String aJSON) {
		Bookmark pMark;
		if (TextUtils.isEmpty(aJSON)) {
			pMark = null;
		} else {
			pMark = null;
			try {
				pMark = fromJSON(new JSONObject(aJSON));
			} catch (JSONException aException) {
				
			}
		}
		return pMark;
	}
}
