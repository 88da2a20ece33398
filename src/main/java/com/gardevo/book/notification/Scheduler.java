/*
 * Runs background book work off alarms and broadcasts: a periodic check for updates to subscribed
 * books, a data sync for categories and banners, and an on-demand fetch of exchange-app data. Each
 * alarm action arrives in onReceive, which queues a network task on a shared agent with this
 * receiver as observer. Replies come back through handleResult: update replies drive parseBook,
 * local notifications and re-arming of the check alarm, and other replies are handed to the static
 * banner or exchange-app managers. The static alarm helpers cancel before they set, so each action
 * has at most one pending alarm.
 */
package com.gardevo.book.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.gardevo.book.R;
import com.gardevo.book.cache.CacheManager;
import com.gardevo.book.cache.Chapter;
import com.gardevo.book.cache.Novel;
import com.gardevo.book.features.Constants;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.framework.MainActivity;
import com.gardevo.book.framework.UiManager;
import com.gardevo.book.statistics.AnalyzeCounter;
import com.gardevo.book.statistics.EventConfig;
import com.gardevo.network.NetConfig;
import com.gardevo.network.NetTask;
import com.gardevo.network.NetworkAgent;
import com.gardevo.utils.HttpUtils;
import com.gardevo.utils.Logger;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Scheduler extends BroadcastReceiver implements NetTask.IObserver {
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms; setSyncTask(Context) uses it as the delay for the sync
	 * alarm.
	 */
	private static final long BANNER_INTERVAL = 1000 * 60 * 60 * 24; // 24小时刷新一次
	/**
	 * Added to the book's offset to form the notification tap request code, so books at different
	 * offsets get separate PendingIntents.
	 */
	private static final int REQUESTCODE_BASE = 0x10;
	private static final String ALARM_ACTION = "com.gardevo.novel.notification.alarm";// 本地通知定时器
	private static final String SYNC_ACTION = "com.gardevo.novel.notification.sync";//通知中心数据同步
	private static final String EXAPP_ACTION = "com.gardevo.novel.notification.exapp";/*延迟申请应用交换数据*/
	private static final String NOTIFY_ACTION = "com.gardevo.novel.notification";// 通知栏点击
	/**
	 * Added to a book's offset in notify and dismiss, so each offset maps to its own notification
	 * and the two methods address the same one.
	 */
	private static final int NOTIFICATION_ID = 0xf10;// 通知栏id

	/**
	 * Static, so the banner and exchange-app managers outlive any one receiver instance; they are
	 * created lazily in onReceive or in the public getters.
	 */
	private static BannerManager mManager;
	private static ExchangeAppManager mExAppManager;
	
	private Context mContext;
	/**
	 * Created lazily by getNetwork; addTask queues nothing while it is null.
	 */
	private NetworkAgent mAgent;//直接申请网络请求，用以完成同步数据功能
	

	/**
	 * SchedulerResult:
	 * 定时检测时的结果通知
	 * */
	public interface SchedulerResult{
		public static final int RESULT_OK    = 0;
		public static final int RESULT_ERROR = 1;//下载错误
		public void onResult(int iResult);
	}
	
	/**
	 * Holds at most one waiting caller: execAlarmTask stores it, and the first outcome of the
	 * update check (no subscriptions, a reply or a failure) reports to it once and clears it.
	 */
	private static SchedulerResult mSchedulerResult; 
	
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		if (aIntent == null || aContext == null) {
			return;
		}

		// The managers and their network agents are set up before dispatch because handleResult
		// writes replies through them.
		if (null == mManager) {
			mManager = new BannerManager(aContext);
		}

		if (mManager.getNetworkAgent() == null) {
			mManager.setNetworkAgent(getNetwork());
		}

		if (mExAppManager == null) {
			mExAppManager = new ExchangeAppManager(aContext);
		}
		
		if (mExAppManager.getNetworkAgent() == null) {
			mExAppManager.setNetworkAgent(getNetwork());
		}
		
		mContext = aContext;
		
		String strAction = aIntent.getAction();
		if (ALARM_ACTION.equals(strAction)) {
			CacheManager pManager = CacheManager.getInstance(aContext);
			if (pManager != null) {
				List<Novel> pSubscribed = pManager.getSubscribedNovelList();
				// A null or empty subscription list skips the query, but the caller is still
				// answered and the check alarm is still re-armed.
				int nSize = pSubscribed != null ? pSubscribed.size() : 0;
				if (nSize > 0) {
					NetworkAgent pAgent = getNetwork();
					// 订阅小说更新检查
					NetTask pTask = pAgent.obtainTask(Constants.PUSH_SERVER,
							Constants.HTTP_PORT, Constants.TASK_TYPE_QUERY_UPDATE, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
					String strCmds = "";
					int count = 0;
					// Joins up to ten IDs with commas; null or empty IDs are skipped and don't
					// count, so IDs "a", null, "b" give "a,b".
					for (Novel pNovel : pSubscribed) {
						if (pNovel == null || pNovel.mId == null
								|| pNovel.mId.length() <= 0) {
							continue;
						}

						strCmds += (strCmds.length() > 0 ? "," : "")
								+ pNovel.mId;
						// 只要前10个
						if(++count >= 10){
							break;
						}
					}

					pTask.addParam(Constants.KNovelMDs, strCmds);
					addTask(pTask);
				}else{
					if(mSchedulerResult != null){
						mSchedulerResult.onResult(SchedulerResult.RESULT_OK);
						mSchedulerResult = null;
					}
					setAlarmTask(mContext);
				}
			}
		} 
		else if(SYNC_ACTION.equals(strAction)){
			this.sendSyncTasks();
		}
		else if(EXAPP_ACTION.equals(strAction)){
			this.requestExchangeApps();
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(strAction)) {
			// After boot, both the update check and the sync alarm are set to fire after 5
			// seconds.
			setAllTask(aContext, 5000L);//5秒后申请网络发送同步请求
		}
	}
	
	/**
	 * sendSyncTasks:
	 * 发送同步请求及广告运营数据请求
	 * */
	private void sendSyncTasks(){
		//向服务器申请小说分类数据（定义为实时数据）
		this.requestCategory();

		//向服务器申请广告横幅数据
		this.requestBanners();
	}
	
	/**
	 * requestCategory:
	 * 请求小说分类数据
	 * */
	private void requestCategory(){
		/*
		 * 向服务器申请小说分类数据（定义为实时数据）
		 * 如果当前有正在进行项缓冲网络请求，则取消并重发
		 */
		NetworkAgent pAgent = this.getNetwork();
		// Any request of this type still in flight is cancelled first, so only the newest reply
		// gets written.
		pAgent.doCancel(Constants.TASK_TYPE_CATEGORY_UPDATE);
		NetTask pTask = pAgent.obtainTask(Constants.HOST_CATEGORY_UPDATE,Constants.HTTP_PORT,Constants.TASK_TYPE_CATEGORY_UPDATE,NetConfig.PROTOCOL_HTTP,NetConfig.HTTP_GET,this);
		addTask(pTask);
	}
	
	private void requestBanners() {
		NetworkAgent pAgent = getNetwork();
		
		pAgent.doCancel(Constants.TASK_TYPE_BANNERS);
		
		NetTask pTask = pAgent.obtainTask(Constants.HOST_NOVEL_BANNER,
				Constants.HTTP_PORT, Constants.TASK_TYPE_BANNERS,
				NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);

		if(pTask != null) {
			pTask.addParam(Constants.KCode, "novels");
			pTask.addParam(Constants.KVersion, UiManager.getVersionName());
			addTask(pTask);
		}
	}
	
	/**
	 * 请求交换应用数据
	 * */
	private void requestExchangeApps() {
		NetworkAgent pAgent = getNetwork();
		/*
		 * 向服务器申请应用交换数据（定义为实时数据）
		 * 如果当前有正在进行中缓冲网络请求，则取消并重发
		 */
		pAgent.doCancel(Constants.TASK_TYPE_EXCHANGE_APPS);

		NetTask pTask = pAgent.obtainTask(Constants.HOST_EXCHANGE_APPS,
				Constants.HTTP_PORT, Constants.TASK_TYPE_EXCHANGE_APPS,
				NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, this);
		
		addTask(pTask);
	}
	
	/**
	 * A task is passed through AppUtils.processTask before it is queued on this receiver's own
	 * agent.
	 */
	private void addTask(NetTask aTask){
		if (aTask != null && mAgent != null) {
			AppUtils.processTask(mContext, aTask,false);
			mAgent.addTask(aTask);
		}
	}

	@Override
	public void notifyData(byte[] aData, int aType, int aErrCode) {
		
	}

	@Override
	public void handleResult(byte[] aData, int aType, int aErrCode) {
		// Failed or empty replies only matter for the update check, which reports RESULT_ERROR and
		// re-arms its alarm; failed sync and exchange-app replies are dropped.
		if (aErrCode != NetConfig.ERROR_CODE_NONE || null == aData || aData.length <= 0) {
			if(aType == Constants.TASK_TYPE_QUERY_UPDATE){
				//下载错误
				if(mSchedulerResult != null){
					mSchedulerResult.onResult(SchedulerResult.RESULT_ERROR);
					mSchedulerResult = null;
				}
				setAlarmTask(mContext);
			}
			return;
		}

		String strNative = HttpUtils.byteArray2String(aData,
				"utf-8");
		if (TextUtils.isEmpty(strNative)) {
			return;
		}

		InputSource pSource = null;
		try {
			pSource = new InputSource(new StringReader(strNative));
		} catch (Exception e) {
			Logger.log(e.toString(), Logger.KError);
			e.printStackTrace();
			return;
		}

		try {
			Document pDocument = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(pSource);

			// The version is the text of the first element with the KVersion tag, or empty if
			// there is none; it is saved along with the raw bytes.
			String strVersion = "";
			NodeList aNodeItems = pDocument
					.getElementsByTagName(Constants.KVersion);
			if (aNodeItems != null && aNodeItems.getLength() > 0) {
				Node pChannel = aNodeItems.item(0);
				if (pChannel.hasChildNodes()) {
					strVersion = pChannel.getFirstChild().getNodeValue();
				}
			}

			if (Constants.TASK_TYPE_QUERY_UPDATE == aType) {
				NodeList aBooks = pDocument
						.getElementsByTagName(Constants.KBook);
				int nLength = aBooks != null ? aBooks.getLength() : 0;
				// The book's position in the reply becomes its offset, so with three books in one
				// reply each one gets its own notification id and request code.
				for (int nIdx = 0; nIdx < nLength; nIdx++) {
					Node pNode = aBooks.item(nIdx);
					if (Node.ELEMENT_NODE == pNode.getNodeType()) {
						parseBook((Element) pNode, nIdx);
					}
				}
				
				if(mSchedulerResult != null){
					mSchedulerResult.onResult(SchedulerResult.RESULT_OK);
					mSchedulerResult = null;
				}

				// 重新设置定时器
				setAlarmTask(mContext);
			}
			else if(Constants.TASK_TYPE_CATEGORY_UPDATE == aType){
				mManager.saveXMLSource(BannerManager.TYPE_CATEGORY, aData, strVersion, pDocument);
			}
			else if(Constants.TASK_TYPE_BANNERS == aType){
				mManager.saveXMLSource(BannerManager.TYPE_NOVEL_BANNER, aData, strVersion, pDocument);
			}
			else if(Constants.TASK_TYPE_EXCHANGE_APPS == aType){
				mExAppManager.saveXMLSource(ExchangeAppManager.TYPE_EX_APPS, aData, strVersion, pDocument);
			}
		} catch (Exception e) {
			Logger.log(e.toString(), Logger.KError);
			e.printStackTrace();
			if(aType == Constants.TASK_TYPE_QUERY_UPDATE){
				if(mSchedulerResult != null){
					mSchedulerResult.onResult(SchedulerResult.RESULT_ERROR);
					mSchedulerResult = null;
				}
				setAlarmTask(mContext);
			}
		}
	}

	public static void setAllTask(Context aContext, long nDelayMs) {
		setTask(aContext, nDelayMs, ALARM_ACTION);
		setTask(aContext, nDelayMs, SYNC_ACTION);
	}

	/**
	 * A zero or negative delay leaves the action's alarm cancelled and sets nothing, so
	 * setTask(ctx, 0, SYNC_ACTION) just stops syncing.
	 */
	public static void setTask(Context aContext, long nDelayMs, String strAction) {
		if (aContext == null) {
			return;
		}

		PendingIntent pPending = killTask(aContext, strAction);

		if (nDelayMs <= 0) {
			return;
		}

		AlarmManager pAlarmMgr = (AlarmManager) aContext
				.getSystemService(Context.ALARM_SERVICE);
		if (pAlarmMgr != null && pPending != null && nDelayMs > 0) {
			// RTC_WAKEUP uses wall-clock time and can wake the device when the alarm goes off.
			pAlarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ nDelayMs, pPending);
		}
	}

	/**
	 * Reads the period in hours as a string from the "LOOP_HOURS" preference; if it is unset or
	 * empty, the check alarm is not re-armed. For "6" the delay is 6 * 60 * 60 * 1000 = 21,600,000
	 * ms.
	 */
	public static void setAlarmTask(Context aContext) {
		SharedPreferences pPreferences = aContext.getSharedPreferences(
				"NOVEL_PREF", Context.MODE_PRIVATE);
		if (null != pPreferences) {
			String strHours = pPreferences.getString("LOOP_HOURS", "");
			if(!TextUtils.isEmpty(strHours)){
				int nHours = Integer.valueOf(strHours);
				long nDelayMs = nHours * 60 * 60 * 1000L;
				setTask(aContext, nDelayMs, ALARM_ACTION);
			}
		}
	}
	
	/**
	 * Runs an update check at once: it records the callback, drops any pending check alarm and
	 * broadcasts ALARM_ACTION, which onReceive then handles like a scheduled check.
	 */
	public static void execAlarmTask(Context aContext,SchedulerResult schedulerResult){
		mSchedulerResult = schedulerResult;
		killAlarmTask(aContext);//如果正在定时执行则先取消操作
		aContext.sendBroadcast(new Intent(Scheduler.ALARM_ACTION));
	}

	public static void killAlarmTask(Context aContext) {
		killTask(aContext, ALARM_ACTION);
	}


	public static void setSyncTask(Context aContext) {
		setTask(aContext, BANNER_INTERVAL, SYNC_ACTION);
	}
	
	/**
	 * Fires the exchange-app request almost at once, after 10 ms.
	 */
	public static void setAppExTask(Context aContext){
		setTask(aContext, 10, EXAPP_ACTION);
	}

	public static void setSyncTask(Context aContext, long nDelayMs) {
		setTask(aContext, nDelayMs, SYNC_ACTION);
	}

	/**
	 * Returns the PendingIntent it cancelled so setTask can reuse it; it matches the one set
	 * earlier because getPendingIntent builds an equal intent for the same action.
	 */
	private static PendingIntent killTask(Context aContext, String strAction) {
		AlarmManager pAlarmMgr = (AlarmManager) aContext
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pPending = getPendingIntent(aContext, strAction);
		pAlarmMgr.cancel(pPending);
		return pPending;
	}

	/**
	 * Posts nothing for a null context, id or name, or for a zero or negative chapter count.
	 */
	static void notify(Context aContext, String strMd, String strName,
			int nTotalNum, int nOffset) {
		if (aContext == null || strMd == null || strName == null
				|| nTotalNum <= 0) {
			return;
		}

		Context pAppCxt = aContext.getApplicationContext();
		if (pAppCxt == null) {
			return;
		}

		NotificationManager pManager = (NotificationManager) pAppCxt
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String strTricker = aContext.getString(R.string.app_name);
		long nWhen = System.currentTimeMillis();
		Notification.Builder pBuilder = new Notification.Builder(pAppCxt)
				.setSmallIcon(R.drawable.icon).setTicker(strTricker).setWhen(nWhen);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Since Android 8.0 a notification is shown only on a channel.
			pManager.createNotificationChannel(new NotificationChannel(NOTIFY_ACTION,
					strTricker, NotificationManager.IMPORTANCE_DEFAULT));
			pBuilder.setChannelId(NOTIFY_ACTION);
		}

		// Tapping opens MainActivity with action NOTIFY_ACTION, which isNotifyAction recognises,
		// and the book's offset and id as extras.
		Intent pIntent = new Intent(pAppCxt, MainActivity.class);
		pIntent.setAction(NOTIFY_ACTION);
		Bundle pBundle = new Bundle();
		pBundle.putInt("offset", nOffset);
		pBundle.putString(Constants.KNovelMD, strMd);
		pIntent.putExtras(pBundle);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code, so a repeat notice for an offset carries the latest book.
		PendingIntent pPending = PendingIntent.getActivity(pAppCxt,
				nOffset + REQUESTCODE_BASE, pIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String strUpdated = aContext.getString(R.string.novel_update_message);
		// Every "$0" in the message template is replaced with the total chapter count, for example
		// 120.
		String strMessage = strUpdated.replace("$0", "" + nTotalNum);
		Notification pNotification = pBuilder.setContentTitle(strName)
				.setContentText(strMessage).setContentIntent(pPending).build();
		// DEFAULT_ALL applies the system's default sound, vibration and lights.
		pNotification.defaults = Notification.DEFAULT_ALL;
		pManager.notify(nOffset + NOTIFICATION_ID, pNotification);
		
		// Counts each notification posted.
		AnalyzeCounter.clickShelfItemOnce(EventConfig.KEventType_PushTotalCount);
	}

	public static void dismiss(Context aContext, int nOffset) {
		if (aContext == null) {
			return;
		}

		NotificationManager pManager = (NotificationManager) aContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notice that notify posted for the same offset.
		pManager.cancel(nOffset + NOTIFICATION_ID);
	}

	public static boolean isNotifyAction(String strAction) {
		return NOTIFY_ACTION.equals(strAction);
	}

	public static BannerManager getBannerManager(Context aContext) {
		if (null == mManager) {
			mManager = new BannerManager(aContext);
		}

		return mManager;
	}
	
	public static ExchangeAppManager getExchangeAppManager(Context aContext){
		if(mExAppManager == null){
			mExAppManager = new ExchangeAppManager(aContext);
		}
		return mExAppManager;
	}

	/**
	 * Drops a book entry unless it has an id, a title and an update time; a missing chapter count
	 * is read as 0.
	 */
	private void parseBook(Element aElement, int nOffset) {
		if (aElement == null) {
			return;
		}

		String strMd = "";
		NodeList pMds = aElement.getElementsByTagName(Constants.KNovelMD);
		if (pMds != null && pMds.getLength() > 0) {
			Node pMd = pMds.item(0);
			if (pMd.hasChildNodes()) {
				strMd = pMd.getFirstChild().getNodeValue();
			}
		}

		if (TextUtils.isEmpty(strMd)) {
			return;
		}
		
		String strTitle = "";
		NodeList pTitle = aElement.getElementsByTagName(Constants.KTitle);
		if (pTitle != null && pTitle.getLength() > 0) {
			Node pNode = pTitle.item(0);
			if (pNode.hasChildNodes()) {
				strTitle = pNode.getFirstChild().getNodeValue();
			}
		}

		if (TextUtils.isEmpty(strTitle)) {
			return;
		}

		int nTotalNum = 0;
		NodeList pNumber = aElement
				.getElementsByTagName(Constants.KChapterNum);
		if (pNumber != null && pNumber.getLength() > 0) {
			Node pNumNode = pNumber.item(0);
			if (pNumNode.hasChildNodes()) {
				String strNum = pNumNode.getFirstChild().getNodeValue();
				nTotalNum = Integer.valueOf(strNum);
			}
		}

		String strLastTime = "";
		NodeList pLastTime = aElement.getElementsByTagName(Constants.KUpdateTime);
		if (pLastTime != null && pLastTime.getLength() > 0) {
			Node pNode = pLastTime.item(0);
			if (pNode.hasChildNodes()) {
				strLastTime = pNode.getFirstChild().getNodeValue();
			}
		}

		if (TextUtils.isEmpty(strLastTime)) {
			return;
		}

		CacheManager pManager = CacheManager.getInstance(mContext);
		if (pManager == null) {
			return;
		}

		Novel pNovel = pManager.getNovel(strMd);
		// Only cached books that have been read and whose chapter count changed are updated.
		if (pNovel == null
				|| TextUtils.isEmpty(pNovel.mLastReadChapter)
				|| nTotalNum == pNovel.mTotalChapterCount) {
			return;
		}

		// Only increases are added to the unread count. With a stored total of 100, 3 unread and a
		// server total of 105, the unread count becomes 8 and the total 105; with a server total
		// of 98 the unread count stays at 3 and the total becomes 98.
		pNovel.mNewChapterCount += nTotalNum - pNovel.mTotalChapterCount > 0 ? nTotalNum
				- pNovel.mTotalChapterCount
				: 0;
		pNovel.mTotalChapterCount = nTotalNum;
		pNovel.mLastUpdateTime = strLastTime;
		pManager.updateNovel(pNovel);

		// 清除章节缓冲数据
		pManager.clearAllChapters(pNovel.mId);
		
		if(isWifiNetwork()){
			// WiFi下预先下载新章节附近的章节
			int start = nTotalNum - pNovel.mNewChapterCount;
			requestChapterContent(Math.max(start - 10, 0),start + 9, mContext, strMd, strTitle,
					nTotalNum, nOffset);
		}
		else {
			// 本地通知，该书有新章节更新
			notify(mContext, strMd, strTitle, nTotalNum, nOffset);
		}
	}

	/**
	 * Fetches a range of chapter entries, moves the reading position to the chapter after the last
	 * one read and caches its content, then posts the notice. If the list request ends with any
	 * status other than request or response, the notice is posted without prefetching.
	 */
	private void requestChapterContent(int begin,int end,Context aContext, 
			final String strMd, final String strName, final int nTotalNum,
			final int nOffset) {
		if(TextUtils.isEmpty(strMd)){
			return;
		}
		
		final CacheManager pNovelMgr = CacheManager.getInstance(mContext);
		if(pNovelMgr != null) {
			pNovelMgr.requestList(strMd,begin, end,new CacheManager.CacheObserver() {

				@Override
				public void onNewStatus(int aStatus, int aErrCode,
						Object aObject, boolean aIsDownload) {
					// 下载完成
					if(aStatus != STATUS_RESPONSE){
						if (aStatus != STATUS_REQUEST) {
							Scheduler.notify(mContext, strMd, strName, nTotalNum, nOffset);
						}
						return;
					}

					// The last-read chapter is adjusted against the new list before the next
					// chapter is looked up.
					pNovelMgr.adjustLastReadChapter(strMd);
					Novel n = pNovelMgr.getNovel(strMd);
					if (n == null){
						// 下载中
						if (aStatus != STATUS_REQUEST) {
							 Scheduler.notify(mContext, strMd, strName, nTotalNum, nOffset);
						}
						return;
					}
					int curIndex = Chapter.getChapterIndex(n.mLastReadChapter);
					final List<Chapter> pChapters = pNovelMgr
							.getChapterList(strMd, curIndex + 1, 1);

					// If there is no chapter after the last one read, it returns here and posts no
					// notice.
					if (null == pChapters || pChapters.isEmpty()) {
						return;
					}
					final Chapter c = pChapters.get(0);
					pNovelMgr.getChapterContent(strMd, c.mId, true, true,
							new CacheManager.CacheObserver() {
								@Override
								public void onNewStatus(int aStatus,
										int aErrCode, Object aObject,
										boolean aIsDownload) {
									// Once the content arrives, the reading position moves to the
									// start of that chapter and is saved.
									if (aStatus == STATUS_RESPONSE) {
										Novel n = pNovelMgr.getNovel(strMd);
										if (n != null) {
											n.mLastReadChapter = c.mId;
											n.mLastReadChapterTitle = c.mTitle;
											n.mLastReadChapterSource = c.mSourceUrl;
											n.mLastReadOffset = 0;
											if (pNovelMgr != null) {
												pNovelMgr.updateNovel(n);
											}
										}
									}

									// Every status other than request posts the notice; later
									// calls replace it because it keeps the same id.
									if (aStatus != STATUS_REQUEST) {
										Scheduler.notify(mContext, strMd, strName,
												nTotalNum, nOffset);
									}
								}
							});
				}
			});
		}
	}
	
	private boolean isWifiNetwork(){
		ConnectivityManager connmgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns true while Wi-Fi is connected or connecting, so chapters are prefetched only
		// then.
		return networkInfo !=null ? networkInfo.isConnectedOrConnecting() : false;
	}

	private static PendingIntent getPendingIntent(Context aContext,
			String strAction) {
		Context pAppCxt = aContext.getApplicationContext();
		Intent pIntent = new Intent(pAppCxt, Scheduler.class);
		pIntent.setAction(strAction);
		
		// All three alarms use request code 0 and are told apart by their intent action.
		return PendingIntent.getBroadcast(pAppCxt, 0, pIntent,
				PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The same agent is returned on every call to this receiver instance.
	 */
	private NetworkAgent getNetwork() {
		if (mAgent == null) {
			mAgent = new NetworkAgent();
		}
		return mAgent;
	}
}
