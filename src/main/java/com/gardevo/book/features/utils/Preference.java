/*
 * Keeps the reader's settings in memory as string pairs in a ValueMap and writes them to the
 * private SharedPreferences file named by PREF_NAME. getInstance creates one instance through
 * UiStorage and binds it to the storage context, after which loadPref reads every key in
 * PROPERTIES, falling back to the entry at the same index in DEFAULTS. Typed getters and setters
 * convert ints, booleans, longs and enums to and from the stored strings. Nothing reaches disk
 * until savePreference runs, which doFinalize calls. PROPERTIES and DEFAULTS are parallel arrays,
 * so a new option needs an entry at the same index in both.
 */
package com.gardevo.book.features.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardevo.book.framework.UiStorage;
import com.gardevo.utils.ValueMap;

public final class Preference implements UiStorage.Entity {
    /**
     * Stored by position: 0 wifi only, 1 always on, 2 disabled; getBufferType, setBufferType and
     * getPrefetchCount all rely on these same numbers.
     */
    public enum TBufferType {
        EWifiOnly, EAlwaysOn, EDisable
    };
    
    /**
     * Stored as 0 small, 1 normal, 2 large under FONT_TYPE, whose default is "1", so a fresh
     * install reads back as normal.
     */
    public enum TFontType {
        EFontSmall, EFontNormal, EFontLarge
    };
    
    /**
     * Stored as 0 normal, 1 daytime, 2 night under VIEW_MODE, whose default is "0".
     */
    public enum TViewMode {
        EModeNormal, EModeDaytime, EModeNight
    };
    
    /**
     * Synchronized so two threads cannot both find no entity and register two instances. The
     * context is set only when the instance is first created. If UiStorage.getContext() returns
     * null then, no map is loaded and it is not retried: setters do nothing, getValue returns 0,
     * getBoolean returns false and getQQ returns null.
     */
    public static synchronized Preference getInstance() {
        UiStorage.Entity pObject = UiStorage.getEntity(Preference.class);
        Preference pPreference = null;
        if (pObject == null) {
            pPreference = new Preference();
            UiStorage.setEntity(pPreference);
            
            pPreference.setContext(UiStorage.getContext());
            
        } else {
            pPreference = (Preference) pObject;
        }
        return pPreference;
    }
    
    /**
     * Results of getPrefetchCount: the minimal count on a mobile network, when buffering is
     * disabled, or for an unknown option; the default count otherwise.
     */
    public static final int PREFETCH_MINIMAL = 1;
    public static final int PREFETCH_DEFAULT = 20;
    
    // Loop hours.
    public void setLoopHours(int nHours) {
        setValue(PREF_LOOP_HOURS, nHours);
    }
    
    public int getLoopHours() {
        return getValue( PREF_LOOP_HOURS );
    }
    
    /**
     * Turns the stored buffer option into a count. Option 0 gives 1 on a mobile network and 20
     * otherwise, option 1 always gives 20, and option 2 or any other number keeps the starting
     * PREFETCH_MINIMAL.
     */
    public int getPrefetchCount() {
        int nOption = getBufferOption();
        int nCount = PREFETCH_MINIMAL;
        switch (nOption) {
        case 0: {
            boolean bMobile = AppUtils.isMobileNetwork();
            nCount = (true == bMobile) ? PREFETCH_MINIMAL : PREFETCH_DEFAULT;
            break;
        }
        case 1:
            nCount = PREFETCH_DEFAULT;
            break;
        case 2:
            break;
        }
        return nCount;
    }
    
    /**
     * Any stored number outside 0 to 2 falls through the switch and reads as EWifiOnly.
     */
    public TBufferType getBufferType() {
        int nOption = getBufferOption();
        TBufferType type = TBufferType.EWifiOnly;
        switch (nOption) {
        case 0:
            type = TBufferType.EWifiOnly;
            break;
        case 1:
            type = TBufferType.EAlwaysOn;
            break;
        case 2:
            type = TBufferType.EDisable;
            break;
        }
        return type;
    }
    
    // GPRS buffer download.
    public void setBufferType(TBufferType aType) {
        // The value read here is only a starting point, since each enum case overwrites it.
        int nOption = getBufferOption();
        switch (aType) {
        case EWifiOnly:
            nOption = 0;
            break;
        case EAlwaysOn:
            nOption = 1;
            break;
        case EDisable:
            nOption = 2;
            break;
        }
        setBufferOption(nOption);
    }
    
    /**
     * Stores the raw number unchecked; a value outside 0 to 2 reads back as EWifiOnly from
     * getBufferType and as PREFETCH_MINIMAL from getPrefetchCount.
     */
    public void setBufferOption(int nOption) {
        setValue( PREF_GPRS_BUFFER, nOption );
    }
    
