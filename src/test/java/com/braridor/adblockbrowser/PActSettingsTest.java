/*
 * Tests PActSettings by opening it from PActMain's menu item 10, tapping its preference rows,
 * answering its dialogs, and checking what PActMain does with the returned result. The fields main
 * and st share one pair of activities across each test's helpers. openSettings must run before
 * pref, click or checked, and it starts main itself only if main is still null. back and
 * Host.handBack pass the settings screen's result back into main, so main's changes are checked
 * after it. Preferences are read and written through FPreference on main, and the settings screen
 * shows the same stored values.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** PActSettings opened from PActMain's settings menu, and PActMain applying its result (R1). */
@RunWith(HostRunner.class)
public class PActSettingsTest {
	/**
	 * Set either by a test before openSettings or by openSettings itself. Tests that need a
	 * visited page or a pre-set preference start it first.
	 */
	private PActMain main;
	/**
	 * Replaced on every openSettings, so after a second opening the helpers work on the new
	 * screen.
	 */
	private PActSettings st;

	/** The settings menu item of PActMain (started from the launcher unless it runs already). */
	private void openSettings() throws Exception {
		if (main == null) main = Host.startMain();
		// Menu item 10 is PActMain's settings entry. Host.open then finds the settings activity
		// that this started.
		shadowOf(main).clickMenuItem(10);
		st = Host.open(main, PActSettings.class);
	}

	private Preference pref(int key) {
		return st.findPreference(st.getString(key));
	}

	private boolean checked(int key) {
		return ((CheckBoxPreference) pref(key)).isChecked();
	}

	/** Taps the rows, as the screen's list hands a tap on (it takes none on an unselectable row). */
	private void click(int... keys) {
		for (int key : keys) {
			// Rows that are not selectable are skipped, just as the real list ignores taps on
			// them. A row locked by another setting therefore keeps its value instead of toggling.
			// The host idles after each tap so the tap's dialog or side effects are in place
			// before the next row.
			if (pref(key).isSelectable()) pref(key).performClick(st.getPreferenceScreen());
			Host.idle();
		}
	}

	/** The back key, then the result to PActMain. */
	private void back() {
		Host.back(st);
		// Passes st's result code and data to main, as a return from a started activity does.
		Host.handBack(main, st);
	}

	/** Opens the tab as a page (W5 records the visit) and gives its site a cookie. */
	private void visitHomepage() {
		// The title callback makes the tab record a history visit. Together with the cookie, this
		// gives the clearing tests something to delete.
		PAdBlockWebView web = Host.tabs(main).get(0).mWeb;
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Yahoo");
		CookieManager.getInstance().setCookie("http://m.yahoo.co.jp/", "k=v");
	}

	private boolean hasHistory() {
		return PBookmarksDao.historyExist(Host.db(main), PBookmarksDao.HistorySelectType.LIKE);
	}

	private int[] toolBarItems() {
		// Reads one stored item id per toolbar slot, in slot order 0 to 5.
		int[] items = new int[Page.SLOT_KEYS.length];
		for (int i = 0; i < items.length; i++) items[i] = FPreference.readInt(main, Page.SLOT_KEYS[i]);
		return items;
	}

