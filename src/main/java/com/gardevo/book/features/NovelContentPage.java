/*
 * Drives the novel reading screen. Chapter text comes from CacheManager, using the local copy
 * first and then the network through CacheObserver callbacks, and is handed to a PageFlipper. A
 * layered menu offers font, brightness, day/night/light mode, catalog, source switching and
 * prefetch. Callbacks from the cache, the network and the worker thread do not change views
 * themselves; they call postMessage with a K...Message id, and handleMessage applies the result.
 * Prefetch runs on a HandlerThread through WorkerHandler, which walks forward from the current
 * chapter and appends each fetched chapter to the flipper. mCurNovel and mCurChapter are the
 * shared reading position that the loaders, the bookmark code and the worker all read.
 */
package com.gardevo.book.features;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Chapter;
import com.gardevo.book.cache.ChapterContent;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.cache.Source;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.book.views.AppCheckDialog;
import com.gardevo.book.views.FastScrollView;
import com.gardevo.book.views.PageFlipper;
import com.gardevo.book.views.ScrollPageLayout;
import com.gardevo.book.views.VerticalSliderIndicator;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NovelContentPage extends AppPage implements NetTask.IObserver {
	private static final String TAG = "NovelContentPage";

	/**
	 * Sentinel returned by the chapter position lookups when there is no neighbouring or matching
	 * chapter. Callers compare against it instead of -1, and mJumpPosition holds it to mean that
	 * no jump is pending.
	 */
	private final static int INVALID_VALUE = 559038737;

	/**
	 * Load-type tags passed to loadChapterContent; its error path checks them before suggesting a
	 * source switch.
	 */
	private static final int LOAD_TYPE_CONTENT = 0;
	private static final int LOAD_TYPE_CATALOG = 1;
	private static final int LOAD_TYPE_SOURCE = 2;

	/**
	 * Tag types carried in PrefetchIndicator. handleMessage picks the result colour from the error
	 * and done types and hides the result text for the in-progress type.
	 */
	private static final int PREFETCH_TYPE_ING = 0;
	private static final int PREFETCH_TYPE_DONE = 1;
	private static final int PREFETCH_TYPE_ERROR = 2;

	/**
	 * Arguments to showAutoBufferDialog; each selects which prompt texts and which pair of button
	 * ids the dialog gets.
	 */
	private static final int KOpenAutoBuffer = 0;
	private static final int KMobileNetStartAutoBuffer = 1;

	/**
	 * Number of catalog entries requested on each side of a wanted position, clamped to the list.
	 * For example, position 3 in a list of 100 asks for 0..13, and position 95 asks for 85..99.
	 */
	private static final int CATALOG_FEED_SIZE = 10;

	/**
	 * Brightness is kept as a percentage in 5..100. The seek bar runs 0..95, and its progress is
	 * always the percentage minus BRIGHTNESS_DEFAULT.
	 */
	private final int BRIGHTNESS_DEFAULT = 5;
	private final int BRIGHTNESS_MAX = 100;

	/**
	 * Button ids start above 16384 and content message ids above 1792, so button ids
	 * (16385..16396) and message ids (1793..1822) cannot collide.
	 */
	private static final int KButtonBase = 16384;

	protected static final int KOpenSourceYes = KButtonBase + 1;
	protected static final int KOpenSourceNo = KButtonBase + 2;

	protected static final int KLogin = KButtonBase + 3;
	protected static final int KLoginCancel = KButtonBase + 4;

	protected static final int KMobileNetJumpYes = KButtonBase + 5;
	protected static final int KMobileNetJumpNo = KButtonBase + 6;

	protected static final int KGoSetPrefetchYes = KButtonBase + 7;
	protected static final int KGoSetPrefetchNo = KButtonBase + 8;
	protected static final int KMobileNetPrefetchYes = KButtonBase + 9;
	protected static final int KMobileNetPrefetchNo = KButtonBase + 10;

	protected static final int KLoadImageContentOK = KButtonBase + 11;
	protected static final int KLoadImageContentCancel = KButtonBase + 12;

	/**
	 * Ids dispatched by handleMessage; code running in callbacks or on the worker thread posts
	 * these instead of touching views.
	 */
	private static final int KContentMessageIdBase = 1792;
	private static final int KPageFlipperResetMessage = KContentMessageIdBase + 1;
	private static final int KContentProgressShowMessage = KContentMessageIdBase + 2;
	private static final int KContentProgressHideMessage = KContentMessageIdBase + 3;
	private static final int KContentProgressErrorMessage = KContentMessageIdBase + 4;
	private static final int KLoadContentMessage = KContentMessageIdBase + 5;
	private static final int KUpdateCatalogMessage = KContentMessageIdBase + 6;
	private static final int KCatalogProgressShowMessage = KContentMessageIdBase + 7;
	private static final int KCatalogProgressHideMessage = KContentMessageIdBase + 8;
	private static final int KCatalogProgressErrorMessage = KContentMessageIdBase + 9;
	private static final int KSourceProgressShowMessage = KContentMessageIdBase + 10;
	private static final int KSourceProgressHideMessage = KContentMessageIdBase + 11;
	private static final int KSourceProgressErrorMessage = KContentMessageIdBase + 12;
	private static final int KJumpToChapterMessage = KContentMessageIdBase + 13;
	private static final int KClearContentMessage = KContentMessageIdBase + 14;
	private static final int KPrefetchContentErrorMessage = KContentMessageIdBase + 15;
	private static final int KAppendContentStrMessage = KContentMessageIdBase + 16;
	private static final int KShowInputMethodMessage = KContentMessageIdBase + 17;
	private static final int KDoPageBackMessage = KContentMessageIdBase + 18;
	private static final int KPrefetchProgressMessage = KContentMessageIdBase + 19;
	private static final int KSuggestSwitchSourceMessage = KContentMessageIdBase + 20;
	private static final int KAppendContentObjectMessage = KContentMessageIdBase + 22;
	private static final int KNetworkUnavailableMessage = KContentMessageIdBase + 23;
	private static final int KHintLastPageMessage = KContentMessageIdBase + 24;
	private static final int KNotifyFirstPageMessage = KContentMessageIdBase + 25;
	private static final int KBacktoShelfMessage = KContentMessageIdBase + 26;
	private static final int KNotifyNewChapterNum = KContentMessageIdBase + 27;
	private static final int KShowImageContentDialog = KContentMessageIdBase + 28;
	private static final int KCatalogUpdateMessage = KContentMessageIdBase + 29;
	private static final int KCatalogRefreshErrorMessage = KContentMessageIdBase + 30;

	/**
	 * Pixel sizes read from dimension resources in initFlipper. saveUserSettings and
	 * updateFontOptionMode compare the flipper's text size to them with exact float equality, so
	 * the flipper must be given exactly one of these three values.
	 */
	private float FONT_SMALL;
	private float FONT_NORMAL;
	private float FONT_LARGE;

	private Dialog mSourceDialog;
	private Dialog mDialog;
	private AppCheckDialog mAutoBufferDlg;

	/**
	 * Menu depth. NONE means the options bar is hidden, ONE means only the bar is shown, and TWO
	 * means a sub panel (font, brightness, mode, source, catalog or prefetch) is open. Back
	 * presses and touches on the bar step it down one level.
	 */
	private static final int MENU_LEVEL_NONE = 0;
	private static final int MENU_LEVEL_ONE = 1;
	private static final int MENU_LEVEL_TWO = 2;
	private int mMenuLevel = MENU_LEVEL_NONE;

	private PageFlipper mPageFlipper;

	/**
	 * mCurMode is the reading mode 1, 2 or 3, as mapped from TViewMode in loadUserSettings.
	 * mCatalogMode remembers which mode the catalog list was last styled for, so updateCatalogMode
	 * restyles only when the mode changes.
	 */
	private int mCurMode;
	private int mCatalogMode;

	private CacheManager mLocalCacheManager;
	private WorkerHandler mWorkerHandler;
	private HandlerThread mWorkerThread;
	private ScrollPageLayout mGuidePanel;
	private Novel mCurNovel;
	private Chapter mCurChapter;

	private Source mCurSource;

	private View mRootPanel;
	private RelativeLayout mContentOptions;
	private ImageButton mContentReturn;
	private ImageButton mOptionFont;
	private View mFontPanel;
	private TextView mFontSmall;
	private TextView mFontMiddle;
	private TextView mFontLarge;
	private ImageButton mOptionBrightness;
	private View mBrightnessPanel;
	private TextView mBrightnessText;
	private SeekBar mBrightnessSeekBar;
	private ImageButton mOptionMode;
	private View mModePanel;
	private View mModeDay;
	private View mModeNight;
	private View mModeLight;
	private ImageButton mOptionCatalog;
	private View mCatalogPanel;
	private TextView mCatalogNovelInfo;
	private ListView mCatalogList;
	private VerticalSliderIndicator mCatalogIndicator;
	private FastScrollView mCatalogFastScroll;
	private ImageButton mCatalogReturn;
	private ImageButton mCatalogJump;
	private Dialog mCatalogJumpDialog;

	private CatalogAdapter mCatalogAdapter;
	private TextView mCatalogRefresh;

	private TextView mCurSourceText;
	private SourceAdapter mSourceAdapter;
	private ImageButton mOptionSource;
	private View mSourcePanel;
	private View mSourceListHead;
	private View mSourceListFoot;
	private ListView mSourceList;

	private ImageButton mOptionRefresh;
	private ImageButton mOptionPrefetch;
	private View mPrefetchPanel;
	private TextView mPrefetchText;
	private TextView mPrefetchProgress;
	private ProgressBar mPrefetchIndicator;
	private TextView mPrefetchChapterInfo;
	private TextView mPrefetchResult;

	private Preference mPreference;

	private final int PREFETCH_DEFAULT = 20;
	/**
	 * Current screen brightness as a 0..1 fraction; zero means none is known yet, and onActivate
	 * then leaves the screen alone. mBrightnessPrev is restored when the page deactivates. The
	 * night and light values are kept only in these fields, not in Preference.
	 */
	private float mBrightnessCur;
	private float mBrightnessPrev;
	private float mBrightnessNight = 0.25f;
	private float mBrightnessLight = 1.0f;

	/**
	 * mLastNovel is the novel a subscribe request was last sent for, so handleResult can mark it.
	 * When mIsFirstPage is true, the next loaded article opens at the saved offset for its
	 * chapter.
	 */
	private Novel mLastNovel;
	private boolean mIsFirstPage = true;
	/**
	 * mLastValidBuffer is the last flipper buffer whose first chapter had real text; doBackActions
	 * saves it to the cache. mLastValidChapter is the last chapter that loaded non-placeholder
	 * text, and updateBookMark writes it as the last-read chapter.
	 */
	private List<Chapter> mLastValidBuffer;
	private Chapter mLastValidChapter;

	/**
	 * Mode 1 is the starting reading mode, and the catalog counts as already styled for it.
	 * Caching and page transition animations are turned off for this page.
	 */
	public NovelContentPage() {
		super(R.layout.novel_content_page, true, true);
		mCurMode = 1;
		mCatalogMode = mCurMode;
		setCacheable(false);
		setForwardAnimIds(0, 0);
		setBackwardAnimIds(0, 0);
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		mLocalCacheManager = CacheManager.getInstance(getContext());
		mPreference = Preference.getInstance();

		// The worker thread must be running before any prefetch call, because abortPrefetch,
		// startPrefetch, stopPrefetch and refreshPrefetch all send to mWorkerHandler.
		mWorkerThread = new HandlerThread("novel_content_worker");
		mWorkerThread.start();
		mWorkerHandler = new WorkerHandler(mWorkerThread.getLooper());

		mRootPanel = findViewById(R.id.content_root);

		mContentOptions = (RelativeLayout) findViewById(R.id.content_options);
		// A touch on the options bar only closes an open sub panel. With no sub panel open, the
		// handler returns false so the touch is not consumed here.
		mContentOptions.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				boolean result = true;
				if (MENU_LEVEL_TWO == mMenuLevel) {
					hideMenus();
					mMenuLevel = MENU_LEVEL_ONE;
				} else {
					result = false;
				}
				// Drop the event after popup menu handle done
				return result;
			}
		});

		// Runs before initFlipper, so mPageFlipper is still null here; hideMenuPanel checks for
		// that.
		hideMenuPanel();

		initFlipper();
		mGuidePanel = (ScrollPageLayout) findViewById(R.id.content_guide_panel);

		// The two-image guide is shown only once, because the preference flag is set before it
		// appears. Tapping page one scrolls to page two; tapping page two hides the guide and
		// swaps both images for transparent drawables so the views stop holding the guide bitmaps.
		if (!mPreference.isReadTriggered()) {
			mPreference.setReadTriggered(true);
			mGuidePanel.setVisibility(View.VISIBLE);
			final ImageView pageOne = (ImageView) mGuidePanel
					.findViewById(R.id.content_guide_one);
			pageOne.setImageResource(R.drawable.content_guide_one);
			pageOne.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mGuidePanel.scrollToPage(1);
				}
			});
			final ImageView pageTwo = (ImageView) mGuidePanel
					.findViewById(R.id.content_guide_two);
			pageTwo.setImageResource(R.drawable.content_guide_two);
			pageTwo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mGuidePanel.setVisibility(View.INVISIBLE);
					pageOne.setImageDrawable(new ColorDrawable(0));
					pageTwo.setImageDrawable(new ColorDrawable(0));
				}
			});
		} else {
			mGuidePanel.setVisibility(View.INVISIBLE);
		}
		// Created here but registered only in onActivate and unregistered in onDeactivate. Those
		// calls must stay paired, because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		mTimeBatReceiver = new TimeBatteryReceiver();
	}

	@Override
	protected void onActivate() {
		super.onActivate();
		AppUtils pUtils = AppUtils.getInstance();
		// A zero brightness means none has been recorded yet, so the system value is kept. The
		// filter covers battery changes and both clock intents that TimeBatteryReceiver handles.
		if (mBrightnessCur != 0) {
			pUtils.setScreenBrightness(mBrightnessCur);
		}
		pUtils.checkAwake();
		IntentFilter pFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		pFilter.addAction(Intent.ACTION_TIME_TICK);
		pFilter.addAction(Intent.ACTION_TIME_CHANGED);
		getContext().registerReceiver(mTimeBatReceiver, pFilter);
	}

	@Override
	public void onDeactivate() {
		super.onDeactivate();
		AppUtils pUtils = AppUtils.getInstance();
		// Restores the brightness passed in through KBrightness, or 50% when none was given.
		// Prefetch is aborted, pending cache requests are cancelled and the flipper's bitmaps are
		// released when the page deactivates.
		if (mBrightnessPrev == 0) {
			// Default : 50%
			mBrightnessPrev = 0.5f;
		}
		pUtils.setScreenBrightness(mBrightnessPrev);
		pUtils.releaseWake();

		getContext().unregisterReceiver(mTimeBatReceiver);

		abortPrefetch();
		mLocalCacheManager.cancel();
		if (null != mPageFlipper)
			mPageFlipper.clearBitmap();
	}

	public void onResume() {
		super.onResume();
		AppUtils pUtils = AppUtils.getInstance();
		pUtils.checkAwake();
	}

	public void onSuspend() {
		super.onSuspend();
		// Suspending saves the reading position through updateBookMark before the wake lock is
		// released.
		updateBookMark();
		AppUtils pUtils = AppUtils.getInstance();
		pUtils.releaseWake();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the worker thread started in onCreate; messages still queued
		// for it are discarded.
		final Looper looper = mWorkerThread.getLooper();
		if (looper != null)
			looper.quit();
	}

	@Override
	protected void onSdCardStateChange(int nEventId) {
		super.onSdCardStateChange(nEventId);
		// Without a storage card, the page shows a toast and leaves through pageBack, which also
		// writes the bookmark.
		if (!isSdCardReady()) {
			makeToast(R.string.no_sdcard_message);
			pageBack();
		}
	}

	/**
	 * Writes the flipper's font, mode and brightness to Preference. The font size maps back to an
	 * enum by exact comparison, and a size matching none of the three saves Normal. In mode 1,
	 * brightness is saved as a percent, so 0.37 becomes 37. In modes 2 and 3 it is only kept in
	 * mBrightnessNight or mBrightnessLight.
	 */
	private void saveUserSettings() {
		if (mPageFlipper != null) {
			float fontSize = mPageFlipper.getTextSize();
			Preference.TFontType font = Preference.TFontType.EFontNormal;

			if (FONT_LARGE == fontSize) {
				font = Preference.TFontType.EFontLarge;
			} else if (FONT_NORMAL == fontSize) {
				font = Preference.TFontType.EFontNormal;
			} else if (FONT_SMALL == fontSize) {
				font = Preference.TFontType.EFontSmall;
			}
			mPreference.setFontType(font);

			int mode = mPageFlipper.getMode();
			Preference.TViewMode viewMode = Preference.TViewMode.EModeNormal;
			if (1 == mode) {
				viewMode = Preference.TViewMode.EModeNormal;
			} else if (2 == mode) {
				viewMode = Preference.TViewMode.EModeNight;
			} else if (3 == mode) {
				viewMode = Preference.TViewMode.EModeDaytime;
			}
			mPreference.setViewMode(viewMode);

			if (1 == mode) {
				mBrightnessCur = AppUtils.getInstance().getScreenBrightness();
				mPreference.setBrightness((int) (mBrightnessCur * 100));
				Log.d(TAG, "mBrightnessCur: " + mBrightnessCur);
			} else if (2 == mode) {
				mBrightnessCur = AppUtils.getInstance().getScreenBrightness();
				mBrightnessNight = mBrightnessCur;
			} else if (3 == mode) {
				mBrightnessCur = AppUtils.getInstance().getScreenBrightness();
				mBrightnessLight = mBrightnessCur;
			}

			mPreference.savePreference();
		}
	}

	@Override
	protected void onNotification(Bundle aBundle) {
		loadState(aBundle);
	}

	/**
	 * Handles both a fresh open and a notification. When the requested chapter is not cached yet,
	 * only its catalog entry is requested; otherwise its content is loaded. Without a bundle, the
	 * current chapter is reloaded. A stored brightness of 0 becomes 0.05, so onDeactivate restores
	 * at least 5%.
	 */
	@Override
	protected void loadState(Bundle aBundle) {
		super.loadState(aBundle);
		mIsFirstPage = true;
		loadUserSettings();
		if (aBundle != null) {
			String md = aBundle.getString(Constants.KNovelMD);
			String cmd = aBundle.getString(Constants.KChapterCMD);
			Chapter c = mLocalCacheManager.getChapter(md, cmd);
			if (c == null) {
				int start = Chapter.getChapterIndex(cmd);
				requestMissedChapter(md, start, start);
			} else {
				loadChapterContent(md, cmd, LOAD_TYPE_CONTENT, true);
			}
			if (aBundle.containsKey(Constants.KBrightness)) {
				mBrightnessPrev = aBundle.getFloat(Constants.KBrightness);
				if (mBrightnessPrev == 0) {
					mBrightnessPrev = 0.05f;
				}
			}
		} else if (mCurNovel != null && mCurChapter != null) {
			loadChapterContent(mCurNovel.mId, mCurChapter.mId,
					LOAD_TYPE_CONTENT, true);
		}
	}

	/**
	 * Fetches catalog entries begin..end for a chapter that is not cached, then opens the chapter
	 * at index begin. Status 2 is handled as the list having arrived, status 1 as still running,
	 * and any other status as a failure with a toast. An empty id, a negative begin, or begin
	 * greater than end does nothing.
	 */
	private void requestMissedChapter(String strMd, int begin, int end) {
		if (!TextUtils.isEmpty(strMd) && begin >= 0 && begin <= end) {
			showProgress(0);
			mLocalCacheManager.requestList(strMd, begin, end,
					new CacheManager.CacheObserver() {

						@Override
						public void onNewStatus(int nStatus, int nErrCode,
								Object nObject, boolean bChapterList) {
							if (nStatus == 2) {
								hideProgress();
								// Asks for one entry starting at begin. If the catalog still lacks
								// it, nothing is loaded, and the progress indicator has already
								// been hidden.
								List<Chapter> chapters = mLocalCacheManager
										.getChapterList(strMd, begin, 1);
								if (chapters != null && !chapters.isEmpty()) {
									final String cmd = chapters.get(0).mId;
									loadChapterContent(strMd, cmd,
											LOAD_TYPE_CONTENT, true);
								}
							} else if (nStatus != 1) {
								hideProgress();
								makeToast(R.string.error_load_content);
							}
						}
					});
		}
	}

	/**
	 * Applies the saved font, volume-key flipping, mode and flip effect to the flipper; it does
	 * nothing before initFlipper has run. The enum-to-mode mapping mirrors saveUserSettings, and
	 * updateMode also restyles the menus and brightness.
	 */
	private void loadUserSettings() {
		if (mPageFlipper != null) {
			float fontSize = FONT_NORMAL;
			Preference.TFontType font = mPreference.getFontType();
			if (Preference.TFontType.EFontLarge == font) {
				fontSize = FONT_LARGE;
			} else if (Preference.TFontType.EFontNormal == font) {
				fontSize = FONT_NORMAL;
			} else if (Preference.TFontType.EFontSmall == font) {
				fontSize = FONT_SMALL;
			}
			mPageFlipper.setTextSize(fontSize);

			mPageFlipper.setVolumnKeyFlip(mPreference.volumeKeyEnable());

			int mode = 1;
			Preference.TViewMode viewMode = mPreference.getViewMode();
			if (Preference.TViewMode.EModeNormal == viewMode) {
				mode = 1;
			} else if (Preference.TViewMode.EModeNight == viewMode) {
				mode = 2;
			} else if (Preference.TViewMode.EModeDaytime == viewMode) {
				mode = 3;
			}
			updateMode(mode);

			loadPageFlipEffect();
		}
	}

	/**
	 * Background bitmap of the current mode. updateOptionsMode reads it, so updateMode must set it
	 * before calling that method.
	 */
	private Bitmap mBgBitmap = null;

	/**
	 * Decodes the background for mode 1, 2 or 3, hands it to the flipper, then restyles the option
	 * panels and applies that mode's brightness. mCurMode must be assigned before
	 * updateOptionsMode and resetBrightnessMode, because both branch on it. Any other mode value
	 * leaves mBgBitmap null.
	 */
	private void updateMode(int mode) {
		mBgBitmap = null;
		if (mode == 1) {
			mBgBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.content_bg_day);
		} else if (mode == 2) {
			mBgBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.content_bg_night);
		} else if (mode == 3) {
			mBgBitmap = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.content_bg_light);
		}
		mPageFlipper.setMode(mode, mBgBitmap);
		mCurMode = mode;
		updateOptionsMode();
		resetBrightnessMode();
	}

	/**
	 * Flip effect 2 is used when page animation is on in preferences, and 1 otherwise.
	 */
	private void loadPageFlipEffect() {
		if (mPageFlipper != null) {
			boolean effectStatus = mPreference.isPageAnimating();
			if (effectStatus) {
				mPageFlipper.setFlipEffect(2);
			} else {
				mPageFlipper.setFlipEffect(1);
			}
		}
	}

	/**
	 * Opens chapter cmd of novel md in the flipper. It first saves settings, stops prefetch and
	 * pending cache work, and switches the shared novel and chapter. Offline, it uses only the
	 * local copy and posts the placeholder "     " plus a network toast when there is none.
	 * Online, it posts whatever getChapterContent returns at once (an empty string if nothing,
	 * which handleMessage turns into the placeholder). The observer later posts the fetched text,
	 * an image dialog, or an error.
	 */
	private void loadChapterContent(String md, String cmd, int type,
			boolean checkLocal) {
		saveUserSettings();
		if (null == md || md.equals("") || null == cmd || cmd.equals(""))
			postMessage(KContentProgressErrorMessage, null);
		abortPrefetch();
		mLocalCacheManager.cancel();
		updateCurNovelChapter(md, cmd);
		mIsManualPrefetch = false;
		if (!AppUtils.networkAvailable()) {
			ChapterContent chapterContent = mLocalCacheManager
					.getChapterContent(md, cmd, true, true, null);
			if (chapterContent == null || TextUtils.isEmpty(chapterContent.mContent)) {
				postMessage(KNetworkUnavailableMessage, null);
				postMessage(KLoadContentMessage, "     ");
			} else {
				postMessage(KLoadContentMessage, chapterContent.mContent);
			}
		} else {
			ChapterContent chapterContent = mLocalCacheManager.getChapterContent(md, cmd,
					true, checkLocal, new CacheManager.CacheObserver() {
						public void onNewStatus(int nStatus, int nErrCode,
								Object nObject, boolean bIsList) {
							if (!bIsList) {
								// Status 0 or 3 is handled as failure. Status 1 clears the page
								// and shows progress while the request runs; 4 and 6 report
								// storage problems.
								if (3 == nStatus || 0 == nStatus) {
									postMessage(KContentProgressHideMessage,
											null);
									postContentError(type);
								} else if (2 == nStatus) {

									ChapterContent content = (ChapterContent) nObject;
									postMessage(KContentProgressHideMessage,
											null);
									if (content == null) {
										postContentError(type);
									} else if (content.mIsImage) {
										if (mCurChapter != null) {
											postMessage(KShowImageContentDialog, null);
										}
									} else if (TextUtils
											.isEmpty(content.mContent)) {
										postContentError(type);
									} else {
										postMessage(KLoadContentMessage,
												content.mContent);
									}
								} else if (1 == nStatus) {
									postMessage(KClearContentMessage, null);
									postMessage(KContentProgressShowMessage,
											null);
								} else if (4 == nStatus) {
									makeToast(R.string.no_sdcard_free_space_message);
								} else if (6 == nStatus) {
									makeToast(R.string.no_sdcard_message);
								}
							}
						}

						// All three load types pass this check, so every content failure also
						// posts KSuggestSwitchSourceMessage, which opens the source list.
						private void postContentError(int type) {
							postMessage(KContentProgressErrorMessage, null);
							if (type == LOAD_TYPE_CONTENT
									|| LOAD_TYPE_CATALOG == type
									|| LOAD_TYPE_SOURCE == type) {
								postMessage(KSuggestSwitchSourceMessage, null);
							}
						}
					});

			postMessage(KLoadContentMessage,
					chapterContent != null ? chapterContent.mContent : "");
		}
	}

	/**
	 * Builds HOST_IMAGE_CONTENT?KUrl=<encoded source url> and starts an ACTION_VIEW activity on
	 * it. An empty url does nothing.
	 */
	private void loadImageContent(String url) {
		if (!TextUtils.isEmpty(url)) {
			String requestUrl = Constants.HOST_IMAGE_CONTENT + "?" + Constants.KUrl
					+ "=" + Uri.encode(url);
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(requestUrl));
			getContext().startActivity(intent);
		}
	}

	/**
	 * Refreshes mCurNovel and mCurChapter from the cache and points mCurSource at the chapter's
	 * source url, creating mCurSource on first use. If the chapter is not cached, mCurChapter
	 * becomes null and mCurSource keeps its old url. The ids are stored with saveString under the
	 * same keys loadState reads.
	 */
	private void updateCurNovelChapter(String md, String cmd) {
		Log.d(TAG, "updateCurNovelChapter: md " + md + " cmd: " + cmd);
		mCurNovel = mLocalCacheManager.getNovel(md);
		mCurChapter = mLocalCacheManager.getChapter(md, cmd);
		if (null == mCurSource)
			mCurSource = new Source();
		if (null != mCurChapter)
			mCurSource.mUrl = mCurChapter.mSourceUrl;
		saveString(Constants.KNovelMD, md);
		saveString(Constants.KChapterCMD, cmd);
	}

	/**
	 * Loads the current chapter from another source. The page is cleared first, prefetch is paused
	 * rather than aborted, and mIsFirstPage is set so the new text opens at the saved offset.
	 * Offline, it shows the placeholder and a network toast.
	 */
	private void switchChapterSource(Novel book, Source source) {
		saveUserSettings();
		stopPrefetch();
		mLocalCacheManager.cancel();
		mPageFlipper.clearPage();
		if (!AppUtils.networkAvailable()) {
			postMessage(KNetworkUnavailableMessage, null);
			postMessage(KLoadContentMessage, "     ");
		} else {
			mIsFirstPage = true;

			mLocalCacheManager.switchSourceContent(book, source,
					new CacheManager.CacheObserver() {

						public void onNewStatus(int nStatus, int nErrCode,
								Object nObject, boolean bIsList) {
							if (!bIsList) {
								if (3 == nStatus || 0 == nStatus) {
									postMessage(KSourceProgressHideMessage,
											null);
									postMessage(KSourceProgressErrorMessage,
											null);

								} else if (2 == nStatus) {
									// Empty content from the new source is reported as a content
									// error instead of being loaded.
									ChapterContent content = (ChapterContent) nObject;
									if (content == null
											|| TextUtils.isEmpty(content.mContent)) {
										postMessage(KContentProgressErrorMessage, null);
									} else {
										postMessage(KSourceProgressHideMessage,
												null);
										postMessage(KLoadContentMessage,
												content.mContent);
									}
								} else if (1 == nStatus) {
									postMessage(KSourceProgressShowMessage,
											null);
								}
							}
						}
					});
		}
	}

	/**
	 * Back steps the menu down one level. Only with no menu shown does it save state through
	 * doBackActions and leave the page.
	 */
	protected boolean handleBack() {
		boolean result = true;
		if (MENU_LEVEL_TWO == mMenuLevel) {
			hideMenus();
			mMenuLevel = MENU_LEVEL_ONE;
		} else if (MENU_LEVEL_ONE == mMenuLevel) {
			hideMenuPanel();
			mMenuLevel = MENU_LEVEL_NONE;
		} else if (mMenuLevel == MENU_LEVEL_NONE) {
			doBackActions();
			result = super.handleBack();
		} else {
			result = super.handleBack();
		}
		return result;
	}

	/**
	 * Leaves reading: closes the menus, writes the bookmark, stops prefetch and stores the last
	 * valid page buffer. It then drops queued load and append messages so none arrive after the
	 * page is cleared, and forgets the current novel and chapter. updateBookMark must run before
	 * mCurNovel is cleared.
	 */
	private void doBackActions() {
		hideMenus();
		hideMenuPanel();

		updateBookMark();
		abortPrefetch();
		checkPageBufferContent();
		mLocalCacheManager.saveChapterContent(mCurNovel,
				getPageBufferContent());
		killMessage(KAppendContentStrMessage);
		killMessage(KLoadContentMessage);

		mCurNovel = null;
		mCurChapter = null;

		mPageFlipper.clearPage();
		saveUserSettings();
	}

	/**
	 * Keeps the flipper's buffer only when its first chapter holds real text, so a placeholder
	 * buffer never replaces the last valid one. An empty buffer leaves the previous one in place.
	 */
	private void checkPageBufferContent() {
		List<Chapter> chapters = mPageFlipper.getPageBufferContent();
		if (chapters.size() > 0 && !chapters.get(0).mContent.equals("     ")) {
			mLastValidBuffer = chapters;
		}
	}

	private List<Chapter> getPageBufferContent() {
		return mLastValidBuffer;
	}

	private boolean pageBack() {
		doBackActions();
		return super.handleBack();
	}

	/**
	 * D-pad keys are consumed on both press and release so they have no effect. Menu toggles the
	 * options bar on the first press only, and auto-repeats are swallowed. Every other key, volume
	 * keys included, goes to the flipper.
	 */
	protected boolean handleKeyEvent(int aAction, int aKeyCode, KeyEvent aEvent) {
		boolean result = false;
		if (KeyEvent.ACTION_DOWN == aAction) {
			switch (aKeyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				result = true;
				break;
			case KeyEvent.KEYCODE_MENU:
				int repeat = aEvent.getRepeatCount();
				Log.d("onKeyEvent", "repeat count: " + repeat);
				if (repeat > 0) {
					result = true;
					break;
				}

				Log.d(TAG, "menu event");
				if (isMenuPanelShown()) {
					hideMenus();
					hideMenuPanel();
				} else {
					hideMenus();
					showMenuPanel();
				}

				result = true;
				break;
			default:
				if (mPageFlipper != null) {
					result = mPageFlipper.onKeyDown(aKeyCode, null);
				}

				break;
			}
		} else if (KeyEvent.ACTION_UP == aAction) {
			switch (aKeyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				result = true;
				break;
			default:
				if (mPageFlipper != null) {
					result = mPageFlipper.onKeyUp(aKeyCode, null);
				}
				break;
			}
		}

		return result;
	}

	/**
	 * Runs on the page the UI work that observers and the worker thread post.
	 */
	protected void handleMessage(int nMessageId, Object aObject) {
		switch (nMessageId) {
		case KPageFlipperResetMessage: {
			resetFlipper();
			break;
		}
		case KContentProgressShowMessage: {
			showProgressDialog("");
			break;
		}
		case KContentProgressHideMessage: {
			hideProgressDialog();
			break;
		}
		case KContentProgressErrorMessage: {
			break;
		}
		// Fills the flipper with a chapter's text after resetting the prefetch display. The
		// prefetch button is disabled for the placeholder, and also when buffering is disabled and
		// no hint is pending. On a first page, the saved offset is used only if this chapter is
		// the novel's last-read chapter, else 0. When mIsFirstPage is false, the flipper gets -1
		// in place of an offset.
		case KLoadContentMessage: {
			loadUserSettings();

			if (mCurNovel != null) {
				mPrefetchProgress.setText(" ");
				mPrefetchIndicator.setMax(mPrefetchCount);
				mPrefetchIndicator.setProgress(0);
				mPrefetchText.setText(" ");
				mPrefetchChapterInfo.setText(" ");
				mPrefetchResult.setVisibility(View.INVISIBLE);

				String article = (String) aObject;
				if (null == article || article.equals("")) {
					article = "     ";
				}

				Preference.TBufferType aType = mPreference.getBufferType();
				if (article.equals("     ")
						|| (aType == Preference.TBufferType.EDisable && !mPreference.needingOpenBufferHint())) {
					mOptionPrefetch.setEnabled(false);
				} else {
					mOptionPrefetch.setEnabled(true);
				}

				String title = "";
				String id = "";
				if (mCurChapter != null) {
					title = mCurChapter.mTitle;
					id = mCurChapter.mId;
				}
				mPageFlipper.setBookId(mCurNovel.mId);

				if (!mIsFirstPage) {
					mPageFlipper.setArticle(article, -1, title, id);
				} else {
					int offset = (int) mCurNovel.mLastReadOffset;
					if (!id.equals(mCurNovel.mLastReadChapter)) {
						offset = 0;
					}
					mPageFlipper.setArticle(article, offset, title, id);
				}
			}
			break;

		}
		case KUpdateCatalogMessage: {
			loadCatalogData();
			break;
		}
		case KCatalogProgressShowMessage: {
			showProgressDialog("");
			break;
		}
		case KCatalogProgressHideMessage: {
			hideProgressDialog();
			break;
		}
		case KCatalogProgressErrorMessage: {
			toastProgressError(getContext().getString(
					R.string.error_load_catalog));
			break;
		}
		case KSourceProgressShowMessage: {
			showProgressDialog("");
			break;
		}
		case KSourceProgressHideMessage: {
			hideProgressDialog();
			break;
		}
		case KSourceProgressErrorMessage: {
			toastProgressError(getContext().getString(
					R.string.error_switch_source));
			break;
		}
		case KJumpToChapterMessage: {
			if (aObject != null) {
				int position = (Integer) aObject;
				jumpToChapter(position);
			}
			break;
		}
		case KClearContentMessage: {
			if (null != mPageFlipper)
				mPageFlipper.clearPage();
			break;
		}
		case KPrefetchContentErrorMessage: {
			makeToast(R.string.prefetch_error_toast);
			break;
		}
		// Prefetched chapters arrive either as raw strings, handled here, or as prebuilt content
		// objects through KAppendContentObjectMessage. An empty string becomes the placeholder.
		case KAppendContentStrMessage: {
			if (aObject != null) {
				NovelChapterHolder holder = (NovelChapterHolder) aObject;
				String title = "";
				String id = "";
				if (holder.mHoldChapter != null) {
					title = holder.mHoldChapter.mTitle;
					id = holder.mHoldChapter.mId;
				}
				if (holder.mContent == null || holder.mContent.equals("")) {
					holder.mContent = "     ";
				}
				mPageFlipper.appendArticle(holder.mHoldNovel.mId,
						holder.mContent, title, id,
						40);
			}
			break;
		}
		case KShowInputMethodMessage: {
			showInputMethod();
			break;
		}
		case KDoPageBackMessage: {
			pageBack();
			break;
		}
		// Shows prefetch progress as " progress/total" and colours the result tag by type. For
		// example, progress 3 of total 20 shows " 3/20" with the bar at 3 of 20. During prefetch
		// the chapter line shows the in-progress text, and afterwards the last chapter name.
		case KPrefetchProgressMessage: {
			if (aObject != null) {
				PrefetchIndicator indicator = (PrefetchIndicator) aObject;
				mPrefetchProgress.setText(" " + indicator.mProgress + "/"
						+ indicator.mTotal);
				mPrefetchResult.setText("  " + indicator.mStrTag);
				switch (indicator.mTagType) {
				case PREFETCH_TYPE_ERROR: {
					mPrefetchResult.setTextColor(getResources().getColor(
							R.color.content_prefetch_color_error));
					mPrefetchResult.setVisibility(View.VISIBLE);
					break;
				}
				case PREFETCH_TYPE_DONE: {
					mPrefetchResult.setTextColor(getResources().getColor(
							R.color.content_prefetch_color_succ));
					mPrefetchResult.setVisibility(View.VISIBLE);
					break;
				}
				default: {
					mPrefetchResult.setVisibility(View.INVISIBLE);
				}
				}

				mPrefetchIndicator.setMax(indicator.mTotal);
				mPrefetchIndicator.setProgress(indicator.mProgress);
				mPrefetchText.setText(getResources().getString(
						R.string.prefetch_text_left)
						+ indicator.mTotal
						+ getResources().getString(R.string.novel_unit));
				if (indicator.mTagType == PREFETCH_TYPE_ING) {
					mPrefetchChapterInfo.setText(getResources().getString(
							R.string.prefetch_chapter_ing));
				} else {
					mPrefetchChapterInfo.setText(getResources().getString(
							R.string.prefetch_chapter_end)
							+ indicator.mChapterName);
				}
			}
			break;
		}
		// After a content failure, the menu bar opens with the source list so another source can
		// be picked.
		case KSuggestSwitchSourceMessage: {
			makeToast(R.string.please_switch_source);
			showMenuPanel();
			toggleSourceList();
			break;
		}
		case KAppendContentObjectMessage: {
			if (null != aObject) {
				NovelChapterHolder holder = (NovelChapterHolder) aObject;
				mPageFlipper.appendContentObject(holder.mHoldNovel.mId,
						holder.mObj, 40);
			}
			break;
		}
		case KNetworkUnavailableMessage: {
			makeToast(R.string.no_avail_network);
			break;
		}
		case KHintLastPageMessage: {
			hintLoginOnNovelLastPage();
			break;
		}
		case KNotifyFirstPageMessage: {

			makeToast(R.string.the_very_first_page);
			break;
		}
		// Posted 2 seconds after the last-page toast. It writes the bookmark, leaves through
		// doBackActions, and asks the app to show the shelf.
		case KBacktoShelfMessage: {
			updateBookMark();
			Bundle aBundle = new Bundle();
			aBundle.putBoolean(Constants.KBookmark, false);
			doBackActions();
			postEvent(AppConfig.KShowShelf, aBundle);
			break;
		}
		case KNotifyNewChapterNum: {
			int aNum = (Integer) aObject;
			String aStrInfo = getString(R.string.new_chapter_added, aNum);
			makeToast(aStrInfo);
			break;
		}
		case KShowImageContentDialog: {
			makeDialog(R.string.app_name, R.string.image_content_message,
					KLoadImageContentOK, R.string.okay, KLoadImageContentCancel,
					R.string.cancel);
			break;
		}
		// matchedCmd is the chapter of the refreshed catalog that matched the current one. When
		// the catalog size did not change, handleResult leaves it null and only the toast appears.
		case KCatalogUpdateMessage: {
			hideProgress();
			makeToast(R.string.catalog_update_finished);
			String matchedCmd = (String) aObject;
			if (mCurNovel != null && matchedCmd != null) {
				loadChapterContent(mCurNovel.mId, matchedCmd, LOAD_TYPE_CONTENT,
						true);
				loadCatalogData();
			}
			break;
		}
		case KCatalogRefreshErrorMessage: {
			hideProgress();
			makeToast(R.string.catalog_update_error);
			break;
		}
		default: {
			super.handleMessage(nMessageId, aObject);
			break;
		}
		}
	}

	/**
	 * Wires every view of the page. Order matters: the catalog views used by updateOptionsMode
	 * (return, jump, refresh, fast scroll, indicator) are assigned before the final
	 * loadUserSettings call, which runs updateMode and restyles them.
	 */
	private void initFlipper() {
		mPageFlipper = (PageFlipper) findViewById(R.id.content_flipper);
		mPageFlipper.showFoot(true);

		mContentReturn = (ImageButton) findViewById(R.id.content_return);
		mContentReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View aV) {
				pageBack();
				AnalyzeCounter.clickReadItemOnce(5);
			}
		});

		mOptionFont = (ImageButton) findViewById(R.id.content_option_font);
		mFontPanel = findViewById(R.id.content_font_panel);
		mOptionFont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleMenuVisibility(mFontPanel);
				AnalyzeCounter
						.clickReadItemOnce(7);
			}
		});

		mFontSmall = (TextView) findViewById(R.id.content_font_small);
		mFontMiddle = (TextView) findViewById(R.id.content_font_middle);
		mFontLarge = (TextView) findViewById(R.id.content_font_large);

		// Font sizes are read once here; if a resource lookup throws, the sizes not yet read stay
		// 0.
		try {
			FONT_SMALL = getContext().getResources().getDimension(
					R.dimen.font_size_small);
			FONT_NORMAL = getContext().getResources().getDimension(
					R.dimen.font_size_normal);
			FONT_LARGE = getContext().getResources().getDimension(
					R.dimen.font_size_large);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		View.OnClickListener fontListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view == mFontSmall) {
					mPageFlipper.setTextSize(FONT_SMALL);
				} else if (view == mFontMiddle) {
					mPageFlipper.setTextSize(FONT_NORMAL);
				} else if (view == mFontLarge) {
					mPageFlipper.setTextSize(FONT_LARGE);
				}
				updateFontOptionMode();
			}
		};

		mFontSmall.setOnClickListener(fontListener);
		mFontMiddle.setOnClickListener(fontListener);
		mFontLarge.setOnClickListener(fontListener);

		mOptionBrightness = (ImageButton) findViewById(R.id.content_option_brightness);
		mBrightnessPanel = findViewById(R.id.content_brightness_panel);
		mOptionBrightness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AnalyzeCounter
						.clickReadItemOnce(8);
				boolean bAutoBright = AppUtils.getInstance()
						.isAutoBrightness();
				if (bAutoBright) {
					makeToast(R.string.auto_brightness_message);
				} else {
					Logger.log("Show brightness seekbar");
					toggleMenuVisibility(mBrightnessPanel);
				}
			}

		});
		mBrightnessSeekBar = (SeekBar) findViewById(R.id.content_brightness_seekbar);
		// The bar range 0..95 maps to 5..100 percent. mBrightnessCur is still 0 at this point,
		// which gives progress -5; the bar clamps that to 0.
		mBrightnessSeekBar.setMax(BRIGHTNESS_MAX - BRIGHTNESS_DEFAULT);
		mBrightnessSeekBar.setProgress((int) (mBrightnessCur * 100)
				- BRIGHTNESS_DEFAULT);

		mBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Note progress from seek bar starts from 0
				int p = progress + BRIGHTNESS_DEFAULT;
				mBrightnessText.setText("" + p);
				float brightness = (float) (p) / 100;
				AppUtils.getInstance().setScreenBrightness(brightness);

			}
		});

		mBrightnessText = (TextView) findViewById(R.id.content_brightness_textview);
		mOptionMode = (ImageButton) findViewById(R.id.content_option_readmode);
		mModePanel = findViewById(R.id.content_mode_panel);
		mModeDay = findViewById(R.id.content_mode_day);
		mModeNight = findViewById(R.id.content_mode_night);
		mModeLight = findViewById(R.id.content_mode_intenselight);
		mOptionMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AnalyzeCounter
						.clickReadItemOnce(9);
				toggleMenuVisibility(mModePanel);
				if (mModePanel.getVisibility() == View.VISIBLE) {
					AnalyzeCounter
							.clickReadItemOnce(3);
				}
			}
		});

		View.OnClickListener modeListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int mode = 1;
				if (view == mModeDay) {
					mode = 1;
				} else if (view == mModeNight) {
					mode = 2;
				} else if (view == mModeLight) {
					mode = 3;
				}
				// The day-mode brightness is saved to Preference before leaving mode 1, so
				// returning to day mode restores it through resetBrightnessMode.
				if (1 == mCurMode) {
					mBrightnessCur = AppUtils.getInstance().getScreenBrightness();
					mPreference.setBrightness((int) (mBrightnessCur * 100));
					Log.d(TAG, "mBrightnessCur: " + mBrightnessCur);
				}
				updateMode(mode);
			}
		};
		mModeDay.setOnClickListener(modeListener);
		mModeLight.setOnClickListener(modeListener);
		mModeNight.setOnClickListener(modeListener);

		mPageFlipper.setTouchInterceptor(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// The flipper asks for the neighbouring chapter when paging past the ends of the text it
		// holds.
		mPageFlipper.setRequestListener(new PageFlipper.OnFilpRequestListener() {
			@Override
			public void onRequestLoadNextUnit() {
				loadNextChapter();
			}

			@Override
			public void onRequestLoadPrevUnit() {
				loadPrevChapter();
			}
		});

		// A touch that does not flip toggles the options bar; starting a flip closes all menus.
		mPageFlipper.setFlipStateChangeListner(new PageFlipper.OnFlipStateListener() {
			@Override
			public void onNoneFlipStateEnter() {
				if (isMenuPanelShown()) {
					hideMenus();
					hideMenuPanel();
				} else {
					hideMenus();
					showMenuPanel();
				}
			}

			@Override
			public void onFlipStateEnter() {
				hideMenus();
				hideMenuPanel();
			}
		});
		mPageFlipper.setFlipListener(new PageFlipper.OnFlipListener() {

			// When the flipper moves to another chapter, the shared position follows it. Real text
			// (not the placeholder) also updates the last valid chapter and buffer used for
			// bookmarks. Prefetch then restarts from the new chapter.
			@Override
			public boolean onLoadNextUnitSuccess(String bookId, String unitId,
					String content) {
				updateCurNovelChapter(bookId, unitId);
				if (!"     ".equals(content)) {
					mLastValidChapter = mLocalCacheManager.getChapter(bookId, unitId);
					checkPageBufferContent(); // For Prefetch
				}
				Log.d(TAG, "next success");
				startPrefetch(false, false);
				return true;
			}

			@Override
			public boolean onLoadPrevUnitSuccess(String bookId, String unitId,
					String content) {
				updateCurNovelChapter(bookId, unitId);
				if (!"     ".equals(content)) {
					mLastValidChapter = mLocalCacheManager.getChapter(bookId,
							unitId);
					checkPageBufferContent(); // For Prefetch
				}
				Log.d(TAG, "prev success");
				startPrefetch(false, false);
				return true;
			}

			@Override
			public void onLoadUnitFail(int failType) {
				// failType 0 is checked against the next chapter and -1 against the previous one.
				// When the catalog has no neighbour, a last-page hint or first-page toast is
				// posted.
				if (failType == 0) {
					int pos = getNextChapterPostion(mCurChapter);
					if (INVALID_VALUE == pos) {
						postMessage(KHintLastPageMessage, null);
					}
				} else if (-1 == failType) {
					int pos = getPrevChapterPosition(mCurChapter);
					if (INVALID_VALUE == pos) {
						postMessage(KNotifyFirstPageMessage, null);
					}
				}

			}

			@Override
			public void onLoadContentSuccess(String bookId, String unitId,
					String content) {
				if (!"     ".equals(content)) {
					startPrefetch(false, false);
					mLastValidChapter = mLocalCacheManager.getChapter(bookId, unitId);
					checkPageBufferContent(); // For Prefetch
				}
			}

		});

		mOptionCatalog = (ImageButton) findViewById(R.id.content_option_catalog);
		mOptionCatalog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AnalyzeCounter
						.clickReadItemOnce(6);
				toggleMenuVisibility(mCatalogPanel);
				// Opening the catalog plays its slide-in animation, refreshes the list and scrolls
				// the fast scroller to the reading percent. Closing it restarts prefetch, which
				// downloadCatalogData pauses.
				if (mCatalogPanel.getVisibility() == View.VISIBLE) {
					ViewAnimator animator = new ViewAnimator(mCatalogPanel,
							R.anim.catalog_push_up_in);
					animator.startAnimation(null);

					loadCatalogData();
					float progress = getReadingPercent();
					mCatalogFastScroll.scrollTo(progress);
					AnalyzeCounter
							.clickReadItemOnce(4);
				} else {
					startPrefetch(false, false);
				}
			}

		});
		mCatalogPanel = findViewById(R.id.content_catalog_panel);
		// Consumes every touch so none reaches the flipper behind the catalog.
		mCatalogPanel.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mCatalogIndicator = (VerticalSliderIndicator) findViewById(R.id.content_catalog_indicator);
		mCatalogIndicator.hide();
		mCatalogFastScroll = (FastScrollView) mCatalogPanel
				.findViewById(R.id.content_fast_scroll_view);
		mCatalogNovelInfo = (TextView) mCatalogPanel
				.findViewById(R.id.content_catalog_novelinfo);
		mCatalogFastScroll
				.setOnFastScrollListener(new FastScrollView.FastScrollListner() {

					@Override
					public void onScrolling() {
						Log.d(TAG, "Scroll ing");
					}

					@Override
					public void onScrollStop() {
						Log.d(TAG, "Scroll stop");
						// When a fast scroll ends, the list is refreshed and missing catalog
						// entries in view are requested on the worker thread; a drag end only
						// requests them.
						postMessage(KUpdateCatalogMessage, null);
						downloadCatalogData();
					}

					@Override
					public void onDragStop() {
						Log.d(TAG, "Drag stop");
						downloadCatalogData();
					}

					@Override
					public void onDragStart() {
						Log.d(TAG, "Drag start");
					}

					@Override
					public void onDragging(float percent) {
					}
				});

		initCatalogPanel();

		mCurSourceText = (TextView) findViewById(R.id.content_source_textview);
		mCurSourceText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showSourceDialog();
				AnalyzeCounter
						.clickReadItemOnce(11);
			}

		});

		mOptionSource = (ImageButton) findViewById(R.id.content_option_source);
		mSourcePanel = findViewById(R.id.content_source_panel);
		mSourceListHead = mSourcePanel.findViewById(R.id.content_source_listhead);
		mSourceListFoot = mSourcePanel.findViewById(R.id.content_source_listfoot);
		mOptionSource.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				toggleSourceList();
				if (mSourcePanel.getVisibility() == View.VISIBLE) {
					AnalyzeCounter
							.clickReadItemOnce(2);
				}
			}
		});

		mOptionRefresh = (ImageButton) findViewById(R.id.content_option_refresh);
		mOptionRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AnalyzeCounter
						.clickReadItemOnce(10);
				hideMenus();
				hideMenuPanel();
				refreshContent();
			}
		});
		mOptionPrefetch = (ImageButton) findViewById(R.id.content_option_prefetch);
		mPrefetchPanel = findViewById(R.id.content_prefetch_panel);
		mOptionPrefetch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Behaviour depends on the buffer type. Disabled shows the open-buffer prompt only
				// while that hint is still wanted. Wi-Fi-only opens the panel when the prefetch
				// count is above 1 or at most one chapter remains; otherwise it asks first on
				// mobile data and does nothing on Wi-Fi. Any other type opens the panel.
				// chapterLeft uses the same formula as startPrefetch.
				Preference.TBufferType aType = mPreference.getBufferType();
				int chapterLeft = mCurNovel.mTotalChapterCount
						- Chapter.getChapterIndex(mCurChapter.mId) - 1;
				if (aType == Preference.TBufferType.EDisable) {
					boolean aHint = mPreference.needingOpenBufferHint();
					if (aHint) {
						showAutoBufferDialog(KOpenAutoBuffer);
					}
				} else if (aType == Preference.TBufferType.EWifiOnly) {
					boolean bWIfiNet = AppUtils.isWifiNetwork();
					if (mPrefetchCount > 1 || chapterLeft <= 1) {
						toggleMenuVisibility(mPrefetchPanel);
					} else if (!bWIfiNet) {
						showAutoBufferDialog(KMobileNetStartAutoBuffer);
					}
				} else {
					toggleMenuVisibility(mPrefetchPanel);
				}
			}
		});
		mPrefetchText = (TextView) findViewById(R.id.content_prefetch_textview);
		mPrefetchProgress = (TextView) findViewById(R.id.content_prefetch_progress);
		mPrefetchIndicator = (ProgressBar) findViewById(R.id.content_prefetch_indicator);
		mPrefetchChapterInfo = (TextView) findViewById(R.id.content_prefetch_chaptertext);
		mPrefetchResult = (TextView) findViewById(R.id.content_prefetch_result);

		mRootPanel.setBackgroundColor(Color.WHITE);
		// Every touch on the root panel is forwarded to the flipper and consumed.
		mRootPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Log.d(TAG, "pass touch to flipper");
				mPageFlipper.onTouchEvent(event);
				return true;
			}
		});
		hideMenus();
		hideMenuPanel();
		loadUserSettings();

	}

	private void resetFlipper() {
		mPageFlipper.clearPage();
	}

	/**
	 * The previous chapter opens with mIsFirstPage false. Both directions refresh the catalog
	 * first and do nothing when the sparse catalog has no neighbour.
	 */
	private void loadPrevChapter() {
		loadCatalogData();
		mIsFirstPage = false;
		int pos = getPrevChapterPosition(mCurChapter);
		if (INVALID_VALUE != pos) {
			checkMobileNetandJumpToChaper(pos);
		}
	}

	private void loadNextChapter() {
		loadCatalogData();
		// The next chapter opens with mIsFirstPage true, so it starts at the saved offset only if
		// it is the last-read chapter.
		mIsFirstPage = true;
		int pos = getNextChapterPostion(mCurChapter);
		if (INVALID_VALUE != pos) {
			checkMobileNetandJumpToChaper(pos);
		}
	}

	/**
	 * For a novel whose status is not 1, a login dialog replaces any open dialog, in night style
	 * when the mode is 2. Status 1 instead shows a toast that later returns to the shelf.
	 */
	private void hintLoginOnNovelLastPage() {
		if (mCurNovel != null) {
			if (mCurNovel.mStatus != 1) {
				String tail = getResources().getString(
						R.string.parenthesis_left)
						+ mCurNovel.mName
						+ getResources()
								.getString(R.string.parenthesis_right)
						+ getResources().getString(R.string.to_login_advertise);
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = makeDialog(getResources().getString(
						R.string.login_hint), tail, KLogin, R.string.login,
						KLoginCancel, R.string.cancel,
						mCurMode == 2);
				mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// The dialog consumes both volume keys, so pressing them while it is open
						// does nothing.
						if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
								|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							return true;
						}
						return false;
					}
				});
			} else {
				toastLastPageHint(false);
			}
		}
	}

	/**
	 * Linear search of the sparse catalog by chapter id; entries may be null. Returns the entry
	 * before the match, or null when the match is first, absent, or curChapter is null. The
	 * returned entry may itself be null.
	 */
	private Chapter getPrevChapter(Chapter curChapter) {
		Chapter ret = null;
		if (null == curChapter)
			return ret;

		List<Chapter> chapterList = mLocalCacheManager
				.getSparseChapterList(mCurNovel);
		if (null != chapterList) {
			for (int i = 0; i < chapterList.size(); i++) {
				Chapter cur = chapterList.get(i);
				if (null != cur && null != cur.mId
						&& cur.mId.equals(curChapter.mId) && 0 <= i - 1) {
					ret = chapterList.get(i - 1);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Same search as getPrevChapter, but returns the index: a match at index 7 gives 6, and a
	 * match at index 0 gives INVALID_VALUE.
	 */
	private int getPrevChapterPosition(Chapter curChapter) {
		int ret = INVALID_VALUE;
		if (null == curChapter)
			return ret;

		List<Chapter> chapterList = mLocalCacheManager
				.getSparseChapterList(mCurNovel);
		if (null != chapterList) {
			for (int i = 0; i < chapterList.size(); i++) {
				Chapter cur = chapterList.get(i);
				if (null != cur && null != cur.mId
						&& cur.mId.equals(curChapter.mId) && 0 <= i - 1) {
					ret = i - 1;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Applies the brightness stored for the current mode and moves the seek bar to match; night
	 * brightness 0.25 gives progress 20. Mode 1 reads the percent from Preference and uses 0.05
	 * for 0 or less. The bar still gets the raw percent minus 5.
	 */
	private void resetBrightnessMode() {
		if (2 == mCurMode) {
			mBrightnessCur = mBrightnessNight;
			mBrightnessSeekBar.setProgress((int) (mBrightnessCur * 100)
					- BRIGHTNESS_DEFAULT);
			AppUtils.getInstance().setScreenBrightness(mBrightnessCur);
		} else if (3 == mCurMode) {
			mBrightnessCur = mBrightnessLight;
			mBrightnessSeekBar.setProgress((int) (mBrightnessCur * 100)
					- BRIGHTNESS_DEFAULT);
			AppUtils.getInstance().setScreenBrightness(mBrightnessCur);
		} else if (1 == mCurMode) {
			AppUtils pUtils = AppUtils.getInstance();
			mBrightnessCur = (float) mPreference.getBrightness() / 100;
			if (mBrightnessCur <= 0) {
				mBrightnessCur = 0.05f;
			}
			mBrightnessSeekBar.setProgress(mPreference.getBrightness()
					- BRIGHTNESS_DEFAULT);
			pUtils.setScreenBrightness(mBrightnessCur);
		}
	}

	/**
	 * Resets all three font buttons to the normal state, then marks the one whose size exactly
	 * equals the flipper's.
	 */
	private void updateFontOptionMode() {
		mFontLarge.setBackgroundResource(R.drawable.content_font_large_sel);
		mFontMiddle.setBackgroundResource(R.drawable.content_font_middle_sel);
		mFontSmall.setBackgroundResource(R.drawable.content_font_small_sel);

		if (mPageFlipper.getTextSize() == FONT_LARGE) {
			mFontLarge.setBackgroundResource(R.drawable.content_font_large_press);
		} else if (mPageFlipper.getTextSize() == FONT_NORMAL) {
			mFontMiddle.setBackgroundResource(R.drawable.content_font_middle_press);
		} else if (mPageFlipper.getTextSize() == FONT_SMALL) {
			mFontSmall.setBackgroundResource(R.drawable.content_font_small_press);
		}
	}

	private void updateModeOptionMode() {
		if (2 == mCurMode) {
			mModeDay.setBackgroundResource(R.drawable.content_mode_day_sel);
			mModeNight.setBackgroundResource(R.drawable.content_mode_night_press);
			mModeLight.setBackgroundResource(R.drawable.content_mode_light_sel);
		} else if (1 == mCurMode) {
			mModeDay.setBackgroundResource(R.drawable.content_mode_day_press);
			mModeNight.setBackgroundResource(R.drawable.content_mode_night_sel);
			mModeLight.setBackgroundResource(R.drawable.content_mode_light_sel);
		} else if (3 == mCurMode) {
			mModeDay.setBackgroundResource(R.drawable.content_mode_day_sel);
			mModeNight.setBackgroundResource(R.drawable.content_mode_night_sel);
			mModeLight.setBackgroundResource(R.drawable.content_mode_light_press);
		}
	}

	/**
	 * Restyles the catalog controls for night or the other modes, then uses the mode background
	 * for the catalog panel. A nine-patch chunk gives a NinePatchDrawable sized to the panel;
	 * otherwise a plain BitmapDrawable is used. mBgBitmap must be non-null here.
	 */
	private void updateOptionsMode() {
		if (2 == mCurMode) {
			mCatalogReturn
					.setImageResource(R.drawable.content_option_back_night_sel);
			mCatalogJump.setImageResource(R.drawable.content_catalog_jump_night_sel);
			mCatalogRefresh.setBackgroundResource(R.drawable.button_night_status);
			mCatalogRefresh.setTextColor(getResources().getColor(R.color.button_text_night));
			mCatalogFastScroll.setThumb(getResources().getDrawable(R.drawable.content_catalog_seek_thumb_night));
			mCatalogIndicator.setColor(getResources().getColor(R.color.progress_background_night),
					getResources().getColor(R.color.progress_indicator_night));
		} else {
			mCatalogReturn
					.setImageResource(R.drawable.content_option_back_sel);
			mCatalogJump.setImageResource(R.drawable.content_catalog_jump_sel);
			mCatalogRefresh.setBackgroundResource(R.drawable.button_status);
			mCatalogRefresh.setTextColor(getResources().getColor(R.color.button_text));
			mCatalogFastScroll.setThumb(getResources().getDrawable(R.drawable.content_catalog_seek_thumb));
			mCatalogIndicator.setColor(getResources().getColor(R.color.progress_background),
					getResources().getColor(R.color.progress_indicator));
		}

		if (null == mBgBitmap.getNinePatchChunk()) {
			mCatalogPanel.setBackgroundDrawable(new BitmapDrawable(
					getResources(), mBgBitmap));
		} else {
			NinePatchDrawable bg = new NinePatchDrawable(new NinePatch(
					mBgBitmap, mBgBitmap.getNinePatchChunk(), null));
			bg.setBounds(0, 0, mCatalogPanel.getWidth(),
					mCatalogPanel.getHeight());
			mCatalogPanel.setBackgroundDrawable(bg);
		}

		updateFontOptionMode();
		updateModeOptionMode();
		updateCatalogMode();
	}

	/**
	 * Positions the thumb drawable at the progress fraction of the usable width. Progress 40 of
	 * max 80 on 200 px of width puts its left edge at 100; a max of 0 puts it at 0.
	 */
	private void setSeekBarThumb(SeekBar seekbar, int id) {
		Drawable thumb = getResources().getDrawable(id);

		int width = thumb.getIntrinsicWidth();
		int height = thumb.getIntrinsicHeight();

		int max = seekbar.getMax();
		float scale = max > 0 ? (float) seekbar.getProgress() / (float) max : 0;
		int available = (seekbar.getWidth() - seekbar.getPaddingLeft() - seekbar
				.getPaddingRight());
		int thumbPos = (int) (scale * available);
		int left = thumbPos;
		int top = 0;
		Rect bound = new Rect(left, top, left + width, top + height);
		thumb.setBounds(bound);
		seekbar.setThumb(thumb);
	}

	/**
	 * Swaps in the progress and background layers of another layer list while keeping the bar's
	 * current bounds. Setting progress to 0 and back makes the bar redraw with the new layers.
	 */
	private void setSeekBarProgressDrawable(SeekBar seekbar, int id) {
		LayerDrawable seekBarDrawable = (LayerDrawable) seekbar
				.getProgressDrawable();

		LayerDrawable drawable = (LayerDrawable) getResources().getDrawable(id);
		Drawable progressDrawable = drawable
				.findDrawableByLayerId(android.R.id.progress);
		Rect progressBound = new Rect(seekBarDrawable.findDrawableByLayerId(
				android.R.id.progress).getBounds());
		progressDrawable.setBounds(progressBound);
		seekBarDrawable.setDrawableByLayerId(android.R.id.progress,
				progressDrawable);

		Drawable bgDrawable = drawable
				.findDrawableByLayerId(android.R.id.background);
		Rect bgBound = new Rect(seekBarDrawable.findDrawableByLayerId(
				android.R.id.background).getBounds());
		bgDrawable.setBounds(bgBound);
		seekBarDrawable.setDrawableByLayerId(android.R.id.background,
				bgDrawable);
		int progress = seekbar.getProgress();
		seekbar.setProgress(0);
		seekbar.setProgress(progress);
	}

	/**
	 * Mirror of getPrevChapter: returns the entry after the match, or null when the match is last,
	 * missing, or curChapter is null. The worker uses it to advance prefetch.
	 */
	private Chapter getNextChapter(Chapter curChapter) {
		Chapter ret = null;
		if (null == curChapter)
			return ret;

		List<Chapter> chapterList = mLocalCacheManager
				.getSparseChapterList(mCurNovel);
		if (null != chapterList) {
			for (int i = 0; i < chapterList.size(); i++) {
				Chapter cur = chapterList.get(i);
				if (null != cur && null != cur.mId
						&& cur.mId.equals(curChapter.mId)
						&& chapterList.size() > i + 1) {
					ret = chapterList.get(i + 1);
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Index of the following entry, for example 8 for a match at 7. Returns INVALID_VALUE for the
	 * last entry or when there is no match.
	 */
	private int getNextChapterPostion(Chapter curChapter) {
		int ret = INVALID_VALUE;
		if (null == curChapter)
			return ret;

		List<Chapter> chapterList = mLocalCacheManager
				.getSparseChapterList(mCurNovel);
		if (null != chapterList) {
			for (int i = 0; i < chapterList.size(); i++) {
				Chapter cur = chapterList.get(i);
				if (null != cur && null != cur.mId
						&& cur.mId.equals(curChapter.mId)
						&& chapterList.size() > i + 1) {
					ret = i + 1;
					break;
				}
			}
		}

		return ret;
	}

	public void onClick(View aV) {
		super.onClick(aV);
	}

	/**
	 * Showing a panel first closes all the others, so at most one sub panel is open. Hiding a
	 * panel drops the level to ONE only if no other panel is still visible.
	 */
	private void toggleMenuVisibility(View view) {
		if (view != null) {
			if (view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.GONE);
				if (mPrefetchPanel.getVisibility() != View.VISIBLE
						&& mFontPanel.getVisibility() != View.VISIBLE
						&& mModePanel.getVisibility() != View.VISIBLE
						&& mBrightnessPanel.getVisibility() != View.VISIBLE
						&& mSourcePanel.getVisibility() != View.VISIBLE
						&& mCatalogPanel.getVisibility() != View.VISIBLE) {
					mMenuLevel = MENU_LEVEL_ONE;
				}else {
					mMenuLevel = MENU_LEVEL_TWO;
				}

			} else {
				hideMenus();
				view.setVisibility(View.VISIBLE);
				mMenuLevel = MENU_LEVEL_TWO;
			}
		}
	}

	private void toggleSourceList() {
		toggleMenuVisibility(mSourcePanel);
		if (mSourcePanel.getVisibility() == View.VISIBLE) {
			loadSourceData();
		}
	}

	/**
	 * Closing every sub panel leaves the options bar at level ONE. Callers that also want the bar
	 * gone call hideMenuPanel after this.
	 */
	private void hideMenus() {
		mPrefetchPanel.setVisibility(View.GONE);
		mFontPanel.setVisibility(View.GONE);
		mModePanel.setVisibility(View.GONE);
		mBrightnessPanel.setVisibility(View.GONE);
		mSourcePanel.setVisibility(View.GONE);
		mCatalogPanel.setVisibility(View.GONE);
		mMenuLevel = MENU_LEVEL_ONE;
	}

	/**
	 * Fits title into maxwidth pixels for the given paint. If it is wider, breakText counts how
	 * many characters fit in maxwidth minus the width of "..", and returns those characters
	 * followed by "..". A null title becomes "".
	 */
	private String clampTitle(String title, float maxwidth, Paint paint) {
		if (title == null) {
			title = "";
		} else {
			String ems = "..";
			int emsWidth = (int) paint.measureText(ems);
			int strWidth = (int) paint.measureText(title);
			if (strWidth > (int) maxwidth) {
				int end = paint.breakText(title, true, ((int) maxwidth)
						- emsWidth, null);
				title = title.substring(0, end) + ems;
			}
		}
		return title;
	}

	/**
	 * Shows the options bar and the current source host. When a title bar height is known, it
	 * leaves full screen and shifts the flipper page down by that height; hideMenuPanel undoes
	 * both.
	 */
	private void showMenuPanel() {
		mContentOptions.setVisibility(View.VISIBLE);
		mMenuLevel = MENU_LEVEL_ONE;
		if (null != mPageFlipper)
			mPageFlipper.showHead(false);

		if (mCurChapter != null) {
			float maxWidth = getResources().getDimension(
					R.dimen.source_maxwidth);
			// The chapter's own url is used only while mCurSource has not been created yet;
			// updateCurNovelChapter creates it.
			if (mCurSource == null) {
				String strTitle = getContext().getResources().getString(
						R.string.from_source)
						+ getUrlHost(mCurChapter.mSourceUrl);
				strTitle = clampTitle(strTitle, maxWidth,
						mCurSourceText.getPaint());
				mCurSourceText.setText(strTitle);
			} else {
				String strTitle = getContext().getResources().getString(
						R.string.from_source)
						+ getUrlHost(mCurSource.mUrl);
				strTitle = clampTitle(strTitle, maxWidth,
						mCurSourceText.getPaint());
				mCurSourceText.setText(strTitle);
			}

		}

		int deltaH = AppUtils.getInstance().getTitlebarHeight();
		Log.d(TAG, "Bar height is " + deltaH);
		if (deltaH != 0) {
			switchFullScreen(false);
			if (null != mPageFlipper) {
				mPageFlipper.setPageHOffset(deltaH);
			}
		}
	}

	private boolean isMenuPanelShown() {
		return mContentOptions.getVisibility() == View.VISIBLE;
	}

	/**
	 * Also reapplies the flip effect preference and restores full screen with no page offset.
	 */
	private void hideMenuPanel() {
		mContentOptions.setVisibility(View.INVISIBLE);
		mMenuLevel = MENU_LEVEL_NONE;
		if (null != mPageFlipper) {
			loadPageFlipEffect();
			mPageFlipper.showHead(true);
		}
		switchFullScreen(true);
		if (null != mPageFlipper)
			mPageFlipper.setPageHOffset(0);
	}

	private void initCatalogPanel() {
		mCatalogReturn = (ImageButton) mCatalogPanel
				.findViewById(R.id.content_catalog_close);
		// Closing goes through handleBack, which drops the menu one level, then plays the
		// slide-out animation.
		mCatalogReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleBack();

				ViewAnimator animator = new ViewAnimator(mCatalogPanel,
						R.anim.catalog_push_down_out);
				animator.startAnimation(null);
			}
		});

		mCatalogJump = (ImageButton) mCatalogPanel
				.findViewById(R.id.content_catalog_jump);
		mCatalogJump.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showCatalogJumpDialog();
			}
		});

		mCatalogRefresh = (TextView) mCatalogPanel.findViewById(R.id.content_catalog_refresh);
		mCatalogRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refresh asks the server for a fresh catalog window around the current chapter
				// through requestFreshChapterCount.
				if (!AppUtils.networkAvailable()) {
					makeToast(R.string.no_avail_network);
				} else if (mCurNovel != null && mCurChapter != null) {
					requestFreshChapterCount(mCurNovel.mId, mCurChapter.mId);
				}
			}
		});
	}

	/**
	 * Reloads the current chapter from the selected source after rebuilding the source list, whose
	 * entry 0 is always the chapter's own url. If mCurSource matches a later entry, the content
	 * switches to that source; otherwise the chapter reloads with checkLocal false. The offset and
	 * chapter are first written into mCurNovel so the text reopens at the same place.
	 */
	private void refreshContent() {
		loadSourceData();
		mIsFirstPage = true;
		SourceAdapter adapter = (SourceAdapter) mSourceList.getAdapter();
		List<Source> sourceList = adapter.mList;

		int position = 0;
		if (mCurSource != null) {
			for (int i = 0; i < sourceList.size(); i++) {
				Source source = sourceList.get(i);
				if (source.mUrl.equals(mCurSource.mUrl)) {
					position = i;
					break;
				}
			}

			refreshPrefetch();

			if (position != 0) {
				if (mCurSource != null) {
					mCurNovel.mLastReadOffset = mPageFlipper.getPagerOffset();
					mCurNovel.mLastReadChapter = mCurChapter.mId;
					mCurNovel.mLastReadChapterTitle = mCurChapter.mTitle;
					mCurNovel.mLastReadChapterSource = mCurChapter.mSourceUrl;
					switchChapterSource(mCurNovel, mCurSource);
				}
			} else {
				mCurNovel.mLastReadOffset = mPageFlipper.getPagerOffset();
				mCurNovel.mLastReadChapter = mCurChapter.mId;
				mCurNovel.mLastReadChapterTitle = mCurChapter.mTitle;
				mCurNovel.mLastReadChapterSource = mCurChapter.mSourceUrl;
				loadChapterContent(mCurNovel.mId, mCurChapter.mId,
						LOAD_TYPE_SOURCE, false);
			}
		}
	}

	/**
	 * Selecting entry 0 reloads the chapter from its own url; any other entry fetches it from that
	 * source. Both reset the offset to 0 and close the menus, and an out-of-range position does
	 * nothing.
	 */
	private void switchToSource(int position) {

		refreshPrefetch();

		SourceAdapter adapter = (SourceAdapter) mSourceList.getAdapter();
		List<Source> sourceList = adapter.mList;

		if (position < sourceList.size()) {
			Source source = sourceList.get(position);
			mCurSource = source;

			if (position != 0) {
				if (source != null) {
					mCurNovel.mLastReadOffset = 0;

					switchChapterSource(mCurNovel, source);
					hideMenus();
					hideMenuPanel();
				}
			} else {
				mCurNovel.mLastReadOffset = 0;
				loadChapterContent(mCurNovel.mId, mCurChapter.mId,
						LOAD_TYPE_SOURCE, true);
				hideMenus();
				hideMenuPanel();
			}
		}
	}

	/**
	 * Creates the source list and adapter on the first call; later calls only rebuild the entries.
	 * Over-scroll is turned off through reflection, and the step is skipped when the platform has
	 * no setOverScrollMode.
	 */
	private void loadSourceData() {

		if (null != mSourceList && null != mSourceAdapter) {
			mSourceAdapter.update();
			mSourceAdapter.notifyDataSetChanged();
		} else {
			mSourceList = (ListView) mSourcePanel
					.findViewById(R.id.content_source_listview);

			mSourceAdapter = new SourceAdapter();
			mSourceList.setAdapter(mSourceAdapter);
			mSourceList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							switchToSource(position);
						}
					});
			Method setOverScrollMode = null;
			try {
				setOverScrollMode = AbsListView.class.getMethod(
						"setOverScrollMode", Integer.TYPE);
			} catch (NoSuchMethodException e) {
			}

			if (null != setOverScrollMode) {
				int mode = AbsListView.OVER_SCROLL_NEVER;
				try {
					setOverScrollMode.invoke(mSourceList, mode);
				} catch (Exception e) {
				}
			}
		}

		mSourceListFoot.setBackgroundResource(R.drawable.content_sourcelist_bg_foot);
		mSourceListHead.setBackgroundResource(R.drawable.content_sourcelist_bg_head);
		mSourceList.setDivider(getResources().getDrawable(R.drawable.content_sourcelist_bg_divider));
	}

	/**
	 * True when the chapter at this sparse-catalog position has non-empty cached text. A null or
	 * out-of-range entry gives false.
	 */
	private boolean isChapterLocalExist(int position) {
		boolean isExist = false;

		List<Chapter> chapterList = mLocalCacheManager
				.getSparseChapterList(mCurNovel);
		if (chapterList != null && position >= 0
				&& position < chapterList.size()) {
			Chapter chapter = chapterList.get(position);
			if (chapter != null && chapter.mId != null) {
				ChapterContent content = mLocalCacheManager.getChapterContent(
						mCurNovel.mId, chapter.mId, true, true, null);
				if (content != null && !TextUtils.isEmpty(content.mContent)) {
					isExist = true;
				}
			}
		}
		return isExist;
	}

	private void checkMobileNetandJumpToChaper(int position) {
		jumpToChapter(position);
	}

	/**
	 * Clears the page, resets the saved offset and loads the chapter as a catalog load;
	 * mCurChapter is then set to this exact catalog entry. An entry with no id does nothing.
	 */
	private void jumpToChapter(Chapter chapter) {
		if (chapter != null && chapter.mId != null) {
			mPageFlipper.clearPage();
			mCurNovel.mLastReadOffset = 0;

			loadChapterContent(mCurNovel.mId, chapter.mId, LOAD_TYPE_CATALOG,
					true);

			mCurChapter = chapter;
			hideMenus();
			hideMenuPanel();
		}
	}

	/**
	 * Jumps to a zero-based catalog position, refreshing the adapter first so its list matches the
	 * cache. A slot not yet downloaded triggers downloadChapterandJump, which reposts this jump
	 * once the catalog arrives. Out-of-range positions show a toast and return false; in-range
	 * ones return true even when the jump is deferred.
	 */
	private boolean jumpToChapter(int position) {
		boolean ret = false;
		checkPageBufferContent(); // For Prefetch
		CatalogAdapter adapter = (CatalogAdapter) mCatalogList.getAdapter();
		adapter.update();
		List<Chapter> chapterList = adapter.mList;
		if (position >= 0 && position < chapterList.size()) {
			Chapter chapter = chapterList.get(position);
			if (chapter != null && chapter.mId != null) {
				jumpToChapter(chapter);
			} else {
				downloadChapterandJump(position);
			}
			ret = true;
		} else {
			makeToast(R.string.catalog_out_of_range);
		}
		return ret;
	}

	/**
	 * Returns the sparse-catalog entry only when it exists and has an id; otherwise null.
	 */
	private Chapter getChapterByPosition(int position) {
		Chapter chapter = null;
		List<Chapter> chapterList = mLocalCacheManager
				.getSparseChapterList(mCurNovel);
		if (chapterList != null && position >= 0
				&& position < chapterList.size()) {
			chapter = chapterList.get(position);
			if (chapter != null && chapter.mId != null) {
				return chapter;
			}
		}
		return null;
	}

	/**
	 * Requests the catalog window of CATALOG_FEED_SIZE entries on each side of position, after
	 * stopping prefetch and other cache work. When the list arrives, the jump is reposted if the
	 * slot is now filled; otherwise an error toast appears.
	 */
	private void downloadChapterandJump(final int position) {
		CacheManager.CacheObserver cacheObserver = new CacheManager.CacheObserver() {
			public void onNewStatus(int nStatus, int nErrCode, Object nObject,
					boolean bChapterList) {
				if (bChapterList) {
					if (3 == nStatus || 0 == nStatus) {
						postMessage(KCatalogProgressHideMessage, null);
						postMessage(KCatalogProgressErrorMessage, null);
						Log.d(TAG, "get catalog error");
					} else if (2 == nStatus) {
						postMessage(KCatalogProgressHideMessage, null);
						Log.d(TAG, "get catalog response");
						Chapter chapter = getChapterByPosition(position);
						if (chapter == null) {
							Log.d(TAG, "get catalog error");
							postMessage(KCatalogProgressErrorMessage, null);
						} else {
							postMessage(KJumpToChapterMessage,
									Integer.valueOf(position));
						}
					} else if (1 == nStatus) {
						postMessage(KCatalogProgressShowMessage, null);
						Log.d(TAG, "send catalog request");
					}
				}
			}
		};
		int count = mCatalogList.getCount();
		int start = position - CATALOG_FEED_SIZE >= 0 ? position
				- CATALOG_FEED_SIZE : 0;
		int end = position + CATALOG_FEED_SIZE < count ? position
				+ CATALOG_FEED_SIZE : count - 1;
		Log.d(TAG, "get catalog start: " + start + " end: " + end);
		abortPrefetch();
		mLocalCacheManager.cancel();
		mLocalCacheManager.requestList(mCurNovel.mId, start, end, cacheObserver);
	}

	/**
	 * Position of the current chapter in the sparse catalog as a fraction: index 25 of 100 gives
	 * 0.25. No match or no chapter gives 0.
	 */
	private float getReadingPercent() {
		float ret = 0;
		if (null == mCurChapter)
			return ret;

		List<Chapter> chapterList = mLocalCacheManager
				.getSparseChapterList(mCurNovel);
		if (null != chapterList) {
			for (int i = 0; i < chapterList.size(); i++) {
				Chapter cur = chapterList.get(i);
				if (null != cur && null != cur.mId
						&& cur.mId.equals(mCurChapter.mId)) {
					ret = (float) i / (float) chapterList.size();
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Builds the catalog list and its click handler on first use; later calls only refresh it. The
	 * header shows the novel name inside the parenthesis strings, followed by the author. Does
	 * nothing without a current novel.
	 */
	private void loadCatalogData() {
		if (mCurNovel != null) {
			if (null != mCatalogList && null != mCatalogAdapter) {
				mCatalogAdapter.update();
				mCatalogAdapter.notifyDataSetChanged();
			} else {
				mCatalogList = (ListView) mCatalogPanel
						.findViewById(R.id.content_catalog_listview);

				mCatalogAdapter = new CatalogAdapter();
				mCatalogList.setAdapter(mCatalogAdapter);
				mCatalogList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								mIsFirstPage = true;
								jumpToChapter(position);
							}
						});

				updateCatalogMode();
			}
			mCatalogNovelInfo.setText(getResources().getString(
					R.string.parenthesis_left)
					+ mCurNovel.mName
					+ getResources().getString(R.string.parenthesis_right)
					+ mCurNovel.mAuthor);
		}
	}

	/**
	 * Restyles the header colour and divider only when the mode differs from the last styling; the
	 * indicator is shown on every call.
	 */
	private void updateCatalogMode() {
		if (mCatalogList != null && mCatalogMode != mCurMode) {
			mCatalogMode = mCurMode;
			if (2 == mCatalogMode) {
				mCatalogNovelInfo.setTextColor(getResources().getColor(R.color.content_cataloghead_color_night));
				mCatalogList.setDivider(getResources().getDrawable(R.drawable.content_catalog_inter_night));
			} else {
				mCatalogNovelInfo.setTextColor(getResources().getColor(R.color.content_cataloghead_color));
				mCatalogList.setDivider(getResources().getDrawable(R.drawable.content_catalog_inter));
			}
		}
		mCatalogIndicator.show();
	}

	/**
	 * Writes the reading position. The last-read chapter comes from the last chapter with real
	 * text, and the flipper offset is saved only while that chapter is still current. Every call
	 * also refreshes the read time and clears the new-chapter count.
	 */
	private void updateBookMark() {
		if (mCurNovel != null) {
			if (mLastValidChapter != null && mCurChapter != null) {
				mCurNovel.mLastReadChapter = mLastValidChapter.mId;
				mCurNovel.mLastReadChapterTitle = mLastValidChapter.mTitle;
				mCurNovel.mLastReadChapterSource = mLastValidChapter.mSourceUrl;
				if (mLastValidChapter.mId.equals(mCurChapter.mId)) {
					mCurNovel.mLastReadOffset = mPageFlipper.getPagerOffset();
				}
			}

			mCurNovel.mLastReadTime = System.currentTimeMillis();
			mCurNovel.mNewChapterCount = 0;
			mLocalCacheManager.updateNovel(mCurNovel);
		}
	}

	/**
	 * Novel status 1 gets the end-of-novel text and any other status gets the logged-in text.
	 * After the toast, the page returns to the shelf 2 seconds later through KBacktoShelfMessage.
	 */
	private void toastLastPageHint(boolean withLogined) {
		View layout = LayoutInflater.from(getContext()).inflate(
				R.layout.content_login_toast, null);
		TextView hintView = (TextView) layout
				.findViewById(R.id.content_login_toast_text1);
		TextView tailView = (TextView) layout
				.findViewById(R.id.content_login_toast_text2);

		String tail = getString(R.string.parenthesis_left) + mCurNovel.mName
				+ getString(R.string.parenthesis_right);
		if (mCurNovel.mStatus == 1) {
			tail += getString(R.string.novel_end_hint);
		} else {
			tail += getString(R.string.logined_advertise);
		}

		tailView.setText(tail);

		Toast toast = new Toast(getContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
		postMessage(KBacktoShelfMessage, null, 2000);
	}

	private void toastProgressError(String message) {
		makeToast(message);
	}

	/**
	 * Plays an animation on a view and forwards its callbacks to an optional listener; the
	 * listener is stored after startAnimation is called.
	 */
	private class ViewAnimator implements Animation.AnimationListener {
		View mView;
		Animation mAnimation;

		Animation.AnimationListener mListener;

		public ViewAnimator(View view, int resAni) {
			mView = view;
			mAnimation = AnimationUtils.loadAnimation(getContext(), resAni);
			mAnimation.setAnimationListener(this);
		}

		public void startAnimation(Animation.AnimationListener listener) {
			if (mView != null && mAnimation != null) {
				mView.startAnimation(mAnimation);
				mListener = listener;
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mListener != null) {
				mListener.onAnimationEnd(animation);
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (mListener != null) {
				mListener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mListener != null) {
				mListener.onAnimationStart(animation);
			}
		}

	}

	private void showProgressDialog(String message) {
		showProgress(0);
	}

	private void hideProgressDialog() {
		hideProgress();
	}

	/**
	 * Built once and reused. Its confirm button opens the current chapter's source url with
	 * ACTION_VIEW.
	 */
	private void showSourceDialog() {
		final int ID = R.layout.dialog_source_browser;
		if (mSourceDialog == null) {
			mSourceDialog = new Dialog(getContext(), R.style.Dialog);
			mSourceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater dlgInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = dlgInflater.inflate(ID, null, false);
			mSourceDialog.setContentView(view);

			View yesButton = view.findViewById(R.id.dialog_source_browser_yes);
			View noButton = view.findViewById(R.id.dialog_source_browser_no);

			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mCurChapter != null) {
						String url = mCurChapter.mSourceUrl;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						getContext().startActivity(intent);
					}
					mSourceDialog.dismiss();
				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mSourceDialog.dismiss();
				}
			});
		}

		mSourceDialog.show();
	}

	/**
	 * Built once; each showing restyles it for night or the other modes and updates the message
	 * with the catalog size. The number entered is one-based, so 1 jumps to position 0.
	 * Non-numeric text throws NumberFormatException, which shows the out-of-range toast, and the
	 * dialog stays open unless the jump succeeds.
	 */
	private void showCatalogJumpDialog() {
		final int ID = R.layout.dialog_catalog_jump;
		if (mCatalogJumpDialog == null) {
			mCatalogJumpDialog = new Dialog(getContext(), R.style.Dialog);
			mCatalogJumpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater dlgInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = dlgInflater.inflate(ID, null, false);
			mCatalogJumpDialog.setContentView(view);

			View okButton = view.findViewById(R.id.dialog_catalog_jump_ok);
			final EditText editText = (EditText) view
					.findViewById(R.id.dialog_catalog_jump_textedit);
			View cancelButton = view
					.findViewById(R.id.dialog_catalog_jump_cancel);

			okButton.setTag(editText);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText editText = (EditText) view.getTag();
					String strNum = editText.getEditableText().toString();
					boolean jumpOk = false;
					if (!TextUtils.isEmpty(strNum)) {
						try {
							int position = Integer.parseInt(strNum);
							mIsFirstPage = true;
							jumpOk = jumpToChapter(position - 1);
						} catch (Exception ex) {
							ex.printStackTrace();
							makeToast(R.string.catalog_out_of_range);
						}

						if (jumpOk) {
							mCatalogJumpDialog.dismiss();
						}
					}

				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mCatalogJumpDialog.dismiss();
				}
			});

			editText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(final View view, int keyCode,
						KeyEvent event) {
					// Enter runs the same jump as OK and is consumed; other keys return false so
					// normal editing continues.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						boolean jumpOk = false;
						EditText editText = (EditText) view;
						String strNum = editText.getEditableText().toString();
						try {
							int position = Integer.parseInt(strNum);
							mIsFirstPage = true;
							jumpOk = jumpToChapter(position -1);
						} catch (Exception ex) {
							ex.printStackTrace();
							makeToast(R.string.catalog_out_of_range);
						}

						if (jumpOk) {
							mCatalogJumpDialog.dismiss();
						}
					} else {
						return false;
					}
					return true;
				}
			});
		}

		if (2 == mCurMode) {
			mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_root)
					.setBackgroundResource(R.drawable.dialog_background_night);
			TextView okButton = (TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_ok);
			okButton.setBackgroundResource(R.drawable.button_status_night);
			okButton.setTextColor(getResources().getColor(R.color.button_text_dark));
			TextView cancelButton = (TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_cancel);
			cancelButton.setBackgroundResource(R.drawable.button_status_night);
			cancelButton.setTextColor(getResources().getColor(R.color.button_text_dark));
			mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_divider).setBackgroundResource(R.color.split_line_dark);
			((TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_message)).setTextColor(getResources().getColor(R.color.content_dialog_text_night));
			((TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_label)).setTextColor(getResources().getColor(R.color.content_dialog_text_night));
		} else {
			mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_root)
					.setBackgroundResource(R.drawable.dialog_background);
			TextView okButton = (TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_ok);
			okButton.setBackgroundResource(R.drawable.button_status);
			okButton.setTextColor(getResources().getColor(R.color.button_text));
			TextView cancelButton = (TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_cancel);
			cancelButton.setTextColor(getResources().getColor(R.color.button_text));
			cancelButton.setBackgroundResource(R.drawable.button_status);
			mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_divider).setBackgroundResource(R.color.split_line);
			((TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_message)).setTextColor(getResources().getColor(R.color.content_dialog_text));
			((TextView) mCatalogJumpDialog.findViewById(R.id.dialog_catalog_jump_label)).setTextColor(getResources().getColor(R.color.content_dialog_text));
		}

		int count = mCatalogAdapter.getCount();
		final TextView title = (TextView) mCatalogJumpDialog
				.findViewById(R.id.dialog_catalog_jump_message);
		title.setText(getResources().getString(
				R.string.catalog_jump_dialog_title_part1)
				+ count
				+ getResources().getString(
						R.string.catalog_jump_dialog_title_part2));

		mCatalogJumpDialog.show();

		// The input method is opened through a posted message, so it runs after show returns.
		postMessage(KShowInputMethodMessage, null);
	}

	private String getUrlHost(String strWholeUrl) {
		String strUrlHost = "";
		if (strWholeUrl == null) {
			return strUrlHost;
		}

		int start = 0;
		int idx = strWholeUrl.indexOf("://");
		if (idx < 0) {
			start = 0;
		} else {
			start = idx + 3;
		}

		int end = 0;
		idx = strWholeUrl.indexOf("/", start);
		if (idx < 0) {
			end = strWholeUrl.length();
		} else {
			end = idx;
		}

		strUrlHost = strWholeUrl.substring(start, end);

		start = 0;
		idx = strUrlHost.indexOf("www.");
		if (idx < 0) {
			start = 0;
		} else {
			start = idx + 4;
		}

		strUrlHost = strUrlHost.substring(start);

		if (strUrlHost.length() > 10) {
			final String separator = ".";
			int lastIdx = strUrlHost.lastIndexOf(separator);
			int firstIdx = strUrlHost.indexOf(separator);
			if (lastIdx != firstIdx) {
				firstIdx = strUrlHost.lastIndexOf(separator, lastIdx - 1);
				strUrlHost = strUrlHost.substring(firstIdx + 1);
			}
		}

		return strUrlHost;
	}

	/**
	 * Button results from dialogs made with makeDialog. KMobileNetJumpYes jumps to the stored
	 * mJumpPosition once, then resets it.
	 */
	@Override
	protected void onButtonClick(int nButtonId) {
		switch (nButtonId) {
		case KOpenSourceYes: {
			if (mCurChapter != null) {
				String url = mCurChapter.mSourceUrl;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				getContext().startActivity(intent);
			}
			break;
		}
		case KLogin: {
			Bundle transferBundle = new Bundle();
			transferBundle.putBoolean(Constants.KDissBackAnimation, true);
			doBackActions();
			postEvent(AppConfig.KLogin, transferBundle);
			break;
		}
		case KMobileNetJumpYes: {
			if (INVALID_VALUE != mJumpPosition) {
				jumpToChapter(mJumpPosition);
				mJumpPosition = INVALID_VALUE;
			}
			break;
		}
		case KLoadImageContentOK: {
			if (null != mCurChapter)
				loadImageContent(mCurChapter.mSourceUrl);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Source list entries. Entry 0 is always the current chapter's own url, followed by each
	 * alternative whose host, by getUrlHost, differs from it. DEFAULT_SOURCE_POS names that first
	 * slot.
	 */
	private class SourceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		List<Source> mList;

		final static int DEFAULT_SOURCE_POS = 0;

		public SourceAdapter() {
			mList = new ArrayList<Source>();
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			update();
		}

		public void update() {
			mList.clear();
			if (mCurChapter != null) {
				Source curSrc = new Source();
				curSrc.mId = "";
				curSrc.mName = "";
				curSrc.mUrl = mCurChapter.mSourceUrl;
				mList.add(curSrc);

				for (int i = 0; mCurChapter.mSourceList != null
						&& i < mCurChapter.mSourceList.size(); i++) {
					Source source = mCurChapter.mSourceList.get(i);
					Log.d(TAG, "DUMP SOURCE: " + source.mUrl);

					String defaultDomain = getUrlHost(mCurChapter.mSourceUrl);
					String itemDomain = getUrlHost(source.mUrl);
					if (!defaultDomain.equals(itemDomain))
						mList.add(source);
					else
						Log.d(TAG, "Duplicate source");
				}
			}
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated on every call. The row whose host matches mCurSource is
		 * highlighted.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.source_item, null);
			TextView itemName = (TextView) view
					.findViewById(R.id.source_name);
			if (null != mList) {
				String s = mList.get(position).mUrl;
				String defaultDomain = getUrlHost(s);
				String itemDomain = getUrlHost(mCurSource.mUrl);
				if (defaultDomain.equals(itemDomain)) {
					itemName.setBackgroundResource(R.drawable.content_source_item_bg_press);
					itemName.setTextColor(Color.WHITE);
				}
				itemName.setText(getContext().getResources().getString(
						R.string.source)
						+ defaultDomain);
			}

			return view;
		}
	}

	/**
	 * Catalog rows over the sparse chapter list; a slot without an id shows a loading label with
	 * its one-based number. SECTION_SIZE is 1, so there is one fast-scroll section per chapter and
	 * section and position are the same number.
	 */
	private class CatalogAdapter extends BaseAdapter implements FastScrollView.SectionIndexer {

		List<Chapter> mList;
		private LayoutInflater mInflater;

		String mSections[];

		private static final int SECTION_SIZE = 1;

		String numberStr;
		String unitStr;
		String loadingStr;

		/**
		 * Reloads the sparse list from the cache and builds one label per chapter from the number
		 * text, the one-based index and the unit text. A null list gives no sections.
		 */
		public void update() {
			ArrayList<String> sectionList = new ArrayList<String>();
			mList = mLocalCacheManager.getSparseChapterList(mCurNovel);
			if (null != mList) {
				for (int i = 0; i < mList.size() / SECTION_SIZE; i++) {
					int index = (i * SECTION_SIZE) + 1;
					sectionList.add(numberStr + index + unitStr);
				}
			}

			mSections = null;
			mSections = new String[sectionList.size()];
			sectionList.toArray(mSections);
			sectionList.clear();
		}

		public CatalogAdapter() {
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			numberStr = getContext().getResources().getString(R.string.number);
			unitStr = getContext().getResources().getString(R.string.novel_unit);
			loadingStr = getContext().getResources().getString(R.string.loading_catalog);

			update();
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? Integer.valueOf(0) : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every style, including bold for the current chapter, is reset on
		 * each call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.content_catalog_item, null);
			}

			TextView textView = (TextView) convertView
					.findViewById(R.id.catalog_chapter_name);

			TextView arrowView = (TextView) convertView
					.findViewById(R.id.catalog_chapter_arrow);
			
			if (2 == mCurMode) {
				convertView.setBackgroundResource(R.drawable.content_catalogitem_bg_night_sel);
				textView.setTextColor(getResources().getColor(R.color.content_catalogitem_color_night));
				arrowView.setBackgroundResource(R.drawable.content_catalog_arrow_night);
			} else {
				convertView.setBackgroundResource(R.drawable.content_catalogitem_bg_sel);
				textView.setTextColor(getResources().getColor(R.color.content_catalogitem_color));
				arrowView.setBackgroundResource(R.drawable.content_catalog_arrow);
			}
			textView.getPaint().setFakeBoldText(false);

			Chapter chapter = null;
			if (position < mList.size()) {
				chapter = mList.get(position);
			}
			if (chapter != null && chapter.mId != null && !chapter.mId.equals("")) {
				textView.setText(mList.get(position).mTitle);

				if (mCurChapter != null && chapter.mId.equals(mCurChapter.mId)) {
					textView.getPaint().setFakeBoldText(true);
				}
			} else {
				textView.setText(loadingStr + numberStr + (position + 1)
						+ unitStr);
			}

			return convertView;
		}

		@Override
		public int getPositionForSection(int section) {
			return section * SECTION_SIZE;
		}

		@Override
		public int getSectionForPosition(int position) {
			return position / SECTION_SIZE;
		}

		@Override
		public Object[] getSections() {
			return mSections;
		}

	}

	/**
	 * Prefetch engine running on the worker looper. After _KWorkerMsgStart, each
	 * _KWorkerMsgGetChapter advances to the next catalog entry (only if the previous fetch
	 * finished), fetches its text and appends it to the flipper; each finished fetch queues the
	 * next step. While mContentInterrupt is set, getChapters and appendContent do nothing.
	 * mCacheCount records how far prefetch got for the same novel and chapter objects, so a
	 * restart can report done without work.
	 */
	class WorkerHandler extends Handler {

		final static int _KWorkerMsgBase = 0;
		final static int _KWorkerMsgGetChapter = _KWorkerMsgBase + 1;
		final static int _KWorkerMsgGetCatalogForFastScroll = _KWorkerMsgBase + 2;
		final static int _KWorkerMsgGetSource = _KWorkerMsgBase + 3;
		final static int _KWorkerMsgAbort = _KWorkerMsgBase + 4;
		final static int _KWorkerMsgStart = _KWorkerMsgBase + 5;
		final static int _KWorkerMsgSyncBook = _KWorkerMsgBase + 6;
		final static int _KWorkerMsgRefresh = _KWorkerMsgBase + 7;

		int mJobCount = PREFETCH_DEFAULT;
		int mJobIndex = 0;
		Chapter mChapter = null;
		Chapter mLastChapter = null;
		Novel mNovel = null;
		boolean mContentDone = true;
		boolean mContentInterrupt = false;
		boolean mTryEmptyCatalog = true;

		int mCacheCount = 0;
		Chapter mCacheingChapter = null;
		Novel mCacheingNovel = null;

		String PREFETCH_ERROR_TAG = getString(R.string.prefetch_error_tag);
		String PREFETCH_ING_TAG = getString(R.string.prefetch_ing_tag);
		String PREFETCH_NONE_TAG = getString(R.string.prefetch_none_tag);
		String PREFETCH_DONE_TAG = getString(R.string.prefetch_done_tag);
		String PREFETCH_PAUSE_TAG = getString(R.string.prefetch_pause_tag);

		public WorkerHandler(Looper looper) {
			super(looper);
		}

		/**
		 * The pause flag is set from the UI thread as well as from this looper.
		 */
		public void pauseChapterTask() {
			mContentInterrupt = true;
		}

		public void resumeChapterTask() {
			mContentInterrupt = false;
		}

		private void getChapters() {
			if (!mContentInterrupt) {
				Message chapterMsg = obtainMessage(_KWorkerMsgGetChapter);
				sendMessage(chapterMsg);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// One step of the chain. With mJobCount 3, indexes 1, 2 and 3 each fetch a chapter;
			// the step after index 3 raises the index to 4, restores the last chapter and reports
			// done. A chapter already in the flipper's buffer is skipped. Cached text is appended
			// at once and the next step queued. Otherwise mContentDone stays false,
			// PrefetchObserver continues the chain, and a retried step does not advance.
			case _KWorkerMsgGetChapter: {
				if (mContentDone) {
					mJobIndex++;
					mLastChapter = mChapter;
					mChapter = getNextChapter(mChapter);
				}

				Log.d(TAG, "Dump job index: " + mJobIndex + " count: "
						+ mJobCount);
				if (mJobIndex > mJobCount) {
					mChapter = mLastChapter;
					updatePrefetchProgress(PREFETCH_DONE_TAG,
							PREFETCH_TYPE_DONE);
				} else if (mChapter != null && mChapter.mId != null
						&& mJobIndex <= mJobCount) {
					Log.d(TAG, "Prefetch progress: " + mJobIndex);

					if (mJobIndex <= mJobCount && mJobIndex >= mCacheCount) {
						mCacheCount = mJobIndex;
						updatePrefetchProgress(PREFETCH_ING_TAG,
								PREFETCH_TYPE_ING);
					}
					Log.d(TAG, "Prefetch chapter: " + mChapter.mTitle);
					if (mPageFlipper.isChapterInPageBuffer(mChapter.mId)) {
						Log.d(TAG, "chapter exists in buffer");
						mContentDone = true;
						getChapters();
					} else {

						ChapterContent content = null;
						if (!AppUtils.networkAvailable()) {
							content = mLocalCacheManager.getChapterContent(
									mNovel.mId, mChapter.mId, true, true, null);
						} else {
							PrefetchObserver observer = new PrefetchObserver();
							observer.mObserveNovel = mNovel;
							observer.mObserveChapter = new Chapter(mChapter);
							content = mLocalCacheManager.getChapterContent(
									mNovel.mId, mChapter.mId, true, true,
									observer);
						}
						if (content != null
								&& !TextUtils.isEmpty(content.mContent)) {
							getChapters();
							checkPrefetchDone();
							appendContent(content.mContent, mNovel, mChapter);
						} else {
							mContentDone = false;
							if (!AppUtils.networkAvailable()) {
								updatePrefetchProgress(PREFETCH_ERROR_TAG,
										PREFETCH_TYPE_ERROR);
							}
						}
					}
				} else if ((mChapter == null || mChapter.mId == null)
						&& mJobIndex <= mJobCount) {
					Log.d(TAG,
							"catalog not complete when get content, need to prefetch catalog first");
					if (!mTryEmptyCatalog) {
						Log.d(TAG, "catalog still empty, stop trying");
						updatePrefetchProgress(PREFETCH_ERROR_TAG,
								PREFETCH_TYPE_ERROR);
						return;
					}
					mContentDone = false;
					pauseChapterTask();
					CacheManager.CacheObserver cacheObserver = new CacheManager.CacheObserver() {

						public void onNewStatus(int nStatus, int nErrCode,
								Object nObject, boolean bChapterList) {

							mTryEmptyCatalog = false;
							if (bChapterList) {
								if (3 == nStatus || 0 == nStatus) {
									resumeChapterTask();
									updatePrefetchProgress(PREFETCH_ERROR_TAG,
											PREFETCH_TYPE_ERROR);

									Log.d(TAG,
											"get catalog error, resume content task ");
								} else if (2 == nStatus) {
									// Once the catalog arrives, the next chapter is looked up
									// again from mLastChapter and the chain resumes.
									mChapter = getNextChapter(mLastChapter);
									resumeChapterTask();
									getChapters();
									Log.d(TAG,
											"get catalog response, resume content task ");
								} else if (1 == nStatus) {
									pauseChapterTask();
									Log.d(TAG,
											"send catalog request, interrupt content task ");
								} else if (4 == nStatus) {
									makeToast(R.string.no_sdcard_free_space_message);
								}
							}
						}
					};
					if (null != mCurChapter) {
						int start = Chapter.getChapterIndex(mCurChapter.mId)
								+ (mJobIndex - 1);
						int end = start + mJobCount;
						mLocalCacheManager.cancel();
						mLocalCacheManager.requestList(mNovel.mId, start, end,
								cacheObserver);
					}
				}

				break;
			}
			// Checks the catalog rows in view. If any slot lacks an id and the network is up, the
			// window from first visible minus CATALOG_FEED_SIZE to last visible plus
			// CATALOG_FEED_SIZE is requested, clamped to the list; rows 20..30 of 100 give 10..40.
			case _KWorkerMsgGetCatalogForFastScroll: {
				if (null != mCatalogList && null != mNovel
						&& null != mNovel.mId) {
					int firstV = mCatalogList.getFirstVisiblePosition();
					int lastV = mCatalogList.getLastVisiblePosition();
					int count = mCatalogList.getCount();
					CatalogAdapter adapter = (CatalogAdapter) mCatalogList
							.getAdapter();
					adapter.update();
					List<Chapter> chapterList = adapter.mList;
					boolean request = false;
					for (int i = firstV; i <= lastV; i++) {
						Chapter chapterItem = chapterList.get(i);
						if (chapterItem == null || chapterItem.mId == null) {
							request = true;
							break;
						}
					}
					if (request) {
						if (!AppUtils.networkAvailable()) {
							makeToast(R.string.no_avail_network);
							break;
						}
						int start = firstV - CATALOG_FEED_SIZE >= 0 ? firstV
								- CATALOG_FEED_SIZE : 0;
						int end = lastV + CATALOG_FEED_SIZE < count ? lastV
								+ CATALOG_FEED_SIZE : count - 1;
						Log.d(TAG, "get catalog start: " + start + " end: "
								+ end);
						mLocalCacheManager.cancel();
						mLocalCacheManager.requestList(mNovel.mId, start, end,
								new PrefetchObserver());
					}
				}
				break;
			}
			case _KWorkerMsgGetSource: {

				break;
			}
			// Drops queued chain, catalog and source steps from this looper's queue.
			case _KWorkerMsgAbort: {
				removeMessages(_KWorkerMsgGetChapter);
				removeMessages(_KWorkerMsgGetCatalogForFastScroll);
				removeMessages(_KWorkerMsgGetSource);
				break;
			}
			// Copies the current novel and chapter so the chain is not affected by later changes
			// to the shared fields. mCacheCount resets only when the novel or chapter object
			// differs from the last start, compared by identity. A count of 0 reports nothing to
			// do, a count already reached reports done, and otherwise the chain starts.
			case _KWorkerMsgStart: {
				if (mCacheingNovel != mCurNovel || mCacheingChapter != mCurChapter) {
					mCacheCount = 0;
					mCacheingNovel = mCurNovel;
					mCacheingChapter = mCurChapter;
				}

				mJobCount = mPrefetchCount;
				mNovel = new Novel(mCurNovel);
				mChapter = new Chapter(mCurChapter);
				mJobIndex = 0;
				mContentDone = true;
				mContentInterrupt = false;
				mTryEmptyCatalog = true;

				if (mJobCount == 0) {
					updatePrefetchProgress(PREFETCH_NONE_TAG,
							PREFETCH_TYPE_DONE);
				} else if (mJobCount <= mCacheCount) {
					updatePrefetchProgress(PREFETCH_DONE_TAG, PREFETCH_TYPE_DONE);
				} else {
					updatePrefetchProgress(PREFETCH_ING_TAG, PREFETCH_TYPE_ING);
					getChapters();
				}

				break;
			}
			// Forgets the recorded progress so the next start fetches again; the source-switch
			// paths call this through refreshPrefetch.
			case _KWorkerMsgRefresh: {
				mCacheCount = 0;
				break;
			}
			default:
				break;
			}
		}

		/**
		 * Reports done once mCacheCount has reached mJobCount, and returns whether it did.
		 */
		private boolean checkPrefetchDone() {
			boolean ret = true;
			if (mJobCount <= mCacheCount) {
				Log.d(TAG, "Prefetch job done..");
				updatePrefetchProgress(PREFETCH_DONE_TAG, PREFETCH_TYPE_DONE);
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * Returns the recorded progress only for the same novel and chapter objects that prefetch
		 * last started from; otherwise returns 1.
		 */
		public int getCacheCount() {
			int count = 1;
			if (mCacheingNovel == mCurNovel
					&& mCacheingChapter == mCurChapter) {
				count = mCacheCount;
			}
			return count;
		}

		/**
		 * The progress shown never exceeds the total: mJobCount 20 with mCacheCount 25 shows
		 * 20/20. For errors the name shown is the last chapter reached; otherwise it is the
		 * chapter being worked on.
		 */
		private void updatePrefetchProgress(String tag, int type) {

			Log.d(TAG, "CacheCount: " + mCacheCount);
			int total = mJobCount;
			int progress;
			if (mJobCount <= mCacheCount) {
				progress = mJobCount;
			} else {
				progress = mCacheCount;
			}
			PrefetchIndicator indicator = new PrefetchIndicator();
			indicator.mProgress = progress;
			indicator.mTotal = total;
			indicator.mStrTag = tag;
			indicator.mTagType = type;
			if (type == PREFETCH_TYPE_ERROR && mLastChapter != null
					&& mLastChapter.mTitle != null) {
				indicator.mChapterName = mLastChapter.mTitle;
			} else if (mChapter != null && mChapter.mTitle != null) {
				indicator.mChapterName = mChapter.mTitle;
			} else {
				indicator.mChapterName = "";
			}
			postMessage(KPrefetchProgressMessage, indicator);
		}

		/**
		 * Builds the flipper content object on this thread through the flipper helper and posts it
		 * for the UI to append. Nothing is posted while the chain is paused or when the novel or
		 * chapter is null.
		 */
		private void appendContent(String strContent, Novel novel,
				Chapter chapter) {
			if (!mContentInterrupt) {

				final boolean quickFlip = true;
				NovelChapterHolder holder = new NovelChapterHolder();
				if (quickFlip) {
					holder.mHoldNovel = novel;
					holder.mHoldChapter = chapter;

					if (chapter == null || novel == null) {
						Log.d(TAG, "Please check: null pointer!!");
					} else {
						final PageFlipper.Helper helper = mPageFlipper
								.getHelper();
						holder.mObj = helper.generateContentObject(strContent,
								mChapter.mTitle, mChapter.mId);
						postMessage(KAppendContentObjectMessage, holder);
					}
				} else {
					holder.mHoldNovel = novel;
					holder.mHoldChapter = chapter;
					holder.mContent = strContent;
					postMessage(KAppendContentStrMessage, holder);
				}
			}
		}

		/**
		 * Callbacks for prefetch content and catalog requests. List results resume the chain and
		 * refresh the catalog view. Content results mark the step finished, append the text and
		 * queue the next step; on failure they record an error and show a toast only for a manual
		 * start. mObserveChapter holds the copy of the chapter being fetched.
		 */
		class PrefetchObserver implements CacheManager.CacheObserver {
			Chapter mObserveChapter;
			Novel mObserveNovel;

			public void onNewStatus(int nStatus, int nErrCode, Object nObject,
					boolean bChapterList) {
				if (bChapterList) {
					if (3 == nStatus || 0 == nStatus) {
						resumeChapterTask();
						postMessage(KCatalogProgressHideMessage, null);
						postMessage(KCatalogProgressErrorMessage, null);
						Log.d(TAG, "get catalog error, resume content task ");
					} else if (2 == nStatus) {
						resumeChapterTask();
						postMessage(KCatalogProgressHideMessage, null);
						postMessage(KUpdateCatalogMessage, null);
						Log.d(TAG, "get catalog response, resume content task ");

						int firstV = mCatalogList.getFirstVisiblePosition();
						int lastV = mCatalogList.getLastVisiblePosition();
						CatalogAdapter adapter = (CatalogAdapter) mCatalogList
								.getAdapter();
						adapter.update();
						List<Chapter> chapterList = adapter.mList;
						for (int i = firstV; i <= lastV; i++) {
							Chapter chapterItem = chapterList.get(i);
							if (chapterItem == null || chapterItem.mId == null) {
								Log.d(TAG,
										"catalog response: empty catalog item!!! ");
							}
						}

					} else if (1 == nStatus) {
						postMessage(KCatalogProgressShowMessage, null);
						pauseChapterTask();
						Log.d(TAG, "send catalog request, interrupt content task ");
					} else if (4 == nStatus) {
						makeToast(R.string.no_sdcard_free_space_message);
					} else if (6 == nStatus) {
						makeToast(R.string.no_sdcard_message);
					}

					postMessage(KUpdateCatalogMessage, null);

				} else {
					if (3 == nStatus || 0 == nStatus) {
						mContentDone = false;
						if (mIsManualPrefetch) {
							postMessage(KPrefetchContentErrorMessage, null);
							mIsManualPrefetch = false;
						}
						updatePrefetchProgress(PREFETCH_ERROR_TAG,
								PREFETCH_TYPE_ERROR);

					} else if (2 == nStatus) {
						ChapterContent content = (ChapterContent) nObject;
						Log.d(TAG, "Prefetch: " + mJobIndex);
						mContentDone = true;
						checkPrefetchDone();
						appendContent(content != null ? content.mContent : "",
								mObserveNovel, mObserveChapter);
						getChapters();

					} else if (1 == nStatus) {
						mContentDone = false;
					} else if (4 == nStatus) {
						makeToast(R.string.no_sdcard_free_space_message);
					}
				}
			}
		}

	}

	/**
	 * Pauses the chain at once through the flag, then queues an abort that removes steps not yet
	 * handled.
	 */
	private void abortPrefetch() {
		stopPrefetch();
		Message msg = mWorkerHandler
				.obtainMessage(WorkerHandler._KWorkerMsgAbort);
		mWorkerHandler.sendMessage(msg);
	}

	private int mPrefetchCount = PREFETCH_DEFAULT;
	private boolean mIsManualPrefetch = false;
	/**
	 * Starts prefetch from the current chapter for the preferred count, or PREFETCH_DEFAULT for a
	 * one-time run, capped by the chapters remaining. With 100 chapters and a current index of 95,
	 * chapterLeft is 4, so at most 4 are fetched. The pause flag is cleared before the start
	 * message is queued.
	 */
	private void startPrefetch(boolean manualStart, boolean bOneTime) {

		if (null != mCurNovel && null != mCurChapter) {

			mPrefetchCount = bOneTime ? PREFETCH_DEFAULT : mPreference
					.getPrefetchCount();
			int chapterLeft = mCurNovel.mTotalChapterCount
					- Chapter.getChapterIndex(mCurChapter.mId) - 1;
			mPrefetchCount = chapterLeft >= mPrefetchCount ? mPrefetchCount
					: chapterLeft;
			mPrefetchIndicator.setMax(mPrefetchCount);

			mIsManualPrefetch = manualStart;
			mWorkerHandler.resumeChapterTask();
			Message msg = mWorkerHandler
					.obtainMessage(WorkerHandler._KWorkerMsgStart);
			mWorkerHandler.sendMessage(msg);
		}
	}

	/**
	 * Only sets the pause flag; queued steps stay in the queue until abortPrefetch removes them.
	 */
	private void stopPrefetch() {
		mWorkerHandler.pauseChapterTask();
	}

	/**
	 * Pauses the chain and queues a reset of the recorded progress.
	 */
	private void refreshPrefetch() {
		stopPrefetch();
		Message msg = mWorkerHandler.obtainMessage(WorkerHandler._KWorkerMsgRefresh);
		mWorkerHandler.sendMessage(msg);
	}

	/**
	 * Pauses the chain and queues a check of the catalog rows in view; closing the catalog
	 * restarts prefetch.
	 */
	private void downloadCatalogData() {
		mWorkerHandler.pauseChapterTask();
		Message msg = mWorkerHandler
				.obtainMessage(WorkerHandler._KWorkerMsgGetCatalogForFastScroll);
		mWorkerHandler.sendMessage(msg);
	}

	/**
	 * Carries a prefetched chapter from the worker to the UI: the novel and chapter it belongs to,
	 * plus either raw text or a flipper content object.
	 */
	class NovelChapterHolder {
		Novel mHoldNovel;
		Chapter mHoldChapter;
		String mContent;
		Object mObj;
	}

	/**
	 * Snapshot of prefetch progress posted to handleMessage for display.
	 */
	class PrefetchIndicator {
		String mStrTag;
		int mProgress;
		int mTotal;
		int mTagType = PREFETCH_TYPE_ING;
		String mChapterName;
	}

	@SuppressWarnings({ "static-access", "unused" })
	private void addBookmark2Serv() {
		if (mCurNovel != null && mCurChapter != null
				&& mCurNovel.mStatus != 1) {
			NetTask aTask = AppUtils.obtainTask(Constants.HOST_SUBSCRIBE_ADD,
					80, Constants.TASK_TYPE_SUBSCRIBE_ADD, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET,
					this);
			if (aTask != null) {
				aTask.addParam(Constants.KNovelMD, mCurNovel.mId);
				aTask.addParam(Constants.KChapterCMD, mCurChapter.mId);
				aTask.addParam(Constants.KUrl,
						mCurChapter.mSourceUrl);
				aTask.addParam(Constants.KNovelGroupID, mCurNovel.mGroupId);
				String aName = HttpUtils.encodeUrl(mCurNovel.mName);
				aTask.addParam(Constants.KNovelName, aName);
				AppUtils.addTask(aTask);
				mLastNovel = mCurNovel;
			}
		}
	}

	/**
	 * Handles network results. A successful subscribe marks the novel subscribed and stores it. A
	 * catalog result is parsed as XML; if the total chapter count is positive and differs, the
	 * novel's cached chapters are replaced by the response entries. A chapter matching the current
	 * one is then picked. The outcome posts KCatalogUpdateMessage, or KCatalogRefreshErrorMessage
	 * for empty data, parse errors or failures.
	 */
	public void handleResult(byte[] aData, int aType, int aErrCode) {
		if (Constants.TASK_TYPE_SUBSCRIBE_ADD == aType) {
			if (aErrCode == NetConfig.ERROR_CODE_NONE) {
				mLastNovel.mSubscribed = true;
				mLocalCacheManager.updateNovel(mCurNovel);
			}
		} else if (Constants.TASK_TYPE_CATALOG == aType) {
			if (aErrCode == NetConfig.ERROR_CODE_NONE) {
				String strCatalogInfo = HttpUtils.byteArray2String(aData,
						"utf-8");

				if (TextUtils.isEmpty(strCatalogInfo)) {
					/* empty catalog information */
					postMessage(KCatalogRefreshErrorMessage, null);
					return;
				}

				String matchedCmd = null;
				try {
					InputSource inputSouce = new InputSource(new StringReader(strCatalogInfo));
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Server data must not pull in external entities: entities stay unexpanded, and a
					// DTD is refused where the parser knows the feature
					factory.setExpandEntityReferences(false);
					try {
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ignored) {
					}
					DocumentBuilder parser;
					parser = factory.newDocumentBuilder();
					Document document = parser.parse(inputSouce);
					
					// strRet first takes the return-code text and is then overwritten by the total
					// count when present. Text that is not a number makes Integer.valueOf throw,
					// which is handled below as a refresh error.
					String strRet = "";
					NodeList aNodeItems = document
							.getElementsByTagName(Constants.KReturnCode);
					int nLength = 0;
					if (null != aNodeItems) {
						nLength = aNodeItems.getLength();

						if (nLength > 0) {
							Node pNode = aNodeItems.item(0);
							if (pNode.hasChildNodes()) {
								strRet = aNodeItems.item(0).getFirstChild()
										.getNodeValue();
							}
						}
					}

					aNodeItems = document.getElementsByTagName(Constants.KTotalNum);
					if (null != aNodeItems) {
						nLength = aNodeItems.getLength();

						if (nLength > 0) {
							Node pNode = aNodeItems.item(0);
							if (pNode.hasChildNodes()) {
								strRet = aNodeItems.item(0).getFirstChild().getNodeValue();
							}
						}
					}
					int nTotalNum = Integer.valueOf(strRet);

					int nIdx;
					if (mCurNovel != null && mCurChapter != null
							&& mLocalCacheManager != null) {

						// Local copies keep the same objects for the whole loop, even if the
						// shared fields change meanwhile.
						final Novel novel = mCurNovel;
						final Chapter chapter = mCurChapter;
						final CacheManager cacheManager = mLocalCacheManager;

						if (nTotalNum > 0
								&& nTotalNum != novel.mTotalChapterCount) {
							novel.mTotalChapterCount = nTotalNum;
							cacheManager.updateNovel(novel);
							cacheManager.clearAllChapters(novel.mId);
							aNodeItems = document
									.getElementsByTagName(Constants.KChapter);
							nLength = aNodeItems.getLength();

							Node pNode = null;
							List<Chapter> pList = new ArrayList<Chapter>(20);
							for (nIdx = 0; nIdx < nLength; nIdx++) {
								pNode = aNodeItems.item(nIdx);
								if (Node.ELEMENT_NODE == pNode
												.getNodeType()) {
									Chapter c = CacheManager
											.chapterFromNode((Element) pNode);
									// A chapter matches on equal id, title or source url. Every
									// match overwrites matchedCmd, so the last match in document
									// order wins.
									if (TextUtils.equals(chapter.mId, c.mId)
											|| TextUtils.equals(chapter.mTitle,
													c.mTitle)
											|| TextUtils.equals(
													chapter.mSourceUrl,
													c.mSourceUrl)) {
										matchedCmd = c.mId;
									}
									pList.add(c);
								}
							}

							if (!pList.isEmpty()) {
								cacheManager.addChapters(novel.mId, pList);
							}
						}
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					postMessage(KCatalogRefreshErrorMessage, null);
					return;
				} catch (SAXException e) {
					e.printStackTrace();
					postMessage(KCatalogRefreshErrorMessage, null);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					postMessage(KCatalogRefreshErrorMessage, null);
					return;
				} catch (NumberFormatException e) {
					e.printStackTrace();
					postMessage(KCatalogRefreshErrorMessage, null);
					return;
				}
				
				postMessage(KCatalogUpdateMessage, matchedCmd);
			} else {
				postMessage(KCatalogRefreshErrorMessage, null);
			}
		}
	}

	public void notifyData(byte[] aData, int aLen, int aType) {

	}

	/**
	 * Requests twenty catalog entries around cmd: index 30 asks for begin 20 and end 39. Any
	 * earlier catalog task is cancelled, prefetch is stopped and progress is shown until
	 * handleResult answers.
	 */
	public void requestFreshChapterCount(String md, String cmd) {
		if (!TextUtils.isEmpty(md) && !TextUtils.isEmpty(cmd)) {
			NetTask aTask = AppUtils.obtainTask(Constants.HOST_CATALOG,
					Constants.HTTP_PORT, Constants.TASK_TYPE_CATALOG, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
			if (null != aTask) {
				int index = Chapter.getChapterIndex(cmd);
				aTask.addParam(Constants.KNovelMD, md);
				aTask.addParam(Constants.KBegin, String.valueOf(index - 10));
				aTask.addParam(Constants.KEnd, String.valueOf(index + 9));
				AppUtils.doCancel(Constants.TASK_TYPE_CATALOG);
				AppUtils.addTask(aTask);		
				
				abortPrefetch();
				mLocalCacheManager.cancel();
				
				showProgress(0);
			}
		}
	}

	private int mJumpPosition = INVALID_VALUE;

	/**
	 * Handles prefetch prompt results. On mobile data with "don't ask again" ticked, buffering
	 * becomes always-on and a normal start follows; otherwise a one-time run of PREFETCH_DEFAULT
	 * chapters starts and the prefetch panel opens. The settings prompt can turn off its own hint.
	 * The menu bar is shown after every dialog click.
	 */
	@Override
	public void onDialogClick(int nButtonId) {
		if (KMobileNetPrefetchYes == nButtonId) {
			if (mAutoBufferDlg.IgnoreHint()) {
				mPreference.setBufferType(Preference.TBufferType.EAlwaysOn);
				mPreference.savePreference();
				startPrefetch(false, false);
			} else {
				startPrefetch(false, true);
				toggleMenuVisibility(mPrefetchPanel);
			}
		} else if (KGoSetPrefetchYes == nButtonId) {
			if (mAutoBufferDlg.IgnoreHint()) {
				mPreference.setOpenBufferHintFlag(false);
			}
			Bundle aBundle = new Bundle();
			aBundle.putBoolean(Constants.KDissBackAnimation, true);
			postEvent(AppConfig.KSetting, aBundle);
		} else if (KGoSetPrefetchNo == nButtonId) {
			if (mAutoBufferDlg.IgnoreHint()) {
				mPreference.setOpenBufferHintFlag(false);
			}
		}

		super.onDialogClick(nButtonId);
		showMenuPanel();
	}

	/**
	 * One dialog is reused; aType sets its texts and the button ids that onDialogClick receives.
	 */
	private void showAutoBufferDialog(int aType) {
		if (null == mAutoBufferDlg) {
			mAutoBufferDlg = new AppCheckDialog(getContext(), this);
		}

		if (aType == KOpenAutoBuffer) {
			mAutoBufferDlg.setProperty(R.string.open_autobuffer,
					R.string.autobuffer_gosetting_confirm, R.string.yes,
					R.string.no, R.string.nomore_hint);
			mAutoBufferDlg.setButtonId(KGoSetPrefetchYes, KGoSetPrefetchNo);
		} else if (aType == KMobileNetStartAutoBuffer) {
			mAutoBufferDlg.setProperty(R.string.trig_autobuffer,
					R.string.prefetch_2g3g_confirm, R.string.yes, R.string.no,
					R.string.alwasy_autobuffer);
			mAutoBufferDlg.setButtonId(KMobileNetPrefetchYes,
					KMobileNetPrefetchNo);
		}
		mAutoBufferDlg.show();
	}

	private TimeBatteryReceiver mTimeBatReceiver = null;

	/**
	 * Clock broadcasts refresh the flipper's time, and battery broadcasts its percentage: level 45
	 * of scale 100 gives 45, and level 180 of scale 200 gives 90.
	 */
	private class TimeBatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_TIME_TICK)
					|| action.equals(Intent.ACTION_TIME_CHANGED)) {
				Log.d(TAG, "time change");
				mPageFlipper.setTimeUpdate();
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int current = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);
				int total = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
				int percent = current * 100 / total;
				mPageFlipper.setBatteryInfo(percent);

			}
		}
	}

}