    public int getBufferOption() {
        return getValue( PREF_GPRS_BUFFER );
    }
    
    // Switch for page animating
    public void setPageAnimating(boolean bAnimating) {
        setValue( PREF_PAGE_ANIMATING, bAnimating );
    }
    
    public boolean isPageAnimating() {
        return getBoolean( PREF_PAGE_ANIMATING );
    }
    
    public void setKeepAwake(boolean bBright) {
        setValue( PREF_KEEP_AWAKE, bBright );
    }
    
    public boolean isKeepAwake() {
        return getBoolean( PREF_KEEP_AWAKE );
    }
    
    // Switch for volume key.
    public void setVolumeKey(boolean bEnable) {
        setValue( PREF_VOLUME_KEY, bEnable );
    }
    
    public boolean volumeKeyEnable() {
        return getBoolean( PREF_VOLUME_KEY );
    }
    
    // Font Type setting.
    public void setFontType(TFontType aType) {
        int nValue = 0;
        switch (aType) {
        case EFontSmall:
            nValue = 0;
            break;
        case EFontNormal:
            nValue = 1;
            break;
        case EFontLarge:
            nValue = 2;
            break;
        }
        setValue( PREF_FONT_TYPE, nValue );
    }
    
    /**
     * A stored number outside 0 to 2 keeps the starting EFontNormal.
     */
    public TFontType getFontType() {
        int nValue = getValue(PREF_FONT_TYPE);
        TFontType nType = TFontType.EFontNormal;
        switch (nValue) {
        case 0:
            nType = TFontType.EFontSmall;
            break;
        case 1:
            nType = TFontType.EFontNormal;
            break;
        case 2:
            nType = TFontType.EFontLarge;
            break;
        }
        return nType;
    }
    
    public void setViewMode(TViewMode aMode) {
        int nValue = 0;
        switch (aMode) {
        case EModeNormal:
            nValue = 0;
            break;
        case EModeDaytime:
            nValue = 1;
            break;
        case EModeNight:
            nValue = 2;
            break;
        }
        setValue( PREF_VIEW_MODE, nValue );
    }
    
    /**
     * A stored number outside 0 to 2 keeps the starting EModeNormal.
     */
    public TViewMode getViewMode() {
        int nValue = getValue(PREF_VIEW_MODE);
        TViewMode nMode = TViewMode.EModeNormal;
        switch (nValue) {
        case 0:
            nMode = TViewMode.EModeNormal;
            break;
        case 1:
            nMode = TViewMode.EModeDaytime;
            break;
        case 2:
            nMode = TViewMode.EModeNight;
            break;
        }
        return nMode;
    }
    
    // apk version code.
    public void setVersionCode(int nVersionCode) {
        setValue(PREF_VERSION_CODE, nVersionCode);
    }
    
    public int getVersionCode() {
        return getValue(PREF_VERSION_CODE);
    }
    
    // Brightness.
    public void setBrightness(int nBrightness) {
        // Clamps into 0 to 100 before storing: 130 is saved as 100 and -5 as 0. The default when
        // the key is absent from the file is 60.
        if (nBrightness < 0) {
            nBrightness = 0;
        } else if ( nBrightness > 100 ) {
            nBrightness = 100;
        }
        setValue(PREF_BRIGHTNESS, nBrightness);
    }
    
    public int getBrightness() {
        return getValue(PREF_BRIGHTNESS);
    }
    
    // SID.
    public void setSID(String aSID) {
        // The SID is held only in the static mSID field, not in the map, so savePreference does
        // not write it and it lasts only as long as the process.
        mSID = aSID;
    }
    
    public String getSID() {
    	// Returns an empty string until setSID has been given a non-null value.
    	return (mSID==null?"":mSID);
    }

    // QQ account.
    public void setQQAccount(String strQQ) {
    	setValue(PREF_QQ_ACCOUNT, strQQ);
    }
    
    public String getQQ() {
    	// Returns the QQ_ACCOUNT default from DEFAULTS when no account was ever stored, and null
    	// only when the map was never loaded.
    	return getStrValue(PREF_QQ_ACCOUNT);
    }
    
    // Whether app has been activated.
    public boolean isAppActivated() {
        return getBoolean(PREF_APP_ACTIVATED);
    }
    
    public void setAppActivated(boolean bActivated) {
        setValue(PREF_APP_ACTIVATED, bActivated);
    }
    
    // Whether app has been launched successfully.
    public boolean isAppLaunched() {
        return getBoolean(PREF_APP_LAUNCHED);
    }
    
