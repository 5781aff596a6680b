/*
 * Shows three tabs (bookmarks, history and screenshots), built by FTabActionBarFrgManager from
 * fragments that all share the one PSQLite database opened in onCreate. A long press on a row goes
 * through callShowMenuDialog, which stores the row and its indices in fields. The menu view, the
 * row clicks and the later confirmation and dismiss callbacks all read those fields, so the menu
 * must be shown before any of them runs. Imports, exports and screenshot loading run through
 * threadPrcStart: threadPrcMain does the work on a separate thread and threadPrcReturn reports the
 * result on the main thread. An SD card import has two phases: FReadNetscapeBookmark parses an
 * HTML file on its own thread, then rgstSdBookmarks writes the parsed tree into the database. The
 * activity ends with one of the RES_CD_ codes and an Intent carrying a url, an array of urls or a
 * screenshot id.
 */
package com.braridor.adblockbrowser;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/******
 * ブックマークアクティビティー<br>
 * <b>レイアウト定義にID値「bookmarksLayout」のレイアウトが必須</b><br>
 *
 *	<terminate>
 *	 result: 0 ページ表示、1;新規タブ作成表示、2;フォルダURL全表示、3;アーカイブ読込
 *	 コール成功時値:なし
 *	 コール失敗時値:なし
 *	</terminate>
 */
