/*
 * Hosts four content views (search, category market, shelf, space) behind a tab bar and keeps
 * exactly one of them attached to the main layout at a time. The child views get mMainHandler
 * through initMainParams, and the handler turns its messages into page events, toasts or progress
 * dialogs. Network tasks refresh the session id when the page is constructed and check chapter
 * counts before an unsubscribed novel is read; handleResult parses their XML replies. Bookmark
 * import starts from the KLoadBookmarkYes dialog button: each bookmark node becomes a shelf novel,
 * novels still waiting for a cover are counted off in onCoverResponse, and syncDidFinish reports
 * the outcome. The import counters are shared fields that clearBookMarks resets before each run.
 */
package com.gardevo.book.features;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Chapter;
import com.gardevo.book.cache.CoverProvider;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.notification.BannerManager;
import com.gardevo.book.notification.ExchangeAppManager;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.book.views.MainMarketView;
import com.gardevo.book.views.MainSearchView;
import com.gardevo.book.views.MainShelfView;
import com.gardevo.book.views.MainSpaceView;
import com.gardevo.book.views.TabView;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;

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

/**
 * Acts as the listener for tab switches, for network task results (handleResult) and for cover
 * downloads (onCoverResponse).
 */
public class MainPage extends AppPage implements TabView.OnTabSwitchListener,
		NetTask.IObserver, CoverProvider.ResponseListener {
	private TabView mTabView;
	/**
	 * Index of the tab now shown. onTabSwitch compares against it to ignore a re-selected tab, and
	 * onSuspend and onSdCardStateChange check it so they act only while the shelf is visible.
	 */
	private int mCurTabIndex;
	private MainShelfView mShelfLayout;
	private MainMarketView mMarketLayout;
	private MainSearchView mSearchLayout;
	private MainSpaceView mSpaceLayout;
	/**
	 * Holds exactly one content view at a time: onCreate adds the search view, and every tab
	 * switch removes all children before adding the new one.
	 */
	private RelativeLayout mainPartLayout;
	private LayoutInflater mLayoutInflter;
	private CacheManager mCacheManager;
	private View mTopLayout;
	public TextView mBackView;
	private TextView mSettingView;

	/**
	 * Makes the sync result toast appear at most once; onCreate and onDeactivate reset it.
	 */
	private boolean mSyncToasted;
	/**
	 * Novels from the current import whose covers are still being fetched from CoverProvider;
	 * addBookmark creates it on first use.
	 */
	private List<Novel> mBookmarkNovels;
	/**
	 * Novels added to the shelf in the current import. Added to mCurNovelCount, it is checked
	 * against MAX_BOOKNUM_ONSHELF, and it is the number shown in the success toast.
	 */
	private int mSuccCount;
	/**
	 * Shelf size captured when an import starts; it is not updated afterwards, so mSuccCount
	 * carries the growth.
	 */
	private int mCurNovelCount;
	/**
	 * Cover responses matched to mBookmarkNovels; once it reaches the list size, the import is
	 * reported finished.
	 */
	private int mBookmarkImgCount;
	private NodeList mBookmarkNodeItems;

	private static final int KAddShortcutOkay = 3;
	private static final int KAddShortcutCancel = 4;
	private static final int KLoginDeleteNovel = 1;
	private static final int KLoginCancelDeleteNovel = 2;
	private static final int KLoginOK = 7;
	private static final int KLoadBookmarkYes = 5;
	private static final int KLoadBookmarkNo = 6;
	private static final int KButtonBase = 0;

	private static final int FONT_ON_COLOR = Color.rgb(32, 115, 184);
	private static final int FONT_OFF_COLOR = Color.BLACK;

	/**
	 * Message ids handled by mMainHandler, each the base plus an offset. The offsets are not in
	 * declaration order (KSyncSucced is 9, KNetNotAvailable 10), so check every existing offset
	 * before adding a new id to keep them unique.
	 */
	public static final int KMainMessageIdBase = 1280;
	public static final int KCheckNovelCover = KMainMessageIdBase + 1;
	public static final int KStartReadNovel = KMainMessageIdBase + 2;
	public static final int KSubCate = KMainMessageIdBase + 3;
	public static final int KLoading = KMainMessageIdBase + 4;
	public static final int KReqNetError = KMainMessageIdBase + 5;
	public static final int KDeleteNovel = KMainMessageIdBase + 6;
	public static final int KDeleteNovelFinished = KMainMessageIdBase + 7;
	public static final int KLoadFinished = KMainMessageIdBase + 8;
	public static final int KNetNotAvailable = KMainMessageIdBase + 10;
	public static final int KSyncSucced = KMainMessageIdBase + 9;
	public static final int KNoGuessMessage = KMainMessageIdBase + 12;
	public static final int KReadLatest = KMainMessageIdBase + 11;
	public static final int MSG_REFRESH_LIST = KMainMessageIdBase + 15;
	public static final int MSG_REFRESH_LIST_SEARCH = KMainMessageIdBase + 17;
	public static final int MSG_REFRESH_LIST_SEARCH_NORESULT = KMainMessageIdBase + 18;
	public static final int MSG_REFRESH_HOTWORDS_SEARCH = KMainMessageIdBase + 19;
	public static final int MSG_REFRESH_SMARTWORDS = KMainMessageIdBase + 20;
	public static final int MSG_HIDE_PROGRESSBAR = KMainMessageIdBase + 21;

	public static final int KSDCardNotMount = KMainMessageIdBase + 14;

	/**
	 * Shelf cap: an import stops adding once mSuccCount + mCurNovelCount reaches 120, and
	 * syncDidFinish adds the shelf-full hint at this count.
	 */
	private static final int MAX_BOOKNUM_ONSHELF = 120;
	/**
	 * An imported novel with fewer than this many chapters after its bookmark is marked
	 * subscribed. Example: total 50, bookmark index 47, new count 50 - 48 = 2 < 3, so it is
	 * subscribed.
	 */
	private static final int BOOKMARK_THRESHOLD = 3;

	/**
	 * Tab indices used with TabView.setActiveTab, getCurIndex and onTabSwitch.
	 */
	private final class TabOption {
		public static final int TAB_SEARCH = 0;
		public static final int TAB_CLASSIFY = 1;
		public static final int TAB_SHELF = 2;
		public static final int TAB_SPACE = 3;
	}

	public MainPage() {
		// The session id request starts here, before onCreate has built any view; its result in
		// handleResult touches only Preference.
		super(R.layout.main);
		requestSidIfNecessary();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// addBookmark and addNovelWithMarkChapter use mCacheManager, so bookmark import depends on
		// onCreate having run.
		mCacheManager = CacheManager.getInstance(getContext());
		mTabView = (TabView) findViewById(R.id.main_options);
		mTabView.setOnTabSwitchListener(this);
		mTabView.setImages(R.drawable.tab_footer_bg, R.drawable.tab_bg_halo,
				KButtonBase, R.drawable.tab_bg_halo);
		mTabView.setFontColor(FONT_ON_COLOR, FONT_OFF_COLOR);
		mTabView.setVerRatio(8);

		mTopLayout = findViewById(R.id.top_layout);
		mSyncToasted = false;

		// Appends the tab images; it must run after mTabView has been looked up.
		initTabOptions();

		mBackView = (TextView) findViewById(R.id.search_back);
		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				mSearchLayout.reInit();
			}
		});
		mSettingView = (TextView) findViewById(R.id.top_setting);
		mSettingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postEvent(AppConfig.KSetting, null);
			}
		});

		mLayoutInflter = LayoutInflater.from(getContext());
		mainPartLayout = (RelativeLayout) findViewById(R.id.mainpart_layout);
		// Each content view is inflated once with attachToRoot false. Tab switches only attach and
		// detach it, so its state survives switching away and back.
		mShelfLayout = (MainShelfView) mLayoutInflter.inflate(
				R.layout.novel_shelf, mainPartLayout, false);
		// Hands the view mMainHandler, which is how it sends its KMainMessageIdBase messages back
		// to this page.
		mShelfLayout.initMainParams(mMainHandler);
		mMarketLayout = (MainMarketView) mLayoutInflter.inflate(
				R.layout.novel_market, mainPartLayout, false);
		mMarketLayout.initMainParams(mMainHandler);
		DisplayMetrics aMetrics = new DisplayMetrics();
		getMetrics(aMetrics);
		mMarketLayout.setMetrics(aMetrics);

		mSearchLayout = (MainSearchView) mLayoutInflter.inflate(
				R.layout.novel_search, mainPartLayout, false);
		mSearchLayout.initMainParams(mMainHandler);

		mSpaceLayout = (MainSpaceView) mLayoutInflter.inflate(
				R.layout.novel_space, mainPartLayout, false);
		mSpaceLayout.initMainParams(mMainHandler);

		// Search is the starting tab: its view is attached, the tab is highlighted, and
		// mCurTabIndex matches so a later switch to index 0 is ignored.
		mainPartLayout.addView(mSearchLayout);
		mTabView.setActiveTab(0);
		mCurTabIndex = TabOption.TAB_SEARCH;
		initMenuItems();
	}

	@Override
	protected void loadState(Bundle aBundle) {
		// Only the first key found is handled, in the order KWelcome, KBookmark, KBackShelf. Each
		// key is removed from the bundle so the same action is not replayed on a later loadState.
		if (null != aBundle) {
			if (aBundle.containsKey(Constants.KWelcome)) {
				aBundle.remove(Constants.KWelcome);
				// The rest of the welcome bundle goes to KReadLatest after 60 ms; the handler adds
				// the screen brightness and posts it as a KReadNovel event.
				Message pMessage = mMainHandler.obtainMessage(KReadLatest);
				pMessage.obj = aBundle;
				mMainHandler.sendMessageDelayed(pMessage, 60L);
			} else if (aBundle.containsKey(Constants.KBookmark)) {
				// onTabSwitch swaps the view but does not move the highlight, so setActiveTab
				// follows to keep the tab bar in step.
				onTabSwitch(mTabView, TabOption.TAB_SHELF);
				mTabView.setActiveTab(TabOption.TAB_SHELF);
				boolean fetchBookmark = aBundle.getBoolean(Constants.KBookmark);
				if (fetchBookmark) {
					// Only when the flag is true is the user asked to import; choosing okay leads
					// to the KLoadBookmarkYes branch of onButtonClick.
					makeDialog(R.string.load_bookmark,
							R.string.load_bookmark_msg, KLoadBookmarkYes,
							R.string.okay, KLoadBookmarkNo, R.string.cancel);
				}
				aBundle.remove(Constants.KBookmark);
			} else if (aBundle.containsKey(Constants.KBackShelf)) {
				aBundle.remove(Constants.KBackShelf);
				onTabSwitch(mTabView, TabOption.TAB_SHELF);
				mTabView.setActiveTab(TabOption.TAB_SHELF);
			}
		}
		super.loadState(aBundle);
	}

	@Override
	protected void onSuspend() {
		// The shelf's mode 1 is left on suspend, as it is in handleBack and on a tab switch.
		if (TabOption.TAB_SHELF == mCurTabIndex && null != mShelfLayout
				&& 1 == mShelfLayout.getMode()) {
			mShelfLayout.resetMode();
		}
		super.onSuspend();
	}

	@Override
	public void onDeactivate() {
		super.onDeactivate();
		mSyncToasted = false;
		// Stops any pending market request and allows the sync toast to be shown again on the next
		// import.
		cancelGuessLike();
		AppUtils.getInstance().loadTitlebarHeight();
	}

	@Override
	protected void onSdCardStateChange(int nEventId) {
		super.onSdCardStateChange(nEventId);
		// Reloads the shelf after an SD card state change, but only while the shelf tab is
		// showing.
		if (TabOption.TAB_SHELF == mCurTabIndex && null != mShelfLayout) {
			mShelfLayout.reLoadNovel();
		}
	}

	@Override
	public void onTabSwitch(TabView aView, final int nCurIndex) {
		// Re-selecting the current tab does nothing, and it is not counted by AnalyzeCounter
		// either.
		if (mCurTabIndex != nCurIndex) {
			if (TabOption.TAB_SHELF == mCurTabIndex && null != mShelfLayout
					&& 1 == mShelfLayout.getMode()) {
				mShelfLayout.resetMode();
			}
			mCurTabIndex = nCurIndex;
			mTopLayout.setVisibility(View.VISIBLE);
			// Views are swapped only for this page's own tab bar; for another TabView the index is
			// still stored and counted.
			if (mTabView == aView) {
				switch (nCurIndex) {
				case TabOption.TAB_SEARCH:
					mainPartLayout.removeAllViews();
					mainPartLayout.addView(mSearchLayout);
					((RelativeLayout) findViewById(R.id.search_top_layout))
							.setVisibility(View.VISIBLE);
					mSearchLayout.onActivite();
					// Switching to search or shelf cancels the market's pending request; the
					// classify and space branches do not.
					cancelGuessLike();
					break;
				case TabOption.TAB_CLASSIFY:
					mainPartLayout.removeAllViews();
					mainPartLayout.addView(mMarketLayout);
					mMarketLayout.onActivite();
					break;
				case TabOption.TAB_SHELF:
					mainPartLayout.removeAllViews();
					mainPartLayout.addView(mShelfLayout);
					mShelfLayout.onActivite();
					cancelGuessLike();
					break;
				case TabOption.TAB_SPACE:
					mainPartLayout.removeAllViews();
					mainPartLayout.addView(mSpaceLayout);
					mSpaceLayout.onActivite();
					break;
				default:
					break;
				}
			}
			// AnalyzeCounter receives a 1-based index, so search counts as 1.
			AnalyzeCounter.clickFrameItemOnce(nCurIndex + 1);
		}
	}

	private void cancelGuessLike() {
		// Does nothing until onCreate has inflated the market view.
		if (null != mMarketLayout) {
			mMarketLayout.cancelGuesslikeRequest();
		}
	}

	@Override
	protected void onActivate() {
		if (null != mTabView) {
			// Re-activates the visible view using the TabView's own index rather than
			// mCurTabIndex, then lets the base class finish.
			switch (mTabView.getCurIndex()) {
			case TabOption.TAB_SEARCH:
				mSearchLayout.onActivite();
				break;
			case TabOption.TAB_CLASSIFY:
				mMarketLayout.onActivite();
				break;
			case TabOption.TAB_SHELF:
				mShelfLayout.onActivite();
				break;
			case TabOption.TAB_SPACE:
				mSpaceLayout.onActivite();
				break;
			default:
				break;
			}
		}
		super.onActivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils pUtils = AppUtils.getInstance();
		if (null != pUtils) {
			// Clears the shared AppUtils objects and resets the banner and exchange refresh flags
			// before the process is killed.
			pUtils.clearObjects();
		}
		BannerManager.getInstance(getContext()).resetNeedRefresh();
		ExchangeAppManager.getInstance(getContext()).resetNeedRefresh();
		// Ends the whole process, so no code after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * SessionId 的有效期为 15 天
	 */
	public void requestSidIfNecessary() {
		// An empty stored SID always triggers a request. Otherwise the request is skipped when the
		// time mark is negative or the SID is younger than KSoSidExpireInterval. Example: mark
		// 1000 and now 1000 + interval - 1 means no request.
		String strSid = Preference.getInstance().getSID();
		if (!TextUtils.isEmpty(strSid)) {
			long sidTimeMark = Preference.getInstance().getSoSIDTimeMark();
			long curTimeMark = System.currentTimeMillis();
			if (sidTimeMark < 0
					|| (curTimeMark - sidTimeMark < Constants.KSoSidExpireInterval)) {
				return;
			}
		}
		// A plain HTTP GET on port 80; the reply arrives in handleResult as TASK_TYPE_TOUCHSID.
		// Nothing is queued when obtainTask returns null.
		NetTask aTask = AppUtils.obtainTask(Constants.HOST_TOUCHSID,
				80, Constants.TASK_TYPE_TOUCHSID,
				NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
		if (null != aTask) {
			AppUtils.addTask(aTask);
		}
	}

	/**
	 * Asks the summary host about one novel by its md; handleResult compares the reply's chapter
	 * total with the cached novel's.
	 */
	public void requestFreshChapterCount(String md) {
		NetTask aTask = AppUtils.obtainTask(Constants.HOST_NOVEL_SUMMARY,
				80, Constants.TASK_TYPE_CHECK_ONE_NOVEL,
				NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
		if (null != aTask) {
			aTask.addParam(Constants.KNovelMD, md);
			AppUtils.addTask(aTask);
		}
	}

	private void initTabOptions() {
		if (null != mTabView) {
			if (0 <= mTabView.getCount()) {
				Bitmap pressdown = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_search_pressed);
				Bitmap normal = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_search_normal);
				// The pressed bitmap is passed as both the first and the third image of each tab.
				mTabView.appendTab(pressdown, normal, pressdown);

				pressdown = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_cloud_pressed);
				normal = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_cloud_normal);
				mTabView.appendTab(pressdown, normal, pressdown);

				pressdown = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_shelf_pressed);
				normal = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_shelf_normal);
				mTabView.appendTab(pressdown, normal, pressdown);

				pressdown = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_setting_pressed);
				normal = BitmapFactory.decodeResource(getResources(),
						R.drawable.tab_setting_normal);
			}
			mTabView.invalidate();
		}
	}

	@Override
	protected boolean handleBack() {
		// An open menu is closed first and true is returned. Otherwise one layer is undone per
		// press: on search, the smart box list, then the result state list, then state 1; on the
		// shelf, mode 1. Each of these returns false. Anything else returns the result of hideApp,
		// which on the market tab runs after its request is cancelled.
		boolean hideActivity = true;
		if (!hideMenu()) {
			int nCurIndex = mTabView != null ? mTabView.getCurIndex() : 0;
			if (nCurIndex == TabOption.TAB_SEARCH && mSearchLayout != null) {
				if (mSearchLayout.mSmartboxListView.getVisibility() == View.VISIBLE) {
					mSearchLayout.mSmartboxListView.setVisibility(View.GONE);
					hideActivity = false;
				} else if (mSearchLayout.mSboxResultStateListV.getVisibility() == View.VISIBLE) {
					mSearchLayout.mSboxResultStateListV
							.setVisibility(View.GONE);
					hideActivity = false;
				} else if (mSearchLayout.mState == 1) {
					mSearchLayout.reInit();
					hideActivity = false;
				}
			} else if (nCurIndex == TabOption.TAB_SHELF && mShelfLayout != null
					&& 1 == mShelfLayout.getMode()) {
				mShelfLayout.resetMode();
				hideActivity = false;
			} else if (nCurIndex == TabOption.TAB_CLASSIFY) {
				cancelGuessLike();
			}
			if (hideActivity) {
				hideActivity = super.hideApp();
			}
		}
		return hideActivity;
	}

	@Override
	public void handleResult(byte[] aData, int aType, int aErrCode) {
		if (Constants.TASK_TYPE_TOUCHSID == aType) {
			if (NetConfig.ERROR_CODE_NONE == aErrCode) {
				String strContent = HttpUtils.byteArray2String(aData,
						"utf-8");
				if (!TextUtils.isEmpty(strContent)) {
					InputSource inputSouce = new InputSource(new StringReader(
							strContent));
					try {
						DocumentBuilder db = DocumentBuilderFactory
								.newInstance().newDocumentBuilder();
						Document aDoc = db.parse(inputSouce);
						// Stores the text of the first KSid element with the current time, which
						// restarts the expiry window checked by requestSidIfNecessary.
						NodeList aNodeItems = aDoc.getElementsByTagName(Constants.KSid);
						if (null != aNodeItems && aNodeItems.getLength() > 0
								&& aNodeItems.item(0).hasChildNodes()) {
							String strSid = aNodeItems.item(0).getFirstChild()
									.getNodeValue();
							Preference.getInstance().setSID(strSid);
							Preference.getInstance().setSoSIDTimeMark(
									System.currentTimeMillis());
						}
					} catch (Exception e) {
						Logger.log(e.toString(), Log.ERROR);
						e.printStackTrace();
					}
				}
			}
		} else if (Constants.TASK_TYPE_CHECK_ONE_NOVEL == aType) {
			if (NetConfig.ERROR_CODE_NONE == aErrCode) {
				String strContent = HttpUtils.byteArray2String(aData,
						"utf-8");
				if (!TextUtils.isEmpty(strContent)) {
					InputSource inputSouce = new InputSource(new StringReader(
							strContent));
					Novel oneNovel = null;
					try {
						DocumentBuilder db = DocumentBuilderFactory
								.newInstance().newDocumentBuilder();
						Document aDoc = db.parse(inputSouce);
						// Only the first KBook element is used; MainMarketView.fromNode turns it
						// into a Novel.
						NodeList aNodeItems = aDoc
								.getElementsByTagName(Constants.KBook);
						if (null != aNodeItems && aNodeItems.getLength() > 0) {
							Node pNode = aNodeItems.item(0);
							if (Node.ELEMENT_NODE == pNode.getNodeType()) {
								oneNovel = MainMarketView
										.fromNode((Element) pNode);
							}
							if (oneNovel != null) {
								Novel localNovel = CacheManager.getInstance(
										getContext()).getNovel(oneNovel.mId);
								// A larger server total replaces the local one, and all cached
								// chapters of that novel are cleared; an equal or smaller total
								// changes nothing. Example: local 100 and server 105 gives total
								// 105 and an empty chapter cache.
								if (localNovel.mTotalChapterCount < oneNovel.mTotalChapterCount) {
									CacheManager cacheManager = CacheManager
											.getInstance(getContext());
									if (null != cacheManager) {
										localNovel.mTotalChapterCount = oneNovel.mTotalChapterCount;
										cacheManager.updateNovel(localNovel);
										cacheManager
												.clearAllChapters(localNovel.mId);
									}
								}

							}
						}
					} catch (Exception e) {
						Logger.log(e.toString(), Log.ERROR);
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onButtonClick(int nButtonId) {
		// Dispatches the dialog button ids declared above; super.onButtonClick runs after every
		// id, including unknown ones.
		switch (nButtonId) {
		case KLoginDeleteNovel:
			postEvent(AppConfig.KLogin);
			break;
		case KLoginCancelDeleteNovel:
			mShelfLayout.deleteNovelLocal();
			break;
		case KLoginOK:
			postEvent(AppConfig.KLogin, null);
			break;
		case KAddShortcutOkay:
			AppUtils.addShortcut(R.drawable.icon, R.string.app_name);
			break;
		case KAddShortcutCancel:
			break;
		case KLoadBookmarkYes:
			if (!isSdCardReady()) {
				makeToast(R.string.addbookmark_sdcard_exception);
			} else {
				// The import flow: show a spinner, reset the counters, load the bookmark nodes
				// from the cache, register for cover responses, record the shelf size, then add
				// each element node. syncDidFinish hides the spinner.
				showProgress(ProgressDialog.STYLE_SPINNER);
				clearBookMarks();
				mBookmarkNodeItems = CacheManager.getInstance(getContext())
						.getBookmarkNodeItems();
				CoverProvider.getInstance().setResponseListener(this);
				mCurNovelCount = CacheManager.getInstance(getContext())
						.getNovelCount();
				for (int i = 0; i < mBookmarkNodeItems.getLength(); i++) {
					Node pNode = mBookmarkNodeItems.item(i);
					if (Node.ELEMENT_NODE == pNode.getNodeType()) {
						addBookmark((Element) pNode);
					}
				}
				// Novels still waiting for covers each get a fetch, and onCoverResponse later
				// reports completion. If there are none, the import finishes at once.
				if (null != mBookmarkNovels && mBookmarkNovels.size() > 0) {
					CoverProvider pProvider = CoverProvider.getInstance();
					for (Novel aNovel : mBookmarkNovels) {
						pProvider.getCover(aNovel.mId, aNovel.mCoverPath, false);
					}
				} else {
					syncDidFinish();
				}
			}
			break;
		case KLoadBookmarkNo:
			break;
		default:
			break;
		}
		super.onButtonClick(nButtonId);
	}

	@Override
	public void notifyData(byte[] aData, int aType, int aErrCode) {
	}

	private void clearBookMarks() {
		// The list is cleared rather than replaced, so it is still created only once in
		// addBookmark.
		if (null != mBookmarkNovels) {
			mBookmarkNovels.clear();
		}
		mSuccCount = 0;
		mBookmarkImgCount = 0;
	}

	private void addBookmark(Element aNode) {
		// Once the cap is reached, every remaining node is skipped. novelMd, chapterNumbers,
		// isFinish, chapterMd and chapterUrl are required and set failFlag when absent; the other
		// tags are optional.
		if (mSuccCount + mCurNovelCount < MAX_BOOKNUM_ONSHELF) {
			boolean failFlag = false;
			Novel aNovel;
			Chapter aChapter;
			String md = "";
			String groupId = "";
			String name = "";
			NodeList aTmp = aNode.getElementsByTagName("novelMd");
			if (null != aTmp && aTmp.getLength() > 0
					&& aTmp.item(0).hasChildNodes()) {
				md = aTmp.item(0).getFirstChild().getNodeValue();
			} else {
				failFlag = true;
			}
			aTmp = aNode.getElementsByTagName("novelId");
			if (null != aTmp && aTmp.getLength() > 0
					&& aTmp.item(0).hasChildNodes()) {
				groupId = aTmp.item(0).getFirstChild().getNodeValue();
			}
			aTmp = aNode.getElementsByTagName("novelName");
			if (null != aTmp && aTmp.getLength() > 0
					&& aTmp.item(0).hasChildNodes()) {
				name = aTmp.item(0).getFirstChild().getNodeValue();
			}
			// Novels already cached under this md and group id are skipped and do not count toward
			// mSuccCount.
			if (!mCacheManager.isNovelExist(md, groupId)) {
				aNovel = new Novel();
				aNovel.mId = md;
				aNovel.mGroupId = groupId;
				aNovel.mName = name;
				aTmp = aNode.getElementsByTagName("author");
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aNovel.mAuthor = aTmp.item(0).getFirstChild()
							.getNodeValue();
				}
				aTmp = aNode.getElementsByTagName("imageURL");
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aNovel.mCoverPath = aTmp.item(0).getFirstChild()
							.getNodeValue();
				}
				aNovel.mHasCover = false;
				aTmp = aNode.getElementsByTagName("chapterNumbers");
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aNovel.mTotalChapterCount = Integer.valueOf(aTmp.item(0)
							.getFirstChild().getNodeValue());
				} else {
					failFlag = true;
				}
				aTmp = aNode.getElementsByTagName(Constants.KUpdateTime);
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aNovel.mLastUpdateTime = aTmp.item(0).getFirstChild()
							.getNodeValue();
				}
				aTmp = aNode.getElementsByTagName("isFinish");
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aNovel.mStatus = Integer.valueOf(aTmp.item(0)
							.getFirstChild().getNodeValue());
				} else {
					failFlag = true;
				}
				aChapter = new Chapter();
				aTmp = aNode.getElementsByTagName("chapterMd");
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aChapter.mId = aTmp.item(0).getFirstChild().getNodeValue();
				} else {
					failFlag = true;
				}
				aTmp = aNode.getElementsByTagName(Constants.KChapterName);
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aChapter.mTitle = aTmp.item(0).getFirstChild()
							.getNodeValue();
				}
				aTmp = aNode.getElementsByTagName("chapterUrl");
				if (null != aTmp && aTmp.getLength() > 0
						&& aTmp.item(0).hasChildNodes()) {
					aChapter.mSourceUrl = aTmp.item(0).getFirstChild()
							.getNodeValue();
				} else {
					failFlag = true;
				}
				aNovel.mLastReadChapter = aChapter.mId;
				aNovel.mLastReadChapterTitle = aChapter.mTitle;
				aNovel.mLastReadChapterSource = aChapter.mSourceUrl;
				// New chapters are the total minus (bookmark index + 1). Example: total 20 and
				// index 9 gives 10 new chapters, so the novel is not subscribed.
				int offset = Chapter.getChapterIndex(aChapter.mId);
				aNovel.mNewChapterCount = aNovel.mTotalChapterCount - (offset + 1);
				if (aNovel.mNewChapterCount < BOOKMARK_THRESHOLD) {
					aNovel.mSubscribed = true;
				}
				// A novel is added only with every required field present, non-empty novel and
				// chapter ids, a positive total and a ready SD card.
				if (!failFlag && !TextUtils.isEmpty(aNovel.mId)
						&& !TextUtils.isEmpty(aChapter.mId)
						&& aNovel.mTotalChapterCount > 0 && isSdCardReady()) {
					if (null == mBookmarkNovels) {
						mBookmarkNovels = new ArrayList<Novel>();
					}
					CoverProvider pProvider = CoverProvider.getInstance();
					CoverProvider.TStatus imgStatus = pProvider
							.getCoverStatus(aNovel.mId);
					// A missing medium or too little free space shows a toast for this bookmark
					// and skips it.
					if (!AppUtils.getInstance().isMediaReady()) {
						makeToast(R.string.no_sdcard_message);
					} else if (!AppUtils.getInstance().hasEnoughMassSapce()) {
						makeToast(R.string.no_sdcard_free_space_message);
					} else {
						// 如果不存在封面图片或者图片路径不存在，直接加入书架
						if (CoverProvider.TStatus.EDefault == imgStatus
								|| TextUtils.isEmpty(aNovel.mCoverPath)) {
							addNovelWithMarkChapter(aNovel, aChapter, null);
						} else if (CoverProvider.TStatus.ECached == imgStatus) {
							Bitmap coverBmp = pProvider.getCover(aNovel.mId);
							aNovel.mHasCover = true;
							addNovelWithMarkChapter(aNovel, aChapter, coverBmp);
						} else {
							// Any other cover status adds the novel now without a cover and queues
							// it so onCoverResponse can attach the cover later.
							addNovelWithMarkChapter(aNovel, aChapter, null);
							mBookmarkNovels.add(aNovel);
						}
					}
				}
			}
		}
	}

	private void addNovelWithMarkChapter(Novel aNovel, Chapter aMarkChapter,
			Bitmap coverBmp) {
		// Saves the novel with an optional cover, saves the bookmarked chapter, reloads the shelf
		// and counts one success.
		mCacheManager.addNovel(aNovel, coverBmp);
		mCacheManager.addChapter(aNovel.mId, aMarkChapter);
		mShelfLayout.reLoadNovel();
		mSuccCount++;
	}

	@Override
	public void onCoverResponse(String strId, Bitmap aBitmap) {
		// Finds the response's novel by a linear search over mBookmarkNovels; ids not in the list
		// are ignored and not counted. A repeated response for the same id counts again.
		int nBookmarkIdx = 0;
		while (nBookmarkIdx < mBookmarkNovels.size()
				&& !mBookmarkNovels.get(nBookmarkIdx).mId.equals(strId)) {
			nBookmarkIdx++;
		}
		if (nBookmarkIdx < mBookmarkNovels.size()) {
			Novel novel = mBookmarkNovels.get(nBookmarkIdx);
			mBookmarkImgCount++;
			if (mSuccCount + mCurNovelCount < MAX_BOOKNUM_ONSHELF
					&& isSdCardReady()) {
				CoverProvider pProvider = CoverProvider.getInstance();
				CoverProvider.TStatus imgStatus = pProvider.getCoverStatus(novel.mId);
				if (!AppUtils.getInstance().isMediaReady()) {
					makeToast(R.string.no_sdcard_message);
				} else if (!AppUtils.getInstance().hasEnoughMassSapce()) {
					makeToast(R.string.no_sdcard_free_space_message);
				} else {
					// The cover is saved only if CoverProvider now reports it cached and the
					// storage checks pass.
					if (CoverProvider.TStatus.ECached == imgStatus) {
						novel.mHasCover = true;
						mCacheManager.updateNovelCover(novel, aBitmap);
						mShelfLayout.reLoadNovel();
					}
				}
				// Completion is sent from both branches once every queued novel has a response.
				// Example: 3 queued, the third response makes the count 3, so KSyncSucced is sent.
				if (mBookmarkImgCount >= mBookmarkNovels.size()) {
					// Posted through mMainHandler, so syncDidFinish runs from the handler's queue
					// rather than inside the cover callback.
					mMainHandler.sendEmptyMessage(KSyncSucced);
				}
			} else if (mBookmarkImgCount >= mBookmarkNovels.size()) {
				mMainHandler.sendEmptyMessage(KSyncSucced);
			}
		}
	}

	private void syncDidFinish() {
		hideProgress();
		// Example: 5 added and 120 novels on the shelf gives the sync_succ text for 5 followed by
		// "," and the shelf_full text.
		String addHint = "";
		if (!isSdCardReady()) {
			makeToast(R.string.addbookmark_sdcard_exception);
		} else {
			if (mCacheManager.getNovelCount() >= MAX_BOOKNUM_ONSHELF) {
				addHint = "," + getString(R.string.shelf_full);
			}
			if (!mSyncToasted) {
				mSyncToasted = true;
				if (mSuccCount > 0) {
					String strMessage = getString(R.string.sync_succ, mSuccCount)
							+ addHint;
					makeToast(strMessage);
				} else {
					String strMessage = getString(R.string.sync_fail) + addHint;
					makeToast(strMessage);
				}
			}
		}
	}

	/**
	 * Created without a Looper argument, so it is bound to the looper of the thread that
	 * constructs MainPage. Messages with unknown ids are ignored.
	 */
	private Handler mMainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == KCheckNovelCover) {
				Novel aNovel = (Novel) msg.obj;
				Bundle abundle = new Bundle();
				abundle.putParcelable("novel", aNovel);
				postEvent(AppConfig.KShowNovelCover, abundle);
			} else if (msg.what == KStartReadNovel) {
				Bundle abundle = new Bundle();
				Novel aNovel = (Novel) msg.obj;
				abundle.putString(Constants.KNovelMD, aNovel.mId);
				abundle.putString(Constants.KChapterCMD,
						aNovel.mLastReadChapter);
				abundle.putFloat(Constants.KBrightness, AppUtils
						.getInstance().getScreenBrightness());
				// For an unsubscribed novel, a chapter count check runs alongside opening the
				// reader; the reply is handled in handleResult.
				if (!aNovel.mSubscribed) {
					requestFreshChapterCount(aNovel.mId);
				}
				postEvent(AppConfig.KReadNovel, abundle);
			} else if (msg.what == KSubCate) {
				Bundle aBundle = new Bundle();
				MainMarketView.Category aCate = (MainMarketView.Category) msg.obj;
				aBundle.putString("cateID", aCate.mCateID);
				aBundle.putString("cateName", aCate.mCateName);
				postEvent(AppConfig.KSubCate, aBundle);
			} else if (KLoading == msg.what) {
				showProgress(ProgressDialog.STYLE_SPINNER);
			} else if (KLoadFinished == msg.what) {
				hideProgress();
			} else if (KReqNetError == msg.what) {
				makeToast(R.string.network_error);
			} else if (KNetNotAvailable == msg.what) {
				makeToast(R.string.no_avail_network);
			} else if (KDeleteNovel == msg.what) {
				// Turns the setting button into a "finished" button whose clicks go to the shelf
				// view; KDeleteNovelFinished restores the text and the settings listener from
				// onCreate.
				if (null != mSettingView && null != mShelfLayout) {
					mSettingView.setText(R.string.finished);
					mSettingView.setOnClickListener(mShelfLayout);
				}
			} else if (KDeleteNovelFinished == msg.what) {
				if (null != mSettingView) {
					mSettingView.setText(R.string.setting);
					mSettingView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							postEvent(AppConfig.KSetting, null);
						}
					});
				}
			} else if (KSyncSucced == msg.what) {
				syncDidFinish();
			} else if (KReadLatest == msg.what) {
				// Reuses the bundle from loadState, so the reader gets the welcome extras plus
				// brightness.
				Bundle pBundle = (Bundle) msg.obj;
				pBundle.putFloat(Constants.KBrightness, AppUtils
						.getInstance().getScreenBrightness());
				postEvent(AppConfig.KReadNovel, pBundle);
			} else if (KSDCardNotMount == msg.what) {
				makeToast(R.string.no_sdcard_message);
			} else if (KNoGuessMessage == msg.what) {
				makeToast(R.string.no_guess_message);
			}
		}
	};
}
