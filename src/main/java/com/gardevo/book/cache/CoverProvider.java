/*
 * Supplies book cover bitmaps, downloading missing covers one at a time and keeping up to 32
 * entries in memory. getCover first asks CacheManager for a stored cover. Otherwise it looks up or
 * adds a CoverEntry in mCaches, returns the bundled default bitmap while the download is
 * outstanding, and calls sendNext. sendNext picks the pending entry nearest the end of mCaches and
 * starts one low-priority HTTP task. handleResult then decodes the bytes, stores the cover through
 * CacheManager when the novel is known, notifies the ResponseListener and starts the next request.
 * Downloads that match a default-cover fingerprint are recorded as default and are not decoded.
 */
package com.gardevo.book.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardevo.book.R;
import com.gardevo.book.features.Constants;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.framework.UiStorage;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class CoverProvider implements UiStorage.Entity, NetTask.IObserver
{
    /**
     * Capacity of mCaches. When it is full, addEntry reuses the entry at index 0 instead of
     * growing the vector.
     */
    private static final int MAX_CACHES = 32;
    
    private static final String DEFAULT_IMG_MD5_1 = "94";
    /**
     * Fingerprint of the bundled default cover, computed in initialize from its JPEG encoding. It
     * stays null if that drawable fails to decode, and then only DEFAULT_IMG_MD5_1 can match.
     */
    private String DEFAULT_IMG_MD5_2;
    
    /**
     * Static and set by the constructor, so every decode in saveBitmap uses RGB_565 with purgeable
     * pixels.
     */
    public static BitmapFactory.Options mBitmapOptions = null;
    
    private Bitmap mDefault = null;
    /**
     * Recently touched entries sit toward the end: getCover moves hits there, and addEntry appends
     * new entries or moves recycled ones to the end.
     */
    private Vector<CoverEntry> mCaches = null;
    private ResponseListener mListener = null;
    /**
     * Entry whose download is in flight. While it is non-null, sendNext starts nothing, so at most
     * one cover request runs at a time.
     */
    private CoverEntry mRequest = null; 
    
    public interface ResponseListener
    {
        void onCoverResponse(final String aId, final Bitmap aCover);
    }
    
    public enum TStatus
    {
        ENotExists,
        EDefault,
        ECached
    }
    
    final class CoverEntry
    {
        public static final int STATUS_PENDING = 0;
        public static final int STATUS_REQUEST = 1;
        public static final int STATUS_CACHED = 2;
        public static final int STATUS_DEFAULT = 3;
        public static final int STATUS_FAILED = 4;
        
        public String mId;
        public String mUrl;
        public int mStatus = STATUS_PENDING;
        public Bitmap mBitmap = null;
        
        
        CoverEntry(final String aId, final String aUrl)
        {
            mId = aId;
            mUrl = aUrl;
        }
        
        void reset()
        {
            mBitmap = null;
        }
        
        /**
         * A default image keeps no bitmap and only gets STATUS_DEFAULT. Otherwise the bytes are
         * decoded and the status becomes CACHED or FAILED. Returns true only when there is a
         * usable result, so empty data or a failed decode gives false.
         */
        boolean saveBitmap(final byte[] aData, final boolean bIsDefault)
        {
            boolean bRet = false;
            if (bIsDefault)
            {
                mStatus = STATUS_DEFAULT;
                bRet = true;
            }
            else if (null != aData && aData.length > 0)
            {
                mBitmap = BitmapFactory.decodeByteArray(aData, 0, aData.length, mBitmapOptions);
                mStatus = (null != mBitmap ? STATUS_CACHED : STATUS_FAILED);
                bRet = (STATUS_CACHED == mStatus);
            }
            else
            {
                mStatus = STATUS_FAILED;
            }
            return bRet;
        }
    }
    
    // 单例
    synchronized public static CoverProvider getInstance()
    {
        CoverProvider pProvider;
        final UiStorage.Entity pObject = UiStorage.getEntity(CoverProvider.class);
        if (null == pObject)
        {
            pProvider = new CoverProvider();
            UiStorage.setEntity(pProvider);
            // Runs once, after the new instance is stored, to load the default bitmap and its
            // fingerprint.
            pProvider.initialize();
        }
        else
        {
            pProvider = (CoverProvider) pObject;
        }
        return pProvider;
    }
    
    /**
     * Cancels outstanding cover tasks, then drops every cached bitmap and the default bitmap.
     */
    @Override
    public void doFinalize()
    {
        doCancel();
        clearAll();
    }
    
    public void setResponseListener(ResponseListener aListener)
    {
        mListener = aListener;
    }
    
    /**
     * 返回指定ID的封面是否为默认封面
     * @param strId
     * @return
     */
    public boolean isDefaultCover(String strId)
    {
        TStatus coverStatus = getCoverStatus(strId);
        return (TStatus.EDefault == coverStatus);
    }
    
    /**
     * 获取封面状态
     * @param strId 书籍ID
     * @return
     */
    public TStatus getCoverStatus(String strId)
    {
        TStatus stRet = TStatus.ENotExists;
        if (null == strId || strId.length() <= 0)
        {
            return stRet;
        }
        
        // A cover that CacheManager has stored for a known novel takes precedence over the
        // in-memory entries.
        final CacheManager pManager = CacheManager.getInstance(UiStorage.getContext());
        if (null != pManager && pManager.isNovelExist(strId))
        {
            Bitmap cover = pManager.getNovelCover(strId);
            if (null != cover)
            {
                return TStatus.ECached;
            }
        }

        int nSize = (null != mCaches) ? mCaches.size() : 0;
        int nStatus = CoverEntry.STATUS_PENDING;
        CoverEntry pEntry = null;
        
        for(int nIdx = 0; nIdx < nSize; nIdx++)
        {
            pEntry = mCaches.elementAt(nIdx);
            if ((null != pEntry) && (pEntry.mId.equals(strId)))
            {
                nStatus = pEntry.mStatus;
                break;
            }
        }
        
        // An id with no entry keeps STATUS_PENDING and so reports ENotExists. STATUS_FAILED falls
        // to the default branch, which also leaves ENotExists.
        switch(nStatus)
        {
            case CoverEntry.STATUS_PENDING:
            case CoverEntry.STATUS_REQUEST:
            {
                stRet = TStatus.ENotExists;
                break;
            }

            case CoverEntry.STATUS_CACHED:
            {
                stRet = TStatus.ECached;
                break;
            }

            case CoverEntry.STATUS_DEFAULT:
            {
                stRet = TStatus.EDefault;
                break;
            }

            default:
                break;
                
        }
        
        return stRet;
    }
    
    /**
     * 加载封面资源
     * @param strId 书籍ID
     * @return
     */
    public Bitmap getCover(String strId)
    {
        // Passes an empty url, so an id with no entry gets mDefault and no download is queued,
        // because addEntry ignores empty urls.
        return getCover(strId, "");
    }
    
    /**
     * Never waits on the network. It returns a stored or cached bitmap, or mDefault while a
     * download is queued. An empty or null id returns null.
     */
    public Bitmap getCover(String strId, String strUrl, boolean bCheckExists)
    {
        Bitmap pBitmap = null;
        
        if (null == strId || strId.length() <= 0)
        {
            return pBitmap;
        }
        
        // When bCheckExists is set, a novel known to CacheManager never starts a download, and a
        // missing stored cover falls back to mDefault.
        if (bCheckExists)
        {
            final CacheManager pManager = CacheManager.getInstance(UiStorage.getContext());
            if (null != pManager && pManager.isNovelExist(strId))
            {
                Bitmap cover = pManager.getNovelCover(strId);
                if (null == cover)
                {
                    cover = mDefault;
                }
                
                return cover;
            }
        }
        
        int nSize = (null != mCaches) ? mCaches.size() : 0;
        CoverEntry pEntry = null;
        CoverEntry pFound = null;
        
        for(int nIdx = 0; nIdx < nSize; nIdx++)
        {
            pEntry = mCaches.elementAt(nIdx);
            if ((null != pEntry) && (pEntry.mId.equals(strId)))
            {
                pFound = pEntry;
                // A hit at any index above 0 is moved to the end, which is where sendNext looks
                // first.
                if(nIdx > 0)
                {
                    mCaches.remove(nIdx);
                    mCaches.add(pEntry);
                }
                break;
            }
        }
        
        if (null != pFound)
        {
            switch(pFound.mStatus)
            {
                case CoverEntry.STATUS_CACHED:
                {
                    pBitmap = pFound.mBitmap;
                    break;
                }
                
                case CoverEntry.STATUS_REQUEST:
                {
                    pBitmap = mDefault;
                    break;
                }
                
                case CoverEntry.STATUS_DEFAULT:
                {
                    pBitmap = mDefault;
                    break;
                }
                
                // A failed entry is set back to pending, so the sendNext call below retries it.
                case CoverEntry.STATUS_PENDING:
                case CoverEntry.STATUS_FAILED:
                {
                    pFound.mStatus = CoverEntry.STATUS_PENDING;
                    pBitmap = mDefault;
                    break;
                }
            }
        }
        else
        {
            // The new entry is pending, so the sendNext call below can start its download at once
            // unless another request is in flight.
            addEntry(strId, strUrl);
            pBitmap = mDefault;
        }
        
        // Runs on every lookup, so queued entries keep being sent even when the requested id was
        // already cached.
        sendNext();
        
        return pBitmap;
    }
    
    public Bitmap getCover(String strId, String strUrl)
    {
        return getCover(strId, strUrl, true);
    }
    
    @Override
    public void handleResult(final byte[] aData, final int aMode, final int aErrCode)
    {
        // TASK_TYPE_NOVEL_IMG is the mode that sendNext passes to obtainTask, and doCancel cancels
        // by the same value. Results with any other mode are ignored.
        if (Constants.TASK_TYPE_NOVEL_IMG == aMode && null != mRequest)
        {
            synchronized (mRequest)
            {
                if (aErrCode == NetConfig.ERROR_CODE_NONE)
                {
                    // Bytes that match a default fingerprint are not decoded. The listener then
                    // receives mDefault, and CacheManager is not updated.
                    final boolean bIsDefault = isDefault(aData);
                    if (mRequest.saveBitmap(aData, bIsDefault))
                    {
                        if (!bIsDefault)
                        {
                            final CacheManager pManager = CacheManager.getInstance(UiStorage.getContext());
                            // Only a novel that CacheManager already knows gets its stored cover
                            // updated; other covers live only in mCaches.
                            if (null != pManager && null != pManager.getNovel(mRequest.mId))
                            {
                                Novel pNovel = pManager.getNovel(mRequest.mId);
                                pManager.updateNovelCover(pNovel, mRequest.mBitmap);
                            }
                        }
                        
                        if (null != mListener)
                        {
                            mListener.onCoverResponse(mRequest.mId, bIsDefault ? mDefault : mRequest.mBitmap);
                        }
                    }
                }
                else
                {
                    // The entry stays FAILED until getCover sets it back to pending, so an error
                    // is not retried on its own.
                    mRequest.mStatus = CoverEntry.STATUS_FAILED;
                }
                
                // mRequest must be cleared first, because sendNext returns immediately while a
                // request is set.
                mRequest = null;
                sendNext();
            }
        }
    }
    
    @Override
    public void notifyData(byte[] aData, int aMode, int aRedirects)
    {
        
    }
    
    /**
     * Does nothing for a null or empty url. When the cache is full, the entry at index 0 is moved
     * to the end and reused for the new id, losing its bitmap. If that entry has STATUS_REQUEST,
     * the cover tasks are cancelled first.
     */
    private void addEntry(String strId, String strUrl)
    {
        if ((null != strUrl) && (strUrl.length() > 0))
        {
            if (null == mCaches)
            {
                mCaches = new Vector<CoverEntry>(MAX_CACHES);
            }
            
            CoverEntry pEntry = null;
            if(mCaches.size() >= MAX_CACHES)
            {
                pEntry = mCaches.remove(0);
                mCaches.add(pEntry);
                if(CoverEntry.STATUS_REQUEST == pEntry.mStatus)
                {
                    doCancel();
                }
                pEntry.mId = strId;
                pEntry.mUrl = strUrl;
            }
            else
            {
                pEntry = new CoverEntry(strId, strUrl);
                mCaches.add(pEntry);
            }
            pEntry.mStatus = CoverEntry.STATUS_PENDING;
            pEntry.reset();
        }
    }
    
    synchronized private void sendNext()
    {
        if (null != mRequest)
        {
            return;
        }
        
        int nSize = (null != mCaches) ? mCaches.size() : 0;
        CoverEntry pEntry = null;
        // Scans from the end, so the most recently added or touched pending cover is sent first.
        // Example: with pending entries for A and then B, B is downloaded before A.
        for(int nIdx = nSize - 1; nIdx >=0; nIdx--)
        {
            pEntry = mCaches.elementAt(nIdx);
            if (null != pEntry && pEntry.mStatus == CoverEntry.STATUS_PENDING)
            {
                mRequest = pEntry;
                break;
            }
        }
        
        if (null != mRequest)
        {
            // The TASK_TYPE_NOVEL_IMG mode routes the result back to handleResult and lets
            // doCancel find the task.
            NetTask pTask = AppUtils.obtainTask(mRequest.mUrl, Constants.HTTP_PORT, Constants.TASK_TYPE_NOVEL_IMG, 
                    NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
            pTask.setPriority(NetConfig.PRIORITY_LOW);
            AppUtils.addTask(pTask, false, false);
        }
    }
    
    private void initialize()
    {
        final Context pContext = UiStorage.getContext();
        mDefault = BitmapFactory.decodeResource(pContext.getResources(), R.drawable.defaultcover);

        if (null != mDefault)
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // Re-encoding the default cover as JPEG gives the byte fingerprint that isDefault
            // compares downloaded images against.
            mDefault.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
            byte[] aBytes = byteStream.toByteArray();
            DEFAULT_IMG_MD5_2 = getImgMD5(aBytes);
            try
            {
                byteStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    // 判断是否为默认封面
    private boolean isDefault(byte[] aBytes)
    {
        // Compares the getImgMD5 value of the downloaded bytes with both stored fingerprints.
        final String aMD5 = getImgMD5(aBytes);
        return (aMD5.equals(DEFAULT_IMG_MD5_1) || aMD5.equals(DEFAULT_IMG_MD5_2));
    }

    private static String getImgMD5(byte[] imgBytes) 
    {
        // Remains empty if the MD5 digest is not available.
        String aMD5 = "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5"); 
            byte[] thedigest = md.digest(imgBytes); 
            for (int i = 0; i < thedigest.length; i++) 
            { 
                aMD5 = Integer.toHexString(thedigest[i]&0xFF);
                if (aMD5.length() == 1) { aMD5 = '0' + aMD5;} 
            } 
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        
        return aMD5;
    }
    
    private void clearAll()
    {
        // After this, getCover returns null wherever it would have returned the default cover.
        mDefault = null;
        
        if(null != mCaches) 
        {
            CoverEntry pEntry = null;
            int nSize = mCaches.size();
            for(int nIdx = 0; nIdx < nSize; nIdx++)
            {
                pEntry = mCaches.elementAt(nIdx);
                pEntry.reset();
            }
            mCaches.clear();
        }
    }
    
    private void doCancel()
    {
        AppUtils.doCancel(Constants.TASK_TYPE_NOVEL_IMG);
    }
    
    /**
     * Private, so instances come only from getInstance.
     */
    private CoverProvider()
    {
        mBitmapOptions = new BitmapFactory.Options();
        mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        mBitmapOptions.inPurgeable = true;
    }
}
