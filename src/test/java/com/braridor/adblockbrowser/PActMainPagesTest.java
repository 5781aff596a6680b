/*
 * Drives the main screen through saving a page as an archive, reopening it from the bookmarks
 * grid, and the speed-dial page with its buttons and thumbnails. Each test starts a main screen
 * through the Host and Page helpers, acts by menu clicks or JavaScript calls from the page, then
 * checks toasts, database rows, data-directory files and the last URL or script the web view
 * received.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** SS1 save a page, SS2 open a saved page, SD1 the speed-dial page and its commands, SD2 its automatic thumbnails. */
@RunWith(HostRunner.class)
public class PActMainPagesTest {
	/**
	 * The asset URL a new tab loads when speed dial is on; the script checks below read what it
	 * was filled with.
	 */
	private static final String SPEED_DIAL = "file:///android_asset/SpeedDial.html";

	/** The thumbnails live in the data directory, which outlasts a test: other tests expect none. */
	@After
	public void deleteThumbnails() {
		new File(FFile.getDataFilesPath(RuntimeEnvironment.getApplication()), "speeddialtmn1.png").delete();
	}

	/**
	 * Pops the next intent the screen started and returns its short class name, such as
	 * ".PActBookmarks", so each call must follow the action that started it.
	 */
	private static String started(PActMain act) {
		return shadowOf(act).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void aSavedPageIsListedInBookmarksAndOpensInANewTab() throws Exception {
		PActMain act = Host.startMain();
		File files = new File(FFile.getDataFilesPath(act));
		// Removed first so that the length check below cannot pass on a thumbnail left by an
		// earlier run.
		new File(files, "archivetmn1.jpg").delete();
		PAdBlockWebView web = Page.load(act, "http://a.example.com/p");
		Page.layout(act);

		// After this menu click the page must be saved: the success toast, a screen_shot row with
		// id 1 for the URL, a non-empty thumbnail and an archive handed to the web view.
		shadowOf(act).clickMenuItem(9);
		Host.settle(act);
		Host.toast(act, R.string.ss_rgst_ok);
		assertEquals("http://a.example.com/p", Host.db(act, "select url from screen_shot where id=1"));
		assertTrue(new File(files, "archivetmn1.jpg").length() > 0);
		assertEquals(files + "/archivedata1.mht", Page.device(web).getLastArchive());

		// SS2: the bookmarks screen's screenshot grid, first cell
		PActBookmarks bookmarks = Bookmarks.open(act);
		Bookmarks.savedPages(bookmarks).performItemClick(null, 0, 0);
		// Hands the bookmarks screen's result back, and the main screen opens the archive in a
		// second tab.
		Host.handBack(act, bookmarks);
		assertEquals(2, Host.tabs(act).size());
		PAdBlockWebView archive = Page.cur(act);
		assertEquals("file://" + files + "/archivedata1.mht", shadowOf(archive).getLastLoadedUrl());
		Calendar now = Calendar.getInstance();
		// Calendar months count from 0, hence the +1 to match the toast's month.
		assertTrue(ShadowToast.showedToast(String.format(act.getString(R.string.archive_load_msg),
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))));
		assertTrue(ShadowToast.showedToast(act.getString(R.string.tab_create_msg)));

		// an untouched archive cannot be saved again
		Host.click(act, R.id.webActBarImgBtnMenu);
		Menu menu = shadowOf(act).getOptionsMenu();
		// In the archive tab the save item is disabled and item 2 carries the
		// opt_menu_ss_view_load_url title.
		assertFalse(menu.findItem(9).isEnabled());
		assertEquals(act.getString(R.string.opt_menu_ss_view_load_url), menu.findItem(2).getTitle().toString());
	}

	@Test
	public void theSpeedDialPageIsFilledAndItsButtonsWork() throws Exception {
		PActMain act = Page.startTabs();
		FPreference.writeBoolean(act, R.string.pref_is_use_speed_dial_b, true);
		assertEquals(SPEED_DIAL, shadowOf(Page.newTab(act)).getLastLoadedUrl());

		PAdBlockWebView web = Page.load(act, SPEED_DIAL);
		// The page is filled by a javascript: URL calling set with title, URL and thumbnail per
		// slot, the first using the default thumbnail, ending with 0.
		String script = Page.device(web).getLastScript();
		assertTrue(script.startsWith("javascript:set(new Array('" + act.getString(R.string.speed_dial_title) + "','http://www.google.com/',"
				+ "'file:///android_asset/speed_dial_def_tmn.jpg'"));
		assertTrue(script.endsWith(",0));"));

		// Index 0 opens bookmarks, 1 and 3 show help dialogs, 2 opens settings.
		Host.js(web, "onSpeedDial", 0);
		assertEquals(".PActBookmarks", started(act));
		Host.js(web, "onSpeedDial", 1);
		AlertDialog dlg = Host.dialog();
		assertEquals(act.getString(R.string.speed_dial_help), shadowOf(dlg).getMessage().toString());
		dlg.dismiss();
		Host.js(web, "onSpeedDial", 2);
		assertEquals(".PActSettings", started(act));
		Host.js(web, "onSpeedDial", 3);
		assertEquals(act.getString(R.string.speed_dial_news_help), shadowOf(Host.dialog()).getMessage().toString());

		FPreference.writeBoolean(act, R.string.pref_is_use_speed_dial_b, false);
		Page.load(act, SPEED_DIAL);
		// With the preference off the same page gets setUnable instead of set.
		assertTrue(Page.device(web).getLastScript().startsWith("javascript:setUnable(new Array("));
	}

	@Test
	public void visitingASpeedDialSiteTakesItsThumbnail() throws Exception {
		PActMain act = Host.startMain();
		FPreference.writeBoolean(act, R.string.pref_is_use_speed_dial_b, true);
		File tmn = new File(FFile.getDataFilesPath(act), "speeddialtmn1.png");
		deleteThumbnails();
		Page.layout(act);

		PAdBlockWebView web = Page.load(act, "http://m.yahoo.co.jp/");
		// the block script reports its end from the page
		Host.js(web, "getRemoveHosts", (Object) new String[0]);
		assertTrue(tmn.length() > 0);
		assertNotEquals("0", Host.db(act, "select last_tmn_upd_time from speed_dial where slot_index=1"));

		Page.load(act, SPEED_DIAL);
		// The speed-dial script now points at the saved PNG instead of the default thumbnail.
		assertTrue(Page.device(web).getLastScript().contains("'file://" + tmn + "'"));
	}
}
