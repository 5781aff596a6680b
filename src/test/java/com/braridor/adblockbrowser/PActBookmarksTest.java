/*
 * Tests the bookmark screen through the helpers in Bookmarks and Host. Each test starts the main
 * screen past first run and sets up bookmarks, folders, history or saved pages, either through the
 * screens or straight through the DAOs. It then drives menus, dialogs and taps, and asserts on
 * toasts, the database, broadcasts and started intents. Results reach the main screen through
 * handBack, which is where tabs open and URLs load. settle or a polling loop waits for work done
 * off the main thread.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import net.nend.android.NendAdView;

import java.io.File;

@RunWith(HostRunner.class)
public class PActBookmarksTest {

	@Test
	public void firstOpenOffersTheSystemBrowsersBookmarksOnceAndTheHostHasNone() throws Exception {
		PActMain main = Host.startMain();
		// Opened directly instead of through Bookmarks.open, so the first-open offer is still up
		// to be checked.
		shadowOf(main).clickMenuItem(5);
		PActBookmarks bm = Host.open(main, PActBookmarks.class);
		assertEquals(bm.getString(R.string.bookmarks_bookmark_import_lcl_cnfm), shadowOf(Host.dialog()).getMessage());
		// Yes starts the import on the background job; the host has no system-browser bookmarks,
		// so the error toast follows.
		Host.answer(true);
		Host.settle(bm);
		Host.toast(bm, R.string.bookmarks_bookmark_import_err);

		Host.back(bm);
		Host.handBack(main, bm);
		shadowOf(main).clickMenuItem(5);
		bm = Host.open(main, PActBookmarks.class);
		// The second open shows no offer, because the offer comes only once.
		assertNull(Host.dialog());
		// The same offer can still be asked for from the screen's option menu.
		shadowOf(bm).clickMenuItem(2);
		assertEquals(bm.getString(R.string.bookmarks_bookmark_import_lcl_cnfm), shadowOf(Host.dialog()).getMessage());
	}

	@Test
	public void aTappedBookmarkLoadsInTheCurrentTabAndMovesToTheTop() throws Exception {
		PActMain main = Host.startMain();
		Bookmarks.add(main, "A", "http://a.example/");
		// The sleep gives the two bookmarks different times, so the later B is row 0 and A is row
		// 1.
		Thread.sleep(5);
		Bookmarks.add(main, "B", "http://b.example/");
		PActBookmarks bm = Bookmarks.open(main);
		ListView list = Bookmarks.list(bm);
		assertEquals("A", Bookmarks.title(bm, 1));
		// The tap finishes the screen; the main screen loads the URL in its current tab once the
		// result is handed back.
		Host.tap(list, 1);
		Host.handBack(main, bm);
		assertEquals("http://a.example/", shadowOf(Host.tabs(main).get(0).mWeb).getLastLoadedUrl());

		bm = Bookmarks.open(main);
		// Opening A moved it to the top of the list.
		assertEquals("A", Bookmarks.title(bm, 0));
	}

	@Test
	public void theBookmarkRowMenuCopiesSetsTheHomepageSharesEditsAndDeletes() throws Exception {
		PActMain main = Host.startMain();
		Bookmarks.add(main, "A", "http://a.example/");
		PActBookmarks bm = Bookmarks.open(main);
		ListView list = Bookmarks.list(bm);

		// Each menu call long-presses row 0 and picks a menu position; the assertions after it
		// show what that pick did.
		Bookmarks.menu(list, 0, 5);
		Host.toast(bm, R.string.main_tag_menu_cpy_url_ok);
		assertEquals("http://a.example/", ((ClipboardManager) bm.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		Bookmarks.menu(list, 0, 7);
		Host.toast(bm, R.string.homepage_set_msg);
		assertEquals("http://a.example/", FPreference.readString(bm, R.string.pref_homepage_url_s));
		Bookmarks.menu(list, 0, 3);
		// The shortcut is a launcher broadcast carrying the title and an intent whose data is the
		// bookmark's URL.
		Intent shortcut = Host.broadcast();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("A", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("http://a.example/", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
		Bookmarks.menu(list, 0, 4);
		Intent send = shadowOf(bm).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://a.example/", send.getStringExtra(Intent.EXTRA_TEXT));

		Bookmarks.menu(list, 0, 8);
		// The speed-dial pick opens a list dialog; choosing position 2 stores the bookmark at
		// index 2 of readAll.
		Host.pick(2);
		Host.toast(bm, R.string.rgst_speed_dial_ok);
		PSQLite db = Host.db(bm);
		assertEquals("http://a.example/", PSpeedDial.Dao.readAll(db)[2].mUrl);
		// Adding the same URL to speed dial again is refused with the already-exists message.
		Bookmarks.menu(list, 0, 8);
		Host.toast(bm, R.string.rgst_speed_dial_err_exist);

		Bookmarks.menu(list, 0, 2);
		PActBookmarkRgst edit = Host.open(bm, PActBookmarkRgst.class);
		Host.type(edit, R.id.bookmarkRgstEditLabel, "A2");
		// Edit opens the register screen with the bookmark filled in; only the title is changed
		// before Yes.
		Host.click(edit, R.id.bookmarkRgstBtnYes);
		Host.toast(edit, R.string.bookmark_update_ok);
		Host.handBack(bm, edit);
		assertEquals("A2", Bookmarks.title(bm, 0));

		Bookmarks.menu(list, 0, 6);
		// Delete asks first, and yes removes the only row.
		Host.answer(true);
		assertEquals(0, list.getCount());
	}

	@Test
	public void aBookmarkOpensInANewTabFromItsMenu() throws Exception {
		PActMain main = Host.startMain();
		Bookmarks.add(main, "A", "http://a.example/");
		PActBookmarks bm = Bookmarks.open(main);
		// On hand back, the main screen has a second tab that loads the bookmark.
		Bookmarks.menu(Bookmarks.list(bm), 0, 1);
		Host.handBack(main, bm);
		assertEquals(2, Host.tabs(main).size());
		assertEquals("http://a.example/", shadowOf(Host.tabs(main).get(1).mWeb).getLastLoadedUrl());
	}

	@Test
	public void foldersAreBrowsedOpenedAllInTabsEditedAndDeletedFromTheirMenu() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarks bm = Bookmarks.open(main);
		// Two folders at the top level; News is created second.
		Bookmarks.folder(bm, "Empty");
		Bookmarks.folder(bm, "News");
		Host.back(bm);
		Host.handBack(main, bm);
		shadowOf(main).clickMenuItem(6);
		PActBookmarkRgst rgst = Host.open(main, PActBookmarkRgst.class);
		Host.type(rgst, R.id.bookmarkRgstEditLabel, "N1");
		Host.type(rgst, R.id.bookmarkRgstEditAdrs, "http://n1.example/");
		// N1 is filed under the folder chosen by spinner position; the checks below find it inside
		// the folder at list row 1.
		Bookmarks.select(rgst, 2);
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		Host.handBack(main, rgst);

		bm = Bookmarks.open(main);
		ListView list = Bookmarks.list(bm);
		assertEquals(2, list.getCount());
		// Tapping a folder row shows its contents in the same list; Back then returns to the top
		// level instead of closing the screen.
		Host.tap(list, 1);
		assertEquals("N1", Bookmarks.title(bm, 0));
		Host.back(bm);
		assertEquals("News", Host.text(Host.row(list, 1), R.id.bookmarkListChildRowLblDirTitle));

		// Open-all on the empty folder gives only a toast and opens no tab.
		Bookmarks.menu(list, 0, 0);
		Host.toast(bm, R.string.bookmarks_folder_open_no_child);
		Bookmarks.menu(list, 1, 1);
		PActBookmarkRgst edit = Host.open(bm, PActBookmarkRgst.class);
		// A folder's edit hides the address field, so only its title can change.
		assertEquals(View.GONE, edit.findViewById(R.id.bookmarkRgstLayoutAdrs).getVisibility());
		Host.type(edit, R.id.bookmarkRgstEditLabel, "Daily");
		Host.click(edit, R.id.bookmarkRgstBtnYes);
		Host.toast(edit, R.string.bookmark_dir_update_ok);
		Host.handBack(bm, edit);
		assertEquals("Daily", Host.text(Host.row(list, 1), R.id.bookmarkListChildRowLblDirTitle));
		Bookmarks.menu(list, 0, 2);
		// Deleting the empty folder leaves one row.
		Host.answer(true);
		assertEquals(1, list.getCount());

		// Open-all on the folder holding N1 finishes the screen, and the main screen opens a new
		// tab for it.
		Bookmarks.menu(list, 0, 0);
		Host.handBack(main, bm);
		Host.toast(main, R.string.tab_create_msg);
		assertEquals(2, Host.tabs(main).size());
	}

	@Test
	public void theHistoryStarTakesOffEveryBookmarkOfTheUrl() throws Exception {
		PActMain main = Host.startMain();
		Bookmarks.add(main, "B", "http://b.example/");
		// Two bookmarks share one URL, so unstarring it must remove both.
		Bookmarks.add(main, "B again", "http://b.example/");
		PAdBlockWebView web = Host.tabs(main).get(0).mWeb;
		web.loadUrl("http://b.example/");
		// The title callback records the visit in history, which the history tab then lists.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "B");
		PActBookmarks bm = Bookmarks.open(main);
		ExpandableListView list = Bookmarks.history(bm);
		// Groups start collapsed; expanding and idling lays out their child rows.
		list.expandGroup(0);
		Host.idle();
		assertTrue(((PBookmarksDao.HistoryData) list.getExpandableListAdapter().getChild(0, 0)).mIsBookmark);

		// Flat position 1 is the first child of the expanded group 0, so this taps that row's
		// star.
		Host.click(list, 1, R.id.histryListChildRowImgBtnFov);
		Host.toast(bm, R.string.bookmark_del_ok);
		// Both bookmarks of the URL are gone from the table.
		assertEquals("0", Host.db(bm, "select count(*) from bookmark"));
		assertTrue(!((PBookmarksDao.HistoryData) list.getExpandableListAdapter().getChild(0, 0)).mIsBookmark);
	}

	@Test
	public void historyRowsAreStarredUnstarredDeletedAndOpened() throws Exception {
		PActMain main = Host.startMain();
		PAdBlockWebView web = Host.tabs(main).get(0).mWeb;
		// This records the homepage's visit first; the sleep keeps the two visits apart in time.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Yahoo");
		Thread.sleep(5);
		web.loadUrl("http://b.example/");
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "B");
		PActBookmarks bm = Bookmarks.open(main);
		ExpandableListView list = Bookmarks.history(bm);
		// Two groups: today's visits and the most visited.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		assertEquals(bm.getString(R.string.history_group_today), list.getExpandableListAdapter().getGroup(0));
		assertEquals(bm.getString(R.string.history_group_like), list.getExpandableListAdapter().getGroup(1));
		list.expandGroup(0);
		Host.idle();
		// The newest visit is the first child, at flat position 1.
		assertEquals("B", Host.text(Host.row(list, 1), R.id.histryListChildRowLblTitle));

		Host.click(list, 1, R.id.histryListChildRowImgBtnFov);
		PActBookmarkRgst rgst = Host.open(bm, PActBookmarkRgst.class);
		// With the star off, the button opens the register screen, and Yes saves the bookmark as
		// filled in.
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		Host.handBack(bm, rgst);
		assertTrue(((PBookmarksDao.HistoryData) list.getExpandableListAdapter().getChild(0, 0)).mIsBookmark);
		// With the star on, the same button deletes at once, with only a toast.
		Host.click(list, 1, R.id.histryListChildRowImgBtnFov);
		Host.toast(bm, R.string.bookmark_del_ok);
		assertTrue(!((PBookmarksDao.HistoryData) list.getExpandableListAdapter().getChild(0, 0)).mIsBookmark);

		// Flat position 2 is the older visit; this menu pick removes it, leaving group 0 one
		// child.
		Bookmarks.menu(list, 2, 5);
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		// Tapping the remaining child loads it in the current tab once the result is handed back.
		Host.tap(list, 1);
		Host.handBack(main, bm);
		assertEquals("http://b.example/", shadowOf(web).getLastLoadedUrl());
	}

	/** Two saved pages as SS1's worker stores them; the host's WebView draws nothing, so a blank capture stands in. */
	private static void savePages(PActMain main) {
		PSQLite db = Host.db(main);
		for (String page : new String[]{"P1", "P2"}) {
			// Each store is expected to return null; the tests below find the thumbnails as
			// archivetmn1.jpg and archivetmn2.jpg.
			assertNull(PBookmarksDao.ssRgst(main, db, page, "http://" + page + ".example/", null,
				Host.tabs(main).get(0).mWeb, Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void savedPagesAreShownDeletedAndOpened() throws Exception {
		PActMain main = Host.startMain();
		savePages(main);
		PActBookmarks bm = Bookmarks.open(main);
		GridView grid = Bookmarks.savedPages(bm);
		assertEquals(2, grid.getCount());
		// The page stored last comes first in the grid.
		assertEquals("P2", Host.text(Host.row(grid, 0), R.id.ssGridClmLblPageTitle));
		File tmn = new File(FFile.getDataFilesPath(bm) + "/archivetmn2.jpg");
		assertTrue(tmn.exists());
		// Deleting P2 also removes its thumbnail file.
		Bookmarks.menu(grid, 0, 0);
		assertTrue(!tmn.exists());
		assertEquals(1, grid.getCount());
		// Opening the remaining page loads its saved archive in a new tab, as the toast and the
		// second tab's URL show.
		Host.tap(grid, 0);
		Host.handBack(main, bm);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.tab_create_msg)));
		assertTrue(shadowOf(Host.tabs(main).get(1).mWeb).getLastLoadedUrl().endsWith("/archivedata1.mht"));
	}

	@Test
	public void aMissingThumbnailLeavesTheSavedPagesTabEmpty() throws Exception {
		PActMain main = Host.startMain();
		savePages(main);
		// With one thumbnail file gone, the grid shows no page at all, not just one fewer.
		new File(FFile.getDataFilesPath(main) + "/archivetmn1.jpg").delete();
		assertEquals(0, Bookmarks.savedPages(Bookmarks.open(main)).getCount());
	}

	@Test
	public void aNetscapeBookmarkFileFromSdIsImportedAsTheReaderReportsIt() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarks bm = Bookmarks.open(main);
		// A small Netscape bookmark file: a top-level bookmark, then a folder holding one more
		// bookmark.
		FFile.write(bm, FFile.getSdPath(bm) + "/bm.html", ("<DL><p><DT><A HREF=\"http://n.example/\" LAST_VISIT=\"1329134389\">N</A>"
			+ "<DT><H3 ADD_DATE=\"1325075219\">Tools</H3><DL><p><DT><A HREF=\"http://t.example/\">T</A></DL><p></DL>").getBytes());
		// The text file is not listed; the dialog shows only the back entry and the html file.
		FFile.write(bm, FFile.getSdPath(bm) + "/notes.txt", "-".getBytes());
		assertEquals("[<" + bm.getString(R.string.dlg_explorer_back) + ">, bm.html]", Bookmarks.pick(bm, 3, "bm.html"));
		WebView web = Bookmarks.reader(bm);
		// The reader is given the markup with the <p> tags dropped and each <DT> closed.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<DL><DT><A HREF=\"http://n.example/\" LAST_VISIT=\"1329134389\">N</A></DT><DT><H3 ADD_DATE=\"1325075219\">Tools</H3></DT>"));

		// These calls play what the page's script would report through the bridge, in document
		// order: folder start and end around its child, then the end.
		Host.js(web, "onBookmark", "http://n.example/", "1329134389", "N");
		Host.js(web, "onFolderStart", "1325075219", "Tools");
		Host.js(web, "onBookmark", "http://t.example/", "", "T");
		Host.js(web, "onFolderEnd");
		Host.js(web, "onEnd");
		// After onEnd, the import runs on the background job, and settle waits for it before the
		// toast is checked.
		Host.settle(bm);
		Host.toast(bm, R.string.bookmarks_bookmark_import_ok);
		ListView list = Bookmarks.list(bm);
		assertEquals("N", Bookmarks.title(bm, 0));
		// Row 1 is the Tools folder, and tapping it shows T inside.
		Host.tap(list, 1);
		assertEquals("T", Bookmarks.title(bm, 0));

		// a file gone before the reader's thread reads it: the error message
		shadowOf(bm).clickMenuItem(3);
		Host.answer(true);
		// The file is deleted after the confirmation but before the pick, so the reader's thread
		// finds nothing to read.
		new File(FFile.getSdPath(bm) + "/bm.html").delete();
		Host.pick(1);
		String err = bm.getString(R.string.bookmarks_bookmark_import_sd_err);
		// The error comes from another thread, so the toast is polled up to 250 times every 20 ms,
		// about five seconds.
		for (int i = 0; i < 250 && !err.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			Host.idle();
		}
		Host.toast(bm, R.string.bookmarks_bookmark_import_sd_err);
	}

	@Test
	public void bookmarksExportedAsJsonComeBackTheSameAfterClearAndImport() throws Exception {
		PActMain main = Host.startMain();
		PSQLite db = Host.db(main);
		// Parents are folder ids: T and Sub go under the folder with id 1, S under the one with id
		// 3, and -1 is the top level.
		PBookmarksDao.bookmarkRgst(db, "N", "http://n.example/", null, -1);
		PBookmarksDao.dirRgst(db, "Tools", -1);
		PBookmarksDao.dirRgst(db, "Empty", -1);
		PBookmarksDao.bookmarkRgst(db, "T", "http://t.example/", null, 1);
		PBookmarksDao.dirRgst(db, "Sub", 1);
		PBookmarksDao.bookmarkRgst(db, "S", "http://s.example/", null, 3);
		PActBookmarks bm = Bookmarks.open(main);
		// The export always writes this name on the SD path, and the toast reports that path.
		File file = new File(FFile.getSdPath(bm) + "/AdBlockBrowserBookmark.json");

		shadowOf(bm).clickMenuItem(8);
		Host.settle(bm);
		Host.toast(bm, R.string.bookmark_export_json_ok_msg_fmt, file.getPath());
		String exported = new String(FFile.read(bm, file.getPath()));
		// Entry S appears with keys if, ttl and url, its slashes escaped as \/.
		assertTrue(exported.contains("{\"if\":0,\"ttl\":\"S\",\"url\":\"http:\\/\\/s.example\\/\""));
		// Clearing asks first, then empties the list.
		shadowOf(bm).clickMenuItem(4);
		Host.answer(true);
		Host.toast(bm, R.string.bookmarks_bookmark_clear_ok);
		assertEquals(0, Bookmarks.list(bm).getCount());

		Bookmarks.pick(bm, 9, file.getName());
		Host.toast(bm, R.string.bookmark_import_json_ok_msg);
		// The import rebuilds the three top-level rows.
		assertEquals(3, Bookmarks.list(bm).getCount());
		shadowOf(bm).clickMenuItem(8);
		Host.settle(bm);
		// A second export matches the first exactly, so nesting, order and every field survived
		// the round trip.
		assertEquals(exported, new String(FFile.read(bm, file.getPath())));
	}

	@Test
	public void aBadOrVanishedJsonFileGivesItsErrorMessage() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarks bm = Bookmarks.open(main);
		// The file stops after its first member, so parsing fails with the JSON error.
		FFile.write(bm, FFile.getSdPath(bm) + "/bad.json", "{\"ver\":1,".getBytes());
		Bookmarks.pick(bm, 9, "bad.json");
		Host.toast(bm, R.string.bookmark_import_json_err_json);
		shadowOf(bm).clickMenuItem(9);
		Host.answer(true);
		// The file is deleted between the confirmation and the pick, so reading fails before any
		// parsing, giving the file error instead.
		new File(FFile.getSdPath(bm) + "/bad.json").delete();
		// Row 1 is the file, after the back entry.
		Host.pick(1);
		Host.settle(bm);
		Host.toast(bm, R.string.bookmark_import_json_err_file);
	}

	private static Menu options(PActBookmarks bm) {
		// Builds the option menu as the framework does before showing it: create, then prepare,
		// which sets visibility and enabled state.
		Menu menu = new RoboMenu(bm);
		bm.onCreateOptionsMenu(menu);
		bm.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void sortNeedsTwoRowsAndBookmarkSortShowsTheLockToAnUnpaidUser() throws Exception {
		PActMain main = Host.startMain();
		Bookmarks.add(main, "A", "http://a.example/");
		Bookmarks.add(main, "B", "http://b.example/");
		PActBookmarks bm = Bookmarks.open(main);
		// The preference is set before the menu checks; the sort click below then ends in the lock
		// dialog, not a new screen.
		FPreference.writeBoolean(bm, R.string.pref_is_release_key_app_b, true);
		Bookmarks.folder(bm, "F1");
		Menu menu = options(bm);
		// With only one folder, item 5 is disabled, while the create-folder item 7 is visible.
		assertTrue(!menu.findItem(5).isEnabled() && menu.findItem(7).isVisible());
		Bookmarks.folder(bm, "F2");
		menu = options(bm);
		// A second folder enables item 5, so sorting needs two rows.
		assertTrue(menu.findItem(6).isVisible() && menu.findItem(6).isEnabled() && menu.findItem(5).isEnabled());
		// Earlier start requests are cleared, so the null check below sees only what this click
		// started.
		shadowOf(bm).clearNextStartedActivities();
		shadowOf(bm).clickMenuItem(6);
		assertEquals(bm.getString(R.string.key_app_lock), shadowOf(Host.dialog()).getMessage());
		assertNull(shadowOf(bm).getNextStartedActivity());
		// On the history tab, the create-folder item is hidden.
		Bookmarks.history(bm);
		assertTrue(!options(bm).findItem(7).isVisible());
	}

	@Test
	public void theAdShowsADayAfterInstallWithExtensionsOnAndItsInfoButtonCanBeHidden() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarks bm = Bookmarks.open(main);
		// Before the conditions hold, the ad area stays hidden.
		assertEquals(View.GONE, bm.findViewById(R.id.bookmarksBookmarkLayoutAdRoot).getVisibility());
		Host.back(bm);
		Host.handBack(main, bm);
		FPreference.writeBoolean(main, R.string.pref_is_use_extend_b, true);
		// The install time is set 25 hours back, just past the day the ad waits for.
		FPreference.writeLong(main, R.string.pref_rgst_time_l, System.currentTimeMillis() - 25 * 3600 * 1000L);

		bm = Bookmarks.open(main);
		View ad = bm.findViewById(R.id.bookmarksBookmarkLayoutAdRoot);
		// The ad appears asynchronously, so visibility is polled up to 200 times every 10 ms.
		for (int i = 0; ad.getVisibility() != View.VISIBLE && i < 200; i++) {
			Thread.sleep(10);
			Host.idle();
		}
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(((ViewGroup) bm.findViewById(R.id.bookmarksBookmarkLayoutAdAd)).getChildAt(0) instanceof NendAdView);
		Host.click(bm, R.id.bookmarksBookmarkBtnAdInfo);
		assertEquals(bm.getString(R.string.bookmarks_bookmark_ad_info_msg), shadowOf(Host.dialog()).getMessage());
		// Yes stores the preference and hides the info button.
		Host.answer(true);
		assertTrue(FPreference.readBoolean(bm, R.string.pref_is_show_ad_info_b));
		assertEquals(View.GONE, bm.findViewById(R.id.bookmarksBookmarkBtnAdInfo).getVisibility());
	}

	@Test
	public void historyIsGroupedByTheDayOfTheVisitAndTheMostVisited() throws Exception {
		PActMain main = Host.startMain();
		PAdBlockWebView web = Host.tabs(main).get(0).mWeb;
		String[] pages = {"today", "yesterday", "week", "month", "more"};
		for (String page : pages) {
			web.loadUrl("http://" + page + ".example/");
			shadowOf(web).getWebChromeClient().onReceivedTitle(web, page);
		}
		// A second title for the last page counts one more visit to it, so it heads the
		// most-visited group.
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "more");
		PSQLite db = Host.db(main);
		// Each page's date is set back from FTime's value by 0, half a day, 3, 10 and 60 days, one
		// offset per dated group asserted below.
		long day = 24 * 3600 * 1000L, today = new FTime(true).getTime();
		long[] dates = {today, today - day / 2, today - 3 * day, today - 10 * day, today - 60 * day};
		// The dates are written straight into the history table, matched by title.
		for (int i = 0; i < pages.length; i++) db.write("update history set date=" + dates[i] + " where title='" + pages[i] + "'", true);

		PActBookmarks bm = Bookmarks.open(main);
		ExpandableListView list = Bookmarks.history(bm);
		int[] groups = {R.string.history_group_today, R.string.history_group_yesterday, R.string.history_group_week,
			R.string.history_group_month, R.string.history_group_more, R.string.history_group_like};
		for (int g = 0; g < groups.length; g++) {
			assertEquals(bm.getString(groups[g]), list.getExpandableListAdapter().getGroup(g));
			list.expandGroup(g);
			Host.idle();
			PBookmarksDao.HistoryData first = (PBookmarksDao.HistoryData) list.getExpandableListAdapter().getChild(g, 0);
			// Each dated group's first child is the page dated for it; the sixth group, the most
			// visited, starts with more.
			assertEquals(g < pages.length ? pages[g] : "more", first.mTitle);
		}
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		// Today holds one visit, and the most-visited group holds all five pages.
		assertEquals(5, list.getExpandableListAdapter().getChildrenCount(5));
	}
}
