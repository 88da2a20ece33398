/*
 * Keeps one shared utility object in UiStorage, created on first use by getInstance, that owns a
 * NetworkAgent, a MediaStateReceiver, a screen wake lock, a measured title-bar height and a small
 * list of cached UI objects. Network tasks go through addTask, which records the task type for
 * later cancellation and passes the task through processTask. processTask adds session and network
 * parameters and a WAP proxy when the active mobile APN needs one, and addTask then hands the task
 * to the agent. Static helpers query connectivity, airplane mode and storage, while instance
 * methods read or change brightness and the wake lock through the stored Context. doFinalize stops
 * the agent and receiver, releases the wake lock and drops the cached objects.
 */
package com.gardevo.book.features.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.gardevo.book.features.Constants;
import com.gardevo.book.framework.UiStorage;
import com.gardevo.network.NetTask;
import com.gardevo.network.NetworkAgent;
import com.gardevo.utils.Logger;
import com.gardevo.utils.Telephony;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements UiStorage.Entity so getInstance can store it and look it up by class; doFinalize is
 * the interface's teardown hook.
 */
public class AppUtils implements UiStorage.Entity {
    /**
     * Keys for getObject, each tied to a fixed position in mObjects, so objects must be saved in
     * the order EProgress, EFeedback, EMenu.
     */
    public enum TObject {
        EProgress,
        EFeedback,
        EMenu
    };

    /**
     * Port used with both WAP gateway addresses below when processTask sets a proxy.
     */
    private static final int PROXY_PORT           = 80;
    private static final String PROXY_3GWAP_CMWAP = "10.0.0.172";
    private static final String PROXY_CTWAP       = "10.0.0.200";

    /**
     * APN names compared case-insensitively with the active mobile network's extra info; the first
     * two share one gateway and the third uses the other.
     */
    private static final String APN_3GWAP = "3gwap";
    private static final String APN_CMWAP = "cmwap";
    private static final String APN_CTWAP = "ctwap";

    /**
     * API level compared with Build.VERSION.SDK_INT by the brightness-mode methods.
     */
    private static final int ANDROID_2_2_INT = 8;
    
    /**
     * Threshold in bytes for hasEnoughMassSapce: 10 × 1024 × 1024 = 10,485,760.
     */
    private static final int MAX_FREE_SPACE = 10 * 1024 * 1024; //10M.

    private Context mContext                     = null;
    private PowerManager mPowerMgr               = null;
    private PowerManager.WakeLock mWakeLock      = null;
    /**
     * Tracks whether the wake lock is held, so acquireWake and releaseWake each act only on a real
     * change of state.
     */
    private boolean mAcquired                    = false;
    private NetworkAgent mAgent                  = null;
    /**
     * Type of the last cancelable task, or -1 when none is recorded; read by the no-argument
     * doCancel.
     */
    private int mTaskType;
    private int mTitlebarHeight;
    /**
     * Positional cache read by getObject at indices 0 to 2.
     */
    private ArrayList<Object> mObjects           = new ArrayList<Object>(3);
    /**
     * Lets callers mark the cache as filled; clearObjects resets it.
     */
    private boolean mCached                      = false;

    private MediaStateReceiver mReceiver;
    /**
     * Set at initialize from whether external storage is mounted; afterwards it changes only
     * through setMediaReady.
     */
    private boolean mMediaReady;
    
    /**
     * 获得本类的静态实例.
     * @return AppUtils.
     */
    public static synchronized AppUtils getInstance() {
        // Synchronized so that two threads cannot both create and register an instance; a new
        // instance is registered first and then initialized, and later calls cast the stored
        // entity back.
        UiStorage.Entity pObject = UiStorage.getEntity(AppUtils.class);
        AppUtils pUtils;
        if (pObject == null) {
            pUtils = new AppUtils();
            UiStorage.setEntity(pUtils);
            pUtils.initialize();
        } else {
            pUtils = (AppUtils)pObject;
        }
        return pUtils;
    }
    
