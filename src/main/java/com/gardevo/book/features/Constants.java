/*
 * Holds the key strings, task type ids and server addresses used across the app. The key and
 * suffix strings and the int ids are compile-time constants, so Java copies their values into each
 * class that uses them, and changing one means rebuilding those classes. The HOST_ fields and
 * HTTP_PORT are not final. They are filled once, when the class is first loaded, by a static block
 * that loads the native library "book-jni" and asks getHttpUrl, getHttpPort and getUrlByType for
 * each value. getUrlByType takes one of the UrlType codes. Because these fields are public and
 * mutable, any code can later overwrite them.
 */
package com.gardevo.book.features;

public final class Constants {
    public static final String KPageNo = "pageNo";
    public static final String KPageSize = "pageSize";
    public static final String KChannel = "channel";
    public static final String KQQUin = "uin";
    public static final String KCode = "code";
    public static final String KOrder = "order";
    public static final String KTotalNum = "totalNum";
    public static final String KTotalPage = "totalPage";
    public static final String KNovelName = "nn";
    public static final String KNovelMD = "md";
    /**
     * KNovelGroupID has the same value as other keys named id only if they share "id"; keys are
     * told apart by value, not by constant name.
     */
    public static final String KNovelGroupID = "id";
    public static final String KNovelGroupIDs = "ids";
    public static final String KNovelMDs = "mds";
    public static final String KSearchKeyWord = "keyword";
    public static final String KChapter = "chapter";
    public static final String KSid = "sid";
    public static final String KVersion = "version";
    public static final String KUpdateTime = "updateTime";
    public static final String KAid = "aid";
    public static final String KChapterName = "chapterName";
    public static final String KChapterNum = "chapterNum";
    public static final String KBegin = "begin";
    public static final String KEnd = "end";
    public static final String KUrl = "url";
    public static final String KExUrl = "exurl";
    public static final String KReturnCode = "returnCode";

    /**
     * KSmartKey and KSmartType share their values with KBannerKey and KBannerType ("key" and
     * "type"), so within one map or bundle they name the same entry.
     */
    public static final String KSmartNum = "num";
    public static final String KSmartKey = "key";
    public static final String KSmartType = "type";
    public static final String KBanner = "banner";
    public static final String KBookmark = "bookmark";
    public static final String KBook = "book";
    public static final String KIndex = "index";
    public static final String KOffset = "offset";
    public static final String KTitle = "title";

    public static final String KBrightness = "brightness";
    public static final int KHalfDayHour = 12;

    public static final String KApnName = "apnName";
    public static final String KApnType = "apnkType";
    
    /**
     * Suffixes are plain strings appended to names; changing one changes every name built from it.
     */
    public static final String KInfoSuffix = "app.info";
    public static final String KImgSuffix = "_img";
    public static final String KTmpSuffix = "_tmp";
    public static final String KChapterCMD = "cmd";
    public static final String KSegment = "|";

    public static final String KWelcome = "welcome";
    public static final String KBannerType = "type";
    public static final String KBannerTypeNovel = "novel";
    public static final String KBannerTypeLogin = "login";
    public static final String KBannerTypeExchange = "exchange";
    public static final String KExApp = "app";
    public static final String KBannerValue = "value";
    public static final String KBannerKey = "key";
    public static final String KBackShelf = "backshelf";
    public static final String KBookList = "bookList";
    public static final String KDissBackAnimation = "dismissBackAnimation";
    public static final String KGuideEvent = "guideEvent";
    /**
     * The L suffix makes this a long literal, so arithmetic with other long values stays in long
     * range.
     */
    public static final long KSoSidExpireInterval = 1296000000L;

    public static final String KAppName = "appName";
    public static final String KAppDesc = "appDesc";
    public static final String KAppIcon = "appIcon";
    public static final String KAppLink = "appLink";

    /**
     * Starts as null and is replaced in the static block; it is the only HOST_ field the block
     * checks.
     */
    public static String HOST_ADDRESS = null;
    public static int HTTP_PORT = 0;
    /**
     * The connect and read timeouts are separate, so a slow reply is cut off sooner than a slow
     * connect.
     */
    public static final int KSmartConnTimeout = 5000;
    public static final int KSmartReadTimeout = 2000;

