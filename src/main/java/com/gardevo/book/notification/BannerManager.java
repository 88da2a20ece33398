/*
 * Keeps banners for the three TYPE_ values. Downloaded XML sources are checked against a stored
 * version, written under the app's files directory and parsed for banner image URLs. The images
 * are then fetched through a NetworkAgent and saved in a subdirectory per type. Reads are lazy:
 * getBannerSize, getBanner and getQQBanner call checkType, which rebuilds the in-memory state from
 * the bundled list and the saved files only while mNeedingRefresh is set for that type. Saving an
 * image sets the flag again, and handleResult feeds each finished image download back in so the
 * next queued one can start.
 */
package com.gardevo.book.notification;

import android.content.Context;
import android.text.TextUtils;

import com.gardevo.book.features.Constants;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.network.NetworkAgent;
import com.gardevo.utils.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BannerManager implements NetTask.IObserver {
    
    public static final int TYPE_QQ_BANNER = 0;
    public static final int TYPE_NOVEL_BANNER = 1;
    public static final int TYPE_CATEGORY = 2;
    public static final int TYPE_MAX = 3;
    /**
     * Last version recorded per type, indexed by the TYPE_ constants. It is static, so every
     * instance shares it, and only loadXMLSource writes it.
     */
    private static String[]  mVersions = {"", "", ""};
    /**
     * Subdirectory name per type, indexed by the TYPE_ constants, so this order must match them.
     */
    private static final String[]  TYPE_PATH = {"UIN","NOVEL","CATE"};
    
    /**
     * Cap used both by reloadBanner for the in-memory list and by saveNovelBanner for the number
     * of files on disk.
     */
    public static final int MAX_BANNERS = 4;
    public static final int MIN_BANNERS = 2;
    
    private static final String PATH = ".HunterBook";
    
    /**
     * Novel banners served by getBanner: bundled ids first, then saved image files, trimmed to
     * MAX_BANNERS.
     */
    private List<BannerItem>    mBanners;
    private NetworkAgent        mAgent;
    /**
     * Download queue built from a downloaded novel XML. mTaskBannerIdx marks the item whose image
     * request is in flight, which is how handleResult ties the returned bytes to an id.
     */
    private List<BannerItem>    mTaskBanners;
    
    private List<String>        mLocalBannerIds;
    /**
     * Per-type dirty flag read by checkType: true means the next read rebuilds that type from
     * disk.
     */
    private boolean[] mNeedingRefresh ={true,true,true};
    private Context mContext;
    private int mTaskBannerIdx;
    private File mInternalPath;
    private BannerItem mQQBanner;
    
    public static BannerManager getInstance(Context aContext)
    {
        // Instances come from Scheduler, since the constructor is package-private.
        return Scheduler.getBannerManager(aContext);
    }
    
    BannerManager(Context aContext)
    {

        // A null context leaves every field null. Reads still return empty results, because
        // getPathByType then returns null and reloadBanner stops before touching mBanners.
        if (null == aContext)
            return;
        mContext = aContext.getApplicationContext();
        mInternalPath = new File(mContext.getFilesDir(),PATH);
   
        mBanners = new ArrayList<BannerItem>(MAX_BANNERS);
       
        mQQBanner = null;
        for(int i= 0;i<TYPE_MAX; i++)
        {
            // Only the version that loadXMLSource records matters here; the returned document is
            // discarded.
            loadXMLSource(i);
            mNeedingRefresh[i] = true;
        }
        
    }
    
    /**
     * Until an agent is set, both request methods return without queuing anything.
     */
    void setNetworkAgent(NetworkAgent aAgent)
    {
        mAgent = null;
        mAgent = aAgent;
    }
    
    public NetworkAgent getNetworkAgent()
    {
        return mAgent;
    }

    @Override
    public void handleResult(byte[] aData, int aCmd, int aErrCode) {
        
        // Novel banner images are fetched one after another: each success saves the image and
        // requests the next, so a failed download stops the rest of the queue.
        if (Constants.TASK_TYPE_BANNER_IMG == aCmd)
        {
            if (NetConfig.ERROR_CODE_NONE == aErrCode)
            {
                // The index still points at the item whose request just finished, because only one
                // novel image request is issued at a time.
                saveNovelBanner(mTaskBanners.get(mTaskBannerIdx).getMd(), aData);
                mTaskBannerIdx++;
                // After the last item the queue is emptied; the next parse of a downloaded list
                // resets the index to 0.
                if (mTaskBannerIdx >= mTaskBanners.size())
                    mTaskBanners.clear();
                else
                    requestNovelBannerImage(mTaskBanners.get(mTaskBannerIdx).getPath());
            }
        }
        else if (Constants.TASK_TYPE_QQ_BANNER_IMG == aCmd){
        	// The login image is a single request with no queue behind it.
        	if (NetConfig.ERROR_CODE_NONE == aErrCode)
        		saveQQBanner(aData);
        }
    }

    @Override
    public void notifyData(byte[] aBlock, int nCurrent, int nTotal) {
        
    }
    
    private void requestNovelBannerImage(String strUrl)
    {
        NetTask pTask;
        
        // When this returns early, no callback arrives, so handleResult never advances the rest of
        // the novel queue.
        if (TextUtils.isEmpty(strUrl) || null == mAgent)
            return;
        
        pTask = mAgent.obtainTask(strUrl, Constants.HTTP_PORT, Constants.TASK_TYPE_BANNER_IMG,
                                  NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
        if (null != pTask)
            mAgent.addTask(pTask);
    }

    public void requestQQBannerImg(String strUrl){
    	NetTask pTask;

    	if (TextUtils.isEmpty(strUrl) || null == mAgent)
            return;

    	pTask = mAgent.obtainTask(strUrl, Constants.HTTP_PORT, Constants.TASK_TYPE_QQ_BANNER_IMG,
    			NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
    	if (null != pTask)
    		mAgent.addTask(pTask);
    }
    
    /**
     * Returns the type's subdirectory, for example files/.HunterBook/NOVEL for TYPE_NOVEL_BANNER.
     * It creates the parent if needed but not the subdirectory, which the save methods create.
     * Returns null for a type at or above TYPE_MAX, or when no context was given.
     */
    private File getPathByType(int aType){
    	if(aType >=TYPE_MAX){
    		return null;
    	}
    	if(mInternalPath == null){
    		return null;
    	}
    	
    	File apath = mInternalPath;
            if (!apath.exists()) {
                apath.mkdirs();
            }
           
            if (apath.exists()) {
                apath = new File(apath, TYPE_PATH[aType]);
                return apath;
            }
            return null;
    }
    
    private void reloadBanner(int aType)
    {
    	File apath = getPathByType(aType);
    	if(apath == null) return;
    	// Clearing first keeps the rebuild from adding duplicates to what is already held.
    	clearBannerCache(aType);
    	
    	reloadBannerFromLocal(aType) ;
        // The flag is cleared before the scan, so a save that happens later sets it again and
        // forces another rebuild.
        mNeedingRefresh[aType] = false;
        
        File[] all = apath.listFiles();
        if(all == null) return;
        String fileName;
        int len = 0;
        BannerItem pBanner =null;
        for(File one: all){
        	fileName = one.getName();
        	len = fileName.length();
        	// Only the last four characters are compared with Constants.KImgSuffix, and names
        	// shorter than four are skipped. The id is the name without those four characters, so
        	// "a12" plus a four-character suffix yields id "a12".
        	if (len >= 4)
        	{
        		if (!fileName.substring(len - 4).equals(Constants.KImgSuffix))
        			continue;
        	}
        	else
        		continue;
        	
        	String nameItem = fileName.substring(0, len - 4);
        	if(aType == TYPE_NOVEL_BANNER){
        		pBanner = new BannerItem(nameItem, one.getPath());
        		mBanners.add(pBanner);
        		// Bundled ids come first, so they are dropped first. For example, 3 bundled ids
        		// plus 2 files gives size 5 after the fifth add, and the first bundled id is
        		// removed, leaving 4.
        		if (mBanners.size() > MAX_BANNERS) 
        		{
        			mBanners.remove(0);
        		}
        	}else if(aType == TYPE_QQ_BANNER){
        		// Each matching file replaces the previous item, so the last file listed wins.
        		mQQBanner = new BannerItem(nameItem, one.getPath());
        	}
        }
    }
    
    /**
     * Only TYPE_NOVEL_BANNER has a bundled list. Its items get a null path, so
     * BannerItem.getBitmap loads them from assets. Other types add nothing.
     */
    public void reloadBannerFromLocal(int aType)
    {
        if (null == mContext)
            return;
        if(aType == TYPE_NOVEL_BANNER)
        {
            List<String> ids = parseNovelBannerXML(null);
            if (ids == null)
                return;
            BannerItem pBanner =null;
            for (String id : ids)
            {
                pBanner = null;
                pBanner = new BannerItem(id, null);
                mBanners.add(pBanner);                
            }
        }
        
    }
    
    /**
     * Without a document, reads the banner list from the bundled NovelBanner.xml and returns the
     * local id list, or null when the asset is missing, empty or has no banner with content. A
     * downloaded document queues the images of its new banners for download instead.
     */
    private List<String>  parseNovelBannerXML(Document pDocument)
    {
    	boolean fromLocal = pDocument == null ;
        NodeList aNodeItems = null;
        Node pNode = null;
        DocumentBuilder pBuilder = null;
        InputSource inputSouce = null;
        String aFileName = "NovelBanner.xml";
        String pContent = null;
        
        if (fromLocal)
        {
        	try
            {
                pContent = HttpUtils.stream2String(mContext.getAssets().open(aFileName));
                if (null != pContent && pContent.length() > 0)
                {
                    inputSouce = new InputSource(new StringReader(pContent));
                    pBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    pDocument = pBuilder.parse(inputSouce);
                }
            }
            catch(Exception aException)
            {
                aException.printStackTrace();
                pDocument = null;
            }
        }
        
        if (pDocument != null)
        {
            aNodeItems = pDocument.getElementsByTagName("clearAll");
            if (null != aNodeItems && aNodeItems.getLength() > 0)
            {
                // Clearing before the list is read leaves no saved files, so isBannerItemExsit
                // finds none and every banner in the new list is queued again.
                if (aNodeItems.item(0).hasChildNodes())
                {
                    clearBannerImg(TYPE_NOVEL_BANNER);
                }
            }
            
            aNodeItems = pDocument.getElementsByTagName(Constants.KBanner);      
            if (null != aNodeItems && aNodeItems.getLength() > 0)
            {
                // Only the first banner element is tested for content. If it is empty, the whole
                // list is ignored and null is returned.
                if (aNodeItems.item(0).hasChildNodes())
                {
                    if (fromLocal)
                    {
                    	mLocalBannerIds = mLocalBannerIds == null ? new ArrayList<String>() : mLocalBannerIds;
                        mLocalBannerIds.clear();
                    }
                    else
                    {
                        mTaskBanners = (null == mTaskBanners) ? new ArrayList<BannerItem>() 
                                       : mTaskBanners;
                        mTaskBanners.clear();
                        mTaskBannerIdx = 0;
                    }  
                    
                    for (int i = 0; i < aNodeItems.getLength(); i++)
                    {
                        pNode = aNodeItems.item(i);
                        if (Node.ELEMENT_NODE == pNode.getNodeType())
                            parseNovelBannerItem((Element)pNode,fromLocal);
                    }

                    if (!fromLocal && mTaskBanners.size() > 0)
                    {
                        // Only the first request is issued here; handleResult chains the rest.
                        requestNovelBannerImage(mTaskBanners.get(0).getPath());
                    }
                    // The downloaded path also returns mLocalBannerIds, which
                    // handleDownloadBannerXml ignores.
                    return mLocalBannerIds;
                }
            }
        }
        return null;

    }

    private void parseQQBannerXML(Document pDocument)
    {
        NodeList aNodeItems = null;
        Node pNode = null;
        
        if (pDocument != null)
        {
        	aNodeItems = pDocument.getElementsByTagName("loginBanner");
        	if (null != aNodeItems && aNodeItems.getLength() > 0)
        	{
        		if (aNodeItems.item(0).hasChildNodes())
        		{
        			// The text of the first loginBanner element is taken as the image URL.
        			pNode = aNodeItems.item(0).getFirstChild();
        			String strUrl = pNode.getNodeValue();
        			requestQQBannerImg(strUrl);
        		}
        	}
        }
    }
    
    private void parseNovelBannerItem(Element aNode, boolean fromLocal)
    {
        
        String strType, strMd, strUrl;
        
        strType = "";
        NodeList aTmp = aNode.getElementsByTagName(Constants.KBannerType);
        if (null != aTmp && aTmp.getLength() > 0 && aTmp.item(0).hasChildNodes())
            strType = aTmp.item(0).getFirstChild().getNodeValue();
        
        // Items without a type are skipped entirely.
        if (TextUtils.isEmpty(strType))
            return;
        
        strMd = "";
        aTmp = aNode.getElementsByTagName(Constants.KBannerKey);
        if (null != aTmp && aTmp.getLength() > 0 && aTmp.item(0).hasChildNodes())
            strMd = aTmp.item(0).getFirstChild().getNodeValue();
        
        strUrl = "";
        aTmp = aNode.getElementsByTagName(Constants.KBannerValue);
        if (null != aTmp && aTmp.getLength() > 0 && aTmp.item(0).hasChildNodes())
            strUrl = aTmp.item(0).getFirstChild().getNodeValue();
        
        // Login-type items request the TYPE_QQ_BANNER image and add nothing to either list.
        if (strType.equals(Constants.KBannerTypeLogin)){
        	requestQQBannerImg(strUrl);
        }else{
        	// Exchange-type keys are URL-encoded here, and the encoded form then serves as both
        	// the id and the image file name.
        	if (strType.equals(Constants.KBannerTypeExchange))
                strMd = HttpUtils.encodeUrl(strMd);
        	if(fromLocal){
        		mLocalBannerIds.add(strMd);
        	}else if (!isBannerItemExsit(TYPE_NOVEL_BANNER, strMd))
            {
                mTaskBanners.add(new BannerItem(strMd, strUrl));
            }
        }
    }
   
    private boolean isBannerItemExsit(int aType,String strMd)
    {
        File apath = getPathByType(aType);
    	if(apath == null) return false;
         File[] all = apath.listFiles();
        if(all == null) return false;
    	for(File one : all ){
    		if(one.getName().contains(strMd)){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Locked so the delete does not interleave with the save methods. File.delete only removes an
     * empty directory, so the files in it are deleted first.
     */
    public void clearBannerImg(int aType)
    {
        
        synchronized(this)
        {
            clearBannerCache(aType);
            File apath = getPathByType(aType);
            if(apath != null)
            {
                File[] all = apath.listFiles();
                if(all != null)
                    for(File one : all)
                        one.delete();
            	apath.delete();
            }
        }
    
    }
    
    /**
     * Drops only in-memory state and takes no lock. TYPE_CATEGORY has nothing cached, so it is a
     * no-op for that type.
     */
    public void clearBannerCache(int aType)
    {
        
            if(aType == TYPE_NOVEL_BANNER)
                mBanners.clear();
            else if(aType == TYPE_QQ_BANNER)
                mQQBanner = null;
        
    }
    
    public void saveQQBanner(byte[] aImg)
    {
    	File imgfile = null;
        synchronized(this)
        {
        	File apath = getPathByType(TYPE_QQ_BANNER);
            if(apath != null){
               
                if (!apath.exists()) {
                    apath.mkdirs();
                }
               
                if (apath.exists()) {
                    // Always written under the same name, so each save overwrites the previous
                    // login image.
                    imgfile = new File(apath, "qq_img");
                }
            }
            if (imgfile != null)
            {
                try (FileOutputStream ofs = new FileOutputStream(imgfile))
                {
                    ofs.write(aImg);
                    
                    ofs.close();
                    
                    // Set only after a successful write, so getQQBanner rescans the directory on
                    // its next call.
                    mNeedingRefresh[TYPE_QQ_BANNER] = true;
                }
                catch(FileNotFoundException aException)
                {
                    aException.printStackTrace();
                }
                catch(IOException aException)
                {
                    aException.printStackTrace();
                }
            }
        }
    }
    
    /**
     * TYPE_NOVEL_BANNER is parsed directly without saving or version checks. Others are saved and
     * parsed only when the version does not start with "-" and differs from the last one loaded.
     */
    public void saveXMLSource(int aType,byte[] aData ,String strVersion, Document pDocument){

    	if(aType >=TYPE_MAX) return ;
        // Novel sources skip both the version check and the file write.
        if(TYPE_NOVEL_BANNER == aType){
        	handleDownloadBannerXml(aType,pDocument);
        }else if(!strVersion.startsWith("-") && !mVersions[aType].equals(strVersion)){
        	// The version compared above comes from mVersions, which only loadXMLSource sets.
        	File apath = null;
        	if(mInternalPath != null){
        		  if (!mInternalPath.exists()) {
                      mInternalPath.mkdirs();
                  }
                 
                  if (mInternalPath.exists()) {
                      // Stored as "<type>_src.xml", for example "0_src.xml", which is the file
                      // loadXMLSource reads at construction.
                      apath = new File(mInternalPath, aType+"_src.xml");
                  }
        	}
        	
        	 if (apath != null)
             {
                 try (FileOutputStream ofs = new FileOutputStream(apath))
                 {
                     ofs.write(aData);
                     
                     ofs.close();
                     
                     // Parsing runs only after a successful write; a failed write skips it.
                     handleDownloadBannerXml(aType,pDocument);
                 }
                 catch(FileNotFoundException aException)
                 {
                     aException.printStackTrace();
                 }
                 catch(IOException aException)
                 {
                     aException.printStackTrace();
                 }
             }
        }
    }
    
    
    private void handleDownloadBannerXml(int aType,Document pDocument){
    	switch (aType) {
		case TYPE_QQ_BANNER:
			parseQQBannerXML(pDocument);
			break;
		case TYPE_NOVEL_BANNER:
			parseNovelBannerXML(pDocument);
			break;
		// Category sources are written to disk but not parsed.
		case TYPE_CATEGORY:
			
			break;
		default:
			break;
		}
    }
    
   
    
    /**
     * Reads "<type>_src.xml", stores the text of its first version element in mVersions and
     * returns the parsed document. Returns null when the file is missing, fails to parse or has no
     * version text, and in those cases the stored version is left unchanged.
     */
    public Document loadXMLSource(int aType){
    	
    	if(aType >=TYPE_MAX) return null;
        if(mInternalPath != null){
            if (!mInternalPath.exists()) {
                mInternalPath.mkdirs();
            }
            File apath = new File(mInternalPath, aType+"_src.xml");
            if(apath.exists()){
		    	DocumentBuilder pBuilder = null;
		    	try
		        {
		    		Document pdoc = null;
                    pBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    pdoc = pBuilder.parse(apath);
                    NodeList versionNodes = pdoc.getElementsByTagName(Constants.KVersion);
                    if (null != versionNodes && versionNodes.getLength() > 0)
                    {
                        if (versionNodes.item(0).hasChildNodes())
                        {
                        	mVersions[aType]= versionNodes.item(0).getFirstChild().getNodeValue();
                            return pdoc;
                        }
                    }
		        }
		        catch(Exception aException)
		        {
		            aException.printStackTrace();
		        }
            }
       
        }
    	return null;
    }
    
  
    /**
     * Writes the bytes to the id plus Constants.KImgSuffix in the novel subdirectory, then limits
     * the directory to MAX_BANNERS files.
     */
    private void saveNovelBanner(String md, byte[] aImg)
    {
        synchronized(this)
        {
            File imgfile = null;
            File apath = getPathByType(TYPE_NOVEL_BANNER);
            if(apath != null){
               
                if (!apath.exists()) {
                    apath.mkdirs();
                }
               
                if (apath.exists()) {
                    imgfile = new File(apath, md + Constants.KImgSuffix);
                }
            }
            if (imgfile != null)
            {
                try (FileOutputStream ofs = new FileOutputStream(imgfile))
                {
                    ofs.write(aImg);
                    
                    ofs.close();
                    
                    mNeedingRefresh[TYPE_NOVEL_BANNER] = true;
                }
                catch(FileNotFoundException aException)
                {
                    aException.printStackTrace();
                }
                catch(IOException aException)
                {
                    aException.printStackTrace();
                }
            }
            
            File[] all = apath.listFiles();
            if (all != null && all.length > MAX_BANNERS) 
            {
                long maxAge = -1;
                File old = null;
                for(File one : all)
                {
                    // maxAge holds the smallest lastModified seen so far, with -1 meaning none
                    // yet, so old ends as the least recently modified file.
                    if (maxAge < 0 || maxAge > one.lastModified())
                    {
                        old = one;
                        maxAge = one.lastModified();
                    }
                }
                // Only one file is removed per save, so 5 files leave 4.
                old.delete();
            }
        }
    }
    
    
    
    /**
     * Triggers the lazy reload first, so the count includes images saved since the last read.
     */
    public int getBannerSize()
    {
    	int size = 0;
        checkType(TYPE_NOVEL_BANNER);
        size = mBanners != null ? mBanners.size() : 0;
        return  size;
    }
    
    public BannerItem getBanner(int nIndex)
    {
        BannerItem pBanner = null;
        checkType(TYPE_NOVEL_BANNER);
        int nSize = mBanners != null ? mBanners.size() : 0;
        
        // Out-of-range indexes return null instead of throwing.
        if (nIndex >= 0 && nIndex < nSize)
            pBanner = mBanners.get(nIndex);
        
        return pBanner;
    }
    
    
    private void checkType(int nType)
    {
        if(nType >= TYPE_MAX)
            return;
        if(mNeedingRefresh[nType] == true)
        {
            reloadBanner(nType);
        }
    }
    
    /**
     * Forces the next read of every type to rebuild from disk.
     */
    public void resetNeedRefresh(){
        for(int i =0 ; i<TYPE_MAX;i++){
            mNeedingRefresh[i]= true; 
        }
    }
    
    public BannerItem getQQBanner(){
    	checkType(TYPE_QQ_BANNER);
    	return mQQBanner;
    }
}