    /**
     * 获得一个网络任务实例.
     * @param aHost
     * @param aPort
     * @param aType
     * @param aProtocol
     * @param aMethod
     * @param aObserver
     * @return NetTask.
     */
    public static NetTask obtainTask(String aHost, int aPort, int aType, int aProtocol, int aMethod, NetTask.IObserver aObserver) {
        NetTask task = null;
        AppUtils pSelf = AppUtils.getInstance();
        // The agent is null once doFinalize has run, and then no task is returned.
        NetworkAgent agent = (pSelf == null ? null : pSelf.mAgent);
        if (agent != null) {
            task = agent.obtainTask(aHost, aPort, aType, aProtocol, aMethod, aObserver);
        }
        return task;
    }
    
    /**
     * 增加一个可取消的网络任务.
     * @param aTask
     * @return true or false.
     */
    public static boolean addTask(NetTask aTask) {
        return addTask(aTask, true);
    }
    
    /**
     * 增加一个网络任务，bExtraInfo为true时将apnkType(网络类型), apnName(接入点)和sid作为url参数.
     * @param aTask
     * @param bCancelable true: 记录任务类型, 以便doCancel()取消.
     * @param bExtraInfo
     * @return true or false.
     */
    public static boolean addTask(NetTask aTask, boolean bCancelable, boolean bExtraInfo) {
        boolean result = false;
        if (aTask != null) {
            AppUtils pSelf = AppUtils.getInstance();
            NetworkAgent pAgent = pSelf.mAgent;
            // Only cancelable tasks overwrite the recorded type, so doCancel() targets the type of
            // the most recent cancelable task.
            if (bCancelable) {
                pSelf.mTaskType = aTask.getType();
            }

            // Parameters and proxy are applied before the agent receives the task.
            AppUtils.processTask(UiStorage.getContext(), aTask, bExtraInfo);

            result = pAgent.addTask(aTask);
        }
        return result;
    }
    
    /**
     * 增加一个网络任务，将apnkType(网络类型), apnName(接入点)和sid作为url参数.
     * @param aTask
     * @param bCancelable true: 记录任务类型, 以便doCancel()取消.
     * @return true or false.
     */
    public static boolean addTask(NetTask aTask, boolean bCancelable) {
        return addTask(aTask, bCancelable, true);
    }
    
    /**
     * 处理网络任务.
     * @param aContext
     * @param aTask
     */
    public static void processTask(Context aContext, NetTask aTask, boolean bExtraInfo) {
        NetworkInfo pActive;

        // Nothing is changed unless a context and a task are given and an active or connecting
        // network is found.
        if (aContext != null && aTask != null) {
            pActive = AppUtils.getAvailableInfo(aContext);
        } else {
            pActive = null;
        }
        if (pActive != null) {
            int nType = pActive.getType();

            if (bExtraInfo) {
                String strSid;
                // The session id is added only when non-empty; the network type name is added
                // whenever bExtraInfo is set.
                Preference pPreference = Preference.getInstance();
                strSid = pPreference.getSID();
                if (!TextUtils.isEmpty(strSid)) {
                    aTask.addParam(Constants.KSid, strSid);
                }

                aTask.addParam(Constants.KApnType, pActive.getTypeName());
            }

            if (nType == ConnectivityManager.TYPE_MOBILE) {
                // For mobile networks the extra info holds the APN name; null becomes "" so the
                // comparisons and length check below need no null test.
                String strApnName = pActive.getExtraInfo();

                if (strApnName == null) {
                    strApnName = "";
                }

                // Example: an APN named "CMWAP" matches case-insensitively and gets the shared
                // gateway on port 80; any other APN leaves the proxy unset.
                if (APN_3GWAP.equalsIgnoreCase(strApnName) || APN_CMWAP.equalsIgnoreCase(strApnName)) {
                    aTask.setProxy(PROXY_3GWAP_CMWAP, PROXY_PORT);
                } else if (APN_CTWAP.equalsIgnoreCase(strApnName)) {
                    aTask.setProxy(PROXY_CTWAP, PROXY_PORT);
                }

                if (bExtraInfo) {
                    // An empty APN name is not sent as a parameter.
                    if (strApnName.length() > 0) {
                        aTask.addParam(Constants.KApnName, strApnName);
                    }
                }
            }
        }
    }
    
