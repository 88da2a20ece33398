/*
 * Holds the app-wide constants for page states and navigation events, the transition table built
 * from them, and the factory that turns a state into a page object. KStateTable decides which
 * state an event leads to, and getPage then builds the page for that state. A new page therefore
 * needs a state constant, at least one table row, and a case in getPage.
 */
package com.gardevo.book.features;

import com.gardevo.book.framework.UiManager;
import com.gardevo.book.framework.UiPage;

public final class AppConfig {
	
	/**
	 * The font sizes rise in steps of 2, from 12 to 22.
	 */
	public static final int FONT_SIZE_EXTINY = 12;
	public static final int FONT_SIZE_TINY = 14;
	public static final int FONT_SIZE_SMALL = 16;
	public static final int FONT_SIZE_NORMAL = 18;
	public static final int FONT_SIZE_LARGE = 20;
	public static final int FONT_SIZE_EXLARGE = 22;
	
	/**
	 * The page-state constants from KWelcomePage to KAppSquarePage run from 4353 to 4361, with
	 * 4360 unused, and do not overlap the event constants, which run from 8449 to 8457.
	 */
	public static final int KWelcomePage				    = 4353 ;
	public static final int KMainPage						= 4354 ;
	public static final int KNovelCoverPage					= 4355 ;
	public static final int KNovelContentPage				= 4356 ;
	public static final int KSubCatePage					= 4357 ;
	public static final int KLoginPage						= 4358 ;
	public static final int KSettingPage					= 4359 ;
	public static final int KAppSquarePage					= 4361 ;
	public static final int KGuidePage						= 1073746184 ;
	
	public static final int KShowMain					   = 8449 ;
	public static final int KShowNovelCover			   	   = 8450 ;
	public static final int KReadNovel					   = 8451 ;
	public static final int KSubCate					   = 8452 ;
	public static final int KLogin					   	   = 8453 ;
	public static final int KSetting					   = 8454 ;
	public static final int KShowShelf					   = 8455 ;
	public static final int KShowGuide					   = 8456 ;
	public static final int KShowAppSquare				   = 8457 ;
	
	/**
	 * Each row reads as {current state, event, next state}. Page constants such as KMainPage
	 * appear as states, and the event constants (KShowMain and the like) as the middle column. The
	 * row {KMainPage, KBackEvent, KMainPage} keeps the main page on that event, while from KAnyState
	 * the same event leads to KPrevState.
	 */
	public static final int[][] KStateTable = {
		{UiManager.KInitState, UiManager.KStartEvent, KWelcomePage},
		
		{UiManager.KAnyState, KShowMain, KMainPage},
		{KMainPage, UiPage.KBackEvent, KMainPage},
		{UiManager.KAnyState, UiPage.KBackEvent, UiManager.KPrevState},
		
		{UiManager.KAnyState, KLogin, KLoginPage},
		{UiManager.KAnyState, KShowNovelCover, KNovelCoverPage},
		{UiManager.KAnyState, KReadNovel, KNovelContentPage},
		{UiManager.KAnyState, KSubCate, KSubCatePage},
		{UiManager.KAnyState, KSetting, KSettingPage},
		{UiManager.KAnyState, KShowShelf, KMainPage},
		{UiManager.KAnyState, KShowAppSquare, KAppSquarePage}
	};
	
	/**
	 * Several states share a page class: KWelcomePage and KMainPage both give a new MainPage, and
	 * KLoginPage and KSettingPage both give a new SettingPage. Each call builds a fresh instance,
	 * and any state without a case, KGuidePage among them, returns null.
	 */
	public static UiPage getPage(int nState) {
		UiPage pPage = null;
		
		switch (nState) {
			case KWelcomePage :
			case KMainPage :
				pPage = new MainPage() ;
				break ;
			case KNovelCoverPage :
				pPage = new NovelDetailPage() ;
				break ;
			case KNovelContentPage :
				pPage = new NovelContentPage() ;
				break ;
			case KSubCatePage :
				pPage = new SubCatePage() ;
				break ;
			case KLoginPage :
			case KSettingPage :
				pPage = new SettingPage() ;
				break ;	
			case KAppSquarePage :
				pPage = new AppSquarePage() ;
				break;
		}
		
		return pPage;
	}
}
