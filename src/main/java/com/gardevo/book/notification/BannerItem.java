/*
 * Holds one banner's id and optional image file path. getBitmap decodes the image from that file
 * when a path is set, and otherwise from the bundled asset named by the id. clone copies both
 * strings into a new item.
 */
package com.gardevo.book.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.gardevo.book.cache.CoverProvider;
import com.gardevo.utils.Logger;

import java.io.InputStream;

final public class BannerItem {
    private String  mMd;
    private String  mPath;
    
    public BannerItem(String strMd, String strPath)
    {
        mMd = strMd;
        mPath = strPath;
    }
    
    @Override
    public BannerItem clone()
    {
        return new BannerItem(mMd, mPath);
    }
    
    public String getMd()
    {
        return mMd;
    }
    
    public Bitmap getBitmap(Context aContext)
    {
        Bitmap pBitmap = null;
        InputStream pIns = null;
        
        try
        {
            pBitmap = null;
            if (!TextUtils.isEmpty(mPath))
                pBitmap = BitmapFactory.decodeFile(mPath, CoverProvider.mBitmapOptions);
            else
            {
                // With no path, the asset name is the id plus ".png", so id "x1" opens asset
                // "x1.png". A null id gives "null.png".
                String aFileName = new StringBuilder(String.valueOf(mMd)).append(".png").toString();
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
    
    public String getPath()
    {
        return mPath;
    }
}