    /**
     * 当前可用网络是否WCDMA/WAP/NET.
     * @return true or false
     */
    public static boolean isMobileNetwork() {
        boolean result = false;
        NetworkInfo pInfo = getAvailableInfo(UiStorage.getContext());
        if (pInfo != null) {
            if (ConnectivityManager.TYPE_MOBILE == pInfo.getType()) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * 当前可用网络是否Wifi.
     * @return true or false
     */
    public static boolean isWifiNetwork() {
        boolean result = false;
        NetworkInfo pInfo = getAvailableInfo(UiStorage.getContext());
        if (pInfo != null) {
            if (ConnectivityManager.TYPE_WIFI == pInfo.getType()) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * 获得可用的网络信息.
     * @param aContext
     * @return NetworkInfo
     */
    private static NetworkInfo getAvailableInfo(Context aContext) {
        // Prefers the active network; if none is reported it scans all networks and returns the
        // first that is available and connected or connecting, or null.
        NetworkInfo pInfo = null;

        if (aContext != null) {
            ConnectivityManager pManager = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo pEntity;
            if (pManager != null) {
                pInfo = pManager.getActiveNetworkInfo();

                if (pInfo == null) {
                    NetworkInfo[] aAllInfo = pManager.getAllNetworkInfo();
                    int nIdx, nSize;
                    nSize = (aAllInfo == null ? 0 : aAllInfo.length);
                    for (nIdx = 0; nIdx < nSize; ++nIdx) {
                        pEntity = aAllInfo[nIdx];

                        if (pEntity != null) {
                            if (pEntity.isAvailable() && pEntity.isConnectedOrConnecting()) {
                                pInfo = pEntity;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return pInfo;
    }
    
    /**
     * 根据当前设置来取消指定类型任务.
     */
    public static void doCancel() {
        AppUtils pSelf = AppUtils.getInstance();
        // When the recorded type is -1 the agent is not called.
        doCancel(pSelf.mTaskType);
    }
    
    /**
     * 取消指定类型的任务.
     * @param aType
     */
    public static void doCancel(int aType) {
        AppUtils pSelf = AppUtils.getInstance();
        NetworkAgent pAgent = pSelf.mAgent;
        if (pAgent != null) {
            // Negative types are skipped, matching the -1 "none" marker.
            if (aType >= 0) {
                pAgent.doCancel(aType);
            }
        }
        // Clears the record only when that type was cancelled, so cancelling a different type
        // leaves the recorded cancelable type in place.
        if (aType == pSelf.mTaskType) {
            pSelf.mTaskType = -1;
        }
    }
    
    /**
     * 添加应用程序快捷方式.
     * @param aResId
     * @param aStringId
     */
    public static boolean addShortcut(int aResId, int aStringId) {
        // Returns false for non-positive ids, a missing context or no reported running task;
        // otherwise it broadcasts the launcher install intent and returns true.
        final String ACTION_INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";

        boolean result = false;
        Context pContext;
        Intent pShortcut, pAction;

        if ((aResId <= 0) || (aStringId <= 0)) {
            return result;
        } else {
            pContext = UiStorage.getContext();
            if (pContext == null) {
                return result;
            }
        }
        ActivityManager pManager = (ActivityManager)pContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> aTasks = (pManager == null ? null : pManager.getRunningTasks(1));
        if ((aTasks != null) && (aTasks.size() > 0)) {
            // The shortcut launches the top activity of the current foreground task.
            ComponentName pComponent = aTasks.get(0).topActivity;

            pShortcut = new Intent(ACTION_INSTALL);

            Intent.ShortcutIconResource pIconRes = Intent.ShortcutIconResource.fromContext(pContext, aResId);
            String strAppName = pContext.getString(aStringId);
            pShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, strAppName);
            pShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, pIconRes);

            pAction = new Intent(Intent.ACTION_MAIN);
            pAction = pAction.setComponent(pComponent);
            pShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, pAction);
            // Asks the launcher not to create a second shortcut with the same name.
            pShortcut.putExtra("duplicate", false);

            pContext.sendBroadcast(pShortcut);

            result = true;
        }
        return result;
    }
    
    @Override
    public void doFinalize() {
        // Stops the agent and unregisters the receiver before dropping them; releaseWake does
        // nothing when the lock is not held.
        if (mAgent != null) {
            mAgent.doStop();
            mAgent = null;
        }
        if (mReceiver != null) {
            mReceiver.doStop();
            mReceiver = null;
        }
        releaseWake();

        if (mObjects != null) {
            mObjects.clear();
            mObjects = null;
        }
    }
    
    public void setMediaStateObserver(MediaStateReceiver.MediaStateObserver aObserver) {
        // A null observer is ignored and the current one is kept.
        if (aObserver != null) {
            mReceiver.setObserver(aObserver);
        }
    }
    
    private void initialize() {
        mContext = UiStorage.getContext();
        mAgent = new NetworkAgent();

        mMediaReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // The receiver registers at construction without an observer, so media events are dropped
        // until setMediaStateObserver supplies one.
        mReceiver = new MediaStateReceiver(mContext, null);

        if (mContext != null) {
            mPowerMgr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            // A full wake lock tagged with the class name, held only between acquireWake and
            // releaseWake.
            mWakeLock = mPowerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, AppUtils.class.toString());
        }

        mTaskType = -1;
        mTitlebarHeight = 0;
    }
    
    public boolean isAutoBrightness() {
        int nAutoBrightnessMode = getAutoBrightnessMode();
        // Mode 1 is automatic; 0 and the -1 "unknown" value both give false.
        return (nAutoBrightnessMode == 1);
    }
    
    public int getAutoBrightnessMode() {
        int nAutoBrightnessMode;
        // The setting exists from API level 8 on; older levels report -1.
        if (mContext != null && ANDROID_2_2_INT <= android.os.Build.VERSION.SDK_INT) {
            try {
                nAutoBrightnessMode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                Logger.log("AutoBrightness: " + nAutoBrightnessMode);
            } catch (Settings.SettingNotFoundException aException) {
                Logger.log(aException.toString());
                aException.printStackTrace();
                // -1 signals that the mode could not be read.
                nAutoBrightnessMode = -1;
            }
        } else {
            Logger.log("getAutoBrightnessMode, SDK Version: " + android.os.Build.VERSION.SDK_INT);
            nAutoBrightnessMode = -1;
        }
        return nAutoBrightnessMode;
    }
    
    public void setAutoBrightnessMode(int aAutoBrightnessMode) {
        if (mContext != null && ANDROID_2_2_INT == android.os.Build.VERSION.SDK_INT && aAutoBrightnessMode >= 0) {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, aAutoBrightnessMode);
        } else {
            Logger.log("setAutoBrightnessMode, SDK Version: " + android.os.Build.VERSION.SDK_INT + ", Mode: " + aAutoBrightnessMode);
        }
    }
    
    public void checkAwake() {
        Preference pPreference = Preference.getInstance();
        // Calling this repeatedly has no extra effect, because acquire and release are guarded by
        // mAcquired.
        if (pPreference.isKeepAwake()) {
            acquireWake();
        } else {
            releaseWake();
        }
    }
    
    public void loadTitlebarHeight() {
        // Tries three estimates and stops at the first non-zero one: visible frame top against
        // content top, then screen height minus visible frame height, then raw display height
        // minus visible frame height. Example: frame top 38 and content top 38 give 0, so an
        // 800-pixel screen with a frame from 38 to 800 yields 800 - 762 = 38.
        Activity pActivity = (Activity)mContext;
        if (pActivity != null) {
            Rect pRectangle = new Rect();
            Window pWindow = pActivity.getWindow();
            pWindow.getDecorView().getWindowVisibleDisplayFrame(pRectangle);
            int nContentViewTop = (pWindow.findViewById(Window.ID_ANDROID_CONTENT)).getTop();
            mTitlebarHeight = Math.abs(pRectangle.top - nContentViewTop);

            if(mTitlebarHeight == 0) {
            	DisplayMetrics dm = new DisplayMetrics();
                pActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenHeight = dm.heightPixels;
            	mTitlebarHeight = Math.abs(screenHeight - (pRectangle.bottom - pRectangle.top));
            }
            
            // Fall back to the display's raw height, looked up by reflection.
            if(mTitlebarHeight == 0) {
            	WindowManager windowManager = pActivity.getWindowManager();
            	Display display = windowManager.getDefaultDisplay();
            	try {
            		Class<?> c = Class.forName("android.view.Display");
            		Method method = null;
            		try {
            			// getRawHeight is tried first; if it is absent or blocked, getRealHeight
            			// is looked up, and any failure there lands in the catch below, which
            			// leaves the height at 0.
            			method = c.getMethod("getRawHeight");
            		} catch (NoSuchMethodException  e) {
            		} catch (SecurityException  e) {
            		}

            		if (method == null) {
            			method = c.getMethod("getRealHeight");
            		}

            		int height = (Integer)method.invoke(display);

            		mTitlebarHeight = Math.abs(height - (pRectangle.bottom - pRectangle.top));
            	} catch (Exception e) {
            		e.printStackTrace();
            		mTitlebarHeight = 0;
            	}
            }
            
            Logger.log("TitleBarHeight = " + mTitlebarHeight);
        }
    }
    
    public int getTitlebarHeight() {
        return mTitlebarHeight;
    }
    
    public void acquireWake() {
        if (mWakeLock != null && !mAcquired) {
            mWakeLock.acquire();
            mAcquired = true;
        }
    }
    
    public void releaseWake() {
        if (mWakeLock != null && mAcquired) {
            mWakeLock.release();
            mAcquired = false;
        }
    }

    /**
     * Sets the window's own brightness override, which uses LayoutParams.screenBrightness values:
     * 0 to 1, or negative for the system default.
     */
    public void setScreenBrightness(float brightness) {
        Activity activity = (Activity) mContext;
        Window window = activity.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.screenBrightness = brightness;
        window.setAttributes(wl);
    }

    public float getScreenBrightness() {
        Activity activity = (Activity) mContext;
        Window window = activity.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        return wl.screenBrightness;
    }
    
    /**
     * check network avalible or not at the save time(WIFI,  APN)
     * @return false in airplane mode, otherwise whether a network is available
     */
    public static boolean networkAvailable() {
    	
    	Context context = UiStorage.getContext();
    	boolean isairplanesettings = false;
    	if(context != null) {
    		// Airplane mode is read with default 0, so a missing setting counts as off, as does a
    		// null context.
    		isairplanesettings = (1== Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0));
    	}
    	
    	if(!isairplanesettings) {
    		return Telephony.isNetworkAvailable(UiStorage.getContext());
    	}
    	return false;
    }
    
    public void setMediaReady(boolean aReady) {
        mMediaReady = aReady;
    }
    
    public boolean isMediaReady() {
        return mMediaReady;
    }
    
    public boolean hasEnoughMassSapce() {
        // True only when the volume reports blocks and free space exceeds 10 MB. The sizes are
        // held in long so the product cannot overflow int. Example: with 4096-byte blocks, more
        // than 2560 available blocks are needed.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());  
        long nBlockSize = stat.getBlockSize();  
        long nAvailableBlocks = stat.getAvailableBlocks();
        long nTotalBlocks = stat.getBlockCount();

        return ((nTotalBlocks > 0) && ((nBlockSize * nAvailableBlocks) > MAX_FREE_SPACE));
    }
    
    public static Object getObject(TObject aType) {
        AppUtils pSelf = AppUtils.getInstance();
        Object pObject = null;

        // Reads by fixed index, so the list must already hold enough items from saveObject for the
        // requested key.
        switch (aType) {
        case EProgress:
            pObject = pSelf.mObjects.get(0);
            break;
            
        case EFeedback:
            pObject = pSelf.mObjects.get(1);
            break;
            
        case EMenu:
            pObject = pSelf.mObjects.get(2);
            break;
            
        default:
            break;
        }
        return pObject;
    }
    
    public void saveObject(Object aObject) {
        if (aObject != null) {
            // Appends in call order; a null is ignored and takes no slot, so later objects shift
            // to lower positions.
            mObjects.add(aObject);
        }
    }
    
    public boolean objectCached() {
        return mCached;
    }
    
    public void clearObjects() {
        // Empties the list but keeps it allocated, unlike doFinalize, which drops it.
        if (mObjects != null) {
            mObjects.clear();
        }
        mCached = false;
    }
    
    public void setObjectCached(boolean aCached) {
        mCached = aCached;
    }
    
    /**
     * 构造函数.
     */
    private AppUtils() {
    }
}