public class PActBookmarks extends FActivity implements FCtrlList.Listener, FTabActionBarFrgManager.Listener,
	FReadNetscapeBookmark.Listener {
	/**ブックマーク登録リクエストコード*/
	private static final int	REQ_CD_BOOKMARK_RGST	= 0;
	/**ブックマーク、ブックマークフォルダソートリクエストコード*/
	private static final int	REQ_CD_BOOKMARK_AND_FOLDER_SORT	= 1;
	/**ブックマークフォルダ登録リクエストコード*/
	private static final int	REQ_CD_CREATE_BOOKMARK_DIR	= 2;
	
	/**[処理結果]ロード URLコード*/
	public static final int		RES_CD_LOAD_URL			= 0;
	/**[処理結果]新規タブ作成ロード URLコード*/
	public static final int		RES_CD_LOAD_URL_NEW_TAB	= 1;
	/**[処理結果]ブックマークフォルダ配下URL表示コード*/
	public static final int		RES_CD_LOAD_FOLDER		= 2;
	/**[処理結果]アーカイブ読込コード*/
	public static final int		RES_CD_LOAD_ARCHIVE		= 3;
	
	/**タブインデックス値:ブックマーク*/
	private static final int	TAB_IND_BOOKMARK	= 0;
	/**タブインデックス値:履歴*/
	private static final int	TAB_IND_HISTORY		= 1;
	/**タブインデックス値:スクリーンショット*/
	private static final int	TAB_IND_SS			= 2;
	
	/**ダイアログ種別値:内部ストレージインポート実行確認*/
	private static final int	DLG_ID_IMPORT_LCL_CNFM	= 3;
	/**ダイアログ種別値:ブックマーク削除実行確認*/
	private static final int	DLG_ID_BOOKMARK_DEL_CNFM	= 4;
	/**ダイアログ種別値:ブックマークフォルダ削除実行確認*/
	private static final	int	DLG_ID_FOLDER_DEL_CNFM		= 5;
	/**ダイアログ種別値:SDカードインポート実行確認*/
	private static final	int	DLG_ID_IMPORT_SD_CNFM		= 6;
	/**ダイアログ種別値:ブックマーククリア実行確認*/
	private static final int	DLG_ID_BOOKMARK_CLEAR_CNFM	= 7;
	/**ダイアログ種別値:SDカードインポートファイル選択ダイアログ表示*/
	private static final int	DLG_ID_IMPORT_SD_EXPLORER	= 8;
	/**ダイアログ種別値:ブックマークメニューダイアログ表示*/
	private static final	int	DLG_ID_MENU					= 2;
	/**ダイアログ種別値:メニュー項目ID:選択URLをホームページに設定*/
	private static final int	DLG_MENU_ID_SET_HOMEPAGE		= 0;
	/**ダイアログ種別値:メニュー項目ID:URLコピー*/
	private static final int	DLG_MENU_ID_CPY_URL				= 1;
	/**ダイアログ種別値:メニュー項目ID:フォルダ配下をすべて開く*/
	private static final int	DLG_MENU_ID_FOLDER_OPEN_ALL_NEW_TAB	= 2;
	/**ダイアログ種別値:メニュー項目ID:フォルダ編集*/
	private static final int	DLG_MENU_ID_FOLDER_EDIT			= 3;
	/**ダイアログ種別値:メニュー項目ID:フォルダ削除*/
	private static final int	DLG_MENU_ID_FOLDER_DEL			= 4;
	/**ダイアログ種別値:メニュー項目ID:ブックマーク開く*/
	private static final int	DLG_MENU_ID_BOOKMARK_OPEN		= 5;
	/**ダイアログ種別値:メニュー項目ID:ブックマーク新規タブで開く*/
	private static final int	DLG_MENU_ID_BOOKMARK_OPEN_NEW_TAB	= 6;
	/**ダイアログ種別値:メニュー項目ID:ブックマーク編集*/
	private static final int	DLG_MENU_ID_BOOKMARK_EDIT		= 7;
	/**ダイアログ種別値:メニュー項目ID:ブックマークショートカット登録*/
	private static final int	DLG_MENU_ID_BOOKMARK_RGST_SHORTCUT	= 8;
	/**ダイアログ種別値:メニュー項目ID:ブックマーク削除*/
	private static final int	DLG_MENU_ID_BOOKMARK_DEL		= 9;
	/**ダイアログ種別値:メニュー項目ID:履歴開く*/
	private static final int	DLG_MENU_ID_HISTORY_OPEN		= 10;
	/**ダイアログ種別値:メニュー項目ID:履歴を新規タブで開く*/
	private static final int	DLG_MENU_ID_HISTORY_OPEN_NEW_TAB	= 11;
	/**ダイアログ種別値:メニュー項目ID:履歴をブックマークに登録*/
	private static final int	DLG_MENU_ID_HISTORY_RGST_BOOKMARK	= 12;
	/**ダイアログ種別値:メニュー項目ID:履歴をブックマークから削除*/
	private static final int	DLG_MENU_ID_HISTORY_DEL_BOOKMARK	= 13;
	/**ダイアログ種別値:メニュー項目ID:履歴を履歴から削除*/
	private static final int	DLG_MENU_ID_HISTORY_DEL			= 14;
	/**ダイアログ種別値:メニュー項目ID:スクリーンショット削除*/
	private static final int	DLG_MENU_ID_SS_DEL				= 15;
	/**ダイアログ種別値:メニュー項目ID:URLを紹介*/
	private static final int	DLG_MENU_ID_URL_SEND			= 16;
	/**ダイアログ種別値:メニュー項目ID:スピードダイアル登録*/
	private static final int	DLG_MENU_ID_SET_SPEED_DIAL		= 17;
	/**ダイアログ種別値:広告説明メッセージ*/
	public static final int		DLG_ID_BOOKMARK_AD_INFO			= 9;
	/**ダイアログ種別値:スピードダイアルスロット選択*/
	private static final int	DLG_ID_SEL_SPEED_DIAL_SLOT		= 10;
	/**ダイアログ種別値:キーアプリロック表示*/
	private static final int	DLG_ID_KEY_APP_LOCK				= 11;
	/**ダイアログ種別値:json インポート実行確認*/
	private static final	int	DLG_ID_IMPORT_JSON_CNFM		= 12;
	/**ダイアログ種別値:json ファイル選択ダイアログ表示*/
	private static final int	DLG_ID_IMPORT_JSON_EXPLORER	= 13;
	/**オプションメニュー種別値:内部ストレージインポート*/
	private static final int	OPT_ID_BOOKMARK_IMPORT_LCL		= 2;
	/**オプションメニュー種別値:SDカードインポート*/
	private static final	int	OPT_ID_BOOKMARK_IMPORT_SD		= 3;
	/**オプションメニュー種別値:ブックマーククリア*/
	private static final	int	OPT_ID_BOOKMARK_CLEAR			= 4;
	/**オプションメニュー種別値:ブックマークフォルダ並び替え*/
	private static final	int	OPT_ID_BOOKMARK_FOLDER_SORT		= 5;
	/**オプションメニュー種別値:ブックマーク並び替え*/
	private static final	int	OPT_ID_BOOKMARK_SORT			= 6;
	/**オプションメニュー種別値:ブックマークフォルダ作成*/
	private static final	int	OPT_ID_CREATE_BOOKMARK_DIR		= 7;
	/**オプションメニュー種別値:jsonにブックマークエクスポート*/
	private static final	int	OPT_ID_BOOKMARK_EXPORT_JSON		= 8;
	/**オプションメニュー種別値:jsonからブックマークインポート*/
	private static final	int	OPT_ID_BOOKMARK_IMPORT_JSON		= 9;
	
	/**処理種別値:ブックマークインポート*/
	private static final int	PRC_ID_BOOKMARK_IMPORT		= 0;
	/**処理種別値:スクリーンショット*/
	private static final int	PRC_ID_SET_SS				= 1;
	/**処理種別値:SDカードブックマーク登録*/
	private static final	int	PRC_ID_SD_BOOKMARK_RGST		= 2;
	/**処理種別値:jsonエクスポート*/
	private static final	int	PRC_ID_EXPORT_JSON			= 3;
	/**処理種別値:jsonインポート*/
	private static final	int	PRC_ID_IMPORT_JSON			= 4;
	
	/**
	 * Each of the three tab fragments is assigned only in onTabActBarFrgCreateFragment, so a field
	 * stays null until its tab's fragment has been created; some callers below check for null for
	 * this reason.
	 */
	private PFrgBookmarksBookmark	mFrgBookmark;
	private PFrgBookmarksHistory	mFrgHistory;
	private PFrgBookmarksSS			mFrgSS;
	/**
	 * Decoded in onCreate and released in onDestroy; the menu dialog shows it whenever the
	 * selected row carries no favicon of its own.
	 */
	private Bitmap					mImgFaviconDefault		= null;
	/**
	 * Passed to every fragment's init and used directly for deletes, imports and speed dial
	 * updates, so it must exist before the tab manager creates any fragment.
	 */
	private PSQLite			mDb;
	/** ブックマークファイル読み込み機能 */
	private FReadNetscapeBookmark		mReadBookmark;
	/** ダイアログメニュー表示対象行データ */
	private PBookmarksDao.Data	mDlgMenuData = null;
	/**ダイアログメニュー表示対象子行インデックス値*/
	private int		mDlgMenuDataChildInd;
	/**ダイアログメニュー表示対象親行インデックス値*/
	private int		mDlgMenuDataGroupInd;
	/**ダイアログメニューリスト制御*/
	private FCtrlList	mListMenu;
	/**ファイル選択ダイアログ*/
	private FDlgExplorer	mExplorer		= new FDlgExplorer();
	/**タブ管理*/	
	private FTabActionBarFrgManager	mTab;
	
	
	
	/**
	 * @see	FActivity.onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base activity is created first, before any of this screen's setup.
		super.onCreate(savedInstanceState);
		
		//アナリティクス送信
		((PAnalyticsApplication)getApplication()).send("ブックマークス", "Activity表示", "その他", "その他");
		
		//デフォルトのファビコン
		mImgFaviconDefault = BitmapFactory.decodeResource(getResources(), R.drawable.favicon_default);
		
		//初期化
		init(false, false);
		
		//DB作成
		mDb	= new PSQLite(this);
		// Opened before mTab.init below, because creating the tabs calls
		// onTabActBarFrgCreateFragment, which hands mDb to each new fragment.
		mDb.init(true);
		
		//画面設定
		setContentView(R.layout.bookmarks);
		
		//オプションメニュー初期化
		initOptionMenu(new InitOptMenuPrm[]{
			new InitOptMenuPrm(OPT_ID_BOOKMARK_SORT,		getString(R.string.bookmarks_opt_menu_bookmark_sort)	, null, null)	,
			new InitOptMenuPrm(OPT_ID_CREATE_BOOKMARK_DIR,	getString(R.string.bookmarks_opt_menu_bookmark_dir_create)	, null, null)	,
			new InitOptMenuPrm(OPT_ID_BOOKMARK_FOLDER_SORT,	getString(R.string.bookmarks_opt_menu_bookmark_folder_sort)	, null, null)	,
			new InitOptMenuPrm(OPT_ID_BOOKMARK_IMPORT_LCL,	getString(R.string.bookmarks_opt_menu_bookmark_import_lcl)	, null, null)	,
			new InitOptMenuPrm(OPT_ID_BOOKMARK_IMPORT_SD,	getString(R.string.bookmarks_opt_menu_bookmark_import_sd)	, null, null)	,
			new InitOptMenuPrm(OPT_ID_BOOKMARK_EXPORT_JSON,	getString(R.string.bookmarks_opt_menu_bookmark_export_json)	, null, null)	,
			new InitOptMenuPrm(OPT_ID_BOOKMARK_IMPORT_JSON,	getString(R.string.bookmarks_opt_menu_bookmark_import_json)	, null, null),
			new InitOptMenuPrm(OPT_ID_BOOKMARK_CLEAR,		getString(R.string.bookmarks_opt_menu_bookmark_clear)	, null, null),
			new InitOptMenuPrm(OPT_ID_APP_END,				getString(R.string.end_app)	, null, null)
		});
		
		//タブ初期化
		mTab	= new FTabActionBarFrgManager(this, this, R.id.bookmarksLayout);
		// The title order must match TAB_IND_BOOKMARK, TAB_IND_HISTORY and TAB_IND_SS (0, 1, 2),
		// because the tab index is what onTabActBarFrgCreateFragment and the other tab checks
		// compare against.
		mTab.init(false, new String[]{
			getString(R.string.bookmarks_tab_bookmark),
			getString(R.string.bookmarks_tab_history),
			getString(R.string.bookmarks_tab_screen_shot)
		});
		
		//初回ブックマークインポート
		if (!FPreference.readBoolean(this, R.string.pref_is_init_bookmark_import_b)) {
			// The flag is written before the question is shown, so the first-run import offer
			// appears only once, whether the user accepts it or not.
			FPreference.writeBoolean(this, R.string.pref_is_init_bookmark_import_b, true);
			
			// A yes answer reaches onDialogEvent as DLG_ID_IMPORT_LCL_CNFM and starts
			// PRC_ID_BOOKMARK_IMPORT on the worker thread.
			callShowDialog(new ShowDialogPrm(DLG_ID_IMPORT_LCL_CNFM, null,
				getString(R.string.bookmarks_bookmark_import_lcl_cnfm), null, null, true));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Runs after the base class has been torn down; the field takes whatever
		// FUtil.deleteBitmap returns.
		mImgFaviconDefault = FUtil.deleteBitmap(mImgFaviconDefault);
	}
	
	// 状態の保存は行わない
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	
	
	// 状態の復元は行わない
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	
	
	
	/**
	 * 
	 * @see	FActivity.evtActivityResult
	 */
	@Override
	protected void evtActivityResult(int requestCode, int resultCode, Intent data) {
		// RES_CD_DEL from the registration screen asks for deletion. The extras must then carry
		// isDir, editId and, for a bookmark, url.
		if (requestCode == REQ_CD_BOOKMARK_RGST) {
			// Only this result code causes a deletion; any other result from the registration
			// screen just falls through to the list refresh below.
			if (resultCode == PActBookmarkRgst.RES_CD_DEL) {
				// The extras are read without a null check, so this branch depends on the
				// registration screen always returning an Intent with extras when it reports
				// RES_CD_DEL.
				Bundle	prm	= data.getExtras();
				
				if (prm.getBoolean("isDir")) PBookmarksDao.dirDel(mDb, prm.getLong("editId"));
				else PBookmarksDao.bookmarkDel(mDb, prm.getLong("editId"), prm.getString("url"));
			}
			
			// Only the visible tab is refreshed, because a bookmark edited from the history tab
			// changes that tab's bookmark markers. The screenshot tab is left as it is.
			int	tabInd	= mTab.getCurrentIndex();
			
			// The bookmark fragment is refreshed with setList(false). Folder creation and both
			// sort screens also take this path through the next branch.
			if (tabInd == TAB_IND_BOOKMARK)	mFrgBookmark.setList(false);
			else if (tabInd == TAB_IND_HISTORY)	mFrgHistory.updateList();
			else	;
		}
		else if ((requestCode == REQ_CD_BOOKMARK_AND_FOLDER_SORT) || (requestCode == REQ_CD_CREATE_BOOKMARK_DIR))	
			mFrgBookmark.setList(false);
		else	;
		
		// The ad is reloaded after every returned result, whatever the request code. This reads
		// mFrgBookmark without a null check.
		mFrgBookmark.mAd.load();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// On the bookmark tab, the fragment gets the back key first. If goBack returns true the
		// key is consumed here; otherwise the base class handles it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mTab.getCurrentIndex() == TAB_IND_BOOKMARK)) {
			if (mFrgBookmark.goBack()) return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * スクリーンショットを設定
	 */
	public void callThreadSetSS() {
		// Can be called from outside this class. The worker thread builds the grid through
		// mFrgSS.setGrid, and threadPrcReturn refreshes it on the main thread.
		threadPrcStart(PRC_ID_SET_SS, getString(R.string.ss_prc_msg_set));
	}
	
	
	
	// 別スレッドにて処理を行うメソッドの制御
	@Override
	protected void threadPrcMain(int prcId) {
		// Runs off the main thread. Failures are reported through mThdSpt.setErr with a message,
		// not by throwing, and each branch returns after setting its error so the success data is
		// not written.
		if (prcId == PRC_ID_BOOKMARK_IMPORT) {
			// Imports into mDb; a false result reuses the general import error message that the SD
			// import also uses.
			if (!PBookmarksDao.bookmarkImportAndroidBookmark(this, mDb))
						mThdSpt.setErr(getString(R.string.bookmarks_bookmark_import_err));
		}
		else if (prcId == PRC_ID_SET_SS)		mFrgSS.setGrid();
		else if (prcId == PRC_ID_SD_BOOKMARK_RGST) {
			if (!rgstSdBookmarks()) 
						mThdSpt.setErr(getString(R.string.bookmarks_bookmark_import_err));
		}
		else if (prcId == PRC_ID_EXPORT_JSON) {
			// A null result from backupCreate means the JSON could not be built; this is reported
			// separately from a file write failure.
			String		json	= PBookmarksDao.backupCreate(this, mDb);
			
			if (json == null) mThdSpt.setErr(getString(R.string.bookmark_export_json_err_json));
			else {
				// Always writes to the same fixed file name under the SD path returned by
				// FFile.getSdPath.
				String	exportJsonPath	= FFile.getSdPath(this) + "/AdBlockBrowserBookmark.json";
				
				try {FFile.write(this, exportJsonPath, json.getBytes());}
				catch (Exception e) {
					FLog.e(e);
					
					mThdSpt.setErr(getString(R.string.bookmark_export_json_err_file));
					
					return;
				}
				
				// The path is stored in the supporter's bundle so that threadPrcReturn, running
				// later on the main thread, can show it in the success toast.
				mThdSpt.getBundle().putString("exportJsonPath", exportJsonPath);
			}
		}
		else if (prcId == PRC_ID_IMPORT_JSON) {
			byte[]	data;
			
			// mResultPath is filled by the file dialog. This process is started only from
			// onDialogDismiss, after a non-null, non-empty path came back.
			try {data = FFile.read(this, mExplorer.mResultPath);}
			catch (Exception e) {
				FLog.e(e);
				
				mThdSpt.setErr(getString(R.string.bookmark_import_json_err_file));
				
				return;
			}
			
			String	json;	
			
			// Decodes with the platform default charset; a decode exception gets the same JSON
			// error message as a failed restore.
			try {json = new String(data);}
			catch (Exception e) {
				FLog.e(e);
				
				mThdSpt.setErr(getString(R.string.bookmark_import_json_err_json));
				
				return;
			}
			
			// Restores the parsed backup into mDb; false is reported with the JSON error message.
			if (!PBookmarksDao.backupRestore(mDb, json)) mThdSpt.setErr(getString(R.string.bookmark_import_json_err_json));
		}
	}
	
	
	
	// サブスレッド側での処理終了後にメインスレッド側で処理を行うメソッドの制御
	@Override
	protected void threadPrcReturn(int prcId) throws Exception {
		// The local import and the SD card registration phase end with the same success toast. The
		// bookmark list is reloaded only if its fragment exists.
		if ((prcId == PRC_ID_BOOKMARK_IMPORT) || (prcId == PRC_ID_SD_BOOKMARK_RGST)) {
			Toast.makeText(this, getString(R.string.bookmarks_bookmark_import_ok), Toast.LENGTH_SHORT).show();
			
			if (mFrgBookmark != null) mFrgBookmark.setList(false);
		}
		else if (prcId == PRC_ID_SET_SS)		mFrgSS.refleshGrid();
		else if (prcId == PRC_ID_EXPORT_JSON) {
			// The format string receives the export path that threadPrcMain stored under
			// "exportJsonPath".
			Toast.makeText(this, String.format(getString(R.string.bookmark_export_json_ok_msg_fmt),
				mThdSpt.getBundle().getString("exportJsonPath")), Toast.LENGTH_LONG).show();
		}
		else if (prcId == PRC_ID_IMPORT_JSON) {
			// After a JSON restore, the bookmark list is reloaded, here without a null check on
			// the fragment.
			Toast.makeText(this, getString(R.string.bookmark_import_json_ok_msg), Toast.LENGTH_LONG).show();
			
			mFrgBookmark.setList(false);
		}
	}
	
	
	
	// Fragmentを生成する
	@Override
	public Fragment onTabActBarFrgCreateFragment(int index) {
		// Index 0 gives the bookmark fragment, 1 gives the history fragment, and any other index
		// gives the screenshot fragment. Each call replaces the matching field with a fresh
		// instance tied to mDb.
		Fragment	resFrg;
		
		if (index == TAB_IND_BOOKMARK) {
			mFrgBookmark = new PFrgBookmarksBookmark();		
			mFrgBookmark.init(mDb);
			
			resFrg	= mFrgBookmark;
		}
		else if (index == TAB_IND_HISTORY) {
			mFrgHistory = new PFrgBookmarksHistory();
			mFrgHistory.init(mDb);
			
			resFrg	= mFrgHistory;
		}
		else {
			mFrgSS = new PFrgBookmarksSS();
			mFrgSS.init(mDb);
			
			resFrg	= mFrgSS;
		}
		
		return resFrg;
	}
	
	
	
	// タブが選択されたときに呼び出される
	@Override
	public void onTabActBarFrgSelectedTab(int tabInd, boolean isFrgBefStart) {
		// When isFrgBefStart is true the fragment has not started yet, so nothing is refreshed;
		// after that, each selection refreshes the chosen tab.
		if (isFrgBefStart) ;
		else {
			if (tabInd == TAB_IND_BOOKMARK) {
				if (mFrgBookmark != null) mFrgBookmark.setList(false);
			}
			else if (tabInd == TAB_IND_HISTORY) mFrgHistory.updateList();
			else if (tabInd == TAB_IND_SS) {
				// The screenshot grid is built on the worker thread only the first time; once
				// mIsMakedGrid is set, later selections of the tab start no new process.
				if (!mFrgSS.mIsMakedGrid) threadPrcStart(PRC_ID_SET_SS, getString(R.string.ss_prc_msg_set));
			}
		}
	}
	
	
	
	/**
	 * @see	android.app.Activity.onPrepareOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every bookmark-only item is hidden on the history and screenshot tabs.
		boolean	isBookmark	= (mTab.getCurrentIndex() == TAB_IND_BOOKMARK);
		
		// Bookmark sort is offered only on the bookmark tab, and only when the key app release
		// preference is set or PCtrlKeyApp.sIsExist is true.
		menu.findItem(OPT_ID_BOOKMARK_SORT).setVisible(
			(FPreference.readBoolean(this, R.string.pref_is_release_key_app_b) || PCtrlKeyApp.sIsExist) && isBookmark);
		menu.findItem(OPT_ID_CREATE_BOOKMARK_DIR).setVisible(isBookmark);
		menu.findItem(OPT_ID_BOOKMARK_FOLDER_SORT).setVisible(isBookmark);
		menu.findItem(OPT_ID_BOOKMARK_IMPORT_LCL).setVisible(isBookmark);
		menu.findItem(OPT_ID_BOOKMARK_IMPORT_SD).setVisible(isBookmark);
		menu.findItem(OPT_ID_BOOKMARK_EXPORT_JSON).setVisible(isBookmark);
		menu.findItem(OPT_ID_BOOKMARK_IMPORT_JSON).setVisible(isBookmark);
		menu.findItem(OPT_ID_BOOKMARK_CLEAR).setVisible(isBookmark);
		
	    if (isBookmark) {
	    	// true is passed for the bookmark sort and false for the folder sort, so each sort
	    	// item is enabled only when the fragment reports entries of the matching kind.
	    	menu.findItem(OPT_ID_BOOKMARK_SORT).setEnabled(mFrgBookmark.isExistBookmarkOrDir(true));
	    	menu.findItem(OPT_ID_BOOKMARK_FOLDER_SORT).setEnabled(mFrgBookmark.isExistBookmarkOrDir(false));
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
	/**
	 * @see	FActivity.evtOptionMenu
	 */
	@Override
	protected void evtOptionMenu(int optMenuId) {
		// Local import, SD import, clear and JSON import only open confirmation dialogs; the work
		// starts in onDialogEvent when the user answers yes.
		if (optMenuId == OPT_ID_BOOKMARK_IMPORT_LCL) {
			callShowDialog(new ShowDialogPrm(DLG_ID_IMPORT_LCL_CNFM, null,
				getString(R.string.bookmarks_bookmark_import_lcl_cnfm), null, null, true));
		}
		else if (optMenuId == OPT_ID_BOOKMARK_IMPORT_SD) {
			callShowDialog(new ShowDialogPrm(DLG_ID_IMPORT_SD_CNFM, null,
				getString(R.string.bookmarks_bookmark_import_sd_cnfm), null, null, true));
		}
		else if (optMenuId == OPT_ID_BOOKMARK_CLEAR) {
			callShowDialog(new ShowDialogPrm(DLG_ID_BOOKMARK_CLEAR_CNFM, null,
				getString(R.string.bookmarks_bookmark_clear_cnfm), null, null, true));
		}
		else if (optMenuId == OPT_ID_BOOKMARK_FOLDER_SORT) {
			Bundle	bndl	= new Bundle();
			// The folder currently shown in the bookmark fragment is passed as parentDirId, so the
			// sort screen works on that level; its result refreshes the list in evtActivityResult.
			bndl.putLong("parentDirId", mFrgBookmark.mBookmarkParentId);
			
			Intent	intnt	= new Intent();
			intnt.putExtras(bndl);
			
			mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_FOLDER_SORT, REQ_CD_BOOKMARK_AND_FOLDER_SORT, intnt);
		}
		else if (optMenuId == OPT_ID_BOOKMARK_SORT) {
			// The sort item can be visible through the preference alone, so the key app is checked
			// again here, and a lock dialog is shown instead of the sort screen when it is
			// missing.
			if (!PCtrlKeyApp.sIsExist) {
				callShowDialog(new ShowDialogPrm(DLG_ID_KEY_APP_LOCK,
					getString(R.string.bookmarks_opt_menu_bookmark_sort), getString(R.string.key_app_lock), true));
			}
			else {
				Bundle	bndl	= new Bundle();
				bndl.putLong("parentDirId", mFrgBookmark.mBookmarkParentId);
				
				Intent	intnt	= new Intent();
				intnt.putExtras(bndl);
				
				mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_SORT, REQ_CD_BOOKMARK_AND_FOLDER_SORT, intnt);
			}
		}
		else if (optMenuId == OPT_ID_CREATE_BOOKMARK_DIR) {
			// A new folder under the folder currently shown: -1 as the edit id and no item move.
			// The result comes back as REQ_CD_CREATE_BOOKMARK_DIR.
			PActBookmarkDir.ReqData	data	= new PActBookmarkDir.ReqData();
			data.mParentDirId = mFrgBookmark.mBookmarkParentId;
			data.mIsDir	= true;
			data.mEditId = -1L;
			data.mIsItemMoveTo = false;
			
			Intent	i	= new Intent();
			i.putExtra("reqData", data);
			
			mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_DIR, REQ_CD_CREATE_BOOKMARK_DIR, i);
		}
		else if (optMenuId == OPT_ID_BOOKMARK_EXPORT_JSON) {
			// Export needs no confirmation and goes straight to the worker thread.
			threadPrcStart(PRC_ID_EXPORT_JSON, getString(R.string.bookmark_export_json_prc_msg));
		}
		else if (optMenuId == OPT_ID_BOOKMARK_IMPORT_JSON) {
			callShowDialog(new ShowDialogPrm(DLG_ID_IMPORT_JSON_CNFM, null,
				getString(R.string.bookmark_import_json_cnfm), null, null, true));
		}
	}
	
	
	
	/**
	 * @see	FActivity.onDialogSetView
	 */
	@Override
	protected void onDialogSetView(int dlgId, Dialog dlg, ShowDialogPrm prm) {
		// Only the menu dialog has a custom view to fill; the other dialogs use the base class's
		// standard layouts.
		if (dlgId == DLG_ID_MENU) onDialogSetViewDlgMenu(dlg, prm);
	}
	
	
	
	/**
	 * @see	FActivity.onDialogEvent
	 */
	@Override
	protected boolean onDialogEvent(int dlgId, ShowDialogPrm prm, boolean isYes) {
		// If the base class handles the event and returns false, this screen does nothing further
		// and returns false.
		if (super.onDialogEvent(dlgId, prm, isYes) == false)
			return	false;
		else	;
		
		// Both delete confirmations use mDlgMenuData and mDlgMenuDataChildInd, which
		// callShowMenuDialog stored before the menu was shown.
		if ((dlgId == DLG_ID_IMPORT_LCL_CNFM) && isYes)
			threadPrcStart(PRC_ID_BOOKMARK_IMPORT, getString(R.string.bookmarks_bookmark_import_prc));
		else if ((dlgId == DLG_ID_BOOKMARK_DEL_CNFM) && isYes)
			mFrgBookmark.delBookmark(mDlgMenuData.mId, mDlgMenuData.mUrl, mDlgMenuDataChildInd);
		else if ((dlgId == DLG_ID_FOLDER_DEL_CNFM) && isYes)
			mFrgBookmark.delFolder(mDlgMenuData.mId, mDlgMenuDataChildInd);
		else if ((dlgId == DLG_ID_BOOKMARK_CLEAR_CNFM) && isYes) {
			mFrgBookmark.clearBookmark();
			
			Toast.makeText(this, getString(R.string.bookmarks_bookmark_clear_ok), Toast.LENGTH_SHORT).show();
		}
		else if ((dlgId == DLG_ID_IMPORT_SD_CNFM) && isYes) {
			// Lists only ".html" files, starting at the SD path. A false return from start means
			// the folder could not be read; otherwise the chosen file arrives in onDialogDismiss
			// as DLG_ID_IMPORT_SD_EXPLORER.
			if (!mExplorer.start(this, DLG_ID_IMPORT_SD_EXPLORER, new String[]{".html"}, FFile.getSdPath(this)))
				Toast.makeText(this, getString(R.string.dlg_explorer_read_err), Toast.LENGTH_LONG).show();
		}
		else if (dlgId == DLG_ID_BOOKMARK_AD_INFO) {
			// A yes answer is saved as a preference and makes the ad info button visible; a no
			// answer changes nothing.
			if (isYes) {
				FPreference.writeBoolean(this, R.string.pref_is_show_ad_info_b, true);
				mFrgBookmark.mAd.setInfoBtnVisible();
			}
		}
		else if (dlgId == DLG_ID_SEL_SPEED_DIAL_SLOT) {
			// LIST_SEL_IND_CANCEL means no slot was picked. Otherwise the index is the slot
			// position from the list built in onDialogDismiss.
			if (prm.mListSelInd != ShowDialogPrm.LIST_SEL_IND_CANCEL) {
				// prm.mListSelInd is the slot index. The success toast appears only when
				// updateSlot returns true.
				if (PSpeedDial.Dao.updateSlot(mDb, prm.mListSelInd, mDlgMenuData.mTitle, mDlgMenuData.mUrl))
					Toast.makeText(this, getString(R.string.rgst_speed_dial_ok), Toast.LENGTH_LONG).show();
				
				// The slot's deleteTmn is called after every update attempt, whether or not
				// updateSlot succeeded.
				PSpeedDial.deleteTmn(this, prm.mListSelInd);
			}				
		}
		else if (dlgId == DLG_ID_IMPORT_JSON_CNFM) {
			if (isYes) {
				if (!mExplorer.start(this, DLG_ID_IMPORT_JSON_EXPLORER, new String[]{".json"}, FFile.getSdPath(this)))
					Toast.makeText(this, getString(R.string.dlg_explorer_read_err), Toast.LENGTH_LONG).show();
			}
		}
		
		return	true;	
	}
	
	
	
	@Override
	protected void onDialogDismiss(int dlgId, ShowDialogPrm prm) {
		// A null path from the explorer means a read error; an empty path causes no action; any
		// other path starts the parse.
		if (dlgId == DLG_ID_IMPORT_SD_EXPLORER) {
			final	String	path	= mExplorer.onDialogDismiss(prm);
			
			if (path == null) Toast.makeText(this, getString(R.string.dlg_explorer_read_err), Toast.LENGTH_LONG).show();
			else if (path.length() != 0) {
				// A new reader is made for each import, with this activity as its listener, so the
				// read, end and error callbacks below come back here.
				mReadBookmark = new FReadNetscapeBookmark();
				mReadBookmark.init(this, this);
		
				// The progress dialog is started by hand here, not through threadPrcStart, because
				// the parse runs on a plain thread and is finished by onReadNetscapeBookmarkEnd or
				// onReadNetscapeBookmarkErr.
				mThdSpt	= new FThreadSupporter(this, new Handler());
				mThdSpt.start(getString(R.string.bookmarks_bookmark_import_prc));
		
				new Thread(new Runnable() {
					@Override
					public void run() {
						mReadBookmark.start(path);
					}
				}).start();
			}
		}
		else if (dlgId == DLG_ID_MENU) {
			// Every menu dialog dismissal arrives here, but only one caused by a click on the
			// speed dial row carries that dlgMenuId, because onCtrlListRowClick attached it.
			if ((prm.mPrm != null) && prm.mPrm.containsKey("dlgMenuId") &&
				(prm.mPrm.getInt("dlgMenuId") == DLG_MENU_ID_SET_SPEED_DIAL)) {
				
				//URLの重複チェック
				if (!PSpeedDial.Dao.isExistUrl(mDb, mDlgMenuData.mUrl)) {
					// One row is built for each stored slot, and the label number is 1-based: slot
					// index 0 whose title is "A" gives the label formatted with 1, followed by
					// ":A". The list index the user picks is used as the slot index in
					// onDialogEvent.
					PSpeedDial.Dao.Dial[]	dials	= PSpeedDial.Dao.readAll(mDb);
					String[]			rows		= new String[dials.length];
					String				slotNameFmt	= getString(R.string.speed_dial_def_slot_name_fmt);
					
					for (int i = 0; i < rows.length; i++)
						rows[i]	= String.format(slotNameFmt, i + 1) + ":" + dials[i].mTitle;
					
					callShowDialog(new ShowDialogPrm(DLG_ID_SEL_SPEED_DIAL_SLOT,
						getString(R.string.rgst_speed_dial_dlg_title), rows, true));
				}
				//URL重複エラー
				else Toast.makeText(this, getString(R.string.rgst_speed_dial_err_exist), Toast.LENGTH_LONG).show();
			}
		}
		else if (dlgId == DLG_ID_IMPORT_JSON_EXPLORER) {
			// Same null and empty-path rules as the HTML import. A real path starts
			// PRC_ID_IMPORT_JSON, which reads mExplorer.mResultPath.
			final	String	path	= mExplorer.onDialogDismiss(prm);
			
			if (path == null) Toast.makeText(this, getString(R.string.dlg_explorer_read_err), Toast.LENGTH_LONG).show();
			else if (path.length() != 0) threadPrcStart(PRC_ID_IMPORT_JSON, getString(R.string.bookmark_import_json_prc_msg));
		}
	}
	
	
	
	/**履歴のブックマーク登録状態を切り替える*/
	public void onHistoryBookmarkClick(PBookmarksDao.HistoryData data, int gInd, int cInd) {
		// Toggles the row's state: a bookmarked history row is removed from the bookmarks, and any
		// other row opens the registration screen.
		if (data.mIsBookmark) historyBookmarkDel(data);
		else	historyBookmarkRgst(data);
	}
	
	
	
	/**
	 * 履歴をブックマークから削除
	 * @param data	履歴データ
	 */
	private void historyBookmarkDel(PBookmarksDao.HistoryData data) {
		// Deletes by url with a null id, so the toast shows only when bookmarkDel returns true;
		// the history list is refreshed either way so its markers match the database.
		if (PBookmarksDao.bookmarkDel(mDb, null, data.mUrl)) Toast.makeText(this, getString(R.string.bookmark_del_ok), Toast.LENGTH_SHORT).show();
		
		mFrgHistory.updateList();
	}
	
	
	
	/**
	 * 履歴をブックマークに登録
	 * @param data	履歴データ
	 */
	private void historyBookmarkRgst(PBookmarksDao.HistoryData data) {
		// mIsRgst true makes this a new registration whose result returns as REQ_CD_BOOKMARK_RGST.
		// The title, url and favicon are copied from the history row.
		PActBookmarkRgst.ReqData	editData	= new PActBookmarkRgst.ReqData();
		editData.mIsRgst = true;
		editData.mIsDir = false;
		editData.mTitle	= data.mTitle;
		editData.mUrl = data.mUrl;
		// DIR_ID_NON is the same top-level parent that the SD import uses, so a bookmark made
		// from history goes to the top level.
		editData.mParentDirId	= PBookmarksDao.DIR_ID_NON;
		// The favicon bitmap is converted to bytes so it can travel inside the ReqData extra.
		editData.mFaviconData = PBookmarksDao.faviconToBytes(data.mFavicon);
		
		Intent	intnt	= new Intent();
		intnt.putExtra("reqData", editData);
		
		mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_RGST, REQ_CD_BOOKMARK_RGST, intnt);
	}	
	
	
	
	/**
	 * ダイアログメニューを表示
	 * @param data	画面タブより選択された行[ブックマークタブ、履歴タブ共通]
	 * @param gInd	親行インデックス値[画面タブより選択された行]
	 * @param cInd	子行インデックス値[画面タブより選択された行]
	 */
	public void callShowMenuDialog(PBookmarksDao.Data data, int gInd, int cInd) {
		// Stores the selected row for the dialog callbacks that follow. A later call replaces it,
		// so every handler works on the most recently long-pressed row.
		mDlgMenuData	= data;
		mDlgMenuDataGroupInd = gInd;
		mDlgMenuDataChildInd = cInd;
		
		// Shown with the custom layout; onDialogSetView sends this dialog to
		// onDialogSetViewDlgMenu to fill it.
		callShowDialog(new ShowDialogPrm(DLG_ID_MENU, null, R.layout.bookmarks_menu_dlg, true));
	}
	
	
	
	/**
	 * ダイアログメニュー初期設定
	 * @param dlg	ダイアログ
	 * @param prm	ダイアログ引数
	 */
	private void onDialogSetViewDlgMenu(Dialog dlg, ShowDialogPrm prm) {
		//ファビコン
		((ImageView)dlg.findViewById(R.id.bookmarksMenuDlgImgFavicon)).
			setImageBitmap(mDlgMenuData.mFavicon == null ? mImgFaviconDefault : mDlgMenuData.mFavicon);
		
		//タイトル
		((TextView)dlg.findViewById(R.id.bookmarksMenuDlgLblTitle)).setText(mDlgMenuData.mTitle);
		
		//URL
		((TextView)dlg.findViewById(R.id.bookmarksMenuDlgLblUrl)).setText(mDlgMenuData.mUrl);
		
		//リストの表示内容を設定
		mListMenu = new FCtrlList();
		// This activity is the list listener, so rows are drawn by onCtrlListSetRow and taps are
		// handled by onCtrlListRowClick.
		mListMenu.init(this, this, (ListView)dlg.findViewById(R.id.bookmarksMenuDlgList),
			R.id.bookmarksMenuDlgList, R.layout.bookmarks_menu_dlg_list_row, true);
		
		// The items offered depend on the visible tab, and the cast below assumes the stored row
		// came from that tab's list.
		int	tabInd	= mTab.getCurrentIndex();
		
		//ブックマークリスト
		if (tabInd == TAB_IND_BOOKMARK) {
			// On the bookmark tab, the stored row is a BookmarkRowData, and mIsDir separates
			// folder rows from bookmark rows.
			PFrgBookmarkList.BookmarkRowData	data	= (PFrgBookmarkList.BookmarkRowData)mDlgMenuData;
			
			//フォルダ
			if (data.mIsDir) {
				// Every row keeps the same dialog prm, so a click can attach its menu id to the
				// dialog for onDialogDismiss to read later.
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_FOLDER_OPEN_ALL_NEW_TAB,
					getString(R.string.bookmarks_dlg_menu_folder_open_all_new_tab)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_FOLDER_EDIT,
					getString(R.string.bookmarks_dlg_menu_folder_edit)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_FOLDER_DEL,
					getString(R.string.bookmarks_dlg_menu_folder_del)));
			}
			//ブックマーク
			else {	
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_BOOKMARK_OPEN,
					getString(R.string.bookmarks_dlg_menu_open)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_BOOKMARK_OPEN_NEW_TAB,
					getString(R.string.bookmarks_dlg_menu_open_new_tab)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_BOOKMARK_EDIT,
					getString(R.string.bookmarks_dlg_menu_bookmark_edit)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_BOOKMARK_RGST_SHORTCUT,
					getString(R.string.bookmarks_dlg_menu_bookmark_rgst_shortcut)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_URL_SEND,
					getString(R.string.bookmarks_dlg_menu_url_send)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_CPY_URL,
					getString(R.string.bookmarks_dlg_menu_cpy_url)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_BOOKMARK_DEL,
					getString(R.string.bookmarks_dlg_menu_bookmark_del)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_SET_HOMEPAGE,
					getString(R.string.bookmarks_dlg_menu_set_homepage)));
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_SET_SPEED_DIAL,
					getString(R.string.bookmarks_dlg_menu_set_speed_dial)));
			}
		}
		//履歴リスト
		else if (tabInd == TAB_IND_HISTORY) {
			// On the history tab, the stored row is a HistoryData, whose mIsBookmark chooses
			// between the register and the remove item.
			PBookmarksDao.HistoryData	data	= (PBookmarksDao.HistoryData)mDlgMenuData;
			
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_HISTORY_OPEN,
				getString(R.string.bookmarks_dlg_menu_open)));
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_HISTORY_OPEN_NEW_TAB,
				getString(R.string.bookmarks_dlg_menu_open_new_tab)));
			
			// Only one of the two bookmark items is added, matching the row's current state.
			if (data.mIsBookmark)
				mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_HISTORY_DEL_BOOKMARK,
					getString(R.string.bookmarks_dlg_menu_history_del_bookmark)));
			else mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_HISTORY_RGST_BOOKMARK,
				getString(R.string.bookmarks_dlg_menu_history_rgst_bookmark)));
			
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_URL_SEND,
				getString(R.string.bookmarks_dlg_menu_url_send)));
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_CPY_URL,
				getString(R.string.bookmarks_dlg_menu_cpy_url)));
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_HISTORY_DEL,
				getString(R.string.bookmarks_dlg_menu_history_del_histry)));
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_SET_HOMEPAGE,
				getString(R.string.bookmarks_dlg_menu_set_homepage)));
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_SET_SPEED_DIAL,
				getString(R.string.bookmarks_dlg_menu_set_speed_dial)));
		}
		//スクリーンショットリスト
		else if (tabInd == TAB_IND_SS)
			mListMenu.getBuf().add(new DlgMenuRow(prm, DLG_MENU_ID_SS_DEL,
				getString(R.string.bookmarks_dlg_menu_ss_del)));
		else	;
		
		// Draws the rows that were just added to the buffer.
		mListMenu.reflesh(false);
	}
	
	
	
	/**
	 * @see	FCtrlList.Listener
	 */
	@Override
	public void onCtrlListSetRow(int listResId, View lo, Object rowPrm) {
		// Each row shows only its text; the menu id travels in the row object for the click
		// handler.
		DlgMenuRow	row	= (DlgMenuRow)rowPrm;
		
		((TextView)lo.findViewById(R.id.bookmarksMenuDlgListRowLbl)).setText(row.mText);
	}
	
	
	
	/**
	 * @see	FCtrlList.Listener
	 */
	@Override
	public void onCtrlListRowClick(int listResId, Object rowPrm, int rowPos) {
		// The clicked menu id is written into the dialog's prm before any branch runs. Dialog
		// removal then reaches onDialogDismiss, which looks for DLG_MENU_ID_SET_SPEED_DIAL there.
		DlgMenuRow	menuRow	=  (DlgMenuRow)rowPrm;
		Bundle		prm		= new Bundle();
		prm.putInt("dlgMenuId", menuRow.mDlgMenuId);		
		menuRow.mDlgPrm.setPrm(prm);
		
		//選択メニュー分岐
		switch(menuRow.mDlgMenuId) {
			// Stores the row's url as the home page preference and closes the menu.
			case DLG_MENU_ID_SET_HOMEPAGE	:
				//ホームページに設定
				FPreference.writeString(this, R.string.pref_homepage_url_s, mDlgMenuData.mUrl);
				Toast.makeText(this, getString(R.string.homepage_set_msg), Toast.LENGTH_SHORT).show();
				
				removeDialog(DLG_ID_MENU);
				break;
			case DLG_MENU_ID_CPY_URL		:
				//URLコピー
				FUtil.copyToClipBoard(this, mDlgMenuData.mUrl);
				
				Toast.makeText(this, getString(R.string.main_tag_menu_cpy_url_ok), Toast.LENGTH_SHORT).show();
				
				removeDialog(DLG_ID_MENU);
				break;
			// The menu is removed before the handler runs, because when the folder has urls the
			// handler ends the activity.
			case DLG_MENU_ID_FOLDER_OPEN_ALL_NEW_TAB:
				//フォルダ配下をすべて新規タブで開く
				removeDialog(DLG_ID_MENU);
				onDlgMenuFolderOpenAllNewTab();
				break;
			case DLG_MENU_ID_FOLDER_EDIT	:
				//フォルダ編集
				removeDialog(DLG_ID_MENU);
				onDlgMenuFolderEdit();
				break;
			// The menu is not removed here; onDlgMenuFolderDel removes it itself before showing
			// the delete confirmation.
			case DLG_MENU_ID_FOLDER_DEL		:
				//フォルダ削除
				onDlgMenuFolderDel();
				break;
			case DLG_MENU_ID_BOOKMARK_OPEN	:
				//ブックマーク開く
				removeDialog(DLG_ID_MENU);
				// Opening a bookmark is handed to the bookmark fragment; false opens it in the
				// current tab, true opens it in a new tab.
				mFrgBookmark.bookmarkLoadUrl((PFrgBookmarkList.BookmarkRowData)mDlgMenuData, false);
				break;
			case DLG_MENU_ID_BOOKMARK_OPEN_NEW_TAB	:
				//ブックマーク新規タブで開く
				removeDialog(DLG_ID_MENU);
				mFrgBookmark.bookmarkLoadUrl((PFrgBookmarkList.BookmarkRowData)mDlgMenuData, true);
				break;
			// onDlgMenuBookmarkEdit removes the menu itself before opening the registration
			// screen.
			case DLG_MENU_ID_BOOKMARK_EDIT	:
				//ブックマークを編集
				onDlgMenuBookmarkEdit();
				break;
			case DLG_MENU_ID_BOOKMARK_RGST_SHORTCUT	:
				//ブックマークをショートカット登録
				removeDialog(DLG_ID_MENU);
				
				// Creates a home screen shortcut from the stored title and url, using mDb.
				PActCreateShortcut.makeHomeShortCut(this, mDb, mDlgMenuData.mTitle, mDlgMenuData.mUrl);
				break;
			case DLG_MENU_ID_BOOKMARK_DEL	:
				//ブックマーク削除
				onDlgMenuBookmarkDel();
				break;
			case DLG_MENU_ID_HISTORY_OPEN	:
				//履歴を開く
				removeDialog(DLG_ID_MENU);
				// History rows end the activity directly with the url; false gives RES_CD_LOAD_URL
				// and true gives RES_CD_LOAD_URL_NEW_TAB.
				loadlUrlActivityEnd(mDlgMenuData.mUrl, false);
				break;
			case DLG_MENU_ID_HISTORY_OPEN_NEW_TAB	:
				//履歴を新規タブで開く
				removeDialog(DLG_ID_MENU);
				loadlUrlActivityEnd(mDlgMenuData.mUrl, true);
				break;
			case DLG_MENU_ID_HISTORY_RGST_BOOKMARK	:
				//履歴をブックマークに登録
				removeDialog(DLG_ID_MENU);
				historyBookmarkRgst((PBookmarksDao.HistoryData)mDlgMenuData);
				break;
			case DLG_MENU_ID_HISTORY_DEL_BOOKMARK	:
				//履歴をブックマークから削除
				removeDialog(DLG_ID_MENU);
				historyBookmarkDel((PBookmarksDao.HistoryData)mDlgMenuData);
				break;
			case DLG_MENU_ID_HISTORY_DEL	:
				//履歴を履歴から削除
				removeDialog(DLG_ID_MENU);
				// The group and child indices let the history fragment remove the row from its
				// grouped list.
				mFrgHistory.delHistory(mDlgMenuData.mId, mDlgMenuDataGroupInd, mDlgMenuDataChildInd);
				break;
			case DLG_MENU_ID_SS_DEL			:
				//スクリーンショット削除
				removeDialog(DLG_ID_MENU);
				mFrgSS.delSS(mDlgMenuData.mId, mDlgMenuDataChildInd);
				break;
			case DLG_MENU_ID_URL_SEND		:
				//URLを紹介
				removeDialog(DLG_ID_MENU);
				FUtil.launchSend(this, mDlgMenuData.mUrl, mDlgMenuData.mTitle);
				break;
			// Only the menu is removed here; slot selection continues in onDialogDismiss, which
			// reads the dlgMenuId set above.
			case DLG_MENU_ID_SET_SPEED_DIAL	:
				//選択ダイアログ(スピードダイアル設定)へスルー
				removeDialog(DLG_ID_MENU);
				break;
		}
	}
	
	
	
	/**
	 * @see	FCtrlList.Listener
	 */
	@Override
	public void onCtrlListRowLongClick(int listResId, Object rowPrm, int rowPos) {
		
	}
	
	
	
	/**
	 * ブックマーク編集へ
	 */
	private void onDlgMenuBookmarkEdit() {
		// Edits an existing bookmark: mIsRgst false together with mEditId, the row's id, tells the
		// registration screen which bookmark to update.
		PFrgBookmarkList.BookmarkRowData	bookmarkData	= (PFrgBookmarkList.BookmarkRowData)mDlgMenuData;
		PActBookmarkRgst.ReqData			data	= new PActBookmarkRgst.ReqData();
		
		data.mIsRgst = false;
		data.mIsDir = false;
		data.mTitle = bookmarkData.mTitle;
		data.mUrl = bookmarkData.mUrl;
		data.mParentDirId = bookmarkData.mParentDirId; 
		data.mFaviconData = PBookmarksDao.faviconToBytes(bookmarkData.mFavicon);
		data.mEditId = bookmarkData.mId;
		
		Intent	intnt	= new Intent();
		intnt.putExtra("reqData", data);
		
		removeDialog(DLG_ID_MENU);
		mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_RGST, REQ_CD_BOOKMARK_RGST, intnt);
	}
	
	
	
	/**
	 * ブックマーク削除確認へ
	 */
	private void onDlgMenuBookmarkDel() {
		// The menu is closed first, then a confirmation containing the row's title is shown; a yes
		// answer deletes the bookmark in onDialogEvent.
		removeDialog(DLG_ID_MENU);
		
		callShowDialog(new ShowDialogPrm(DLG_ID_BOOKMARK_DEL_CNFM, null,
			String.format(getString(R.string.bookmark_del_cnfm), mDlgMenuData.mTitle), null, null, true));
	}
	
	
	
	/**
	 * ブックマークフォルダ編集へ
	 */
	private void onDlgMenuFolderEdit() {
		// Folders are edited on the same registration screen as bookmarks, with mIsDir true and no
		// url or favicon. A delete from that screen arrives in evtActivityResult with isDir set.
		PFrgBookmarkList.BookmarkRowData	bookmarkData	= (PFrgBookmarkList.BookmarkRowData)mDlgMenuData;
		PActBookmarkRgst.ReqData			data	= new PActBookmarkRgst.ReqData();
		
		data.mIsRgst = false;
		data.mIsDir = true;
		data.mTitle = bookmarkData.mTitle;
		data.mParentDirId = bookmarkData.mParentDirId; 
		data.mEditId = bookmarkData.mId;
		
		Intent	intnt	= new Intent();
		intnt.putExtra("reqData", data);
		
		removeDialog(DLG_ID_MENU);
		mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_RGST, REQ_CD_BOOKMARK_RGST, intnt);	
	}
	
	
	
	/**
	 * ブックマークフォルダ削除確認へ
	 */
	private void onDlgMenuFolderDel() {
		// Same order as the bookmark delete: close the menu, then confirm with the folder's title.
		removeDialog(DLG_ID_MENU);
		
		callShowDialog(new ShowDialogPrm(DLG_ID_FOLDER_DEL_CNFM, null,
			String.format(getString(R.string.bookmark_dir_del_cnfm), mDlgMenuData.mTitle), null, null, true));
	}
	
	
	
	/**
	 * ブックマークフォルダ配下全表示へ
	 */
	private void onDlgMenuFolderOpenAllNewTab() {	
		// A null array means the folder has no urls to open: a toast is shown and the screen stays
		// open.
		String[]	childs	= mFrgBookmark.getChildUrlsByFolder((PFrgBookmarkList.BookmarkRowData)mDlgMenuData);
		
		if (childs == null) Toast.makeText(this, getString(R.string.bookmarks_folder_open_no_child), Toast.LENGTH_SHORT).show();
		else {
			Bundle	b	= new Bundle();
			b.putStringArray("urls", childs);
			
			Intent	i	= new Intent();
			i.putExtras(b);
			
			// Otherwise the activity ends with RES_CD_LOAD_FOLDER and the urls under the "urls"
			// extra.
			mActMngr.end(this, RES_CD_LOAD_FOLDER, i);
		}
	}
	
	
	
	/**
	 * スクリーンショットグリッドのセルクリック時
	 */
	public void onSSGridClmClick(Object clmPrm, int ind) {
		// The grid cell's data is a SSData; its id is returned as "ssId" with RES_CD_LOAD_ARCHIVE,
		// which ends this activity.
		PBookmarksDao.SSData	data	= (PBookmarksDao.SSData)clmPrm;
		
		Bundle	b	= new Bundle();
		b.putLong("ssId", data.mId);
		
		Intent	i	= new Intent();
		i.putExtras(b);
		
		mActMngr.end(this, RES_CD_LOAD_ARCHIVE, i);
	}
	
	
	
	/**
	 * [Netscape Bookmark]項目読み込み
	 */
	@Override
	public void onReadNetscapeBookmarkRead(boolean isFolder, String title) {
		// Called for each parsed item; the item title is appended under the import message so the
		// progress dialog follows the parse.
		mThdSpt.setPrgMsg(getString(R.string.bookmarks_bookmark_import_prc) + "\n" + title);
	}
	
	
	
	/**
	 * [Netscape Bookmark]読み込みエラー
	 */
	@Override
	public void onReadNetscapeBookmarkErr() {
		// Reading stopped on an error, so nothing is registered and no registration phase is
		// started. The reader may call this on its worker thread, so the rest runs on the main
		// thread.
		mHandler.post(new Runnable() {
			// Releases the reader and closes the progress dialog on the main thread, then shows
			// the SD import error.
			@Override
			public void run() {
				mReadBookmark.term();
				mThdSpt.end(PActBookmarks.this);
				
				Toast.makeText(PActBookmarks.this, getString(R.string.bookmarks_bookmark_import_sd_err), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	
	/**
	 * [Netscape Bookmark]読み込み終了
	 */
	@Override
	public void onReadNetscapeBookmarkEnd() {
		// The reader is released and the parse progress dialog is closed before the registration
		// phase is posted, because that phase opens its own progress dialog through
		// threadPrcStart.
		mReadBookmark.term();
		mThdSpt.end(this);
		
		//このメソッドはサブスレッドで動作する場合があるので、処理開始をメインスレッドにポストする
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Starts phase two, PRC_ID_SD_BOOKMARK_RGST, whose threadPrcMain calls
				// rgstSdBookmarks on the worker thread.
				threadPrcStart(PRC_ID_SD_BOOKMARK_RGST, getString(R.string.bookmarks_bookmark_import_rgst_prc));
			}
		});
	}
	
	
	
	/**
	 * SDカードインポートデータをブックマークに登録
	 * @return	実行結果(true:正常終了、false:異常終了)
	 */
	private boolean rgstSdBookmarks() {
		// Stack of parent folder ids for the recursive import, seeded with DIR_ID_NON as the top
		// level. Its depth is always the current nesting depth plus one while the walk runs.
		Vector<Long>	parentDirIdStak	= new Vector<Long>();
		// The stack starts with DIR_ID_NON, so top-level items of the file go to the top bookmark
		// level; each folder pushes its own id while its children are registered.
		parentDirIdStak.add(PBookmarksDao.DIR_ID_NON);
		
		// The first free folder id is read once; if dirGetNextId returns null, nothing is
		// registered and the import reports an error.
		Long		nextDirIdData	= PBookmarksDao.dirGetNextId(mDb);
		if (nextDirIdData == null) return false;
		else	;
		
		// One mutable SType holder is shared by every level of the recursion, so folder ids keep
		// rising across the whole tree: with a start of 10, the first folder gets 10, its
		// subfolder 11 and the next folder after them 12.
		SType		nextDirId		= new SType(nextDirIdData.longValue());
		
		return rgstSdBookmarkGrp(mReadBookmark.mDatas, parentDirIdStak, nextDirId);
	}
	
	
	
	/**
	 * SDカードインポートデータをブックマークに再帰登録
	 * @param datas			インポートブックマーク[親行]
	 * @param parentDirIdStak	親ブックマークディレクトリIDスタック
	 * @param nextDirId		次回ブックマークディレクトリID
	 * @return	実行結果
	 */
	private boolean rgstSdBookmarkGrp(Vector<FReadNetscapeBookmark.Data> datas, Vector<Long> parentDirIdStak, 
		SType nextDirId) {
		
		// The parent id is read once from the top of the stack, so every item in this list is
		// registered under the same folder.
		long	parentDirId	= parentDirIdStak.lastElement();
		
		for (FReadNetscapeBookmark.Data data : datas) {
			// Runs on the worker thread, so the progress message is passed together with mHandler.
			mThdSpt.setPrgMsg(mHandler, getString(R.string.bookmarks_bookmark_import_rgst_prc) + "\n" + data.mTitle);
			
			//ノードがフォルダならば親ディレクトリIDをスタックし再帰する
			if (data.mIsFolder) {
				// The folder is registered under the current parent with the next id, and that id
				// is pushed so the recursive call registers the children under it.
				if (!PBookmarksDao.dirRgst(mDb, nextDirId.getLong(), data.mTitle, parentDirId)) return false;
				else	parentDirIdStak.add(nextDirId.getLong());
				
				// The counter moves past this id before the recursion, so subfolders get higher
				// ids.
				nextDirId.set(nextDirId.getLong() + 1L);
				
				// Any failure in a subfolder stops the whole walk and returns false.
				if (!rgstSdBookmarkGrp(data.mChilds, parentDirIdStak, nextDirId)) return false;
			}
			//ノードがブックマークならば、データ登録
			else {
				// Imported bookmarks get no favicon; the SD file data gives only a title and a
				// url.
				if (!PBookmarksDao.bookmarkRgst(mDb, data.mTitle, data.mUrl, null, parentDirId)) 
					return false;
			}
		}
		
		//データを登録した親ディレクトリIDをスタックから削除
		parentDirIdStak.remove(parentDirIdStak.size() - 1);
		
		// The pop just above removes the entry this level read at entry, so a caller's stack is
		// back to its own top when the recursive call returns true.
		return true;
	}
	
	
	
	/**
	 * ロードURL処理を終了させる
	 * @param url	ロードするURL
	 * @param isNewTab	新規タブ作成し登録するか否か
	 */
	public void loadlUrlActivityEnd(String url, boolean isNewTab) {
		// The url is returned as "url", and isNewTab chooses between RES_CD_LOAD_URL_NEW_TAB and
		// RES_CD_LOAD_URL.
		Bundle	bndl	= new Bundle();
		bndl.putString("url", url);
		
		Intent	intnt	= new Intent();
		intnt.putExtras(bndl);
		
		mActMngr.end(this, isNewTab ? RES_CD_LOAD_URL_NEW_TAB : RES_CD_LOAD_URL, intnt);
	}
	
	
	
	/**ダイアログメニュー行データ*/
	private class DlgMenuRow {
		/**ダイアログ表示引数*/
		public	ShowDialogPrm	mDlgPrm;
		/**ダイアログメニューID*/
		public	int				mDlgMenuId;
		/**データ行*/
		public String			mText;
		
		/**
		 * @param dlgPrm	ダイアログ引数
		 * @param	dlgMenuId	ダイアログメニューID
		 * @param	text		データ行
		 */
		public DlgMenuRow(ShowDialogPrm dlgPrm, int dlgMenuId, String text) {
			// One menu row: the shared dialog prm that the click handler writes the id into, the
			// menu id used by the switch, and the text shown in the list.
			mDlgPrm	= dlgPrm;
			mDlgMenuId = dlgMenuId;
			mText = text;
		}
	}
}
