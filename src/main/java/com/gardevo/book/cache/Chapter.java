/*
 * Holds one chapter's metadata and its list of alternative sources, and converts it to and from
 * org.json objects. Chapter ids are decimal integer strings whose low 14 bits carry the chapter
 * index: getChapterIndex reads those bits, and getChapterMD replaces them with a new index while
 * keeping the higher bits. toJSON and fromJSON form a round trip, but mContent is not part of it.
 * Source entries are handled through Source's own copy constructor, equal, toJSON and fromJSON.
 */
package com.gardevo.book.cache;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chapter
{
    private static final String JSON_KEY_ID = "mId";
    private static final String JSON_KEY_TITLE = "mTitle";
    private static final String JSON_KEY_SOURCE_NAME = "mSourceName";
    private static final String JSON_KEY_SOURCE_URL = "mSourceUrl";
    private static final String JSON_KEY_DATA_URL = "mDataUrl";
    private static final String JSON_KEY_UPDATE_TIME = "mUpdateTime";
    private static final String JSON_KEY_OFFSET = "mOffset";
    private static final String JSON_KEY_LENGTH = "mLength";
    private static final String JSON_KEY_IS_IMAGE_CONTENT = "mIsImageContent";
    private static final String JSON_KEY_SOURCE_LIST = "mSourceList";
    
    public String mId;
    public String mTitle;
    public String mSourceName;
    public String mSourceUrl;
    public String mDataUrl;
    public long mUpdateTime;
    public long mOffset;
    public int mLength;
    public boolean mIsImageContent;
    /**
     * toJSON does not write this field and fromJSON does not read it, so it lives only in memory
     * and is carried over only by the copy constructor.
     */
    public String mContent;
    /**
     * May be null: addSource creates it when needed, and the copy constructor leaves it null when
     * the copied list is empty.
     */
    public List<Source> mSourceList;
    
    public Chapter()
    {
    }
    
    /**
     * Copies every field, and a null argument gives an empty chapter. Each source is copied
     * through Source's copy constructor, so the two chapters do not share Source objects.
     */
    public Chapter(Chapter aChap)
    {
        if (null != aChap)
        {
            mId = aChap.mId;
            mTitle = aChap.mTitle;
            mSourceName = aChap.mSourceName;
            mSourceUrl = aChap.mSourceUrl;
            mDataUrl = aChap.mDataUrl;
            mUpdateTime = aChap.mUpdateTime;
            mOffset = aChap.mOffset;
            mLength = aChap.mLength;
            mIsImageContent = aChap.mIsImageContent;
            mContent = aChap.mContent;
            if (null != aChap.mSourceList && !aChap.mSourceList.isEmpty())
            {
                mSourceList = new ArrayList<Source>(aChap.mSourceList.size());
                Iterator<Source> iter = aChap.mSourceList.iterator();
                while (iter.hasNext())
                {
                    Source src = iter.next();
                    mSourceList.add(new Source(src));
                }
            }
        }
    }
    
    /**
     * Compares the id alone and ignores titles, urls and sources. Two chapters whose ids are both
     * null compare equal, because TextUtils.equals treats two nulls as equal. A null argument
     * gives false.
     */
    public boolean equals(Chapter aChap)
    {
        boolean bRlt = false;
        if (null != aChap && TextUtils.equals(mId, aChap.mId))
        {
            bRlt = true;
        }
        return bRlt;
    }
    
    /**
     * Adds the source unless one already in the list matches it by Source.equal. Null sources are
     * ignored, and null slots in the list are skipped during the check.
     */
    public void addSource(Source aSrc)
    {
        if (null != aSrc)
        {
            if (null == mSourceList)
            {
                mSourceList = new ArrayList<Source>(4);
            }
            
            int nSize = mSourceList.size();
            Source srcTmp;
            boolean bExist = false;
            for (int nIdx = 0; nIdx < nSize; nIdx++)
            {
                srcTmp = mSourceList.get(nIdx);
                if (null != srcTmp && srcTmp.equal(aSrc))
                {
                    bExist = true;
                    break;
                }
            }
            
            if (!bExist)
            {
                mSourceList.add(aSrc);
            }
        }
    }
    
    public int getChapterIndex()
    {
        return getChapterIndex(mId);
    }
    
    /**
     * Returns the low 14 bits of the decimal id, which lie in 0..16383, or -1 when the string is
     * empty or not a decimal integer. Example: "100000" is 6 * 16384 + 1696, so the index is 1696.
     */
    public static int getChapterIndex(String aMD)
    {
        int nIdx = -1;
        if (!TextUtils.isEmpty(aMD))
        {
            BigInteger newMD = null;
            BigInteger newIdx = null;
            try
            {
                newMD = new BigInteger(aMD);
                newIdx = newMD.and(BigInteger.valueOf((1 << 14) - 1));
            }
            catch (NumberFormatException ex)
            {
            }
            
            if (null != newIdx)
            {
                nIdx = newIdx.intValue();
            }
        }
        
        return nIdx;
    }
    
    /**
     * Builds a new id by clearing the low 14 bits of aOldMD and putting aChapIdx there. Returns
     * null for an empty or non-numeric id, or for a negative index.
     */
    public static String getChapterMD(String aOldMD, int aChapIdx)
    {
        String strMD = null;
        BigInteger newMD = null;
        if (!TextUtils.isEmpty(aOldMD) && aChapIdx >= 0)
        {
            try
            {
                newMD = new BigInteger(aOldMD);
                // 0xFFFFFFFF << 14 is the int -16384, and its BigInteger form has all ones above
                // bit 13. The AND therefore keeps every higher bit and clears only the index bits.
                // Example: "100000" becomes 98304, and with aChapIdx 5 the result is "98309".
                newMD = newMD.and(BigInteger.valueOf((0xFFFFFFFF << 14) ));
            }
            catch (NumberFormatException ex)
            {
            }
            
            if (null != newMD)
            {
                // getChapterIndex can read the index back only if it fits in 14 bits. A larger
                // value is also ORed into the kept high bits.
                newMD = newMD.or(BigInteger.valueOf(aChapIdx));
                strMD = newMD.toString();
            }
        }
        
        return strMD;
    }
    
    public JSONObject toJSON()
    {
        // If a JSONException occurs, the method returns the object with only the fields put so
        // far. In org.json, putting a null value removes the key, so null string fields are simply
        // absent.
        JSONObject json = new JSONObject();
        
        try
        {
            json.put(JSON_KEY_ID, mId);
            json.put(JSON_KEY_TITLE, mTitle);
            json.put(JSON_KEY_SOURCE_NAME, mSourceName);
            json.put(JSON_KEY_SOURCE_URL, mSourceUrl);
            json.put(JSON_KEY_DATA_URL, mDataUrl);
            json.put(JSON_KEY_UPDATE_TIME, mUpdateTime);
            json.put(JSON_KEY_OFFSET, mOffset);
            json.put(JSON_KEY_LENGTH, mLength);
            json.put(JSON_KEY_IS_IMAGE_CONTENT, mIsImageContent);
            // A null or empty list writes no key, and fromJSON then reads the list back as null.
            if (null != mSourceList && !mSourceList.isEmpty())
            {
                JSONArray jSources = new JSONArray();
                
                for (Source src : mSourceList)
                {
                    jSources.put(src.toJSON());
                }
                json.put(JSON_KEY_SOURCE_LIST, jSources);
            }
        }
        catch (JSONException e)
        {

        }
        
        return json;
    }
    
    public static Chapter fromJSON(JSONObject aJson)
    {
        Chapter chap = null;
        if (null != aJson)
        {
            chap = new Chapter();
            try
            {
                // mId is the only required key: getString throws when it is missing, and the catch
                // turns that into a null result. The other keys fall back to the opt defaults of
                // empty string, 0 or false.
                chap.mId = aJson.getString(JSON_KEY_ID);
                chap.mTitle = aJson.optString(JSON_KEY_TITLE);
                chap.mSourceName = aJson.optString(JSON_KEY_SOURCE_NAME);
                chap.mSourceUrl = aJson.optString(JSON_KEY_SOURCE_URL);
                chap.mDataUrl = aJson.optString(JSON_KEY_DATA_URL);
                chap.mUpdateTime = aJson.optLong(JSON_KEY_UPDATE_TIME);
                chap.mOffset = aJson.optLong(JSON_KEY_OFFSET);
                chap.mLength = aJson.optInt(JSON_KEY_LENGTH);
                chap.mIsImageContent = aJson.optBoolean(JSON_KEY_IS_IMAGE_CONTENT);
                
                JSONArray jSources = aJson.optJSONArray(JSON_KEY_SOURCE_LIST);
                // An array that is present but empty gives an empty list, not null. An element
                // that is not an object makes getJSONObject throw, and the whole chapter then
                // comes back as null.
                if (null != jSources)
                {
                    chap.mSourceList = new ArrayList<Source>(4);
                    int nCount = jSources.length();
                    for (int nIdx = 0; nIdx < nCount; nIdx++)
                    {
                        Source src = Source.fromJSON(jSources.getJSONObject(nIdx));
                        chap.mSourceList.add(src);
                    }
                }
            }
            catch (JSONException ex)
            {
                chap = null;
            }
        }
        return chap;
    }
    
    /**
     * Returns null for empty text, for text that does not parse as a JSON object, and whenever the
     * object overload returns null.
     */
    public static Chapter fromJSON(String aData)
    {
        Chapter chap = null;
        if (!TextUtils.isEmpty(aData))
        {
            try
            {
                JSONObject jChap = new JSONObject(aData);
                chap = Chapter.fromJSON(jChap);
            }
            catch (JSONException e)
            {
            }
        }
        return chap;
    }
}
