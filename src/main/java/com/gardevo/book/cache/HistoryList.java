/*
 * Keeps a most-recent-first list of text entries and stores it as one entry per line in
 * history.dat under the app's files folder. The constructor loads the file. addItem inserts
 * entries at the front, or moves existing ones there, under a size cap, and the getList overloads
 * and isExist read the list. Changes reach disk only when save2Local runs, which doFinalize does
 * before releasing the list. clear empties both the list and the file.
 */
package com.gardevo.book.cache;

import android.content.Context;

import com.gardevo.book.framework.UiStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class HistoryList implements UiStorage.Entity
{
    private final String mFileName = "history.dat";
    
    /**
     * Only addItem enforces this cap; loadHistory reads every line of the file regardless of it.
     */
    private int mMaxItems = 10;
    private String mFolder;
    private List<String> mHistory;
    private File mSaveFile;
    /**
     * Opened and closed within a single save2Local call and reset to null afterwards, so each save
     * writes through a fresh stream.
     */
    private OutputStreamWriter mSaveWriter;
    /**
     * addItem sets this to the trimmed input, even when that input is blank, and setLatestKeyword
     * sets it directly. It can therefore differ from getLatest.
     */
    private String mLatestKeyword;

    synchronized public static HistoryList getInstance()
    {
        HistoryList pHistoryList;
        final UiStorage.Entity pObj = UiStorage.getEntity(HistoryList.class);
        if (null == pObj)
        {
            pHistoryList = new HistoryList();
            UiStorage.setEntity(pHistoryList);
        }
        else
        {
            pHistoryList = (HistoryList) pObj;
        }
        
        return pHistoryList;
    }
    
    @Override
    public void doFinalize()
    {
        // Saving must come first, because save2Local does nothing once mHistory is null or empty.
        save2Local();
        if (null != mHistory)
        {
            mHistory.clear();
            mHistory = null;
        }
        mSaveFile = null;
    }
    
    private HistoryList()
    {
        initialize();
    }
    
    /**
     * Returns false only for null or blank input; otherwise the trimmed entry ends up at index 0.
     * An entry already present is moved to the front, not duplicated. Example: with mMaxItems 10
     * and ten entries, a new entry drops the one at index 9 and becomes index 0, leaving ten.
     */
    public boolean addItem(final String aItem)
    {
        boolean bSucc = false;
        if (null == aItem)
        {
            return bSucc;
        }
        
        mLatestKeyword = aItem.trim();
        if (mLatestKeyword.length() <= 0)
        {
            return bSucc;
        }
        
        int nSize = mHistory.size();
        String strEntry = null;
        for (int nIdx = 0; nIdx < nSize; nIdx++)
        {
            strEntry = mHistory.get(nIdx);
            if (null != strEntry && strEntry.equals(mLatestKeyword))
            {
                bSucc = true;
                mHistory.remove(nIdx);
                mHistory.add(0, mLatestKeyword);
                break;
            }
        }
        
        if (!bSucc)
        {
            // Only one entry is removed per add, so after lowering mMaxItems below the current
            // size, the list keeps its size instead of shrinking.
            if (nSize >= mMaxItems)
            {
                mHistory.remove(nSize - 1);
            }
            
            bSucc = true;
            mHistory.add(0, mLatestKeyword);
        }
        
        return bSucc;
    }
    
    /**
     * Returns the live list, so changes made by callers affect the history and what save2Local
     * writes.
     */
    public List<String> getList()
    {
        return mHistory;
    }
    
    public String getLatest()
    {
        String strHis = null;
        if (null == mHistory || mHistory.size() <= 0)
        {
            return strHis;
        }
        
        strHis = mHistory.get(0);
        
        return strHis;
    }
    
    public String getLatestKeyword()
    {
        return mLatestKeyword;
    }
    
    public void setLatestKeyword(String aKeyWord)
    {
        this.mLatestKeyword = aKeyWord;
    }
    
    public List<String> getList(final String strKeyword)
    {
        return getList(strKeyword, 5);
    }
    
    /**
     * strKeyword must be non-null. An empty keyword returns the newest nCount entries; otherwise,
     * entries containing the keyword are returned newest first, up to nCount. Example: with
     * history ["harry potter", "dune", "potter"], keyword "potter" and count 5 give ["harry
     * potter", "potter"]. A non-positive nCount returns null, not an empty list.
     */
    public List<String> getList(final String strKeyword, final int nCount)
    {
        if (nCount <= 0)
        {
            return null;
        }
        
        
        int nSize = mHistory.size();
        List<String> aResult = new ArrayList<String>();
        String strItem = null;
        int nNum = 0;
        for (int nIdx = 0; nIdx < nSize; nIdx++)
        {
            strItem = mHistory.get(nIdx);
            if (strKeyword.length() > 0)
            {
                if (strItem.contains(strKeyword))
                {
                    aResult.add(strItem);
                    ++nNum;
                    if (nNum >= nCount)
                    {
                        break;
                    }
                }
            }
            else
            {
                aResult.add(strItem);
                ++nNum;
                if (nNum >= nCount)
                {
                    break;
                }
            }
        }
        
        return aResult;
    }
    
    /**
     * Uses an exact, case-sensitive match, and a null argument never matches.
     */
    public boolean isExist(final String aParam)
    {
        int nSize = mHistory.size();
        String strItem = null;
        for (int nIdx = 0; nIdx < nSize; nIdx++)
        {
            strItem = mHistory.get(nIdx);
            if (null == aParam)
            {
                continue;
            }
            if (aParam.equals(strItem))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public void save2Local()
    {
        // An empty list writes nothing and leaves any earlier file in place; clear is what deletes
        // that file.
        if (null == mHistory || mHistory.size() <= 0)
        {
            return;
        }
        
        final String strPath = getPath();
        int nSize;
        StringBuffer pBuffer;
        
        try
        {
            if (null == mSaveFile)
            {
                mSaveFile = new File(strPath);
            }
            // The file is deleted and recreated so that the write replaces all old content.
            if (mSaveFile.exists())
            {
                mSaveFile.delete();
            }
            
            mSaveFile.createNewFile();
            pBuffer = new StringBuffer();
            nSize = mHistory.size();
            for (int nIdx = 0; nIdx < nSize; nIdx++)
            {
                String strEntry = mHistory.get(nIdx);
                pBuffer.append(strEntry);
                pBuffer.append("\n");
            }
            
            if (null == mSaveWriter)
            {
                // Uses the platform default charset, the same one the InputStreamReader uses in
                // loadHistory.
                mSaveWriter = new OutputStreamWriter(new FileOutputStream(mSaveFile));
            }
            mSaveWriter.write(pBuffer.toString());
            mSaveWriter.close();
            mSaveWriter = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            try
            {
                // On failure the writer is closed and dropped, so the next save opens a new one.
                if (null != mSaveWriter)
                {
                    mSaveWriter.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mSaveWriter = null;
        }
    }
    
    public void clear()
    {
        if (null != mHistory)
        {
            mHistory.clear();
        }
        
        final String strPath = getPath();
        try
        {
            if (null == mSaveFile)
            {
                mSaveFile = new File(strPath);
            }
            if (mSaveFile.exists())
            {
                mSaveFile.delete();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void initialize()
    {
        mHistory = new ArrayList<String>();
        Context pContext = UiStorage.getContext();
        if (pContext != null)
        {
            mFolder = UiStorage.getContext().getFilesDir().getAbsolutePath() + "/";            
        }
        else
        {
            // Fixed folder used when UiStorage has no context.
            mFolder = "/data/data/com.gardevo.book/files/";
        }
        loadHistory();
    }
    
    private void loadHistory()
    {
        final String strPath = getPath();
        char[] readBuffer;
        StringBuffer pBuffer;
        InputStreamReader pReader = null;
        try
        {
            if (null == mSaveFile)
            {
                mSaveFile = new File(strPath);
            }
            if (!mSaveFile.exists())
            {
                return;
            }
            
            pReader = new InputStreamReader(new FileInputStream(mSaveFile));
            readBuffer = new char[1024];
            pBuffer = new StringBuffer();
            int nLen = pReader.read(readBuffer);
            // Reads the whole file into pBuffer in chunks of up to 1024 chars until read returns
            // -1.
            while (nLen > 0)
            {
                // only the chars read in this pass are valid
                pBuffer.append(readBuffer, 0, nLen);
                nLen = pReader.read(readBuffer);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            readBuffer = null;
            pBuffer = null;
        }
        finally
        {
            try
            {
                if (null != pReader)
                {
                    pReader.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        if (null != pBuffer && pBuffer.length() > 0)
        {
            int nPos = 0;
            int nFrom = 0;
            String strItem;
            String strBuffer = pBuffer.toString();
            while (nFrom < strBuffer.length())
            {
                // Every entry ends with a newline, so text after the last newline is not loaded. A
                // newline at index 0 also stops parsing. addItem never stores blank entries, so a
                // file written by save2Local does not start with a newline.
                nPos = strBuffer.indexOf("\n", nFrom);
                if (nPos <= 0)
                {
                    break;
                }
                strItem = strBuffer.substring(nFrom, nPos);
                mHistory.add(strItem);
                nFrom = nPos + 1;
            }
            
            readBuffer = null;
            pBuffer = null;
        }
    }
    
    private String getPath()
    {
        StringBuffer pBuffer = new StringBuffer();
        pBuffer.append(mFolder);
        pBuffer.append(mFileName);
        return pBuffer.toString();
    }
    
    public int getCount()
    {
        return (null != mHistory) ? mHistory.size() : 0;
    }
    
    /**
     * Affects only later addItem calls; entries already in the list are not trimmed.
     */
    public void setMaxItems(int aMax)
    {
        mMaxItems = aMax;
    }

}
