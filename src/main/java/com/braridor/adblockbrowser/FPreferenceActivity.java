/*
 * Base preference screen that ties a subclass into a shared activity manager. It also gives the
 * subclass list-driven option menus, parameter-driven dialogs, one background worker, voice input
 * and soft-keyboard helpers. A subclass calls init from onCreate, and nothing else here works
 * before that call: init creates the manager, the dialog table and the Handler that the rest of
 * the class uses. Back key presses, returned results and the end-confirm dialog all leave through
 * mActMngr.end. Subclasses receive their events through the empty evt*, thread* and onDialog*
 * hooks. Dialog settings are kept in a map by dialog ID, so the legacy showDialog/onCreateDialog
 * pair can find them from the ID alone.
 */
package com.braridor.adblockbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**************************************************************************************************
 * 概要
 * 		PreferenceActivity を拡張し、共通処理をまとめたクラスです。<br/>
 * 		Fragment は extends できません。
 * 機能
 *		・Activity 管理クラスＰを利用して、起動 ⇔ 終了の制御を行います。
 *		・onCreate で init メソッドを呼びだせば、管理機能が追加されます。また Option Menu/Dialog の設定も簡略化されます。
 *		・Dialog 表示では、DialogID に対するプログラム側で保持する変数を省略できます。
 *		・Back KEY 操作時の確認を自動で行います。
 *		・Thread を簡単に使えます。
 **************************************************************************************************/
public abstract class FPreferenceActivity extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {

	//==========================================================================================
	// 定義
	//==========================================================================================
	static public final int RES_CD_CANCEL = -1;				//!< 結果コード＝キャンセル
	/**
	 * Request code set by openVoiceInput and matched in onActivityResultForVoiceInput. Any result
	 * that comes back with 100 is treated as a voice result and never reaches evtActivityResult,
	 * so other calls must use other codes.
	 */
	static public final int REQ_CD_VOICE_INPUT	= 100;		//!< Intent Call 時の要求コード音声認識入力。

	/**
	 * Menu.FIRST is 1, so subclass menu IDs start at 2 and cannot clash with OPT_ID_APP_END, which
	 * onOptionsItemSelected handles itself.
	 */
	protected static final int OPT_ID_FIRST = Menu.FIRST + 1;
	protected static final int OPT_ID_APP_END = 1;

	/**
	 * Subclass dialog IDs start here so they stay clear of DLG_ID_ACT_END_CNRM, which onKeyUp
	 * shows and the base onDialogEvent answers.
	 */
	protected static final int DLG_ID_FIRST = 2;
	protected static final int DLG_ID_ACT_END_CNRM = 1;

	//==========================================================================================
	// 変数
	//==========================================================================================
	protected PActivityManager mActMngr;					//!< Activity 管理クラス	

	/**
	 * Outer activity reference used from the anonymous runnables, listeners and ShowDialogPrm,
	 * where a plain this would name the inner object.
	 */
	private Activity mThis = this;
	/**
	 * Menu items that onCreateOptionsMenu adds; while this is null, onOptionsItemSelected hands
	 * every item straight to the superclass.
	 */
	private InitOptMenuPrm[] mOptMenuPrms = null;

	/**
	 * Replaced by a new instance each time threadPrcStart actually starts a worker.
	 */
	protected FThreadSupporter mThdSpt = null;

	private boolean mIsEndConfirm = false;					//!< 終了時確認の表示

	/**
	 * Settings from the latest callShowDialog for each dialog ID. A second call with the same ID
	 * overwrites the entry, and onCreateDialog and onPrepareDialog read it back by ID.
	 */
	private HashMap<Integer, ShowDialogPrm> mShowDlgPrms = null;
	private EditText[] mInitOutEdits = null;				//!< 属性操作開始を抑止する Edit Text

	/**
	 * Created in init on the thread that calls it, and handed to each FThreadSupporter that
	 * threadPrcStart builds.
	 */
	public Handler mHandler = null;				//!< Handler 定義
	/**
	 * Non-null from threadPrcStart until the worker's completion runnable runs, so it is the guard
	 * that allows only one worker at a time.
	 */
	private Thread mThread = null;

