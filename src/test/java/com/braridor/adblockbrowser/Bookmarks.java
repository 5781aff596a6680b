/*
 * Wraps the bookmark screens' gestures so a test reads as user steps. Each helper presses a menu
 * item or view, lets Host start the screen that was asked for, and fills that screen in. It then
 * hands the screen's result back to the caller. The helpers share Host's state, meaning the latest
 * shown dialog and the main looper. Each one ends with the looper idle, so the next dialog or
 * screen is ready for the following call.
 */
package com.braridor.adblockbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Steps the bookmark tests share: the bookmark screen, its lists, menus and dialogs. */
class Bookmarks {
	/** PActBookmarks from the main screen's option menu; the first-open import offer, if any, is declined. */
	static PActBookmarks open(PActMain main) {
		shadowOf(main).clickMenuItem(5);
		PActBookmarks bm = Host.open(main, PActBookmarks.class);
		// The offer only shows on the first open, so a later open finds no dialog and skips the
		// answer.
		if (Host.dialog() != null) Host.answer(false);
		return bm;
	}

	/** Adds a bookmark at the top level through the main screen's "add bookmark" (BR1). */
	static void add(PActMain main, String title, String url) {
		shadowOf(main).clickMenuItem(6);
		PActBookmarkRgst rgst = Host.open(main, PActBookmarkRgst.class);
		Host.type(rgst, R.id.bookmarkRgstEditLabel, title);
		Host.type(rgst, R.id.bookmarkRgstEditAdrs, url);
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		// The register screen finishes after Yes; handing its result back lets the main screen run
		// its result handling before the next step.
		Host.handBack(main, rgst);
	}

	/** Creates a folder at the bookmark tab's level through the option "create folder" (BM11, BD). */
	static void folder(PActBookmarks bm, String title) {
		shadowOf(bm).clickMenuItem(7);
		PActBookmarkDir dir = Host.open(bm, PActBookmarkDir.class);
		Host.click(dir, R.id.bookmarkDirLayoutCreate);
		// The create button puts an edit row first in the folder list; the title is typed there
		// and that row's Yes stores the folder.
		View row = Host.row((ListView) dir.findViewById(R.id.bookmarkDirList), 0);
		((EditText) row.findViewById(R.id.bookmarkDirListRowEditCreateTitle)).setText(title);
		row.findViewById(R.id.bookmarkDirListRowBtnCreateYes).performClick();
		// Back closes the folder screen, so its result can then be handed back to the bookmark
		// screen.
		Host.back(dir);
		Host.handBack(bm, dir);
	}

	/** Picks the target (folder) row of the register screen's spinner. */
	static void select(Activity act, int pos) {
		((Spinner) act.findViewById(R.id.bookmarkRgstSpinDir)).setSelection(pos);
		// The spinner's selection is delivered through the main looper, so idling lets the
		// register screen see the chosen folder before Yes is tapped.
		Host.idle();
	}

	/**
	 * The bookmark tab's list; title and Host.row take adapter positions in it.
	 */
	static ListView list(Activity act) {
		return (ListView) act.findViewById(R.id.bookmarksBookmarkList);
	}

	/** The history tab's list, once the tab is selected. */
	static ExpandableListView history(PActBookmarks bm) {
		// The cast to ExpandableListView comes from Host.tab's generic return, so a wrong tab
		// fails with a ClassCastException at the caller.
		return Host.tab(bm, 1);
	}

	/** The saved-page tab's grid, once the tab is selected and its thumbnails are read. */
	static GridView savedPages(PActBookmarks bm) throws Exception {
		Host.tab(bm, 2);
		// Waits for the screen's background job, so the grid holds the thumbnails that were read
		// before it is returned.
		Host.settle(bm);
		return (GridView) bm.findViewById(R.id.frgBookmarksSSGrid);
	}

	/** The title of a bookmark row on the bookmark tab. */
	static String title(Activity act, int pos) {
		return Host.text(Host.row(list(act), pos), R.id.bookmarkListChildRowLblUrlTitle);
	}

	/** Long-presses a row and picks a row of the menu dialog. */
	static void menu(AdapterView<?> list, int pos, int item) {
		Host.longPress(list, pos);
		// The menu is a list inside the latest dialog; item is its adapter position, so the menu's
		// order decides what the pick does.
		Host.tap((ListView) Host.dialog().findViewById(R.id.bookmarksMenuDlgList), item);
	}

	/** Picks a file by name in the file dialog (FDlgExplorer) that the option and its confirmation opened; its rows. */
	static String pick(PActBookmarks bm, int option, String name) throws Exception {
		shadowOf(bm).clickMenuItem(option);
		// The option first asks for confirmation, and yes opens the file dialog, whose items are
		// read straight from its shadow.
		Host.answer(true);
		List<CharSequence> rows = Arrays.asList(shadowOf(Host.dialog()).getItems());
		// The name must be among the rows; indexOf gives -1 when it is not listed.
		Host.pick(rows.indexOf(name));
		Host.settle(bm);
		// The rows come back as one string, for example "[<back label>, bm.html]", so a test can
		// check which files the dialog listed.
		return rows.toString();
	}

	/** The web view of the Netscape bookmark reader, once it has been given the file's data. */
	static WebView reader(PActBookmarks bm) throws Exception {
		WebView web = ReflectionHelpers.getField(ReflectionHelpers.getField(bm, "mReadBookmark"), "mWeb");
		// The reader gets its data off the main thread. This polls every 20 ms for up to 500
		// tries, about 10 seconds, and returns the view even if nothing was loaded, so the
		// caller's check on the data is what fails.
		for (int i = 0; shadowOf(web).getLastLoadDataWithBaseURL() == null && i < 500; i++) Thread.sleep(20);
		return web;
	}
}
