/*
 * Keeps one shared cache of novels and chapters. Most public methods are synchronized
 * pass-throughs to a NovelManager, returning 0, false or null when there is no manager, while
 * chapter text and chapter catalogs are fetched over HTTP through a NetworkAgent. Each outgoing
 * request first appends a TaskInfo to mTasks, then hands a NetTask to the agent with this object
 * as its observer. When a result arrives, handleResult takes the oldest queued TaskInfo, so
 * results are paired with requests purely by queue order. The XML reply is then parsed with DOM,
 * chapter text or catalog rows are written to the store as requested, and the waiting
 * CacheObserver is told the outcome.
 */
package com.gardevo.book.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.gardevo.book.features.Constants;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.framework.UiStorage;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.network.NetworkAgent;
import com.gardevo.utils.HttpUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Obtained only through getInstance, because the private initialize step is what creates the
 * manager, the network agent and the task queue that nearly every method relies on.
 */
public final class CacheManager implements NetTask.IObserver {
    /**
     * Callback for callers of the content and catalog requests; the STATUS codes below are the
     * only values passed as nStatus by this class.
     */
    public static interface CacheObserver {
        public final int STATUS_NONE            = 0x0000;
        public final int STATUS_REQUEST         = 0x0001;
        public final int STATUS_RESPONSE        = 0x0002;
        public final int STATUS_ERROR           = 0x0003;
        public final int STATUS_NO_SPACE        = 0x0004;
        public final int STATUS_EXISTS          = 0x0005;
        public final int STATUS_NO_SD_CARD      = 0x0006;

        /**
         * nErrCode is the network error code from handleResult and 0 everywhere else; aData is a
         * ChapterContent or null; bChaptersList is true only for catalog requests.
         */
        public void onNewStatus(int nStatus, int nErrCode,
                                Object aData, boolean bChaptersList);
    }

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static CacheManager       mInstance     = null;
    private NovelManager              mNovelMgr;
    private NetworkAgent              mAgent;

    /**
     * FIFO of pending requests: senders append at the end and handleResult removes index 0, so the
     * order of entries must match the order in which the agent delivers results.
     */
    private Vector<TaskInfo>          mTasks;
    /**
     * Only stored and handed back by the setter and getter below; nothing else in this class reads
     * it.
     */
    private NodeList                  mBookmarkNodeItems;

    /**
     * Describes one pending request: the first constructor is for chapter text and the second is
     * for a catalog, and mChapterList tells handleResult which one it is.
     */
    final class TaskInfo {
        public Novel                 mNovel;
        public Chapter               mChapter;
        /**
         * When true, parseNode writes the fetched text, and any alternative sources, back into the
         * store.
         */
        public boolean               mSaveIt;
        public CacheObserver         mObserver;
        public String                mNovelId;
        /**
         * True for catalog requests, where a null parsed result is not treated as an error.
         */
        public boolean               mChapterList;

        /**
         * mNovelId stays null here; chapter-content replies are keyed by mNovel and mChapter
         * instead.
         */
        TaskInfo(Novel aNovel, Chapter aChapter, boolean bSaveIt,
                 CacheObserver pObserver) {
            super();

            this.mNovel      = aNovel;
            this.mChapter    = aChapter;
            this.mSaveIt     = bSaveIt;
            this.mObserver   = pObserver;
            this.mChapterList= false;
        }

        /**
         * mNovel and mChapter stay null, so the duplicate check in sendRequest never matches a
         * catalog entry.
         */
        TaskInfo(String strNovelId, CacheObserver pObserver) {
            super();

            this.mNovelId   = strNovelId;
            this.mObserver  = pObserver;
            this.mChapterList = true;
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized CacheManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance   = new CacheManager();
            mInstance.initialize(context);
        }

        return mInstance;
    }

    /**
     * Cancels both kinds of task this class issues and drops every queued TaskInfo, so pending
     * observers receive no further callbacks from those entries.
     */
    public void cancel() {
        if (mAgent != null) {
            mAgent.doCancel(Constants.TASK_TYPE_GET_CHAPTER);
            mAgent.doCancel(Constants.TASK_TYPE_CATALOG);
        }

        if (mTasks != null) {
            mTasks.clear();
        }
    }

    public void setBookmarkNodeItems(NodeList aNodeItems){
        mBookmarkNodeItems = aNodeItems;
    }

    public NodeList getBookmarkNodeItems(){
        return mBookmarkNodeItems;
    }