	/**
	 * Registering here and unregistering in onPause keeps onSharedPreferenceChanged firing only
	 * while the screen is in front. A subclass that overrides either method must call super to
	 * keep the pair balanced.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Empty hook; a subclass overrides it to react when a preference value changes while the
	 * screen is resumed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {

	}

	//==========================================================================================
	// 以下メソッド群
	//==========================================================================================
	/********************************************************************************//**
	 * Activity を初期化し、開始の妥当性を返します。
	 * @param isNoTitle Title Bar を非表示とする。
	 * @param isFullScreen 全画面とする。
	 * @return Intent を返します( null 以外なら Activity 終了です。 )
	 ***********************************************************************************/
	@SuppressLint("UseSparseArrays")
	protected Intent init(boolean isNoTitle, boolean isFullScreen) {
		// requestWindowFeature only takes effect before any content is set, so init has to run in
		// onCreate before setContentView.
		if (isNoTitle)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (isFullScreen)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Clearing the menu list and creating a new dialog table means a repeated init starts with
		// no custom items and no remembered dialog settings.
		mOptMenuPrms = null;

		mShowDlgPrms = new HashMap<Integer, ShowDialogPrm>();

		mHandler = new Handler();

		FLog.init(this);

		mActMngr = new PActivityManager();
		return mActMngr.start(this);	// 起動時の妥当性を確認します。
	}

	/********************************************************************************//**
	 * Activity 終了時の共通処理( super メソッド呼出を推奨します )
	 *  ●Call Start● → onActivityResult() → onResume() → ・・該当：終了→起動->・・・
	 * @param requestCode 要求コード
	 * @param resultCode 結果コード
	 * @param intent Intent
	 ***********************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Voice Input の処理
		if (onActivityResultForVoiceInput(requestCode, resultCode, intent))
			return;

		// アプリ間パラメータによる管理対象 Activity 情報を作成します
		if (intent != null) {							// onActivityResult は、強制終了の場合に戻る場合もあります
			// A false result from the manager stops processing here, so neither the end check nor
			// evtActivityResult runs; with a null Intent this check is skipped and the end check
			// below still runs.
			if (!mActMngr.result(intent))
				return;									// 異常系を検出
		}

		// アプリ正常終了 or 異常系全終了
		if (mActMngr.isEndApp() || mActMngr.checkExBackCnt()) {

			// When the manager reports an app end or an excess back count, this activity ends
			// itself with RESULT_CANCELED and the returned Intent, and evtActivityResult is
			// skipped.
			mActMngr.end(this, Activity.RESULT_CANCELED, intent);
		}
		else {
			// Only results that pass the voice, manager and end checks reach the subclass hook.
			evtActivityResult(requestCode, resultCode, intent);
		}
	}

	/********************************************************************************//**
	 * Activity 終了時の個別処理継承用です。
	 * @param requestCode 要求コード
	 * @param resultCode 結果コード
	 * @param intent Intent
	 ***********************************************************************************/
	protected void evtActivityResult(int requestCode, int resultCode, Intent intent) {

	}

	/********************************************************************************//**
	 * Back Key をタッチアップ時にフックします( 通常処理は範囲外です )
	 ***********************************************************************************/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is always consumed with true, whether it opens the confirm dialog or ends the
		// activity, so the superclass never handles it.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {			// Back KEYなら処理をフック

			// The flag set through setEndConfirm chooses between asking first, with the
			// cancel-confirm dialog whose Yes is handled in onDialogEvent, and ending at once.
			if (mIsEndConfirm)
			  callShowDialog(new ShowDialogPrm(DLG_ID_ACT_END_CNRM, null, true));
			else {
				// Without confirmation, the activity ends at once with RES_CD_CANCEL and an empty
				// Intent, the same call a confirmed Yes makes in onDialogEvent.
				mActMngr.end(this, RES_CD_CANCEL, new Intent());
			}
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	/********************************************************************************//**
	 * Back 時の確認メッセージ表示設定
	 * @param isEndConfirm true:表示する
	 ***********************************************************************************/
	protected void setEndConfirm(boolean isEndConfirm) {
		// Read on every Back key-up, so it can be changed at any point in the activity's life.
		mIsEndConfirm = isEndConfirm;
	}

