/*
 * Holds the numeric codes and name tables for statistics events. The constants come in groups:
 * top-level event types, app lifecycle subtypes and per-screen item types. The same number recurs
 * across groups, so a value only means something together with its group. The string tables pair a
 * code, written as text, with a label, so a lookup has to match on the first column.
 */
package com.gardevo.book.statistics;

public class EventConfig {
	public static final int KEventType_Profile = 1;
	public static final int KEventType_Activate = 2;
	public static final int KEventType_App = 3;
	public static final int KEventType_App_START = 1;
	public static final int KEventType_App_STOP = 2;
	public static final int KEventType_App_RESUME = 3;
	public static final int KEventType_App_BACKGROUND = 4;
	public static final int KEventType_AndroidBase = 100;
	public static final int KEventType_FrameAction = 104;
	public static final int KEventType_ShelfAction = 105;
	public static final int KEventType_MarketAction = 106;
	public static final int KEventType_DetailPageAction = 109;
	public static final int KEventType_BillboardAction = 110;
	public static final int KEventType_CategoryAction = 111;
	public static final int KEventType_SearchAction = 112;
	public static final int KEventType_ReadAction = 108;

	// 基础报
	public static final int KEventType_TurnPage = 1; // 翻页
	public static final int KEventType_ChangeMode = 3; // 切换模式
	public static final int KEventType_JumpCatalog = 4; // 跳转目录
	// 3) 书城元素
	public static final int KEventType_Tab_Market = 2;
	/**
	 * Market tab codes run from 1 to 4, matching the four market counters in AnalyzeCounter.
	 */
	public static final int KEventType_Tab_Guesslike = 1;
	public static final int KEventType_Tab_Recomm = 3;
	public static final int KEventType_Tab_Banner = 4;
	// 4) 搜索页
	public static final int KEventType_Search_Hotword = 1;
	/**
	 * Search codes 1 to 4 fit the four search counters.
	 */
	public static final int KEventType_Search_History = 2;
	public static final int KEventType_Search_Smartword = 3;
	public static final int KEventType_Search_SearchBtn = 4;

	// 5) 详情页
	public static final int KEventType_Detail_ClickReadBtn = 1;
	/**
	 * Detail codes 1 to 5 fit the five detail counters.
	 */
	public static final int KEventType_Detail_Tab_Cate = 2;
	public static final int KEventType_Detail_Tab_Recomm = 3;
	public static final int KEventType_Detail_Tab_Brief = 4;
	public static final int KEventType_Detail_ClickJumpBtn = 5;

	/**
	 * Content buttons continue the reading codes from 5 to 11, which stays within the 1 to 11
	 * range that clickReadItemOnce in AnalyzeCounter accepts.
	 */
	public static final int KEventType_Content_BackBtn = 5;
	public static final int KEventType_Content_CatalogBtn = 6;
	public static final int KEventType_Content_FontBtn = 7;
	public static final int KEventType_Content_BrightBtn = 8;
	public static final int KEventType_Content_ModeBtn = 9;
	public static final int KEventType_Content_RefreshBtn = 10;
	public static final int KEventType_Content_Jump2Browser = 11;

	/**
	 * One past the highest reading code, 11.
	 */
	public static final int KEventType_Read_Max = 12;

	public static final int KEventType_Frame_Max = 5;
	public static final int KEventType_Market_Max = 5;

	// 呼出界面
	public static final int KEventType_Call_Menu = 4;
	// 推送行为
	public static final int KEventType_PushTotalCount = 1;
	public static final int KEventType_PushClickCount = 2;
	// 后台上传的主项
	public static final int KEventType_ShiftSource = 2;
	/**
	 * Backend upload items use codes 2 to 5 and are declared out of numeric order.
	 */
	public static final int KEventType_BookDeleteCount = 4;
	public static final int KEventType_BookClickCount = 3;
	public static final int KEventType_UpdateBooksCount = 5;

	// 分类 KEventType_Category_XXXX
	public static final int KEventType_Category_Wuxian = 4;
	/**
	 * Category codes run from 1 to 17 with no gaps, matching the 17 category counters; declaration
	 * order differs from numeric order.
	 */
	public static final int KEventType_Category_Kehuan = 3;
	public static final int KEventType_Category_Xuanhuan = 1;
	public static final int KEventType_Category_Yanqing = 2;
	public static final int KEventType_Category_Xianxia = 5;
	public static final int KEventType_Category_Dushi = 6;
	public static final int KEventType_Category_Junshi = 9;
	public static final int KEventType_Category_Qihuan = 7;
	public static final int KEventType_Category_Lishi = 8;
	public static final int KEventType_Category_Youxi = 10;
	public static final int KEventType_Category_Tiyu = 11;
	public static final int KEventType_Category_Kongbu = 12;
	public static final int KEventType_Category_Gudian = 13;
	public static final int KEventType_Category_Jindai = 14;
	public static final int KEventType_Category_Waiguo = 15;
	public static final int KEventType_Category_Tuili = 16;
	public static final int KEventType_Category_Tongren = 17;


	// 排行榜 KEventType_Billboard_XXXX
	public static final int KEventType_Billboard_Hottest = 1;
	/**
	 * Billboard codes 1 to 4 match the four billboard counters.
	 */
	public static final int KEventType_Billboard_Newest = 2;
	public static final int KEventType_Billboard_WholeBook = 3;
	public static final int KEventType_Billboard_Recom = 4;

	/**
	 * Maps top-level event types to labels; codes 4 and 5 are written as literals with no named
	 * constant in this class.
	 */
	public static final String[][] TypeTable = new String[][] {
			{ String.valueOf(KEventType_Profile), "profile" },
			{ String.valueOf(KEventType_Activate), "app_activate" },
			{ String.valueOf(KEventType_App), "app_start" },
			{ "4", "search_bussiness" },
			{ "5", "category" },};

	/**
	 * Labels for app lifecycle subtypes; BACKGROUND has no entry, so a lookup for 4 finds nothing.
	 */
	public static final String[][] AppLogTypeTable = new String[][] {
			{ String.valueOf(KEventType_App_START), "app_start" },
			{ String.valueOf(KEventType_App_STOP), "app_exit" },
			{ String.valueOf(KEventType_App_RESUME), "app_resume" }, };

	/**
	 * Search labels keyed by the text codes 1 to 4, the first two written as literals.
	 */
	public static final String[][] SearchLogTypeTable = new String[][] {
			{ "1", "search" },
			{ "2", "word_search" },
			{ String.valueOf(KEventType_Search_Smartword), "hotword_search" },
			{ String.valueOf(KEventType_Search_SearchBtn), "voice_search" }, };

	/**
	 * Empty, so any lookup in it finds nothing.
	 */
	public static final String[][] CateLogTypeTable = new String[][] {
	};

}