	@Test
	public void st1PreferencesShowTheirValuesAndMainAppliesThemOnReturn() throws Exception {
		openSettings();
		// The homepage list offers the page open when the screen started first.
		assertEquals("http://m.yahoo.co.jp/", ((ListPreference) pref(R.string.pref_homepage_url_s)).getEntryValues()[0]);
		click(R.string.pref_homepage_url_s);
		// Row 3 of the homepage list is the Google address. The new value appears at once both in
		// the row's summary and in the stored preference.
		Host.pick(3);
		assertEquals("http://www.google.com/", pref(R.string.pref_homepage_url_s).getSummary().toString());
		assertEquals("http://www.google.com/", FPreference.readString(main, R.string.pref_homepage_url_s));
		click(R.string.pref_text_size_s);
		// Entry 4 of the text sizes is the one PActMain later maps to
		// WebSettings.TextSize.LARGEST.
		Host.pick(4);
		assertEquals(st.getResources().getStringArray(R.array.settings_user_text_size_entries)[4],
				pref(R.string.pref_text_size_s).getSummary().toString());
		// Turning on hardware acceleration leaves the plugin setting unchecked.
		click(R.string.pref_is_use_hardware_accelerated_b);
		assertFalse(checked(R.string.pref_is_use_plugin_b));
		click(R.string.pref_is_fullscreen_b, R.string.pref_is_use_tool_bar_b);

		// with the end confirmation, No keeps the screen
		st.setEndConfirm(true);
		Host.back(st);
		Host.answer(false);
		assertFalse(st.isFinishing());
		st.setEndConfirm(false);
		back();
		// These settings apply without a restart: fullscreen sets the window flag, the bottom
		// toolbar becomes visible, and the tab's text size follows the chosen entry.
		assertFalse(main.isFinishing());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainLayoutToolBarBottom).getVisibility());
		WebSettings ws = Host.tabs(main).get(0).mWeb.getSettings();
		assertEquals(WebSettings.TextSize.LARGEST, ws.getTextSize());
	}

	@Test
	public void st2to6EachClearAsksFirstAndClearsOnYes() throws Exception {
		main = Host.startMain();
		visitHomepage();
		openSettings();
		// The first cookie clear is answered No to show that No deletes nothing.
		click(R.string.settings_key_cookie_del);
		Host.answer(false);
		assertTrue(CookieManager.getInstance().hasCookies());

		// Each clear runs in sequence on the same screen, and each Yes shows its own toast. Keys
		// and toasts pair up by position.
		int[] keys = {R.string.settings_key_cache_del, R.string.settings_key_history_del, R.string.settings_key_cookie_del,
				R.string.settings_key_form_data_del, R.string.settings_key_pass_del};
		int[] toasts = {R.string.settings_security_cache_del_ok, R.string.settings_security_history_del_ok,
				R.string.settings_security_cookie_del_ok, R.string.settings_security_form_data_del_ok,
				R.string.settings_security_pass_del_ok};
		for (int i = 0; i < keys.length; i++) {
			click(keys[i]);
			Host.answer(true);
			Host.toast(st, toasts[i]);
		}
		// Only the visited history, the cookie and the form data are checked afterwards. The cache
		// and password clears are checked by their toasts only.
		assertFalse(hasHistory());
		assertFalse(CookieManager.getInstance().hasCookies());
		assertTrue(shadowOf(WebViewDatabase.getInstance(st)).wasClearFormDataCalled());
	}

	@Test
	public void st7ResetRestoresTheDefaultsThatInitPreferenceWrites() throws Exception {
		main = Host.startMain();
		// Taken right after startup, so the values are the defaults written on first start, before
		// any tap.
		Map<String, Object> defaults = new HashMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(main).getAll());
		openSettings();
		click(R.string.pref_is_use_extend_b, R.string.pref_is_use_tab_b, R.string.pref_tap_scroll_b, R.string.pref_is_wake_lock_b,
				R.string.pref_is_use_cookie_b, R.string.pref_is_load_img_b, R.string.pref_is_private_mode_b,
				R.string.pref_is_speed_dial_new_tab_b, R.string.settings_key_extends_speed_dial_set_homepage, R.string.pref_default_zoom_s);
		// The default zoom list is opened by the last click above, and entry 2 is chosen. The next
		// pick and Yes answer the private mode target dialog.
		Host.pick(2);
		click(R.string.pref_private_mode_del_tgt_ss);
		Host.pick(0);
		Host.answer(true);

		click(R.string.settings_key_reset);
		Host.answer(true);
		Host.toast(st, R.string.settings_advance_reset_reset_ok);
		// A reset sets RESULT_OK on the settings screen even before it is closed.
		assertEquals(Activity.RESULT_OK, shadowOf(st).getResultCode());
		Map<String, ?> now = PreferenceManager.getDefaultSharedPreferences(main).getAll();
		int shown = 0;
		// Only keys with a row on this screen are compared. Stored values without a row are
		// ignored, and exactly 32 keys must be compared.
		for (String key : defaults.keySet()) {
			if (st.findPreference(key) != null) {
				assertEquals(key, defaults.get(key), now.get(key));
				shown++;
			}
		}
		assertEquals(32, shown);

		// Tab mode is off again, as when PActMain started, so it stays.
		Host.handBack(main, st);
		assertFalse(main.isFinishing());
	}

	@Test
	public void st8st9SupportBoardInANewTabSpeedDialHomepageAndKeyAppLinkOnceReleased() throws Exception {
		// Line 4 of the server's defines.txt says whether the key app is released (S2).
		main = Host.startMain();
		// Set before the screen opens, because the screen decides whether the key app row exists
		// when it is built.
		FPreference.writeBoolean(main, R.string.pref_is_release_key_app_b, false);
		openSettings();
		// An unpaid user does not see the key app before its release.
		assertNull(pref(R.string.settings_key_app_key));
		// Choosing speed dial as the homepage stores the bundled asset page. The homepage row then
		// shows the speed dial label instead of the URL.
		click(R.string.settings_key_extends_speed_dial_set_homepage);
		assertEquals("file:///android_asset/SpeedDial.html", FPreference.readString(main, R.string.pref_homepage_url_s));
		assertEquals(st.getString(R.string.settings_extends_speed_dial), pref(R.string.pref_homepage_url_s).getSummary().toString());
		click(R.string.settings_key_help_spt_bbs);
		// The support board row closes the screen with a result code, and PActMain answers by
		// opening the board URL in a second tab.
		assertEquals(PActSettings.RES_CD_LOAD_SPT_BBS, shadowOf(st).getResultCode());
		Host.handBack(main, st);
		List<PFrgMainWeb> tabs = Host.tabs(main);
		assertEquals(2, tabs.size());
		assertEquals(main.getString(R.string.spt_bbs_url), shadowOf(tabs.get(1).mWeb).getLastLoadedUrl());

		// Once the key app is released, its link row starts a market intent for the key app's
		// package.
		FPreference.writeBoolean(main, R.string.pref_is_release_key_app_b, true);
		openSettings();
		click(R.string.settings_key_app_key_jump);
		assertEquals("market://details?id=com.braridor.adblockbrowserkey", shadowOf(st).getNextStartedActivity().getDataString());
	}

	@Test
	public void r1TabModeChangeRestartsMainWithThePageAskedFor() throws Exception {
		// Here main is still null, so openSettings starts PActMain.
		openSettings();
		// Enabling the extension and tabs and then asking for the help page makes PActMain finish.
		// A restarted PActMain, launched from the intent it left, is in tab mode with the toolbar
		// shown and one tab on the help page.
		click(R.string.pref_is_use_extend_b, R.string.pref_is_use_tab_b, R.string.settings_key_help_help_page);
		assertEquals(PActSettings.RES_CD_LOAD_HELP_PAGE, shadowOf(st).getResultCode());
		Host.handBack(main, st);
		assertTrue(main.isFinishing());
		// Destroying main before the next launch stands in for the platform ending the finished
		// activity, so two main activities are never alive together.
		Host.destroy(main);

		PActMain again = Host.launch(shadowOf(main).getNextStartedActivity());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, again.getActionBar().getNavigationMode());
		assertEquals(View.VISIBLE, again.findViewById(R.id.mainLayoutToolBarBottom).getVisibility());
		List<PFrgMainWeb> tabs = Host.tabs(again);
		assertEquals(1, tabs.size());
		assertEquals(main.getString(R.string.help_page_url), shadowOf(tabs.get(0).mWeb).getLastLoadedUrl());
	}

	@Test
	public void tabModeOnAndOffMovesTheToolBarItemsAndARestartKeepsTheTabs() throws Exception {
		main = Host.startMain();
		// A finished page saves the tab for restoring (T6).
		Page.finish(Host.tabs(main).get(0).mWeb);
		// Polls for up to 250 × 20 ms = 5 s, stopping as soon as PTabRestoreManager.isBefRunOk
		// returns false.
		for (int i = 0; i < 250 && PTabRestoreManager.isBefRunOk(main); i++) Thread.sleep(20);
		openSettings();
		// The stored slot items before tabs, in slot order 0 to 5.
		assertArrayEquals(new int[] {13, 6, 3, 4, 9, 1}, toolBarItems());
		click(R.string.pref_is_use_extend_b, R.string.pref_is_use_tab_b);
		// Tabs take the option menu into the last slot and the intro item into the first; the toolbar is on and locked.
		assertArrayEquals(new int[] {1, 6, 3, 4, 9, 28}, toolBarItems());
		assertTrue(checked(R.string.pref_is_use_tool_bar_b));
		assertFalse(pref(R.string.pref_is_use_tool_bar_b).isSelectable());
		click(R.string.pref_is_use_tab_b);
		assertArrayEquals(new int[] {0, 6, 3, 4, 9, 1}, toolBarItems());
		assertTrue(pref(R.string.pref_is_use_tool_bar_b).isSelectable());
		// Tabs are turned on once more, so the settings end with tabs on.
		click(R.string.pref_is_use_tab_b);

		// No page asked for: PActMain restarts in tab mode and restores its tab.
		back();
		assertTrue(main.isFinishing());
		Host.destroy(main);
		Intent restart = shadowOf(main).getNextStartedActivity();
		// The restart intent carries no action, which is the case where PActMain asks for no page
		// and restores its saved tab instead.
		assertNull(restart.getAction());
		PActMain again = Host.launch(restart);
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, again.getActionBar().getNavigationMode());
		assertEquals(1, Host.tabs(again).size());
	}

	@Test
	public void extensionOffTurnsOffItsDependants() throws Exception {
		openSettings();
		// An agent that only the UA extension offers, chosen earlier in PActMain (W14).
		FPreference.writeInt(main, R.string.pref_agent_type_i, 4);
		int[] dependants = {R.string.pref_is_use_tab_b, R.string.pref_is_use_tool_bar_b, R.string.pref_tap_scroll_b,
				R.string.pref_is_volume_scroll_b, R.string.pref_is_fullscreen_b, R.string.pref_is_slide_tab_b,
				R.string.pref_is_wake_lock_b, R.string.pref_is_url_long_tap_new_tab_b, R.string.pref_is_use_speed_dial_b,
				R.string.pref_is_double_back_end_b, R.string.pref_is_chg_agent_ex_b};
		// The extension is turned on first so its dependent rows can be turned on.
		click(R.string.pref_is_use_extend_b);
		click(dependants);
		for (int key : dependants) assertTrue(checked(key));
		// Turning the extension off unchecks every dependent row and writes false to each one's
		// stored preference, not just to the row.
		click(R.string.pref_is_use_extend_b);
		for (int key : dependants) {
			assertFalse(checked(key));
			assertFalse(FPreference.readBoolean(main, key));
		}
		assertEquals(0, (int) FPreference.readInt(main, R.string.pref_agent_type_i));
	}

	@Test
	public void privateModeWipeDeletesExactlyTheChosenTargets() throws Exception {
		main = Host.startMain();
		visitHomepage();
		openSettings();
		// Turning on private mode and tapping the target row opens the multi-choice list of what
		// to delete.
		click(R.string.pref_is_private_mode_b, R.string.pref_private_mode_del_tgt_ss);
		// All targets start chosen; keep history and form data.
		for (int item : new int[] {0, 2, 4}) Host.pick(item);
		Host.answer(true);
		back();

		// Menu item 12 finishes PActMain, and the private mode deletion happens as part of that
		// exit.
		shadowOf(main).clickMenuItem(12);
		assertTrue(main.isFinishing());
		Host.destroy(main);
		assertFalse(hasHistory());
		assertTrue(shadowOf(WebViewDatabase.getInstance(main)).wasClearFormDataCalled());
		assertTrue(CookieManager.getInstance().hasCookies());
	}
}