	/********************************************************************************//**
	 * この端末がタブレット ( 10型 以上 ) か否かを判定します。
	 * @param cntxt コンテキスト
	 * @return true:タブレット ( 10型 以上 )
	 ***********************************************************************************/
	static public boolean isTablet(Context cntxt) {
		boolean ret = true;
		// HONEYCOMB is API level 11; the running SDK level is compared against it.
		boolean isOverAndrorid3 = Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT ? true : false;
		boolean isXLarge = ((cntxt.getResources().getConfiguration().screenLayout &
							 Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? true : false);
		// Both conditions must hold. For example, an xlarge screen below API 11 gives false, and
		// so does a large screen on any version.
		if (!(isOverAndrorid3 && isXLarge)) {
			ret = false;
		}
		return ret;
	}

	//==========================================================================================
	// 以下 Option Menu 関連
	//==========================================================================================
	protected class InitOptMenuPrm {
		/**
		 * Values for the constructor's showActionBar argument, which the constructor turns into
		 * MenuItem show-as-action flags.
		 */
		static public final int SHOW_ACT_BAR_LIST = 0;		//!< ActionBar リストに表示
		static public final int SHOW_ACT_BAR_ROOF = 1;		//!< ActionBar 屋根に表示
		static public final int SHOW_ACT_BAR_ALWAYS = 2;	//!< 常に表示します。

		/**
		 * ID that onOptionsItemSelected compares with the tapped item before calling
		 * evtOptionMenu.
		 */
		public int mId;
		public String mTxt;
		public int mIconResId;
		public int mShowAsAction;
		/********************************************************************************//**
		 * Option Menu 初期化パラメータ取得
		 * @param id ID( OPT_ID_**** ) ただし OPT_ID_APP_END とは定義しないでください!!
		 * @param txt 表示テキスト
		 * @param iconResId アイコン( null = android.R.drawable.ic_menu_info_details )
		 * @param showActionBar 表示仕方
		 * 						 ( null、SHOW_ACT_BAR_LIST = ActionBarリスト表示, SHOW_ACT_BAR_ROOF = ActionBar 屋根表示 )
		 ***********************************************************************************/
		public InitOptMenuPrm(int id, String txt, Integer iconResId, Integer showActionBar) {

			mId = id;
			mTxt = txt;

			// A null icon falls back to the platform's info-details drawable, so every item always
			// has an icon set.
			if (iconResId != null)
				mIconResId = iconResId;
			else
				mIconResId = android.R.drawable.ic_menu_info_details;

			// The null test comes first because the later comparisons unbox the Integer. Null and
			// SHOW_ACT_BAR_LIST give NEVER, ROOF gives IF_ROOM and ALWAYS gives ALWAYS. Any other
			// value leaves the field at 0, which equals SHOW_AS_ACTION_NEVER.
			if (showActionBar == null ||
				(showActionBar != null && showActionBar == SHOW_ACT_BAR_LIST))
				mShowAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
			else if (showActionBar == SHOW_ACT_BAR_ROOF)
				mShowAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
			else if (showActionBar == SHOW_ACT_BAR_ALWAYS)
				mShowAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
		}
	}

	/********************************************************************************//**
	 * Option Menu の初期化を行います。Option Menusが表示される前に１回呼び出してください。
	 * @param optMenuPrms 初期化パラメータ( null:解除 )
	 ***********************************************************************************/
	protected void initOptionMenu(InitOptMenuPrm[] optMenuPrms) {
		// The array is kept by reference and read again on every onCreateOptionsMenu and
		// onOptionsItemSelected; null switches the custom menu off.
		mOptMenuPrms = optMenuPrms;
	}

	/********************************************************************************//**
	 * Option Memu 初期化
	 ***********************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first means each call rebuilds the menu purely from mOptMenuPrms, with no items
		// left over from an earlier pass.
		menu.clear();				// ActionBar で必要！

		if (mOptMenuPrms != null) {
			for (InitOptMenuPrm prm : mOptMenuPrms) {

				// Items are added with no group and the same order value, so the array order is
				// the display order.
				MenuItem item = menu.add(Menu.NONE, prm.mId, Menu.NONE, prm.mTxt);
				item.setIcon(prm.mIconResId);
				item.setShowAsAction(prm.mShowAsAction);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/********************************************************************************//**
	 * Option Menu のタッチ制御
	 * @item menu item
	 ***********************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Without initOptionMenu, every item, OPT_ID_APP_END included, is left to the superclass.
		if (mOptMenuPrms == null) {
			return super.onOptionsItemSelected(item);
		}
        switch (item.getItemId()) {
			// OPT_ID_APP_END ends the whole app through the manager and consumes the event without
			// calling evtOptionMenu.
			case FPreferenceActivity.OPT_ID_APP_END:
				mActMngr.endApp(this, new Intent());
				ret = true;
				break;

			default:
				// Only the first entry with a matching ID triggers evtOptionMenu. Either way the
				// superclass result is returned, so handling a custom item in the hook does not
				// mark it as consumed.
				for (InitOptMenuPrm prm : mOptMenuPrms) {
					if (item.getItemId() == prm.mId) {
						evtOptionMenu(prm.mId);
						break;
					}
				}
				return super.onOptionsItemSelected(item);
        }
		// Reached only from the OPT_ID_APP_END case, so that item is the only one that always
		// reports true.
		return ret;
	}

	/********************************************************************************//**
	 * Option Menu の処理を継承でオーバーライドさせる場合の処理メソッド
	 * @param id OPT_ID_XXXX
	 ***********************************************************************************/
	protected void evtOptionMenu(int id) {

	}

	//==========================================================================================
	// 以下 Thread 関連
	//==========================================================================================
	/********************************************************************************//**
	 * 別 Thread で処理する場合のメイン処理呼び出し。
	 * @param prcId プロセスID
	 * @param prcName プロセス名
	 ***********************************************************************************/
	protected void threadPrcStart(final int prcId, String prcName) {
		// A call while a worker is still running is ignored: its prcId is dropped and no hook is
		// called for it.
		if (mThread == null) {
			// The supporter gets the Handler created in init, so init must already have run;
			// start(prcName) runs on the calling thread before the worker begins.
			mThdSpt = new FThreadSupporter(mThis, mHandler);
			mThdSpt.start(prcName);
			mThread = new Thread(new Runnable() {
				public void run() {
					// Runs the subclass work on the new thread, so this hook must not touch views.
					threadPrcMain(prcId);
					// Completion is posted to the supporter's Handler, so the hooks below run on
					// that handler's thread rather than on the worker.
					mThdSpt.getHandler().post(new Runnable() {
						public void run() {
							// Cleared before the hooks run, so threadPrcErr or threadPrcReturn may
							// start the next worker themselves.
							mThread = null;
							// The status returned by end picks the hook: STS_ERR calls
							// threadPrcErr, and any other status calls threadPrcReturn.
							if (mThdSpt.end(mThis) == FThreadSupporter.STS_ERR) {				// エラー終了
								threadPrcErr(prcId);
							}
							else {
								try {
									threadPrcReturn(prcId);
								}
								catch(Exception e) {
									// An exception thrown by threadPrcReturn is shown to the user
									// as a long toast and logged, instead of escaping on the
									// handler thread.
									Toast.makeText(mThis, R.string.thread_rtn_err, Toast.LENGTH_LONG).show();
									FLog.e(e);
								}
							}
						} // public void run() end.				
					});	  // mThdSpt.getHandler().post new Runnable().
				}         // public void run() end.
			});
			mThread.start();
		}
	}	

	/********************************************************************************//**
	 * 別 Thread で処理する場合のメイン処理
	 * @param prcId プロセスID
	 ***********************************************************************************/
	protected void threadPrcMain(int prcId) {

	}

	/********************************************************************************//**
	 * Thread でエラーが発生時に呼び出されます。
	 * @param prcId プロセスID
	 ***********************************************************************************/
	protected void threadPrcErr(int prcId) {

	}

	/********************************************************************************//**
	 * 別 Thread で処理する場合のメイン Thread側への情報逆戻り処理
	 * @param prcId プロセスID
	 ***********************************************************************************/
	protected void threadPrcReturn(int prcId) throws Exception {

	}

	//==========================================================================================
	// 以下 Dialog 関連
	//==========================================================================================
	/********************************************************************************//**
	 * ダイアログ表示パラメータ( Dialog を多種化して設定簡不足を補正します )
	 ***********************************************************************************/
	protected class ShowDialogPrm {

		/**
		 * The type decides, in onCreateDialog, whether a message, a radio list, a plain list, a
		 * layout, a Yes button and a No button are added.
		 */
		static public final int TYPE_MSG_SIMPLE  = 0;	//!< メッセージのみ
		static public final int TYPE_MSG_YES	 = 1;	//!< メッセージ ＋ YES ボタン 
		static public final int TYPE_MSG_YESNO   = 2;	//!< メッセージ ＋ YES/NO ボタン 
		static public final int TYPE_CANCEL_CNFM = 3;	//!< キャンセル時の確認 ＝ YES/NO ボタン 
		static public final int TYPE_RADIO_LIST  = 4;	//!< チェックリスト形式
		static public final int TYPE_LAYOUT      = 5;	//!< 別レイアウトを展開
		static public final int TYPE_LIST	     = 6;	//!< 単純リスト形式

		/**
		 * Starting value of mListSelInd, kept until a row is tapped.
		 */
		static public final int LIST_SEL_IND_CANCEL	= -1;	//!< TYPE_LIST, TYPE_RADIO_LIST にてキャンセル時の選択インデックス。-1 ( DialogInterface.BUTTON_NEGATIVE は利用しない ）

		/**
		 * Set by whichever constructor is used; nothing else changes it.
		 */
		public int mType;							//!< Dialog種類（TYPE_*** )
		public int mLyaoutResId;					//!< TYPE_LAYOUT 指定の場合の layout resource id。			layout resource id の指定例：R.layout.confirm
		public String mTitle = null;				//!< タイトル
		public String mMsg = null;					//!< メッセージ
		public String mPositiveTxt = null;			//!< Yesボタンテキスト
		public String mNegativeTxt = null;			//!< NOボタンテキスト
		public boolean mIsCancelable = false;		//!< キャンセル可否
		/**
		 * With -1, onCreateDialog sets no icon; setIconResId replaces it.
		 */
		public int mIconResId = -1;					//!< アイコン( -1 = 利用しない )
		public int mDlgId;							//!< DialogID

		/**
		 * The list click listeners write this before onDialogEvent is called, so handlers read the
		 * chosen row from here.
		 */
		public int mListSelInd = LIST_SEL_IND_CANCEL;				//!< TYPE_LIST, TYPE_RADIO_LIST 時の選択インデックス
		public String[] mListRows = null;			//!< TYPE_LIST, TYPE_RADIO_LIST 時の選択肢。			この初期値より後に、onDialogEvent の mListSelInd を確認して下さい。

		/**
		 * Caller-supplied Bundle carried unchanged to the onDialog* hooks; set through setPrm.
		 */
		public Bundle mPrm;							//!< パラメータ ( onDialogEvent, onDialogDismiss, onDialogSetView にて利用可能 )

		/********************************************************************************//**
		 * コンストラクタ（単一メッセージ）
		 * @param dlgId DialogID
		 * @param title タイトル
		 * @param msg メッセージ
		 * @param isCancelable true:キャンセル可 ( この機能は、Dialog 外タッチアップで有効です。 )
		 ***********************************************************************************/
		public ShowDialogPrm(int dlgId, String title, String msg, boolean isCancelable) {
			mDlgId = dlgId;
			// The simple type adds no buttons, so with isCancelable false the dialog can only be
			// closed from code.
			mType = TYPE_MSG_SIMPLE;
			mTitle = title;
			mMsg = msg;
			mIsCancelable = isCancelable;
		}

		/********************************************************************************//**
		 * コンストラクタ（単一メッセージ＋Yes）
		 * @param dlgId DialogID
		 * @param title タイトル
		 * @param msg メッセージ
		 * @param positiveTxt Yesボタンテキスト ( null:"Yes" 表示 )
		 * @param isCancelable true:キャンセル可 ( この機能は、Dialog 外タッチアップで有効です。 )
		 ***********************************************************************************/
		public ShowDialogPrm(int dlgId, String title, String msg, String positiveTxt, boolean isCancelable) {
			mDlgId = dlgId;
			mType = TYPE_MSG_YES;
			mTitle = title;
			mMsg = msg;
			// A null text falls back to the yes string resource through setButtonTxt.
			mPositiveTxt = setButtonTxt(positiveTxt, true);
			mIsCancelable = isCancelable;
		}

		/********************************************************************************//**
		 * コンストラクタ
		 * @param dlgId DialogID
		 * @param title タイトル
		 * @param msg メッセージ
		 * @param positiveTxt Yesボタンテキスト ( null:"Yes" 表示 )
		 * @param negativeTxt Noボタンテキスト ( null:"No" 表示 )
		 * @param isCancelable true:キャンセル可 ( この機能は、Dialog 外タッチアップで有効です。 )
		 ***********************************************************************************/
		public ShowDialogPrm(int dlgId, String title, String msg, String positiveTxt, String negativeTxt, boolean isCancelable) {
			mDlgId = dlgId;
			mType = TYPE_MSG_YESNO;
			mTitle = title;
			mMsg = msg;
			mPositiveTxt = setButtonTxt(positiveTxt, true);
			mNegativeTxt = setButtonTxt(negativeTxt, false);
			mIsCancelable = isCancelable;
		}

		/********************************************************************************//**
		 * コンストラクタ（単一メッセージ＋Yes/No、キャンセル確認専用です。また T 不要です。）
		 * @param dlgId DialogID
		 * @param msg メッセージ ( null = "キャンセルしますか?" 表示 )
		 ***********************************************************************************/
		public ShowDialogPrm(int dlgId, String msg, boolean isCancelable) {
			// This form serves onKeyUp's end-confirm dialog; its isCancelable argument has no
			// effect, and the title is always empty.
			mDlgId = dlgId;
			mType = TYPE_CANCEL_CNFM;
			mTitle = null;
			// A null msg falls back to the cancel_confirm string resource of the outer activity.
			mMsg = (msg == null ? mThis.getString(R.string.cancel_confirm) : msg);
			mPositiveTxt = setButtonTxt(null, true);
			mNegativeTxt = setButtonTxt(null, false);
			mIsCancelable = true;		// 常に true です
		}

		/********************************************************************************//**
		 * Radio List 版のコンストラクタ
		 * @param dlgId DialogID
		 * @param title タイトル
		 * @param listRows 表示リスト
		 * @param listSelInd 選択インデックス（初期値）
		 * @param positiveTxt Yesボタンテキスト ( null:"Yes" 表示 )
		 * @param negativeTxt Noボタンテキスト ( null:"No" 表示 )
		 * @param isCancelable true:キャンセル可 ( この機能は、Dialog 外タッチアップで有効です。 )
		 ***********************************************************************************/
		public ShowDialogPrm(int dlgId, String title, String[] listRows, int listSelInd, String positiveTxt, String negativeTxt, boolean isCancelable) {
			mDlgId = dlgId;
			mType = TYPE_RADIO_LIST;
			mTitle = title;
			mListRows = listRows;
			// Row checked when the dialog opens; LIST_SEL_IND_CANCEL (-1) shows no row checked,
			// and each tap in the dialog overwrites the value.
			mListSelInd = listSelInd;
			mPositiveTxt = setButtonTxt(positiveTxt, true);
			mNegativeTxt = setButtonTxt(negativeTxt, false);
			mIsCancelable = isCancelable;
		}

		/********************************************************************************//**
		 * レイアウト「問合せ形式」 版のコンストラクタ
		 * @param dlgId DialogID
		 * @param title タイトル
		 * @param layoutResId layout resource id。指定例：R.layout.confirm
		 * @param isCancelable true:キャンセル可 ( この機能は、Dialog 外タッチアップで有効です。 )
		 ***********************************************************************************/
		public ShowDialogPrm(int dlgId, String title, int layoutResId, boolean isCancelable) {
			mDlgId = dlgId;
			mType = TYPE_LAYOUT;
			mTitle = title;
			// The layout is inflated in onCreateDialog and gets no message or buttons, so
			// onDialogSetView is where a subclass wires its controls.
			mLyaoutResId = layoutResId;
			mIsCancelable = isCancelable;
		}

		/********************************************************************************//**
		 * 単純リスト 版のコンストラクタ
		 * @param dlgId DialogID
		 * @param title タイトル
		 * @param listRows 表示リスト
		 * @param isCancelable true:キャンセル可 ( この機能は、Dialog 外タッチアップで有効です。 )
		 ***********************************************************************************/
		public ShowDialogPrm(int dlgId, String title, String[] listRows, boolean isCancelable) {
			mDlgId = dlgId;
			mType = TYPE_LIST;
			mTitle = title;
			// mListSelInd stays at LIST_SEL_IND_CANCEL until a row is tapped.
			mListRows = listRows;
			mIsCancelable = isCancelable;
		}

		/********************************************************************************//**
		 * ボタンテキストの設定
		 * @param text テキスト ( null:デフォルト )
		 * @param isPositive true:Positive, false:Negative
		 ***********************************************************************************/
		private String setButtonTxt(String text, boolean isPositive) {
			// Default texts come from the yes and no string resources of the outer activity,
			// reached through mThis.
			return (text != null ? text : (isPositive ? mThis.getString(R.string.yes) : mThis.getString(R.string.no)));
		}

		/********************************************************************************//**
		 * アイコン設定
		 * @param resId アイコンリソースID
		 ***********************************************************************************/
		public ShowDialogPrm setIconResId(int resId) {
			mIconResId = resId;
			// Returns this so settings can be chained onto the constructor, e.g. new
			// ShowDialogPrm(id, title, msg, false).setIconResId(icon).setPrm(b).
			return this;
		}
			 
		/********************************************************************************//**
		 * パラメータ設定
		 * @param prm パラメータ
		 ***********************************************************************************/
		public ShowDialogPrm setPrm(Bundle prm) {
			mPrm = prm;
			return this;
		}
	}

	/********************************************************************************//**
	 * ダイアログ表示（閉じた時に removeDialog と onDialogDismiss( dlgId, prm ) が呼び出されます）
	 * @param prm パラメータ
	 ***********************************************************************************/
	protected void callShowDialog(ShowDialogPrm prm) {
		// The settings must be in the map before showDialog, because onCreateDialog and
		// onPrepareDialog look them up by ID during that call.
		mShowDlgPrms.put(prm.mDlgId, prm);		// 固有パラメータの保存
		super.showDialog(prm.mDlgId);
	}

	/********************************************************************************//**
	 * ダイアログを Android内部で新規作成する時に呼び出されます
	 * @param dlgId ダイアログID
	 * @return ダイアログ
	 ***********************************************************************************/
	@Override
	protected Dialog onCreateDialog(final int dlgId) {
		Dialog dlg = null;
		// An ID never passed to callShowDialog finds no settings, and this method then returns
		// null.
		final ShowDialogPrm prm = mShowDlgPrms.get(dlgId);
		if (prm != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(prm.mTitle == null ? null : prm.mTitle);
			// When this is false, neither the back key nor a touch outside closes the dialog; only
			// its buttons or list rows do.
			builder.setCancelable(prm.mIsCancelable);

			if (prm.mIconResId != -1)
				builder.setIcon(prm.mIconResId);

			// メッセージボックスの場合
			if (prm.mType == ShowDialogPrm.TYPE_MSG_SIMPLE ||
				prm.mType == ShowDialogPrm.TYPE_MSG_YES ||
				prm.mType == ShowDialogPrm.TYPE_MSG_YESNO ||
				prm.mType == ShowDialogPrm.TYPE_CANCEL_CNFM)
				builder.setMessage(prm.mMsg);			// メッセージ表示

			// ラジオリストボックス形式の場合
			if (prm.mType == ShowDialogPrm.TYPE_RADIO_LIST) {
				// Tapping a radio row only records the index; the buttons report the result.
				// Example: rows A, B, C with initial 0; tapping C and then Yes calls
				// onDialogEvent(id, prm, true) with mListSelInd at 2.
				builder.setSingleChoiceItems(
					prm.mListRows,
					prm.mListSelInd,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int selInd) {
							prm.mListSelInd = selInd;		// onDialogEvent に先立ち、選択インデックスの保管
						}}
				);
			}

			// 単純リストボックス形式の場合
			else if (prm.mType == ShowDialogPrm.TYPE_LIST) {
				// A plain list has no buttons: a tap stores the row index and reports it at once
				// as a Yes, and the list dialog then closes.
				builder.setItems(
					prm.mListRows,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							prm.mListSelInd = which;		// onDialogEvent に先立ち、選択インデックスの保管
							onDialogEvent(dlgId, prm, true);
						}}
				);
			}

			// Positive ボタン
			if (prm.mType == ShowDialogPrm.TYPE_MSG_YES ||
				prm.mType == ShowDialogPrm.TYPE_MSG_YESNO ||
				prm.mType == ShowDialogPrm.TYPE_CANCEL_CNFM ||
				prm.mType == ShowDialogPrm.TYPE_RADIO_LIST) {
				// Both buttons report through onDialogEvent, with isYes true or false, and the
				// dialog closes after either, which fires the dismiss listener below.
				builder.setPositiveButton(prm.mPositiveTxt,
					new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						onDialogEvent(dlgId, prm, true);}
				});
			}

			// Negative ボタン
			if (prm.mType == ShowDialogPrm.TYPE_MSG_YESNO ||
				prm.mType == ShowDialogPrm.TYPE_CANCEL_CNFM ||
				prm.mType == ShowDialogPrm.TYPE_RADIO_LIST) {
				builder.setNegativeButton(prm.mNegativeTxt,
					new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						onDialogEvent(dlgId, prm, false);}
				});
			}

			// レイアウト
			if (prm.mType == ShowDialogPrm.TYPE_LAYOUT) {
				// Inflated with a null parent, so the layout root's own layout parameters are not
				// applied; its views are reached later through the Dialog passed to
				// onDialogSetView.
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View view = inflater.inflate(prm.mLyaoutResId, null);
				builder.setView(view);
			}

			dlg = builder.create();

			// Every dismissal calls removeDialog, so the next showDialog with this ID builds a new
			// dialog from the latest map entry instead of reusing this one. onDialogDismiss runs
			// after every close, whether by button, list tap, cancel or code.
			dlg.setOnDismissListener(
				// ダイアログが閉じられた時に呼び出されます
				new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dlg) {
					removeDialog(dlgId);
					onDialogDismiss(dlgId, prm);
				}
			});
		}
		return dlg;
	}

	/********************************************************************************//**
	 * （必要な場合のみ）ダイアログの View を設定します。
	 * @param dlgId ダイアログID
	 * @param dlg ダイアログ
	 ***********************************************************************************/
	@Override
	protected void onPrepareDialog(final int dlgId, Dialog dlg) {
		// The legacy dialog API calls this before every display; only TYPE_LAYOUT dialogs go to
		// onDialogSetView, so their views can be filled from prm each time.
		ShowDialogPrm prm = mShowDlgPrms.get(dlgId);	// 固有パラメータの取得
		if (prm.mType == ShowDialogPrm.TYPE_LAYOUT)
			onDialogSetView(dlgId, dlg, prm);
	}

	/********************************************************************************//**
	 * （継承クラスにてオーバーライド可）ダイアログの操作時イベント
	 * （dlgId == DLG_XXXX_ID_____ であることを最初に確認してから独自の処理を実装すべきです）
	 * @param dlgId ダイアログID
	 * @param prm ダイアログ表示用データオブジェクト
	 * @param isYes true:Yes/OK, false:No/Cancel
	 * @return true:正常、false:ToDoList()無し, 異常ダイアログ削除
	 ***********************************************************************************/
	protected boolean onDialogEvent(int dlgId, ShowDialogPrm prm, boolean isYes) {
		// The base handles only Yes on the end-confirm dialog, which ends the activity with
		// RES_CD_CANCEL. An override should call super for DLG_ID_ACT_END_CNRM so Back
		// confirmation keeps working. The listeners in onCreateDialog do not use the returned
		// value.
		boolean ret = true;
		if (dlgId == DLG_ID_ACT_END_CNRM && isYes) {		// 終了時確認
			mActMngr.end(mThis, RES_CD_CANCEL, new Intent());
			ret = false;
		}
		return ret;
	}

	/********************************************************************************//**
	 * （継承クラスにてオーバーライド可）ダイアログが閉じられた時のイベント
	 * （dlgId == DLG_XXXX_ID_____ であることを最初に確認してから独自の処理を実装すべきです）
	 * @param dlgId ダイアログID
	 * @param prm ダイアログ表示用データオブジェクト
	 ***********************************************************************************/
	protected void onDialogDismiss(int dlgId, ShowDialogPrm prm) {

	}

	/********************************************************************************//**
	 * （必要な場合のみ）ダイアログの View を設定します。
	 * @param dlgId ダイアログID
	 * @param dlg ダイアログ
	 ***********************************************************************************/
	protected void onDialogSetView(int dlgId, Dialog dlg, ShowDialogPrm prm) {

	}

	//==========================================================================================
	// 以下SW Keyboard関連
	//==========================================================================================
	/********************************************************************************//**
	 * Activity 起動直後 SW KeyBoard 等が発生することで、予期せぬ Focus が当たってしまう
	 * Edit Text コントロールに対し、初期状態で属性操作無効とします。
	 * この処理は、画面のフォーカス取得時にて有効属性に変更されます。
	 * @param edits 無効とする EditText( null 指定で無効コントロールを解除します。)
	 ***********************************************************************************/
	protected void initEditFocusOut(EditText[] edits) {
		// Null clears the list, so later window focus changes re-enable nothing.
		mInitOutEdits = edits;
		if (mInitOutEdits != null) {
			for (EditText edit : mInitOutEdits) {
				// Keeping these fields unfocusable at start stops the first focus, and with it the
				// soft keyboard, from landing on them until the window's focus first changes.
				edit.setFocusable(false);
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Any focus change, gained or lost, makes the listed fields focusable again, including in
		// touch mode. The list is kept, so the same happens on every later change.
		if (mInitOutEdits != null) {
			for (EditText edit : mInitOutEdits) {
				edit.setFocusable(true);
				edit.setFocusableInTouchMode(true);
			}
		}
	}

	/********************************************************************************//**
	 * SWキーボードを隠します。
	 ***********************************************************************************/
	public void hideSoftKeyboard() {
		// getCurrentFocus returns null when no view has focus; the resulting exception, like any
		// other here, is swallowed, so this call never throws.
		try {
			InputMethodManager mngr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS hides the keyboard only if the user did not open it explicitly.
			mngr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		catch (Exception e) {; }
	}

	//==========================================================================================
	// 以下音声認識対応
	//==========================================================================================
	/********************************************************************************//**
	 * 音声認識を Call します。
	 * @param description 交信時ダイアログ表示内容
	 * @return true:Call 可
	 ***********************************************************************************/
	protected boolean openVoiceInput(String description) {
		boolean ret = true;
		// Asks for the free-form language model with the description as the prompt; the result
		// comes back to onActivityResult under REQ_CD_VOICE_INPUT.
		Intent intnt = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intnt.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intnt.putExtra(RecognizerIntent.EXTRA_PROMPT, description);
		try {
			startActivityForResult(intnt, REQ_CD_VOICE_INPUT);
		} catch (Exception e) {
			FLog.e(e, "FActivity.openVoiceInput");
			ret = false;
		}
		return ret;
	}

	/********************************************************************************//**
	 * Activity.onActivityResult の音声認識処理を切り出し
	 * @param requestCode 要求コード
	 * @param resultCode 結果コード
	 * @param intent Intent
	 * @return true:Voice Input を処理した
	 ***********************************************************************************/
	private boolean onActivityResultForVoiceInput(int requestCode, int resultCode, Intent intent) {
		boolean ret = false;
		// Every result with request code 100 returns true, so onActivityResult stops there and the
		// manager checks are skipped.
		if (requestCode == REQ_CD_VOICE_INPUT) {
			if (resultCode == RESULT_OK) {
				// EXTRA_RESULTS holds the candidate texts; an empty list is reported the same way
				// as a cancel, as evtVoiceInput(false, null).
				ArrayList<String> txts = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (txts.size() == 0) {
					evtVoiceInput(false, null);								// 解析結果なし
				}
				else {
					evtVoiceInput(true, txts.toArray(new String[0]));
				}
			}
			else {
				// Any result other than RESULT_OK, including the user backing out, is reported as
				// no result.
				evtVoiceInput(false, null);									// キャンセル
			}
			ret = true;
		}
		return ret;
	}

	/********************************************************************************//**
	 * 音声認識結果受信のイベント処理です
	 * @param isOk true:解析結果あり  false:解析結果なし
	 * @param txts 解析後の文字列群(結果が無い時は null)
	 ***********************************************************************************/
	protected void evtVoiceInput(boolean isOk, String[] txts) {

	}

}
