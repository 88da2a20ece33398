/*
 * Shows one novel's detail screen: cover, metadata and description, plus three tabs for the brief,
 * the chapter catalog and related novels. The catalog is fetched over HTTP in pieces of up to 100
 * chapters. handleResult parses each XML reply into the in-memory ChapterCache, keyed by each
 * piece's starting offset. Every UI update then goes through mCurHandler messages. Starting to
 * read first makes sure the catalog is loaded and the novel is in CacheManager, then asks for the
 * chapter content. The reader event is posted only when the bit flags in mMasks and the ids in
 * mData show that the content is ready and the one-second prompt has run out.
 */
package com.gardevo.book.features;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Chapter;
import com.gardevo.book.cache.ChapterContent;
import com.gardevo.book.cache.CoverProvider;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.book.views.AppRadioDialog;
import com.gardevo.book.views.MainMarketView;
import com.gardevo.book.views.ScrollLinearLayout;
import com.gardevo.book.views.TabView;
import com.gardevo.book.views.adapter.NovelAdapter;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.HttpUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NovelDetailPage extends AppPage implements 
        TabView.OnTabSwitchListener, AdapterView.OnItemClickListener, NetTask.IObserver,
        NovelAdapter.AdapterGuarder, AppRadioDialog.OnRadioSelectListener,
        CoverProvider.ResponseListener {
    
    /* 每次请求的章节数量 */
    private static final int REQ_CHATPER_STEP = 100;
    
    /* 详情页消息id基数 */
    private static final int KDetailMessageIdBase = 0x800;
    
    /* 请求目录片段 */
    private static final int MSG_REQ_CATALOG_PIECE = KDetailMessageIdBase + 1;
    
    /* 更新目录列表 */
    private static final int MSG_REFRESH_CATALOG_LIST = KDetailMessageIdBase + 2;
    
    /* 更新推荐列表 */
    private static final int MSG_REFRESH_NOVELLIST = KDetailMessageIdBase + 3;
    
    /* 网络异常 */
    private static final int MSG_NET_ERROR = KDetailMessageIdBase + 4;
    
    /* 数据异常 */
    private static final int MSG_DATA_EMPTY = KDetailMessageIdBase + 5;

    /**
     * Posted in place of MSG_REFRESH_CATALOG_LIST when a catalog reply arrives while a start-read
     * is pending (KReadTriggered set).
     */
    private static final int MSG_CHECK_OPENNOVEL = KDetailMessageIdBase + 7;
    
    /**
     * Fires KMessageDelayMs after the reading prompt is shown; it marks the prompt as timed out
     * and lets checkData open the reader.
     */
    private static final int MSG_DELAY_START_READ = KDetailMessageIdBase + 6;
    
    /**
     * Posted from the content observer when loading fails (status 3), so the progress prompt is
     * hidden and the error toast is shown through the handler.
     */
    private static final int MSG_DELAY_START_READ_FAILED = KDetailMessageIdBase + 8;
    
    /**
     * Carries a freshly delivered cover bitmap for the novel currently shown, in msg.obj.
     */
    private static final int MSG_UPDATE_COVER = KDetailMessageIdBase + 9;
    
    /**
     * Minimum time in milliseconds the reading prompt stays up before the reader can be opened.
     */
    private static final int KMessageDelayMs = 1000;
    
    /**
     * Bit flags kept in mMasks; each is a distinct power of two, so setMask, clearMask and
     * isMaskSet can change or test one without touching the others.
     */
    final static int KReadTriggered = 0x1;
    /**
     * Set while the reading prompt is up, so showReadingMessage schedules only one timeout message
     * per attempt.
     */
    final static int KMessageShowing = 0x2;
    /**
     * Set by MSG_DELAY_START_READ once the prompt has been visible for KMessageDelayMs; checkData
     * requires it.
     */
    final static int KMessageTimeout = 0x4;
    /**
     * Set by onCancel; content callbacks, checkData and the pending timeout then do nothing. Each
     * new request clears it.
     */
    final static int KNetworkCanceled = 0x8;
    
    /**
     * Holds the views of the inflated novelitem_detail header, found once in onCreate and refilled
     * by reloadNovelInfo.
     */
    private NovelItemViewPack mNovelViewPack;
    
    /**
     * Container that holds exactly one tab's content at a time. Every switch calls removeAllViews
     * before adding the new tab's root view.
     */
    private RelativeLayout mArean;
    
    /**
     * Three tabs, in this order: 0 brief, 1 catalog, 2 related.
     */
    private TabView mDetailTab;
    
    /**
     * Index of the tab whose content is in mArean. onTabSwitch compares against it so reselecting
     * the same tab does nothing.
     */
    private int mCurIndex;
    
    /* 当前显示的book */
    private Novel mCurNovel;
    
    /* 目录中的第一章 */
    private Chapter mFirstChapter;
    
    /**
     * Brief tab content, inflated once and re-added whenever tab 0 becomes active.
     */
    private ScrollView mBriefScrollView;

    private TextView mBriefView;
    
    /* 目录界面xml的根view */
    private RelativeLayout mCatalogLayout;
    
    /**
     * Related tab content; it holds mRecommendList and the no-recommendation tip.
     */
    private RelativeLayout mRecommendLayout;
    
    private ListView mRecommendList;
    
    /**
     * Loading footer added to mRecommendList while a related request runs and removed when the
     * reply is handled.
     */
    private View mLoadingLayout;
    
    /**
     * Tip text shown only when a related request returns no books. Catalog paths hide it.
     */
    private TextView mNoRecomView;
    
    /**
     * Parent layout into which the novel header layout is inflated and added.
     */
    private LinearLayout mEntityView;
    
    private View mEntityLayout;
    
    private LayoutInflater mLayoutInflter;
    
    private ListView mCatalogList;
    
    /**
     * Section picker built lazily on the first click. reloadNovelInfo sets it to null so the next
     * click builds it again with the new novel's section labels.
     */
    private AppRadioDialog mPickSectionDialog;
    
    /**
     * Shows the label of the 100-chapter range on display. Clicking it opens the section picker.
     */
    private TextView mPickSectionView;
    
    /**
     * Loading indicator inside the catalog tab; shown only for requests made with notifyFlag true.
     */
    private View mCateLoadingLayout;
    
    /**
     * Row holding the section picker; shown only when the novel has more than REQ_CHATPER_STEP
     * chapters.
     */
    private RelativeLayout mPickChapterLayout;
    
    private TextView mBackView;
    
    private TextView mBackShelfView;
    
    /**
     * Backs mCatalogList with a private copy of the current catalog piece.
     */
    private ChapterAdapter mChapterAdapter;
    
    /**
     * Backs the related list. The page is its guarder, so taps on a related novel come back
     * through onNovelItemClick.
     */
    private NovelAdapter mRecommendAdapter;
    
    private int mReqChapterPieceNum;        /* 本次请求的章节数量  */

    /* 相关推荐小说的集合 */
    private List<Novel> mRecommendNovels;
    
    /**
     * Persistent store of novels and their chapters. Checking whether the current novel exists in
     * it decides between adding it and reading its last position.
     */
    private CacheManager mLocalCacheManager;
    
    /* 本地缓存 */
    private ChapterCache mLocalCache;
    
    /* 章节范围选项 */
    private List<String> mAreaItems;

    /**
     * Arguments for the reader event: brightness, novel id and chapter id. composeData fills it,
     * onActivate resets it to null, and checkData posts it.
     */
    Bundle mData;

    /**
     * Scroll container whose motion view is switched to the scrollable child of the active tab.
     */
    private ScrollLinearLayout mScrollLinearLayout;

    /**
     * Bitwise OR of the K* flags above; read and written only through setMask, clearMask and
     * isMaskSet, and reset to 0 by onActivate and onCancel.
     */
    private int mMasks;

    /**
     * Total chapters of the current novel, or -1 before any novel is loaded. It clamps request
     * ends and sizes the section list.
     */
    private int mChapterTotalNum;
    
    /**
     * Chapter last tapped in the catalog list; null when the tapped row had no chapter.
     */
    private Chapter mCurChapter;
    
    /**
     * Passes the page layout resource to AppPage, whose onCreate is expected to inflate it before
     * findViewById is used.
     */
    public NovelDetailPage() {
        super(R.layout.novel_cover_page);
    }
    
    /**
     * Finds the fixed views, then inflates the three tab contents once so later tab switches only
     * move them in and out of mArean. It also creates the adapters and the chapter cache. The
     * cache must exist before loadState calls reloadNovelInfo, which uses it.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        mBackView = (TextView) findViewById(R.id.top_back);
        mBackView.setOnClickListener(this);
        
        mBackShelfView = (TextView) findViewById(R.id.detail_back_shelf);
        mBackShelfView.setOnClickListener(this);
        
        mScrollLinearLayout = (ScrollLinearLayout)findViewById(R.id.scroll_linear_layout);
        
        mEntityView = (LinearLayout) findViewById(R.id.novel_cover_entity);
        mLayoutInflter = LayoutInflater.from(getContext());
        mEntityLayout = mLayoutInflter.inflate(R.layout.novelitem_detail, mEntityView, false);
        mEntityView.addView(mEntityLayout);
        
        mNovelViewPack = new NovelItemViewPack();
        mNovelViewPack.mNovelCoverView = (ImageView) mEntityLayout.findViewById(R.id.detail_cover);
        mNovelViewPack.mNovelCoverNameView = (TextView) mEntityLayout.findViewById(R.id.detail_cover_novel_name);
        mNovelViewPack.mNovelCoverAuthorView = (TextView) mEntityLayout.findViewById(R.id.detail_cover_novel_author);
        mNovelViewPack.mNameView = (TextView) mEntityLayout.findViewById(R.id.novelname);
        mNovelViewPack.mAuthorView = (TextView) mEntityLayout.findViewById(R.id.author);
        mNovelViewPack.mSourceView = (TextView) mEntityLayout.findViewById(R.id.source);
        mNovelViewPack.mTypeLabelV = (TextView) mEntityLayout.findViewById(R.id.type_label);
        mNovelViewPack.mTypeView = (TextView) mEntityLayout.findViewById(R.id.type);
        mNovelViewPack.mUpdateStatusView = (TextView) mEntityLayout.findViewById(R.id.update_status);
        mNovelViewPack.mLastupdateView = (TextView) mEntityLayout.findViewById(R.id.lastupdate);
        mNovelViewPack.mReadInfoLayout = (LinearLayout) mEntityLayout.findViewById(R.id.read_layout);
        mNovelViewPack.mReadInfoLayout.setVisibility(View.VISIBLE);
        mNovelViewPack.mReadNum = (TextView) mEntityLayout.findViewById(R.id.readnum);
        mNovelViewPack.mStartReadBt = (Button) mEntityLayout.findViewById(R.id.readbtn);
        addOnClick(mNovelViewPack.mStartReadBt);
        
        /* init tab view */
        mDetailTab = (TabView) findViewById(R.id.detail_options);
        mDetailTab.setOnTabSwitchListener(this);
        mDetailTab.setImages(R.drawable.market_tab_bg, 0, 0, 0);
        mDetailTab.setCompactible(true);
        initTabOptions();
        
        /* 初始化简介界面简介部分的view */
        mBriefScrollView = (ScrollView) mLayoutInflter.inflate(R.layout.novel_brief, mArean, false);
        mBriefView = (TextView) mBriefScrollView.findViewById(R.id.brief_info);
        
        // The brief view is added first because tab 0 is the default tab.
        mArean =(RelativeLayout) findViewById(R.id.detail_content);
        mArean.addView(mBriefScrollView);
        
        mRecommendAdapter = new NovelAdapter(getContext());
        mRecommendAdapter.setGuarder(this);
        
        mRecommendLayout = (RelativeLayout) mLayoutInflter.inflate(R.layout.recommend, mArean, false);
        mRecommendList = (ListView) mRecommendLayout.findViewById(R.id.recommend_list);
        mNoRecomView = (TextView) mRecommendLayout.findViewById(R.id.no_recom_tip);
        
        mRecommendList.setOnItemClickListener(mRecommendAdapter);
        mRecommendList.setAdapter(mRecommendAdapter);
        
        // Inflated without a parent because it is attached and detached later as a list footer.
        mLoadingLayout = mLayoutInflter.inflate(R.layout.loadinglayout, null, false);
        
        mCatalogLayout = (RelativeLayout) mLayoutInflter.inflate(R.layout.novel_catalog, mArean, false);
        mPickChapterLayout = (RelativeLayout) mCatalogLayout.findViewById(R.id.pick_chapter_layout);
        mPickSectionView = (TextView) mCatalogLayout.findViewById(R.id.pick_section);
        addOnClick(mPickSectionView);
        mCatalogList = (ListView) mCatalogLayout.findViewById(R.id.catalog_list);
        mCatalogList.setOnItemClickListener(this);
        
        mCateLoadingLayout = mCatalogLayout.findViewById(R.id.cate_loading_layout);
        mChapterAdapter = new ChapterAdapter();
        // -1 means no novel has been loaded yet. requestCatalog clamps the end index only when
        // this is above zero.
        mChapterTotalNum = -1;
        mCatalogList.setAdapter(mChapterAdapter);
        
        mLocalCacheManager = CacheManager.getInstance(getContext());
        initMenuItems();
        mLocalCache = new ChapterCache();
    }
    
    /**
     * Registers this page for cover callbacks, then loads the novel carried under the "novel" key.
     * With no bundle or no such key, the page keeps its previous content.
     */
    @Override
    protected void loadState(Bundle aBundle) {
        CoverProvider.getInstance().setResponseListener(this);
        if (null != aBundle && aBundle.containsKey("novel")) {
            Novel tmpnovel = (Novel) aBundle.getParcelable("novel");
            reloadNovelInfo(tmpnovel);
        }
    }
    
    /**
     * Clears flags and reader arguments left from an earlier visit before the base class activates
     * the page, so an old KMessageTimeout or chapter id cannot open the reader by itself.
     */
    @Override
    protected void onActivate() {
    	mMasks = 0;
    	mData = null;
        super.onActivate();
    }
    
    /**
     * Cancels both network request types and drops a pending prompt timeout, so checkData is not
     * reached from a delayed message after the page leaves.
     */
    @Override
    public void onDeactivate() {
        super.onDeactivate();
        cancelRequest(Constants.TASK_TYPE_CATALOG);
        cancelRequest(Constants.TASK_TYPE_RELATIVE);
        mCurHandler.removeMessages(MSG_DELAY_START_READ);
    }
    
    /**
     * Clears every flag, then marks the attempt as cancelled so late content callbacks and
     * checkData do nothing. The pending timeout is removed as well.
     */
    @Override
    protected void onCancel() {
        mMasks = 0;
        setMask(KNetworkCanceled);
        mCurHandler.removeMessages(MSG_DELAY_START_READ);
        super.onCancel();
    }
    
    /**
     * 重新设置宣传图，阅读按钮，简介内容
     */
    protected void reloadNovelInfo(Novel aNovel) {
        // -1 marks that no catalog piece is on display, so opening tab 1 requests the first piece.
        mLocalCache.setOffset(-1);
        if(mScrollLinearLayout != null) {
            mScrollLinearLayout.resetScroll();
            mScrollLinearLayout.setMotionView(mBriefScrollView);
        }
        /* 清除 */
        mPickSectionDialog = null;
        if (null == mCurNovel) {
            mCurNovel = new Novel();
        }
        mCurNovel = new Novel(aNovel);
        // A null first chapter marks the catalog as not loaded. The start-read button then
        // requests it before opening.
        mFirstChapter = null;
        // Clears the cached pieces only when the id differs from the cached novel's id. Reopening
        // the same novel keeps them.
        mLocalCache.setNovelId(aNovel.mId);
        clearNovelList();
        mArean.removeAllViews();
        mArean.addView(mBriefScrollView);
        mChapterAdapter.setCatalogPiece(null);
        mDetailTab.setActiveTab(0);
        mCurIndex = 0;
        
        mNovelViewPack.mNovelCoverNameView.setText(mCurNovel.mName);
        mNovelViewPack.mNovelCoverAuthorView.setText(mCurNovel.mAuthor);
        // Name and author overlays on the cover start hidden. They are shown below only when there
        // is no cover path or the cover is not cached yet.
        mNovelViewPack.mNovelCoverNameView.setVisibility(View.INVISIBLE);
        mNovelViewPack.mNovelCoverAuthorView.setVisibility(View.INVISIBLE);
        
        // The localized template holds the placeholder V0, which is replaced by the novel name;
        // the reader count below uses the same scheme.
        mNovelViewPack.mNameView.setText(getString(R.string.novel_name).replace("V0", mCurNovel.mName));
        mNovelViewPack.mAuthorView.setText(mCurNovel.mAuthor);
        if(mCurNovel.mCategory != null && mCurNovel.mCategory.length() > 0) {
            mNovelViewPack.mTypeLabelV.setVisibility(View.VISIBLE);
            mNovelViewPack.mTypeView.setVisibility(View.VISIBLE);
            mNovelViewPack.mTypeView.setText(mCurNovel.mCategory);
        } else {
            mNovelViewPack.mTypeLabelV.setVisibility(View.GONE);
            mNovelViewPack.mTypeView.setVisibility(View.GONE);
        }
        mNovelViewPack.mSourceView.setText(mCurNovel.mPreferSourceName);
        // Status 1 selects the finished label; any other value selects the last-update label.
        if(mCurNovel.mStatus == 1) {
            mNovelViewPack.mUpdateStatusView.setText(R.string.update_finished);
            
        } else {
            mNovelViewPack.mUpdateStatusView.setText(R.string.lastupdate);
        }

        
        // The update text keeps what comes before the first space of mLastUpdateTime, plus one
        // space, then appends the chapter count string. With a null value, no space, a leading
        // space, or the epoch date string, nPos ends at zero or below and only the count is shown.
        int nPos = 0;
        if(mCurNovel.mLastUpdateTime != null) {
            nPos = mCurNovel.mLastUpdateTime.indexOf(" ");
        }
        if(mCurNovel.mLastUpdateTime == null || mCurNovel.mLastUpdateTime.contains("1970-01-01")) {
            nPos = 0;
        }
        String updateInfo = (nPos > 0 ? mCurNovel.mLastUpdateTime.substring(0, nPos) + " " : "")
                +getContext().getString(R.string.update_num, mCurNovel.mTotalChapterCount) ;
        mNovelViewPack.mLastupdateView.setText(updateInfo);
        // Whatever bitmap the provider has now is shown at once. When a downloaded cover arrives
        // later, onCoverResponse replaces it through MSG_UPDATE_COVER.
        Bitmap pCover = CoverProvider.getInstance().getCover(mCurNovel.mId, mCurNovel.mCoverPath);
        mNovelViewPack.mNovelCoverView.setImageBitmap(pCover);
        
        CoverProvider.TStatus coverStatus = CoverProvider.getInstance().getCoverStatus(aNovel.mId);
        if(TextUtils.isEmpty(aNovel.mCoverPath) || coverStatus != CoverProvider.TStatus.ECached) {
            mNovelViewPack.mNovelCoverNameView.setVisibility(View.VISIBLE);
            mNovelViewPack.mNovelCoverAuthorView.setVisibility(View.VISIBLE);
        }
        
        String aReaderNum = getString(R.string.reader_num);
        mNovelViewPack.mReadNum.setText(aReaderNum.replace("V0", "" + mCurNovel.mReaderCount));
        // Descriptions shorter than four characters are treated as missing and replaced by the
        // no-description text.
        if(mCurNovel.mDesc != null && mCurNovel.mDesc.length()>=4) {
            mBriefView.setText("\t" + mCurNovel.mDesc);
        } else {
            mBriefView.setText(getResources().getString(R.string.no_desc));
        }
        
        // Builds one label per 100-chapter section. For 250 chapters, nLen is 249/100+1 = 3,
        // giving 1-100, 101-200 and 201-250. For exactly 200 chapters it gives two labels, 1-100
        // and 101-200. For 0 chapters, -1/100 truncates to 0, so there is still one label, which
        // keeps the get(0) below valid.
        mChapterTotalNum = mCurNovel.mTotalChapterCount;
        mAreaItems = null;
        mAreaItems = new ArrayList<String>();
        String aTemp;
        for(int i=0, nLen = (mChapterTotalNum -1)/REQ_CHATPER_STEP+1; i<nLen; i++) {
            if(i<(mChapterTotalNum-1)/REQ_CHATPER_STEP){
                aTemp = getString(R.string.chapter_section, i*REQ_CHATPER_STEP+1, (i+1)*REQ_CHATPER_STEP);
            } else {
                aTemp = getString(R.string.chapter_section, i*REQ_CHATPER_STEP+1, mChapterTotalNum);
            }
            mAreaItems.add(aTemp);
        }
        mPickSectionView.setText(mAreaItems.get(0));
        // A novel not yet stored gets its first piece fetched without a loading indicator or
        // toasts. mFirstChapter is then set before the user taps start read.
        if(!mLocalCacheManager.isNovelExist(mCurNovel.mId, mCurNovel.mGroupId)) {
            requestCatalog(mCurNovel.mId, 0, REQ_CHATPER_STEP-1,false);
        } 
    }
    
    /**
     * 初始化简介、目录、相关三个选项卡
     */
    private void initTabOptions(){
        // Appends the brief, chapters and related tabs in that order. Tab indices 0, 1 and 2 used
        // elsewhere depend on this order. Each tab gets its on bitmap, its off bitmap and the on
        // bitmap again.
        if (mDetailTab != null) {
            if (mDetailTab.getCount() >= 0) {
                Bitmap on = BitmapFactory.decodeResource(getResources(),
                        R.drawable.tab_introduction_on);

                Bitmap off = BitmapFactory.decodeResource(getResources(),
                        R.drawable.tab_introduction_off);
                mDetailTab.appendTab(on, off, on);
                on = BitmapFactory.decodeResource(getResources(), R.drawable.tab_chapters_on);
                off = BitmapFactory.decodeResource(getResources(), R.drawable.tab_chapters_off);
                mDetailTab.appendTab(on, off, on);

                on = BitmapFactory.decodeResource(getResources(), R.drawable.tab_relative_on);
                off = BitmapFactory.decodeResource(getResources(), R.drawable.tab_relative_off);
                mDetailTab.appendTab(on, off, on);
            }
            mDetailTab.invalidate();
        }
    }
    
    /**
     * 根据起始index获得小说章节列表，本地缓存中没有时发起网络请求
     * @param strNovelId 小说id
     * @param nBegin 索引起始位置
     * @param nEnd 索引终点位置
     * @param bNotifyFlag 是否显示加载状态及网络提示
     * @return 缓存中有此段章节返回其列表，否则返回null。
     */
    private List<Chapter> getCatelog(String strNovelId, int nBegin, int nEnd, boolean bNotifyFlag) {
        // Returns the cached piece starting at nBegin and makes it the current offset. Otherwise
        // it starts a request and returns null, and the offset changes only when handleResult
        // stores the reply.
        List<Chapter> aResult = null;
        
        if(mLocalCache != null) {
            aResult = mLocalCache.getChapters(nBegin);
        }
        
        if(aResult == null) {
            // aResult is null in this branch, so the request always starts at nBegin.
            requestCatalog(strNovelId, nBegin + (aResult == null ? 0 : aResult.size()), nEnd, bNotifyFlag);
        } else {
            mLocalCache.setOffset(nBegin);
        }
        
        return aResult;
    }
    
    /**
     * 请求目录，所有的目录请求都集中在此函数
     * @param md 小说id
     * @param begin 起始章节索引
     * @param end 结束章节索引
     * @param notifyFlag 是否显示加载状态及网络提示
     */
    private void requestCatalog(String md, int begin, int end, boolean notifyFlag) {
        // Without a network, nothing is requested. The toast appears only when notifyFlag is true,
        // so the silent prefetch stays silent.
        if (!AppUtils.networkAvailable()) {
            if(notifyFlag) {
                makeToast(R.string.no_avail_network);
            }
        } else {
            // A fresh request ends any cancelled state, so later reading steps can proceed.
            clearMask(KNetworkCanceled);
            if (notifyFlag) {
                mCateLoadingLayout.setVisibility(View.VISIBLE);
            }
            
            // Only one catalog request of type TASK_TYPE_CATALOG is kept in flight. An earlier pending one is
            // cancelled, so mReqChapterPieceNum always belongs to the live request.
            AppUtils.doCancel(Constants.TASK_TYPE_CATALOG);
            // The reply comes back to this page through handleResult, with aType equal to
            // TASK_TYPE_CATALOG.
            NetTask aTask = AppUtils.obtainTask(Constants.HOST_CATALOG, 80, 
                    Constants.TASK_TYPE_CATALOG, NetConfig.PROTOCOL_HTTP, 
                    NetConfig.HTTP_GET, this);
            if (aTask != null) {
                aTask.addParam(Constants.KNovelMD, md);
                aTask.addParam(Constants.KBegin, begin + "");
                // Clamps the end to the last chapter. With 250 chapters, a request for 200..299
                // becomes 200..249, so mReqChapterPieceNum is 50. The clamp is skipped while the
                // total is unknown (zero or below).
                if (end >= mChapterTotalNum && mChapterTotalNum > 0) {
                    end = mChapterTotalNum-1;
                }
                aTask.addParam(Constants.KEnd, end + "");
                // handleResult compares the number of chapter nodes in the reply with this count.
                // A reply with fewer nodes than requested is treated as empty.
                mReqChapterPieceNum = end - begin + 1;
                AppUtils.addTask(aTask, false);
            }
        }
    }

    /**
     * 获取相关小说
     * @param aGroupid 组号
     */
    public void requestRelative(String aGroupid) {
        // Requests novels related to the given group. While the request runs, a non-selectable
        // loading footer is shown under the related list.
        if(!AppUtils.networkAvailable()) {
            makeToast(R.string.no_avail_network);
        } else {
            clearMask(KNetworkCanceled);
            // Removing the footer first keeps a single footer when requests repeat. Setting the
            // adapter again after adding it makes the list show the footer.
            mRecommendList.removeFooterView(mLoadingLayout);
            mLoadingLayout.setVisibility(View.VISIBLE);
            mRecommendList.addFooterView(mLoadingLayout, null, false);
            mRecommendList.setAdapter(mRecommendAdapter);
            NetTask aTask = AppUtils.obtainTask(Constants.HOST_RELATIVE, 80, 
                    Constants.TASK_TYPE_RELATIVE, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
            if(aTask != null) {
                aTask.addParam(Constants.KNovelGroupID, aGroupid);
                aTask.addParam(Constants.KAid, "index");
                AppUtils.addTask(aTask);
            }
        }
    }
    
    /**
     * Cancels pending tasks of the given type and hides that type's loading indicator; other type
     * values are ignored.
     */
    private void cancelRequest(int nType) {
        if (nType == Constants.TASK_TYPE_CATALOG) {
            AppUtils.doCancel(Constants.TASK_TYPE_CATALOG);
            if (null != mCateLoadingLayout) {
                mCateLoadingLayout.setVisibility(View.GONE);
            }
        } else if (nType == Constants.TASK_TYPE_RELATIVE) {
            AppUtils.doCancel(Constants.TASK_TYPE_RELATIVE);
            if (null != mLoadingLayout) {
                mLoadingLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTabSwitch(TabView aView, int nCurIndex) {
        // Ignores events from other tab views and reselection of the current tab. nSubType records
        // which tab was opened for statistics: 4 brief, 2 catalog, 3 related.
        if (aView == mDetailTab && mCurIndex != nCurIndex) {
            mCurIndex = nCurIndex;
            int nSubType = 0;
            if (mCurIndex == 0) {
            	nSubType = 4;
                mArean.removeAllViews();
                mArean.addView(mBriefScrollView);
                mScrollLinearLayout.setMotionView(mBriefScrollView);
            } else if (mCurIndex == 1) {
                // Leaving the related tab cancels its pending request and hides its footer, and
                // the catalog branch does the same for TASK_TYPE_CATALOG. At most the request for the visible
                // tab stays active.
                cancelRequest(Constants.TASK_TYPE_RELATIVE);
                List<Chapter> aCurrent;
                nSubType = 2;
                mArean.removeAllViews();
                // With no piece on display, the first 100 chapters are fetched with the loading
                // indicator shown. Otherwise the piece at the current offset is reused from the
                // cache.
                if(mLocalCache.mOffset < 0) {
                    aCurrent = getCatelog(mCurNovel.mId, 0, REQ_CHATPER_STEP-1, true);
                } else {
                    aCurrent = getCurrentList();
                }
                // When the piece is not cached, the list keeps its present contents until
                // MSG_REFRESH_CATALOG_LIST fills it from the reply.
                if(null != aCurrent && aCurrent.size()>0) {
                    mNoRecomView.setVisibility(View.GONE);
                    mChapterAdapter.setCatalogPiece(aCurrent);
                    mCatalogList.setAdapter(mChapterAdapter);
                    mChapterAdapter.notifyDataSetChanged();
                }
                mPickChapterLayout.setVisibility(mChapterTotalNum >  REQ_CHATPER_STEP ? View.VISIBLE : View.GONE);
                mArean.addView(mCatalogLayout);
                mScrollLinearLayout.setMotionView(mCatalogList);
            } else if (mCurIndex == 2) {
                cancelRequest(Constants.TASK_TYPE_CATALOG);
                mArean.removeAllViews();
                nSubType = 3;
                // Related novels are fetched only when none are held. The adapter is emptied while
                // the request runs, and a held list is shown again without a new request.
                if (mRecommendNovels == null || mRecommendNovels.size() <= 0) {
                    requestRelative(mCurNovel.mGroupId);
                    mRecommendAdapter.setList(null);
                } 
                mNoRecomView.setVisibility(View.GONE);
                mArean.addView(mRecommendLayout);
                if (null != mRecommendList) {
                    // Each visit to the related tab starts at the top of the list.
                    mRecommendList.setSelectionFromTop(0, 0);
                }
                mScrollLinearLayout.setMotionView(mRecommendList);
            }
            AnalyzeCounter.clickDetailItemOnce(nSubType);
        }
    }

    @Override
    public void onClick(View v) {
        // Start read has two paths. When the catalog is loaded, the chapter to open comes from
        // getLastChapterCmd right away. Otherwise the first piece is requested with KReadTriggered
        // set, and handleResult routes the reply to MSG_CHECK_OPENNOVEL, which resumes the same
        // steps.
        if (v == mNovelViewPack.mStartReadBt) {       //开始阅读
            AnalyzeCounter.clickDetailItemOnce(1);
            boolean bCatelogReady = false;
            // Clearing the flag first means a stale trigger from an earlier tap cannot redirect a
            // catalog reply.
            clearMask(KReadTriggered);
            String strCmd;
            
            /* 以第一章的id为目录已加载的标志 */
            bCatelogReady = mFirstChapter != null && mFirstChapter.mId != null;
            if (bCatelogReady) {
            	strCmd = getLastChapterCmd();
                // An empty command means getLastChapterCmd already showed why, or the stored novel
                // has no last-read chapter, so nothing opens.
                if (!TextUtils.isEmpty(strCmd)) {
                	setMask(KReadTriggered);
                    openNovelOnChapter(mCurNovel.mId, strCmd);
                }
            } else if(!AppUtils.networkAvailable()) {
                makeToast(R.string.no_avail_network);
            } else {
            	setMask(KReadTriggered);
            	// The prompt is shown before the request so its one-second timeout starts counting
            	// while the catalog loads.
            	showReadingMessage();
                requestCatalog(mCurNovel.mId, 0, REQ_CHATPER_STEP-1, false);
            }
        } else if (v == mPickSectionView) {     //选择阅读位置
            AnalyzeCounter.clickDetailItemOnce(5);
            showChapterPickBox();
        } else if (v == mBackView) {
            handleBack();
        } else if (v == mBackShelfView) {
            // Asks the host to show the shelf. The KBackShelf flag in the bundle marks that the
            // user came from this page.
            Bundle aBundle = new Bundle();
            aBundle.putBoolean(Constants.KBackShelf, true);
            postEvent(AppConfig.KShowShelf, aBundle);
        }
    }
    
    /**
     * Returns the chapter id to open. A novel not yet stored is first checked for storage media
     * and free space, then added with the first chapter as its last-read position, and that
     * chapter id is returned. A stored novel returns its saved last-read chapter. A failure shows
     * a toast and returns an empty string. The first branch needs mFirstChapter, which both
     * callers reach only after a catalog reply.
     */
    private String getLastChapterCmd() {
    	String strCmd = "";
    	
        if(!mLocalCacheManager.isNovelExist(mCurNovel.mId, mCurNovel.mGroupId)) {
            if (!(AppUtils.getInstance().isMediaReady())) {
                makeToast(R.string.no_sdcard_message);
            } else if (!AppUtils.getInstance().hasEnoughMassSapce()) {
                makeToast(R.string.no_sdcard_free_space_message);
            } else if (!addNovelWithLastReadCmd(mFirstChapter.mId)) {
                makeToast(R.string.error_add_novel);
            } else {
            	strCmd = mFirstChapter.mId;
            }
        } else { /* 当前小说已存在 */
            // The online totals are kept before mCurNovel is replaced by the stored record.
            int curChapterCount = mCurNovel.mTotalChapterCount;
            int curStatus = mCurNovel.mStatus;
            
            mCurNovel = mLocalCacheManager.getNovel(mCurNovel.mId, mCurNovel.mGroupId);
            // When the page knows more chapters than the stored record, the record takes the
            // larger count and the page's status, and its stored chapters are cleared. For
            // example, 250 online against 230 stored updates the record to 250.
            if(curChapterCount > mCurNovel.mTotalChapterCount) {
                mCurNovel.mTotalChapterCount = curChapterCount;
                mCurNovel.mStatus = curStatus;
                mLocalCacheManager.updateNovel(mCurNovel);
                mLocalCacheManager.clearAllChapters(mCurNovel.mId);
            }
            strCmd = mCurNovel.mLastReadChapter;
        }
        
        return strCmd;
    }
    
    
    /**
     * Opens the given chapter of the given novel. It shows the prompt, stores both ids in mData,
     * and asks CacheManager for the content. The reader opens through checkData once the content
     * is reported ready and the prompt has timed out. Without storage media it only toasts and
     * undoes the trigger. Empty ids do nothing.
     */
    void openNovelOnChapter(String aMd, String aCmd) {
        if (!isSdCardReady()) {
            makeToast(R.string.no_sdcard_message);
            clearMask(KReadTriggered);
            hideProgress();
        } else {
            clearMask(KNetworkCanceled);
            if (!TextUtils.isEmpty(aMd) && !TextUtils.isEmpty(aCmd)) {
            	showReadingMessage();
                composeData(aMd, aCmd);
                ChapterContent content = CacheManager.getInstance(getContext())
                        .getChapterContent(aMd, 
                                aCmd, true, 
                                true, 
                                new CacheManager.CacheObserver() {
                                    @Override
                                    public void onNewStatus(int nStatus, int nErrCode,
                                            Object nObject, boolean bChapterList) {
                                    	// Callbacks after a cancel are ignored. Status 2 means the
                                    	// content is ready, 3 means loading failed, 4 means no
                                    	// free space, and 6 means no storage card; other statuses
                                    	// are ignored.
                                    	if(!isMaskSet(KNetworkCanceled)) {
                                    	    if (nStatus == 2) {
                                    	        checkData();
                                    	    } else if(nStatus == 3) {
                                    	        mCurHandler.sendMessage(mCurHandler.obtainMessage(MSG_DELAY_START_READ_FAILED));
                                    	    } else if(nStatus == 4) {
                                    	        makeToast(R.string.no_sdcard_free_space_message);
                                    	    } else if (6 == nStatus){
                                    	    	makeToast(R.string.no_sdcard_message);
                                    	    }
                                    	}
                                    }
                                });

                // checkData is tried right away here. It still waits for KMessageTimeout, so
                // whichever of this call, the observer and MSG_DELAY_START_READ comes last opens
                // the reader. When content is returned immediately, only the timeout message leads
                // to checkData.
                if (content == null || TextUtils.isEmpty(content.mContent)) {
                    checkData();
                }
            }
        }
    }
    
    /**
     * Saves the current novel with lastCmd as its last-read chapter. The cover bitmap is stored
     * with it and mHasCover set only when the provider reports the cover as cached. Returns
     * whether CacheManager accepted the novel.
     */
    private boolean addNovelWithLastReadCmd(String lastCmd) {
        mCurNovel.mLastReadChapter = lastCmd;
        mCurNovel.mHasCover = false;
        CoverProvider pProvider = CoverProvider.getInstance();
        CoverProvider.TStatus nStatus = pProvider.getCoverStatus(mCurNovel.mId);
        boolean result = false;
        if (CoverProvider.TStatus.ECached == nStatus) {
            Bitmap pCover = pProvider.getCover(mCurNovel.mId);
            mCurNovel.mHasCover = true;
            result = mLocalCacheManager.addNovel(mCurNovel, pCover);
        } else {
            result = mLocalCacheManager.addNovel(mCurNovel, null);
        }
        return result;
    }
    
    /**
     * 选择章节
     */
    public void showChapterPickBox() {
        // The dialog is built on first use with a section adapter over mAreaItems. A choice
        // reaches onRadioItemClick with the section index.
        if(mPickSectionDialog != null) {
            mPickSectionDialog.show();
        } else {
            mPickSectionDialog = new AppRadioDialog(getContext(), this);
            CatalogSectionAdapter aCataSectionApt = new CatalogSectionAdapter();
            mPickSectionDialog.setProperty(R.string.chapter_jumpto);
            mPickSectionDialog.setRadioSelectListener(this, aCataSectionApt);
            aCataSectionApt.setList(mAreaItems);
            mPickSectionDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View aV, int position, long id) {
        // Only taps on the catalog list are handled; the class test tells it apart from other
        // lists using this listener.
        if (adapterView.getAdapter().getClass() == ChapterAdapter.class) {
            mCurChapter = null;
            if (null != mChapterAdapter) {
                 mCurChapter = (Chapter) mChapterAdapter.getItem(position);
            }
            
            if (null != mCurChapter && !TextUtils.isEmpty(mCurChapter.mId)) {
                // Same storage steps as getLastChapterCmd, except that a new novel is saved with
                // the tapped chapter as its last-read position. Each failure returns after its
                // toast without opening anything.
                if (!mLocalCacheManager.isNovelExist(mCurNovel.mId, mCurNovel.mGroupId)) {
                    if (!(AppUtils.getInstance().isMediaReady())) {
                        makeToast(R.string.no_sdcard_message);
                        return;
                    }

                    if (!AppUtils.getInstance().hasEnoughMassSapce()) {
                        makeToast(R.string.no_sdcard_free_space_message);
                        return;
                    }

                    if (!addNovelWithLastReadCmd(mCurChapter.mId)) {
                        makeToast(R.string.error_add_novel);
                        return;
                    }
                } else {
                    /* 当前小说已存在 */
                    int curChapterCount = mCurNovel.mTotalChapterCount;
                    int curStatus = mCurNovel.mStatus;
                    
                    mCurNovel = mLocalCacheManager.getNovel(mCurNovel.mId, mCurNovel.mGroupId);
                    if (curChapterCount > mCurNovel.mTotalChapterCount) {
                        mCurNovel.mTotalChapterCount = curChapterCount;
                        mCurNovel.mStatus = curStatus;
                        mLocalCacheManager.updateNovel(mCurNovel);
                        mLocalCacheManager.clearAllChapters(mCurNovel.mId);
                    }
                }
                // The tapped chapter opens even when the stored last-read chapter differs.
                openNovelOnChapter(mCurNovel.mId, mCurChapter.mId);
            }
        }
    }

    @Override
    public void onNovelItemClick(Novel aNovel) {
        // A tapped related novel replaces the current one on this page, and the page returns to
        // the brief tab.
        reloadNovelInfo(aNovel);
    }

    @Override
    public void handleResult(byte[] aData, int aType, int aErrCode) {
        // Parses a catalog or related reply and turns it into a handler message. An empty decoded
        // body sends no message, so the loading state stays as it was.
        if (aErrCode == NetConfig.ERROR_CODE_NONE) {
            Document pDocument;
            String strContent = HttpUtils.byteArray2String(aData, "utf-8");
            if (!TextUtils.isEmpty(strContent)) {
                NodeList aNodeItems;
                InputSource inputSouce = new InputSource(new StringReader(strContent));
                try {
                    DocumentBuilder pBuilder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                    /* 不加载外部实体 */
                    pBuilder.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            // Every external entity resolves to empty input, so nothing outside
                            // the reply body is read while parsing.
                            return new InputSource(new StringReader(""));
                        }
                    });
                    pDocument = pBuilder.parse(inputSouce);

                    pDocument.getElementsByTagName(Constants.KReturnCode);
                    Message aMsg = Message.obtain();
                    
                    // arg1 keeps the task type so MSG_DATA_EMPTY can tell whether the catalog or
                    // the related request failed. For an unknown type, what stays 0, which the
                    // handler ignores.
                    aMsg.arg1 = aType;
                    if (aType == Constants.TASK_TYPE_CATALOG) {
                        aNodeItems = pDocument.getElementsByTagName(Constants.KChapter);
                        // A reply is used only if it has at least as many chapter nodes as were
                        // requested. For a request of 0..99, 99 nodes yields MSG_DATA_EMPTY.
                        if(null != aNodeItems && aNodeItems.getLength() >= mReqChapterPieceNum) {
                            int nIndex = -1;
                            for (int i = 0, nNum = aNodeItems.getLength(); i < nNum; i++) {
                                Node pNode = aNodeItems.item(i);
                                if (Node.ELEMENT_NODE == pNode.getNodeType()) {
                                    Chapter oneChapter = CacheManager
                                            .chapterFromNode((Element)pNode);
                                    if(null != oneChapter) {
                                        // The first chapter parsed after a reload becomes
                                        // mFirstChapter. onClick uses it as the catalog-loaded
                                        // marker, and getLastChapterCmd saves it as the starting
                                        // point.
                                        if(mFirstChapter == null) {
                                            mFirstChapter = oneChapter;
                                        }
                                        if(i==0) {
                                            // The piece offset is the first chapter's index
                                            // rounded down to a multiple of 100. An index of 237
                                            // gives 237/100*100 = 200, so all chapters of this
                                            // reply go into the piece keyed 200.
                                            nIndex = Chapter.getChapterIndex(oneChapter.mId)/REQ_CHATPER_STEP*REQ_CHATPER_STEP;
                                        }
                                        // If the first element node is not at i == 0, nIndex stays
                                        // -1. ChapterCache.addChapter ignores negative offsets, so
                                        // those chapters are not cached.
                                        mLocalCache.addChapter(nIndex, oneChapter);
                                    } else{
                                        // One node that cannot be turned into a chapter aborts the
                                        // reply. Chapters added before it stay in the cache.
                                        aMsg.what = MSG_DATA_EMPTY;
                                        mCurHandler.sendMessage(aMsg);
                                        return;
                                    }
                                }
                            }
                            
                            // The new piece becomes current so MSG_REFRESH_CATALOG_LIST and the
                            // section label show it.
                            mLocalCache.setOffset(nIndex);
                            aMsg.what = MSG_REFRESH_CATALOG_LIST;
                            // A pending start-read takes this reply to MSG_CHECK_OPENNOVEL instead
                            // of a list refresh, and the progress prompt stays up.
                            if(mCurNovel != null && isMaskSet(KReadTriggered)) {
                                aMsg.what = MSG_CHECK_OPENNOVEL;
                            } else {
                                hideProgress();
                            }
                        } else {
                            aMsg.what = MSG_DATA_EMPTY;
                            hideProgress();
                        }
                    } else if (aType == Constants.TASK_TYPE_RELATIVE) {
                        aNodeItems = pDocument.getElementsByTagName(Constants.KBook);
                        if (null != aNodeItems && aNodeItems.getLength() !=0) {
                            // A non-empty related reply replaces the held list. Each element node
                            // is turned into a novel and appended.
                            clearNovelList();
                            for (int i = 0, nNum = aNodeItems.getLength(); i < nNum; i++) {
                                Node pNode = aNodeItems.item(i);
                                if (Node.ELEMENT_NODE == pNode.getNodeType()) {
                                    Novel oneNovel = MainMarketView.fromNode((Element)pNode);
                                    addNovels(oneNovel);
                                }
                            }
                            aMsg.what = MSG_REFRESH_NOVELLIST;
                        } else {
                            aMsg.what = MSG_DATA_EMPTY;
                        }
                    } 
                    mCurHandler.sendMessage(aMsg);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    hideProgress();
                    mCurHandler.sendMessage(mCurHandler.obtainMessage(MSG_DATA_EMPTY, aType, 0));
                } catch (SAXException e) {
                    e.printStackTrace();
                    hideProgress();
                    mCurHandler.sendMessage(mCurHandler.obtainMessage(MSG_DATA_EMPTY, aType, 0));
                } catch (IOException e) {
                    e.printStackTrace();
                    hideProgress();
                    mCurHandler.sendMessage(mCurHandler.obtainMessage(MSG_DATA_EMPTY, aType, 0));
                }
            }
        } else {
            // Any nonzero error code ends loading and shows only a generic network toast. A reply
            // that fails to parse ends loading as an empty one does.
            hideProgress();
        	mCurHandler.sendEmptyMessage(MSG_NET_ERROR);
        }
    }

    @Override
    public void notifyData(byte[] aData, int aType, int aErrCode) {
        // do nothing
    }
    
    /**
     * Created with the no-argument Handler constructor, so messages are handled on the looper of
     * the thread that builds the page. All view changes requested from the network and cover
     * callbacks go through here.
     */
    private Handler mCurHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                case MSG_REQ_CATALOG_PIECE:
                    // arg1 is the chosen section. For section 2 of a 250-chapter novel, endpos is
                    // 2*100+99 = 299, clamped to 249, and the range requested or read is 200..249.
                    int endpos = msg.arg1*REQ_CHATPER_STEP + REQ_CHATPER_STEP -1;
                    if(endpos >= mCurNovel.mTotalChapterCount) {
                        endpos = mCurNovel.mTotalChapterCount - 1;
                    }
                    List<Chapter> aSect = getCatelog(mCurNovel.mId, msg.arg1*REQ_CHATPER_STEP, endpos, true);
                    // The picker closes whether the piece came from the cache or a request was
                    // started.
                    if(mPickSectionDialog != null && mPickSectionDialog.isShowing()) {
                        mPickSectionDialog.dismiss();
                    }
                    if(aSect != null && aSect.size() > 0) {
                        mNoRecomView.setVisibility(View.GONE);
                        mChapterAdapter.setCatalogPiece(aSect);
                        mCatalogList.setAdapter(mChapterAdapter);
                        mChapterAdapter.notifyDataSetChanged();
                        // The label index is the offset divided by 100; offset 200 selects the
                        // third label.
                        mPickSectionView.setText(mAreaItems.get(mLocalCache.mOffset/REQ_CHATPER_STEP));
                    }
                    break;
                // Shows the piece at the current offset, hides the catalog loader and updates the
                // section label to match.
                case MSG_REFRESH_CATALOG_LIST:
                    mNoRecomView.setVisibility(View.GONE);
                    mChapterAdapter.setCatalogPiece(getCurrentList());
                    mCateLoadingLayout.setVisibility(View.GONE);
                    mCatalogList.setAdapter(mChapterAdapter);
                    mChapterAdapter.notifyDataSetChanged();
                    mPickSectionView.setText(mAreaItems.get(mLocalCache.mOffset / REQ_CHATPER_STEP));
                    break;
                case MSG_REFRESH_NOVELLIST:
                    // TASK_TYPE_NOVEL_IMG marks a cover arriving for a recommended novel. Only a redraw is
                    // needed, because the list data is unchanged.
                    if (msg.arg1 == Constants.TASK_TYPE_NOVEL_IMG) {
                        mRecommendAdapter.notifyDataSetChanged();
                    } else {
                        // Removes the loading footer and shows the novels collected in
                        // handleResult.
                        mRecommendList.removeFooterView(mLoadingLayout);
                        mRecommendAdapter.setList(mRecommendNovels);
                        mRecommendList.setAdapter(mRecommendAdapter);
                    }
                    break;
                case MSG_NET_ERROR:
                    makeToast(R.string.network_error);
                    break;
                case MSG_DATA_EMPTY:
                    // The failure is shown only if the user is still on the tab its request
                    // belongs to. Other tab and type pairs are ignored.
                    int aType = msg.arg1;
                    int idx = mDetailTab.getCurIndex();
                    if(idx == 1 && aType == Constants.TASK_TYPE_CATALOG) {
                        mCateLoadingLayout.setVisibility(View.GONE);
                        mNoRecomView.setVisibility(View.GONE);
                        makeToast(R.string.network_error);
                    } else if(idx == 2 && aType == Constants.TASK_TYPE_RELATIVE) {
                        mRecommendList.removeFooterView(mLoadingLayout);
                        mNoRecomView.setText(R.string.no_recomm);
                        mNoRecomView.setVisibility(View.VISIBLE);
                        mPickChapterLayout.setVisibility(View.GONE);
                    }
                    break;
                case MSG_DELAY_START_READ:
                    // When the attempt was cancelled, the flag is consumed here and the reader is
                    // not opened.
                    if(isMaskSet(KNetworkCanceled)) {
                         clearMask(KNetworkCanceled);
                    } else {
                         /* 提示框已显示足够时间，标记超时后检查数据是否就绪 */
                         setMask(KMessageTimeout);
                         checkData();
                    }
                    break;
                case MSG_DELAY_START_READ_FAILED:
                    hideProgress();
                    makeToast(R.string.error_load_content);
                    break;
                case MSG_CHECK_OPENNOVEL:
                    // The catalog has arrived for a pending start-read, so the same command lookup
                    // as onClick runs. When no chapter can be found, the prompt is hidden.
                    mCateLoadingLayout.setVisibility(View.GONE);
                    String strCmd = getLastChapterCmd();
                    if (!TextUtils.isEmpty(strCmd)) {
                        openNovelOnChapter(mCurNovel.mId, strCmd);
                    } else {
                        hideProgress();
                    }
                    break;
                case MSG_UPDATE_COVER:
                    // Cover overlays hide only when the novel has a cover path and the provider
                    // reports it cached; this mirrors the check in reloadNovelInfo.
                    mNovelViewPack.mNovelCoverView.setImageBitmap((Bitmap)msg.obj);
                    CoverProvider.TStatus coverStatus = CoverProvider.getInstance().getCoverStatus(mCurNovel.mId);                    
                    if(!TextUtils.isEmpty(mCurNovel.mCoverPath) && coverStatus == CoverProvider.TStatus.ECached) {
                        mNovelViewPack.mNovelCoverNameView.setVisibility(View.INVISIBLE);
                        mNovelViewPack.mNovelCoverAuthorView.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    public void onCoverResponse(String strId, Bitmap aBitmap) {
        // A cover for the displayed novel updates the header. Any other id is treated as a related
        // novel's cover and only redraws the related list.
        if(mCurNovel!=null && mCurNovel.mId.equals(strId)) {
            Message aMsg = Message.obtain();
            aMsg.what = MSG_UPDATE_COVER;
            aMsg.obj = aBitmap;
            mCurHandler.sendMessage(aMsg);
        } else {
            Message aMsg = Message.obtain();
            aMsg.what = MSG_REFRESH_NOVELLIST;
            aMsg.arg1 = Constants.TASK_TYPE_NOVEL_IMG;
            mCurHandler.sendMessage(aMsg);
        }
    }
    
    /**
     * Empties the held related list; the list itself stays allocated for reuse.
     */
    private void clearNovelList() {
        if(mRecommendNovels != null) {
            mRecommendNovels.clear();
        }
    }
    
    /**
     * Creates the related list on first use, then appends.
     */
    private void addNovels(Novel aNovel) {
        if(mRecommendNovels == null) {
            mRecommendNovels = new ArrayList<Novel>();
        }
        mRecommendNovels.add(aNovel);
    }

    @Override
    public void onRadioItemClick(int aIdx) {
        // The 200 ms delay lets the dialog register the choice before the section is loaded and
        // the dialog dismissed.
        Message msg = mCurHandler.obtainMessage();
        msg.what = MSG_REQ_CATALOG_PIECE;
        msg.arg1 = aIdx;
        mCurHandler.sendMessageDelayed(msg, 200L);
    }

    /**
     * Piece at the current offset, or null when the offset is -1 or that piece is not cached.
     */
    List<Chapter> getCurrentList() {
        return mLocalCache.getChapters(mLocalCache.mOffset);
    }
    
    /**
     * View holder for the header fields; filled once in onCreate and written by reloadNovelInfo.
     */
    private class NovelItemViewPack{
        public ImageView mNovelCoverView;
        public TextView mNovelCoverNameView;
        public TextView mNovelCoverAuthorView;
        TextView mNameView;
        TextView mAuthorView;
        TextView mSourceView;
        TextView mTypeLabelV;
        TextView mTypeView;
        public TextView mUpdateStatusView;
        public TextView mLastupdateView;
        LinearLayout mReadInfoLayout;
        TextView mReadNum;
        Button mStartReadBt;
    }
    
    /**
     * Adapter for the section picker rows. mInflater, mList and mPickIdx come from RadioAdapter.
     */
    public class CatalogSectionAdapter extends RadioAdapter {
        public CatalogSectionAdapter() {
            super(NovelDetailPage.this.getContext());
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RadioItemViewHolder aHolder;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.catalog_section_item, null);
                aHolder = new RadioItemViewHolder();
                aHolder.mDetail = (TextView) convertView.findViewById(R.id.item_name);
                aHolder.mBt = (RadioButton) convertView.findViewById(R.id.item_bt);
                convertView.setTag(aHolder);
            } else {
                aHolder = (RadioItemViewHolder)convertView.getTag();
            }
            String aStr = mList.get(position);
            aHolder.mDetail.setText(aStr);
            // Rows are recycled, so each one is unchecked first and only the row at mPickIdx is
            // checked again.
            aHolder.mBt.setChecked(false);
            if(mPickIdx == position) {
                aHolder.mBt.setChecked(true);
            }
            return convertView;
        }
    }
    
    private class RadioItemViewHolder {
        RadioButton mBt;
        TextView mDetail;
    }

    /**
     * Catalog list adapter over its own list, which setCatalogPiece refills. Later changes to a
     * cached piece do not appear until it is called again.
     */
    private class ChapterAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getContext().
         getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        List<Chapter> mList;
         
        public ChapterAdapter() {
            mList = new ArrayList<Chapter>();
        }
        
        /**
         * Copies the given chapters into the adapter's list; null leaves it empty.
         */
        public void setCatalogPiece(List<Chapter> aCatalogPieceList) {
            mList.clear();
            if(aCatalogPieceList != null) {
                mList.addAll(aCatalogPieceList);
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatalogItemViewHolder aHolder;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.chapter_item, null);
                aHolder = new CatalogItemViewHolder();
                aHolder.mTitle = (TextView) convertView.findViewById(R.id.chapter_name);
                convertView.setTag(aHolder);
            } else {
                aHolder = (CatalogItemViewHolder)convertView.getTag();
            }
            Chapter aChapter = mList.get(position);
            if(aChapter != null && !TextUtils.isEmpty(aChapter.mTitle)) {
                // Titles are trimmed of surrounding whitespace before display.
                aHolder.mTitle.setText(aChapter.mTitle.trim());
            }
            return convertView;
        }
    }
    
    private class CatalogItemViewHolder {
        TextView mTitle;
    }
    
    /**
     * In-memory catalog for one novel, stored as ChapterList pieces keyed by their starting
     * offset. mLast is the index of the piece used last, which lets addChapter skip the search.
     * mOffset is the offset of the piece on display, or -1.
     */
    private final class ChapterCache {
        public ArrayList<ChapterList> mCaches = new ArrayList<ChapterList>();
        
        public String mNovelId = "";
        
        public int mLast = 0;
        
        public int mOffset = -1;
        
        /**
         * An empty id is ignored, and the same id keeps the cached pieces. A different id clears
         * them before being stored.
         */
        public void setNovelId(String strNovelId) {
            if(!TextUtils.isEmpty(strNovelId) && !strNovelId.equals(mNovelId)) {
                clear();
                mNovelId = strNovelId;
            }
        }
        
        public void setOffset(int nOffset) {
            mOffset = nOffset;
        }
        
        /**
         * Writes every piece built from network replies (mLocal false) to CacheManager. Pieces
         * with mLocal true are skipped.
         */
        public synchronized void dumpToLocal() {
            int nSize = mCaches != null ? mCaches.size() : 0;
            ChapterList pEntity;
        
            for(int nIdx = 0; nIdx < nSize; nIdx ++) {
                pEntity = mCaches.get(nIdx);
                if(pEntity != null && pEntity.mChapters != null && !pEntity.mLocal){
                    mLocalCacheManager.addChapters(mNovelId, pEntity.mChapters);
                }
            }
        }
        
        /**
         * Empties each piece's chapter list, then drops all pieces.
         */
        public void clear() {
            int nSize = mCaches != null ? mCaches.size() : 0;
            ChapterList pEntity;
            
            if(nSize > 0) {
                for(int nIdx = 0; nIdx < nSize; nIdx ++) {
                    pEntity = mCaches.get(nIdx);
                    pEntity.clear();
                }
                
                mCaches.clear();
            }
        }
        
        /**
         * Linear search by exact offset. A hit also moves mLast to that piece, and the live list
         * is returned rather than a copy.
         */
        public List<Chapter> getChapters(int nOffset) {
            int nSize = mCaches != null ? mCaches.size() : 0;
            ChapterList pEntity;
          
            for(int nIdx = 0; nIdx < nSize; nIdx ++) {
                pEntity = mCaches.get(nIdx);
                if(pEntity != null && pEntity.mOffset == nOffset) {
                    mLast = nIdx;
                    return pEntity.mChapters;
                }
            }
            
            return null;
        }
        
        /**
         * Appends one chapter to the piece at nOffset and creates the piece when missing. The
         * piece at mLast is tried first because consecutive calls from one reply share an offset.
         */
        public synchronized void addChapter(int nOffset, Chapter aChapter){
            if(nOffset >= 0 && aChapter != null) {
                int nIdx;
                ChapterList pMatch = null;
                int nSize = mCaches.size();
                
                if(mLast < nSize) {
                    pMatch = mCaches.get(mLast);
                    if(nOffset != pMatch.mOffset) {
                        pMatch = null;
                    }
                }
                
                if(pMatch == null) {
                    for(nIdx = 0; nIdx < nSize; nIdx ++) {
                        ChapterList pEntity = mCaches.get(nIdx);
                        if(pEntity != null && pEntity.mOffset == nOffset) {
                            pMatch = pEntity;
                            break;
                        }
                    }
                      
                    if(pMatch == null) {
                        pMatch = new ChapterList(nOffset);
                        pMatch.mLocal = false;  /* 当前需要回写到本地 */
                        mCaches.add(pMatch);
                    }
                    
                    // After the loop, nIdx is the matched index, or the old size when nothing
                    // matched. That size is the index of the piece just appended: with two pieces
                    // and no match, the new piece sits at index 2.
                    mLast = nIdx;
                }
                
                pMatch.addChapter(aChapter);
            }
        }
        
        /**
         * Adds a whole list as one piece marked local. Nothing is added when a piece with that
         * offset already exists, or when the offset is negative or the list empty.
         */
        public void addChapters(int nOffset, List<Chapter> aChapters) {
            if(nOffset >= 0 && aChapters != null && aChapters.size() > 0) {
                int nSize = mCaches.size();
                
                for(int nIdx = 0; nIdx < nSize; nIdx ++) {
                    ChapterList pEntity = mCaches.get(nIdx);
                    if(pEntity != null && pEntity.mOffset == nOffset) {
                        return;
                    }
                }
                
                ChapterList pNew = new ChapterList(nOffset, aChapters);
                mCaches.add(pNew);
            }
        }
        
        /**
         * One catalog piece. mLocal true means it need not be written back; pieces created empty
         * for network replies set it to false.
         */
        private final class ChapterList {
            public boolean mLocal = true;
            
            public int mOffset;
            
            public List<Chapter> mChapters;
            
            public ChapterList(int nOffset, List<Chapter> aChapters) {
                mOffset = nOffset;
                mChapters = aChapters;
            }
            
            public ChapterList(int nOffset) {
                mOffset = nOffset;
                // Initial capacity matches the 100-chapter piece size.
                mChapters = new ArrayList<Chapter>(100);
            }
            
            public void addChapter(Chapter aChapter) {
                mChapters.add(aChapter);
            }

            public void clear() {
                if (null != mChapters) {
                    mChapters.clear();
                }
            }
        }
    }
    
    void setMask(int nBit) {
        mMasks |= nBit;
    }
    
    void clearMask(int nBit) {
        mMasks &= (~nBit);
    }
    
    /**
     * True only when every bit of nBit is set; with the single-bit flags used here, that is a
     * plain test of one flag.
     */
    private boolean isMaskSet(int nBit) {
        return nBit == (mMasks & nBit);
    }
    
    private void showReadingMessage() {
    	// Shows the prompt and schedules its timeout once per attempt. onClick and
    	// openNovelOnChapter can both call this on one start-read, and the second call is ignored.
    	if (!isMaskSet(KMessageShowing)) {
    		showProgress(R.string.start_read_message);
    		mCurHandler.sendMessageDelayed(
                mCurHandler.obtainMessage(MSG_DELAY_START_READ), KMessageDelayMs);
    		setMask(KMessageShowing);
    	}
    }
    
    void checkData() {
    	// The reader is opened only when three conditions hold together: the request was not
    	// cancelled, both "md" and "cmd" are in mData, and the one-second reading message has run
    	// out. This method is called both from the delayed MSG_DELAY_START_READ and from the
    	// content observer, so whichever of the two arrives last triggers postEvent(KReadNovel). The
    	// event is therefore posted no earlier than KMessageDelayMs after the prompt appears.
    	if (!isMaskSet(KNetworkCanceled) && isDataReady() && isMaskSet(KMessageTimeout)) {
    	    hideProgress();
    		postEvent(AppConfig.KReadNovel, mData);
    	}
    }
    
    /**
     * Creates the bundle once per activation, recording the current screen brightness. Each call
     * with two non-empty ids overwrites the novel and chapter ids.
     */
    void composeData(String aMd, String aCmd) {
    	if (mData == null) {
    		mData = new Bundle();
    		mData.putFloat(Constants.KBrightness, AppUtils.getInstance().getScreenBrightness());
    	}
    	
    	if (!TextUtils.isEmpty(aMd) && !TextUtils.isEmpty(aCmd)) {
    		mData.putString(Constants.KNovelMD, aMd);
    		mData.putString(Constants.KChapterCMD, aCmd);
    	}
    }
    
    /**
     * True only when mData exists and holds non-empty novel and chapter ids.
     */
    private boolean isDataReady() {
    	return mData != null && !TextUtils.isEmpty(mData.getString(Constants.KNovelMD))
    			&& !TextUtils.isEmpty(mData.getString(Constants.KChapterCMD));
    }
}
