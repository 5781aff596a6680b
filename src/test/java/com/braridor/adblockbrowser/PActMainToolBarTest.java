/*
 * Tests PActMain's platform option menu and its bottom toolbar by firing each item and checking a
 * short text summary of what changed on the screen. The effect helper snapshots the tab count,
 * reloads, toasts, URL and preferences, runs one action, lets the host settle, and then reports
 * only the differences in a fixed order. The item helper puts any toolbar item into slot 1 and
 * taps it. Each test keeps one activity and fires the actions one after another, so later
 * expectations depend on the state the earlier actions left. Items that finish the activity or
 * close a tab therefore come last.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** O1 the option menu, TB1 every toolbar item, TB2 reassigning a slot, TB3 the introduction unlock. */
@RunWith(HostRunner.class)
public class PActMainToolBarTest {
	/**
	 * A user action that may throw, so lambdas can call test helpers that declare checked
	 * exceptions.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** What one user action did on the main screen, in short. */
	private static String effect(PActMain act, Action action) throws Exception {
		// The web view is captured before the action, so a later "switch" means a different tab is
		// now on screen.
		PAdBlockWebView web = Page.cur(act);
		// Reload and toast counters are cumulative, so only increases past these baselines count
		// as effects of this action.
		int tabs = Host.tabs(act).size(), reloads = shadowOf(web).getReloadInvocations(), toasts = ShadowToast.shownToastCount();
		String url = web.getUrl();
		// The snapshot is copied into a HashMap, so the values compared afterwards are the ones
		// from before the action.
		Map<String, ?> prefs = new HashMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(act).getAll());
		// Laid out before every action, because some actions need views with a real size and
		// drawing cache.
		Page.layout(act);
		action.run();
		Host.settle(act);
		StringBuilder s = new StringBuilder();
		if (ShadowToast.shownToastCount() > toasts) s.append(" toast:").append(ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity takes the intent off the shadow's queue, so each call reports
		// only activities started by its own action. A component intent is reported by its short
		// class name, for example ".PActBookmarks". An implicit intent is reported by its action.
		Intent next = shadowOf(act).getNextStartedActivity();
		if (next != null) s.append(" start:").append(next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName());
		// Any open dialog is dismissed and the looper idled, so the next action starts with no
		// dialog on top.
		if (Host.dialog() != null) {
			s.append(" dialog");
			Host.dialog().dismiss();
			Host.idle();
		}
		// A change in tab count outranks a switch, and reload and URL are checked only when the
		// same view is still current. Closing a tab therefore reports "tabs:2", not "switch".
		if (Host.tabs(act).size() != tabs) s.append(" tabs:").append(Host.tabs(act).size());
		else if (Page.cur(act) != web) s.append(" switch");
		else {
			if (shadowOf(web).getReloadInvocations() > reloads) s.append(" reload");
			if (!Objects.equals(web.getUrl(), url)) s.append(" url:").append(web.getUrl());
		}
		// Each key whose value differs is appended. A key that did not exist before also counts,
		// because equals(null) is false. A removed key is never reported. Keys containing
		// "tab_current" are skipped so that tab bookkeeping does not show up as a setting change.
		for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(act).getAll().entrySet()) {
			if (!e.getKey().contains("tab_current") && !e.getValue().equals(prefs.get(e.getKey()))) s.append(" ").append(e.getKey());
		}
		if (act.findViewById(R.id.mainClickBlockBar).getVisibility() == View.VISIBLE) s.append(" clickBlock");
		if (act.isFinishing()) s.append(" end");
		// An empty string means the action had no visible effect.
		return s.toString().trim();
	}

	/**
	 * Slot 1 stands in for every item. Its preference is rewritten and the button tapped, so these
	 * results hold only while the toolbar reads the slot's item at tap time.
	 */
	private static String item(PActMain act, int id) throws Exception {
		FPreference.writeInt(act, Page.SLOT_KEYS[1], id);
		return effect(act, () -> act.findViewById(Page.SLOTS[1]).performClick());
	}

	/**
	 * The text of each row in a list dialog, so a test can pick a row by its label instead of a
	 * fixed index.
	 */
	private static List<String> rows(AlertDialog dlg) {
		List<String> rows = new ArrayList<String>();
		ListAdapter list = dlg.getListView().getAdapter();
		for (int i = 0; i < list.getCount(); i++) rows.add(list.getItem(i).toString());
		return rows;
	}

	/**
	 * With only one page loaded there is no forward history, so item 3 is disabled. Its empty
	 * effect in the loop below matches that.
	 */
	@Test
	public void platformMenuRunsEachItem() throws Exception {
		PActMain act = Host.startMain();
		Page.load(act, "http://a.example.com/");
		Host.click(act, R.id.webActBarImgBtnMenu);
		Menu menu = shadowOf(act).getOptionsMenu();
		assertEquals(13, menu.size());
		assertTrue(menu.findItem(2).isEnabled());
		assertFalse("no forward history", menu.findItem(3).isEnabled());

		// Item 12 comes last because it finishes the activity ("end"), and nothing could run after
		// that. The ids and expected effects pair up by position.
		int[] ids = {2, 3, 4, 5, 6, 7, 10, 11, 13, 14, 8, 9, 12};
		String[] expected = {"reload", "", "url:http://m.yahoo.co.jp/", "start:.PActBookmarks", "start:.PActBookmarkRgst", "",
				"start:.PActSettings", "start:android.intent.action.SEND", "start:android.intent.action.VIEW", "dialog", "dialog",
				"toast:" + act.getString(R.string.ss_rgst_ok), "end"};
		for (int i = 0; i < ids.length; i++) {
			final int id = ids[i];
			assertEquals("menu item " + id, expected[i], effect(act, () -> shadowOf(act).clickMenuItem(id)));
		}
	}

	@Test
	public void everyToolBarItemRunsItsAction() throws Exception {
		// Loading two pages gives back and forward history. That is why item 3 reports
		// a.example.com and item 4 then returns to b.example.com.
		PActMain act = Page.startTabs();
		Page.load(act, "http://a.example.com/");
		Page.load(act, "http://b.example.com/");
		// Item 0 writes pref_is_show_tbar_msg_b, so its toast with that key appears only the first
		// time. Items 10 and 25 each open a tab (2, then 3), 9 closes one back to 2, and 13 ends
		// the activity, which is why 9 and 13 run last.
		int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 9, 13};
		String[] expected = {"toast:" + act.getString(R.string.tool_bar_advaice) + " pref_is_show_tbar_msg_b", "dialog", "reload",
				"url:http://a.example.com/", "url:http://b.example.com/", "url:http://m.yahoo.co.jp/",
				"start:.PActBookmarks", "start:.PActBookmarkRgst", "start:.PActWebTabList",
				"toast:" + act.getString(R.string.tab_create_msg) + " tabs:2", "switch", "switch", "",
				"toast:PC (Safari) reload pref_agent_type_i", "toast:" + act.getString(R.string.ss_rgst_ok), "start:.PActSettings",
				"toast:" + act.getString(R.string.menu_act_chg_block_enable_to_off) + " pref_is_block_enable_b",
				"toast:" + act.getString(R.string.menu_act_chg_exp_host_rgst), "clickBlock",
				"toast:" + act.getString(R.string.menu_act_chg_over_view_to_on) + " pref_is_overview_mode_b",
				"toast:" + act.getString(R.string.menu_act_chg_wake_lock_to_on) + " pref_is_wake_lock_b",
				"toast:" + act.getString(R.string.menu_act_chg_full_screen_to_on) + " pref_is_fullscreen_b", "", "",
				"toast:" + act.getString(R.string.tab_create_msg) + " tabs:3", "start:android.intent.action.SEND", "dialog",
				"toast:" + act.getString(R.string.menu_act_chg_menu_new_tab_to_on) + " pref_is_url_long_tap_new_tab_b",
				"tabs:2", "end"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals("tool bar item " + ids[i], expected[i], item(act, ids[i]));
		}
	}

	@Test
	public void withoutAPageThePageActionsAreRefusedAndLeftOffTheDialogMenu() throws Exception {
		PActMain act = Page.startTabs();
		PAdBlockWebView web = Page.cur(act);
		// a page's script opens a window: the new tab has no URL yet
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		// A transport message on the main looper passed to onCreateWindow opens a new tab the way
		// a page script does. The tab's URL stays null because nothing has loaded into it.
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
		msg.obj = web.new WebViewTransport();
		shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg);
		Host.idle();
		assertNull(Page.cur(act).getUrl());

		// Each of these page actions has no effect at all while the current tab has no URL: no
		// toast, dialog, reload or preference change.
		for (int id : new int[]{2, 4, 7, 14, 16, 17, 27}) {
			assertEquals("tool bar item " + id, "", item(act, id));
		}
		Host.click(act, R.id.webActBarImgBtnMenu);
		AlertDialog dlg = Host.dialog();
		List<String> rows = rows(dlg);
		// Without a page, the menu button opens a four-row list dialog, and the bookmarks row in
		// it still works.
		assertEquals(4, rows.size());
		Host.pick(rows.indexOf(act.getString(R.string.opt_menu_bookmarks)));
		assertEquals(PActBookmarks.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSlotIsReassignedByLongPressAndTheIntroductionUnlocksIt() throws Exception {
		PActMain act = Page.startTabs();
		PAdBlockWebView web = Page.cur(act);
		ImageButton slot1 = (ImageButton) act.findViewById(Page.SLOTS[1]);

		// TB2
		Object icon = ((BitmapDrawable) slot1.getDrawable()).getBitmap();
		slot1.performLongClick();
		Host.idle();
		AlertDialog dlg = Host.dialog();
		List<String> rows = rows(dlg);
		String[] names = act.getResources().getStringArray(R.array.tool_bar_item_names);
		// The chooser lists every toolbar item except names[1] and names[28], so the list is two
		// shorter than the names array.
		assertEquals(names.length - 2, rows.size());
		assertFalse(rows.contains(names[1]) || rows.contains(names[28]));
		Host.pick(rows.indexOf(names[10]));
		// Picking a row stores the item's index in the names array (10 here) as slot 1's setting,
		// not the row's position in the filtered list.
		assertEquals(10, (int) FPreference.readInt(act, R.string.pref_tool_bar_item_id_1_i));
		assertNotEquals(icon, ((BitmapDrawable) slot1.getDrawable()).getBitmap());
		// A long press on slot 5 shows a toast and opens no chooser, so that slot cannot be
		// reassigned this way.
		act.findViewById(Page.SLOTS[5]).performLongClick();
		Host.idle();
		Host.toast(act, R.string.tool_bar_opt_menu_unable_change);
		assertNull(Host.dialog());

		// TB3: the deluxe choice moved the introduction to slot 0
		assertEquals(1, (int) FPreference.readInt(act, R.string.pref_tool_bar_item_id_0_i));
		Host.click(act, Page.SLOTS[0]);
		dlg = Host.dialog();
		// The key shown in the introduction dialog contains the stored registration time and ends
		// with the introduction URL. The same time string is what the check below looks for in the
		// page.
		String key = FPreference.readLong(act, R.string.pref_rgst_time_l).toString();
		String keyText = ((EditText) dlg.findViewById(R.id.introDlgEditKey)).getText().toString();
		assertTrue(keyText.contains(key) && keyText.endsWith(PDef.APP_INTRO_URL));
		((EditText) dlg.findViewById(R.id.introDlgEditWord)).setText("A good browser");
		// Copy puts the user's word, a newline and the key text together on the clipboard.
		dlg.findViewById(R.id.introDlgBtnCopy).performClick();
		ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("A good browser\n" + keyText, clip.getPrimaryClip().getItemAt(0).getText().toString());
		Host.toast(act, R.string.intro_word_copy_ok);

		// Check asks the page for its HTML through a javascript: URL. The helper recorded that as
		// the last script, and the reply is then fed back through getHtml.
		dlg.findViewById(R.id.introDlgBtnCheck).performClick();
		assertTrue(Page.device(web).getLastScript().startsWith("javascript:window.jsi.getHtml(0,"));
		// A page that lacks the word followed by the key is refused: the check-failed toast shows
		// and the release flag stays false.
		Host.js(web, "getHtml", 0, "<html><body>no post yet</body></html>");
		Host.toast(act, R.string.intro_check_ng);
		assertFalse(FPreference.readBoolean(act, R.string.pref_tool_bar_is_release_b));
		// Once the page holds the word and key, the dialog closes, slot 0 changes from 1 to 0, and
		// the toolbar release flag becomes true.
		Host.js(web, "getHtml", 0, "<html><body>A good browser " + key + "</body></html>");
		Host.toast(act, R.string.intro_check_ok);
		assertNull(Host.dialog());
		assertEquals(0, (int) FPreference.readInt(act, R.string.pref_tool_bar_item_id_0_i));
		assertTrue(FPreference.readBoolean(act, R.string.pref_tool_bar_is_release_b));
	}
}