    public static String HOST_APP_LOG = null;
    public static String HOST_FEEDBACK = null;
    public static String HOST_NOVEL_SMARTBOX = null;
    public static String HOST_MARKET_GUESS = null;
    public static String HOST_MARKET_RECOMMEND = null;
    public static String HOST_MARKET_CATEGORY = null;
    public static String HOST_CATEGORY_UPDATE = null;
    public static String HOST_SEARCH = null;
    public static String HOST_HOTWORD = null;
    public static String HOST_CATALOG = null;
    public static String HOST_RELATIVE = null;
    public static String HOST_CHAPTER_CONTENT = null;
    public static String HOST_TOUCHSID = null;
    public static String HOST_FETCH_SUBSCRIBE = null;
    public static String HOST_SUBSCRIBE_ADD = null;
    public static String HOST_SUBSCRIBE_DEL = null;
    public static String HOST_VERSION = null;
    public static String HOST_NOVEL_BANNER = null;
    public static String HOST_QQ_BANNER = null;
    public static String HOST_NOVEL_SUMMARY = null;
    public static String PUSH_SERVER = null;
    public static String HOST_EXCHANGE_APPS = null;
    public static String HOST_IMAGE_CONTENT = null;
    
    /**
     * Each task id is the base plus a small offset; for example TASK_TYPE_GET_CHAPTER is 0x1100 +
     * 1 = 0x1101.
     */
    public static final int TASK_TYPE_BASE = 0x1100; 
    public static final int TASK_TYPE_GET_CHAPTER = TASK_TYPE_BASE + 1;
    public static final int TASK_TYPE_QUERY_UPDATE = TASK_TYPE_BASE + 2;
    public static final int TASK_TYPE_MARKET_GUESS = TASK_TYPE_BASE + 3;
    public static final int TASK_TYPE_MARKET_RECOMMEND = TASK_TYPE_BASE + 4;
    public static final int TASK_TYPE_MARKET_CATEGORY = TASK_TYPE_BASE + 5;
    public static final int TASK_TYPE_CATEGORY_UPDATE = TASK_TYPE_BASE + 6;
    public static final int TASK_TYPE_NOVEL_IMG = TASK_TYPE_BASE + 7;
    public static final int TASK_TYPE_SEARCH = TASK_TYPE_BASE + 8;
    public static final int TASK_TYPE_HOTWORD = TASK_TYPE_BASE + 9;
    public static final int TASK_TYPE_CATALOG = TASK_TYPE_BASE + 10;
    public static final int TASK_TYPE_RELATIVE = TASK_TYPE_BASE + 11;
    public static final int TASK_TYPE_TOUCHSID = TASK_TYPE_BASE + 12;
    public static final int TASK_TYPE_QQ_IMAGE = TASK_TYPE_BASE + 13;
    public static final int TASK_TYPE_BOOKMARK_IMG = TASK_TYPE_BASE + 14;
    public static final int TASK_TYPE_FETCH_SUBSCRIBE = TASK_TYPE_BASE + 15;
    public static final int TASK_TYPE_SUBSCRIBE_ADD = TASK_TYPE_BASE + 16;
    public static final int TASK_TYPE_SUBSCRIBE_DEL = TASK_TYPE_BASE + 17;
    public static final int TASK_TYPE_SUBSCRIBE_REFRESH = TASK_TYPE_BASE + 18;
    public static final int TASK_TYPE_FEEDBACK = TASK_TYPE_BASE + 19;
    public static final int TASK_TYPE_VERSION_CK = TASK_TYPE_BASE + 20;
    public static final int TASK_TYPE_BANNERS = TASK_TYPE_BASE + 21;
    /**
     * Worked values: BANNER_IMG is 0x1100 + 24 = 0x1118 and QQ_BANNER_IMG is 0x1100 + 23 = 0x1117,
     * so their order in the source does not follow their values.
     */
    public static final int TASK_TYPE_BANNER_IMG = TASK_TYPE_BASE + 24;
    public static final int TASK_TYPE_QQ_BANNER_IMG = TASK_TYPE_BASE + 23;
    public static final int TASK_TYPE_CHECK_ONE_NOVEL = TASK_TYPE_BASE + 25;
    public static final int TASK_TYPE_NOVEL_SMARTBOX = TASK_TYPE_BASE + 26;
    public static final int TASK_TYPE_EXCHANGE_APPS = TASK_TYPE_BASE + 27;
    public static final int TASK_TYPE_EXAPP_ICON = TASK_TYPE_BASE + 28;

