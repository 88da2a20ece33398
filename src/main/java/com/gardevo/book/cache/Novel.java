/*
 * Holds one novel's metadata and reading progress as public mutable fields, and converts it to and
 * from three forms: an Android Parcel, a JSONObject and a JSON string. The parcel path
 * (writeToParcel and CREATOR.createFromParcel) and the JSON path (toJSON and the two fromJSON
 * methods) each keep their own field list, so a new field has to be added to every list it should
 * survive through. fromJSON(String) parses the text and hands the object to fromJSON(JSONObject).
 * Both return null instead of throwing on bad input. Identity for equals is the id alone.
 */
package com.gardevo.book.cache;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Novel implements Parcelable{
	
	public static final int NOVEL_STATUS_UNKNOWN	 = 0;
	public static final int NOVEL_STATUS_FINISHED	 = 1;
	public static final int NOVEL_STATUS_CONTINUING  = 2;
	public static final int NOVEL_STATUS_CUT		 = 3;
	
	/**
	 * Each key is the JSON name of the field it matches. If one is renamed, JSON written before
	 * the change reads back with that field at its opt default, or, for JSON_KEY_ID, gives no
	 * object at all.
	 */
	private static final String JSON_KEY_ID					  = "mId";
	private static final String JSON_KEY_NAME				  = "mName";
	private static final String JSON_KEY_GROUP_ID			  = "mGroupId";
	private static final String JSON_KEY_AUTHOR				  = "mAuthor";
	private static final String JSON_KEY_STATUS				  = "mStatus";
	private static final String JSON_KEY_TOTAL_CHAPTER_COUNT  = "mTotalChapterCount";
	private static final String JSON_KEY_NEW_CHAPTER_COUNT	  = "mNewChapterCount"; 
	private static final String JSON_KEY_LAST_UPDATE_TIME	  = "mLastUpdateTime" ;
	private static final String JSON_KEY_LAST_UPDATE_DESC	  = "mLastUpdateDesc" ;
	private static final String JSON_KEY_LAST_READ_CHAPTER	  = "mLastReadChapter" ;
	private static final String JSON_KEY_LAST_READ_CHAPTER_TITLE = "mLastReadChapterTitle" ;
	private static final String JSON_KEY_LAST_READ_CHAPTER_SOURCE = "mLastReadChapterSource" ;
	private static final String JSON_KEY_LAST_READ_OFFSET    = "mLastReadOffset" ;
	private static final String JSON_KEY_LAST_READ_TIME	     = "mLastReadTime" ;
	private static final String JSON_KEY_READER_COUNT        = "mReaderCount" ;
	private static final String JSON_KEY_SCORE			 	 = "mScore" ;
	private static final String JSON_KEY_PREFER_SOURCE_NAME  = "mPreferSourceName" ;
	private static final String JSON_KEY_PREFER_SOURCE_URL   = "mPreferSourceUrl" ;
	private static final String JSON_KEY_COVER_PATH			 = "mCoverPath" ;
	private static final String JSON_KEY_CATEGORY			 = "mCategory" ;
	private static final String JSON_KEY_DESC			     = "mDesc" ;
	private static final String JSON_KEY_HAS_COVER			 = "mHasCover" ;
	private static final String JSON_KEY_SUBSCRIBED			 = "mSubscribed" ;
	
	public String mId ;
	public String mGroupId ;
	public String mName ;
	public String mAuthor ;
	public int mStatus ;
	public int mTotalChapterCount ;
	public int mNewChapterCount ;	
	public String mLastUpdateTime ;
	public String mLastReadChapter ;
	public String mLastReadChapterTitle ;
	public String mLastReadChapterSource ;
	public long mLastReadOffset ;
	public long mLastReadTime ;
	public String mPreferSourceName ;
	public String mPreferSourceUrl ;
	public String mCoverPath ;
	public boolean mHasCover=false;
	public String mLastUpdateDesc ;
	public String mCategory ;
	public String mDesc ;
	public long mReaderCount ;
	public int mScore ;	
	public boolean mSubscribed = false;
	
	public static final Parcelable.Creator<Novel> CREATOR = new Parcelable.Creator<Novel>() {
		@Override
		public Novel createFromParcel(Parcel source) {
			Novel obj = new Novel();
			
			obj.mId = source.readString() ;
			obj.mGroupId = source.readString() ;
			obj.mName = source.readString() ;
			obj.mAuthor = source.readString() ;
			obj.mStatus = source.readInt() ;
			obj.mTotalChapterCount = source.readInt() ;
			obj.mNewChapterCount = source.readInt() ;
			obj.mLastUpdateTime = source.readString() ;
			obj.mLastReadChapter = source.readString() ;
			obj.mLastReadChapterTitle = source.readString() ;
			obj.mLastReadChapterSource = source.readString() ;
			obj.mLastReadOffset = source.readLong() ;
			obj.mLastReadTime = source.readLong() ;
			obj.mPreferSourceName = source.readString() ;
			obj.mPreferSourceUrl = source.readString() ;
			obj.mCoverPath = source.readString() ;
			obj.mLastUpdateDesc = source.readString() ;
			obj.mCategory = source.readString() ;
			obj.mDesc = source.readString() ;
			obj.mReaderCount = source.readLong() ;
			obj.mScore = source.readInt() ;
			
			return obj ;
		}

		@Override
		public Novel[] newArray(int size) {
			return null;
		}
	};
	
	public Novel() {}
	
	/**
	 * Copies every field one by one; the string fields share references, which is harmless because
	 * String is immutable. A null argument leaves only the defaults, as the no-argument
	 * constructor does.
	 */
	public Novel(Novel o) {
		if(o != null) {
			mId = o.mId ;
			mGroupId = o.mGroupId ;
			mName = o.mName ;
			mAuthor = o.mAuthor ;
			mStatus = o.mStatus ;
			mTotalChapterCount = o.mTotalChapterCount ;
			mNewChapterCount = o.mNewChapterCount ;
			mLastUpdateTime = o.mLastUpdateTime ;
			mLastReadChapter = o.mLastReadChapter ;
			mLastReadChapterTitle = o.mLastReadChapterTitle ;
			mLastReadChapterSource = o.mLastReadChapterSource ;
			mLastReadOffset = o.mLastReadOffset ;
			mLastReadTime = o.mLastReadTime ;
			mPreferSourceName = o.mPreferSourceName ;
			mPreferSourceUrl = o.mPreferSourceUrl ;
			mCoverPath = o.mCoverPath ;
			mHasCover = o.mHasCover;
			mLastUpdateDesc = o.mLastUpdateDesc ;
			mCategory = o.mCategory ;
			mDesc = o.mDesc ;
			mReaderCount = o.mReaderCount ;
			mScore = o.mScore ;
			mSubscribed = o.mSubscribed ;
		}
	}
	
	/**
	 * Two novels match when their ids match. TextUtils.equals treats two null ids as equal, and a
	 * null argument gives false.
	 */
	public boolean equals(Novel o) {
		return (o != null) && TextUtils.equals(mId, o.mId) ;
	}
	
	@Override
	public int describeContents() {  
        return 0;  
    }  
  
	@Override
    public void writeToParcel(Parcel dest, int parcelableFlags) { 
		dest.writeString(mId) ;
		dest.writeString(mGroupId) ;
		dest.writeString(mName) ;
		dest.writeString(mAuthor) ;
		dest.writeInt(mStatus) ;
		dest.writeInt(mTotalChapterCount) ;
		dest.writeInt(mNewChapterCount) ;
		dest.writeString(mLastUpdateTime) ;
		dest.writeString(mLastReadChapter) ;
		dest.writeString(mLastReadChapterTitle) ;
		dest.writeString(mLastReadChapterSource) ;
		dest.writeLong(mLastReadOffset) ;
		dest.writeLong(mLastReadTime) ;
		dest.writeString(mPreferSourceName) ;
		dest.writeString(mPreferSourceUrl) ;
		dest.writeString(mCoverPath) ;
		dest.writeString(mLastUpdateDesc) ;
		dest.writeString(mCategory) ;
		dest.writeString(mDesc) ;
		dest.writeLong(mReaderCount) ;
		dest.writeInt(mScore) ;
    }
	
	/**
	 * JSONObject.put with a null value removes the key instead of storing it, so any string field
	 * that is still null is left out of the result. The checked JSONException only arises for
	 * non-finite doubles, and none of these values is one, so the empty catch is not expected to
	 * run.
	 */
	public JSONObject toJSON() {
		JSONObject jRet = new JSONObject() ;
		
		try {
			jRet.put(JSON_KEY_ID, mId) ;
			jRet.put(JSON_KEY_GROUP_ID, mGroupId) ;
			jRet.put(JSON_KEY_NAME, mName) ;
			jRet.put(JSON_KEY_AUTHOR, mAuthor) ;
			jRet.put(JSON_KEY_STATUS, mStatus) ;
			jRet.put(JSON_KEY_TOTAL_CHAPTER_COUNT, mTotalChapterCount) ;
			jRet.put(JSON_KEY_NEW_CHAPTER_COUNT, mNewChapterCount) ;
			jRet.put(JSON_KEY_LAST_UPDATE_TIME, mLastUpdateTime) ;
			jRet.put(JSON_KEY_LAST_READ_CHAPTER, mLastReadChapter) ;
			jRet.put(JSON_KEY_LAST_READ_CHAPTER_TITLE, mLastReadChapterTitle) ;
			jRet.put(JSON_KEY_LAST_READ_CHAPTER_SOURCE, mLastReadChapterSource) ;
			jRet.put(JSON_KEY_LAST_READ_OFFSET, mLastReadOffset) ;
			jRet.put(JSON_KEY_LAST_READ_TIME, mLastReadTime) ;
			jRet.put(JSON_KEY_PREFER_SOURCE_NAME, mPreferSourceName) ;
			jRet.put(JSON_KEY_PREFER_SOURCE_URL, mPreferSourceUrl) ;
			jRet.put(JSON_KEY_COVER_PATH, mCoverPath) ;
			jRet.put(JSON_KEY_HAS_COVER, mHasCover) ;
			jRet.put(JSON_KEY_LAST_UPDATE_DESC, mLastUpdateDesc) ;
			jRet.put(JSON_KEY_CATEGORY, mCategory) ;
			jRet.put(JSON_KEY_DESC, mDesc) ;
			jRet.put(JSON_KEY_READER_COUNT, mReaderCount) ;
			jRet.put(JSON_KEY_SCORE, mScore) ;
			jRet.put(JSON_KEY_SUBSCRIBED, mSubscribed) ;
		} catch (JSONException e) {}
		
		return jRet ;
	}
	
	public static Novel fromJSON(JSONObject json) {
		Novel oRet ;
		
		// A null object gives null at once, without building a Novel.
		if(json == null) {
			oRet = null ;
		} else {
			oRet = new Novel() ;
			
			// The do/while(false) runs once and only gives the catch a target for break; on
			// failure the half-filled object is dropped.
			do {
				try {
					// mId is the only required key: getString throws when it is missing, which
					// makes the whole result null. Every other key uses an opt method, which
					// yields "" for strings, 0 for numbers and false for booleans when the key is
					// absent. So a string that toJSON left out because it was null comes back as
					// "", never as null.
					oRet.mId = json.getString(JSON_KEY_ID) ;
					oRet.mGroupId = json.optString(JSON_KEY_GROUP_ID) ;
					oRet.mName = json.optString(JSON_KEY_NAME) ;
					oRet.mAuthor = json.optString(JSON_KEY_AUTHOR) ;
					oRet.mStatus = json.optInt(JSON_KEY_STATUS) ;
					oRet.mTotalChapterCount = json.optInt(JSON_KEY_TOTAL_CHAPTER_COUNT) ;
					oRet.mNewChapterCount = json.optInt(JSON_KEY_NEW_CHAPTER_COUNT) ;
					oRet.mLastUpdateTime = json.optString(JSON_KEY_LAST_UPDATE_TIME) ;
					oRet.mLastReadChapter = json.optString(JSON_KEY_LAST_READ_CHAPTER) ;
					oRet.mLastReadChapterTitle = json.optString(JSON_KEY_LAST_READ_CHAPTER_TITLE) ;
					oRet.mLastReadChapterSource = json.optString(JSON_KEY_LAST_READ_CHAPTER_SOURCE) ;
					oRet.mLastReadOffset = json.optLong(JSON_KEY_LAST_READ_OFFSET) ;
					oRet.mLastReadTime = json.optLong(JSON_KEY_LAST_READ_TIME) ;
					oRet.mPreferSourceName = json.optString(JSON_KEY_PREFER_SOURCE_NAME) ;
					oRet.mPreferSourceUrl = json.optString(JSON_KEY_PREFER_SOURCE_URL) ;
					oRet.mCoverPath = json.optString(JSON_KEY_COVER_PATH) ;
					oRet.mHasCover = json.optBoolean(JSON_KEY_HAS_COVER) ;
					oRet.mLastUpdateDesc = json.optString(JSON_KEY_LAST_UPDATE_DESC) ;
					oRet.mCategory = json.optString(JSON_KEY_CATEGORY) ;
					oRet.mDesc = json.optString(JSON_KEY_DESC) ;
					oRet.mReaderCount = json.optLong(JSON_KEY_READER_COUNT) ;
					oRet.mScore = json.optInt(JSON_KEY_SCORE) ;	
					oRet.mSubscribed = json.optBoolean(JSON_KEY_SUBSCRIBED) ;
				} catch (JSONException e) {
					oRet = null ;
					break ;
				}
			} while (false);
		}
		
		return oRet ;
	}
	
	/**
	 * Null or empty text returns null. Text that is not a JSON object is caught and also returns
	 * null, and so does an object that lacks mId.
	 */
	public static Novel fromJSON(String sJSON) {
		Novel oRet ;
		
		if(TextUtils.isEmpty(sJSON)) {
			oRet = null ;
		} else {
			oRet = null ;
			
			do {
				try {
					oRet = fromJSON(new JSONObject(sJSON)) ;
				} catch (JSONException e) {}
			} while (false);
		}
		
		return oRet ;
	}
}