    //=======================
    // Data base wrappers
    //=======================
    public synchronized void removeAll() {
        if (mNovelMgr != null) {
            mNovelMgr.removeAllNovel();
        }
    }

    public synchronized void clearCache() {
        if (mNovelMgr != null) {
            mNovelMgr.clearCache();
        }
    }

    public synchronized void clearExpiredChapterContent() {
        if (null != mNovelMgr) {
            mNovelMgr.clearExpiredChapterContent();
        }
    }

    public synchronized void transferData() {
        if (mNovelMgr != null) {
            mNovelMgr.transferData();
        }
    }

    public synchronized int getNovelCount() {
        return mNovelMgr != null ? mNovelMgr.getNovelCount() : 0;
    }

    /**
     * Callers get null, not an empty list, when the manager is missing.
     */
    public synchronized List<Novel> getSubscribedNovelList() {
        return mNovelMgr != null ? mNovelMgr.getSubscribedNovelList() : null;
    }

    public synchronized List<Novel> getNovelList() {
        return mNovelMgr != null ? mNovelMgr.getNovelList() : null;
    }

    public synchronized Novel getNovel(String md) {
        return mNovelMgr != null ? mNovelMgr.getNovel(md) : null;
    }

    public synchronized Novel getNovel(String md, String groupId) {
        return mNovelMgr != null ? mNovelMgr.getNovel(md, groupId) : null;
    }

    public synchronized Bitmap getNovelCover(String md) {
        return mNovelMgr != null ? mNovelMgr.getNovelCover(md) : null;
    }

    public synchronized Bitmap getNovelCover(Novel aNovel) {
        return mNovelMgr != null ? mNovelMgr.getNovelCover(aNovel) : null;
    }

    public synchronized boolean isNovelCoverCached(Novel aNovel) {
        return mNovelMgr != null ? mNovelMgr.isNovelCoverCached(aNovel) : false;
    }

    public synchronized boolean addNovel(Novel novel, Bitmap bmp) {
        return mNovelMgr != null ? mNovelMgr.addNovel(novel, bmp) : false;
    }

    public synchronized boolean removeNovel(String md) {
        return mNovelMgr != null ? mNovelMgr.removeNovel(md) : false;
    }

    public synchronized boolean removeNovel(Novel novel) {
        return mNovelMgr != null ? mNovelMgr.removeNovel(novel) : false;
    }

    public synchronized boolean removeAllNovel() {
        return mNovelMgr != null ? mNovelMgr.removeAllNovel() : false;
    }

    public synchronized boolean updateNovel(Novel novel) {
        return mNovelMgr != null ? mNovelMgr.updateNovel(novel) : false;
    }

    public synchronized void clearAllChapters(String md) {
        if (null != mNovelMgr) {
            mNovelMgr.clearAllChapters(md);
        }
    }

    public synchronized void adjustLastReadChapter(String md) {
        if (null != mNovelMgr) {
            mNovelMgr.adjustLastReadChapter(md);
        }
    }

    public synchronized boolean updateNovelCover(Novel novel, Bitmap coverBmp) {
        return mNovelMgr != null ? mNovelMgr.updateNovelCover(novel, coverBmp) : false;
    }

    public synchronized boolean isNovelExist(String md, String groupId) {
        return mNovelMgr != null ? mNovelMgr.isNovelExist(md, groupId) : false;
    }

    public synchronized boolean isNovelExist(String md) {
        return mNovelMgr != null ? mNovelMgr.isNovelExist(md) : false;
    }

    public synchronized boolean isNovelExist(Novel aNovel) {
        return mNovelMgr != null ? mNovelMgr.isNovelExist(aNovel) : false;
    }

    public synchronized Chapter getChapter(String md, String cmd) {
        return mNovelMgr != null ? mNovelMgr.getChapter(md, cmd) : null;
    }

    public synchronized List<Chapter> getSparseChapterList(String md) {
        return mNovelMgr != null ? mNovelMgr.getSparseChapterList(md) : null;
    }

    public synchronized List<Chapter> getSparseChapterList(Novel novel) {
        return mNovelMgr != null ? mNovelMgr.getSparseChapterList(novel) : null;
    }

    public synchronized List<Chapter> getChapterList(String md, int nStart, int nCount) {
        return mNovelMgr != null ? mNovelMgr.getChapterList(md, nStart, nCount) : null;
    }