    static {
        // The library must be loaded before any of the native methods below are called; otherwise
        // the first call throws UnsatisfiedLinkError.
        System.loadLibrary("book-jni");
        // Static field initializers above run before this block in textual order, so HOST_ADDRESS
        // is null here on first load and every address is fetched.
        if (HOST_ADDRESS == null || HOST_ADDRESS.length() == 0) {
            HOST_ADDRESS = getHttpUrl();
            HTTP_PORT = getHttpPort();
            // Each call passes one UrlType code and stores the returned string unchanged, so a
            // null or empty result from the native side is kept as it is.
            HOST_APP_LOG = getUrlByType(UrlType.TYPE_APP_LOG);
            HOST_FEEDBACK = getUrlByType(UrlType.TYPE_FEEDBACK);
            HOST_NOVEL_SMARTBOX = getUrlByType(UrlType.TYPE_NOVEL_SMARTBOX);
            HOST_MARKET_GUESS = getUrlByType(UrlType.TYPE_MARKET_GUESS);
            HOST_MARKET_RECOMMEND = getUrlByType(UrlType.TYPE_MARKET_RECOMMEND);
            HOST_MARKET_CATEGORY = getUrlByType(UrlType.TYPE_MARKET_CATEGORY);
            HOST_CATEGORY_UPDATE = getUrlByType(UrlType.TYPE_CATEGORY_UPDATE);
            HOST_SEARCH = getUrlByType(UrlType.TYPE_SEARCH);
            HOST_HOTWORD = getUrlByType(UrlType.TYPE_HOTWORD);
            HOST_CATALOG = getUrlByType(UrlType.TYPE_CATALOG);
            HOST_RELATIVE = getUrlByType(UrlType.TYPE_RELATIVE);
            HOST_CHAPTER_CONTENT = getUrlByType(UrlType.TYPE_CHAPTER_CONTENT);
            HOST_TOUCHSID = getUrlByType(UrlType.TYPE_TOUCHSID);
            HOST_FETCH_SUBSCRIBE = getUrlByType(UrlType.TYPE_FETCH_SUBSCRIBE);
            HOST_SUBSCRIBE_ADD = getUrlByType(UrlType.TYPE_SUBSCRIBE_ADD);
            HOST_SUBSCRIBE_DEL = getUrlByType(UrlType.TYPE_SUBSCRIBE_DEL);
            HOST_VERSION = getUrlByType(UrlType.TYPE_VERSION);
            HOST_NOVEL_BANNER = getUrlByType(UrlType.TYPE_NOVEL_BANNER);
            HOST_QQ_BANNER = getUrlByType(UrlType.TYPE_QQ_BANNER);
            HOST_NOVEL_SUMMARY = getUrlByType(UrlType.TYPE_NOVEL_SUMMARY);
            PUSH_SERVER = getUrlByType(UrlType.TYPE_PUSH_SERVER);
            HOST_EXCHANGE_APPS = getUrlByType(UrlType.TYPE_EXCHANGE_APPS);
            HOST_IMAGE_CONTENT = getUrlByType(UrlType.TYPE_IMAGE_CONTENT);
        }
    }

    /**
     * Codes run from 0x01 to 0x17 with no gaps; for example TYPE_CATALOG is 0x0A, which is 10.
     * They are passed as the aType argument of getUrlByType.
     */
    public interface UrlType {
        public static final int TYPE_APP_LOG = 0x01;
        public static final int TYPE_FEEDBACK = 0x02;
        public static final int TYPE_NOVEL_SMARTBOX = 0x03;
        public static final int TYPE_MARKET_GUESS = 0x04;
        public static final int TYPE_MARKET_RECOMMEND = 0x05;
        public static final int TYPE_MARKET_CATEGORY = 0x06;
        public static final int TYPE_CATEGORY_UPDATE = 0x07;
        public static final int TYPE_SEARCH = 0x08;
        public static final int TYPE_HOTWORD = 0x09;
        public static final int TYPE_CATALOG = 0x0A;
        public static final int TYPE_RELATIVE = 0x0B;
        public static final int TYPE_CHAPTER_CONTENT = 0x0C;
        public static final int TYPE_TOUCHSID = 0x0D;
        public static final int TYPE_FETCH_SUBSCRIBE = 0x0E;
        public static final int TYPE_SUBSCRIBE_ADD = 0x0F;
        public static final int TYPE_SUBSCRIBE_DEL = 0x10;
        public static final int TYPE_VERSION = 0x11;
        public static final int TYPE_NOVEL_BANNER = 0x12;
        public static final int TYPE_QQ_BANNER = 0x13;
        public static final int TYPE_NOVEL_SUMMARY = 0x14; 
        public static final int TYPE_PUSH_SERVER = 0x15; 
        public static final int TYPE_EXCHANGE_APPS = 0x16; 
        public static final int TYPE_IMAGE_CONTENT = 0x17; 
    }

    /**
     * These are implemented in the loaded native library; all three are static and take no Java
     * state.
     */
    public static native String getHttpUrl();
    public static native int getHttpPort();
    public static native String getUrlByType(int aType);
}
