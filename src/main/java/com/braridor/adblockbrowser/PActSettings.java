/*
 * Runs the browser's settings screen: it inflates the preference XML, shows current values as
 * summaries and keeps dependent checkboxes consistent as the user changes them. onCreate gets the
 * caller's request data (the current page URL) from the launching intent or from saved state,
 * opens the database, fills the summaries and attaches click handlers. onSharedPreferenceChanged
 * re-reads the stored values and then applies the rule for the key that changed. Deletion and
 * reset items only open confirmation dialogs, and onDialogEvent matches the dialog id to call the
 * static helpers. Other code can call those helpers, initPreference and tabUnUseToUse without this
 * screen open.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import java.io.Serializable;

public class PActSettings extends FPreferenceActivity {
	/**
	 * Result codes passed to mActMngr.end when a help item is clicked. A reset ends with
	 * RESULT_OK, which is -1 on Android, so it cannot be confused with these codes.
	 */
	public static final int RES_CD_LOAD_SPT_BBS = 0;
	public static final int RES_CD_LOAD_HELP_PAGE = 1;

	/**
	 * Dialog ids given to callShowDialog and matched again in onDialogEvent. Each id must be
	 * unique, or one answer would run another item's deletion.
	 */
	private static final int DLG_ID_CACHE_DEL_CNFM = 2;
	private static final int DLG_ID_HISTORY_DEL_CNFM = 3;
	private static final int DLG_ID_COOKIE_DEL_CNFM = 4;
	private static final int DLG_ID_FORM_DATA_DEL_CNFM = 5;
	private static final int DLG_ID_PASS_DEL_CNFM = 6;
	private static final int DLG_ID_RESET_CNFM = 7;

	/**
	 * Opened in onCreate and closed in onDestroy. History deletion is the only place here that
	 * uses it.
	 */
	private PSQLite mDb;
	/**
	 * Holds mNowUrl, which setWholeHomePage offers as the first homepage choice, so it must be set
	 * before the summary setters run.
	 */
	private ReqData mReqData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Intent returned by the base init call is the source of the request data on a first
		// start.
		Intent intnt = init(false, false);

		// On a first start the data comes from the intent extra. After recreation it is read from
		// the nested bundle that onSaveInstanceState stored under this class's name.
		if (savedInstanceState == null){
			mReqData = (ReqData)intnt.getSerializableExtra(ReqData.EXTRA_NAME);
		}else{
			mReqData = (ReqData)savedInstanceState.getBundle(getClass().getName()).getSerializable("mReqData");
		}

		// Opened before the screen is built so it is ready when a history deletion is confirmed.
		mDb = new PSQLite(this);
		mDb.init(true);

		// Must come before the set* calls below, because each of them looks up preferences by key
		// with findPreference.
		addPreferencesFromResource(R.xml.settings);

		// The same setters run again from onSharedPreferenceChanged, so the summaries stay current
		// after each edit.
		setWholeHomePage();
		setUserTextSize();
		setUserMinTextSize();
		setAdvancePageZoom();
		setAdvancePageEncode();
		setExtendToolBar();
		setKeyApp();

		// タブレットの場合は全画面を不活性
		if (FActivity.isTablet(this)){
			final Preference prf = findPreference(getString(R.string.pref_is_fullscreen_b));
			// setSelectable(false) only blocks clicks and does not change the stored fullscreen
			// value.
			prf.setSelectable(false);
		}

		// Runs last, after setKeyApp may have removed the key-app menu. setEvent checks the same
		// condition before it touches that menu's item.
		setEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closed here to pair with the open in onCreate. No database work happens after this
		// point.
		mDb.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The nested bundle and its key must match the read in onCreate, or recreation would read
		// the wrong data.
		final Bundle b = new Bundle();
		b.putSerializable("mReqData", mReqData);
		outState.putBundle(getClass().getName(), b);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key){
		CheckBoxPreference prf;

		// Runs before the per-key branches, so the FPreference reads inside them happen after
		// every key has been re-read.
		reBufPreference(this);

		// Keys are compared by string equality through compareTo. A key with no branch here gets
		// only the re-read above.
		if (key.compareTo(getString(R.string.pref_homepage_url_s))==0){
			setWholeHomePage();
		}else if (key.compareTo(getString(R.string.pref_text_size_s))==0){
			setUserTextSize();
		}else if (key.compareTo(getString(R.string.pref_min_text_size_s))==0){
			setUserMinTextSize();
		}else if (key.compareTo(getString(R.string.pref_default_zoom_s))==0){
			setAdvancePageZoom();
		}else if (key.compareTo(getString(R.string.pref_default_encode_s))==0){
			setAdvancePageEncode();
		}else if (key.compareTo(getString(R.string.pref_is_use_hardware_accelerated_b))==0){
			// ハードウェアアクセラレーションが使用不可な場合は、プラグイン使用も不可
			prf = (CheckBoxPreference)findPreference(getString(R.string.pref_is_use_hardware_accelerated_b));
			// setChecked(false) on the plugin box saves the new value, which fires this listener
			// again with the plugin key. No branch matches that key, so the chain stops there.
			if ((prf.isChecked()==false)&&
				(((CheckBoxPreference)findPreference(getString(R.string.pref_is_use_plugin_b))).isChecked())){
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_use_plugin_b))).setChecked(false);
			}
		}else if(key.compareTo(getString(R.string.pref_is_use_tab_b)) == 0){
			// タブがONならツールバー使用も有効にする
			prf = (CheckBoxPreference)findPreference(getString(R.string.pref_is_use_tab_b));
			// Passing this activity lets tabUnUseToUse tick the toolbar box on screen.
			// setExtendToolBar then locks that box while tabs are on.
			if (prf.isChecked()){
				tabUnUseToUse(this, this);
			}else{
				PWebToolBarManager.setItemOnTabUnUse(this);
			}
			setExtendToolBar();
		}else if(key.compareTo(getString(R.string.pref_is_use_extend_b)) == 0){
			// 拡張機能がOFFなら強制的にタブ制御,拡張ツールバー,URL長押しに関するものをOFF
			prf = (CheckBoxPreference)findPreference(getString(R.string.pref_is_use_extend_b));
			// Each setChecked(false) that changes a value calls this listener again for that key.
			// For example, unchecking tabs runs the tab branch (setItemOnTabUnUse,
			// setExtendToolBar), and unchecking the UA extension runs the agent-type fallback
			// below.
			if (prf.isChecked()==false){
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_use_tab_b))).setChecked(false);
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_use_tool_bar_b))).setChecked(false);

				((CheckBoxPreference)findPreference(getString(R.string.pref_tap_scroll_b))).setChecked(false);
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_volume_scroll_b))).setChecked(false);
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_fullscreen_b))).setChecked(false);
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_slide_tab_b))).setChecked(false);
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_wake_lock_b))).setChecked(false);

				((CheckBoxPreference)findPreference(getString(R.string.pref_is_url_long_tap_new_tab_b))).setChecked(false);

				((CheckBoxPreference)findPreference(getString(R.string.pref_is_use_speed_dial_b))).setChecked(false);
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_double_back_end_b))).setChecked(false);
				((CheckBoxPreference)findPreference(getString(R.string.pref_is_chg_agent_ex_b))).setChecked(false);
			}
		}else if(key.compareTo(getString(R.string.pref_is_chg_agent_ex_b)) == 0){
			// UA拡張機能OFFの場合で、エージェント種別が0,1以外なら0に戻す
			prf = (CheckBoxPreference)findPreference(getString(R.string.pref_is_chg_agent_ex_b));
			// Without the UA extension only AGENT_TYPE_ANDROID and AGENT_TYPE_PC_SAFARI are allowed,
			// and any other stored type falls back to AGENT_TYPE_ANDROID. For example,
			// AGENT_TYPE_PC_FIREFOX becomes AGENT_TYPE_ANDROID and AGENT_TYPE_PC_SAFARI stays.
			if (prf.isChecked()==false){
				final int agentType = FPreference.readInt(this, R.string.pref_agent_type_i);
				if ((agentType != PAdBlockWebView.AGENT_TYPE_ANDROID)&&
					(agentType != PAdBlockWebView.AGENT_TYPE_PC_SAFARI)){
					FPreference.writeInt(this, R.string.pref_agent_type_i, PAdBlockWebView.AGENT_TYPE_ANDROID);
				}
			}
		}
	}

	// イベント登録
	private void setEvent(){
		// Returning true marks the click as handled. The deletion itself only happens in
		// onDialogEvent when the answer for DLG_ID_CACHE_DEL_CNFM is yes.
		findPreference(getString(R.string.settings_key_cache_del)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callShowDialog(new ShowDialogPrm(DLG_ID_CACHE_DEL_CNFM,
												 getString(R.string.settings_security_cache_del),
												 getString(R.string.settings_security_cache_del_cnfm),
												 null,
												 null,
												 true));
				return true;
			}
		});

		// Same pattern as the cache item: the history item opens its own confirmation dialog.
		findPreference(getString(R.string.settings_key_history_del)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callShowDialog(new ShowDialogPrm(DLG_ID_HISTORY_DEL_CNFM,
												 getString(R.string.settings_security_history_del),
												 getString(R.string.settings_security_history_del_cnfm),
												 null,
												 null,
												 true));
				return true;
			}
		});

		// The cookie item confirms under its own id before anything is cleared.
		findPreference(getString(R.string.settings_key_cookie_del)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callShowDialog(new ShowDialogPrm(DLG_ID_COOKIE_DEL_CNFM,
												 getString(R.string.settings_security_cookie_del),
												 getString(R.string.settings_security_cookie_del_cnfm),
												 null,
												 null,
												 true));
				return true;
			}
		});

		// The form-data item confirms under DLG_ID_FORM_DATA_DEL_CNFM.
		findPreference(getString(R.string.settings_key_form_data_del)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callShowDialog(new ShowDialogPrm(DLG_ID_FORM_DATA_DEL_CNFM,
												 getString(R.string.settings_security_form_data_del),
												 getString(R.string.settings_security_form_data_del_cnfm),
												 null,
												 null,
												 true));
				return true;
			}
		});

		// The password item confirms under DLG_ID_PASS_DEL_CNFM.
		findPreference(getString(R.string.settings_key_pass_del)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callShowDialog(new ShowDialogPrm(DLG_ID_PASS_DEL_CNFM,
												 getString(R.string.settings_security_pass_del),
												 getString(R.string.settings_security_pass_del_cnfm),
												 null,
												 null,
												 true));
				return true;
			}
		});

		// A yes to this confirmation resets the preferences and also closes the screen.
		findPreference(getString(R.string.settings_key_reset)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				callShowDialog(new ShowDialogPrm(DLG_ID_RESET_CNFM,
												 getString(R.string.settings_advance_reset_reset),
												 getString(R.string.settings_advance_reset_reset_cnfm),
												 null,
												 null,
												 true));
				return true;
			}
		});

		findPreference(getString(R.string.settings_key_help_spt_bbs)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
    			// Closes this screen and returns RES_CD_LOAD_SPT_BBS with an empty intent. Nothing
    			// here loads a page.
    			mActMngr.end(PActSettings.this, RES_CD_LOAD_SPT_BBS, new Intent());
            	return true;
            }
        });

		findPreference(getString(R.string.settings_key_help_help_page)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
    			// Same as above, but the caller gets RES_CD_LOAD_HELP_PAGE.
    			mActMngr.end(PActSettings.this, RES_CD_LOAD_HELP_PAGE, new Intent());
            	return true;
            }
        });

		findPreference(getString(R.string.settings_key_extends_speed_dial_set_homepage)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
        		// Writing the homepage key fires onSharedPreferenceChanged, which reruns
        		// setWholeHomePage. That updates the homepage summary and this item's summary.
        		FPreference.writeString(PActSettings.this, R.string.pref_homepage_url_s, PSpeedDial.SPEED_DIAL_PAGE_PATH);
        		return true;
            }
        });

        // This is the opposite of the removal condition in setKeyApp, so the handler is only
        // attached while the key-app menu is still on the screen.
        if ((FPreference.readBoolean(this, R.string.pref_is_release_key_app_b))||
            (PCtrlKeyApp.sIsExist)){
        	findPreference(getString(R.string.settings_key_app_key_jump)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                // Opens the store page for PDef.KEY_APP_PACKAGE_NAME through FUtil.
                FUtil.launchGooglePlay(PActSettings.this, PDef.KEY_APP_PACKAGE_NAME);
            	return true;
                }
            });
        }
	}

	// 現在のホームページURL設定
	private void setWholeHomePage(){
		// ホームページ
		final ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_homepage_url_s));
		// Starts empty, so a failed read or format leaves a blank summary.
		String url = "";
		try{
			url = String.format(FPreference.readString(this, R.string.pref_homepage_url_s), "");
		}catch(Exception e){
		}

		// The speed-dial path is shown as its readable label. The label, not the raw path, also
		// goes into the summary below.
		if (url.equals(PSpeedDial.SPEED_DIAL_PAGE_PATH)){
			url = getString(R.string.settings_extends_speed_dial);
		}

		pref.setSummary(url);
		// Rebuilt on every call, with the caller's current URL first. ListPreference pairs entry
		// values with its entries by index, so this order must match the order of the entries.
		pref.setEntryValues(new String[] {mReqData.mNowUrl, PSpeedDial.SPEED_DIAL_PAGE_PATH, PDef.URL_BLANK, PDef.URL_GOOGLE, PDef.URL_YAHOO});

		// スピードダイヤルをホームページに設定する項目のサマリ
		final String summary = String.format(getString(R.string.settings_extends_speed_dial_details_set_homepage_summary_fmt), url);
		final Preference prf = findPreference(getString(R.string.settings_key_extends_speed_dial_set_homepage));
		prf.setSummary(summary);
	}

	// ユーザーサイズ設定
	private void setUserTextSize(){
		final ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_text_size_s));
		// The stored value's position in text_size_values picks the label at the same position in
		// the entries array. For example, a value at index 2 shows entries[2], so both arrays need
		// the same length and order.
		final int setInd = getStrAryInd(FPreference.readString(this, R.string.pref_text_size_s), getResources().getStringArray(R.array.text_size_values));
		final String[] entries = getResources().getStringArray(R.array.settings_user_text_size_entries);
		pref.setSummary(entries[setInd]);
	}

	// 最小フォントサイズ設定
	private void setUserMinTextSize(){
		final ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_min_text_size_s));
		// Same index lookup as setUserTextSize, using the parallel minimum-size arrays.
		final int setInd = getStrAryInd(FPreference.readString(this, R.string.pref_min_text_size_s), getResources().getStringArray(R.array.min_text_size_values));
		final String[] entries = getResources().getStringArray(R.array.settings_user_min_text_size_entries);
		pref.setSummary(entries[setInd]);
	}

	// ページズーム設定
	private void setAdvancePageZoom(){
		final ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_default_zoom_s));
		// Same index lookup as setUserTextSize, using the parallel zoom arrays.
		final int setInd = getStrAryInd(FPreference.readString(this, R.string.pref_default_zoom_s), getResources().getStringArray(R.array.default_zoom_values));
		final String[] entries = getResources().getStringArray(R.array.settings_advance_page_zoom_entries);
		pref.setSummary(entries[setInd]);
	}

	// ページデフォルトエンコード設定
	private void setAdvancePageEncode(){
		final ListPreference pref = (ListPreference)findPreference(getString(R.string.pref_default_encode_s));
		// Same index lookup as setUserTextSize, using the parallel encoding arrays.
		final int setInd = getStrAryInd(FPreference.readString(this, R.string.pref_default_encode_s), getResources().getStringArray(R.array.default_encode_values));
		final String[] entries = getResources().getStringArray(R.array.settings_advance_page_default_encode_entries);
		pref.setSummary(entries[setInd]);
	}

	/**
	 * Linear search by string equality that returns the first matching index, or -1 when nothing
	 * matches. compareTo is called on val, so val must not be null.
	 */
	private int getStrAryInd(final String val, final String[] ary){
		int i;

		for(i=0; i<ary.length; i++){
			if (val.compareTo(ary[i])==0){
				return i;
			}
		}

		return -1;
	}

	// 拡張ツールバー設定
	private void setExtendToolBar(){
		final CheckBoxPreference pref  = (CheckBoxPreference)findPreference(getString(R.string.pref_is_use_tool_bar_b));
		// The toolbar box can only be changed while tabs are off. Turning tabs on has already
		// forced it checked through tabUnUseToUse, and this lock keeps it that way.
		pref.setSelectable((((CheckBoxPreference)findPreference(getString(R.string.pref_is_use_tab_b))).isChecked()==false));
	}

	// キーアプリ設定
	private void setKeyApp(){
		// キーアプリが無ければ、メニューを削除する
		if ((FPreference.readBoolean(this, R.string.pref_is_release_key_app_b) == false)&&
				(PCtrlKeyApp.sIsExist == false)){
			// Removed from the top-level screen only when the release flag is false and no key app
			// exists.
			getPreferenceScreen().removePreference(findPreference(getString(R.string.settings_key_app_key)));
		}
	}

	// 共通ダイアログ応答
	@Override
	protected boolean onDialogEvent(int dlgId, final ShowDialogPrm prm, boolean isYes){
		// Work only happens when the base class returns true. Every branch also requires isYes, so
		// a "no" answer does nothing. The method returns false in all cases.
		if (super.onDialogEvent(dlgId, prm, isYes)){
			if ((dlgId == DLG_ID_CACHE_DEL_CNFM)&&(isYes)){
				delChache(this);
				Toast.makeText(this, getString(R.string.settings_security_cache_del_ok), Toast.LENGTH_SHORT).show();
			}else if ((dlgId == DLG_ID_HISTORY_DEL_CNFM)&&(isYes)){
				// The success toast appears only when delHistory reports true.
				if (delHistory(mDb)){
					Toast.makeText(this, getString(R.string.settings_security_history_del_ok), Toast.LENGTH_SHORT).show();
				}
			}else if ((dlgId == DLG_ID_COOKIE_DEL_CNFM)&&(isYes)){
				delCookie();
				Toast.makeText(this, getString(R.string.settings_security_cookie_del_ok), Toast.LENGTH_SHORT).show();
			}else if ((dlgId == DLG_ID_FORM_DATA_DEL_CNFM)&&(isYes)){
				delFormData(this);
				Toast.makeText(this, getString(R.string.settings_security_form_data_del_ok), Toast.LENGTH_SHORT).show();
			}else if ((dlgId == DLG_ID_PASS_DEL_CNFM)&&(isYes)){
				delPass(this);
				Toast.makeText(this, getString(R.string.settings_security_pass_del_ok), Toast.LENGTH_SHORT).show();
			}else if ((dlgId == DLG_ID_RESET_CNFM)&&(isYes)){
				// Unregistered first so that the mass removal and rewrite below do not run the
				// per-key rules in onSharedPreferenceChanged for every key. The screen then closes
				// with RESULT_OK.
				PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
				// clearPreference removes the keys so that the IfNotExist writes in initPreference
				// find them absent and write the defaults again.
				clearPreference();
				initPreference(this);
				Toast.makeText(this, getString(R.string.settings_advance_reset_reset_ok), Toast.LENGTH_SHORT).show();
				mActMngr.end(this, RESULT_OK, new Intent());
			}
		}
		return false;
	}

	/**
	 * Serializable so it can travel as an intent extra and in the saved-state bundle. EXTRA_NAME
	 * is the key that onCreate reads.
	 */
	public static class ReqData implements Serializable {
		public static final String EXTRA_NAME = "reqData";
		public String mNowUrl;
	}

	// キャッシュ削除
	@SuppressWarnings("deprecation")
	public static void delChache(final Context cntxt){
		// A temporary WebView is created only to call its clear methods and is destroyed at the
		// end. Like any WebView, it must be created on the UI thread. clearCache(true) also
		// removes files on disk.
		WebView web = new WebView(cntxt);
		web.clearCache(true);
		web.clearHistory();
		web.clearFormData();
		web.destroy();
	}

	// 履歴削除
	public static boolean delHistory(final PSQLite db){
		// Passes on the DAO result, which onDialogEvent uses to decide whether to show the toast.
		return PBookmarksDao.historyDelAll(db);
	}

	// Cookie 削除
	@SuppressWarnings("deprecation")
	public static void delCookie(){
		// Removes every cookie held by the process-wide CookieManager. SuppressWarnings covers
		// this older, deprecated call.
		CookieManager.getInstance().removeAllCookie();
	}

	// フォームデータ削除
	public static void delFormData(final Context cntxt){
		// Clears stored form autofill data from the app's WebView database.
		WebViewDatabase.getInstance(cntxt).clearFormData();
	}

	// パスワード削除
	public static void delPass(final Context cntxt){
		final WebViewDatabase db = WebViewDatabase.getInstance(cntxt);
		// Both kinds of saved credentials are cleared: site usernames and passwords, and HTTP auth
		// credentials.
		db.clearUsernamePassword();
		db.clearHttpAuthUsernamePassword();
	}

	// プリファレンス初期化
	public static void initPreference(final Context cntxt){
		// まずは全画面系
		FPreference.writeValuesIfNotExist(cntxt, new FPreference.InitValue[]{
			new FPreference.InitValue(R.string.pref_is_fullscreen_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_slide_tab_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_wake_lock_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_use_tab_b, new SType(false)),					// タブを使用しない
			new FPreference.InitValue(R.string.pref_is_use_tool_bar_b, new SType(false)),				// 拡張ツールバー使用しない
			new FPreference.InitValue(R.string.pref_tap_scroll_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_volume_scroll_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_url_long_tap_new_tab_b, new SType(false)),		// URL長押しで、新しいタブで開く機能無効
			new FPreference.InitValue(R.string.pref_is_use_speed_dial_b, new SType(false)),				// スピードダイヤル使用しない
			new FPreference.InitValue(R.string.pref_is_double_back_end_b, new SType(false)),			// ダブルバックを使用しない
			new FPreference.InitValue(R.string.pref_is_chg_agent_ex_b, new SType(false))				// UA拡張機能を使用しない
		});

		// 以下の全画面系を有効にする場合、拡張機能を使用することとする
		final boolean isUseExtend = FPreference.readBoolean(cntxt, R.string.pref_is_fullscreen_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_slide_tab_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_wake_lock_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_use_tab_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_use_tool_bar_b)||
						FPreference.readBoolean(cntxt, R.string.pref_tap_scroll_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_volume_scroll_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_url_long_tap_new_tab_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_use_speed_dial_b)||
						FPreference.readBoolean(cntxt, R.string.pref_is_double_back_end_b);

		// その他系
		FPreference.writeValuesIfNotExist(cntxt, new FPreference.InitValue[]{
			new FPreference.InitValue(R.string.pref_homepage_url_s, new SType(PDef.DEF_HOME_PAGE_URL)),
			new FPreference.InitValue(R.string.pref_is_use_cookie_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_is_save_form_data_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_is_use_gps_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_is_save_pass_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_text_size_s, new SType(cntxt.getResources().getStringArray(R.array.text_size_values)[2])),
			new FPreference.InitValue(R.string.pref_min_text_size_s, new SType(cntxt.getResources().getStringArray(R.array.min_text_size_values)[4])),
			new FPreference.InitValue(R.string.pref_is_use_plugin_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_is_use_hardware_accelerated_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_default_zoom_s, new SType(cntxt.getResources().getStringArray(R.array.default_zoom_values)[1])),
			new FPreference.InitValue(R.string.pref_is_overview_mode_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_default_encode_s, new SType(cntxt.getResources().getStringArray(R.array.default_encode_values)[5])),
			new FPreference.InitValue(R.string.pref_is_load_img_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_use_tab_restore_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_is_private_mode_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_use_extend_b, new SType(isUseExtend)),
			new FPreference.InitValue(R.string.pref_is_url_long_tap_new_tab_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_use_speed_dial_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_speed_dial_new_tab_b, new SType(true)),
			new FPreference.InitValue(R.string.pref_is_speed_dial_upd_tmn_b, new SType(true)),			// スタートアップでダイアル画像が更新されたかどうかの設定
			new FPreference.InitValue(R.string.pref_is_double_back_end_b, new SType(false)),
			new FPreference.InitValue(R.string.pref_is_chg_agent_ex_b, new SType(false)),				// UA拡張設定
			new FPreference.InitValue(R.string.pref_is_speed_dial_show_news_b, new SType(false)),		// スピードダイヤルNEWS表示するかどうか
			new FPreference.InitValue(R.string.pref_develop_html_path_s, new SType(FFile.getSdPath(cntxt) + "/ABB.html"))
		});

		// 以下、配列は別途設定する
		if (!FPreference.isExist(cntxt, R.string.pref_private_mode_del_tgt_ss)){
			// The array preference is written separately and only when absent, so a user's
			// selection survives. The default selects every value in private_mode_tgt_values.
			final String values[] = cntxt.getResources().getStringArray(R.array.private_mode_tgt_values);
			FPreference.writeStringArrayNoOrder(cntxt, R.string.pref_private_mode_del_tgt_ss, values);
		}

		// スピードダイヤルNEWS表示は常に無効にする
		FPreference.writeBoolean(cntxt, R.string.pref_is_speed_dial_show_news_b, false);
	}

	// プリファレンスクリア
	private void clearPreference(){
		// Removes each key that initPreference sets up, including the array key. pref_agent_type_i
		// is not in this list, so a reset keeps the agent type.
		FPreference.remove(this, R.string.pref_homepage_url_s);
		FPreference.remove(this, R.string.pref_is_fullscreen_b);
		FPreference.remove(this, R.string.pref_is_slide_tab_b);
		FPreference.remove(this, R.string.pref_is_use_cookie_b);
		FPreference.remove(this, R.string.pref_is_save_form_data_b);
		FPreference.remove(this, R.string.pref_is_use_gps_b);
		FPreference.remove(this, R.string.pref_is_save_pass_b);
		FPreference.remove(this, R.string.pref_text_size_s);
		FPreference.remove(this, R.string.pref_min_text_size_s);
		FPreference.remove(this, R.string.pref_is_use_plugin_b);
		FPreference.remove(this, R.string.pref_is_use_hardware_accelerated_b);
		FPreference.remove(this, R.string.pref_default_zoom_s);
		FPreference.remove(this, R.string.pref_is_overview_mode_b);
		FPreference.remove(this, R.string.pref_default_encode_s);
		FPreference.remove(this, R.string.pref_is_load_img_b);
		FPreference.remove(this, R.string.pref_is_wake_lock_b);
		FPreference.remove(this, R.string.pref_tap_scroll_b);
		FPreference.remove(this, R.string.pref_use_tab_restore_b);
		FPreference.remove(this, R.string.pref_is_use_tool_bar_b);
		FPreference.remove(this, R.string.pref_is_private_mode_b);
		FPreference.remove(this, R.string.pref_private_mode_del_tgt_ss);
		FPreference.remove(this, R.string.pref_is_volume_scroll_b);
		FPreference.remove(this, R.string.pref_is_use_tab_b);
		FPreference.remove(this, R.string.pref_is_use_extend_b);
		FPreference.remove(this, R.string.pref_is_url_long_tap_new_tab_b);
		FPreference.remove(this, R.string.pref_is_use_speed_dial_b);
		FPreference.remove(this, R.string.pref_is_speed_dial_new_tab_b);
		FPreference.remove(this, R.string.pref_is_speed_dial_upd_tmn_b);
		FPreference.remove(this, R.string.pref_is_double_back_end_b);
		FPreference.remove(this, R.string.pref_is_chg_agent_ex_b);
		FPreference.remove(this, R.string.pref_is_speed_dial_show_news_b);
		FPreference.remove(this, R.string.pref_develop_html_path_s);
	}

	// プリファレンスを一度チェックしなおす
	private void reBufPreference(final Context cntxt){
		// Turns FPreference buffering off, reads each key that clearPreference lists, then turns
		// it back on. Only the reads' effect inside FPreference matters, because their return
		// values are discarded. A new setting needs to be added here, in clearPreference and in
		// initPreference.
		FPreference.setUseBuf(false);

		FPreference.readString(cntxt, R.string.pref_homepage_url_s);
		FPreference.readBoolean(cntxt, R.string.pref_is_fullscreen_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_slide_tab_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_cookie_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_save_form_data_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_gps_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_save_pass_b);
		FPreference.readString(cntxt, R.string.pref_text_size_s);
		FPreference.readString(cntxt, R.string.pref_min_text_size_s);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_plugin_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_hardware_accelerated_b);
		FPreference.readString(cntxt, R.string.pref_default_zoom_s);
		FPreference.readBoolean(cntxt, R.string.pref_is_overview_mode_b);
		FPreference.readString(cntxt, R.string.pref_default_encode_s);
		FPreference.readBoolean(cntxt, R.string.pref_is_load_img_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_wake_lock_b);
		FPreference.readBoolean(cntxt, R.string.pref_tap_scroll_b);
		FPreference.readBoolean(cntxt, R.string.pref_use_tab_restore_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_tool_bar_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_private_mode_b);
		FPreference.readStringArrayNoOrder(cntxt, R.string.pref_private_mode_del_tgt_ss);
		FPreference.readBoolean(cntxt, R.string.pref_is_volume_scroll_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_tab_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_extend_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_url_long_tap_new_tab_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_use_speed_dial_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_speed_dial_new_tab_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_speed_dial_upd_tmn_b);		// スタートアップでダイアル画像が更新されたかどうかの設定
		FPreference.readBoolean(cntxt, R.string.pref_is_double_back_end_b);
		FPreference.readBoolean(cntxt, R.string.pref_is_chg_agent_ex_b);				// UA拡張設定
		FPreference.readBoolean(cntxt, R.string.pref_is_speed_dial_show_news_b);		// スピードダイヤルNEWS表示するかどうか
		FPreference.readString(cntxt, R.string.pref_develop_html_path_s);

		FPreference.setUseBuf(true);
	}

	// タブを利用するに変更した場合の共通処理
	public static void tabUnUseToUse(final Context cntxt, PreferenceActivity prefAct){
		// ツールバーを使用しない設定なら、ツールバーも使用させる
		if (!FPreference.readBoolean(cntxt, R.string.pref_is_use_tool_bar_b)){
			// With a screen open, the change goes through the checkbox so the box updates on
			// screen and the value is saved. Without a screen, the value is written directly.
			if (prefAct != null){
				final CheckBoxPreference prf = (CheckBoxPreference)prefAct.findPreference(cntxt.getString(R.string.pref_is_use_tool_bar_b));
				prf.setChecked(true);
			}else{
				FPreference.writeBoolean(cntxt, R.string.pref_is_use_tool_bar_b, true);
			}
		}

		// Runs even when the toolbar was already enabled, so the tab toolbar items are set every
		// time tabs are turned on.
		PWebToolBarManager.setItemOnTabUse(cntxt);
	}
}