    public void setAppLaunched(boolean bLaunched) {
        setValue(PREF_APP_LAUNCHED, bLaunched);
    }
    
    public boolean isReadTriggered() {
    	return getBoolean(PREF_READ_TRIGGERED);
    }
    
    public boolean needingOpenBufferHint() {
    	return getBoolean(PREF_OPEN_BUFFER_HINT);
    }
    
    public void setOpenBufferHintFlag(boolean aFlag) {
    	setValue(PREF_OPEN_BUFFER_HINT, aFlag);
    }
    
    public long getSoSIDTimeMark() {
    	// The mark is kept as a decimal string and parsed with Long.valueOf; it reads 0 when the
    	// map is missing.
    	return getValueLong(PREF_SOSID_TIMEMARK);
    }

    public void setReadTriggered(boolean bTriggered) {
    	setValue(PREF_READ_TRIGGERED, bTriggered);
    }

    public void setSoSIDTimeMark(long aTime) {
    	// Goes through the String overload because the int overload would not hold a full long
    	// value.
    	setValue(PREF_SOSID_TIMEMARK, String.valueOf(aTime));
    }
    
    public int getNovelManagerVersion() {
    	return getValue(PREF_NOVEL_MGR_VERSION);
    }
    
    public void setNovelManagerVersion(int version) {
    	setValue(PREF_NOVEL_MGR_VERSION, version);
    }
    
    /**
     * Resets only the first MUTABLE_SIZE (9) entries of PROPERTIES, loop hours through the buffer
     * hint. The SID, QQ account, activation and launch flags, read trigger, time mark and both
     * version keys keep their values. The reset stays in memory until savePreference runs.
     */
    public void restoreDefault() {
        // Restore the default value of attributes.
        if (mValMap != null) {
            for (int nIndex=0; nIndex<MUTABLE_SIZE; ++nIndex) {
                mValMap.setValue(PROPERTIES[nIndex], DEFAULTS[nIndex]);
            }
        }
    }

    @Override
    public void doFinalize() {
        savePreference();
    }
    
    /**
     * Writes every map element as a string through one editor, and commit writes synchronously.
     * Nothing is written when no SharedPreferences was opened or the map is missing or empty.
     */
    public void savePreference() {
        int nSize = 0;
        if ((mPreferences != null) 
            && ((nSize = ((mValMap != null) ? mValMap.size() : 0)) > 0) ) {
            
            SharedPreferences.Editor pEditor = mPreferences.edit();
            for (int nIdx=0; nIdx<nSize; ++nIdx) {
                ValueMap.Element pElement = mValMap.elementAt( nIdx );
                pEditor.putString(pElement.getKey(), pElement.getValue());
            }
            pEditor.commit();
        }
    }
    
    private void setValue(String aKey, String aValue) {
        if (null != mValMap) {
            mValMap.setValue(aKey, aValue);
        }
    }
    
    private void setValue(String aKey, int nValue) {
        if (null != mValMap) {
            mValMap.setValue(aKey, "" + nValue);
        }
    }

    /**
     * Booleans are stored as "1" or "0" through the int overload.
     */
    private void setValue(String aKey, boolean bValue) {
        setValue(aKey, bValue ? 1 : 0);
    }
    
    /**
     * Returns 0 when the map or the key is missing. A stored value that is not a decimal integer
     * makes Integer.valueOf throw NumberFormatException, so keys read here must only be written
     * through the int and boolean setters.
     */
    private int getValue(String aKey) {
        ValueMap.Element pElement
            = (null != mValMap) ? mValMap.getElement(aKey) : null;
        return (null == pElement) ? 0 : Integer.valueOf(pElement.getValue());
    }
    
    private String getStrValue(String aKey) {
        ValueMap.Element pElement
            = (null != mValMap) ? mValMap.getElement(aKey) : null;
        return pElement != null ? pElement.getValue(): null;
    }
    
    /**
     * Only a stored 1 counts as true; 0, 2 or any other number reads as false.
     */
    private boolean getBoolean(String aKey) {
        int nVal = getValue( aKey );
        return (1 == nVal);
    }
    
    private long getValueLong(String aKey) {
        ValueMap.Element pElement
            = (null != mValMap) ? mValMap.getElement(aKey) : null;
        return (null == pElement) ? 0 : Long.valueOf(pElement.getValue());
    }

    private Preference() {
        initialize();
    }
    
    private void initialize() {
        mPreferences = null;
        mValMap = null;
    }
    
    /**
     * Opens the private preferences file and loads it into the map. A null context leaves
     * mPreferences and mValMap null.
     */
    private void setContext(Context aContext) {
        if (null != aContext) {
            mContext = aContext;
            mPreferences = null;
            mPreferences = mContext.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
            loadPref();
        }
    }
    
