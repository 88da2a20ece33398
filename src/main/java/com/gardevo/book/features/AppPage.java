/*
 * Base page that the app's screens extend: it fixes orientation and slide animations, builds the
 * shared progress, feedback and menu dialogs once, and stores them in AppUtils for every later
 * page to fetch by TObject key. Lifecycle hooks record start, resume and suspend statistics and
 * rebind the shared menu and media observer to whichever page is active. Dialogs, toasts and
 * version-check results flow through postMessage into handleMessage, and dialog buttons flow
 * through onDialogClick into onButtonClick. The inner feedback dialog sends a network task and
 * reports its outcome back to the page that opened it as posted messages.
 */
package com.gardevo.book.features;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.features.utils.MediaStateReceiver;
import com.gardevo.book.features.utils.Preference;
import com.gardevo.book.features.utils.Version;
import com.gardevo.book.framework.UiManager;
import com.gardevo.book.framework.UiPage;
import com.gardevo.book.notification.Scheduler;
import com.gardevo.book.service.ClearExpiredDataService;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.book.statistics.StatisticManager;
import com.gardevo.book.views.AppDialog;
import com.gardevo.book.views.DarkDialog;
import com.gardevo.book.views.MenuDialog;
import com.gardevo.book.views.MenuView;
import com.gardevo.book.views.MsgDialog;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;
import com.gardevo.utils.Telephony;

