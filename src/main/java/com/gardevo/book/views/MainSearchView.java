/*
 * Runs a two-screen novel search page inside a ViewFlipper: a hot-word grid with one input box,
 * and a paged result list with a second input box. Typing requests suggestions from the network,
 * and the dropdown list merges them with the shared search history. Submitting starts a paged
 * search. handleResult parses each network response, stores its data in fields and posts a message
 * to mHandler; handleMessage then applies that data to the views. Hot words are cached in a
 * "#"-joined file in the app files directory, which is rewritten from the network. mState records
 * which screen is showing and so which of the duplicated widgets, progress bar or dropdown, each
 * handler touches.
 */
package com.gardevo.book.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gardevo.book.R;
import com.gardevo.book.cache.HistoryList;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.Constants;
import com.gardevo.book.features.MainPage;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.book.views.adapter.NovelAdapter;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.FileUtil;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One listener handles item clicks for the hot-word grid and for both suggestion lists, and key
 * events on the result list are used to load further pages.
 */
public class MainSearchView extends MainPartView implements AdapterView.OnItemClickListener,
												View.OnKeyListener {
	
	/**
	 * Both values are sent as parameters on every suggestion request, and SMART_WORD_NUM also
	 * sizes the initial list capacities.
	 */
	public static final String SMART_TYPE = "novel";
	public static final int SMART_WORD_NUM = 5;
	
	/**
	 * Passed to HistoryList.setMaxItems when the view is inflated.
	 */
	public static final int HISTORY_ITEM_NUM = 5;
	
	/**
	 * requestHotWords skips a non-forced fetch once this many words are loaded.
	 */
	private static final int MAX_HOTWORDS = 10;
	
	/**
	 * The writer in handleResult joins words with this separator and both readers split on it;
	 * String.split treats it as a regex, where "#" has no special meaning.
	 */
	private static final String SPLIT_STR = "#";
	
	/** 文件名 */
	private static final String HOTWORDS_FILE_NAME = "/hotwords.txt";
	
	/** 热搜标签状态 */
	public static final int HOTWORDS_STATE = 0;
	/** 结果标签状态 */
	public static final int RESULT_STATE = 1;
	
	/**
	 * Backs SearchWordAdapter; the adapter reads this list directly at draw time.
	 */
	private List<String> mHotWords;
	private GridView mGridView;
	private ViewFlipper mViewFlipper;


	
	private ImageView mSearchView;
	private EditText mSearchEdit;
	
	private ImageView mResultView;
	private EditText mResultEdit;
	
	private NovelAdapter mNovelAdapter;
	private SearchWordAdapter mAdapter;
	private TextView mBackView;
	
	
	/**
	 * Latest suggestion texts; handleResult replaces the whole reference with parseSmartword's
	 * result, which can be null, so readers check for null.
	 */
	private List<String> mSmartwords;
	private SmartboxAdapter mSmartAdapter; 
	/**
	 * Dropdown on the hot-word screen; mSboxResultStateListV is its twin on the result screen, and
	 * both share mSmartAdapter.
	 */
	public ListView mSmartboxListView;
	public ListView mSboxResultStateListV;
	
	/** 历史记录类 */
	private HistoryList mHistoryList;
	/** 当前状态 */
	public int mState; 
	
	private ImageView mClearSearchInput;
	private ImageView mClearResultInput; 
	
	private TextView mNoResultTipV;
	private TextView mTipView;
	private ListView mResultListView;
	
	private List<Novel> mSearchNovels;
	private View mLoadingLayout;
	/**
	 * True while the loading footer is not attached to the result list; it starts true because the
	 * footer is not added at inflate time.
	 */
	private boolean mHadRemoved;
	/**
	 * First visible row saved before a D-pad-triggered page load, restored by refreshNovelList.
	 */
	private int nSelectionIndex;
	
	/**
	 * Keyword of the running search; reused when loading later pages and recorded in history.
	 */
	private String mSearchText;
	/**
	 * Trimmed current input text; used to filter history entries and to highlight the matching
	 * part of dropdown rows.
	 */
	private String mSmartReqStr;

	
	private ProgressBar mProgressBar;
	private ProgressBar mProgressResultBar;
	
	/**
	 * Counts the pages received, and so also gives the page number of the next request, with the
	 * first request at page 0. Example: after a first response that has books, this is 1; if
	 * totalPage is 3, pages 1 and 2 are still requested, and loading stops once the count reaches
	 * 3.
	 */
	private int mCurrentPageNum;
	private int mTotalPageNum;
	private int mTotalNum;
	/** 防重复请求 */
	private boolean mRequesting;
	/**
	 * Same path as the one initialize creates, so it exists before the first read or write.
	 */
	private File mHotwordsFile;
	
	/**
	 * When false, the next text change skips one suggestion request and resets this to true; it is
	 * set false before the result box's text is filled in programmatically.
	 */
	private boolean mIsReqSmartWord;
	/**
	 * Marks that a page load came from the D-pad, so refreshNovelList restores nSelectionIndex.
	 */
	private boolean mFromTrackball;
	/**
	 * Last scroll state of the result list; image-load refreshes redraw the list only when this is
	 * idle.
	 */
	private int mScrollState;
	
	public MainSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Finds the children of both screens, wires their listeners, loads cached hot words, asks
		// the network for fresh ones, and starts in the hot-word state with paging at zero.
		super.onFinishInflate();
		
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		
		mGridView = (GridView) findViewById(R.id.search_gv);
		mGridView.setOnItemClickListener(this);
		//点击非热词区域的处理
		mGridView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch-down on the grid hides the hot-screen dropdown; returning false lets the
				// grid still handle its item click.
				if(event.getAction()==MotionEvent.ACTION_DOWN)
					if(mSmartboxListView.getVisibility()==View.VISIBLE)
						mSmartboxListView.setVisibility(View.GONE);
				return false;
			}
		});
		
		mSearchView = (ImageView) findViewById(R.id.search_image);
		mSearchEdit = (EditText) findViewById(R.id.search_input);
		initSearchView(mSearchView, mSearchEdit);
		
		mResultView = (ImageView) findViewById(R.id.result_image);
		mResultEdit = (EditText) findViewById(R.id.result_input);
		initSearchView(mResultView, mResultEdit);
		
		mClearSearchInput = (ImageView) findViewById(R.id.clear_search_input);
		mClearResultInput = (ImageView) findViewById(R.id.clear_result_input);
		
		mProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		mProgressResultBar=(ProgressBar) findViewById(R.id.result_search_progressbar);
		
		// Each editor is paired with its own clear icon on the same screen.
		initEditView(mSearchEdit, mClearSearchInput);
		initEditView(mResultEdit, mClearResultInput);
		initClearView(mClearSearchInput, mSearchEdit);
		initClearView(mClearResultInput, mResultEdit);
		
		mSmartReqStr = "";
		// Starts true so the first typed character already requests suggestions.
		mIsReqSmartWord = true;
		
		mSmartboxListView = (ListView) findViewById(R.id.smartbox_listview);
		mSboxResultStateListV = (ListView) findViewById(R.id.result_smartbox_listview);
		// Empty at this point, so setDatas adds no rows; the adapter is filled later through
		// updateSmartBoxHint.
		mSmartwords = new ArrayList<String>(SMART_WORD_NUM);
		mSmartAdapter = new SmartboxAdapter();
		mSmartAdapter.setDatas(mSmartwords);
		mSmartboxListView.setAdapter(mSmartAdapter);
		// Both dropdowns share one adapter, so a rebuild shows in whichever of them is visible.
		mSboxResultStateListV.setAdapter(mSmartAdapter);
		
		mSmartboxListView.setOnItemClickListener(this);
		mSmartboxListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the dropdown hides the keyboard; returning false keeps scrolling and
				// item clicks working.
				hideSoftKeyBoard(v);
				return false;
			}
		});
		mSboxResultStateListV.setOnItemClickListener(this);
		mSboxResultStateListV.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyBoard(v);
				return false;
			}
		});
		
		
		// Shared history instance, capped at HISTORY_ITEM_NUM entries.
		mHistoryList = HistoryList.getInstance();
		  mHistoryList.setMaxItems(HISTORY_ITEM_NUM);
		
		mNoResultTipV = (TextView) findViewById(R.id.no_result_tip);
		mTipView = (TextView) findViewById(R.id.result_tip);
		mResultListView = (ListView) findViewById(R.id.result_list);
		
		mSearchNovels = new ArrayList<Novel>();
		mNovelAdapter = new NovelAdapter(getContext());
		mNovelAdapter.setGuarder(this);
		// Taps on result rows go to NovelAdapter, not to this class's onItemClick.
		mResultListView.setOnItemClickListener(mNovelAdapter);
		
		// Inflated once and reused; it is attached only while more pages remain.
		mLoadingLayout = MainSearchView.inflate(getContext(), R.layout.loadinglayout, null);
		
		mHadRemoved = true;
		mResultListView.setAdapter(mNovelAdapter);
		
		mResultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
				switch(scrollState){
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// With the footer attached, getCount includes it, so the test matches when the
					// footer row is visible at the end of the list.
					if(view.getLastVisiblePosition()==view.getCount()-1){
						if(!mRequesting){
							if(mCurrentPageNum < mTotalPageNum) {
								// Passes mCurrentPageNum as the page number, which is the next
								// page because the counter already counts the received pages.
								requestNovel(mSearchText, mCurrentPageNum, false);
								
							} else {
								mResultListView.removeFooterView(mLoadingLayout);
								mHadRemoved = true;
							}
						}
					}
					break;
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		mResultListView.setOnKeyListener(this);
		//点击结果区域的处理
		mResultListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(mSboxResultStateListV.getVisibility()==View.VISIBLE)
					mSboxResultStateListV.setVisibility(View.GONE);
				}
				return false;
			}
		});
		
		mHotWords = new ArrayList<String>(MAX_HOTWORDS);
		final Context aContext = getContext();
		// Creates the hot-words file if it is missing, so the read below and later writes find it.
		initialize(aContext);
		mHotwordsFile = new File(aContext.getFilesDir().getAbsolutePath() + HOTWORDS_FILE_NAME);
		try{
			String words = FileUtil.readFileContent(mHotwordsFile);
			if(words != null && words.length() > 0){
				
				// Cached content such as "a#b#c" becomes three grid words, shown before the
				// network answers; an empty file adds nothing.
				final String[] aHotwords = words.split(SPLIT_STR);
				if(aHotwords != null){
					for(String aWord : aHotwords)
						mHotWords.add(aWord);
				}
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		
		// Forced, so fresh hot words are requested at startup even if the cache is full.
		requestHotWords(true);
		
		mAdapter = new SearchWordAdapter();
		mGridView.setAdapter(mAdapter);
		
		mState = HOTWORDS_STATE;
		mCurrentPageNum = 0;
		mTotalPageNum = 0;
		mTotalNum = 0;
	}
	
	/** 初始化EditView */
	private void initEditView(final EditText aView, final ImageView aClear) {
		// Fires on Done or IME_NULL. When a key event is present, only its ACTION_DOWN counts, so
		// an Enter press searches once rather than on both down and up. Returning true consumes
		// the action.
		aView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean b = false;
				if(((event == null) ||  (event.getAction() == KeyEvent.ACTION_DOWN)) && 
						(actionId == EditorInfo.IME_ACTION_DONE || EditorInfo.IME_NULL == actionId)) {
					hideSoftKeyBoard(aView);
					doSearch(aView);
					b = true;
				}
				return b;
			}
		});
		
		aView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole editor text rather than the changed part, and trims it, so input
				// of only spaces takes the empty branch.
				final String strText = aView.getText().toString().trim();
				mSmartReqStr = strText;
				if(strText.length() > 0) {
					aClear.setVisibility(View.VISIBLE);
					// No suggestion requests while a search is in flight.
					if(!mRequesting) {
					// Consumes the one-shot skip set by handleMessage after results are shown.
					if(!mIsReqSmartWord){
						mIsReqSmartWord = true;
						return;
					}
					requestSmartwords(strText);
					}
				} else {
					// Empty input clears the suggestions, cancels the suggestion task type, hides
					// the current screen's spinner and shows the full history.
					if(mSmartwords != null)
						mSmartwords.clear();
					AppUtils.doCancel(Constants.TASK_TYPE_NOVEL_SMARTBOX);
					if(mState==HOTWORDS_STATE)
						mProgressBar.setVisibility(View.GONE);
					else
						mProgressResultBar.setVisibility(View.GONE);
					updateSmartBoxHint(true);
					aClear.setVisibility(View.INVISIBLE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
	}

	/** 智能访问 */
	private void requestSmartwords(final String strText) {
		// Calls doCancel for the suggestion task type before queueing a new task, then shows the
		// spinner of the current screen. The spinner is hidden again through MSG_HIDE_PROGRESSBAR
		// when the response arrives. With no network, nothing happens and no spinner is shown.
		if(null == strText || strText.length() < 0) return ;
		
		if(AppUtils.networkAvailable()) {
			AppUtils.doCancel(Constants.TASK_TYPE_NOVEL_SMARTBOX);
			
			NetTask aTask = AppUtils.obtainTask(Constants.HOST_NOVEL_SMARTBOX, Constants.HTTP_PORT, Constants.TASK_TYPE_NOVEL_SMARTBOX,
														NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
			if(aTask != null) {
				//设置超时时间
				aTask.setReadTimeout(2000);
				aTask.setConnectTimeout(5000);
				aTask.addParam(Constants.KSmartNum, String.valueOf(SMART_WORD_NUM));
				aTask.addParam(Constants.KSmartType, SMART_TYPE);
				// The keyword is URL-encoded before it goes into the query parameters.
				aTask.addParam(Constants.KSmartKey, HttpUtils.encodeUrl(strText));
				
				AppUtils.addTask(aTask);
			}
			mSmartReqStr = strText;
			if(mState==HOTWORDS_STATE)
			 mProgressBar.setVisibility(View.VISIBLE);
			else
			 mProgressResultBar.setVisibility(View.VISIBLE);
		}
	}

	/** 初始化搜索 */
	private void initSearchView(final ImageView aView, final EditText aEditor) {
		// Tapping the search icon hides the keyboard and searches with the text of the paired
		// editor. The click sources pass distinct analytics codes: 1 for a hot word, 2 for a
		// history row, 3 for a suggestion and 4 for this icon.
		aView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSoftKeyBoard(aView);
				doSearch(aEditor);
				
				AnalyzeCounter.clickSearchItemOnce(4);
			}
		});
		
		aEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					hideSoftKeyBoard(aView);
				}
			}
		});
		
		// On finger-up the dropdown is rebuilt for the current input; returning false lets the
		// EditText still take focus and place its cursor.
		aEditor.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					updateSmartBoxHint(false);
				}
				return false;
			}
		});
	}

	/**
	 * Rebuilds the dropdown from scratch. With true it lists the whole history, plus a clear row
	 * when the history is not empty. With false it lists the history entries that contain the
	 * input, then the suggestions not yet listed, and adds the clear row only when there are rows
	 * and no suggestions. Example: history ["abc","xyz"], input "ab", suggestions ["abd","abc"]
	 * gives the rows abc (history) and abd, with no clear row.
	 */
	private void updateSmartBoxHint(boolean onlyShowHistory) {
		mSmartAdapter.clearDatas();
		if(onlyShowHistory) {
			for(String str : mHistoryList.getList()) {
				mSmartAdapter.addItem(str, true);
			}
			if(mHistoryList.getCount() > 0) {
				String str = getContext().getString(R.string.clear_histroy);
				Item aItem = new Item(str, false, true);
				mSmartAdapter.addItem(aItem);
			}
		} else {
			for(String str : mHistoryList.getList()) {
				// contains("") is true for every string, so empty input keeps the whole history.
				if(str.contains(mSmartReqStr))
					mSmartAdapter.addItem(str, true);
			}
			
			if(mSmartwords != null) {
				for(String str : mSmartwords) {
					// Matching is by text, so a suggestion equal to a history entry keeps its
					// history row and icon.
					boolean isExisted = mSmartAdapter.isExisted(str);
					if(!isExisted) {
						mSmartAdapter.addItem(str);
					}
				}
			}
			
			// The clear row is always the last row added; onItemClick recognises it by its flag
			// together with that last position.
			if(mSmartAdapter.getCount()>0&&(mSmartwords==null||mSmartwords.size()==0)) {
				String str = getContext().getString(R.string.clear_histroy);
				Item aItem = new Item(str, false, true);
				mSmartAdapter.addItem(aItem);
			}
			
		}
		mSmartAdapter.notifyDataSetChanged();
		
		int nVisibleFlag = View.GONE;
		// An empty adapter hides the dropdown of the current screen.
		if(mSmartAdapter.getCount() > 0) {
			nVisibleFlag = View.VISIBLE;
		} 
		if(mState==HOTWORDS_STATE)
		 mSmartboxListView.setVisibility(nVisibleFlag);
		else
		 mSboxResultStateListV.setVisibility(nVisibleFlag);
		
	}
	
	/** 初始化按钮 */
	private void initClearView(final ImageView aClear, final EditText aEditor) {
		aClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setText("") also runs the text watcher's empty branch at once; the call below
				// rebuilds the history list again and resets the match string.
				aEditor.setText("");
				aEditor.requestFocus();
				showSoftKeyBoard(aEditor);
				updateSmartBoxHint(true);
				mSmartReqStr = "";
			}
		});
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// D-pad down on the footer row while the last row is visible acts like scrolling to the
		// end: it saves the first visible row, then loads the next page or drops the footer.
		// Ignored while a request is running. Returning false lets the list still move its
		// selection.
		if(!mRequesting){
			switch(keyCode){
				case KeyEvent.KEYCODE_DPAD_DOWN:
				{
					if(mResultListView.getSelectedView()==mLoadingLayout)
					   if(mResultListView.getLastVisiblePosition()==mResultListView.getCount()-1){
					   		nSelectionIndex = mResultListView.getFirstVisiblePosition();
					   		mFromTrackball = true;
					   		   if(mCurrentPageNum < mTotalPageNum) {
								 requestNovel(mSearchText, mCurrentPageNum, false);
								  } else {
								 mResultListView.removeFooterView(mLoadingLayout);
								     mHadRemoved = true;
							    }
						}
				}
					break;
			}
		}
			
		return false;
	}

	/** 执行搜索 */
	private void doSearch(final EditText aEditor) {
		// Empty trimmed input does nothing. Otherwise it hides the current dropdown, resets all
		// paging counters and starts again at page 0.
		final String strKeyword = aEditor.getText().toString().trim();
		if(strKeyword != null && strKeyword.length() > 0) {
			if(mState==HOTWORDS_STATE)
			 mSmartboxListView.setVisibility(View.GONE);
			else
			 mSboxResultStateListV.setVisibility(View.GONE);
			mSearchText = strKeyword;
			mCurrentPageNum = 0;
			mTotalPageNum = 0;
			mTotalNum = 0;
			requestNovel(mSearchText, mCurrentPageNum, true);
		}
	}
	
	/** 写文件 */
	private void save2File(final File aFile, final String content) {
		// Skips silently when the file is missing or not writable; File.canWrite is false for a
		// file that does not exist, which is why initialize creates it.
		if(aFile == null || !aFile.canWrite()) return ;
		
		// Append mode is off, so each save replaces the whole word list; try-with-resources closes
		// the writer even when the write fails.
		try(final FileWriter pFileWriter = new FileWriter(aFile, false)) {
			pFileWriter.write(content);
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/** 根据应用初始化文件信息 */
	private void initialize(final Context aContext) {
		// Creates an empty hot-words file when none exists; IO errors are printed and not
		// rethrown.
		try{
			final String aPath = aContext.getFilesDir().getAbsolutePath();
			String aFileName = HOTWORDS_FILE_NAME;
			final File pFile = new File(aPath + aFileName);
			if(!pFile.exists()) {
				pFile.createNewFile();
			}
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	public void onActivite() {
		// Clears the request and D-pad flags and asks for hot words without forcing, so the fetch
		// happens only when fewer than MAX_HOTWORDS are cached. Example: 7 cached words cause a
		// fetch, 10 do not.
		mSearchEdit.clearFocus();
		mRequesting=false;
		mFromTrackball = false;
		requestHotWords(false);
		super.onActivite();
	}
	
	

	public void reInit() {
		// Slides back to the hot-word screen when results are shown, then clears the search state.
		if(RESULT_STATE == mState) {
			mViewFlipper.setInAnimation(getContext(), R.anim.in_leftright);
			mViewFlipper.setOutAnimation(getContext(), R.anim.out_leftright);
			mViewFlipper.showPrevious();
		}
		// The state is set before the editor is emptied, so the text watcher that setText triggers
		// acts on the hot-screen widgets.
		mState = HOTWORDS_STATE;
		
		mNoResultTipV.setVisibility(View.GONE);
		
		mRequesting = false;
		AppUtils.doCancel(Constants.TASK_TYPE_SEARCH);
		mSearchText = "";
		mSearchEdit.setText(mSearchText);
		
		// Runs after setText, because the watcher's empty branch has just shown the history
		// dropdown.
		mSmartboxListView.setVisibility(View.GONE);
		mSboxResultStateListV.setVisibility(View.GONE);
		hideSoftKeyBoard(mSearchEdit);
		mSearchEdit.clearFocus();
		
		mSearchNovels.clear();
		
		mCurrentPageNum = 0;
		mTotalPageNum = 0;
		mTotalNum = 0;
	}
	/** 隐藏输入法键盘 */
	public void hideSoftKeyBoard(final View aView) {
		final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Needs the view's window token. HIDE_NOT_ALWAYS leaves the keyboard open if it was shown
		// with SHOW_FORCED.
		imm.hideSoftInputFromWindow(aView.getWindowToken(), 
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/** 弹出输入法键盘 */
	public void showSoftKeyBoard(final View aView) {
		final InputMethodManager imm= (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Flags of 0 request a normal, non-forced show.
		imm.showSoftInput(aView, 0);
	}
	

	/** 与后台交互 */
	
	private void requestHotWords(final boolean bForce) {
		if(AppUtils.networkAvailable()) {
			int nSize = 0;
			if(mHotWords != null) {
				nSize = mHotWords.size(); 
			}
			if(bForce || MAX_HOTWORDS > nSize)  {
				NetTask pTask = AppUtils.obtainTask(Constants.HOST_HOTWORD, Constants.HTTP_PORT, 
						Constants.TASK_TYPE_HOTWORD, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
				if(pTask != null) {
					pTask.addParam(Constants.KAid, "index");
					
					AppUtils.addTask(pTask);
				}
			}
		}
	}
	
	
	

	private void requestNovel(final String aKeyword, final int aPageNo, final boolean isShowLoading) {
		// Page 0 starts a fresh search: it clears the collected novels and cancels the search task
		// type before the keyword check, so an empty keyword still clears the list.
		if(aPageNo == 0) {
			mSearchNovels.clear();
			AppUtils.doCancel(Constants.TASK_TYPE_SEARCH);
		}
		
		if(TextUtils.isEmpty(aKeyword))  return;
		
		// When offline and a parent handler exists, the parent is told, the footer is dropped and
		// the request flag is cleared; otherwise a request is queued.
		if(!AppUtils.networkAvailable() &&mParentHandler!=null) {
			//没有网络, show Error page
			Message msg=mParentHandler.obtainMessage();
			msg.what=MainPage.KNetNotAvailable;
			mParentHandler.sendMessage(msg);
			mResultListView.removeFooterView(mLoadingLayout);
			mHadRemoved = true;
			mRequesting=false;
		} else {
			//show loading layout
			final String encodeKey = HttpUtils.encodeUrl(aKeyword);
			if(isShowLoading&&mParentHandler!=null) {
				Message msg=mParentHandler.obtainMessage();
				msg.what=MainPage.KLoading;
				mParentHandler.sendMessage(msg);
			}
			
			// Cancels the suggestion task type so that no suggestion request is left queued
			// alongside the search.
			AppUtils.doCancel(Constants.TASK_TYPE_NOVEL_SMARTBOX);
			
			final NetTask aTask = AppUtils.obtainTask(Constants.HOST_SEARCH, Constants.HTTP_PORT, 
					Constants.TASK_TYPE_SEARCH, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
			if(aTask != null) {
				aTask.addParam(Constants.KSearchKeyWord, encodeKey);
				aTask.addParam(Constants.KPageNo, aPageNo + "");
				aTask.addParam(Constants.KAid, "index");
				
				AppUtils.addTask(aTask);
				
				// The guard is set only when a task was obtained. History records mSearchText,
				// which every caller sets to the keyword before calling.
				mRequesting = true;
				
				mHistoryList.addItem(mSearchText);
			}
		}
	}
	
	@Override
	public void handleResult(byte[] aData, int aType, int aErrCode) {
		if(aType == Constants.TASK_TYPE_SEARCH) {
			mRequesting = false;
			if(aErrCode == NetConfig.ERROR_CODE_NONE) {
				final String strContent = HttpUtils.byteArray2String(aData, "utf-8");
				if(TextUtils.isEmpty(strContent)) {
					final Message aMsg = mHandler.obtainMessage(MainPage.MSG_REFRESH_LIST_SEARCH_NORESULT);
					mHandler.sendMessage(aMsg);
					notifyParent(MainPage.KLoadFinished, null);
					return ;
				}
				
				// Expected XML carries returnCode, totalPage and totalNum elements plus book
				// elements, for example returnCode 0, totalPage 3, totalNum 25.
				final InputSource inputSouce = new InputSource(new StringReader(strContent));
				try {
					final DocumentBuilder pBuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
					final Document pDocument;
					pDocument = pBuilder.parse(inputSouce);
					
					final NodeList pRootNodes = pDocument.getElementsByTagName("returnCode");
					// A missing tag or text node throws here and is caught below, where it is
					// reported as a network error.
					int nReturnCode = Integer.valueOf(pRootNodes.item(0).getFirstChild().getNodeValue());
					
					final Message aMsg = mHandler.obtainMessage();
					aMsg.arg1 = aType;
					
					if(nReturnCode == 0) {
						NodeList pNodeItems = pDocument.getElementsByTagName("totalPage");
						mTotalPageNum = Integer.valueOf(pNodeItems.item(0).getFirstChild().getNodeValue());
						
						pNodeItems = pDocument.getElementsByTagName("totalNum");
						mTotalNum = Integer.valueOf(pNodeItems.item(0).getFirstChild().getNodeValue());
						
						pNodeItems = pDocument.getElementsByTagName("book");
						
						// The page counter advances only when the page has books, so an empty page
						// does not move paging forward.
						if(pNodeItems.getLength() > 0) {
							++mCurrentPageNum;
						}
						
						for(int nIndex = 0; nIndex < pNodeItems.getLength(); ++nIndex) {
							final Node pNode = pNodeItems.item(nIndex);
							if(Node.ELEMENT_NODE == pNode.getNodeType()) {
								// Each book element becomes a Novel through
								// MainMarketView.fromNode; addNovel2List drops null results.
								final Novel oneNovel = MainMarketView.fromNode((Element)pNode);
								addNovel2List(oneNovel);
							}
						}
						
						aMsg.what = MainPage.MSG_REFRESH_LIST_SEARCH;
					} else {
						aMsg.what = MainPage.MSG_REFRESH_LIST_SEARCH_NORESULT;
					}
					
					mHandler.sendMessage(aMsg);
				} catch (Exception e) {
					Logger.log(e.toString());
					e.printStackTrace();
					final Message aMsg = mHandler.obtainMessage(MainPage.KReqNetError);
					aMsg.arg1 = aType;
					mHandler.sendMessage(aMsg);
				}
			} else if(NetConfig.ERROR_CODE_CANCELED != aErrCode){
				final Message aMsg = mHandler.obtainMessage(MainPage.KReqNetError);
				aMsg.arg1 = aType;
				mHandler.sendMessage(aMsg);
			}
			if(mParentHandler!=null){
			Message msg=mParentHandler.obtainMessage();
			msg.what=MainPage.KLoadFinished;
			mParentHandler.sendMessage(msg);
			}
		} else if(aType == Constants.TASK_TYPE_HOTWORD) {
			if(aErrCode == NetConfig.ERROR_CODE_NONE) {
				final String strContent = HttpUtils.byteArray2String(aData, "utf-8");
				if(TextUtils.isEmpty(strContent)) {
					return ;
				}
				final InputSource inputSouce = new InputSource(new StringReader(strContent));
				final DocumentBuilder pBuilder;
				try {
					pBuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
					
					final Document pDocument;
					pDocument = pBuilder.parse(inputSouce);
					
					final NodeList aNodeItems = pDocument.getElementsByTagName("keyword");
					if(aNodeItems.getLength() > 0) {
						final StringBuilder content;
						content = new StringBuilder();
						// Joins every keyword except the last with "#", then appends the last on
						// its own so the text has no trailing separator. Example: A, B, C becomes
						// "A#B#C". An exception before the save leaves the old file as it was.
						for(int nIndex = 0; nIndex < aNodeItems.getLength() - 1; ++nIndex) {
							String aHotWord = aNodeItems.item(nIndex).getFirstChild().getNodeValue();
							content.append(aHotWord).append(SPLIT_STR);
						}
						String aHotWord = aNodeItems.item(aNodeItems.getLength() - 1).getFirstChild().getNodeValue();
						content.append(aHotWord);
						
						// The refresh message makes handleMessage read this file back into
						// mHotWords.
						save2File(mHotwordsFile, content.toString());
						
						final Message aMsg = Message.obtain();
						aMsg.what = MainPage.MSG_REFRESH_HOTWORDS_SEARCH;
						mHandler.sendMessage(aMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if(aType==Constants.TASK_TYPE_NOVEL_SMARTBOX){
			// The spinner is hidden for every suggestion response, failed ones included.
			if(mHandler!=null){
			final Message pMsg=mHandler.obtainMessage(MainPage.MSG_HIDE_PROGRESSBAR);
			mHandler.sendMessage(pMsg);
			}
			if(aErrCode == NetConfig.ERROR_CODE_NONE) {
				final String strContent=HttpUtils.byteArray2String(aData, "utf-8");
				if(mSmartwords!=null)
					mSmartwords.clear();
				
				// Replaces the reference rather than filling the cleared list, and the result may
				// be null.
				mSmartwords = parseSmartword(strContent);
				final Message aMsg = mHandler.obtainMessage(MainPage.MSG_REFRESH_SMARTWORDS);
				mHandler.sendMessage(aMsg);
			}
			

		}
		
		super.handleResult(aData, aType, aErrCode);
	}
	
	/**
	 * Expects JSON such as {"totalNum":2,"results":[{"text":"ab"},{"text":"abc"}]}, which gives
	 * ["ab","abc"]. Returns null for empty content, for a totalNum of zero or less, or when a
	 * JSONException is thrown.
	 */
	private List<String> parseSmartword(String content){
		List<String> result = null;
		if(content==null || content.length()<=0)
			return result;
		try{
			JSONObject jsonObject=new JSONObject(content);
			 int totalNum = jsonObject.getInt("totalNum");
			
			 if(totalNum > 0) {
				 JSONArray jsonArray=jsonObject.getJSONArray("results");
				 if(jsonArray!=null) {
					 result = new ArrayList<String>(jsonArray.length());
					 for(int index=0;index<jsonArray.length();index++) {
						 final JSONObject aJSONObject = jsonArray.getJSONObject(index);
						 if(aJSONObject!=null) {
							result.add(aJSONObject.getString("text"));
						 }
					 }
				 }
			}
			
		} catch(JSONException jsone) {
			jsone.printStackTrace();
			result = null;
		}
		return result;
	}
	
	/** 添加一个小说入list*/
	private void addNovel2List(final Novel item) {
		// Null novels from the parser are skipped.
		if(item != null) {
			mSearchNovels.add(item);
		}
	}

	@Override
	public void onNovelItemClick(Novel aNovel) {
		super.notifyParent(MainPage.KCheckNovelCover, aNovel);
		if(mSboxResultStateListV.getVisibility()==View.VISIBLE)
			mSboxResultStateListV.setVisibility(View.GONE);
	}
	

	
	@Override
	public void handleMessage(int nMessageId, int nOpCode, Object aObject) {
		if(nMessageId == MainPage.MSG_REFRESH_LIST_SEARCH) {
			// search result received
			refreshNovelList();
			mState = RESULT_STATE;
			// Makes the text watcher skip the suggestion request that mResultEdit.setText would
			// otherwise trigger.
			mIsReqSmartWord = false;
			mResultEdit.setText(mSearchText);
		} else if(nMessageId == MainPage.MSG_REFRESH_LIST_SEARCH_NORESULT) {
			// no search result
			final String aBackStr = mSearchText;
			reInit();
			final String aStr = getContext().getString(R.string.no_result_tip);
			mNoResultTipV.setText(String.format(aStr, aBackStr));
			mNoResultTipV.setVisibility(View.VISIBLE);
		} else if(nMessageId == MainPage.KReqNetError) {
			// search error
			boolean bShowNetErrorNotify = false;
			// The parent shows its error page only when no page has loaded yet; a failure on a
			// later page only drops the footer.
			if(mCurrentPageNum == 0) {
				bShowNetErrorNotify = true;
			}
			
			if(mParentHandler!=null&&bShowNetErrorNotify)
			{
				final Message msg=mParentHandler.obtainMessage();
				msg.what=MainPage.KReqNetError;
				mParentHandler.sendMessage(msg);
			}
			mResultListView.removeFooterView(mLoadingLayout);
			mHadRemoved = true;
		} else if(nMessageId == MainPage.MSG_REFRESH_HOTWORDS_SEARCH) {
			// hot words file updated
			try{
				final String words = FileUtil.readFileContent(mHotwordsFile);
				// The old words are replaced only when the file has content, so an empty read
				// keeps the current grid.
				if(words != null && words.length() > 0){
					
					final String[] aHotwords = words.split(SPLIT_STR);
					if(aHotwords != null){
						mHotWords.clear();
						for(String aWord : aHotwords)
							mHotWords.add(aWord);
					}
				}
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
			
			if(mHotWords.size() > 0){
				mGridView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			}
		} else if(nMessageId==MainPage.MSG_REFRESH_LIST){
			// Image-load refreshes redraw the list only while it is idle.
			if(nOpCode==Constants.TASK_TYPE_NOVEL_IMG && mScrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			  mResultListView.postInvalidate();
		} else if(nMessageId == MainPage.MSG_REFRESH_SMARTWORDS) {
			// smart words received
			updateSmartBoxHint(false);
		} else if(nMessageId==MainPage.MSG_HIDE_PROGRESSBAR){
			// smart words request finished
			if(mState==HOTWORDS_STATE )
			 mProgressBar.setVisibility(View.GONE);
			else
			 mProgressResultBar.setVisibility(View.GONE);
		}
			
	}

	/**
	 * Shows the collected novels, with the tip formatted from the keyword and the total count. It
	 * attaches the footer while pages remain and removes it after the last one: for 3 total pages
	 * the footer stays after pages 1 and 2 and goes after page 3. The adapter is set again after
	 * addFooterView, because older ListView versions accept footers only before setAdapter. Pages
	 * beyond the first keep the scroll position, except that a D-pad load restores the saved row.
	 */
	private void refreshNovelList() {
		if(mState == HOTWORDS_STATE) {
			mViewFlipper.setInAnimation(getContext(), R.anim.in_rightleft);
			mViewFlipper.setOutAnimation(getContext(), R.anim.out_rightleft);
			mViewFlipper.showNext();
		}
		
		final String aStr = getContext().getString(R.string.result_tip);
		mTipView.setText(String.format(aStr, mSearchText, mTotalNum));
		mTipView.setVisibility(View.VISIBLE);
		mNovelAdapter.setList(mSearchNovels);
		mNovelAdapter.notifyDataSetChanged();
		
		if(mCurrentPageNum < mTotalPageNum) {
			//add loading layout
			if(mHadRemoved) {
				mResultListView.removeFooterView(mLoadingLayout);
				mResultListView.addFooterView(mLoadingLayout);
				mResultListView.setAdapter(mNovelAdapter);
				mHadRemoved = false;
			}
		} else {
			//remove loadinglayout
			mResultListView.removeFooterView(mLoadingLayout);
			mHadRemoved = true;
		}
		boolean isNeedScrollSel =  mCurrentPageNum > 1; 
		if(!isNeedScrollSel)
			mResultListView.setSelection(0);
		if(mFromTrackball) {
			mFromTrackball = false;
			mResultListView.setSelection(nSelectionIndex);
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Object aHolder = view.getTag();
		if(aHolder instanceof SearchWordAdapter.ViewHolder){
			final SearchWordAdapter.ViewHolder aHotwordHolder = (SearchWordAdapter.ViewHolder)aHolder;
			final String aHotWord = (String)aHotwordHolder.mKeywordTV.getText();
			mSearchText = aHotWord;
			hideSoftKeyBoard(view);
			if(aHotWord != null && aHotWord.length() > 0) {
				// Goes before setText because the queued search sets mRequesting, which makes the
				// text watcher skip a suggestion request for the inserted word.
				requestNovel(aHotWord, 0, true);
				
				mSearchEdit.setText(aHotWord);
				
				AnalyzeCounter.clickSearchItemOnce(1);
			}
		} else if(aHolder instanceof SmartboxAdapter.SmartHolder) {
			final SmartboxAdapter.SmartHolder aSmartHolder = (SmartboxAdapter.SmartHolder)aHolder;
			hideSoftKeyBoard(view);
			if(mState == HOTWORDS_STATE)
			 mSmartboxListView.setVisibility(View.GONE);
			else
			 mSboxResultStateListV.setVisibility(View.GONE);
			
			if(mSmartwords != null)
				mSmartwords.clear();
			
			// The clear row is identified by its flag and by being the last row; it empties the
			// history instead of searching.
			if(aSmartHolder.mItem != null && aSmartHolder.mItem.mIsClear && parent.getAdapter().getCount() - 1 == position) {
				mHistoryList.clear();
			} else {
				mSearchText = aSmartHolder.mSmartWordV.getText().toString();
				mCurrentPageNum = 0;
				mTotalPageNum = 0;
				mTotalNum = 0;
				requestNovel(mSearchText, mCurrentPageNum, true);
				mSearchEdit.setText(mSearchText);
				mResultEdit.setText(mSearchText);
				
				if(aSmartHolder.mItem != null) {
					if(aSmartHolder.mItem.mIsHistory) {
						AnalyzeCounter.clickSearchItemOnce(2);
					} else {
						AnalyzeCounter.clickSearchItemOnce(3);
					}
				}
				
			}
		}
	}
	
	/**
	 * Holds Item rows of three kinds: clear, history and suggestion. Each kind has its own icon,
	 * decoded on first use and cached in a field. Any row whose text contains the current input
	 * shows that substring in a darker colour.
	 */
	class SmartboxAdapter extends BaseAdapter {
		class SmartHolder {
			TextView mSmartWordV;
			ImageView mIcon;
			Item mItem;
		}
		
		public final int TEXT_COLOR = Color.argb(0xFF, 163, 163, 163);
		public final int MATCH_COLOR = Color.argb(0xFF, 47, 47, 47);
		public final int CLEAR_COLOR = Color.argb(0xFF, 94, 46, 19);
		private Bitmap mHistoryIcon;
		private Bitmap mSearchIcon;
		private Bitmap mClearIcon;
		
		private List<Item> mDatas;
		
		/**
		 * Appends to the existing rows without clearing them; null clears them instead.
		 */
		public void setDatas(final List<String> datas) {
			if(datas == null) {
				if(mDatas != null)
					mDatas.clear();
			} else {
				if(mDatas == null) {
					mDatas = new ArrayList<Item>(SMART_WORD_NUM * 2);
				}
				for(String str : datas) {
					final Item aItem = new Item(str);
					mDatas.add(aItem);
				}
			}
		}
		
		/**
		 * Compares by text, and a null string is never found.
		 */
		public boolean isExisted(final String str) {
			boolean isExisted = false;
			if(str != null && mDatas != null) {
				for(Item aItem : mDatas) {
					if(aItem.mStrText.equals(str)) {
						isExisted = true;
						break;
					}
				}
			}
			
			return isExisted;
		}
		
		public void clearDatas() {
			if(mDatas != null)
				mDatas.clear();
		}
		
		public void addItem(final String aStr) {
			addItem(aStr, false);
		}
		/**
		 * Skips a text already present, so history rows added first win over equal suggestions.
		 */
		public void addItem(final String aStr, final boolean isHistory) {
			if(this.mDatas == null) {
				this.mDatas = new ArrayList<Item>(SMART_WORD_NUM * 2);
			}
			
			if(!isExisted(aStr)) {
				final Item aItem = new Item(aStr, isHistory);
				this.mDatas.add(aItem);
			}
		}
		public void addItem(final Item aItem) {
			if(this.mDatas == null) {
				this.mDatas = new ArrayList<Item>(SMART_WORD_NUM * 2);
			}
			
			// Item does not override equals, so contains only finds the same instance.
			if(!this.mDatas.contains(aItem)) {
				this.mDatas.add(aItem);
			}
		}
		
		@Override
		public int getCount() {
			return this.mDatas == null ? 0 : this.mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mDatas == null ? null : this.mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item pItem = this.mDatas.get(position);
			final SmartHolder holder;
			if(convertView == null){
				convertView = inflate(getContext(), R.layout.smart_item, null);
				holder = new SmartHolder();
				holder.mSmartWordV = (TextView) convertView.findViewById(R.id.item_word);
				holder.mIcon = (ImageView) convertView.findViewById(R.id.item_icon);
				convertView.setTag(holder);
			} else {
				holder = (SmartHolder) convertView.getTag();
			}
			// Set on every bind, including recycled rows, so onItemClick reads the item of the row
			// that was tapped.
			holder.mItem = pItem;
			if(pItem.mIsClear) {
				if(mClearIcon == null) {
					mClearIcon = getBitmap(R.drawable.icon_clear);
				}
				holder.mIcon.setImageBitmap(mClearIcon);
				holder.mSmartWordV.setTextColor(CLEAR_COLOR);
			} else if(pItem.mIsHistory) {
				if(mHistoryIcon == null) {
					mHistoryIcon = getBitmap(R.drawable.icon_history);
				}
				holder.mIcon.setImageBitmap(mHistoryIcon);
				holder.mSmartWordV.setTextColor(TEXT_COLOR);
			} else {
				if(mSearchIcon == null) {
					mSearchIcon = getBitmap(R.drawable.icon_search);
				}
				holder.mIcon.setImageBitmap(mSearchIcon);
				holder.mSmartWordV.setTextColor(TEXT_COLOR);
			}
			
			int nStartIdx = -1;
			SpannableStringBuilder ssbuilder = null;
			
			if(mSmartReqStr != null && mSmartReqStr.length() > 0) {
				ssbuilder = new SpannableStringBuilder(pItem.mStrText);
				// Only the first match is highlighted; for "abcab" with input "ab", characters 0
				// to 2 get MATCH_COLOR.
				nStartIdx = pItem.mStrText.indexOf(mSmartReqStr);
			}
			
			if(nStartIdx >= 0 && ssbuilder != null) {
				ssbuilder.setSpan(new ForegroundColorSpan(MATCH_COLOR), nStartIdx, mSmartReqStr.length() + nStartIdx,
						SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.mSmartWordV.setText(ssbuilder);
			} else {
				holder.mSmartWordV.setText(pItem.mStrText);
			}
			
			return convertView;
		}
		
		/**
		 * Decodes the resource from its raw stream; a failure to close the stream is printed and
		 * the bitmap is still returned.
		 */
		private Bitmap getBitmap(int nResID) {
			Bitmap result;
			final InputStream is = getResources().openRawResource(nResID);
			result = BitmapFactory.decodeStream(is);
			try{
				is.close();
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
			return result;
		}
		
	}
	
	/** HotWords Adapter */
	
	class SearchWordAdapter extends BaseAdapter {
		/**
		 * Its type is what onItemClick uses to recognise a hot-word tap.
		 */
		public class ViewHolder{
			TextView mKeywordTV;
		}

		@Override
		public int getCount() {
			return mHotWords == null ? 0 : mHotWords.size();
		}

		@Override
		public Object getItem(int position) {
			return mHotWords == null ? null : mHotWords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads mHotWords directly, so notifyDataSetChanged shows a refreshed list without
			// copying it.
			final String pKeyword = mHotWords.get(position);
			final ViewHolder holder;
			if(convertView == null){
				convertView = inflate(getContext(), R.layout.search_grid_item_view, null);
				TextView tv = (TextView) convertView.findViewById(R.id.search_keyword);
				holder = new ViewHolder();
				holder.mKeywordTV = tv;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mKeywordTV.setText(pKeyword);
			return convertView;
		}
	}
	
	/**
	 * A row's text with its kind flags; the clear row is built with mIsClear true and mIsHistory
	 * false, and the shorter constructors default both flags to false.
	 */
	class Item {
		String mStrText;
		boolean mIsHistory;
		boolean mIsClear;
		
		public Item(String aStr) {
			this(aStr, false);
		}
		
		public Item(String aStr, boolean isHistory) {
			this(aStr, isHistory, false);
		}
		
		public Item(String aStr, boolean isHistory, boolean isClear) {
			mStrText = aStr;
			mIsHistory = isHistory;
			mIsClear = isClear;
		}
	}
}