    public synchronized List<Chapter> getChapterList(Novel novel, int nStart, int nCount) {
        return mNovelMgr != null ? mNovelMgr.getChapterList(novel, nStart, nCount) : null;
    }

    /**
     * The novel is looked up by its id first, and the chapter is then added to that Novel object.
     */
    public synchronized boolean addChapter(String strMd, Chapter vChapter) {
        final Novel pNovel = mNovelMgr.getNovel(strMd);

        return mNovelMgr != null ?
                mNovelMgr.addChapter(pNovel, vChapter) : false;
    }

    /**
     * Resolves the id to a Novel and delegates to the Novel overload, which is also used for
     * catalog replies in handleResult.
     */
    public synchronized boolean addChapters(String strMd, List<Chapter> aChapters) {
        final Novel pNovel = mNovelMgr.getNovel(strMd);

        return addChapters(pNovel, aChapters);
    }

    public synchronized boolean addChapters(Novel novel, List<Chapter> chapters) {
        return mNovelMgr != null ? mNovelMgr.addChapters(novel, chapters) : false;
    }

    public synchronized boolean saveChapterContent(Novel novel, List<Chapter> chapters) {
        return mNovelMgr != null ? mNovelMgr.saveChapterContent(novel, chapters) : false;
    }

    /**
     * Nothing is looked up unless both ids are non-empty and the manager exists; otherwise null is
     * returned and no observer is called.
     */
    public synchronized ChapterContent getChapterContent(String md, String cmd,
                                    boolean bToLocal, boolean checkLocal, CacheObserver pObserver) {
        ChapterContent content  = null;
        if (!TextUtils.isEmpty(md) && !TextUtils.isEmpty(cmd) && null != mNovelMgr) {
            final Novel novel   = mNovelMgr.getNovel(md);
            final Chapter chapter = mNovelMgr.getChapter(md, cmd);

            content = getChapterContent(novel, chapter, bToLocal, checkLocal, pObserver);
        }

        return content;
    }

    /**
     * Returns content right away only when it is already stored; otherwise it returns null and any
     * fetched text arrives later through pObserver as a STATUS_RESPONSE with a ChapterContent.
     */
    public synchronized ChapterContent getChapterContent(Novel aNovel, Chapter aChapter,
                            boolean bToLocal, boolean checkLocal, CacheObserver pObserver) {
        ChapterContent  content = null;

        // An empty stored string counts as not cached and falls through to the storage checks and
        // the network.
        if (checkLocal) {
            final String strContent = mNovelMgr.getChapterContent(aNovel, aChapter);
            if (null != strContent && strContent.length() > 0) {
                content = new ChapterContent(strContent);
                return content;
            }
        }

        // The storage checks report only when an observer exists. With a null observer the flow
        // reaches sendRequest, which returns at once, so nothing is fetched and null is returned.
        if (!AppUtils.getInstance().isMediaReady() && pObserver != null) {
            pObserver.onNewStatus(CacheObserver.STATUS_NO_SD_CARD, 0,
                    null, false);
        } else if (!AppUtils.getInstance().hasEnoughMassSapce() && pObserver != null) {
            pObserver.onNewStatus(CacheObserver.STATUS_NO_SPACE, 0,
                    null, false);
        } else {
            // bToLocal becomes the TaskInfo save flag, deciding whether the reply is written back
            // to the store.
            sendRequest(aNovel, aChapter, bToLocal, pObserver);
        }

        return content;
    }

    public synchronized void switchSourceContent(Novel aNovel, Source aSource, CacheObserver pObserver) {
        if (null == aNovel || null == aSource || null == pObserver) {
            return;
        }

        // A throwaway Chapter carries the source's id and URL, because sendRequest builds its
        // query from mId and mSourceUrl.
        final Chapter pChapter  = new Chapter();
        pChapter.mId            = aSource.mId;
        pChapter.mSourceUrl     = aSource.mUrl;

        // Saving is off, so parseNode neither updates the stored chapter nor stores the text; the
        // alternative source's content only goes to the observer.
        sendRequest(aNovel, pChapter, false, pObserver);
    }

