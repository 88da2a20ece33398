/*
 * Shows a paged list of novels for one category, fetched over HTTP as XML and appended page by
 * page as the user scrolls to the end or presses down on the loading footer. loadState picks or
 * creates the category's paging record in cateMap, so returning to a category reuses its loaded
 * novels and page counters. requestNovels sends a page request, and handleResult parses the reply
 * and posts MSG_NEW_CATEGORY, which handleMessage turns into a refreshList call. mHadRemoved
 * records whether the loading footer is detached, and mRequesting keeps a second page request from
 * starting while one is pending.
 */
package com.gardevo.book.features;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.cache.CoverProvider;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.views.MainMarketView;
import com.gardevo.book.views.adapter.NovelAdapter;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.HttpUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SubCatePage extends AppPage implements NovelAdapter.AdapterGuarder, NetTask.IObserver,
        CoverProvider.ResponseListener, View.OnKeyListener {

    /**
     * The four message ids are consecutive offsets from 2560; handleMessage hands any other id to
     * the superclass.
     */
    private static final int KCateMessageIdBase = 2560;
    private static final int MSG_NEW_CATEGORY   = KCateMessageIdBase + 1;
    private static final int MSG_NEW_COVER      = KCateMessageIdBase + 2;
    private static final int MSG_NETWORK_ERROR  = KCateMessageIdBase + 3;
    private static final int MSG_AUTO_BACK      = KCateMessageIdBase + 4;

    private static final int KDelayMS           = 1000;

    private ListView    mResultListView;
    private TextView    mNameView, mBackTextView, mBackShelfView;
    private View        mLoadingLayout;

    private NovelAdapter    mNovelAdapter;
    private List<Novel>     mNovels;
    /**
     * Paging records keyed by category id, kept for the page's lifetime so a category visited
     * again is shown without refetching.
     */
    private Map<String, NovelsInfo> cateMap;

    private String      mCateKey;
    /**
     * mHadRemoved is true while the loading footer is not attached to the list; mFromTrackball
     * asks refreshList to restore the selection to nSelectionIndex once after a key-driven load.
     */
    private boolean     mFromTrackball, mHadRemoved, mRequesting;
    private int         nSelectionIndex;

    private NovelsInfo  mNovelsInfo;

    /**
     * nCurrentPageNum is the next page to request, starting at 1; nTotalPageNum stays 0 until the
     * first reply supplies it, and loading continues while current is at most total.
     */
    private class NovelsInfo {
        int         nCurrentPageNum;
        int         nTotalPageNum;
        List<Novel> mList;
    }

    public SubCatePage() {
        super(R.layout.sub_cate_page);
    }

    protected void onCreate() {
        super.onCreate();

        mBackTextView = (TextView) findViewById(R.id.subcate_back);
        mBackTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });
        mBackShelfView = (TextView) findViewById(R.id.back_shelf);
        mBackShelfView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle aBundle = new Bundle();
                aBundle.putBoolean(Constants.KBackShelf, true);
                postEvent(AppConfig.KShowShelf, aBundle);
            }
        });
        mNameView = (TextView) findViewById(R.id.cate_name);
        // Starts as true because the footer has never been attached, so the first loadState adds
        // it.
        mHadRemoved = true;
        mResultListView = (ListView) findViewById(R.id.novel_list);
        mResultListView.setOnScrollListener(new ListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE
                        && null != mNovelsInfo) {
                    // At rest with the last row visible and nothing pending, either the next page
                    // is requested or, once the counter has passed the total, the footer is
                    // dropped.
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                            && !mRequesting) {
                        if (mNovelsInfo.nCurrentPageNum <= mNovelsInfo.nTotalPageNum) {
                            requestNovels(mCateKey, mNovelsInfo.nCurrentPageNum);
                        } else {
                            mResultListView.removeFooterView(mLoadingLayout);
                            mHadRemoved = true;
                        }
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }
        });
        mResultListView.setOnKeyListener(this);
        mNovels = new ArrayList<Novel>();
        cateMap = new HashMap<String, NovelsInfo>();
        mNovelAdapter = new NovelAdapter(getContext());
        mNovelAdapter.setGuarder(this);
        mNovelAdapter.setList(mNovels);
        // One footer view is inflated here and reused, being detached and attached again as
        // categories and pages change.
        mLoadingLayout = View.inflate(getContext(),
                R.layout.loadinglayout, null);
        mResultListView.setAdapter(mNovelAdapter);
        mResultListView.setOnItemClickListener(mNovelAdapter);
        initMenuItems();
    }

    /**
     * Always returns false so the list still handles the key itself; keys are ignored for paging
     * while a request is pending.
     */
    public boolean onKey(View v, final int keyCode, KeyEvent event) {
        if (mRequesting) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down on the selected footer at the list's end loads the next page and records
                // the first visible row, so refreshList can put the selection back there.
                if (mResultListView.getSelectedView() == mLoadingLayout
                        && mResultListView.getLastVisiblePosition() == mResultListView
                                .getCount() - 1) {
                    nSelectionIndex = mResultListView.getFirstVisiblePosition();
                    mFromTrackball = true;
                    if (mNovelsInfo.nCurrentPageNum <= mNovelsInfo.nTotalPageNum) {
                        requestNovels(mCateKey, mNovelsInfo.nCurrentPageNum);
                    } else {
                        mResultListView.removeFooterView(mLoadingLayout);
                        mHadRemoved = true;
                    }
                }
                break;
            default:
        }
        return false;
    }

    /**
     * Cancels pending category tasks first because every category shares one task type and one
     * reply handler, so a late reply would be appended to the new category's list.
     */
    protected void loadState(Bundle aBundle) {
        // a page still asked for the category shown before must not land in this one
        AppUtils.doCancel(Constants.TASK_TYPE_MARKET_CATEGORY);
        mRequesting = false;
        if (null != aBundle) {
            String strCateName = aBundle.getString("cateName");
            if (strCateName != null)
                mNameView.setText(strCateName);
            mCateKey = aBundle.getString("cateID");
            // The first visit to a category creates an empty record with page 1 next and the total
            // unknown.
            if (mCateKey != null && !cateMap.containsKey(mCateKey)) {
                NovelsInfo pNovelsInfo = new NovelsInfo();
                List<Novel> pList = new ArrayList<Novel>();
                pNovelsInfo.nCurrentPageNum = 1;
                pNovelsInfo.nTotalPageNum = 0;
                pNovelsInfo.mList = pList;
                cateMap.put(mCateKey, pNovelsInfo);
            }
            mNovelsInfo = cateMap.get(mCateKey);
            // mNovels is the record's own list, so handleResult appends straight into the stored
            // category data.
            mNovels = mNovelsInfo.mList;
            // Removing before adding keeps at most one footer; setAdapter is called again so the
            // list picks up the added footer.
            if (mHadRemoved) {
                mResultListView.removeFooterView(mLoadingLayout);
                mResultListView.addFooterView(mLoadingLayout);
                mResultListView.setAdapter(mNovelAdapter);
                mHadRemoved = false;
            }
            refreshList(true);
            // Only a category with no loaded novels triggers a fetch; without network it shows a
            // toast and goes back after KDelayMS.
            if (mNovels.size() == 0) {
                if (!AppUtils.networkAvailable()) {
                    mResultListView.removeFooterView(mLoadingLayout);
                    mHadRemoved = true;
                    makeToast(R.string.no_avail_network);
                    postMessage(MSG_AUTO_BACK, null, KDelayMS);
                } else {
                    requestNovels(mCateKey, mNovelsInfo.nCurrentPageNum);
                }
            }
        }
    }

    public void onActivate() {
        super.onActivate();
        // Registers as the cover listener, so each arriving cover triggers a MSG_NEW_COVER redraw.
        CoverProvider.getInstance().setResponseListener(this);
        mRequesting = false;
        mFromTrackball = false;
    }

    public void onDeactivate() {
        super.onDeactivate();
    }

    /**
     * Sends the category key, the page number as a decimal string and the fixed value "index",
     * then marks a request as pending.
     */
    private void requestNovels(String aCateKey, int nPageNum) {
        NetTask aTask = AppUtils.obtainTask(Constants.HOST_MARKET_CATEGORY,
                Constants.HTTP_PORT, Constants.TASK_TYPE_MARKET_CATEGORY, NetConfig.PROTOCOL_HTTP,
                NetConfig.HTTP_GET, this);
        aTask.addParam(Constants.KChannel, aCateKey);
        aTask.addParam(Constants.KPageNo, "" + nPageNum);
        aTask.addParam(Constants.KAid, "index");
        AppUtils.addTask(aTask);
        mRequesting = true;
    }

    /**
     * Image tasks go to port 80 with their own task type; a null task is not queued.
     */
    public void requestImage(String aUrl) {
        NetTask aTask = AppUtils.obtainTask(aUrl, 80, Constants.TASK_TYPE_NOVEL_IMG,
                NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
        if (aTask != null) {
            AppUtils.addTask(aTask);
        }
    }

    public void notifyData(byte[] aBlock, int nCurrent, int nTotal) {
    }

    public void onNovelItemClick(Novel aNovel) {
        Bundle aBundle = new Bundle();
        aBundle.putParcelable("novel", aNovel);
        postEvent(AppConfig.KShowNovelCover, aBundle);
    }

    /**
     * Only category replies are handled. An empty body just clears mRequesting, leaving the footer
     * in place so the next scroll to the end asks for the same page again.
     */
    public void handleResult(byte[] aData, int aType, int aErrCode) {
        if (aType == Constants.TASK_TYPE_MARKET_CATEGORY) {
            if (NetConfig.ERROR_CODE_NONE == aErrCode) {
                String strContent = HttpUtils.byteArray2String(aData, "utf-8");
                if (TextUtils.isEmpty(strContent)) {
                    mRequesting = false;
                    return;
                }
                InputSource inputSouce = new InputSource(new StringReader(
                        strContent));
                try {
                    DocumentBuilderFactory pFactory = DocumentBuilderFactory.newInstance();
                    // keep entities declared in the response unexpanded, and refuse a DTD where
                    // the parser knows the feature, so no external entity is loaded
                    pFactory.setExpandEntityReferences(false);
                    try {
                        pFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    Document pDocument = pFactory
                            .newDocumentBuilder().parse(inputSouce);
                    // The total is read only while unknown, from the first total-page element; a
                    // missing element or a non-numeric value throws and is reported as a network
                    // error.
                    if (mNovelsInfo.nTotalPageNum <= 0) {
                        Node aNode = pDocument
                                .getElementsByTagName(Constants.KTotalPage).item(0);
                        mNovelsInfo.nTotalPageNum = Integer.valueOf(aNode
                                .getFirstChild().getNodeValue());
                    }

                    NodeList aNodeItems = pDocument.getElementsByTagName(Constants.KBook);
                    // The counter advances only when the page held at least one book, so an empty
                    // page is requested again rather than skipped.
                    if (aNodeItems.getLength() > 0) {
                        mNovelsInfo.nCurrentPageNum += 1;
                    }
                    for (int i = 0; i < aNodeItems.getLength(); i++) {
                        Node pNode = aNodeItems.item(i);
                        if (Node.ELEMENT_NODE == pNode.getNodeType()) {
                            Novel oneNovel = MainMarketView.fromNode((Element) pNode);
                            mNovels.add(oneNovel);
                        }
                    }
                    // The list is updated through a posted message rather than from within this
                    // callback.
                    postMessage(MSG_NEW_CATEGORY, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    mRequesting = false;
                    postMessage(MSG_NETWORK_ERROR, Integer.valueOf(aType));
                }
            } else {
                postMessage(MSG_NETWORK_ERROR, Integer.valueOf(aType));
            }
            // Clears the pending flag on every path for category replies, including errors.
            mRequesting = false;
        }
    }

    public void onCoverResponse(String strId, Bitmap aBitmap) {
        postMessage(MSG_NEW_COVER, null);
    }

    protected void handleMessage(int nMessageId, Object aObject) {
        switch (nMessageId) {
            case MSG_NEW_CATEGORY:
                refreshList(true);
                break;
            case MSG_NEW_COVER:
                // A new cover only needs a redraw, because the novel list itself is unchanged.
                refreshList(false);
                break;
            case MSG_NETWORK_ERROR:
                makeToast(R.string.network_error);
                // After an error the footer is dropped; it is attached again only through a later
                // loadState or refreshList.
                mResultListView.removeFooterView(mLoadingLayout);
                mHadRemoved = true;
                int nSize = mNovels != null ? mNovels.size() : 0;
                if (nSize <= 0) { 
                    // 没取到任何书籍则退出分类栏目
                    postMessage(MSG_AUTO_BACK, null, KDelayMS);
                }
                break;
            case MSG_AUTO_BACK:
                handleBack();
                break;
            default:
                super.handleMessage(nMessageId, aObject);
                break;
        }
    }

    /**
     * With bSetList the adapter is rebound and the footer is adjusted; otherwise the list is only
     * invalidated. With a total of 3, the footer stays attached while current is 1 or 2, is left
     * as it is when current is 3, and is removed once page 3 arrives and current becomes 4.
     */
    private void refreshList(boolean bSetList) {
        if (bSetList) {
            mNovelAdapter.setList(mNovels);
            mNovelAdapter.notifyDataSetChanged();
            if (mNovelsInfo.nCurrentPageNum < mNovelsInfo.nTotalPageNum) {
                if (mHadRemoved) {
                    mResultListView.removeFooterView(mLoadingLayout);
                    mResultListView.addFooterView(mLoadingLayout);
                    mResultListView.setAdapter(mNovelAdapter);
                    mHadRemoved = false;
                }
            } else if (mNovelsInfo.nTotalPageNum > 0
                    && mNovelsInfo.nCurrentPageNum == mNovelsInfo.nTotalPageNum + 1) {
                mResultListView.removeFooterView(mLoadingLayout);
                mHadRemoved = true;
            }
        } else {
            mResultListView.postInvalidate();
        }
        // Restores the row recorded in onKey after a single refresh, then clears the flag so later
        // refreshes keep the user's position.
        if (mFromTrackball) {
            mFromTrackball = false;
            mResultListView.setSelection(nSelectionIndex);
        }
    }
}
