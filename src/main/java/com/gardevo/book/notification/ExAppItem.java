/*
 * Holds one app entry of id, icon path, name, URL and description, set at construction. Only the
 * icon path can change later, through setIconPath. getBitmap decodes the icon from the file at the
 * icon path when one is set. Otherwise it falls back to the bundled asset named by the id plus
 * ".png".
 */
package com.gardevo.book.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.gardevo.book.cache.CoverProvider;
import com.gardevo.utils.Logger;

import java.io.InputStream;

final public class ExAppItem {

	 private String mIdx = null;
	 private String mIconPath = null;
	 private String mName = null;
	 private String mAppUrl = null;
	 private String mDesc = null;
	 
	public ExAppItem(String aIdx,String aIconPath,String aName,String aUrl,String aDesc){
		 mIdx = aIdx;
	    mIconPath = aIconPath;
	    mName = aName;
	    mAppUrl = aUrl;
	    mDesc = aDesc;
	}
	 
	 public Bitmap getBitmap(Context aContext)
	    {
	        Bitmap pBitmap = null;
	        InputStream pIns = null;
	        
	        try
	        {
	            pBitmap = null;
	            if (!TextUtils.isEmpty(mIconPath))
	                pBitmap = BitmapFactory.decodeFile(mIconPath, CoverProvider.mBitmapOptions);
	            else
	            {
	                // With no icon path, the asset name is the id plus ".png", so id "7" opens
	                // asset "7.png". A null id gives "null.png".
	                String aFileName = new StringBuilder(String.valueOf(mIdx)).append(".png").toString();
	                pIns = aContext.getAssets().open(aFileName);
	                pBitmap = BitmapFactory.decodeStream(pIns, null, CoverProvider.mBitmapOptions);
	                pIns.close();
	                pIns = null;
	            }
	           
	        }
	        catch(Exception aException)
	        {
	            Logger.log(aException.toString());
	            aException.printStackTrace();
	            pBitmap = null;
	        }
	        
	        return pBitmap;
	    }
	 
	 public String getName(){
		 return mName;
	 }
	 
	 public String getAppUrl(){
		 return mAppUrl;
	 }
	 
	 public String getDesc(){
		 return mDesc;
	 }
	 
	 public String getIconPath(){
		 return mIconPath;
	 }
	 
	 public String getIdx(){
		 return mIdx;
	 }
	 
	 /**
	  * Setting a non-empty path makes the next getBitmap read that file instead of the bundled
	  * asset.
	  */
	 public void setIconPath(String aPath){
		mIconPath = aPath;
	 }
}