    //=======================
    // Network wrappers
    //=======================
    public synchronized boolean requestList(String strNovelId, int nBegin, int nEnd, CacheObserver pObserver) {
        boolean bRet            = false;
        NetTask pTask           = null;

        // nBegin equal to nEnd is accepted; for example, begin 5 and end 5 asks for one slot,
        // while begin 6 and end 5 is rejected.
        if (TextUtils.isEmpty(strNovelId) || nBegin < 0 || nBegin > nEnd ||
            null == pObserver) {
            return bRet;
        }

        // The entry is queued before the task is created so that it is already in mTasks when a
        // result comes back.
        TaskInfo pInfo  = new TaskInfo(strNovelId, pObserver);
        mTasks.add(pInfo);

        // Catalog tasks use this object as their observer, so replies land in handleResult under
        // TASK_TYPE_CATALOG.
        pTask = mAgent.obtainTask(Constants.HOST_CATALOG, Constants.HTTP_PORT, Constants.TASK_TYPE_CATALOG,
                                NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
        if (null != pTask) {
            pTask.addParam(Constants.KNovelMD, strNovelId);
            pTask.addParam(Constants.KBegin, "" + nBegin);
            pTask.addParam(Constants.KEnd, "" + nEnd);

            AppUtils.processTask(UiStorage.getContext(), pTask, true);
            bRet    = mAgent.addTask(pTask);

            // Sent only when a task was obtained, with bChaptersList true so the observer can tell
            // catalog events from chapter-content events.
            pInfo.mObserver.onNewStatus(CacheObserver.STATUS_REQUEST,
                                        0, null, true);
        }

        return bRet;
    }

    //=========================
    // NetTask.IObserver
    //=========================
    @Override
    public void notifyData(byte[] aData, int aType, int aErrCode) {
    }

    /**
     * Not synchronized: it relies on Vector's own locking to take the oldest entry and on the
     * synchronized addChapters for storage. The observer is always called at the end, except when
     * no entry could be taken.
     */
    @Override
    public void handleResult(byte[] aData, int aType, int aErrCode) {
        TaskInfo pActive        = null;

        if (null != mTasks) {
            // Takes the oldest pending request, on the assumption that results come back in the
            // same order tasks were queued.
            pActive = mTasks.remove(0);
        }

        if (null == pActive) {
            return;
        }

        int nStatus = CacheObserver.STATUS_RESPONSE;
        ChapterContent pResult  = null;

        if (aErrCode == NetConfig.ERROR_CODE_NONE) {
            try {
                // The reply is decoded as UTF-8; an empty decoded string is reported as
                // STATUS_ERROR without being parsed.
                String strNative = HttpUtils.byteArray2String(aData, "utf-8");
                if (TextUtils.isEmpty(strNative)) {
                    nStatus = CacheObserver.STATUS_ERROR;
                } else {
                    final InputSource pSource = new InputSource(new StringReader(strNative));
                    final DocumentBuilder pBuilder  = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    final Document pDocument        = pBuilder.parse(pSource);

                    switch (aType) {
                        case Constants.TASK_TYPE_GET_CHAPTER: {
                            // Only the first root element is used; if there is none, parseNode
                            // gets null and returns null, which later becomes STATUS_ERROR for a
                            // chapter request.
                            NodeList aItems  = pDocument.getElementsByTagName("root");
                            final int nLength          = aItems != null ? aItems.getLength() : 0;
                            final Element pNode         = nLength > 0 ? (Element) aItems.item(0) : null;
                            pResult   = parseNode(pNode, pActive);
                        }
                        break;

                        case Constants.TASK_TYPE_CATALOG: {
                            // Starts empty so that a reply lacking both count tags makes
                            // Integer.valueOf throw NumberFormatException, which is caught below
                            // and reported as STATUS_ERROR.
                            String strRet   = "";
                            NodeList aNodeItems;

                            aNodeItems = pDocument.getElementsByTagName(Constants.KReturnCode);
                            if (null != aNodeItems && aNodeItems.getLength() > 0 &&
                                aNodeItems.item(0).hasChildNodes()) {
                                strRet  = aNodeItems.item(0).getFirstChild().getNodeValue();
                            }

                            // When the total-number tag is present, its value replaces the return
                            // code read just above, and only this final value decides whether
                            // chapters are parsed.
                            aNodeItems = pDocument.getElementsByTagName(Constants.KTotalNum);
                            if (null != aNodeItems && aNodeItems.getLength() > 0 &&
                                aNodeItems.item(0).hasChildNodes()) {
                                strRet  = aNodeItems.item(0).getFirstChild().getNodeValue();
                            }

                            int nRet    = Integer.valueOf(strRet);
                            // A value of 0 or below leaves the store untouched, yet the observer
                            // still gets STATUS_RESPONSE because catalog requests tolerate a null
                            // result.
                            if (nRet > 0) {
                                aNodeItems = pDocument.getElementsByTagName(Constants.KChapter);

                                final int nLength = aNodeItems.getLength();
                                List<Chapter> pList = new ArrayList<Chapter>();
                                for (int nIdx = 0; nIdx < nLength; nIdx++) {
                                    final Node pNode    = aNodeItems.item(nIdx);

                                    // Only element nodes are turned into chapters; other node
                                    // types in the match list are skipped.
                                    if (Node.ELEMENT_NODE == pNode.getNodeType()) {
                                        final Chapter pChapter = chapterFromNode((Element) pNode);
                                        pList.add(pChapter);
                                    }
                                }

                                // Chapters are added under the novel id queued for this request,
                                // not any id taken from the reply.
                                if (pList.size() > 0) {
                                    addChapters(pActive.mNovelId, pList);
                                }
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }
            } catch (ParserConfigurationException aException) {
                aException.printStackTrace();
                // Each parse or number failure is reported as STATUS_ERROR. The TaskInfo has
                // already been removed, so it is not retried.
                nStatus = CacheObserver.STATUS_ERROR;
            } catch (SAXException aException) {
                aException.printStackTrace();
                nStatus = CacheObserver.STATUS_ERROR;
            } catch (IOException aException) {
                aException.printStackTrace();
                nStatus = CacheObserver.STATUS_ERROR;
            } catch (NumberFormatException aException) {
                aException.printStackTrace();
                nStatus = CacheObserver.STATUS_ERROR;
            }
        } else {
            nStatus = CacheObserver.STATUS_ERROR;
        }

        // A chapter-content request with no parsed result is an error even if the network call
        // succeeded.
        if (!pActive.mChapterList && pResult == null) {
            nStatus = CacheObserver.STATUS_ERROR;
        }

        // The network error code is passed through unchanged, so observers can tell a transport
        // failure (non-zero code) from a bad reply (code equal to NetConfig.ERROR_CODE_NONE).
        pActive.mObserver.onNewStatus(nStatus, aErrCode, pResult,
                pActive.mChapterList);
    }

    /**
     * Reads the first matching descendant for each field and takes only the value of its first
     * child node; a missing or empty tag leaves that field at its default. Only the title is
     * trimmed.
     */
    public static Chapter chapterFromNode(Element aNd) {
        final Chapter aChapter  = new Chapter();
        NodeList aTmp   = aNd.getElementsByTagName(Constants.KChapterCMD);

        if (null != aTmp && aTmp.getLength() > 0 && aTmp.item(0).hasChildNodes()) {
            aChapter.mId    = aTmp.item(0).getFirstChild().getNodeValue();
        }

        aTmp   = aNd.getElementsByTagName(Constants.KChapterName);
        if (null != aTmp && aTmp.getLength() > 0 && aTmp.item(0).hasChildNodes()) {
            aChapter.mTitle = aTmp.item(0).getFirstChild().getNodeValue();
            aChapter.mTitle = aChapter.mTitle.trim();
        }

        aTmp   = aNd.getElementsByTagName(Constants.KUrl);
        if (null != aTmp && aTmp.getLength() > 0 && aTmp.item(0).hasChildNodes()) {
            aChapter.mSourceUrl = aTmp.item(0).getFirstChild().getNodeValue();
        }

        return  aChapter;
    }

    /**
     * Returns null only when there is no element or no TaskInfo; a missing chapterContent tag
     * still yields a ChapterContent holding null text.
     */
    private ChapterContent parseNode(final Element aElement, final TaskInfo pCurrent) {
        ChapterContent  pContent = null;
        NodeList        pList   = null;
        String  strContent      = null;

        if (aElement == null || pCurrent == null) {
            return  null;
        }

        pList   = aElement.getElementsByTagName("chapterContent");
        Node pChapterContentNode    = null;
        if (pList != null && pList.getLength() > 0) {
            // Only the first child node's value is read, so text split across several child nodes
            // is cut short at the first one.
            pChapterContentNode = pList.item(0).getFirstChild();
        }

        if (pChapterContentNode != null) {
            strContent  = pChapterContentNode.getNodeValue();
        }

        // Sources are attached to the queued Chapter object and then saved with updateChapter
        // before the text is stored.
        if (pCurrent.mChapter != null && pCurrent.mSaveIt) {
            pList   = aElement.getElementsByTagName("similarChapter");

            if (pList != null && pList.getLength() > 0) {
                final int nLength = pList.getLength();
                for (int nIdx = 0; nIdx < nLength; nIdx++) {
                    final Node pNode = pList.item(nIdx);
                    if (Node.ELEMENT_NODE == pNode.getNodeType()) {
                        final Source pSource    = fromXml((Element) pNode);
                        pCurrent.mChapter.addSource(pSource);
                    }
                }
            }

            mNovelMgr.updateChapter(pCurrent.mNovel, pCurrent.mChapter);
        }

        // The text is stored whenever saving was requested, even when strContent is null.
        if (pCurrent.mSaveIt) {
            mNovelMgr.addChapterContent(pCurrent.mNovel, pCurrent.mChapter, strContent);
        }

        pContent = new ChapterContent(strContent, false);

        return pContent;
    }

    /**
     * Mirrors chapterFromNode for alternative sources, but the name is kept untrimmed; a missing
     * tag leaves that field at its default.
     */
    private Source fromXml(Element aElement) {
        Source pSource  = null;

        if (null == aElement) {
            return pSource;
        }

        pSource         = new Source();

        NodeList cmds   = aElement.getElementsByTagName(Constants.KChapterCMD);
        if  (null != cmds && cmds.getLength() > 0 && cmds.item(0).hasChildNodes()) {
            pSource.mId     = cmds.item(0).getFirstChild().getNodeValue();
        }

        NodeList names   = aElement.getElementsByTagName(Constants.KChapterName);
        if  (null != names && names.getLength() > 0 && names.item(0).hasChildNodes()) {
            pSource.mName    = names.item(0).getFirstChild().getNodeValue();
        }

        NodeList urls   = aElement.getElementsByTagName(Constants.KUrl);
        if  (null != urls && urls.getLength() > 0 && urls.item(0).hasChildNodes()) {
            pSource.mUrl    = urls.item(0).getFirstChild().getNodeValue();
        }

        return  pSource;
    }

    /**
     * A missing agent, observer or chapter makes it return silently, with no status sent to
     * anyone.
     */
    private void sendRequest(Novel aNovel, Chapter aChapter, boolean bToLocal, CacheObserver pObserver) {
        if (null == mAgent || null == pObserver || null == aChapter) {
            return ;
        }

        // A request for the same chapter is already pending
        int nSize   = mTasks.size();
        // A request is a duplicate when both its novel and chapter are equal to a queued entry;
        // the caller then gets STATUS_EXISTS and no second task is sent.
        for (int nIdx = 0; nIdx < nSize; nIdx++) {
            final TaskInfo pEntity = mTasks.elementAt(nIdx);
            if (aNovel.equals(pEntity.mNovel) &&
                aChapter.equals(pEntity.mChapter)) {
                pObserver.onNewStatus(CacheObserver.STATUS_EXISTS,
                                    0, null, false);
                return;
            }
        }

        final TaskInfo pInfo  = new TaskInfo(aNovel, aChapter, bToLocal, pObserver);
        mTasks.add(pInfo);

        NetTask pTask = mAgent.obtainTask(Constants.HOST_CHAPTER_CONTENT, Constants.HTTP_PORT,
                                        Constants.TASK_TYPE_GET_CHAPTER, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
        // Turned off for chapter-content tasks only; catalog tasks in requestList keep the task's
        // own setting.
        pTask.setNotifying(false);
        pTask.addParam(Constants.KChapterCMD, aChapter.mId);
        // The source URL is encoded before being sent as a query parameter, while the chapter id
        // is passed as it is.
        pTask.addParam(Constants.KUrl, HttpUtils.encodeUrl(aChapter.mSourceUrl));
        AppUtils.processTask(UiStorage.getContext(), pTask, true);

        mAgent.addTask(pTask);

        // The requester gets STATUS_REQUEST once the task has been handed to the agent; the reply
        // arrives later through handleResult.
        pInfo.mObserver.onNewStatus(CacheObserver.STATUS_REQUEST,
                                    0, null, false);
    }

    /**
     * Runs once from getInstance; every wrapper's null check on mNovelMgr guards against a missing
     * manager.
     */
    private void initialize(Context context) {
        mNovelMgr           = new NovelManager(context);
        mAgent              = new NetworkAgent();
        mTasks              = new Vector<TaskInfo>();
    }
}
