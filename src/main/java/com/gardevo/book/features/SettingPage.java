/*
 * Drives the settings screen: onCreate binds every row and checkbox, and loadState fills them from
 * the shared Preference instance, the login state read through LoginMgr and the novel cache. Row
 * taps go through onClick. Confirmation dialogs return their button ids to onButtonClick. Radio
 * dialogs report the picked index to onRadioItemClick, which uses mActive to tell which dialog was
 * open. Checkbox changes are written into Preference straight away, but they are persisted by
 * savePref only when the page handles back. The share dialog lists only installed send targets
 * whose package names match a fixed set.
 */
package com.gardevo.book.features;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.features.utils.Version;
import com.gardevo.book.views.AppRadioDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingPage extends AppPage
	implements 
		View.OnClickListener,
		AppRadioDialog.OnRadioSelectListener,
		CompoundButton.OnCheckedChangeListener
{
	/**
	 * Button ids are offset from 0x3000. They are handed to makeDialog and come back through
	 * onButtonClick. Ids not matched there fall through to the base class, so a new id must not
	 * collide with one the base class handles.
	 */
	private static final int KButtonBase = 0x3000;
	protected static final int KClearYes = KButtonBase+1;
	protected static final int KClearNo = KButtonBase+2;
	protected static final int KResetYes = KButtonBase+3;
	protected static final int KResetNo = KButtonBase+4;

	protected static final int KLoadBookmarkYes = KButtonBase+5;
	protected static final int KLoadBookmarkNo = KButtonBase+6;
	protected static final int KLogoutYes = KButtonBase+7;
	protected static final int KLogoutNo = KButtonBase+8;
	
	private static final int KSettingMessageIdBase = 0x900;
	/**
	 * 2305 equals KSettingMessageIdBase + 1 (0x900 is 2304). On this message, handleMessage
	 * reloads the account views.
	 */
	private static final int KShowQQInfo = 2305;

	/**
	 * Set in loadState when the opening bundle carries KDissBackAnimation. It selects no back
	 * animation in place of the left-right pair.
	 */
	private boolean bFromNovelContent;
	private View mBack;
	private TextView mClearV;
	private View mResetV;
	private TextView mAutoBuffer;	
	private View mAutoView, mAnimationView, mScreenView, mVolumeView;
	private CheckBox mAnimationCb, mScreenOnCb, mVolumeCb;
	/**
	 * Frequency labels in the same order as mHourOpts, so index 2 reads "every 24 hours" and maps
	 * to 24.
	 */
	private List<String> mAreaItems;
	private AppRadioDialog mRadioDialog;
	/**
	 * The radio dialog most recently opened by pushRadioDialog. onRadioItemClick compares it by
	 * identity to route the pick and then clears it.
	 */
	private AppRadioDialog mActive = null;
	private List<String> mBufferOpts;
	/**
	 * Built on the first tap of the auto-buffer row and reused afterwards.
	 */
	private AppRadioDialog mBufferDialog;
	private Preference mPref;
	/**
	 * Maps a frequency index to hours. Index 3, the "no check" entry, maps to 0.
	 */
	private static final int mHourOpts[] = new int[]{6, 12, 24, 0};
	private View mShareV;
	private View mCheckVersionV;
	private TextView mLoginV;
	private View mLoginLayout;
	private View mUserLayout;
	private ImageView mUserPhoto;
	private TextView mUserName;

	public SettingPage() {
		super(R.layout.setting_page);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		mLoginV = (TextView)findViewById(R.id.login);
		mLoginV.setOnClickListener(this);
		mLoginLayout = findViewById(R.id.setting_login_layout);
		mUserLayout = findViewById(R.id.setting_user_layout);
		mUserLayout.setOnClickListener(this);
		mUserName = (TextView)findViewById(R.id.setting_user_name);
		mUserName.setOnClickListener(this);
		mUserPhoto =(ImageView)findViewById(R.id.setting_user_photo);
		mUserPhoto.setOnClickListener(this);
		
		mClearV = (TextView)findViewById(R.id.clear);
		mClearV.setOnClickListener(this);		
		mResetV = findViewById(R.id.reset);
		mResetV.setOnClickListener(this);	
		
		
		
		mShareV = findViewById(R.id.share);
		mShareV.setOnClickListener(this);	
		
		mCheckVersionV = findViewById(R.id.check_newversion);
		mCheckVersionV.setOnClickListener(this);
				
		mBack = findViewById(R.id.setting_back);
		mBack.setOnClickListener(this);
		
		mAutoView = findViewById(R.id.auto_buffer_layout);
		mAutoView.setOnClickListener(this);
		
		mAutoBuffer = (TextView)findViewById(R.id.auto_buffer);		
		mAnimationView = findViewById(R.id.animation_layout);
		mAnimationView.setOnClickListener(this);
		
		mVolumeView = findViewById(R.id.volume_layout);
		mVolumeView.setOnClickListener(this);
		mScreenView = findViewById(R.id.screen_layout);
		mScreenView.setOnClickListener(this);
		
		
		mAnimationCb = (CheckBox)findViewById(R.id.animation_cb);
		mAnimationCb.setOnCheckedChangeListener(this);
		
		mVolumeCb = (CheckBox)findViewById(R.id.volume_cb);
		mVolumeCb.setOnCheckedChangeListener(this);
		
		mScreenOnCb = (CheckBox)findViewById(R.id.screen_cb);
		mScreenOnCb.setOnCheckedChangeListener(this);
		
		
		// mPref must be set before getAutoBufferPrompt runs below, because that method reads
		// mPref.
		mPref = Preference.getInstance();
		
		initMenuItems();	

		mAreaItems = new ArrayList<String>();
		
		mAreaItems.add(getString(R.string.every_6_hours));
		mAreaItems.add(getString(R.string.every_12_hours));
		mAreaItems.add(getString(R.string.every_24_hours));
		mAreaItems.add(getString(R.string.nocheck));
		mAutoBuffer.setText(getAutoBufferPrompt());
		
		// The order must match the option values 0, 1 and 2 that getAutoBufferPrompt decodes and
		// that setBufferOption stores from the picked index.
		mBufferOpts = new ArrayList<String>();
		mBufferOpts.add(getString(R.string.wifi_buffer));
		mBufferOpts.add(getString(R.string.always_buffer));
		mBufferOpts.add(getString(R.string.close));
	}
	
	@Override
	protected void loadState(Bundle aBundle) {
		bFromNovelContent = (aBundle != null)
			&& aBundle.containsKey(Constants.KDissBackAnimation);
		
		if (bFromNovelContent) {
			setBackwardAnimIds(0, 0);
		} else {
			setBackwardAnimIds(R.anim.in_leftright, R.anim.out_leftright);
		}
		
		// The checkboxes' listener is this page, so setting them here also runs onCheckedChanged,
		// which writes the same values back into Preference.
		updateUiConfig();
		
		// The load bookmark question is asked only when "bookmark" is present and true. The answer
		// is posted back as event KShowShelf with the same key.
		if (aBundle != null && aBundle.containsKey(Constants.KBookmark)) {
			boolean bookmark = aBundle.getBoolean(Constants.KBookmark);
			if (bookmark) {
				makeDialog(
					R.string.load_bookmark,
					R.string.load_bookmark_msg,
					KLoadBookmarkYes,
					R.string.okay,
					KLoadBookmarkNo,
					R.string.cancel);
			}
		}
		//account 
		loadCurAccountInfo();
		// The clear item is enabled only when the cache holds at least one novel; a null or empty
		// list disables it.
		List<Novel> pNovels = CacheManager.getInstance(getContext()).getNovelList();
		boolean hasData = (null != pNovels) && (pNovels.size()>0);
		setItemStatus(mClearV,hasData);
	}

	@Override
	protected void onResume() {
		// Reloads the account views, so a login finished on LoginPage shows up when this page
		// resumes.
		super.onResume();
		loadCurAccountInfo();
	}
	
	@Override
	public void onDeactivate() {
		super.onDeactivate();
	}

	/**
	 * A null view is ignored. A disabled item is drawn in light gray, an enabled one in the param
	 * colour.
	 */
	private void setItemStatus(TextView aView, boolean bEnable) {		
	    if (null != aView) {
		    aView.setEnabled(bEnable);
		    aView.setTextColor(bEnable ? getResources().getColor(R.color.param) : Color.LTGRAY);
	    }
	}
	
	/**
	 * Any login type other than TYPE_LOGIN_NONE shows the name and photo and hides the login row.
	 * Otherwise both are cleared and the login row is shown. The method returns true in both
	 * cases.
	 */
	private boolean loadCurAccountInfo(){
		LoginMgr.BookUserInfo userInfo = LoginMgr.readUserInfo(getContext());
	    if (userInfo.login_type!=LoginMgr.LoginType.TYPE_LOGIN_NONE) {
	    	mUserName.setText(userInfo.user_name);
	    	mUserPhoto.setImageBitmap(userInfo.user_photo);
	    	mLoginLayout.setVisibility(View.GONE);
	    	mUserLayout.setVisibility(View.VISIBLE);
	    	
	    }else {
	    	mUserName.setText(null);
	    	mUserPhoto.setImageBitmap(null);
	    	mLoginLayout.setVisibility(View.VISIBLE);
	    	mUserLayout.setVisibility(View.GONE);
	    }
		return true;
	}
	
	@Override
	protected boolean handleBack() {
		savePref();
		return super.handleBack();
	}

	private void savePref(){
		if (null != mPref) {
			mPref.savePreference();
		}
	}
	
	@Override
	protected void onButtonClick(int nButtonId) {
		switch(nButtonId){
		case KClearYes:
		    // Pending work is cancelled before removeAll empties the cache. The clear item is then
		    // disabled, because there is nothing left to clear.
		    AppUtils.doCancel(0);			
            CacheManager pManager = CacheManager.getInstance(getContext());
            pManager.cancel();			
			pManager.removeAll();
			setItemStatus(mClearV, false);					
			
			break;
			
		case KResetYes: {
			Preference pPreference = Preference.getInstance();
			// After restoring the defaults, updateUiConfig pushes the new values into the label
			// and the checkboxes.
			pPreference.restoreDefault();
			updateUiConfig();
			break;
		}
		case KLoadBookmarkYes: {
			Bundle bundle = new Bundle();
			bundle.putBoolean(Constants.KBookmark, true);
			postEvent(AppConfig.KShowShelf, bundle);
			break;
		}
		case KLoadBookmarkNo: {
			Bundle bundle = new Bundle();
			bundle.putBoolean(Constants.KBookmark, false);
			postEvent(AppConfig.KShowShelf, bundle);
			break;
		}
		case KLogoutYes:
			break;	
		default:
			super.onButtonClick(nButtonId);
			break;
		}
	}
	
	@Override
	public void onClick(View aView) {
		int nViewId = aView.getId();
		switch(nViewId){
		case R.id.setting_back:
			handleBack();
			break;
		case R.id.login:
		case R.id.setting_user_layout:
		case R.id.setting_user_photo:
		case R.id.setting_user_name:
			Intent it = new Intent(getContext(), LoginPage.class);
	    	it.setAction(Intent.ACTION_MAIN);
	    	this.getActivity().startActivityForResult(it,1);	
	    	Log.v(null, "132");
			break;		
		case R.id.share:
			loadShareDialog();
			break;
		case R.id.check_newversion:
			checkNewVersion();
			break;
		case R.id.auto_buffer_layout:
			if(null == mBufferDialog){  
				mBufferDialog = getRadioDialog(R.string.auto_buffer_title, mBufferOpts);
			}
			// Opens with the currently stored buffer option preselected.
			pushRadioDialog(mBufferDialog, mPref.getBufferOption());
			break;
		case R.id.animation_layout:
			// Tapping a row flips its checkbox, and the change reaches Preference through
			// onCheckedChanged.
			mAnimationCb.setChecked(!mAnimationCb.isChecked());
			break;
		case R.id.volume_layout:
			mVolumeCb.setChecked(!mVolumeCb.isChecked());
			break;
		case R.id.screen_layout:
			mScreenOnCb.setChecked(!mScreenOnCb.isChecked());
			break;
			
		case R.id.clear:
			makeDialog(
					R.string.clear_data,
					R.string.clear_tip,
					KClearYes,
					R.string.okay,
					KClearNo,
					R.string.cancel
					);
			break;
		case R.id.reset:
			makeDialog(
					R.string.reset_setting,
					R.string.reset_tip,
					KResetYes,
					R.string.okay,
					KResetNo,
					R.string.cancel
					);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each dialog gets a fresh CatalogSectionAdapter holding the given options. This page is its
	 * click listener, so picks arrive at onRadioItemClick.
	 */
	private AppRadioDialog getRadioDialog (int nTitleId, List<String> aOptions){
		AppRadioDialog pRadioDialog = new AppRadioDialog(getContext(), this);
		pRadioDialog.setCanceledOnTouchOutside(true);
		pRadioDialog.setProperty(nTitleId);
		CatalogSectionAdapter aDap = new CatalogSectionAdapter();
		pRadioDialog.setRadioSelectListener(this, aDap);
		aDap.setList(aOptions);
		return pRadioDialog;
	}
	
	/**
	 * mActive is set before the dialog is shown, so a pick made in it is routed correctly. The
	 * selection is applied after show.
	 */
	private void pushRadioDialog(AppRadioDialog pDialog, int nSelection){
		if (null != pDialog) {
			mActive = null;
			mActive = pDialog;
			
			setDialog(pDialog);
			
			pDialog.show();
			pDialog.setSelection(nSelection);
		}
	}
	
	/**
	 * With no network a toast is shown and no check starts. Otherwise a progress indicator is
	 * shown, and the listener turns the asynchronous result into a page message.
	 */
	private void checkNewVersion(){
		if (!AppUtils.networkAvailable()) {
			makeToast(R.string.no_avail_network);
		} else {
			showProgress(0);
			Version version = Version.getInstance();
			version.setVersionListener(new Version.VersionListener(){
				// Each known response type is mapped to a page message. The URL is passed only for
				// the optional and forced upgrades. Any other type posts nothing.
				public void onVersion(int responseType,String message,String url)	{
					// map the version check result to the page message
					if(Version.RESPONSE_ERROR==responseType){
						postMessage(KAppMessageVersionError, "");
					}else if(Version.RESPONSE_NO_UPGRADE==responseType){
						postMessage(KAppMessageVersionNoUp, "");
					}else if(Version.RESPONSE_OPTIONAL_UPGRADE==responseType){
						postMessage(KAppMessageVersionOptionUp,url);
					}else if(Version.RESPONSE_FORCE_UPGRADE==responseType){
						postMessage(KAppMessageVersionForceUp,url);
					}
				}
			});
			version.checkVersion();
		}
	}
	
	/**
	 * Fills the share_info format with the download URL and lets the system chooser pick the
	 * target app.
	 */
	private void doShare()
	{
		String content = getString(R.string.share_info);
		
		String downloadURL = getString(R.string.mobile_download_url);
		content = String.format(content,downloadURL);
		
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_TEXT, content);
		String title = getString(R.string.share_title);
		it.setType("text/plain");
		getContext().startActivity(Intent.createChooser(it,title));
	}
	
	/**
	 * The adapter serves as both the row source and the click listener. It keeps a reference to
	 * the dialog so that it can dismiss it after a pick.
	 */
	private void loadShareDialog() {
		AppRadioDialog aDialog = new AppRadioDialog(getContext(),
			this);
		aDialog.setCanceledOnTouchOutside(true);
		aDialog.setProperty(R.string.share_title);
		ShareViewAdapter aAdapter = new ShareViewAdapter();
		aAdapter.mDialog = aDialog;
		aDialog.setRadioSelectListener(aAdapter, aAdapter);

		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_TEXT, "");
		it.setType("text/plain");

		// Lists the activities that accept a plain-text ACTION_SEND. If none of them match the
		// package filter, the dialog opens with an empty list.
		PackageManager pm = getContext().getPackageManager();
		List<ResolveInfo> result = pm.queryIntentActivities(it,
			PackageManager.MATCH_DEFAULT_ONLY);

		List<RecommItemInfo> data = new ArrayList<RecommItemInfo>(result.size());
		for (final ResolveInfo aRI : result) {
			ApplicationInfo pAppInfo = aRI.activityInfo.applicationInfo;
			String packagename = aRI.activityInfo.packageName;
			// only SMS, e-mail and the two messenger apps are offered
			if (packagename.equalsIgnoreCase("com.android.mms")
				|| packagename.equalsIgnoreCase("com.android.email")
				|| packagename.equalsIgnoreCase("com.tencent.mm")
				|| packagename.equalsIgnoreCase("com.tencent.mobileqq")) {
				RecommItemInfo aItem = new RecommItemInfo();
				aItem.mLabel = (String) pm.getApplicationLabel(pAppInfo);
				aItem.mIcon = pm.getApplicationIcon(pAppInfo);
				aItem.mPackageName = aRI.activityInfo.packageName;
				data.add(aItem);
			}
		}

		aAdapter.setData(data);
		setDialog(aDialog);
		aDialog.show();
	}
	
	/**
	 * An index outside 0..3 throws ArrayIndexOutOfBoundsException. For example, index 0 returns 6.
	 */
	private static int convertFrequencyIdx2Hours(int nIdx){
		return mHourOpts[nIdx];
	}
	
	/**
	 * Refreshes the buffer label and the three checkboxes from the stored preferences.
	 */
	private void updateUiConfig() {
		Preference pPreference = Preference.getInstance();
		if (null != pPreference) {
			mAutoBuffer.setText(getAutoBufferPrompt());
			mAnimationCb.setChecked(mPref.isPageAnimating());
			mScreenOnCb.setChecked(mPref.isKeepAwake());
			mVolumeCb.setChecked(mPref.volumeKeyEnable());
		}
	}

	/**
	 * Builds the row label from the stored option. For example, option 1 gives the autobuffer text
	 * followed by " (" plus the always_buffer text plus ")".
	 */
	private String getAutoBufferPrompt() {
		Context pContext = getContext();
		String strPrompt = pContext.getString(R.string.autobuffer);

		int nOptionId = 0;
		switch (mPref.getBufferOption()) {
		case 0: {
			nOptionId = R.string.wifi_buffer;
			break;
		}
		case 1: {
			nOptionId = R.string.always_buffer;
			break;
		}
		case 2: {
			nOptionId = R.string.close;
			break;
		}
		default: {
			break;
		}
		}

		String strOption = pContext.getString(nOptionId);

		return new StringBuilder(strPrompt).append(" (").append(strOption)
			.append(")").toString();
	}

	@Override
	public void onRadioItemClick(int aIdx) {
		if(null != mActive){
			if (mActive == mRadioDialog){
			    mPref.setLoopHours(convertFrequencyIdx2Hours(aIdx));			    
			}else if (mActive == mBufferDialog){
				mPref.setBufferOption(aIdx);
				mAutoBuffer.setText(getAutoBufferPrompt());
			}
			mActive.dismiss();
			mActive = null;
		}
	}

	/**
	 * Rows are recycled through a RadioItemViewHolder. Each button is reset to unchecked before
	 * the check against mPickIdx, because a recycled row keeps its old state.
	 */
	public class CatalogSectionAdapter extends RadioAdapter {
		public CatalogSectionAdapter() {
			super(SettingPage.this.getContext());
		}

		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			RadioItemViewHolder aHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.catalog_section_item,
						null);
				aHolder = new RadioItemViewHolder();
				aHolder.mDetail = (TextView) convertView
						.findViewById(R.id.item_name);
				aHolder.mBt = (RadioButton) convertView
						.findViewById(R.id.item_bt);
				convertView.setTag(aHolder);
			} else {
				aHolder = (RadioItemViewHolder) convertView.getTag();
			}

			String aStr = mList.get(position);
			aHolder.mDetail.setText(aStr);
			aHolder.mBt.setChecked(false);
			if (mPickIdx == position) {
				aHolder.mBt.setChecked(true);
			}
			return convertView;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		if(mAnimationCb == buttonView){
			mPref.setPageAnimating(isChecked);
		}else if (mScreenOnCb == buttonView){
			mPref.setKeepAwake(isChecked);
		}else if (mVolumeCb == buttonView){
			mPref.setVolumeKey(isChecked);
		}
	}	
	
	private class RadioItemViewHolder {
		TextView mDetail;
		RadioButton mBt;
	}	
	
	/**
	 * One share target, built from a matched ResolveInfo.
	 */
	private class RecommItemInfo {		
		Drawable mIcon;
		String mLabel;
		String mPackageName;
	}
	
	private class ItemViewHolder {		
		ImageView mIcon;
		TextView mLabel;
	}
	
	
	/**
	 * Acts both as the share dialog's row source and as its click handler. loadShareDialog must
	 * set mDialog before the dialog is shown, because onRadioItemClick dismisses it.
	 */
	public class ShareViewAdapter extends RadioAdapter implements AppRadioDialog.OnRadioSelectListener {
		private List<RecommItemInfo> mData;
		private AppRadioDialog mDialog;

		public ShareViewAdapter() {
			super(SettingPage.this.getContext());
		}

		public void setData(final List<RecommItemInfo> aData) {
			mData = aData;

		}

		@Override
		public View getView(final int position, View convertView,
			final ViewGroup parent) {
			// Rows are recycled through ItemViewHolder. With no data, the inflated row is returned
			// empty.
			ItemViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(SettingPage.this.getContext(), R.layout.shareitem,
					null);
				holder = new ItemViewHolder();
				holder.mIcon = (ImageView) convertView
					.findViewById(R.id.item_icon);
				holder.mLabel = (TextView) convertView
					.findViewById(R.id.item_label);

				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			if (null != mData) {
				RecommItemInfo aInfo = mData.get(position);
				holder.mLabel.setText(aInfo.mLabel);
				holder.mIcon.setImageDrawable(aInfo.mIcon);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// No data set yet counts as an empty list.
			return (null == mData) ? 0 : mData.size();
		}

		@Override
		public Object getItem(final int position) {
			return (null == mData) ? null : mData.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public void onRadioItemClick(final int aIdx) {
			if (null != mData) {
				RecommItemInfo aItem = mData.get(aIdx);
				if (null != aItem) {
					Intent it = new Intent(Intent.ACTION_SEND);
					it.setPackage(aItem.mPackageName);
					
					String content = SettingPage.this.getString(R.string.share_info);					
					String downloadURL = SettingPage.this.getString(R.string.mobile_download_url);
					content = String.format(content,downloadURL);
					
					it.putExtra(Intent.EXTRA_TEXT, content);
					it.setType("text/plain");
					mDialog.dismiss();
					SettingPage.this.getContext().startActivity(it);
				}
			}
		}

	}
	
	@Override 
	protected void handleMessage(int nMessageId, Object aObject) {
		if(KShowQQInfo == nMessageId){
			loadCurAccountInfo();
		}
		super.handleMessage(nMessageId, aObject);
	};	
}