public class AppPage extends UiPage implements MenuView.OnMenuClickListener, AppDialog.OnClickListener,
										MediaStateReceiver.MediaStateObserver
{	
	/**
	 * Events passed to onSdCardStateChange; only EVENT_SDCARD_MOUNTED marks media as ready, and
	 * every other value marks it not ready.
	 */
	protected static final int EVENT_SDCARD_BASE = 256;
	protected static final int EVENT_SDCARD_MOUNTED = 257;
	protected static final int EVENT_SDCARD_REMOVED = 258;
	protected static final int EVENT_SDCARD_UNMOUNTED = 259;
	
	/**
	 * Button id that onButtonClick maps to opening the system wireless settings.
	 */
	protected static final int KWirelessSetting = 2048;

	/**
	 * Dialog button ids; onButtonClick acts only on exit-yes and the two upgrade ids, and hands
	 * KExitNo, KAboutOkay and KAppOptUpdateNo on to the superclass.
	 */
	private static final int KButtonBase = 8192;
	private static final int KExitYes = 8193;
	private static final int KExitNo = 8194;
	private static final int KAboutOkay = 8195;
	private static final int KAppOptUpdateYes = 8196;
	private static final int KAppOptUpdateNo = 8197;
	private static final int KAppForceUpdate = 8198;    
    
	/**
	 * Message ids read by handleMessage; ids from KAppMessageIdUser upward match no case here and
	 * fall to the default branch.
	 */
	protected static final int KAppMessageIdBase = 0x300;
	
	private static final int KAppMessageFbSuss = 0x301;
	private static final int KAppMessageFbFail = 0x302;
	
	protected static final int KAppMessageVersionError = 0x303;
	protected static final int KAppMessageVersionNoUp = 0x304;
	protected static final int KAppMessageVersionOptionUp = 0x305;
	protected static final int KAppMessageVersionForceUp = 0x306;
	
	private static final int KAppMessageShowToast = 0x307;
	private static final int KAppMessageToastDismiss = 0x308;
	
	protected static final int KAppMessageIdUser = 0x400;
	
	/**
	 * Menu ids are offsets from KMenuBase; onItemSelected switches on them, and initMenuItems adds
	 * them in feedback, about, square, exit order.
	 */
	private static final int KMenuBase = 0x1000;
	protected static final int KMenuAbout = KMenuBase + 0x2;
	protected static final int KMenuExit = KMenuBase + 0x1;
	protected static final int KMenuFeedback = KMenuBase + 0x3;
	protected static final int KMenuAppSquare = KMenuBase + 0x4;
    
	/**
	 * Shared menu dialog, taken from the AppUtils cache in initMenuItems; while it is null the
	 * MENU key and hideMenu do nothing.
	 */
	private MenuDialog mMenuDialog = null;
    
    /**
     * True from the moment a toast is shown until the dismiss message 2000 ms later; makeToast
     * drops calls while it is set, and onActivate clears it.
     */
    private boolean mToasting = false;
    
    /**
     * Each constructor locks rotation and installs the same slide animations, so every page moves
     * the same way.
     */
    protected AppPage(int layoutId)
    {
        super(layoutId);    
        setCanRotate(false);
        
        setAnimation();
    }
    
    protected AppPage(int layoutId, boolean anim)
    {
        super(layoutId, anim);
        setCanRotate(false);
        
        setAnimation();
    }
    
    protected AppPage(int layoutId, boolean anim, boolean title)
    {
        super(layoutId, anim, title);
        setCanRotate(false);
        
        setAnimation();
    }

    /**
     * doInit runs after the superclass has created the page, so getContext is usable for building
     * the shared dialogs.
     */
    protected void onCreate()
    {
        super.onCreate();        
        doInit();
    }
    
    /**
     * The menu dialog and AppUtils are shared between pages, so the active page must register
     * itself again as menu listener and media observer. mToasting is reset so a dismiss message
     * left over from another page cannot block toasts here.
     */
    @Override
    protected void onActivate()
    {
    	if(mMenuDialog != null)
    	{
    		mMenuDialog.setOnMenuClickListener(this);
    	}
    	
    	AppUtils pUtils = AppUtils.getInstance();
    	if(pUtils != null)
    	{
    		pUtils.setMediaStateObserver(this);
    	}

    	mToasting = false;
    	super.onActivate();
    }   
    
    /**
     * Leaving the page only closes the shared menu, so it is not left open over the next page.
     */
    @Override
	public void onDeactivate()
	{
		hideMenu();
	}  

    /**
     * Pairs with onResume: sumForegroundTime adds the span since markForegroundTime, and that
     * period goes into the suspend record before logs are uploaded.
     */
    @Override
    protected void onSuspend()
    {
    	super.onSuspend();
    	AnalyzeCounter.sumForegroundTime();
    	
    	StatisticManager pStatastics = StatisticManager.getInstance();
    	pStatastics.record(3, 4, "app_suspend:" + AnalyzeCounter.mForegroundPeriod);
    	pStatastics.uploadLogs();
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	AnalyzeCounter.markForegroundTime();
    	
    	StatisticManager pStatastics = StatisticManager.getInstance();
    	pStatastics.record(3, 3, "app_resume");
    	pStatastics.uploadLogs();
	}
    
    /**
     * Both upgrade ids open the URL held by Version; the forced dialog has no other button, so
     * that is its only way out.
     */
    @Override
    protected void onButtonClick(int buttonId)
    {
        switch (buttonId)
        {
        	case KWirelessSetting:
        		Telephony.startWirelessSetting(getContext());
        		break;
        		
            case KExitYes:
                exitApp();
                break;
                
            case KAppForceUpdate:
            case KAppOptUpdateYes:
                Telephony.startAction(getContext(), Version.getInstance().getUpgradeUrl());
                break;
                
            case KExitNo:
            case KAppOptUpdateNo:
            default:
                super.onButtonClick(buttonId);
                break;
        }
    }
    
	/**
	 * AppDialog reports button presses here, so dialog buttons and page buttons share one switch
	 * in onButtonClick.
	 */
	public void onDialogClick(int buttonId)
	{
		onButtonClick(buttonId);
	}
	
	/**
	 * Each overload resolves resource ids to strings or fills defaults (cancel id and label 0 for
	 * a single button, dark mode off) and ends in the seven-argument version.
	 */
	protected Dialog makeDialog(int caption, int textId, int okayId, int okay, int cancelId, int cancel)
    {
        return makeDialog(getString(caption), getString(textId), okayId, okay, cancelId, cancel, false);
    }
	
	protected Dialog makeDialog(int caption, int textId, int okayId, int okay, int cancelId, int cancel, boolean darkMode)
    {
        return makeDialog(getString(caption), getString(textId), okayId, okay, cancelId, cancel, darkMode);
    }
	
	protected Dialog makeDialog(String caption, String text, int okayId, int okay, boolean darkMode)
	{
	    return makeDialog(caption, text, okayId, okay, 0, 0, darkMode);
	}
	
	protected Dialog makeDialog(String caption, String text, int okayId, int okay)
    {
        return makeDialog(caption, text, okayId, okay, 0, 0);
    }
	
	protected Dialog makeDialog(String caption, String text, int okayId, int okay, int cancelId, int cancel)
    {
        return makeDialog(caption, text, okayId, okay, cancelId, cancel, false);
    }
	
	/**
	 * Chooses the dark or plain dialog, wires this page as its click listener, shows it and
	 * registers it with setDialog; the button ids given here come back through onDialogClick.
	 */
	protected Dialog makeDialog(String caption, String text, int okayId, int okay, int cancelId, int cancel, boolean darkMode)
    {
		AppDialog pDialog = null;
		if(darkMode)
		{
			pDialog = new DarkDialog(getContext(), this);
		}
		else
		{
			pDialog = new AppDialog(getContext(), this);
		}
        
        pDialog.setProperty(caption, text, okay, cancel);
        pDialog.setButtonId(okayId, cancelId);
        pDialog.show();
        
        setDialog(pDialog);
        return pDialog;
    }
	
    protected void makeToast(int resId)
    {
        makeToast(getString(resId));
    }
    
    /**
     * The toast is posted rather than shown at once; killMessage drops a still-queued one first,
     * so two calls before the queue runs show only the second text. Calls are ignored while
     * mToasting is set or when msg is null or empty.
     */
    protected void makeToast(String msg)
    {
    	if(!mToasting
    	&& !TextUtils.isEmpty(msg))
        {
   			killMessage(KAppMessageShowToast);
        	postMessage(KAppMessageShowToast, msg);
        }
    }
    
    /**
     * Reuses the one progress dialog cached in doInit; txtId 0 gives empty text. It is shown and
     * registered only when hidden, so repeated calls just update text and cancelability.
     */
    protected void showProgress(int txtId, boolean cancelable)
    {
    	MsgDialog pDialog = (MsgDialog)AppUtils.getObject(AppUtils.TObject.EProgress);
    	pDialog.setText(txtId != 0 ? getString(txtId) : "");
    	pDialog.setCancelable(cancelable);
    	pDialog.setOnCancelListener(this);
    	
    	if(!pDialog.isShowing())
    	{
    		pDialog.show();
    		setDialog(pDialog);  
    	}
    }
    
    /**
     * Uses cancel rather than dismiss, so the cancel listener set in showProgress fires and
     * onCancel(DialogInterface) runs AppUtils.doCancel.
     */
    protected void hideProgress()
    {
    	MsgDialog pDialog = (MsgDialog)AppUtils.getObject(AppUtils.TObject.EProgress);
    	if(pDialog != null && pDialog.isShowing())
    	{
    		pDialog.cancel(); 
    	}
    }
 
    /**
     * Page-level cancel work, which includes AppUtils.doCancel, runs before the superclass handles
     * the dialog.
     */
    public void onCancel(DialogInterface dialog)
    {
        onCancel();
        super.onCancel(dialog);
    }
    
    protected boolean isSdCardReady()
    {
    	return AppUtils.getInstance().isMediaReady();
    }
    
    /**
     * Mounted sets media ready; removed and unmounted both clear it. The cache is cleared on every
     * event, whatever its value.
     */
    protected void onSdCardStateChange(int event)
    {
    	AppUtils.getInstance().setMediaReady(EVENT_SDCARD_MOUNTED == event);
    	CacheManager.getInstance(getContext()).clearCache();
    }
    	
	/**
	 * Called through the observer registered in onActivate; it forwards so subclasses can override
	 * the single handler.
	 */
	public void onMediaEvent(int event)
	{
		onSdCardStateChange(event);
	}
    
    private void setAnimation()
    {
        setForwardAnimIds(R.anim.in_rightleft, R.anim.out_rightleft);
        setBackwardAnimIds(R.anim.in_leftright, R.anim.out_leftright);
    }
    
    /**
     * Records activation once, guarded by a Preference flag, and the start event once while the
     * started flag stays set. The shared dialogs are then built and saved before
     * setObjectCached(true), so pages created later skip this block and fetch them from AppUtils.
     */
    private void doInit()
    {
        Context context = getContext();
    	
    	Preference pref = Preference.getInstance();
    	StatisticManager pStatistics = StatisticManager.getInstance();
    	if(pStatistics != null)
    	{
    		pStatistics.setContext(context);
    		if(pref != null)
    		{
    			if(!pref.isAppActivated())
    			{
    				pStatistics.recordActivateInfo();
    				pref.setAppActivated(true);
    			}
    		}
    		
    		if(!pStatistics.isStartedFlag())
    		{
    			pStatistics.record(3, 1, "app_start");
    			pStatistics.uploadLogs();
    			AnalyzeCounter.initAll();
    			pStatistics.setStartedFlag(true);
    		}
    	}
    	
        AppUtils pUtils = AppUtils.getInstance();
        if(!pUtils.objectCached())
        {    	
	        MsgDialog pProgress = new MsgDialog(context);
	        pProgress.setHold(true);
	        pProgress.showProgress(true);
	        pUtils.saveObject(pProgress);
	        
	        FeedbackDialog pFeedback = new FeedbackDialog(context);
	        pUtils.saveObject(pFeedback);
	        
	        MenuDialog pMenu = new MenuDialog(context);   
	        pUtils.saveObject(pMenu);
	        
	        // 清理一次过期数据
	        getContext().startService(new Intent(getContext(), ClearExpiredDataService.class));
	        
	        loadAccount();
	        
	        pUtils.setObjectCached(true);
	        
	        // Both schedules sit inside the one-time block, so they are set only when the shared
	        // objects are first built.
	        Scheduler.setAppExTask(getContext());
			Scheduler.setSyncTask(getContext(), 5000);
        }
    }
    
    private void loadAccount()
	{
	}
    
    /**
     * Runs messages queued by postMessage. Feedback results dismiss the feedback dialog before the
     * toast. Each version-check result first hides the progress dialog started for the check.
     */
    protected void handleMessage(int msg, Object obj)
    {
        switch (msg)
        {
        	case 257:
        		super.showInputMethod();
        		break;
        		
        	case KAppMessageFbSuss:
        		FeedbackDialog pFeedbackSuss = (FeedbackDialog)AppUtils.getObject(AppUtils.TObject.EFeedback);
				if(pFeedbackSuss != null)
				{
					pFeedbackSuss.dismiss();
					makeToast(R.string.feedback_succ);
				}					
        		break;
        		
        	case KAppMessageFbFail:
        		FeedbackDialog pFeedbackFail = (FeedbackDialog)AppUtils.getObject(AppUtils.TObject.EFeedback);
				if(pFeedbackFail != null)
				{
					pFeedbackFail.dismiss();
					makeToast(R.string.feedback_err);
				}
        		break;
        	
        	case KAppMessageVersionError:
        		hideProgress();
				makeToast(R.string.network_error);
        		break;
        	
        	case KAppMessageVersionNoUp:
        		hideProgress();
        		makeToast(R.string.message_no_upgrade);
        		break;
        	
        	// Prefers the message supplied by Version and falls back to the built-in text when it
        	// is null or empty; the dialog offers upgrade now or later.
        	case KAppMessageVersionOptionUp:
        		hideProgress();
        		String pMessageOpt = Version.getInstance().getMessage();
        		if(TextUtils.isEmpty(pMessageOpt))
        		{
        			pMessageOpt = getString(R.string.message_optional_upgrade);
        		}
        		
        		makeDialog(getString(R.string.title_app_upgrade), pMessageOpt, KAppOptUpdateYes, R.string.upgrade_execute, KAppOptUpdateNo, R.string.upgrade_later);
        		break;
        		
        	// Passes no cancel button, so the forced-upgrade dialog has only the upgrade action.
        	case KAppMessageVersionForceUp:
        		hideProgress();
        		String pMessageForce = Version.getInstance().getMessage();
        		if(TextUtils.isEmpty(pMessageForce))
        		{
        			pMessageForce = getString(R.string.message_force_upgrade);
        		}
        		
        		makeDialog(getString(R.string.title_app_upgrade), pMessageForce, KAppForceUpdate, R.string.upgrade_app);
        		break;
        		
        	// Builds the toast from the msg_dialog layout with the posted string as text, centered
        	// and short. It then holds mToasting for 2000 ms, during which makeToast drops new
        	// messages.
        	case KAppMessageShowToast:        		 
				Toast pToast = new Toast(getContext());
				pToast.setGravity(Gravity.CENTER, 0, 0);
				pToast.setDuration(Toast.LENGTH_SHORT);
				LayoutInflater inflate = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    View pLayout = inflate.inflate(R.layout.msg_dialog, null);
			    if (pLayout != null)
			    {	        	
			    	TextView pMessage = (TextView)pLayout.findViewById(R.id.msg_dialog_text);
			    	pMessage.setText((String)obj);
			    	pToast.setView(pLayout);
			    }
				pToast.show();
				
				Logger.log("Duration = " + pToast.getDuration());

				mToasting = true;
				postMessage(KAppMessageToastDismiss, null, 2000);
        		break;
        		
        	case KAppMessageToastDismiss:
        		mToasting = false;
        		break;
        		
        	default:
        		break;
        }
    }
    
	/**
	 * Only notify actions are handled. The click is counted and the notification at the bundle's
	 * offset (0 without a bundle) is dismissed. If the cached novel is found, its last-read
	 * chapter and the welcome flag are added to the bundle before opening it.
	 */
	protected void handleData(String action, String value, Bundle data)
	{
		if(action != null && action.length() > 0)
		{
			if(Scheduler.isNotifyAction(action))
			{
				AnalyzeCounter.clickShelfItemOnce(2);
				
				int offset = 0;
				if(data != null)
				{
					offset = data.getInt("offset");
				}
				
				Scheduler.dismiss(getContext(), offset);
				
				// A notify action without a bundle names no novel, so nothing is opened.
				String md = data != null ? data.getString(Constants.KNovelMD) : null;
				Novel novel = CacheManager.getInstance(getContext()).getNovel(md);
				
				if(novel != null)
				{
					data.putString(Constants.KChapterCMD, novel.mLastReadChapter);
					boolean fromWelcome = fromWelcome();
					data.putBoolean(Constants.KWelcome, fromWelcome);
					
					if(!fromWelcome)
					{
						onNotification(data);
					}
				}
			}
		}
	}
	
	/**
	 * When this returns true, handleData still writes the flag into the bundle but does not call
	 * onNotification.
	 */
	protected boolean fromWelcome()
	{
		return false;
	}
	
	/**
	 * Hands the bundle, now holding the chapter and welcome flag, on as a read-novel event.
	 */
	protected void onNotification(Bundle data)
	{
		postEvent(AppConfig.KReadNovel, data);
	}
	
    /**
     * The menu dialog is shared, so items are added only when it is still empty; otherwise each
     * page would add another set of four.
     */
    protected void initMenuItems()
    {
    	mMenuDialog = (MenuDialog)AppUtils.getObject(AppUtils.TObject.EMenu);
    	if(mMenuDialog != null && !mMenuDialog.hasItems())
    	{	
	        mMenuDialog.addMenuItem(0, KMenuFeedback, R.string.feedback, R.drawable.menu_feedback);        
	        mMenuDialog.addMenuItem(0, KMenuAbout, R.string.about, R.drawable.menu_about);
	        mMenuDialog.addMenuItem(0, KMenuAppSquare, R.string.app_square, R.drawable.menu_appsquare);
	        mMenuDialog.addMenuItem(0, KMenuExit, R.string.exit, R.drawable.menu_exit);
    	}
    }
	
    /**
     * Back first closes an open menu and consumes the key; only with no menu showing does normal
     * back handling run.
     */
    protected boolean handleBack()
    {
		return hideMenu() ? true : super.handleBack();
    }
    
    /**
     * Reacts only to the first key-down, ignoring auto-repeat. MENU toggles: an open menu is
     * closed, otherwise it is shown and counted. It always returns false, so the key is never
     * reported as consumed.
     */
    protected boolean handleKeyEvent(int action, int keyCode, KeyEvent event)
    {
        if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_MENU:
                	if(!hideMenu() && mMenuDialog != null)
                	{
                		mMenuDialog.show();
                		setDialog(mMenuDialog);
                		
                		AnalyzeCounter.clickFrameItemOnce(4);
                	}
                    break;
                    
                default:
                    break;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true only when a showing menu was dismissed, which lets handleBack and the MENU key
     * tell closing from opening.
     */
    protected boolean hideMenu()
    {
    	boolean hided = false;
    	if(mMenuDialog != null && mMenuDialog.isShowing())
    	{
    		mMenuDialog.dismiss();
    		hided = true;
    	}
    	
    	return hided;
    }
    
	/**
	 * The menu is closed before the action runs, so a dialog opened by the item does not sit under
	 * it.
	 */
	public void onMenuClick(int menuId) 
	{
		hideMenu();
		onItemSelected(menuId);
	}
	
	/**
	 * Always returns true, including for ids passed to the superclass.
	 */
	public boolean onItemSelected(int menuId)
	{	
		switch(menuId)
		{
			case KMenuExit:
				makeDialog(R.string.app_name, R.string.exit_confirm, KExitYes, R.string.okay, KExitNo, R.string.cancel);   			
				break;
				
			// The about text fills the app name, version name and channel into one format string;
			// an empty channel id is replaced by a fixed fallback.
			case KMenuAbout:
				String channel = StatisticManager.getInstance().getChannelId();
				if(TextUtils.isEmpty(channel))
				{
					channel = "007";
				}
				String about = getContext().getString(R.string.about_app, getString(R.string.app_name), getVersionName(), channel);
				makeDialog(getString(R.string.about), about, KAboutOkay, R.string.okay);
				break;
				
			// setCurrent routes results and toasts to this page. The fields are set after show
			// because the dialog binds its views in onCreate, which runs on its first show; the
			// contact is prefilled from Preference and the content cleared.
			case KMenuFeedback:
				FeedbackDialog pDialog = (FeedbackDialog)AppUtils.getObject(AppUtils.TObject.EFeedback);
				pDialog.setCurrent(this);
				setDialog(pDialog);
				pDialog.show();
				pDialog.mContactView.setText(Preference.getInstance().getQQ());
				pDialog.mContentView.setText("");
				break;
				
			case KMenuAppSquare:
				postEvent(AppConfig.KShowAppSquare, null);
				break;
				
			default:
				super.onItemSelected(menuId);
				break;				
		}
		
		return true;
	}
    
    /**
     * Cancels pending AppUtils work before the superclass cancel runs.
     */
    protected void onCancel()
    {
        AppUtils.doCancel();
        super.onCancel();
    }
    
    /**
     * Feedback form cached once in AppUtils: OK sends the trimmed text as an HTTP GET task.
     * handleResult then posts success or failure to the owning page, whose handleMessage dismisses
     * this dialog and shows a toast.
     */
    private class FeedbackDialog extends Dialog implements View.OnClickListener, NetTask.IObserver
	{
		private TextView mOKBtn;
		private TextView mCancelBtn;
		private EditText mContactView;
		private EditText mContentView;
		private String mStrFeedBack;
		private String mStrqq;
		/**
		 * Set by setCurrent before showing; onClick and handleResult dereference it.
		 */
		private AppPage mCurrent;

		public FeedbackDialog(Context context)
		{			
			super(context, R.style.Dialog);
		}
		
		private Window mWindow;
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.feedback_dialog);
			
			mOKBtn = (TextView)findViewById(R.id.dialog_btn_positive);
			mOKBtn.setOnClickListener(this);
			mCancelBtn = (TextView)findViewById(R.id.dialog_btn_negative);
			mCancelBtn.setOnClickListener(this);
			
			mContactView = (EditText)findViewById(R.id.contact);
			mContentView = (EditText)findViewById(R.id.content);
			
			setProperty();
		}
		
		/**
		 * Empty content after trimming only shows a toast and leaves the dialog open; otherwise
		 * any progress is hidden before submitting. Cancel simply dismisses.
		 */
		public void onClick(View v)
		{
			if(v == mOKBtn)
			{
				mStrqq = mContactView.getText().toString().trim();
				mStrFeedBack = mContentView.getText().toString().trim();
				if(mStrFeedBack == null || mStrFeedBack.length() <= 0)
				{
					mCurrent.makeToast(R.string.feedback_empty_message);
				}
				else
				{
					mCurrent.hideProgress();
					submitFeedback();
				}
			}
			else if(v == mCancelBtn)
			{
				dismiss();
			}
		}
		
		/**
		 * Clearing the content on stop means a reopened form starts with an empty message.
		 */
		protected void onStop()
		{
			super.onStop();
			if(mContentView != null)
			{
				mContentView.setText("");
			}
		}
		
		void setCurrent(AppPage current)
		{
			mCurrent = current;
		}
		
		/**
		 * Contact and formatted content are URL-encoded and the other parameters are fixed values;
		 * the task is queued through AppUtils and a progress dialog covers the wait.
		 */
		protected void submitFeedback()
		{
			if (mStrFeedBack.length() > 0)
			{
				// The command id TASK_TYPE_FEEDBACK must match the check in handleResult, or the result is
				// ignored.
				NetTask pTask = AppUtils.obtainTask(Constants.HOST_FEEDBACK, Constants.HTTP_PORT, Constants.TASK_TYPE_FEEDBACK, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
				pTask.addParam("url", HttpUtils.encodeUrl("http://wap.soso.com"));
				pTask.addParam("rurl", "");
				pTask.addParam("key", "");  
				pTask.addParam("cp", "252");                	
				pTask.addParam("qq", HttpUtils.encodeUrl(mStrqq));
				pTask.addParam("entry", "913");
				pTask.addParam("ud", HttpUtils.encodeUrl(formatContent(mStrFeedBack)));
				pTask.addParam("contact", "");
				
				AppUtils.addTask(pTask);
				mCurrent.showProgress(0);
			}
		}
		
		
		/**
		 * Appends build and device details to mStrFeedBack in the form
		 * text(name#code|model|sdk|release|deviceId); for example "hi" with version 2.1 code 21
		 * gives "hi(2.1#21|" followed by the model, SDK, release and device id.
		 */
		private String formatContent(String content) 
		{
			StringBuffer sb = new StringBuffer();
			sb.append(mStrFeedBack);
			sb.append("(");
			sb.append(UiManager.getVersionName() + "#" + UiManager.getVersionCode());
			sb.append("|");
			sb.append(Build.MODEL);
			sb.append("|");
			sb.append(Build.VERSION.SDK);
			sb.append("|");
			sb.append(Build.VERSION.RELEASE);
			sb.append("|");
			
			Context pContext = getContext(); 
			String deviceId = Telephony.getDeviceId(pContext);
			sb.append(deviceId);
			
			sb.append(")");
			content = sb.toString();
			Logger.log(content);
			return content;
		}

		/**
		 * Progress chunks are not used; only the final result matters.
		 */
		public void notifyData(byte[] buffer, int size, int current)
		{}
	
		/**
		 * Progress is hidden for every result, but messages are posted only for the feedback
		 * command, success or failure by errorCode.
		 */
		public void handleResult(byte[] result, int command, int errorCode)
		{
			mCurrent.hideProgress();
			if(command == Constants.TASK_TYPE_FEEDBACK)
			{
				if(errorCode == NetConfig.ERROR_CODE_NONE)
				{
					mCurrent.postMessage(KAppMessageFbSuss, null);
				}	
				else
				{
					mCurrent.postMessage(KAppMessageFbFail, null);
				}
			} 
		}
		
		/**
		 * Called from onCreate after the buttons are bound, since it sizes them. The window takes
		 * 90% of the screen width and each button two fifths of that: 1080 px gives 972 and 388.
		 * Pan mode keeps the focused field visible above the keyboard.
		 */
		private void setProperty()
		{
			mWindow = getWindow();
			if(mWindow != null)
			{
		        DisplayMetrics dm = new DisplayMetrics();
		        mWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
		        
				WindowManager.LayoutParams lp = mWindow.getAttributes();
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				lp.width = (int)(dm.widthPixels * 0.9);
				int btnWidth = lp.width * 2 / 5;
				mOKBtn.setWidth(btnWidth);
				mCancelBtn.setWidth(btnWidth);
				mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		}
		
	}	
}
