/*
 * Drives a book-market page: a ListView whose header holds a banner pager with a page indicator
 * and a three-tab strip, plus a floating copy of that strip that shows once the banner has
 * scrolled out of view. Picking a tab either fills the list with category or billboard rows parsed
 * once from XML, or sends a network guess request seeded with group ids of cached novels. Network
 * replies come back through handleResult, are parsed into Novel objects and posted to mHandler as
 * messages with the ids that handleMessage acts on, which refreshes the guess list or opens a
 * banner's novel. The tab views, list adapters and saved scroll position are all shared through
 * mCurTabIdx and the list-state fields. onFinishInflate must run before onActivite or any tab
 * switch, and setMetrics sets the divider heights.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.Constants;
import com.gardevo.book.features.MainPage;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.notification.BannerItem;
import com.gardevo.book.notification.BannerManager;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.book.views.adapter.NovelAdapter;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainMarketView extends MainPartView implements TabView.OnTabSwitchListener, BaseHorizontalScrollView.OnIndicatorUpdateListener,
 View.OnClickListener, AbsListView.OnScrollListener {

	// ----------
	// constants

	private static final int MAX_GUESS_NOVEL_SEEDS = 10;

	/**
	 * Tab indices match the order in which initTabOptions appends tabs to both TabViews: guess,
	 * category, billboard.
	 */
	private static final int TAB_GUESS_LIKE = 0;
	private static final int TAB_CATEGORY = 1;
	private static final int TAB_BILLBOARD = 2;

	// ------------
	// data members

	private List<Novel> mGuessNovels;
	/**
	 * Kept by addBanner at four items or fewer, unique by md; index n is the banner on scroll page
	 * n and indicator item n.
	 */
	private List<BannerItem> mBanners;
	/**
	 * Both lists stay null until first shown, then are parsed once and reused; after a parse error
	 * they keep only the rows read before it and are not reloaded.
	 */
	private List<Category> mCates;
	private List<Category> mBills;

	private LayoutInflater mLayoutInflter;

	private NovelAdapter mGuessAdapter;
	private NovelAdapter mRecommendAdapter;
	/**
	 * One adapter serves both the category and billboard tabs; showCates and showBillboard swap
	 * its list on each switch.
	 */
	private CategoryAdapter mCateAdapter;

	/**
	 * Novel from the latest TASK_TYPE_CHECK_ONE_NOVEL reply; handleMessage passes it to the parent
	 * to open its cover.
	 */
	private Novel mCurBannerNovel;

	/**
	 * Divider heights in pixels, set by setMetrics and zero until it is called.
	 */
	private int mCateDividerHeight;
	private int mDividerHeight;

	// ----------
	// view refs

	private ScrollPageLayout mScrollLayout;
	private PageIndicator mPageIndicator;
	private View mLoadingLayout;
	private View mHeadLoadingLayout;
	private View mNoGuess;

	private TabView mTabView;
	/**
	 * Mirror of mTabView; onTabSwitch keeps the active tab of both in step.
	 */
	private TabView mFloatTabView;
	private ListView mListView;

	private BannerManager mLocalBanner;
	private DisplayMetrics mMetrics;

	private int mCurTabIdx;
	/**
	 * First visible position and its pixel top, saved before an adapter swap and reapplied by
	 * restoreListState.
	 */
	private int mListViewStateIndex;
	private int mListViewStateTop;

	/**
	 * Row adapter and click listener for category and billboard rows; mView must be set before any
	 * click, which onFinishInflate does.
	 */
	private class CategoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		List<Category> mCateList;
		MainMarketView mView;

		public CategoryAdapter() {
			mCateList = new ArrayList<Category>();
		}

		/**
		 * Copies the given rows into its own list; null keeps the old rows, and the caller must
		 * still call notifyDataSetChanged.
		 */
		public void setCateList(List<Category> aCateList) {
			if (aCateList != null) {
				mCateList.clear();
				mCateList.addAll(aCateList);
			}
		}

		@Override
		public int getCount() {
			return mCateList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern: a recycled row keeps its holder in the tag, and the holder also
			// keeps the Category so clicks can read it back.
			CateItemViewHolder aHolder;
			if (convertView == null) {
				convertView = inflate(getContext(), R.layout.categoryitem, null);
				aHolder = new CateItemViewHolder();
				aHolder.mCateItemView = (TextView) convertView.findViewById(R.id.cateitem);
				convertView.setTag(aHolder);
			} else {
				aHolder = (CateItemViewHolder) convertView.getTag();
			}

			Category aCate = mCateList.get(position);
			aHolder.mCateItemView.setText(aCate.mCateName);
			aHolder.mCate = aCate;

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The Category comes from the row's holder rather than from position, so the list
			// header does not shift which category is opened.
			CateItemViewHolder aHolder = (CateItemViewHolder) view.getTag();
			if ((aHolder != null) && (aHolder.mCate != null)) {
				// Tells the parent page to open the clicked category.
				mView.notifyParent(MainPage.KSubCate, aHolder.mCate);
				// 统计
				logStatistic(position);
			}
		}

	}

	// ------------
	// inner types

	public class Category {
		public String mCateID; // category
		public String mCateName; // categoryName
	}

	private class CateItemViewHolder {
		TextView mCateItemView;
		Category mCate;
	}

	// -------------
	// init & setup

	public MainMarketView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Both lists start null, which loadBanners and the guess flow treat as not yet loaded.
		initParams();
	}

	private void initParams() {
		mGuessNovels = null;
		mBanners = null;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		Context pContext = this.getContext();

		mLayoutInflter = LayoutInflater.from(pContext);
		// The header is inflated and added to the list before any adapter is set, which older
		// ListView versions require.
		ViewGroup header = (ViewGroup) mLayoutInflter.inflate(R.layout.novel_market_header, null);

		mHeadLoadingLayout = header.findViewById(R.id.head_loading_layout);

		// 创建Listview对象
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.addHeaderView(header);
		mListView.setOnScrollListener(this);
		// Returning false leaves scrolling to the list; move and up events only recompute whether
		// the floating tab shows.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)) {
					updateFloatTabView();
				}
				return false;
			}
		});

		mLoadingLayout = mLayoutInflter.inflate(R.layout.loadinglayout, null);
		// Footer shown in the guess tab when there are no cached novels to seed a request.
		mNoGuess = View.inflate(getContext(), R.layout.no_guess_layout, null);

		mGuessAdapter = new NovelAdapter(pContext);
		mRecommendAdapter = new NovelAdapter(pContext);

		mGuessAdapter.setGuarder(this);
		mRecommendAdapter.setGuarder(this);

		mCateAdapter = new CategoryAdapter();
		mCateAdapter.mView = this;

		mPageIndicator = (PageIndicator) header.findViewById(R.id.page_indicator);
		mScrollLayout = (ScrollPageLayout) header.findViewById(R.id.scroll_layout);
		mTabView = (TabView) header.findViewById(R.id.market_options);
		mTabView.setImages(R.drawable.market_tab_bg, 0, 0, 0);
		mTabView.setCompactible(true);
		initTabOptions(mTabView);
		mTabView.setOnTabSwitchListener(this);
		// Both tab strips start on the category tab, matching mCurTabIdx.
		mTabView.setActiveTab(TAB_CATEGORY); // default in category tab
		mCurTabIdx = TAB_CATEGORY;
		mLocalBanner = BannerManager.getInstance(pContext);

		mFloatTabView = (TabView) this.findViewById(R.id.float_tab_view);
		mFloatTabView.setImages(R.drawable.market_tab_bg, 0, 0, 0);
		mFloatTabView.setCompactible(true);
		mFloatTabView.setActiveTab(TAB_CATEGORY); // default in category tab
		initTabOptions(mFloatTabView);
		mFloatTabView.setOnTabSwitchListener(this);
	}

	@Override
	public void onActivite() {
		// Replays the current tab with mTabView as source, so the floating strip is synced and the
		// scroll state saved; on the guess tab this does nothing, since onTabSwitch ignores a
		// guess-to-guess switch.
		onTabSwitch(mTabView, mCurTabIdx);
		super.onActivite();
		loadBanners();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		updateFloatTabView();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateFloatTabView();
	}

	public void setMetrics(DisplayMetrics aMetrics) {
		mMetrics = aMetrics;

		if (mMetrics != null) {
			// Multiplying before the integer division keeps precision: at 240 dpi this gives
			// 240/160 = 1 and 720/160 = 4, at 480 dpi 3 and 9.
			mCateDividerHeight = mMetrics.densityDpi * 1 / DisplayMetrics.DENSITY_DEFAULT;
			mDividerHeight = mMetrics.densityDpi * 3 / DisplayMetrics.DENSITY_DEFAULT;
		} else {
			mCateDividerHeight = 1;
			mDividerHeight = 3;
		}

		// Only the derived heights are kept; the metrics object is dropped.
		mMetrics = null;
	}

	/**
	 * 说明： - 滑动分类页的 Listview，超出 mPageIndicator 的最上侧时，显示浮动的 tab bar； - Listview 恢复到初始位置时，勿显示浮动的 tab bar；
	 */
	private void updateFloatTabView() {
		if (mFloatTabView != null) {
			// While the header row is first, the floating strip shows only when the header top is
			// above minus the banner height; with a 200 px banner, top -250 shows it and -150
			// hides it. Once the header is scrolled away entirely it always shows.
			if (mListView.getFirstVisiblePosition() == 0) {
				View child = mListView.getChildAt(0);
				if ((child != null) && (child.getTop() < (mScrollLayout.getHeight() * -1))) {
					mFloatTabView.setVisibility(View.VISIBLE);
				} else {
					mFloatTabView.setVisibility(View.GONE);
				}
			} else {
				mFloatTabView.setVisibility(View.VISIBLE);
			}
		}
	}

	private NetTask getTask(int aOpCode, String aUrl) {
		// Builds an HTTP GET task on the market port and passes this view along; replies for these
		// task types are handled in handleResult.
		return AppUtils.obtainTask(aUrl, Constants.HTTP_PORT, aOpCode, NetConfig.PROTOCOL_HTTP,
				NetConfig.HTTP_GET, this);
	}

	// ----------
	// operations

	public void requestGuess(String aGroupIds) {
		// Without a network the parent is told and nothing is queued.
		if (!AppUtils.networkAvailable()) {
			notifyParent(MainPage.KNetNotAvailable, null);
			return;
		}

		// With earlier results on screen only the header spinner shows; otherwise a footer spinner
		// is added, removed first so it is never attached twice.
		if ((mGuessNovels != null) && (mGuessNovels.size() > 0)) {
			mHeadLoadingLayout.setVisibility(View.VISIBLE);
		} else {
			mListView.removeFooterView(mLoadingLayout);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mListView.addFooterView(mLoadingLayout, null, false);
		}
		
		mListView.setAdapter(mGuessAdapter);
		NetTask aTask = getTask(Constants.TASK_TYPE_MARKET_GUESS, Constants.HOST_MARKET_GUESS);
		if (aTask != null) {
			// Group ids are the comma-joined list built in onTabSwitch.
			aTask.addParam(Constants.KNovelGroupIDs, aGroupIds);
			aTask.addParam(Constants.KAid, "index");
			AppUtils.addTask(aTask);
		}
	}

	public void requestBannerNovel(String aMD) {
		// The reply arrives as TASK_TYPE_CHECK_ONE_NOVEL, and handleMessage then asks the parent
		// to open that novel's cover.
		NetTask aTask = getTask(Constants.TASK_TYPE_CHECK_ONE_NOVEL, Constants.HOST_NOVEL_SUMMARY);
		if (aTask != null) {
			aTask.addParam(Constants.KNovelMD, aMD);
			AppUtils.addTask(aTask);
		}
	}

	/**
	 * Merges the manager's banners into mBanners, then makes the scroll layout hold exactly one
	 * ImageView per banner.
	 */
	private void loadBanners() {
		Context pContext = this.getContext();
		if (mLocalBanner == null) {
			mLocalBanner = BannerManager.getInstance(pContext);
		}

		if (mBanners == null) {
			mBanners = new ArrayList<BannerItem>(4);
		}

		// Locks the shared manager instance so its banner count and items stay consistent while
		// being read.
		synchronized (mLocalBanner) {
			int nSize = mLocalBanner.getBannerSize();

			// Once the manager holds two or fewer banners and fewer than the local copy, the copy
			// is rebuilt: 4 local and 2 in the manager clears and refills with 2, while 3 in the
			// manager leaves the 4 and adds only new mds.
			if ((nSize <= 2) && (nSize < mBanners.size())) {
				// 保底广告重新装载
				mBanners.clear();
			}

			// 添加 mBanners
			BannerItem pItem;
			for (int n = 0; n < nSize; ++n) {
				pItem = mLocalBanner.getBanner(n);
				this.addBanner(pItem);
			}
			nSize = mBanners.size();
			if ((mScrollLayout != null) && (nSize > 0)) {
				// 添加 mScrollLayout 的子视图
				int nViewSize = mScrollLayout.getTotalPage();

				// 调整 子视图 数量
				for (int n = 0; n < (nViewSize - nSize); ++n) {
					// Removes extra pages from the end: 5 pages and 3 banners removes index 4,
					// then 3.
					mScrollLayout.removeViewAt(nViewSize - n - 1);
				}

				ImageView pImage;
				nViewSize = mScrollLayout.getTotalPage();
				// Existing pages are reused; missing ones get a new ImageView that stretches the
				// bitmap and sends clicks to onClick.
				for (int n = 0; n < nSize; ++n) {
					if (n < nViewSize) {
						pImage = (ImageView) mScrollLayout.getChildAt(n);
					} else {
						pImage = new ImageView(pContext);
						pImage.setScaleType(ImageView.ScaleType.FIT_XY);
						pImage.setOnClickListener(this);
						mScrollLayout.addView(pImage);
					}

					BannerItem pEntity = mBanners.get(n);
					pImage.setImageBitmap(pEntity.getBitmap(pContext));
				}

				// 初始化 mScrollLayout
				mScrollLayout.setIndicator(this);
				mPageIndicator.setTotalItems(nSize);
			}
		}
	}

	/**
	 * Returns false for null or for an md already held; with four banners the oldest at index 0 is
	 * dropped first, so a new md keeps the count at 4. A clone is stored, not the given item.
	 */
	private boolean addBanner(BannerItem aBanner) {
		if (aBanner != null) {
			BannerItem pEntity;
			int nSize = mBanners.size();
			for (int i = 0; i < nSize; ++i) {
				pEntity = mBanners.get(i);
				if (pEntity.getMd().equals(aBanner.getMd())) { // 已经存在
					return false;
				}
			}

			if (nSize >= 4) {
				mBanners.remove(0);
			}

			pEntity = aBanner.clone();
			mBanners.add(pEntity);

			return true;
		}

		return false;
	}

	@Override
	public void onClick(View v) {
		// The page indicator's current item picks the banner; an index outside mBanners does
		// nothing.
		int nIndex = mPageIndicator.getCurrentItem();
		int nSize = (mBanners != null) ? mBanners.size() : 0;
		BannerItem pBanner = ((nIndex >= 0) && (nIndex < nSize)) ? mBanners.get(nIndex) : null;
		if (pBanner != null) {
			String strMd = pBanner.getMd();

			// An md starting with "http" is decoded and opened with a VIEW intent; any other md is
			// fetched as a novel.
			if (strMd.startsWith("http")) { // Web 地址
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(HttpUtils.decodeUrl(strMd)));
				MainMarketView.this.getContext().startActivity(intent);
			} else { // md 地址
				requestBannerNovel(strMd);
			}
		}
	}

	@Override
	public void onNovelItemClick(Novel aNovel) {
		super.notifyParent(MainPage.KCheckNovelCover, aNovel);
	}

	// 统计排行榜点击数
	private void logStatistic(int position) {
		// Subtracts one for the list header: the first row arrives as position 1 and counts at
		// index 0. Only category and billboard clicks are counted, and indices outside the counter
		// arrays are ignored.
		int nIndex = position - 1;

		Logger.log("position:" + position, Logger.KError);

		if (mCurTabIdx == TAB_CATEGORY) {
			if ((nIndex >= 0) && (nIndex < AnalyzeCounter.mCategoryClickCounter.length)) {
				AnalyzeCounter.mCategoryClickCounter[nIndex]++;
			}
		} else if (mCurTabIdx == TAB_BILLBOARD) {
			if ((nIndex >= 0) && (nIndex < AnalyzeCounter.mBillboardClickCounter.length)) {
				AnalyzeCounter.mBillboardClickCounter[nIndex]++;
			}
		}
	}

	// -----------------------
	// TabView.OnTabSwitchListener

	@Override
	public void onTabSwitch(TabView aView, int aCurIndex) {
		// Skips only re-selecting the guess tab while already on it; every other switch, including
		// the same non-guess tab again, reloads the list.
		if ((aCurIndex != TAB_GUESS_LIKE) || (mCurTabIdx != TAB_GUESS_LIKE)) {
			if (aView == mTabView) {
				mFloatTabView.setActiveTab(aCurIndex);
				// A switch from the header strip saves the current scroll, which showCates or
				// showBillboard restores.
				saveListState(mListView);
			} else {
				mTabView.setActiveTab(aCurIndex);
				mListViewStateIndex = 0;
				// A switch from the floating strip resets the saved scroll to row 0 with top one
				// pixel past the banner height, so the banner stays hidden and the floating strip
				// stays shown: a 200 px banner gives -201.
				mListViewStateTop = -1 * mScrollLayout.getHeight() - 1;
			}
			mCurTabIdx = aCurIndex;

			if (aCurIndex == TAB_GUESS_LIKE) {
				// Group ids of at most the first ten cached novels, blanks skipped, each with a
				// trailing comma: two novels give "a,b,".
				String ids = "";
				List<Novel> all = CacheManager.getInstance(getContext()).getNovelList();
				if ((all != null) && (all.size() > 0)) {
					for (int i = 0; (i < all.size()) && (i < MAX_GUESS_NOVEL_SEEDS); ++i) {
						Novel one = all.get(i);
						if (!TextUtils.isEmpty(one.mGroupId)) {
							ids += (one.mGroupId + ",");
						}
					}
					mListView.setOnItemClickListener(mGuessAdapter);
					this.requestGuess(ids);
					// Dividers are turned on here only when earlier results exist; refreshNovelTab
					// sets them once new ones arrive.
					if ((mGuessNovels != null) && (mGuessNovels.size() > 0)) {
						mListView.setDividerHeight(mDividerHeight);
					}
				} else {
					// No cached novels: the guess list is emptied and only the no-guess footer
					// shows, removed first so it is never attached twice.
					mListView.setDividerHeight(0);
					if (mGuessNovels != null) mGuessNovels.clear();
					mGuessAdapter.setList(mGuessNovels);
					mListView.removeFooterView(mLoadingLayout);
					mListView.removeFooterView(mNoGuess);
					mListView.addFooterView(mNoGuess, null, false);
					mListView.setAdapter(mGuessAdapter);
					mGuessAdapter.notifyDataSetChanged();
				}
			} else if (aCurIndex == TAB_CATEGORY) {
				mHeadLoadingLayout.setVisibility(View.GONE);
				mListView.removeFooterView(mLoadingLayout);
				mListView.removeFooterView(mNoGuess);
				
				mListView.setDividerHeight(mCateDividerHeight);
				showCates();
				mListView.setOnItemClickListener(mCateAdapter);
			} else if (aCurIndex == TAB_BILLBOARD) {
				mHeadLoadingLayout.setVisibility(View.GONE);
				mListView.removeFooterView(mLoadingLayout);
				mListView.removeFooterView(mNoGuess);
				
				mListView.setDividerHeight(mCateDividerHeight);
				showBillboard();
				mListView.setOnItemClickListener(mCateAdapter);
			}

			// Counter index is tab index plus one, so 1 to 3.
			AnalyzeCounter.clickMarketItemOnce(aCurIndex + 1); // 汇总各个市场活动次数
		}
	}

	/**
	 * Parses once; the document from BannerManager source 2 is tried first, and the bundled
	 * category.xml asset is the fallback.
	 */
	private void showCates() {
		if (mCates == null) {
			mCates = new ArrayList<Category>();

			try {
				Document pDocument = BannerManager.getInstance(this.getContext()).loadXMLSource(2);
				if (pDocument == null) {
					// 访问 assets/category.xml
					InputSource inputSouce;

					String aFileName = "category.xml";
					InputStream pIns = this.getContext().getAssets().open(aFileName);
					String pContent = HttpUtils.stream2String(pIns);
					if ((pContent != null) && (pContent.length() > 0)) {
						inputSouce = new InputSource(new StringReader(pContent));
						pDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSouce);
					}
				}
				// Each category element becomes a row: text of its first key child is the id, of
				// its first value child the name; missing or empty elements leave the field null.
				NodeList aNodeItems = pDocument.getElementsByTagName("category");
				for (int i = 0; i < aNodeItems.getLength(); i++) {
					Node pNode = aNodeItems.item(i);
					if (Node.ELEMENT_NODE == pNode.getNodeType()) {
						Category aCate = new Category();
						NodeList aTmp = ((Element) pNode).getElementsByTagName("key");
						if ((aTmp != null) && (aTmp.getLength() > 0)) { // assume only one node
							if (aTmp.item(0).hasChildNodes()) {
								aCate.mCateID = aTmp.item(0).getFirstChild().getNodeValue();
							}
						}

						aTmp = ((Element) pNode).getElementsByTagName("value");
						if ((aTmp != null) && (aTmp.getLength() > 0)) {
							if (aTmp.item(0).hasChildNodes()) {
								aCate.mCateName = aTmp.item(0).getFirstChild().getNodeValue();
							}
						}

						mCates.add(aCate);
					}
				}
			} catch (Exception e) {
				// Any I/O or parse error is only printed; mCates keeps the rows read so far and,
				// being non-null, is not parsed again.
				e.printStackTrace();
			}
		}
		// 设置catelist 通知adapter
		if (mCates != null) {
			// After the adapter swap, restoreListState puts back the saved scroll position.
			mCateAdapter.setCateList(mCates);
			mListView.setAdapter(mCateAdapter);
			mCateAdapter.notifyDataSetChanged();
			restoreListState(mListView);
		}
	}

	/**
	 * Same parsing as showCates, but read only from the bundled billboard.xml asset.
	 */
	private void showBillboard() {
		if (mBills == null) {
			mBills = new ArrayList<Category>();

			try {
				Document pDocument = null;

				if (pDocument == null) {
					InputSource inputSouce;

					String aFileName = "billboard.xml";
					InputStream pIns = this.getContext().getAssets().open(aFileName);
					String pContent = HttpUtils.stream2String(pIns);
					if ((pContent != null) && (pContent.length() > 0)) {
						inputSouce = new InputSource(new StringReader(pContent));
						pDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSouce);
					}
				}
				NodeList aNodeItems = pDocument.getElementsByTagName("category");
				for (int i = 0; i < aNodeItems.getLength(); i++) {
					Node pNode = aNodeItems.item(i);
					if (Node.ELEMENT_NODE == pNode.getNodeType()) {
						Category aCate = new Category();
						NodeList aTmp = ((Element) pNode).getElementsByTagName("key");
						if ((aTmp != null) && (aTmp.getLength() > 0)) { // assume only one node
							if (aTmp.item(0).hasChildNodes()) {
								aCate.mCateID = aTmp.item(0).getFirstChild().getNodeValue();
							}
						}

						aTmp = ((Element) pNode).getElementsByTagName("value");
						if ((aTmp != null) && (aTmp.getLength() > 0)) {
							if (aTmp.item(0).hasChildNodes()) {
								aCate.mCateName = aTmp.item(0).getFirstChild().getNodeValue();
							}
						}

						mBills.add(aCate);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 设置catelist 通知adapter
		if (mBills != null) {
			mCateAdapter.setCateList(mBills);
			mListView.setAdapter(mCateAdapter);
			mCateAdapter.notifyDataSetChanged();
			restoreListState(mListView);
		}
	}

	/**
	 * Appends the guess, category and billboard tabs in the order of the TAB_ constants, each with
	 * an on and off image.
	 */
	private void initTabOptions(TabView tabView) {
		if (tabView != null) {
			Bitmap onPic, offPic;
			if (tabView.getCount() >= 0) {
				// GuessLike
				onPic = BitmapFactory.decodeResource(getResources(), R.drawable.market_tab_guess_on);
				offPic = BitmapFactory.decodeResource(getResources(), R.drawable.market_tab_guess);
				tabView.appendTab(onPic, offPic, onPic);

				// Category
				onPic = BitmapFactory.decodeResource(getResources(), R.drawable.market_tab_cate_on);
				offPic = BitmapFactory.decodeResource(getResources(), R.drawable.market_tab_cate);
				tabView.appendTab(onPic, offPic, onPic);

				// Billbord
				onPic = BitmapFactory.decodeResource(getResources(), R.drawable.market_tab_recom_on);
				offPic = BitmapFactory.decodeResource(getResources(), R.drawable.market_tab_recom);
				tabView.appendTab(onPic, offPic, onPic);
			}
			tabView.invalidate();
		}
	}

	// -----------------------
	// OnIndicatorUpdateListener

	@Override
	public void onIndicatorChange(float percent) {
		// Maps scroll progress from 0 to 1 onto the nearest page: 4 pages at 0.5 gives round(1.5)
		// = 2.
		int position = Math.round((mPageIndicator.getTotalItems() - 1) * percent);
		mPageIndicator.setCurrentItem(position);
	}

	@Override
	public void onIndicatorFull(int index) {
		mPageIndicator.setCurrentItem(index);
	}

	@Override
	public void onIndicatorInit(int total) {
		mPageIndicator.setTotalItems(total);
		// The indicator is hidden for zero or one page.
		if (total <= 1) {
			mPageIndicator.setVisibility(INVISIBLE);
		} else {
			mPageIndicator.setVisibility(VISIBLE);
		}
	}

	@Override
	public void handleResult(byte[] aData, int aType, int aErrCode) {
		Message aMsg;

		// TASK_TYPE_CHECK_ONE_NOVEL is the request for a banner's novel
		if ((aType == Constants.TASK_TYPE_MARKET_GUESS) || (aType == Constants.TASK_TYPE_MARKET_RECOMMEND)
				|| (aType == Constants.TASK_TYPE_CHECK_ONE_NOVEL)) {
			notifyParent(MainPage.KLoadFinished, null);

			if (aErrCode == NetConfig.ERROR_CODE_NONE) {
				String strContent = HttpUtils.byteArray2String(aData, "utf-8");
				if (TextUtils.isEmpty(strContent)) {
					return;
				}
				// Guess results replace the old ones, so the list is cleared before parsing.
				if ((aType == Constants.TASK_TYPE_MARKET_GUESS) && (mGuessNovels != null)) {
					mGuessNovels.clear();
				}

				InputSource inputSouce = new InputSource(new StringReader(strContent));
				Element oneNode;
				Novel oneNovel;

				try {
					aMsg = Message.obtain();
					NodeList aNodeItems = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSouce)
							.getElementsByTagName(Constants.KBook);
					// Each book element becomes a Novel added through addNovel2List; a reply with
					// no books is reported as a network error, as is any parse exception.
					if ((aNodeItems != null) && (aNodeItems.getLength() > 0)) {
						for (int i = 0; i < aNodeItems.getLength(); i++) {
							Node pNode = aNodeItems.item(i);
							if (Node.ELEMENT_NODE == pNode.getNodeType()) {
								oneNode = (Element) pNode;
								oneNovel = fromNode(oneNode);
								this.addNovel2List(aType, oneNovel);
							}
						}

						aMsg.what = MainPage.MSG_REFRESH_LIST;
						// arg1 carries the task type so handleMessage can tell a banner reply from
						// a guess reply.
						aMsg.arg1 = aType;
						mHandler.sendMessage(aMsg);
					} else {
						mHandler.sendEmptyMessage(MainPage.KReqNetError);
					}
				} catch (Exception aException) {
					Logger.log(aException.toString(), Logger.KError);
					aException.printStackTrace();
					mHandler.sendEmptyMessage(MainPage.KReqNetError);
				}
			} else {
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = MainPage.KReqNetError;
					mHandler.sendMessage(msg);
				}
			}
		}
		super.handleResult(aData, aType, aErrCode);
	}

	@Override
	public void notifyData(byte[] aData, int aType, int aErrCode) {
	}

	/**
	 * Reads the first text child of each named element; missing or empty elements keep the Novel's
	 * defaults. Numeric fields go through Integer.valueOf, so non-numeric text throws, which in
	 * handleResult ends the whole parse as a network error.
	 */
	public static Novel fromNode(Element aNd) {
		Novel aNovel = new Novel();

		NodeList aTmp = aNd.getElementsByTagName(Constants.KNovelMD);
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mId = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName(Constants.KNovelGroupID);
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mGroupId = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("title");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mName = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("imageURL");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mCoverPath = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("author");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mAuthor = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("category");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mCategory = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("finish");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mStatus = Integer.valueOf(aTmp.item(0).getFirstChild().getNodeValue());
			}
		}
		aTmp = aNd.getElementsByTagName(Constants.KUpdateTime);
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mLastUpdateTime = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName(Constants.KChapterNum);
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mTotalChapterCount = Integer.valueOf(aTmp.item(0).getFirstChild().getNodeValue());
			}
		}
		aTmp = aNd.getElementsByTagName("newChapter");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mLastUpdateDesc = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("source");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mPreferSourceName = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("desc");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mDesc = aTmp.item(0).getFirstChild().getNodeValue();
			}
		}
		aTmp = aNd.getElementsByTagName("readedCount");
		if ((aTmp != null) && (aTmp.getLength() > 0)) {
			if (aTmp.item(0).hasChildNodes()) {
				aNovel.mReaderCount = Integer.valueOf(aTmp.item(0).getFirstChild().getNodeValue());
			}
		}

		return aNovel;
	}

	/**
	 * Guess novels are appended, a single-novel reply replaces mCurBannerNovel, and any other
	 * type, recommend included, is dropped.
	 */
	private void addNovel2List(int opt, Novel item) {
		if (item != null) {
			switch (opt) {
			case Constants.TASK_TYPE_MARKET_GUESS:
				if (mGuessNovels == null) mGuessNovels = new ArrayList<Novel>();
				mGuessNovels.add(item);
				break;
			case Constants.TASK_TYPE_CHECK_ONE_NOVEL:
				mCurBannerNovel = item;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void handleMessage(int nMessageId, int nOpCode, Object aObject) {
		if (nMessageId == MainPage.MSG_REFRESH_LIST) {
			// Only a banner reply with a parsed novel opens a cover; every other refresh goes to
			// refreshNovelTab.
			if ((nOpCode == Constants.TASK_TYPE_CHECK_ONE_NOVEL) && (mCurBannerNovel != null)) {
				super.notifyParent(MainPage.KCheckNovelCover, mCurBannerNovel);
			} else {
				refreshNovelTab(nOpCode);
			}
		} else if(nMessageId == MainPage.KReqNetError) {
			// On error both spinners are cleared and the error is forwarded to the parent handler.
			mHeadLoadingLayout.setVisibility(View.GONE);
			mListView.removeFooterView(mLoadingLayout);
			if (mParentHandler != null) {
				Message msg = mParentHandler.obtainMessage();
				msg.what = MainPage.KReqNetError;
				mParentHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Acts only while the guess tab is current; a reply landing after a switch away updates
	 * mGuessNovels but leaves the list alone. TASK_TYPE_NOVEL_IMG only redraws the rows.
	 */
	private void refreshNovelTab(int opt) {
		switch (mCurTabIdx) {
		case TAB_GUESS_LIKE:
			mListView.setDividerHeight(mDividerHeight);
			if (opt == Constants.TASK_TYPE_NOVEL_IMG) {
				mGuessAdapter.notifyDataSetChanged();
			} else {
				mListView.removeFooterView(mLoadingLayout);
				mHeadLoadingLayout.setVisibility(View.GONE);
				mGuessAdapter.setList(mGuessNovels);
				mListView.setAdapter(mGuessAdapter);
				mGuessAdapter.notifyDataSetChanged();
				restoreListState(mListView);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Saves the first visible position and its child's top in pixels; an empty list saves top 0.
	 */
	private void saveListState(ListView listView) {
		if (listView != null) {
			mListViewStateIndex = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			mListViewStateTop = (v == null) ? 0 : (v.getTop());
		}
	}

	private void restoreListState(ListView listView) {
		if (listView != null) {
			listView.setSelectionFromTop(mListViewStateIndex, mListViewStateTop);
		}
	}

	/**
	 * Cancels queued guess tasks and hides both spinners; the footer stays attached but invisible.
	 */
	public void cancelGuesslikeRequest() {
		AppUtils.doCancel(Constants.TASK_TYPE_MARKET_GUESS);
		if (mHeadLoadingLayout != null) mHeadLoadingLayout.setVisibility(View.GONE);
		if (mLoadingLayout != null) mLoadingLayout.setVisibility(View.GONE);
	}
}
