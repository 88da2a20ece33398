/*
 * Collects usage statistics for the app and hands them to a StatisticEngine as text records. Each
 * record is one line of the form "logType|reportType|time|content". A single instance is kept in
 * UiStorage. setContext sets the log paths and builds a device and channel Profile that is passed
 * to the engine. recordActivateInfo builds a record from the IMSI, Wi-Fi IP and phone number.
 * doFinalize writes every non-zero AnalyzeCounter click count and an app-stop event, then stops
 * the engine and drops it. After that, every call that needs the engine does nothing.
 */
package com.gardevo.book.statistics;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.gardevo.book.R;
import com.gardevo.book.features.Constants;
import com.gardevo.book.features.utils.AppUtils;
import com.gardevo.book.framework.UiManager;
import com.gardevo.book.framework.UiStorage;
import com.gardevo.network.NetTask;
import com.gardevo.statistics.StatisticEngine;
import com.gardevo.utils.Telephony;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatisticManager implements UiStorage.Entity, StatisticEngine.AddTaskProcesser {

    /**
     * Field separator in every record line. Content is not escaped, so a "|" inside aContent adds
     * extra fields.
     */
    private static final String CONNSTR = "|";

    private static final String INROM = "N";

    private static final String PRODUCTNAME = "hunterbook";

    private static final String PLATFORM = "android";

    private static final String LC = "android";

    private static final String CHANNEL_FILE_NAME = "channel.ini";
    
    public final static String LOG_UPLOAD_PARAMETER_KEY = "entry";

    /**
     * Set to null by doFinalize. After that, record, uploadLogs and setStatisticPath do nothing.
     */
    private StatisticEngine mStatisticEngine = new StatisticEngine();

    private Profile mProfile;

    private ActivateInfo mActivateInfo;

    private Context mContext;

    private boolean mStartedFlag;


    /**
     * Synchronized, so two threads cannot both create and register an instance. The first call
     * creates the manager and stores it in UiStorage under its class. Later calls cast and return
     * the stored entity.
     */
    public synchronized static StatisticManager getInstance() {
        UiStorage.Entity pObject = UiStorage.getEntity(StatisticManager.class);
        StatisticManager pManager;
        if (pObject == null) {
            pManager = new StatisticManager();
            UiStorage.setEntity(pManager);
        } else {
            pManager = (StatisticManager) pObject;
        }
        return pManager;
    }

    /**
     * 设置Context
     * @param aContext Context
     */
    public void setContext(Context aContext) {
    	// A null context is ignored and the previous context and profile stay in place.
    	if (aContext != null) {
    		mContext = aContext;
        	// The SD path is the external storage root plus the package name. The app path is the
        	// private files directory. Each call then replaces the profile and sends its string
        	// form to the engine.
        	setStatisticPath(Environment.getExternalStorageDirectory().getAbsolutePath()
    				+ File.separator + aContext.getPackageName(),
    				aContext.getFilesDir().getAbsolutePath());
        	mProfile = new Profile();
    		initProfile();
    		if (mStatisticEngine != null) {
    			mStatisticEngine.setProfile(mProfile.toString());
    		}
    	}
    }

    @Override
    public void doFinalize() {
        // Counters and the stop event are recorded before the engine is stopped, because record
        // does nothing once the engine is null.
        recordActionCount();
        long inter = AnalyzeCounter.getUseTime();
        this.record(EventConfig.KEventType_App, EventConfig.KEventType_App_STOP,
                "app_exit:" + inter);

        if (mStatisticEngine != null) {
            mStatisticEngine.stop();
            mStatisticEngine = null;
        }
    }

    /**
     * 获取渠道Id
     * @return 渠道Id
     */
    public String getChannelId() {
    	// Returns "" before setContext has built a profile.
    	return mProfile != null? mProfile.getChannelID(): "";
    }
    
    private void recordActionCount() {
        // Report types start at 1, while the counter arrays are read at nClick - 1. For example,
        // nClick 3 reads mShelfClickCounter[2] and records report type 3 with the count as
        // content. Zero counts are skipped.
        for (int nClick = 1; nClick < EventConfig.KEventType_Frame_Max; nClick++) {
            int nCount = AnalyzeCounter.getFrameItemCount(nClick);
            if (nCount > 0) {
                this.record(EventConfig.KEventType_FrameAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }
        // Fixed upper bounds such as 5, 4 and 17 require each counter array to hold at least that
        // many entries. A shorter array throws ArrayIndexOutOfBoundsException.
        for (int nClick = 1; nClick <= 5; nClick++) {
            int nCount = AnalyzeCounter.mShelfClickCounter[nClick - 1];
            if (nCount > 0) {
                this.record(EventConfig.KEventType_ShelfAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }
        for (int nClick = 1; nClick < EventConfig.KEventType_Market_Max; nClick++) {
            int nCount = AnalyzeCounter.mMarketClickCounter[nClick - 1];
            if (nCount > 0) {
                this.record(EventConfig.KEventType_MarketAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }

        for (int nClick = 1; nClick < EventConfig.KEventType_Read_Max; nClick++) {
            int nCount = AnalyzeCounter.getReadItemCount(nClick);
            if (nCount > 0) {
                this.record(EventConfig.KEventType_ReadAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }

        for (int nClick = 1; nClick <= 5; nClick++) {
            int nCount = AnalyzeCounter.mDetailClickCounter[nClick - 1];
            if (nCount > 0) {
                this.record(EventConfig.KEventType_DetailPageAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }
        for (int nClick = 1; nClick <= 4; nClick++) {
            int nCount = AnalyzeCounter.mBillboardClickCounter[nClick - 1];
            if (nCount > 0) {
                this.record(EventConfig.KEventType_BillboardAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }

        for (int nClick = 1; nClick <= 17; nClick++) {
            int nCount = AnalyzeCounter.mCategoryClickCounter[nClick - 1];
            if (nCount > 0) {
                this.record(EventConfig.KEventType_CategoryAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }

        for (int nClick = 1; nClick <= 4; nClick++) {
            int nCount = AnalyzeCounter.mSearchClickCounter[nClick - 1];
            if (nCount > 0) {
                this.record(EventConfig.KEventType_SearchAction, nClick,
                        new StringBuilder().append(nCount).toString());
            }
        }
    }

    /**
     * Engine callback run before a network task is added. It is skipped until a context is set,
     * and otherwise hands the task to AppUtils.processTask with false.
     */
    public void preTaskAdd(NetTask aTask) {
    	if (aTask != null && mContext != null) {
    		AppUtils.processTask(mContext, aTask, false);
    	}
    }

    /**
     * 设置统计路径
     * @param aSDStatisticPath SD卡统计路径
     * @param aAppStatisticPath App统计路径
     */
    public void setStatisticPath(String aSDStatisticPath, String aAppStatisticPath) {
    	if (mStatisticEngine != null) {
    		mStatisticEngine.setStaticsPath(aSDStatisticPath, aAppStatisticPath);
    	}
    }
    
    /**
     * 记录统计信息
     * @param aLogType 日志类型
     * @param aReportType 日志上报类型
     * @param aContent 统计内容
     */
    public void record(int aLogType, int aReportType, String aContent) {
    	if (mStatisticEngine != null) {
    		StringBuffer strBuffer = new StringBuffer();
            // For example, record(3, 2, "5") produces "3|2|" followed by the current time, "|" and
            // "5".
            strBuffer.append(aLogType).append(CONNSTR);
            strBuffer.append(aReportType).append(CONNSTR);
            strBuffer.append(getTime()).append(CONNSTR);
            strBuffer.append(aContent);
            mStatisticEngine.record(strBuffer.toString());
    	}
    }

    /**
     * 提交统计日志文件
     */
    public void uploadLogs() {
    	if (mStatisticEngine != null) {
    		mStatisticEngine.uploadLogs();
    	}
    }

    /**
     * Rebuilds the activation info on every call and records it with report type 0. Does nothing
     * without a context.
     */
    public void recordActivateInfo() {
    	if (mContext != null) {
    		recordActivateInfo(mContext);
    		if (mActivateInfo != null) {
    			record(EventConfig.KEventType_Activate, 0, mActivateInfo.toString());
    		}
    	}
    }

    /**
     * Registers itself as the engine's add-task processer and sets the upload host, port and the
     * "entry" parameter key. Private, so instances come only from getInstance.
     */
    private StatisticManager() {
    	mStatisticEngine.setAddTaskProcesser(this);
        mStatisticEngine.setUploadHost(Constants.HOST_APP_LOG);
        mStatisticEngine.setParameterKey(LOG_UPLOAD_PARAMETER_KEY);
        mStatisticEngine.setUploadPort(Constants.HTTP_PORT);
        setStartedFlag(false);
    }

    private void initProfile() {
    	if (mProfile != null && mContext != null) {
    		mProfile.setType(EventConfig.KEventType_Profile);
    		mProfile.setPlatform(PLATFORM);
    		mProfile.setSDKVersion(String.valueOf(Build.VERSION.SDK_INT));
    		mProfile.setDeviceInfo(new StringBuilder().append(Build.MANUFACTURER)
    				.append(" ").append(Build.MODEL).toString());
    		mProfile.setProduct(mContext.getString(R.string.app_name));
    		// A missing or malformed channel.ini gives null, which is stored as channel "0".
    		String aChannelID = readChannelID(mContext);
    		mProfile.setChannelID((aChannelID != null)? aChannelID: "0");
    		String aDeviceID = Telephony.getDeviceId(mContext);
    		mProfile.setDeviceID(aDeviceID);
    		mProfile.setProductType(mContext.getString(R.string.app_name));
    		StringBuffer mVersion = null;
    		// If getVersionName throws, the version is set to null rather than a partial string.
    		try {
    			mVersion = new StringBuffer();
    			mVersion.append(PRODUCTNAME).append("_").append(PLATFORM).append("_")
    					.append(UiManager.getVersionName());
    		} catch (Exception e) {
    			mVersion = null;
    			e.printStackTrace();
    		}
    		mProfile.setVersion((mVersion == null) ? null : mVersion.toString());
    	}
    }

    private String getTime() {
    	// A new formatter is made per call, so no SimpleDateFormat (not thread-safe) is shared. It
    	// uses the device's default time zone.
    	DateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
    	return df.format(new Date());
    }

	private String readChannelID(Context aContext) {
		String aChannelID = null;
		try {
			InputStream pIns = aContext.getAssets().open(CHANNEL_FILE_NAME);
			// Lines of the asset are joined with no separator.
			String pContent = readFileContent(pIns);
			pIns.close();
			if (pContent != null && pContent.length() > 0) {
				// Content must contain exactly one "=". "channel=12" gives "12". "a=b=c", text
				// with no "=", and "channel=" (split drops the trailing empty string) all give
				// null.
				String[] pArray = pContent.split("=");
				if (pArray != null && pArray.length == 2) {
					aChannelID = pArray[1];
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return aChannelID;
	}

	/**
	 * Returns all lines concatenated without newlines, or null for a null stream.
	 */
	private String readFileContent(InputStream aIns) throws IOException {
		if (aIns != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(aIns));
			StringBuffer strBuffer = new StringBuffer();
			String aLine;
			while ((aLine = br.readLine()) != null) {
				strBuffer.append(aLine);
			}
			return strBuffer.toString();
		}
		return null;
	}

	private ActivateInfo recordActivateInfo(Context aContext) {
		if (aContext == null) {
			return null;
		}

		// Replaced on each call. Null IMSI, IP or phone number become "", and guid is always "".
		mActivateInfo = new ActivateInfo();
		mActivateInfo.setGuid("");
		String temp = getIMSI(aContext);
		temp = (temp == null)?"":temp;
		mActivateInfo.setImsi(temp);
		temp = getIP(aContext);
		temp = (temp == null)?"":temp;
		mActivateInfo.setIp(temp);
		temp = Telephony.getPhoneNumber(aContext);
		temp = temp == null? "":temp;
		mActivateInfo.setPhoneNumber(temp);
		mActivateInfo.setLc(LC);
		mActivateInfo.setInrom(INROM);
		return mActivateInfo;
	}

	private String getIP(Context aContext) {
		if (aContext == null) return null;

		WifiManager wifiManager = (WifiManager) aContext
				.getSystemService(Context.WIFI_SERVICE);

		// Loop used as a breakable block that runs at most once. It returns null when there is no
		// Wi-Fi manager, no connection info, or IP 0, which means not connected.
		for (;;) {
			if (wifiManager == null)
				break;
			WifiInfo wi = wifiManager.getConnectionInfo();
			if (wi == null)
				break;
			int ip = wi.getIpAddress();
			if (ip == 0) break;
			return ipIntToString(ip);
		}
		return null;
	}

	private String ipIntToString(int ip) {
		String suffix = "";
			suffix += ip & 0xFF;
			suffix += ".";
			ip = ip >> 8;
			suffix += ip & 0xFF;
			suffix += ".";
			ip = ip >> 8;
			suffix += ip & 0xFF;
			suffix += ".";
			ip = ip >> 8;
			suffix += ip & 0xFF;
		return suffix;
	}

	private String getIMSI(Context aContext) {
		if (aContext == null) return null;

		TelephonyManager telManager = (TelephonyManager) aContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId can return null when no SIM identity is available. The caller turns that
		// into "".
		return telManager.getSubscriberId();
	}

	public void setStartedFlag(boolean aFlag) {
    	mStartedFlag = aFlag;
    }

    public boolean isStartedFlag() {
    	return mStartedFlag;
    }
}
