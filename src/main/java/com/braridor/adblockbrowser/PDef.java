/*
 * Holds app-wide constants: fixed URLs, server file locations, the key app's package name, list
 * and tab limits, and the format for the intro key.
 */
package com.braridor.adblockbrowser;

public class PDef {

	public static final String URL_BLANK = "about:blank";
	public static final String URL_GOOGLE = "http://www.google.com/";
	public static final String URL_YAHOO = "http://m.yahoo.co.jp/";

	/**
	 * The default home page is an alias, so changing URL_YAHOO changes it too.
	 */
	public static final String DEF_HOME_PAGE_URL = URL_YAHOO;
	public static final String APP_INTRO_URL = "http://app-vendor.example/browser.html";

	public static final String GOOGLE_SEARCH_URL_FMT = "http://www.google.co.jp/search?hl=ja&q=%s";

	public static final String[] LAUNCH_APP_PACKAGE = {
			"com.twitter.android", // Twitter
			"com.facebook.katana", // Facebook
			"jp.mixi", // mixi
			"jp.naver.line.android", // LINE
			"com.google.android.youtube", // YouTube
			"jp.nicovideo.android", // ニコニコ動画
			"com.google.android.apps.maps", // Google Maps
			"com.android.vending" // Google Play
	};

	public static final String[] LAUNCH_APP_EXT = {
			"3gp", "avi", "asf", "divx", "dvr-ms", "f4v", "flv", "m2ts", "m3u", "m3u8", "m4v",
			"mkv", "mp4", "mpeg", "mpg", "mov", "mts", "ogg", "ogm", "rm", "rmvb", "ts",
			"vob", "webm", "wmv", "wtv",
			"aac", "ac3", "au", "m4a", "mid", "mp3", "ra", "wav", "wma"
	};

	public static final String SVR_DEF_FILE_URL = "http://app-vendor.example/bin/"
			+ "AdBlockBorwser/file/defines.txt";
	public static final String FOMULA_BLOCK_FILE_URL = "http://app-vendor.example/bin/"
			+ "AdBlockBorwser/data/block_fomura.txt";
	public static final String AD_PRM_FILE_URL = "http://app-vendor.example/bin/AdBlockBorwser/"
			+ "file/adPrms.txt";

	public static final String INSTALL_URL = "http://app-vendor.example/sp/AdBlockBrowser/";

	/**
	 * PCtrlKeyApp uses this name both to open the key app's preferences and to look for it among
	 * installed packages.
	 */
	public static final String KEY_APP_PACKAGE_NAME = "com.braridor.adblockbrowserkey";

	public static final String UPL_CGI_URL = "http://app-vendor.example/bin/AdBlockBorwser/cgi/"
			+ "1/upload.php";

	public static final int HISTORY_MANY_ACCESS_NUM = 10;
	public static final int TAB_TXT_LINE_MAX_LEN = 7;
	public static final int INFO_SHOW_MIN_DIS_DAY = 7;

	public static final String[] INIT_LOAD_UN_BLOCK_HOST_ELMS = new String[] {
			"nend",
	};

	public static final int WEB_TAB_NUM_MAX = 15;

	public static final String SYSTEM_NAME = "AdBlockBrowser";

	/**
	 * PCtrlIntroDlg formats the registration time with this, so the intro key is that number as
	 * plain decimal text.
	 */
	public static final String INTRO_WORD_KEY_ID_FMT = "%s";

	public static final String[] SPEED_DIAG_DEF_ITEM_URLS = new String[] {
			URL_GOOGLE,
			URL_YAHOO,
			"https://twitter.com/"
	};
}
