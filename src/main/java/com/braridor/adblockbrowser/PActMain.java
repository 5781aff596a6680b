/*
 * Runs the browser's main screen. Each web tab is a PFrgMainWeb fragment held by mFrgMngr. With
 * the tab preference on, mTab mirrors the tabs plus one trailing "new tab" entry, so tab-bar
 * indices equal creation-order indices. onCreate sets up preferences, managers and the database,
 * then reaches createFirstTab through checkUpdate; when pref_is_init_fomura_block_b is false it
 * first loads the block list through a thread process. Callbacks from web views, the action bar,
 * the toolbar and the tab bar funnel into menuAction* helpers that act on getCurrentFrgWeb. Other
 * screens answer in evtActivityResult by REQ_CD_* code, and dialogs pass data in
 * ShowDialogPrm.mPrm between callShowDialog and the onDialog* handlers.
 */
package com.braridor.adblockbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The activity is the listener for the web views (handed over in onFrgMainWebInitWebView), the
 * action bar, the toolbar, the intro dialog, the tab bar, the fragment manager and the web
 * fragments. Most web-view callbacks first check whether the reporting view belongs to the current
 * tab.
 */
public class PActMain extends FActivity implements PAdBlockWebView.Listener, PWebActionBarManager.Listener,
        PWebToolBarManager.Listener, PCtrlIntroDlg.Listener, FTabActionBarManager.Listener, FFragmentManager.Listener, PFrgMainWeb.Listener {
    /**
     * IDs for threadPrcStart. threadPrcMain does the work for an ID, and threadPrcReturn then
     * continues with the same ID, so a new background job needs a branch in both.
     */
    private static final int PRC_ID_SCREEN_SHOT = 0;
    private static final int PRC_ID_INIT_FOMURA_BLOCK = 1;

    /**
     * Request codes passed to mActMngr.move and matched in evtActivityResult. Moves made with 0
     * (bookmark registration, block list) match none of its branches, so their results are
     * ignored.
     */
    private static final int REQ_CD_BOOKMARKS = 1;
    private static final int REQ_CD_WEB_TAB_LIST = 2;
    private static final int REQ_CD_SETTINGS = 3;
    private static final int REQ_CD_UPDATE = 4;

    /**
     * Dialog IDs compared in onDialogSetView, onDialogEvent and onDialogDismiss. They are listed
     * out of numeric order, and each value must stay unique because one ID picks one branch in
     * every handler.
     */
    private static final int DLG_ID_VOICE_LIST = 4;
    private static final int DLG_ID_BLOCK_RGST = 2;
    private static final int DLG_ID_BLOCK_STS = 6;
    private static final int DLG_ID_TAG_MENU = 5;
    private static final int DLG_ID_CHG_AGENT = 7;
    private static final int DLG_ID_TOOL_BAR_EDIT = 8;
    private static final int DLG_ID_TOOL_BAR_INTRO = 9;
    private static final int DLG_ID_UPD_CNFM = 10;
    private static final int DLG_ID_OPT_MENU = 11;
    private static final int DLG_ID_PAGE_INFO = 3;
    private static final int DLG_ID_SPEED_DIAL_HELP = 13;
    private static final int DLG_ID_SPEED_DIAL_NEWS_HELP = 14;
    private static final int DLG_ID_SETTING_TYPE = 12;
    private static final int DLG_ID_BLOCK_HOST_ALERT = 15;

    /**
     * Option IDs serve twice: as item IDs of the system menu built in onCreate, and as values in
     * the "optIds" array of the list-dialog menu. Both routes reach evtOptionMenu with the same
     * numbers.
     */
    private static final int OPT_ID_RELOAD = 2;
    private static final int OPT_ID_NEXT = 3;
    private static final int OPT_ID_HOMEPAGE = 4;
    private static final int OPT_ID_BOOKMARKS = 5;
    private static final int OPT_ID_BOOKMARK_RGST = 6;
    private static final int OPT_ID_BLOCK_STS_DLG = 14;
    private static final int OPT_ID_SEND = 11;
    private static final int OPT_ID_OPEN_OTHER = 13;
    private static final int OPT_ID_TEXT_SEARCH = 7;
    private static final int OPT_ID_CHG_AGENT = 8;
    private static final int OPT_ID_SCREEN_SHOT = 9;
    private static final int OPT_ID_APP_ALL_END = 12;
    private static final int OPT_ID_SETTINGS = 10;

    private PSQLite mDb;
    private FUncaughtExceptionHandler mErrHandler;
    private PWebActionBarManager mActBar;
    private PWebToolBarManager mToolBar;
    private FFragmentManager mFrgMngr;
    /**
     * Icon for the tap-scroll button, decoded in onCreate and released through FUtil.deleteBitmap
     * in onDestroy.
     */
    private Bitmap mImgTapScroll = null;
    private PCtrlBlockStatusDlg mBlockStsDlg;
    /**
     * Back-key state. onKeyDown sets mIsBackKeyPress, onKeyLongPress sets mIsBackKeyLongPress, and
     * onKeyUp clears them, so one press acts once.
     */
    private boolean mIsBackKeyLongPress = false;
    private boolean mIsBackKeyPress = false;
    /**
     * Created on the first toolbar intro request and reused afterwards. onAdBlockWebViewGetHtml
     * reads it in mode 0.
     */
    private PCtrlIntroDlg mIntroDlg = null;
    /**
     * Non-null only when the tab preference was on at onCreate. Tab-bar helpers check both the
     * preference and this field before touching it.
     */
    private FTabActionBarManager mTab = null;
    /**
     * Cleared before a settings-driven restart that carries no URL, so the following onDestroy
     * skips PTabRestoreManager.term.
     */
    private boolean mIsTermRestoreOnDestroy = true;

    /**
     * Capture taken in menuActionScreenShot, read by threadPrcMain for PRC_ID_SCREEN_SHOT and
     * released there. onDestroy releases it too, in case it was still held.
     */
    private Bitmap mSSWebCapture = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrHandler = new FUncaughtExceptionHandler(this);

        PCtrlKeyApp.init(this);

        // Must run first: it writes pref_rgst_time_l when that key is absent, and the next line
        // reads it as the error handler's user key.
        initPreference();

        mErrHandler.setUserKey(FPreference.readLong(this, R.string.pref_rgst_time_l) + "");

        PAnalyticsApplication application = (PAnalyticsApplication) getApplication();
        application.send("メイン", "起動", "その他", "その他");

        mImgTapScroll = BitmapFactory.decodeResource(getResources(), R.drawable.expander_ic_minimized);

        mActBar = new PWebActionBarManager(this, this);

        // Tab fragments are placed in R.id.mainLayoutWeb. The same manager is handed to the
        // toolbar below and answers every tab-order lookup in this class.
        mFrgMngr = new FFragmentManager(this, this, R.id.mainLayoutWeb);
        // Caps the number of web fragments the manager holds.
        mFrgMngr.setNumMaxFrg(PDef.WEB_TAB_NUM_MAX);

        mBlockStsDlg = new PCtrlBlockStatusDlg();

        mToolBar = new PWebToolBarManager(this, this, mFrgMngr);

        // The tab bar starts with one "new tab" entry that stays last. addTab relabels that entry
        // for each new fragment and appends a fresh one, and onTabActBarSelected treats a tap on
        // it as a new-tab request.
        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {
            mTab = new FTabActionBarManager(this, this);
            mTab.init(true);
            mTab.add(getString(R.string.tab_text_new_tab), false);
        }

        // Phones pass the inverse of the tab preference as the first init argument, while tablets
        // pass false.
        if (!FActivity.isTablet(this)) {
            init(!FPreference.readBoolean(this, R.string.pref_is_use_tab_b), false);
        } else {
            init(false, false);
        }

        mDb = new PSQLite(this);
        mDb.init(true);

        // The system option menu is built only without tabs. With tabs, onWebActionBarMenuClick
        // shows the list dialog from showDlgOptionMenu, and onPrepareOptionsMenu returns early on
        // the empty menu.
        if (!FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {
            InitOptMenuPrm[] prms = new InitOptMenuPrm[]{
                    new InitOptMenuPrm(OPT_ID_RELOAD, getString(R.string.opt_menu_main_reload), null, null)
                    , new InitOptMenuPrm(OPT_ID_NEXT, getString(R.string.opt_menu_main_next), null, null)
                    , new InitOptMenuPrm(OPT_ID_HOMEPAGE, getString(R.string.opt_menu_main_homepage), null, null)
                    , new InitOptMenuPrm(OPT_ID_BOOKMARKS, getString(R.string.opt_menu_bookmarks), null, null)
                    , new InitOptMenuPrm(OPT_ID_BOOKMARK_RGST, getString(R.string.opt_menu_main_bookmark_rgst), null, null)
                    , new InitOptMenuPrm(OPT_ID_BLOCK_STS_DLG, getString(R.string.opt_menu_main_block_status_dlg), null, null)
                    , new InitOptMenuPrm(OPT_ID_SEND, getString(R.string.opt_menu_main_send), null, null)
                    , new InitOptMenuPrm(OPT_ID_OPEN_OTHER, getString(R.string.opt_menu_main_open_other), null, null)
                    , new InitOptMenuPrm(OPT_ID_TEXT_SEARCH, getString(R.string.opt_menu_main_text_search), null, null)
                    , new InitOptMenuPrm(OPT_ID_CHG_AGENT, getString(R.string.opt_menu_main_chg_agent), null, null)
                    , new InitOptMenuPrm(OPT_ID_SCREEN_SHOT, getString(R.string.opt_menu_main_rgst_ss), null, null)
                    , new InitOptMenuPrm(OPT_ID_APP_ALL_END, getString(R.string.opt_menu_main_app_end), null, null)
                    , new InitOptMenuPrm(OPT_ID_SETTINGS, getString(R.string.opt_menu_main_settings), null, null)
            };
            initOptionMenu(prms);
        }

        // Favicons are kept in the app-private "icondb" directory. The database opened here is
        // closed in onDestroy.
        WebIconDatabase.getInstance().open(getDir("icondb", Context.MODE_PRIVATE).getPath());

        // The layout must be set before the findViewById call below and before setSettings and
        // setEvent, which look up views in it.
        setContentView(R.layout.main);

        ((ImageView) findViewById(R.id.mainImgTapScroll)).setImageBitmap(mImgTapScroll);

        setSettings();

        setEvent();
        mActBar.init();

        // Reschedule the periodic block list update
        PAlermerUpdBlock.cancelNextLaunch(this, PAlermerUpdBlock.class);
        // The launch time comes from getNextLaunchTime. Cancelling first means a repeated onCreate
        // replaces the pending launch instead of adding another.
        PAlermerUpdBlock.setNextLaunch(this, PAlermerUpdBlock.class, PAlermerUpdBlock.getNextLaunchTime(this), null);


        // A false init result is reported as out of memory, and the app ends before any tab
        // exists.
        if (!mToolBar.init()) {
            Toast.makeText(this, getString(R.string.out_of_memory_err), Toast.LENGTH_LONG).show();
            mActMngr.endApp(this, new Intent());
        } else {
            // Only a fresh start runs the startup flow. After a recreation, onRestoreInstanceState
            // rebuilds the tabs instead.
            if (savedInstanceState == null) {
                if (!FPreference.readBoolean(this, R.string.pref_is_init_fomura_block_b)) {
                    // The first block-list load runs through threadPrcStart. threadPrcReturn then
                    // calls checkUpdate, so the first tab appears only after the load.
                    threadPrcStart(PRC_ID_INIT_FOMURA_BLOCK, getString(R.string.upd_block_msg));
                } else {
                    checkUpdate();
                }
            }
        }
    }

    /**
     * Startup step before the first tab. CHECK_UPDATE_MUST forces an update. CHECK_UPDATE_ANY
     * offers one, once per latest version name. Any other state shows the setting-type dialog
     * once, else opens the first tab. Both dialogs lead to createFirstTab on dismissal or on the
     * simple choice.
     */
    private void checkUpdate() {
        String latestVerName = FPreference.readString(this, R.string.pref_latest_ver_name_s);
        int checkUpdateState = FUtil.checkUpdate(this, latestVerName);
        if (checkUpdateState == FUtil.CHECK_UPDATE_MUST) {
            Toast.makeText(this, getString(R.string.must_update), Toast.LENGTH_LONG).show();
            // An empty update URL opens the store page for this package and ends the app.
            // Otherwise the update screen opens, and any return from it ends the app in
            // evtActivityResult.
            if (FPreference.readString(this, R.string.pref_update_url_s).length() == 0) {
                FUtil.launchGooglePlay(this, getPackageName());
                mActMngr.endApp(this, new Intent());
            } else {
                mActMngr.move(this, PActivityManager.ACT_ID_UPDATE, REQ_CD_UPDATE, new Intent());
            }
        } else if (checkUpdateState == FUtil.CHECK_UPDATE_ANY &&
                !FPreference.readString(this, R.string.pref_last_cnfm_ver_name_s).equals(latestVerName)) {

            Bundle prm = new Bundle();
            // Read back in onDialogEvent, which stores it when the user declines.
            prm.putString("latestVerName", latestVerName);

            callShowDialog(new ShowDialogPrm(DLG_ID_UPD_CNFM,
                    getString(R.string.update_cnfm_title), getString(R.string.update_cnfm_msg),
                    getString(R.string.update_cnfm_yes), getString(R.string.update_cnfm_no), true).setPrm(prm));

        } else {
            if (!FPreference.readBoolean(this, R.string.pref_is_show_stg_type_b)) {
                // The flag is written before the dialog shows, so the setting-type dialog is
                // offered at most once.
                FPreference.writeBoolean(this, R.string.pref_is_show_stg_type_b, true);
                callShowDialog(new ShowDialogPrm(DLG_ID_SETTING_TYPE, getString(R.string.srg_type_dlg_title), R.layout.setting_type_dlg, false));
            } else {
                createFirstTab();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The data string may be a URL or search words. It opens as the current tab and reuses the
        // current tab if that tab is blank. App launch is suppressed for the first load, and
        // blocking is lifted when isInitLoadUnBlockUrl matches.
        if (intent != null) {
            final String urlOrWord = intent.getDataString();
            if (urlOrWord != null) {

                boolean isInitUrlUnBlock = isInitLoadUnBlockUrl(urlOrWord);
                createNewTab(null, urlOrWord, true, true, true, true, isInitUrlUnBlock);
            }
        }
    }

    private boolean isInitLoadUnBlockUrl(String url) {
        String[] elms = url.split("\\.");
        for (String elm : elms) {
            for (String hostElm : PDef.INIT_LOAD_UN_BLOCK_HOST_ELMS) {
                if (elm.equals(hostElm)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // False only after a settings restart that carried no URL (see evtActivityResult).
        if (mIsTermRestoreOnDestroy) {
            PTabRestoreManager.term(this);
        }

        mImgTapScroll = FUtil.deleteBitmap(mImgTapScroll);
        mActBar.term();
        mToolBar.term();
        mSSWebCapture = FUtil.deleteBitmap(mSSWebCapture);

        WebIconDatabase.getInstance().close();

        // Private mode: delete the selected browsing data on exit
        if (FPreference.readBoolean(this, R.string.pref_is_private_mode_b)) {
            // Each stored target is matched by position against R.array.private_mode_tgt_values:
            // index 0 cache, 1 history, 2 cookies, 3 form data, 4 passwords. That array must keep
            // this order and hold at least five values.
            String[] delTgts = FPreference.readStringArrayNoOrder(this, R.string.pref_private_mode_del_tgt_ss);
            List<String> list = Arrays.asList(delTgts);
            String[] values = getResources().getStringArray(R.array.private_mode_tgt_values);
            if (list.contains(values[0])) PActSettings.delChache(this);
            if (list.contains(values[1])) PActSettings.delHistory(mDb);
            if (list.contains(values[2])) PActSettings.delCookie();
            if (list.contains(values[3])) PActSettings.delFormData(this);
            if (list.contains(values[4])) PActSettings.delPass(this);
        }

        // Runs last, after the private-mode deletions above.
        mActMngr.restartRootActivity(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // A back release with no back press recorded in this activity is consumed and ignored.
            if (!mIsBackKeyPress) {
                return true;
            }
            mIsBackKeyPress = false;

            // A long press has already closed a tab, so its release is consumed instead of also
            // going back.
            if (mIsBackKeyLongPress) {
                mIsBackKeyLongPress = false;
                return true;
            }
            // When menuActionBack returns false, the release falls through to the default key
            // handling.
            if (menuActionBack()) return true;

        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key shows the action bar, then continues to the default handling.
            mActBar.show();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A long back press closes the current tab through menuActionTabClose and flags the
            // coming key release so it is swallowed.
            mIsBackKeyLongPress = true;
            menuActionTabClose();
            result = true;
        } else {
            result = super.onKeyLongPress(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mIsBackKeyPress = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        int keyCode = event.getKeyCode();
        // With volume scrolling on, both down and up events of the volume keys are consumed, so
        // the volume stays as it is. The page scrolls once per press, on the up event.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && FPreference.readBoolean(this, R.string.pref_is_volume_scroll_b)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    menuActionPageUp();
                } else {
                    menuActionPageDown();
                }
            }
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    protected void evtActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any return from the update screen ends the app, whatever its result code.
        if (requestCode == REQ_CD_UPDATE) {

            mActMngr.endApp(this, new Intent());

        } else {

            // Every other result needs an intent and a first tab in current order with a web view,
            // or it is dropped, settings results included.
            if (intent == null || mFrgMngr.getAllFrgOrderCurrent().size() == 0
                    || mFrgMngr.getAllFrgOrderCurrent().get(0) == null
                    || ((PFrgMainWeb) mFrgMngr.getAllFrgOrderCurrent().get(0)).mWeb == null) return;

            if (requestCode == REQ_CD_BOOKMARKS) {

                // Bookmarks results: RES_CD_LOAD_URL loads in the current tab,
                // RES_CD_LOAD_URL_NEW_TAB opens a foreground tab, RES_CD_LOAD_FOLDER opens every
                // URL in one transaction with a single toast, RES_CD_LOAD_ARCHIVE opens a saved
                // screenshot by ssId.
                if (resultCode == PActBookmarks.RES_CD_LOAD_URL) {
                    String url = intent.getExtras().getString("url");
                    PAdBlockWebView current = getCurrentFrgWeb();
                    if (current != null) current.loadUrl(url);
                } else if (resultCode == PActBookmarks.RES_CD_LOAD_URL_NEW_TAB) {

                    String url = intent.getExtras().getString("url");
                    createNewTab(null, url, true, true, false, false, false);

                } else if (resultCode == PActBookmarks.RES_CD_LOAD_FOLDER) {

                    // All folder URLs share one transaction. With a transaction, createNewTab does
                    // not reuse a blank tab, so each URL gets its own tab, and one toast covers
                    // them all.
                    String[] urls = intent.getExtras().getStringArray("urls");
                    FragmentTransaction ft = mFrgMngr.transaction();
                    for (String url : urls) {
                        createNewTab(ft, url, false, true, false, true, false);
                    }
                    ft.commit();
                    Toast.makeText(this, getString(R.string.tab_create_msg), Toast.LENGTH_SHORT).show();

                } else if (resultCode == PActBookmarks.RES_CD_LOAD_ARCHIVE) {

                    PFrgMainWeb frg = new PFrgMainWeb();
                    // An archive tab is built from the database and the screenshot ID instead of a
                    // URL.
                    frg.setInitPrm(mDb, intent.getExtras().getLong("ssId"));
                    addTab(null, frg, true);
                    Toast.makeText(this, getString(R.string.tab_create_msg), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQ_CD_WEB_TAB_LIST) {

                String[] delFrgTags = intent.getExtras().getStringArray("delFrgTags");
                // Null means nothing came back, and an empty list with RESULT_OK means nothing
                // changed. An empty list with another code still goes on to the add or select
                // handling below.
                if (delFrgTags == null || (delFrgTags.length == 0 && resultCode == Activity.RESULT_OK)) return;

                FragmentTransaction tr = mFrgMngr.transaction();

                // Deletions are queued on tr, while removeTab drops each tab-bar entry at once.
                // Tags the manager no longer knows are skipped.
                for (String tag : delFrgTags) {
                    Fragment delFrg = mFrgMngr.getFrgByTag(tag);
                    if (delFrg != null) {
                        removeTab(tr, delFrg);
                    }
                }

                // RES_CD_ADD adds a new tab, and RES_CD_SELECT selects selTag or the last tab in
                // current order. Any other code only repairs the current tab after deletions.
                // RES_CD_BOOKMARKS also opens the bookmarks.
                if (resultCode == PActWebTabList.RES_CD_ADD) {

                    menuActionNewTab(tr);
                    mFrgMngr.commit(tr);

                    setCurrentTabToCurrentFrg();

                } else if (resultCode == PActWebTabList.RES_CD_SELECT) {

                    String tag = intent.getExtras().getString("selTag");
                    if (tag == null) {

                        // With no selected tag, the last tab in current order becomes current.
                        setCurrentTab(tr, mFrgMngr.getAllFrgOrderCurrent().lastElement());

                        mFrgMngr.commit(tr);
                        onChangeCurrentFrg();

                    } else {
                        setCurrentTab(tr, mFrgMngr.getFrgByTag(tag));

                        mFrgMngr.commit(tr);
                        setCurrentTabToCurrentFrg();
                        onChangeCurrentFrg();
                    }
                } else {

                    // This check runs before the queued deletions are committed. When the manager
                    // reports no current fragment, the deletions are committed and the activity
                    // ends with RESULT_OK.
                    if (mFrgMngr.getCurrentFrg() == null) {

                        mFrgMngr.commit(tr);
                        setCurrentTabToCurrentFrg();
                        mActMngr.end(this, Activity.RESULT_OK, new Intent());

                    } else {

                        // The manager picks a new current tab if the current one is among the
                        // deletions, and the tab-bar selection follows it.
                        setCurrentIfCurrentDeleted(tr);

                        mFrgMngr.commit(tr);
                        setCurrentTabToCurrentFrg();
                        onChangeCurrentFrg();
                    }
                    if (resultCode == PActWebTabList.RES_CD_BOOKMARKS) {
                        mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARKS, REQ_CD_BOOKMARKS, new Intent());
                    }
                }
            } else if (requestCode == REQ_CD_SETTINGS) {

                // Settings may have changed window flags, toolbar items and web options, so all
                // are applied again without reloading.
                setSettings();

                mToolBar.setVisible(getResources().getConfiguration());
                mToolBar.setItemIcon();

                updateWebSettings(false);

                String newTabUrl = null;
                // RES_CD_LOAD_SPT_BBS asks for the support board in a new tab,
                // RES_CD_LOAD_HELP_PAGE for the help page.
                if (resultCode == PActSettings.RES_CD_LOAD_SPT_BBS) {
                    newTabUrl = getString(R.string.spt_bbs_url);

                } else if (resultCode == PActSettings.RES_CD_LOAD_HELP_PAGE) {
                    newTabUrl = getString(R.string.help_page_url);
                }

                boolean isShowTitle = true;
                // The window's title state is expected to match the tab preference. For example,
                // turning tab mode on while the window has no title gives false against true, and
                // that mismatch forces a restart.
                if (getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
                    isShowTitle = false;
                }

                boolean isUseTab = FPreference.readBoolean(this, R.string.pref_is_use_tab_b);

                if (isShowTitle != isUseTab) {
                    // A pending help or support URL travels in an ACTION_VIEW intent for the
                    // restart, so createFirstTab opens it. Without one, PTabRestoreManager.term is
                    // skipped on the coming destroy.
                    Intent reStartIntent = null;
                    if (newTabUrl != null) {
                        reStartIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newTabUrl));
                    } else {
                        mIsTermRestoreOnDestroy = false;
                    }
                    mActMngr.reserveRestartRootActivity(this, reStartIntent);
                } else {
                    if (newTabUrl != null) {
                        createNewTab(null, newTabUrl, true, true, false, true, false);
                    }
                }
            }
        }
    }

    @Override
    protected void evtVoiceInput(boolean isOk, String[] txts) {
        if (isOk) {
            // A single recognition result opens at once as the current tab. Several results go to
            // a list dialog, and onDialogEvent opens the chosen one. isOk false is ignored.
            if (txts.length == 1) {

                mActBar.hide();
                createNewTab(null, txts[0], true, true, false, true, false);

            } else {

                mActBar.hide();
                callShowDialog(new ShowDialogPrm(
                        DLG_ID_VOICE_LIST, getString(R.string.voice_search_list), txts, true));

            }
        }
    }

    /**
     * The tap-scroll button pages the current tab with pageDown(false) on a click and with
     * pageDown(true) on a long click. The long-click handler returns false, so it does not consume
     * the event.
     */
    private void setEvent() {

        ((ImageView) findViewById(R.id.mainImgTapScroll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuActionPageDown();
            }
        });
        ((ImageView) findViewById(R.id.mainImgTapScroll)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getCurrentFrgWeb().pageDown(true);
                return false;
            }
        });
    }

    private void initPreference() {

        FPreference.init(this);

        long nowTime = new FTime().getTime();
        String nowVerName = FUtil.getVerName(this);

        FPreference.writeValuesIfNotExist(this, new FPreference.InitValue[]{

                new FPreference.InitValue(R.string.pref_rgst_time_l, new SType(nowTime))
        });
        // True only when the stored registration time equals nowTime, that is, when the value
        // above was written on this launch.
        boolean isNewRgst = FPreference.readLong(this, R.string.pref_rgst_time_l) == nowTime ? true : false;

        // Each value is written only where absent. The defaults depend on isNewRgst. A first
        // install records the current version as already shown, so no update notes appear, and
        // leaves the setting-type dialog pending. An existing install missing these keys gets
        // "0.0.0", so the notes appear, and skips that dialog.
        FPreference.writeValuesIfNotExist(this, new FPreference.InitValue[]{

                new FPreference.InitValue(R.string.pref_is_block_enable_b, new SType(true))
                , new FPreference.InitValue(R.string.pref_is_block_remove_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_agent_type_i, new SType(PAdBlockWebView.AGENT_TYPE_ANDROID))

                , new FPreference.InitValue(R.string.pref_is_init_fomura_block_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_is_upd_local_block_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_is_init_bookmark_import_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_last_show_upd_note_ver_name_s
                , new SType((isNewRgst) ? nowVerName : "0.0.0"))
                , new FPreference.InitValue(R.string.pref_latest_ver_name_s, new SType((nowVerName)))
                , new FPreference.InitValue(R.string.pref_last_cnfm_ver_name_s, new SType((nowVerName)))
                , new FPreference.InitValue(R.string.pref_is_show_tbar_msg_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_last_launch_time_l, new SType(nowTime))
                , new FPreference.InitValue(R.string.pref_launch_count_i, new SType(0))
                , new FPreference.InitValue(R.string.pref_is_show_stg_type_b, new SType((isNewRgst) ? false : true))

                , new FPreference.InitValue(R.string.pref_ad_delay_i, new SType(0))
                , new FPreference.InitValue(R.string.pref_no_ad_hour_i, new SType(24))
                , new FPreference.InitValue(R.string.pref_is_show_ad_info_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_is_release_key_app_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_is_bookmark_auto_age_b, new SType(true))

                , new FPreference.InitValue(R.string.pref_no_info_hour_i, new SType(24 * 3))
                , new FPreference.InitValue(R.string.pref_is_show_block_hint_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_is_other_link_suppress_b, new SType(false))
                , new FPreference.InitValue(R.string.pref_update_url_s, new SType(""))
        });

        // A separate call, because it reads the registration time and pref_no_info_hour_i written
        // above. Info pages become allowed pref_no_info_hour_i hours after registration, 24 * 3 by
        // default.
        FPreference.writeValuesIfNotExist(this, new FPreference.InitValue[]{

                new FPreference.InitValue(R.string.pref_info_able_show_start_time_l, new SType(new FTime(FPreference.readLong(this, R.string.pref_rgst_time_l))
                .getAddTime(0, 0, 0, FPreference.readInt(this, R.string.pref_no_info_hour_i), 0, 0, 0)))
        });

        // An empty tab list is written only when the key is missing, so a stored list is kept.
        if (!FPreference.isExist(this, R.string.pref_tab_current_list_ss)) {
            FPreference.writeStringArray(this, R.string.pref_tab_current_list_ss, new String[]{});
        }

        // The launch time is overwritten and the count incremented on each launch, so the count is
        // 1 after the first launch, from a default of 0.
        FPreference.writeLong(this, R.string.pref_last_launch_time_l, nowTime);
        FPreference.writeInt(this, R.string.pref_launch_count_i
                , FPreference.readInt(this, R.string.pref_launch_count_i) + 1);

        PActSettings.initPreference(this);
        PWebToolBarManager.initPreference(this);
    }

    /**
     * Pushes the current preferences into every tab's web view. Only the current tab reloads, and
     * only when isReload is true.
     */
    private void updateWebSettings(boolean isReload) {
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCurrent();
        for (Fragment frg : frgs) {
            ((PFrgMainWeb) frg).mWeb.setSettings(this);
        }
        if (isReload) {
            PAdBlockWebView web = getCurrentFrgWeb();
            if (web != null) {
                web.reload();
            }
        }
    }

    private void setSettings() {

        // Each flag is added or cleared, so a later call after a preference toggle also turns the
        // feature off. The tap-scroll bar is shown or removed from layout to match
        // pref_tap_scroll_b.
        if (FPreference.readBoolean(this, R.string.pref_is_fullscreen_b)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (FPreference.readBoolean(this, R.string.pref_is_wake_lock_b)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ((LinearLayout) findViewById(R.id.mainLayoutTapScroll)).setVisibility(
                (FPreference.readBoolean(this, R.string.pref_tap_scroll_b).booleanValue()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Toolbar visibility is recomputed from the new configuration.
        mToolBar.setVisible(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each tab that has a web view saves its WebView state into its own bundle, in current
        // order. Tabs without a web view are left out, so fewer bundles than tabs can be saved.
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCurrent();
        Vector<Bundle> frgBundles = new Vector<Bundle>();
        for (Fragment frg : frgs) {
            Bundle b = new Bundle();
            PAdBlockWebView web = ((PFrgMainWeb) frg).mWeb;
            if (web != null) {
                web.saveState(b);
                frgBundles.add(b);
            }
        }
        mFrgMngr.saveChildrenState(frgBundles, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The bundles come back in saved order, and each becomes a new tab in one transaction,
        // added as current.
        Vector<Bundle> frgBundles = mFrgMngr.getChildrenState(savedInstanceState);
        FragmentTransaction ft = mFrgMngr.transaction();
        for (Bundle b : frgBundles) {
            PFrgMainWeb frg = new PFrgMainWeb();
            frg.setInitPrm(b, this);
            addTab(ft, frg, true);
        }
        mFrgMngr.commit(ft);
    }

    @Override
    public void onFrgMainWebRestoreBundle(PFrgMainWeb frg, String title) {
        setTabText(frg, title);
    }

    @Override
    protected void threadPrcMain(int prcId) {
        if (prcId == PRC_ID_SCREEN_SHOT) {

            // Registers title, URL, the action bar's favicon and the capture as a screenshot. An
            // error message is passed to mThdSpt, and the capture is released in either case.
            PAdBlockWebView current = getCurrentFrgWeb();
            if (current != null) {
                String errMsg = PBookmarksDao.ssRgst(this, mDb,
                        current.getTitle(), current.getUrl(), mActBar.mFavicon, current, mSSWebCapture);
                if (errMsg != null) {
                    mThdSpt.setErr(errMsg);
                }
                mSSWebCapture = FUtil.deleteBitmap(mSSWebCapture);
            }

        } else if (prcId == PRC_ID_INIT_FOMURA_BLOCK) {

            // The block list and ad parameters are updated only when updateDefine succeeds.
            if (PServiceUpdBlock.updateDefine(this, mDb)) {

                PServiceUpdBlock.updateFomuraBlock(this, mDb);
                PServiceUpdBlock.updateAdPrm(this);
            }
        }
    }

    @Override
    protected void threadPrcReturn(int prcId) throws Exception {
        if (prcId == PRC_ID_SCREEN_SHOT) {

            Toast.makeText(this, getString(R.string.ss_rgst_ok), Toast.LENGTH_LONG).show();

        } else if (prcId == PRC_ID_INIT_FOMURA_BLOCK) {

            // Startup continues here after the initial block load and leads to createFirstTab.
            checkUpdate();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is empty in tab mode, because onCreate added no items then.
        if (menu.size() == 0) {
            return super.onPrepareOptionsMenu(menu);
        }

        MenuActionState state = initPrepareOptionsMenu();
        // With no current tab or web view the menu is shown unchanged.
        if (state == null) return super.onPrepareOptionsMenu(menu);

        mActBar.setIsOpenOptionMenu(true);
        hideCustomBar(false);

        menu.findItem(OPT_ID_RELOAD).setTitle(state.mReloadTitleResId);
        // Without a URL, reload, next, bookmark registration, send, text search, screenshot and
        // settings are disabled. Home, bookmarks, block status, open other, agent change and app
        // end stay enabled.
        menu.findItem(OPT_ID_RELOAD).setEnabled(state.mIsWebOk);
        menu.findItem(OPT_ID_NEXT).setEnabled(state.mIsWebOk);
        menu.findItem(OPT_ID_BOOKMARK_RGST).setEnabled(state.mIsWebOk);
        menu.findItem(OPT_ID_SEND).setEnabled(state.mIsWebOk);
        menu.findItem(OPT_ID_TEXT_SEARCH).setEnabled(state.mIsWebOk);
        menu.findItem(OPT_ID_SCREEN_SHOT).setEnabled(state.mIsWebOk);
        menu.findItem(OPT_ID_SETTINGS).setEnabled(state.mIsWebOk);

        // A screenshot tab with no history cannot be captured again, and its reload item shows the
        // load-URL title.
        if (state.mIsSS) {
            menu.findItem(OPT_ID_SCREEN_SHOT).setEnabled(false);
        }
        if (state.mIsWebOk && !state.mIsAbleForward) {
            menu.findItem(OPT_ID_NEXT).setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showDlgOptionMenu() {

        MenuActionState state = initPrepareOptionsMenu();
        if (state == null) return;

        mActBar.show();

        // optIds and txts grow in step, so the row index picked in the dialog maps to an option ID
        // in onDialogEvent. Unavailable actions are left out rather than disabled. A page with a
        // URL, no forward history and no screenshot gives 12 rows, and a page without a URL gives
        // 4: home, bookmarks, agent and end.
        Vector<String> txts = new Vector<String>();
        Vector<Integer> optIds = new Vector<Integer>();

        if (state.mIsWebOk) {
            optIds.add(OPT_ID_RELOAD);
            txts.add(getString(state.mReloadTitleResId));
            if (state.mIsAbleForward) {
                optIds.add(OPT_ID_NEXT);
                txts.add(getString(R.string.opt_menu_main_next));
            }
        }

        optIds.add(OPT_ID_HOMEPAGE);
        txts.add(getString(R.string.opt_menu_main_homepage));

        optIds.add(OPT_ID_BOOKMARKS);
        txts.add(getString(R.string.opt_menu_bookmarks));

        if (state.mIsWebOk) {
            optIds.add(OPT_ID_BOOKMARK_RGST);
            txts.add(getString(R.string.opt_menu_main_bookmark_rgst));

            optIds.add(OPT_ID_BLOCK_STS_DLG);
            txts.add(getString(R.string.opt_menu_main_block_status_dlg));

            optIds.add(OPT_ID_SEND);
            txts.add(getString(R.string.opt_menu_main_send));

            optIds.add(OPT_ID_OPEN_OTHER);
            txts.add(getString(R.string.opt_menu_main_open_other));

            optIds.add(OPT_ID_TEXT_SEARCH);
            txts.add(getString(R.string.opt_menu_main_text_search));
        }

        optIds.add(OPT_ID_CHG_AGENT);
        txts.add(getString(R.string.opt_menu_main_chg_agent));

        if (state.mIsWebOk && !state.mIsSS) {
            optIds.add(OPT_ID_SCREEN_SHOT);
            txts.add(getString(R.string.opt_menu_main_rgst_ss));
        }

        optIds.add(OPT_ID_APP_ALL_END);
        txts.add(getString(R.string.opt_menu_main_app_end));

        if (state.mIsWebOk) {
            optIds.add(OPT_ID_SETTINGS);
            txts.add(getString(R.string.opt_menu_main_settings));
        }

        Bundle b = new Bundle();
        b.putIntArray("optIds", FUtil.vecToInts(optIds));
        callShowDialog(new ShowDialogPrm(DLG_ID_OPT_MENU, null, FUtil.vecToStrs(txts), true).setPrm(b));
    }

    /**
     * Returns null without a current tab or web view. Otherwise it marks the option menu as open
     * and ends click-block mode, but keeps the search bar.
     */
    private MenuActionState initPrepareOptionsMenu() {

        MenuActionState state = new MenuActionState(mFrgMngr);

        if (!state.mIsCurrentFrgOk) {
            state = null;
        } else {
            mActBar.setIsOpenOptionMenu(true);
            hideCustomBar(false);
        }
        return state;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        mActBar.setIsOpenOptionMenu(false);
    }

    @Override
    protected void evtOptionMenu(int id) {
        if (id == OPT_ID_RELOAD) {

            menuActionReload();

        } else if (id == OPT_ID_NEXT) {

            menuActionForward();

        } else if (id == OPT_ID_HOMEPAGE) {

            menuActionHomePage();

        } else if (id == OPT_ID_BOOKMARKS) {

            menuActionBookmarks();

        } else if (id == OPT_ID_BOOKMARK_RGST) {

            menuActionRgstBookmark();

        } else if (id == OPT_ID_BLOCK_STS_DLG) {

            showBlockStsDlg();

        } else if (id == OPT_ID_SEND) {

            menuActionSend();

        } else if (id == OPT_ID_OPEN_OTHER) {

            menuActionOpenOther();

        } else if (id == OPT_ID_TEXT_SEARCH) {

            menuActionTextSearch();

        } else if (id == OPT_ID_CHG_AGENT) {

            // The stored agent type is the preselected index, and onDialogEvent stores the chosen
            // index as the new type, so both agent arrays must list agents in agent-type order.
            callShowDialog(new ShowDialogPrm(DLG_ID_CHG_AGENT, getString(R.string.opt_menu_main_chg_agent)
                    , getResources().getStringArray(FPreference.readBoolean(this, R.string.pref_is_chg_agent_ex_b)
                            ? R.array.chg_agent_items_ex : R.array.chg_agent_items_normal)
                    , FPreference.readInt(this, R.string.pref_agent_type_i), null, null, true));

        } else if (id == OPT_ID_SCREEN_SHOT) {

            menuActionScreenShot();

        } else if (id == OPT_ID_SETTINGS) {

            menuActionSettings();

        } else if (id == OPT_ID_APP_ALL_END) {

            menuActionAppEnd();
        }
    }

    @Override
    protected boolean onDialogEvent(int dlgId, ShowDialogPrm prm, boolean isYes) {

        // The base class can stop further handling by returning false.
        if (!super.onDialogEvent(dlgId, prm, isYes)) return false;

        if (dlgId == DLG_ID_VOICE_LIST && isYes) {

            createNewTab(null, prm.mListRows[prm.mListSelInd], true, true, false, true, false);

        } else if (dlgId == DLG_ID_CHG_AGENT && isYes) {

            int newAgentType = prm.mListSelInd;
            menuActionChgAgent(newAgentType);

        } else if (dlgId == DLG_ID_TOOL_BAR_EDIT && isYes) {

            // itemInd names the toolbar slot, and the chosen row indexes otherItemIds, which
            // onWebToolBarEdit sent in step with otherItemNames.
            mToolBar.setItem(prm.mPrm.getInt("itemInd"), prm.mPrm.getIntArray("otherItemIds")[prm.mListSelInd]);

        } else if (dlgId == DLG_ID_UPD_CNFM) {

            if (isYes) {
                // Same update path as a forced update in checkUpdate.
                if (FPreference.readString(this, R.string.pref_update_url_s).length() == 0) {
                    FUtil.launchGooglePlay(this, getPackageName());
                    mActMngr.endApp(this, new Intent());
                } else {
                    mActMngr.move(this, PActivityManager.ACT_ID_UPDATE, REQ_CD_UPDATE, new Intent());
                }
            } else {
                // Declining records this version as confirmed. The dialog's dismissal then opens
                // the first tab in onDialogDismiss.
                String latestVerName = prm.mPrm.getString("latestVerName");
                FPreference.writeString(this, R.string.pref_last_cnfm_ver_name_s, latestVerName);
            }
        } else if (dlgId == DLG_ID_OPT_MENU && isYes) {

            int[] optIds = prm.mPrm.getIntArray("optIds");
            // Row index to option ID through the array built in showDlgOptionMenu.
            int optId = optIds[prm.mListSelInd];
            evtOptionMenu(optId);

        } else if (dlgId == DLG_ID_PAGE_INFO && isYes) {

            // The page-info dialog's extra button asks for the page HTML. It returns in
            // onAdBlockWebViewGetHtml with mode 1 and is written to pref_develop_html_path_s.
            getCurrentFrgWeb().loadGetHtmlJs(1);

        }
        return true;
    }

    @Override
    protected void onDialogSetView(int dlgId, final Dialog dlg, final ShowDialogPrm prm) {

        if (dlgId == DLG_ID_BLOCK_RGST) {

            dlgSetViewBlockRgst(dlg, prm);

        } else if (dlgId == DLG_ID_BLOCK_STS) {

            mBlockStsDlg.onDialogSetView(dlg);

        } else if (dlgId == DLG_ID_TOOL_BAR_INTRO) {

            mIntroDlg.onDialogSetView(dlg);

        } else if (dlgId == DLG_ID_SETTING_TYPE) {

            ((Button) dlg.findViewById(R.id.stgTypeDlgBtnSimple)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDialog(DLG_ID_SETTING_TYPE);
                    createFirstTab();
                }
            });
            ((Button) dlg.findViewById(R.id.stgTypeDlgBtnDeluxe)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDialog(DLG_ID_SETTING_TYPE);

                    // The deluxe choice turns on extended and tab modes, converts state through
                    // tabUnUseToUse and reserves a restart. No tab is created here.
                    FPreference.writeBoolean(PActMain.this, R.string.pref_is_use_extend_b, true);
                    FPreference.writeBoolean(PActMain.this, R.string.pref_is_use_tab_b, true);

                    PActSettings.tabUnUseToUse(PActMain.this, null);

                    Toast.makeText(PActMain.this, getString(R.string.restart_app), Toast.LENGTH_SHORT).show();
                    mActMngr.reserveRestartRootActivity(PActMain.this, null);
                }
            });
        }
    }

    private void dlgSetViewBlockRgst(final Dialog dlg, final ShowDialogPrm prm) {

        // Reset each time the dialog is built. The Yes handler may set it, and onDialogDismiss
        // reads it.
        prm.mPrm.putBoolean("isRgstShowURLBlockDomain", false);

        final String blockTgtUrl = prm.mPrm.getString("url");
        final boolean isClickBlock = prm.mPrm.getBoolean("isClickBlock");

        final String pageUrl = getCurrentFrgWeb().getUrl();
        final String tgtHost = PBlockListDao.urlToHost(blockTgtUrl);

        // Without a parsable target host or a page URL the dialog cannot register anything, so the
        // else branch reports an error and removes it.
        if (tgtHost != null && pageUrl != null) {

            final EditText editHost = (EditText) dlg.findViewById(R.id.blockRgstDlgEditHost);
            editHost.setText(tgtHost);

            String[] tgtHostLvls = tgtHost.split("\\.");

            // The parent-domain shortcut needs at least three labels. "ads.example.com" gives the
            // button text ".example.com", while "example.com" gets no shortcut.
            if (3 <= tgtHostLvls.length) {

                dlg.findViewById(R.id.blockRgstDlgLayoutAdvance).setVisibility(View.VISIBLE);

                StringBuffer buf = new StringBuffer();
                for (int i = 1; i < tgtHostLvls.length; i++) {
                    buf.append("." + tgtHostLvls[i]);
                }
                ((Button) dlg.findViewById(R.id.blockRgstDlgBtnLowLvlDomain)).setText(buf.toString());
            }

            ((Button) dlg.findViewById(R.id.blockRgstDlgBtnYes)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String inputHost = editHost.getText().toString();

                    // checkHostText returns an error message or null. An invalid entry shows the
                    // message and leaves the dialog open for editing.
                    String errMsg = PBlockListDao.checkHostText(PActMain.this, inputHost);
                    if (errMsg != null) {
                        Toast.makeText(PActMain.this, errMsg, Toast.LENGTH_LONG).show();
                    } else {

                        // GET_BLOCK_INFO_NOT_EXIST inserts a new local entry, and
                        // GET_BLOCK_INFO_NOT_BLOCK re-enables an existing one. Other values are
                        // left as they are.
                        int blockInfo = PBlockListDao.getBlockInfo(mDb, inputHost, true, null);
                        if (blockInfo == PBlockListDao.GET_BLOCK_INFO_NOT_EXIST) {

                            // A new local entry records the page it was blocked from and the
                            // current agent type.
                            if (!PBlockListDao.insertLocal(PActMain.this, mDb, inputHost
                                    , pageUrl, FPreference.readInt(PActMain.this, R.string.pref_agent_type_i))) {

                                Toast.makeText(PActMain.this, getString(R.string.web_rgst_block_err), Toast.LENGTH_SHORT).show();
                                removeDialog(DLG_ID_BLOCK_RGST);
                                return;
                            }
                        } else if (blockInfo == PBlockListDao.GET_BLOCK_INFO_NOT_BLOCK) {

                            if (!PBlockListDao.updateIsBlock(PActMain.this, mDb, inputHost, true)) {

                                Toast.makeText(PActMain.this, getString(R.string.web_rgst_block_err), Toast.LENGTH_SHORT).show();
                                removeDialog(DLG_ID_BLOCK_RGST);
                                return;
                            }
                        }

                        String showHost = PBlockListDao.urlToHost(pageUrl);
                        if (showHost != null && showHost.indexOf(inputHost) != -1) {
                            prm.mPrm.putBoolean("isRgstShowURLBlockDomain", true);
                        }

                        // Registrations from a long tap add a hint about click blocking to the
                        // toast.
                        Toast.makeText(PActMain.this, getString(R.string.web_rgst_block_ok)
                                + ((isClickBlock) ? "" : "\n" + getString(R.string.long_tap_block_info)), Toast.LENGTH_LONG).show();
                        removeDialog(DLG_ID_BLOCK_RGST);

                        // Posted, so it runs after the dialog is removed. A long-tap registration
                        // strips block tags from the current page, and a click-block registration
                        // leaves that mode and reloads.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isClickBlock) {
                                    getCurrentFrgWeb().loadBlockTagRemoveJs();
                                } else {
                                    setClickBlockMode(false);
                                    getCurrentFrgWeb().reload();
                                }
                            }
                        });
                    }
                }
            });
            ((Button) dlg.findViewById(R.id.blockRgstDlgBtnNo)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDialog(DLG_ID_BLOCK_RGST);
                }
            });
            ((TextView) dlg.findViewById(R.id.blockRgstDlgLblAdvance)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.findViewById(R.id.blockRgstDlgLayoutAdvanceDetail).setVisibility(View.VISIBLE);
                }
            });

            ((Button) dlg.findViewById(R.id.blockRgstDlgBtnLowLvlDomain)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the shortcut text, leading dot included, into the edit field.
                    // checkHostText judges it when Yes is pressed.
                    editHost.setText(((Button) dlg.findViewById(R.id.blockRgstDlgBtnLowLvlDomain)).getText());
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.web_rgst_block_err), Toast.LENGTH_SHORT).show();

            // Posted: this runs while the dialog is prepared, and showDialog shows it right after.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_ID_BLOCK_RGST);
                }
            });
        }
    }

    @Override
    protected void onDialogDismiss(int dlgId, ShowDialogPrm prm) {
        if (dlgId == DLG_ID_TAG_MENU) {

            // LIST_SEL_IND_CANCEL means the dialog closed without a choice.
            if (prm.mListSelInd == ShowDialogPrm.LIST_SEL_IND_CANCEL) return;

            final String linkUrl = prm.mPrm.getString("linkUrl");
            final String imgUrl = prm.mPrm.getString("imgUrl");

            // Rows differ by hit type, so the choice is identified by its text, not by its index.
            String menu = prm.mListRows[prm.mListSelInd];

            if (menu.compareTo(getString(R.string.main_tag_menu_open)) == 0) {

                getCurrentFrgWeb().loadUrl(linkUrl);

            } else if (menu.compareTo(getString(R.string.main_tag_menu_open_new_tab)) == 0) {

                createNewTab(null, linkUrl, true, true, false, false, false);

            } else if (menu.compareTo(getString(R.string.main_img_menu_open)) == 0) {

                createNewTab(null, imgUrl, true, true, false, true, false);

            } else if (menu.compareTo(getString(R.string.bookmarks_dlg_menu_open_new_tab_back)) == 0) {

                // A background tab: createNewTab with a transaction and isSetCurrent false selects
                // the previous current tab again before the commit.
                FragmentTransaction ft = mFrgMngr.transaction();
                createNewTab(ft, linkUrl, true, false, false, false, false);
                ft.commit();

            } else if (menu.compareTo(getString(R.string.main_img_menu_link_save)) == 0) {

                fileDownload(linkUrl, null);

            } else if (menu.compareTo(getString(R.string.main_tag_menu_cpy_url)) == 0) {

                // The link URL is preferred, and the image URL is used when there is no link.
                String url;
                if (linkUrl != null) {
                    url = linkUrl;
                } else {
                    url = imgUrl;
                }
                FUtil.copyToClipBoard(this, url);
                Toast.makeText(this, getString(R.string.main_tag_menu_cpy_url_ok), Toast.LENGTH_SHORT).show();

            } else if (menu.compareTo(getString(R.string.main_img_menu_save)) == 0) {

                fileDownload(imgUrl, null);

            } else if (menu.compareTo(getString(R.string.main_tag_menu_block)) == 0) {

                // Blocking from this menu passes isClickBlock false, so success later strips block
                // tags instead of reloading.
                String url = (linkUrl != null) ? linkUrl : imgUrl;
                Bundle b = new Bundle();
                b.putString("url", url);
                b.putBoolean("isClickBlock", false);

                ShowDialogPrm dlgPrm = new ShowDialogPrm(DLG_ID_BLOCK_RGST
                        , getString(R.string.main_tag_menu_block), R.layout.block_rgst_dlg, true);
                dlgPrm.setPrm(b);
                callShowDialog(dlgPrm);

            }

        } else if (dlgId == DLG_ID_UPD_CNFM) {

            // Reached when the update confirmation closes. After a decline, this is how startup
            // goes on to the first tab.
            createFirstTab();

        } else if (dlgId == DLG_ID_OPT_MENU) {

            mActBar.setIsOpenOptionMenu(false);

        } else if (dlgId == DLG_ID_BLOCK_RGST) {

            // Set by the Yes handler in dlgSetViewBlockRgst when the current page's own host was
            // blocked.
            if (prm.mPrm.getBoolean("isRgstShowURLBlockDomain")) {
                callShowDialog(new ShowDialogPrm(DLG_ID_BLOCK_HOST_ALERT, null, getString(R.string.block_host_alert)
                        , getString(R.string.yes), true));
            }
        }
    }

    // PAdBlockWebView.Listener
    @Override
    public void onAdBlockWebViewProgressChanged(PAdBlockWebView webView, boolean isShow, int progress) {
        // Progress is stored per tab, so onChangeCurrentFrg can restore the bar on a tab switch.
        // The bar itself tracks only the current tab.
        PFrgMainWeb frg = getFrgByWebView(webView);
        if (frg != null) {
            frg.setProgress(progress);
            if (webView == getCurrentFrgWeb()) {
                setProgressBar(progress);
            }
        }
    }

    private void setProgressBar(int progress) {
        ProgressBar bar = (ProgressBar) findViewById(R.id.webActBarProgress);
        bar.setProgress(progress);
        // The bar stays visible below 100 and is removed from layout at 100.
        bar.setVisibility((progress < 100) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAdBlockWebViewOpenBlockRgstDlgFrmClickBlock(PAdBlockWebView webView, final String url) {

        Bundle b = new Bundle();
        b.putString("url", url);
        b.putBoolean("isClickBlock", true);

        final ShowDialogPrm dlgPrm = new ShowDialogPrm(DLG_ID_BLOCK_RGST
                , getString(R.string.main_tag_menu_block), R.layout.block_rgst_dlg, true);
        dlgPrm.setPrm(b);

        // Posted to the handler. Click-block mode ends first, then the registration dialog opens
        // with isClickBlock true.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setClickBlockMode(false);
                callShowDialog(dlgPrm);
            }
        });
    }

    @Override
    public void onAdBlockWebViewTagLongClick(PAdBlockWebView webView, final String linkUrl, final String imgUrl, int type) {

        // With long-tap-new-tab on, a long tap on a link opens it at once as a current tab, with
        // no blank-tab reuse.
        if ((type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                && FPreference.readBoolean(this, R.string.pref_is_url_long_tap_new_tab_b)) {

            createNewTab(null, linkUrl, true, true, false, false, false);

        } else {
            String title = null;
            String[] rows = null;

            // Each hit type gets its own menu. Other types leave title and rows null.
            if (type == WebView.HitTestResult.IMAGE_TYPE) {

                title = imgUrl;
                rows = new String[]{
                        getString(R.string.main_tag_menu_block)
                        , getString(R.string.main_img_menu_save)
                        , getString(R.string.main_img_menu_open)};

            } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {

                title = linkUrl;
                rows = new String[]{
                        getString(R.string.main_tag_menu_open)
                        , getString(R.string.main_tag_menu_open_new_tab)
                        , getString(R.string.bookmarks_dlg_menu_open_new_tab_back)
                        , getString(R.string.main_tag_menu_block)
                        , getString(R.string.main_img_menu_link_save)
                        , getString(R.string.main_tag_menu_cpy_url)};

            } else if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

                title = linkUrl;
                rows = new String[]{
                        getString(R.string.main_tag_menu_open)
                        , getString(R.string.main_tag_menu_open_new_tab)
                        , getString(R.string.bookmarks_dlg_menu_open_new_tab_back)
                        , getString(R.string.main_tag_menu_block)
                        , getString(R.string.main_img_menu_link_save)
                        , getString(R.string.main_tag_menu_cpy_url)
                        , getString(R.string.main_img_menu_save)
                        , getString(R.string.main_img_menu_open)};

            }

            // Read back under the same keys in onDialogDismiss.
            Bundle b = new Bundle();
            b.putString("linkUrl", linkUrl);
            b.putString("imgUrl", imgUrl);

            ShowDialogPrm dlgPrm = new ShowDialogPrm(DLG_ID_TAG_MENU, title, rows, true);
            dlgPrm.setPrm(b);
            callShowDialog(dlgPrm);
        }
    }

    @Override
    public void onAdBlockWebViewPageStarted(PAdBlockWebView webView, String url) {
        // Only the current tab's page start updates the bar. The favicon slot shows the stop icon
        // while loading.
        if (webView == getCurrentFrgWeb()) {
            mActBar.show();
            mActBar.setUrl(url);
            setBlockIcon();
            mActBar.setFavicon(PWebActionBarManager.SetIconType.STOP_LOAD, null);
        }
    }

    @Override
    public void onAdBlockWebViewReceivedError(PAdBlockWebView webView) {

        if (webView == getCurrentFrgWeb()) {
            ((ProgressBar) findViewById(R.id.webActBarProgress)).setVisibility(View.GONE);

            mActBar.hideIfPassive();
            mActBar.setFavicon(PWebActionBarManager.SetIconType.DEFAULT, null);
        }
    }

    @Override
    public void onAdBlockWebViewPageFinished(PAdBlockWebView webView) {

        // Restore data is saved for whichever tab finished, current or not.
        PTabRestoreManager.save(this, mFrgMngr, getFrgByWebView(webView));

        if (webView == getCurrentFrgWeb()) {
            ((ProgressBar) findViewById(R.id.webActBarProgress)).setVisibility(View.GONE);

            mActBar.hideIfPassive();
            mActBar.setFavicon(PWebActionBarManager.SetIconType.DEFAULT_IF_NOT_FAVICON, null);
        }
    }

    @Override
    public void onAdBlockWebViewBlockScriptEnd(final PAdBlockWebView webView, final boolean isBlock) {

        if (webView == getCurrentFrgWeb()) {

            // The speed-dial entry is looked up by original and current URL. A non-null entry
            // means its thumbnail needs an update.
            final PSpeedDial.Dao.Dial dial = PSpeedDial.checkUpdateTmn(this, mDb
                    , new String[]{webView.getOriginalUrl(), webView.getUrl()});

            if (isBlock || dial != null) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isBlock) {
                            setBlockIcon();
                        }
                        if (dial != null) {
                            PSpeedDial.updateTmn(PActMain.this, mDb, dial, webView);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAdBlockWebViewSpeedDialCmd(PAdBlockWebView webView, int type) {

        // Command codes from the speed-dial page: 0 bookmarks, 1 help, 2 settings, 3 news help.
        // Other codes do nothing.
        if (type == 0) {

            menuActionBookmarks();

        } else if (type == 1) {

            callShowDialog(new ShowDialogPrm(DLG_ID_SPEED_DIAL_HELP, getString(R.string.speed_dial_help_btn),
                    getString(R.string.speed_dial_help), null, true));

        } else if (type == 2) {

            menuActionSettings();

        } else if (type == 3) {

            callShowDialog(new ShowDialogPrm(DLG_ID_SPEED_DIAL_NEWS_HELP, getString(R.string.speed_dial_news_help_btn),
                    getString(R.string.speed_dial_news_help), null, true));

        }
    }

    @Override
    public void onAdBlockWebViewDown(PAdBlockWebView webView) {
        mActBar.hide();
    }

    @Override
    public void onAdBlockWebViewTopMoreScroll(PAdBlockWebView webView) {
        mActBar.show();
    }

    @Override
    public void onAdBlockWebViewFlingHorizontalEdgeToEdge(PAdBlockWebView webView, boolean isToRight) {
        // A fling to the right selects the previous tab in creation order and a fling to the left
        // the next one, only with pref_is_slide_tab_b on.
        if (FPreference.readBoolean(this, R.string.pref_is_slide_tab_b)) {
            menuActionTabBackOrNext(isToRight);
        }
    }

    @Override
    public void onAdBlockWebViewLoadTitle(PAdBlockWebView webView, String title) {

        // A history visit is recorded for any tab with a URL, not only the current tab.
        String url = webView.getUrl();
        if (url != null) PBookmarksDao.historySetVisit(mDb, title, url);

        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {
            Fragment frg = getFrgByWebView(webView);
            if (frg != null) {
                setTabText(frg, title);
            }
        }
    }

    @Override
    public void onAdBlockWebViewLoadFavicon(PAdBlockWebView webView, Bitmap img) {
        if (webView == getCurrentFrgWeb()) {
            mActBar.setFavicon(PWebActionBarManager.SetIconType.FAVICON, img);
        }
        PFrgMainWeb frg = getFrgByWebView(webView);
        if (frg != null) {
            frg.setFavicon(img);

            // The bookmark favicon is updated by URL. The tab's own favicon is stored even when it
            // is null.
            if (img != null) PBookmarksDao.setFavicon(mDb, webView.getUrl(), img);
        }
    }

    @Override
    public void onAdBlockWebViewCreateNewWindow(PAdBlockWebView webView, String url) {
        // Only windows requested by the current tab open, as a new current tab.
        if (webView == getCurrentFrgWeb()) {
            createNewTab(null, url, true, true, false, true, false);
        }
    }

    @Override
    public void onAdBlockWebViewJsCreateNewWindow(PAdBlockWebView webView, Message resultMsg) {

        // The fragment is set up from resultMsg instead of a URL and added as the current tab.
        PFrgMainWeb frg = new PFrgMainWeb();
        frg.setInitPrm(resultMsg);
        addTab(null, frg, true);

        Toast.makeText(this, getString(R.string.tab_create_msg), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAdBlockWebViewJsCloseWindow(PAdBlockWebView webView) {
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCurrent();
        for (Fragment frg : frgs) {
            PFrgMainWeb webFrg = (PFrgMainWeb) frg;
            if (webView == webFrg.mWeb) {

                // A true result from removeTab ends the activity. Otherwise the tab bar and action
                // bar follow the new current tab.
                if (removeTab(null, webFrg)) {
                    mActMngr.end(this, Activity.RESULT_OK, new Intent());
                } else {
                    setCurrentTabToCurrentFrg();
                    onChangeCurrentFrg();
                }
                break;
            }
        }
    }

    @Override
    public void onAdBlockWebViewLaunchApp(PAdBlockWebView webView, Intent intent) {
        launchOtherApp(intent);
    }

    private void launchOtherApp(Intent intent) {

        // Started as a new task. Any failure to start, such as no matching app, shows an error
        // toast.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.activity_not_found_err), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAdBlockWebViewDownload(PAdBlockWebView webView, String url, String mimeType) {
        fileDownload(url, mimeType);
    }

    @Override
    public void onAdBlockWebViewGetHtml(PAdBlockWebView webView, int mode, String html) {
        // Mode 0 answers the intro check started in onIntroDlgCheck. Mode 1 answers the page-info
        // dialog and writes the HTML to the path in pref_develop_html_path_s.
        if (mode == 0) {
            if (html != null && mIntroDlg.isIntroWrite(DLG_ID_TOOL_BAR_INTRO, html)) {
                mToolBar.setIntroOk();
            }
        } else if (mode == 1) {
            try {
                String path = FPreference.readString(this, R.string.pref_develop_html_path_s);
                FFile.write(this, path, html.getBytes());
                Toast.makeText(this, "Complete -> " + path, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Error:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Download
    private void fileDownload(String url, String mimeType) {

        // A null path means the download was not started. Otherwise the path is put into the
        // progress message.
        final String path = FUtil.requestDownload(this, url, mimeType);

        if (path == null) {
            Toast.makeText(this, getString(R.string.main_img_menu_save_url_err), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, String.format(getString(R.string.main_img_menu_save_prc), path), Toast.LENGTH_LONG).show();
        }
    }

    private void setBlockIcon() {
        PAdBlockWebView current = getCurrentFrgWeb();
        if (current == null) return;

        // Blocking on (or the app's own site) with no blocked hosts on this page shows NORMAL, and
        // at least one blocked host shows CHECK. Blocking off shows STOP.
        if (current.mIsBlockEnable || current.mIsMySite) {
            if (current.mPageBlockHosts.size() == 0) {
                mActBar.setBlockIcon(PWebActionBarManager.SetBlockIconType.NORMAL);
            } else {
                mActBar.setBlockIcon(PWebActionBarManager.SetBlockIconType.CHECK);
            }
        } else {
            mActBar.setBlockIcon(PWebActionBarManager.SetBlockIconType.STOP);
        }
    }

    // PWebActionBarManager.Listener
    @Override
    public void onWebActionBarStopLoad() {
        PAdBlockWebView web = getCurrentFrgWeb();
        // Loading stops, then the block-tag removal script runs over what has already loaded.
        web.stopLoading();
        web.loadBlockTagRemoveJs();
        Toast.makeText(this, getString(R.string.stop_load), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWebActionBarPageInfo() {

        PAdBlockWebView current = getCurrentFrgWeb();
        if (current == null) return;

        String title = current.getTitle();
        String url = current.getUrl();

        // The info dialog needs both title and URL, and nothing opens otherwise.
        if (title != null && url != null) {

            String info = String.format(getString(R.string.web_page_info), title, url);
            ShowDialogPrm dlgPrm = new ShowDialogPrm(DLG_ID_PAGE_INFO, getString(R.string.page_info_title)
                    , info, getString(R.string.page_info_output_html), getString(R.string.page_info_btn), true)
                    .setIconResId(R.drawable.ic_dialog_info);
            callShowDialog(dlgPrm);
        }
    }

    @Override
    public void onWebActionBarLoadUrl(String url) {
        mActBar.hide();

        PAdBlockWebView web = getCurrentFrgWeb();
        if (web != null) {
            // A null URL reloads the current page.
            if (url == null) {
                web.reload();
            } else if (url.equals("http://abb19247")) {
                // Virtual URL that triggers a block list update
                threadPrcStart(PRC_ID_INIT_FOMURA_BLOCK, getString(R.string.upd_block_msg));
            } else {
                web.loadUrl(url);
            }
        }
    }

    @Override
    public void onWebActionBarReqVoiceInput() {
        openVoiceInput(getString(R.string.voice_search_description));
    }

    @Override
    public void onWebActionBarBlockClick() {
        showBlockStsDlg();
    }

    @Override
    public void onWebActionBarTabListClick() {
        moveToWebTabList();
    }

    @Override
    public void onWebActionBarMenuClick() {

        // Mirrors onCreate: the system menu without tabs, the list-dialog menu with tabs.
        if (!FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {
            openOptionsMenu();
        } else {
            menuActionDlgOptMenu();
        }
    }

    @Override
    public void onWebActionBarEndClickBlock() {
        setClickBlockMode(false);
    }

    public void onFrgMainWebInitWebView(PAdBlockWebView web) {
        // Each new web view gets this activity as listener and the shared database.
        web.init(this, this, mDb);
    }

    private PAdBlockWebView getCurrentFrgWeb() {
        Fragment current = mFrgMngr.getCurrentFrg();
        // Null when there is no current tab. The returned web view can itself be null.
        return (current == null) ? null : ((PFrgMainWeb) current).mWeb;
    }

    private PFrgMainWeb getFrgByWebView(PAdBlockWebView web) {
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCurrent();
        for (Fragment frg : frgs) {
            // Matches by identity. Returns null when no tab holds the view.
            if (((PFrgMainWeb) frg).mWeb == web) {
                return (PFrgMainWeb) frg;
            }
        }
        return null;
    }

    private void moveToWebTabList() {

        PActWebTabList.ReqData reqData = new PActWebTabList.ReqData();

        reqData.mRows = new Vector<PActWebTabList.RowData>();

        // Rows follow creation order, so their positions match the tab bar. mCurrentInd is -1 when
        // the current tab is not in the list.
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCreate();

        PFrgMainWeb current = (PFrgMainWeb) mFrgMngr.getCurrentFrg();
        reqData.mCurrentInd = frgs.indexOf(current);

        for (Fragment frg : frgs) {
            PFrgMainWeb frgWeb = (PFrgMainWeb) frg;

            // A null tab or web view abandons the whole move.
            if (frgWeb == null) return;
            PAdBlockWebView web = frgWeb.mWeb;
            if (web == null) return;

            // The thumbnail is refreshed before mWebTmnData is read.
            frgWeb.setWebTmnData();

            PActWebTabList.RowData row = new PActWebTabList.RowData();
            // The tag comes back as delFrgTags or selTag in evtActivityResult.
            row.mFrgTag = frgWeb.getTag();
            row.mTitle = web.getTitle();
            row.mTmnData = frgWeb.mWebTmnData;
            reqData.mRows.add(row);
        }

        Intent i = new Intent();
        i.putExtra("reqData", reqData);

        mActMngr.move(this, PActivityManager.ACT_ID_WEB_TAB_LIST, REQ_CD_WEB_TAB_LIST, i);
    }

    private void onChangeCurrentFrg() {
        // Expects a current tab with a web view, and refreshes favicon, URL, progress and block
        // icon from it.
        PFrgMainWeb current = (PFrgMainWeb) mFrgMngr.getCurrentFrg();

        if (current.mFavicon == null) {
            mActBar.setFavicon(PWebActionBarManager.SetIconType.DEFAULT, null);
        } else {
            mActBar.setFavicon(PWebActionBarManager.SetIconType.FAVICON, current.mFavicon);
        }
        mActBar.setUrl(current.mWeb.getUrl());
        setProgressBar(current.mProgress);
        setBlockIcon();
        // The current order is saved for PTabRestoreManager on every switch.
        PTabRestoreManager.saveOrderCurrent(this, mFrgMngr);
    }

    private void showBlockStsDlg() {

        PAdBlockWebView web = getCurrentFrgWeb();
        if (web == null) return;

        String url = web.getUrl();
        if (url != null) {

            // The count is the number of block-list entries that match the hosts blocked on this
            // page.
            mBlockStsDlg.show(this, mDb, DLG_ID_BLOCK_STS, url
                    , PBlockListDao.selectDatasWhereTgtHostBlock(mDb,
                            FUtil.vecToStrs(web.mPageBlockHosts)).size()
            );
        }
    }

    public void onBlockStsDlgBlockList() {

        Bundle b = new Bundle();
        // Hosts blocked on the current page go to the block list screen, and request code 0
        // ignores its result.
        b.putStringArray("blockHosts", FUtil.vecToStrs(getCurrentFrgWeb().mPageBlockHosts));

        Intent i = new Intent();
        i.putExtras(b);

        mActMngr.move(this, PActivityManager.ACT_ID_BLOCK_LIST, 0, i);
    }

    public void onBlockStsDlgClickBlock() {
        setClickBlockMode(true);
    }

    public void setClickBlockMode(final boolean isClickBlock) {
        if (isClickBlock) {
            mActBar.startClickBlock();
        } else {
            mActBar.endClickBlock();
        }
        // Every tab gets the flag, so the next tapped URL in any tab is handled as a click block.
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCurrent();
        for (Fragment frg : frgs) {
            PFrgMainWeb frgWeb = (PFrgMainWeb) frg;
            frgWeb.mWeb.setIsNextUrlClickBlock(isClickBlock);
        }
    }

    // PWebToolBarManager.Listener
    @Override
    public void onWebToolBarAction(int itemId) {
        // Any toolbar action first closes click-block mode or an open search bar.
        hideCustomBar(true);

        switch (itemId) {
            case PWebToolBarManager.ITEM_ID_EMPTY:
                Toast.makeText(this, getString(R.string.tool_bar_advaice), Toast.LENGTH_SHORT).show();
                break;
            case PWebToolBarManager.ITEM_ID_RELOAD:

                menuActionReload();
                break;
            case PWebToolBarManager.ITEM_ID_BACK:

                if (!menuActionBack()) {
                    // When back has nothing left and no tabs remain, the app ends.
                    if (mFrgMngr.getAllFrgOrderCurrent().size() == 0) {
                        mActMngr.endApp(this, new Intent());
                    }
                }
                break;
            case PWebToolBarManager.ITEM_ID_FORWARD:

                menuActionForward();
                break;
            case PWebToolBarManager.ITEM_ID_HOME:

                menuActionHomePage();
                break;
            case PWebToolBarManager.ITEM_ID_BOOKMARKS:

                menuActionBookmarks();
                break;
            case PWebToolBarManager.ITEM_ID_RGST_BOOKMARK:

                menuActionRgstBookmark();
                break;
            case PWebToolBarManager.ITEM_ID_TAB_LIST:

                moveToWebTabList();
                break;
            case PWebToolBarManager.ITEM_ID_TAB_CLOSE:

                menuActionTabClose();
                break;
            case PWebToolBarManager.ITEM_ID_NEW_TAB:

                menuActionNewTab(null);
                break;
            case PWebToolBarManager.ITEM_ID_TAB_BACK:

                menuActionTabBackOrNext(true);
                break;
            case PWebToolBarManager.ITEM_ID_TAB_NEXT:

                menuActionTabBackOrNext(false);
                break;
            case PWebToolBarManager.ITEM_ID_END_APP:

                mActMngr.endApp(this, new Intent());
                break;
            case PWebToolBarManager.ITEM_ID_TEXT_SEARCH:

                menuActionTextSearch();
                break;
            case PWebToolBarManager.ITEM_ID_CHG_AGENT:

                int newAgentType = FPreference.readInt(this, R.string.pref_agent_type_i);
                // Toggles between the Android and PC Safari agents. Any other type goes to Android.
                if (newAgentType == PAdBlockWebView.AGENT_TYPE_ANDROID) {
                    newAgentType = PAdBlockWebView.AGENT_TYPE_PC_SAFARI;
                } else {
                    newAgentType = PAdBlockWebView.AGENT_TYPE_ANDROID;
                }
                menuActionChgAgent(newAgentType);
                break;
            case PWebToolBarManager.ITEM_ID_SCREEN_SHOT:

                menuActionScreenShot();

                break;
            case PWebToolBarManager.ITEM_ID_SETTINGS:

                menuActionSettings();

                break;
            case PWebToolBarManager.ITEM_ID_CHG_BLOCK_ENABLE:

                menuActionChgBlockEnable();

                break;
            case PWebToolBarManager.ITEM_ID_CHG_EXP_HOST:

                menuActionChgExpHost();

                break;
            case PWebToolBarManager.ITEM_ID_CLICK_BLOCK:

                setClickBlockMode(true);

                break;
            case PWebToolBarManager.ITEM_ID_CHG_OVER_VIEW:

                menuActionChgOverView();

                break;
            case PWebToolBarManager.ITEM_ID_CHG_WAKE_LOCK:

                menuActionChgWakeLock();

                break;
            case PWebToolBarManager.ITEM_ID_CHG_FULL_SCREEN:

                menuActionChgFullScreen();

                break;
            case PWebToolBarManager.ITEM_ID_SCROLL_UP:

                menuActionPageUp();

                break;
            case PWebToolBarManager.ITEM_ID_SCROLL_DOWN:

                menuActionPageDown();

                break;
            case PWebToolBarManager.ITEM_ID_SEARCH_NEW_TAB:

                // Opens URL_GOOGLE as a current tab with app launch suppressed, without blank-tab
                // reuse.
                createNewTab(null, PDef.URL_GOOGLE, true, true, true, false, false);

                break;
            case PWebToolBarManager.ITEM_ID_SEND:

                menuActionSend();

                break;
            case PWebToolBarManager.ITEM_ID_OPT_MENU:

                menuActionDlgOptMenu();

                break;
            case PWebToolBarManager.ITEM_ID_CHG_MENU_NEW_TAB:

                menuActionChgMenuNewTab();

                break;
        }
    }

    @Override
    public void onWebToolBarEdit(int itemInd, String nowItemName, int[] otherItemIds, String[] otherItemNames) {
        Bundle prm = new Bundle();
        // Read back in onDialogEvent for DLG_ID_TOOL_BAR_EDIT.
        prm.putInt("itemInd", itemInd);
        prm.putIntArray("otherItemIds", otherItemIds);
        callShowDialog(new ShowDialogPrm(DLG_ID_TOOL_BAR_EDIT, nowItemName, otherItemNames, true).setPrm(prm));
    }

    @Override
    public void onWebToolBarIntro() {
        if (mIntroDlg == null) mIntroDlg = new PCtrlIntroDlg(this, this);
        mIntroDlg.show(DLG_ID_TOOL_BAR_INTRO);
    }

    @Override
    public void onIntroDlgCheck() {
        PAdBlockWebView web = getCurrentFrgWeb();
        if (web != null) {
            // The HTML returns in onAdBlockWebViewGetHtml with mode 0. There the intro check can
            // mark the toolbar intro as done.
            getCurrentFrgWeb().loadGetHtmlJs(0);
        }
    }

    private void menuActionReload() {
        PAdBlockWebView current = getCurrentFrgWeb();
        if (current != null) {
            try {
                current.reload();
            } catch (Exception e) {
                // A failing reload is logged and otherwise ignored.
                FLog.e(e);
            }
        }
    }

    /**
     * Order of the back action: close click-block or the search bar, then step back in page
     * history, then pop the tab stack. Returns false only when popTabStack returns true. onKeyUp
     * then falls through to default key handling, and the toolbar's back item ends the app if
     * no tabs remain.
     */
    private boolean menuActionBack() {

        if (hideCustomBar(true)) return true;

        // goBackEx false, or no web view, means there is no page to go back to. Only then is
        // closing the tab considered.
        if (getCurrentFrgWeb() == null || !getCurrentFrgWeb().goBackEx()) {

            // With double-back ending on and exactly one tab, checkDoubleBackEnd must allow the
            // close. If it does not, the press is consumed without closing anything.
            if (!FPreference.readBoolean(this, R.string.pref_is_double_back_end_b)
                    || mFrgMngr.getAllFrgOrderCreate().size() != 1 || checkDoubleBackEnd()) {

                if (!popTabStack()) {
                    setCurrentTabToCurrentFrg();
                    onChangeCurrentFrg();
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hideCustomBar(boolean isHideSearchBar) {
        boolean isOpen = false;

        // Click-block mode is closed first, and at most one bar is closed per call. The search bar
        // is considered only when isHideSearchBar is true. The result tells whether something was
        // closed.
        if (mActBar.mIsNowClickBlock) {
            setClickBlockMode(false);
            isOpen = true;
        } else if (isHideSearchBar && mActBar.mSrchBarState != PWebActionBarManager.SearchBarState.HIDE) {

            mActBar.hide();
            isOpen = true;
        }
        return isOpen;
    }

    private void menuActionForward() {
        PAdBlockWebView web = getCurrentFrgWeb();
        if (web != null && web.canGoForward()) web.goForward();
    }

    private void menuActionHomePage() {

        PAdBlockWebView current = getCurrentFrgWeb();
        if (current != null) {
            String url = FPreference.readString(this, R.string.pref_homepage_url_s);
            // A null homepage preference loads nothing.
            if (url != null) current.loadUrl(url);
        }
    }

    private void menuActionBookmarks() {
        mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARKS, REQ_CD_BOOKMARKS, new Intent());
    }

    private void menuActionRgstBookmark() {
        PAdBlockWebView web = getCurrentFrgWeb();

        PActBookmarkRgst.ReqData data = new PActBookmarkRgst.ReqData();

        data.mIsRgst = true;
        data.mIsDir = false;
        // Without a web view the title and URL are empty. The favicon comes from the action bar,
        // and request code 0 ignores the result.
        data.mTitle = (web == null) ? "" : web.getTitle();
        data.mUrl = (web == null) ? "" : web.getUrl();
        data.mParentDirId = PBookmarksDao.DIR_ID_NON;
        data.mFaviconData = PBookmarksDao.faviconToBytes(mActBar.mFavicon);

        Intent intnt = new Intent();
        intnt.putExtra("reqData", data);

        mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_RGST, 0, intnt);
    }

    private void menuActionTextSearch() {
        PAdBlockWebView current = getCurrentFrgWeb();
        if (current != null) {
            current.showFindDialog("", true);
        }
    }

    private void menuActionScreenShot() {

        PAdBlockWebView web = getCurrentFrgWeb();

        if (web != null) {
            // Turning the cache off discards any earlier capture, so getDrawingCache builds one of
            // the current view.
            web.setDrawingCacheEnabled(false);
            web.setDrawingCacheEnabled(true);
            mSSWebCapture = web.getDrawingCache();

            threadPrcStart(PRC_ID_SCREEN_SHOT, getString(R.string.ss_prc_msg));
        }
    }

    private void menuActionSettings() {
        PAdBlockWebView web = getCurrentFrgWeb();

        // Without a current web view, settings do not open.
        if (web != null) {
            PActSettings.ReqData reqData = new PActSettings.ReqData();
            reqData.mNowUrl = web.getUrl();

            Intent i = new Intent();
            i.putExtra("reqData", reqData);

            mActMngr.move(this, PActivityManager.ACT_ID_SETTINGS, REQ_CD_SETTINGS, i);
        }
    }

    private void menuActionAppEnd() {
        mActMngr.endApp(this, new Intent());
    }

    private void menuActionTabClose() {
        if (!FPreference.readBoolean(this, R.string.pref_is_double_back_end_b)
                || mFrgMngr.getAllFrgOrderCreate().size() != 1 || checkDoubleBackEnd()) {

            // A true popTabStack result ends the app. Otherwise the bars follow the new current
            // tab.
            if (popTabStack()) {
                mActMngr.endApp(this, new Intent());
            } else {
                setCurrentTabToCurrentFrg();
                onChangeCurrentFrg();
            }
        }
    }

    private void menuActionNewTab(FragmentTransaction tr) {

        String url;
        // The speed-dial page is used only when both speed-dial preferences are on, and the
        // homepage otherwise. The tab opens as current with a toast.
        if (FPreference.readBoolean(this, R.string.pref_is_use_speed_dial_b)
                && FPreference.readBoolean(this, R.string.pref_is_speed_dial_new_tab_b)) {
            url = PSpeedDial.SPEED_DIAL_PAGE_PATH;
        } else {
            url = FPreference.readString(this, R.string.pref_homepage_url_s);
        }

        createNewTab(tr, url, true, true, false, false, false);
    }

    private void menuActionTabBackOrNext(boolean isBack) {
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCreate();
        int numFrg = frgs.size();

        // Works in creation order and stops at the ends. With three tabs and current index 0, back
        // does nothing and next selects index 1.
        if (numFrg > 1) {
            int currentInd = frgs.indexOf(mFrgMngr.getCurrentFrg());

            if (isBack && 1 <= currentInd) {
                setCurrentTab(null, frgs.get(currentInd - 1));
                onChangeCurrentFrg();
            }
            if (!isBack && currentInd < numFrg - 1) {
                setCurrentTab(null, frgs.get(currentInd + 1));
                onChangeCurrentFrg();
            }
        }
    }

    private void menuActionChgBlockEnable() {
        boolean newValue = (FPreference.readBoolean(this, R.string.pref_is_block_enable_b)) ? false : true;
        FPreference.writeBoolean(this, R.string.pref_is_block_enable_b, newValue);
        setBlockIcon();
        String msg = getString((newValue) ? R.string.menu_act_chg_block_enable_to_on
                : R.string.menu_act_chg_block_enable_to_off);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void menuActionChgExpHost() {

        String url = getCurrentFrgWeb().getUrl();
        if (url != null) {

            // Toggles the exception status of the current URL's host, then refreshes the block
            // icon.
            Boolean isExpHost = PBlockListDao.isExceptionHost(mDb, url, false);
            if (isExpHost) {
                if (PBlockListDao.delExceptionHost(mDb, url)) {
                    Toast.makeText(this, getString(R.string.menu_act_chg_exp_host_del), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.menu_act_chg_exp_host_err), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (PBlockListDao.rgstExceptionHost(mDb, url)) {
                    Toast.makeText(this, getString(R.string.menu_act_chg_exp_host_rgst), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.menu_act_chg_exp_host_err), Toast.LENGTH_SHORT).show();
                }
            }

            setBlockIcon();
        }
    }

    private void menuActionChgAgent(int newAgentType) {

        int orgAgentType = FPreference.readInt(this, R.string.pref_agent_type_i);
        // An unchanged type does nothing. Otherwise every tab gets the new settings and the
        // current tab reloads.
        if (orgAgentType != newAgentType) {

            FPreference.writeInt(this, R.string.pref_agent_type_i, newAgentType);
            updateWebSettings(true);
            // The agent type indexes the same array the agent dialog lists.
            String msg = getResources().getStringArray(FPreference.readBoolean(this, R.string.pref_is_chg_agent_ex_b)
                    ? R.array.chg_agent_items_ex : R.array.chg_agent_items_normal)[newAgentType];
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void menuActionChgOverView() {
        boolean newValue = (FPreference.readBoolean(this, R.string.pref_is_overview_mode_b)) ? false : true;
        FPreference.writeBoolean(this, R.string.pref_is_overview_mode_b, newValue);
        // Applied to every tab without a reload.
        updateWebSettings(false);
        String msg = getString((newValue) ? R.string.menu_act_chg_over_view_to_on
                : R.string.menu_act_chg_over_view_to_off);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void menuActionChgWakeLock() {
        boolean newValue = (FPreference.readBoolean(this, R.string.pref_is_wake_lock_b)) ? false : true;
        FPreference.writeBoolean(this, R.string.pref_is_wake_lock_b, newValue);
        // setSettings re-applies the window flag from the new value.
        setSettings();
        String msg = getString((newValue) ? R.string.menu_act_chg_wake_lock_to_on
                : R.string.menu_act_chg_wake_lock_to_off);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void menuActionChgFullScreen() {
        boolean newValue = (FPreference.readBoolean(this, R.string.pref_is_fullscreen_b)) ? false : true;
        FPreference.writeBoolean(this, R.string.pref_is_fullscreen_b, newValue);
        setSettings();
        String msg = getString((newValue) ? R.string.menu_act_chg_full_screen_to_on
                : R.string.menu_act_chg_full_screen_to_off);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void menuActionChgMenuNewTab() {
        // Read in onAdBlockWebViewTagLongClick to decide between direct open and the menu.
        boolean newValue = (FPreference.readBoolean(this, R.string.pref_is_url_long_tap_new_tab_b)) ? false : true;
        FPreference.writeBoolean(this, R.string.pref_is_url_long_tap_new_tab_b, newValue);
        String msg = getString((newValue) ? R.string.menu_act_chg_menu_new_tab_to_on
                : R.string.menu_act_chg_menu_new_tab_to_off);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void menuActionPageDown() {
        PAdBlockWebView web = getCurrentFrgWeb();
        if (web != null) web.pageDown(false);
    }

    private void menuActionPageUp() {
        PAdBlockWebView web = getCurrentFrgWeb();
        if (web != null) web.pageUp(false);
    }

    private void menuActionSend() {
        PAdBlockWebView current = getCurrentFrgWeb();
        if (current != null && current.getUrl() != null) {

            // A null title is sent as an empty string. Nothing is sent without a URL.
            String title = (current.getTitle() == null) ? "" : current.getTitle();
            FUtil.launchSend(this, current.getUrl(), title);
        }
    }

    private void menuActionOpenOther() {
        PAdBlockWebView current = getCurrentFrgWeb();
        if (current != null && current.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(current.getUrl()));
            launchOtherApp(intent);
        }
    }

    private void menuActionDlgOptMenu() {
        showDlgOptionMenu();
    }

    private void createFirstTab() {

        // Launched with a URL to view
        Intent intnt = getIntent();
        // A launch with ACTION_VIEW opens that URL with no toast, app launch suppressed and blank
        // reuse allowed. It skips tab restore, update notes and info pages.
        if (intnt != null && intnt.getAction() != null && intnt.getAction().equals(Intent.ACTION_VIEW)) {

            String url = intnt.getDataString();
            boolean isInitUrlUnBlock = isInitLoadUnBlockUrl(url);
            createNewTab(null, url, false, true, true, true, isInitUrlUnBlock);

        } else {

            // Restore the tabs if the previous run did not end normally
            boolean isBefRunOk = PTabRestoreManager.isBefRunOk(this);
            // Tabs are restored only after an abnormal end. A normal end, or a restore that
            // brought back no tab, opens the homepage instead.
            if (!isBefRunOk) PTabRestoreManager.restore(this, mFrgMngr);

            FragmentTransaction ft = mFrgMngr.transaction();

            // A normal end gives the homepage tab. An abnormal end restores tabs and adds the
            // homepage only if no current tab came back.
            if (isBefRunOk || mFrgMngr.getCurrentFrg() == null) createNewTab(ft, FPreference.readString(this, R.string.pref_homepage_url_s), false, true, false, true, false);

            // Show the update notes once per version
            String nowVerName = FUtil.getVerName(this);
            // The notes URL is the help page URL plus "update/", the version name and ".html". The
            // version is recorded first, so the notes open once.
            if (!nowVerName.equals(FPreference.readString(this, R.string.pref_last_show_upd_note_ver_name_s))) {

                FPreference.writeString(this, R.string.pref_last_show_upd_note_ver_name_s, nowVerName);
                createNewTab(ft, getString(R.string.help_page_url) + "update/" + nowVerName + ".html", false, true, false, true, false);

            } else if (FPreference.readLong(this, R.string.pref_info_able_show_start_time_l) <= new FTime().getTime()) {

                // At most one unread info page opens per launch, and only once the allowed start
                // time has passed. It is marked read at once.
                PInfoDao.Info info = PInfoDao.readNoRead(mDb);
                if (info != null) {
                    createNewTab(ft, info.mUrl, false, true, false, true, false);
                    PInfoDao.updateToRead(mDb, info);
                    // The next info page is allowed INFO_SHOW_MIN_DIS_DAY days after the previous
                    // start time, not after now.
                    FPreference.writeLong(this, R.string.pref_info_able_show_start_time_l, new FTime(FPreference.readLong(this, R.string.pref_info_able_show_start_time_l))
                            .getAddTime(0, 0, PDef.INFO_SHOW_MIN_DIS_DAY, 0, 0, 0, 0));
                }
            }
            // All startup tabs are committed together.
            ft.commit();

            // The block hint toast appears once, on the first normal start.
            if (!FPreference.readBoolean(this, R.string.pref_is_show_block_hint_b)) {
                FPreference.writeBoolean(this, R.string.pref_is_show_block_hint_b, true);
                Toast.makeText(this, R.string.block_hint, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void createNewTab(FragmentTransaction tr, final String urlOrWord, boolean isShowCreateMsg, boolean isSetCurrent, boolean isInitLoadUnLaunchApp, boolean isBlankLoad, boolean isInitLoadUnBlock) {
        // Blank reuse happens only without a transaction, with isBlankLoad true, and when the
        // current tab's URL is null or PDef.URL_BLANK. The text then loads there with the one-shot
        // flags, and no toast appears.
        if (tr == null && isBlankLoad) {

            PFrgMainWeb current = (PFrgMainWeb) mFrgMngr.getCurrentFrg();
            if (current != null && current.mWeb != null) {

                String url = current.mWeb.getUrl();
                if (url == null || url.compareTo(PDef.URL_BLANK) == 0) {
                    if (isInitLoadUnLaunchApp) current.mWeb.setNextUrlUnLaunchApp();
                    if (isInitLoadUnBlock) current.mWeb.setNextUrlUnBlock();
                    current.mWeb.searchOrLoadUrl(urlOrWord);
                    return;
                }
            }
        }

        PFrgMainWeb frg = new PFrgMainWeb();
        frg.setInitPrm(urlOrWord);

        // The one-shot flags are stored on the fragment and apply to its first load.
        if (isInitLoadUnLaunchApp) frg.setInitNextUrlUnLaunchApp();
        if (isInitLoadUnBlock) frg.setInitNextUrlUnBlock();

        if (tr == null) {
            addTab(null, frg, isSetCurrent);
        } else {
            // With a transaction and isSetCurrent false, the previous current tab is selected
            // again after the add. Without a transaction that step is skipped.
            if (isSetCurrent) {
                addTab(tr, frg, isSetCurrent);
            } else {
                Fragment current = mFrgMngr.getCurrentFrg();
                addTab(tr, frg, isSetCurrent);
                setCurrentTab(tr, current);
            }
        }

        // The toast wording depends on whether the tab opened in front or in the background.
        if (isShowCreateMsg) {
            if (isSetCurrent) {
                Toast.makeText(this, getString(R.string.tab_create_msg), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.tab_create_back_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void addTab(FragmentTransaction tr, Fragment frg, boolean isSetCurrent) {
        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b) && mTab != null) {

            // The trailing placeholder becomes the new tab's "..." label and a fresh placeholder
            // is appended. With [A, +], numTab 2 relabels index 1 and gives [A, ..., +]. Index
            // numTab - 1 is the new fragment's creation index.
            int numTab = mTab.getNumTab();
            mTab.setTabText(numTab - 1, "...");

            if (isSetCurrent) {
                mTab.setCurrentIndex(numTab - 1);
            }
            mTab.add(getString(R.string.tab_text_new_tab), false);
        }
        if (tr == null) {
            mFrgMngr.add(frg);
        } else {
            mFrgMngr.add(tr, frg);
        }
    }

    private boolean removeTab(FragmentTransaction tr, Fragment frg) {

        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {

            // The tab index is taken before the fragment is removed.
            int frgInd = getFrgIndByFrg(frg);
            if (mTab != null) {
                mTab.remove(frgInd);
            }
        }
        // Without a transaction the manager's result is returned. With one, removal is queued and
        // the result is false.
        if (tr == null) {

            return mFrgMngr.remove(frg);

        } else {
            mFrgMngr.remove(tr, frg);
            return false;
        }
    }

    private void setCurrentTab(FragmentTransaction tr, Fragment frg) {
        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {

            // The tab-bar index is the fragment's creation index.
            int frgInd = getFrgIndByFrg(frg);
            if (mTab != null) {
                mTab.setCurrentIndex(frgInd);
            }
        }
        if (tr == null) {
            mFrgMngr.setCurrentFrg(frg);
        } else {
            mFrgMngr.setCurrentFrg(tr, frg);
        }
    }

    private void setCurrentIfCurrentDeleted(FragmentTransaction tr) {

        // The manager returns the resulting current fragment, and the tab bar selects its creation
        // index.
        Fragment current = mFrgMngr.setCurrentIfCurrentDeleted(tr);

        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {

            int frgInd = getFrgIndByFrg(current);
            if (mTab != null) {
                mTab.setCurrentIndex(frgInd);
            }
        }
    }

    private boolean popTabStack() {

        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {

            // The current tab's bar entry is removed before the manager pops it. Callers treat a
            // true result as nothing left, ending the app or falling through.
            Fragment current = mFrgMngr.getCurrentFrg();
            if (current != null) {
                int tabInd = getFrgIndByFrg(current);
                if (tabInd != -1 && mTab != null) {
                    mTab.remove(tabInd);
                }
            }
        }
        return mFrgMngr.popStack();
    }

    private void setTabText(Fragment frg, String title) {
        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {

            // -1 when the fragment is not in creation order. A null title shows as "...".
            int tabInd = getFrgIndByFrg(frg);

            final int lineMaxLen = PDef.TAB_TXT_LINE_MAX_LEN;

            if (title == null) {
                title = "...";
            }
            int len = title.length();

            // Split long titles into two lines of at most lineMaxLen characters
            if (lineMaxLen < len) {
                // A 10-character title becomes 7 + "\n" + 3 characters. A 20-character title is
                // cut to its first 14, as 7 + "\n" + 7.
                if (lineMaxLen * 2 < len) len = lineMaxLen * 2;

                title = title.substring(0, lineMaxLen) + "\n" + title.substring(lineMaxLen, len);
            }

            if (mTab != null) {
                mTab.setTabText(tabInd, title);
            }
        }
    }

    private int getFrgIndByFrg(Fragment frg) {
        // Identity comparison over creation order, returning -1 when absent.
        Vector<Fragment> frgs = mFrgMngr.getAllFrgOrderCreate();
        for (int i = 0; i < frgs.size(); i++) {
            if (frg == frgs.get(i)) {
                return i;
            }
        }
        return -1;
    }

    private void setCurrentTabToCurrentFrg() {
        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {

            // Only with tabs on and a current fragment found in creation order.
            Fragment current = mFrgMngr.getCurrentFrg();
            if (current != null) {
                int ind = getFrgIndByFrg(current);
                if (ind != -1 && mTab != null) {
                    mTab.setCurrentIndex(ind);
                }
            }
        }
    }

    // FTabActionBarManager.Listener
    @Override
    public void onTabActBarSelected(int index) {

        // The last index is the placeholder, so tapping it opens a new tab. Other indices select
        // that fragment in creation order.
        if (index == mTab.getNumTab() - 1) {
            menuActionNewTab(null);
        } else {
            mFrgMngr.setCurrentFrg(mFrgMngr.getAllFrgOrderCreate().get(index));
            onChangeCurrentFrg();
        }
    }

    // FFragmentManager.Listener
    @Override
    public void onFrgMngrBefNumOverDel(Fragment delFrg) {

        if (FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) {

            // The fragment the manager hands over loses its tab-bar entry, keeping bar indices
            // equal to creation order. The toast appears in both modes.
            int frgInd = getFrgIndByFrg(delFrg);

            if (mTab == null) return;

            mTab.remove(frgInd);
        }
        Toast.makeText(this, getString(R.string.tab_over_delete_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Snapshot of the current tab for both menu paths. All flags stay false when there is no
     * current tab or web view.
     */
    class MenuActionState {

        public boolean mIsCurrentFrgOk = false;
        public boolean mIsWebOk = false;
        public boolean mIsSS = false;
        public boolean mIsAbleBack = false;
        public boolean mIsAbleForward = false;
        public int mReloadTitleResId;

        public MenuActionState(FFragmentManager frgMngr) {

            PFrgMainWeb currentFrg = (PFrgMainWeb) mFrgMngr.getCurrentFrg();

            if (currentFrg != null && currentFrg.mWeb != null) {

                mIsCurrentFrgOk = true;
                mIsAbleForward = currentFrg.mWeb.canGoForward();
                // True for an archive tab with no back or forward history, meaning the screenshot
                // is still showing.
                mIsSS = currentFrg.mArchiveSSId != null && !currentFrg.mWeb.canGoBack() && !mIsAbleForward;
                mReloadTitleResId = (!mIsSS) ? R.string.opt_menu_main_reload : R.string.opt_menu_ss_view_load_url;

                // Page actions count as available only when the current web view has a URL.
                mIsWebOk = (getCurrentFrgWeb().getUrl() == null) ? false : true;
                mIsAbleBack = currentFrg.mWeb.canGoBack();
            }
        }
    }
}