    private void loadPref() {
        // Loads only once: an existing map is kept, so in-memory changes that have not been saved
        // are never overwritten. Keys missing from the file take their DEFAULTS entry at the same
        // index, e.g. BRIGHTNESS becomes "60".
        if ((null != mPreferences) && (null == mValMap)) {
            mValMap = new ValueMap();
            for (int nIdx = 0, nCount = PROPERTIES.length; nIdx<nCount; ++nIdx) {
                String strVal = mPreferences.getString(PROPERTIES[nIdx], DEFAULTS[nIdx]);
                mValMap.addValue(PROPERTIES[nIdx], strVal);
            }
        }
    }
    
    // Number of leading options reset by restoreDefault().
    private final static int MUTABLE_SIZE = 9;
    
    // Loop hours.
    public final static String PREF_LOOP_HOURS   = "LOOP_HOURS";
    // GPRS Buffer Mode
    private final static String PREF_GPRS_BUFFER        = "GPRS_BUFFER";
    // Page animating status.
    private final static String PREF_PAGE_ANIMATING     = "PAGE_ANIMATING";
    
    private final static String PREF_KEEP_AWAKE         = "KEEP_AWAKE";
    
    // Volume Key status.
    private final static String PREF_VOLUME_KEY         = "VOLUME_KEY";
    
    // Font type of display.
    private final static String PREF_FONT_TYPE          = "FONT_TYPE";
    
    // Normal, daytime or night mode
    private final static String PREF_VIEW_MODE          = "VIEW_MODE";
    
    private final static String PREF_BRIGHTNESS         = "BRIGHTNESS";
    
    private final static String PREF_OPEN_BUFFER_HINT   = "BUFFER_OPEN_HINT";

    // SID
    private final static String PREF_NOVEL_SID         = "NOVEL_SID";
    
    // QQ account
    private final static String PREF_QQ_ACCOUNT        = "QQ_ACCOUNT";
    
    // Application activation status.
    private final static String PREF_APP_ACTIVATED      = "APP_ACTIVATED";
    
    // Application be launched success.
    private final static String PREF_APP_LAUNCHED       = "APP_LAUNCHED";
    
    private final static String PREF_READ_TRIGGERED     = "READ_TRIGGERED";

    private final static String PREF_SOSID_TIMEMARK     = "SID_TIMEMARK";
    
    private final static String PREF_NOVEL_MGR_VERSION       = "NOVEL_MGR_VERSION";
    
    private final static String PREF_VERSION_CODE            = "VERSION_CODE";
    
    /**
     * Name of the private SharedPreferences file opened in setContext.
     */
    public final static String PREF_NAME = "NOVEL_PREF";
    
    // All of options in the preference.
    private final static String[] PROPERTIES = {
        PREF_LOOP_HOURS,
        PREF_GPRS_BUFFER,
        PREF_PAGE_ANIMATING,
        PREF_KEEP_AWAKE,
        PREF_VOLUME_KEY,
        PREF_FONT_TYPE,
        PREF_VIEW_MODE,
        PREF_BRIGHTNESS,
        PREF_OPEN_BUFFER_HINT,
        PREF_NOVEL_SID,
        PREF_QQ_ACCOUNT,
        PREF_APP_ACTIVATED,
        PREF_APP_LAUNCHED,
        PREF_READ_TRIGGERED,
        PREF_SOSID_TIMEMARK,
        PREF_NOVEL_MGR_VERSION,
        PREF_VERSION_CODE
    };

    // Default value of attributes.
    private final static String[] DEFAULTS = {
        "0",            // Loop hours.
        "0",            // Default wifi only for buffering.
        "0",            // Animating is disabled.
        "1",            // Keep awake.
        "1",            // Default volume key enable.
        "1",            // Default font size is normal.
        "0",            // Normal viewing mode by default.
        "60",           // Default brightness value.
        "1",            // Indicate opening buffer hint.
        "",             // NOVEL SID.
        "",             // QQ Account.
        "0",            // Application activation status.
        "0",            // Application launch status.
        "0",            // Reading triggered.
        "0",             // SID time mark.
        "0", 			// Novel Manager Version.
        "0"             // Version code.
    };
    
    private Context mContext;
    /**
     * Stays null until setContext succeeds; savePreference and loadPref skip their work while it
     * is null.
     */
    private SharedPreferences mPreferences;
    /**
     * In-memory copy of every option; all typed getters and setters go through it, and it is
     * written back only by savePreference.
     */
    private ValueMap mValMap;
    /**
     * Static, so the value is shared by every Preference object and is not part of the saved file.
     */
    private static String mSID = null;
}
