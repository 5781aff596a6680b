/*
 * Drives the bookmark, folder-picker, sort, tab-list and launcher-shortcut screens through their
 * UI, starting from the main screen, and checks what they show, store and hand back. Each screen
 * opened with Host.open is returned to its caller with Host.handBack before the caller is checked
 * again. Lists are read from their laid-out row views by view id. Data is created either through
 * the screens or directly through PBookmarksDao on the main screen's database.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(HostRunner.class)
public class BookmarkScreensTest {

	private static PActBookmarkRgst addFromMain(PActMain main) {
		// Main-screen menu item 6 starts the register screen, which Host.open then picks up.
		shadowOf(main).clickMenuItem(6);
		return Host.open(main, PActBookmarkRgst.class);
	}

	@Test
	public void theCurrentPageIsAddedOnceItHasATitleAndAnAddress() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarkRgst rgst = addFromMain(main);
		// The address field starts with the page the main screen is showing.
		assertEquals("http://m.yahoo.co.jp/", Host.text(rgst.getWindow().getDecorView(), R.id.bookmarkRgstEditAdrs));
		Host.type(rgst, R.id.bookmarkRgstEditLabel, "");
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		Host.toast(rgst, R.string.bookmark_rgst_valid_title_empty);
		Host.type(rgst, R.id.bookmarkRgstEditLabel, "Yahoo");
		Host.type(rgst, R.id.bookmarkRgstEditAdrs, "");
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		Host.toast(rgst, R.string.bookmark_rgst_valid_url_empty);
		// Each validation failure leaves the screen open and shows a toast naming the empty field.
		assertTrue(!rgst.isFinishing());
		Host.type(rgst, R.id.bookmarkRgstEditAdrs, "http://m.yahoo.co.jp/");
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		Host.toast(rgst, R.string.bookmark_rgst_ok);
		// The result code is expected to be 0 even after a successful save.
		assertEquals(0, shadowOf(rgst).getResultCode());
		Host.handBack(main, rgst);

		PActBookmarks bm = Bookmarks.open(main);
		assertEquals("Yahoo", Bookmarks.title(bm, 0));
		assertEquals(1, Bookmarks.list(bm).getCount());
	}

	@Test
	public void homeScreenAsTheTargetSendsAShortcutAndStoresNothing() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarkRgst rgst = addFromMain(main);
		Host.type(rgst, R.id.bookmarkRgstEditLabel, "Yahoo");
		// Position 2 of the target choice sends the page to the home screen instead of storing it.
		Bookmarks.select(rgst, 2);
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		Intent shortcut = Host.broadcast();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("Yahoo", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent view = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.yahoo.co.jp/", view.getDataString());
		assertEquals(PActMain.class.getName(), view.getComponent().getClassName());
		assertTrue(rgst.isFinishing());
		Host.handBack(main, rgst);
		// The shortcut path finishes the screen by itself and stores no bookmark.
		assertEquals(0, Bookmarks.list(Bookmarks.open(main)).getCount());
	}

	@Test
	public void theFolderPickerBrowsesCreatesAndHandsTheChosenFolderBack() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarks bm = Bookmarks.open(main);
		Bookmarks.folder(bm, "F");
		Host.back(bm);
		Host.handBack(main, bm);

		PActBookmarkRgst rgst = addFromMain(main);
		Host.type(rgst, R.id.bookmarkRgstEditLabel, "Yahoo");
		// Position 1 of the target choice opens the folder picker.
		Bookmarks.select(rgst, 1);
		PActBookmarkDir dir = Host.open(rgst, PActBookmarkDir.class);
		// The platform's own back (or the system ending the screen) hands back (0, no intent).
		dir.onBackPressed();
		// After the picker is left with back, the next lines check that choosing position 1 again
		// still opens it.
		Host.handBack(rgst, dir);
		Bookmarks.select(rgst, 1);
		dir = Host.open(rgst, PActBookmarkDir.class);
		ListView list = (ListView) dir.findViewById(R.id.bookmarkDirList);
		Host.tap(list, 0);
		// Tapping a folder row enters that folder, and the parent label shows F.
		assertEquals("F", Host.text(dir.getWindow().getDecorView(), R.id.bookmarkDirLblParentDir));
		Host.click(dir, R.id.bookmarkDirLayoutCreate);
		Host.click(list, 0, R.id.bookmarkDirListRowImgBtnCreateClear);
		Host.click(list, 0, R.id.bookmarkDirListRowBtnCreateYes);
		// The new-folder row is cleared and confirmed empty, which gives the empty-title toast and
		// creates nothing.
		Host.toast(dir, R.string.bookmark_dir_valid_title_empty);
		Host.type(dir, R.id.bookmarkDirListRowEditCreateTitle, "G");
		Host.click(list, 0, R.id.bookmarkDirListRowBtnCreateYes);
		// G is created inside F and listed as its first row.
		assertEquals("G", Host.text(Host.row(list, 0), R.id.bookmarkDirListRowLblViewDir));
		Host.click(dir, R.id.bookmarkDirLayoutBackDir);
		// Going back reaches the root, where the back-to-parent control is hidden.
		assertEquals(View.GONE, dir.findViewById(R.id.bookmarkDirLayoutBackDir).getVisibility());
		Host.tap(list, 0);
		Host.click(dir, R.id.bookmarkDirBtnYes);
		Host.handBack(rgst, dir);
		// The picker's Yes hands F back, and the register screen's folder choice now shows it.
		assertEquals("F", ((Spinner) rgst.findViewById(R.id.bookmarkRgstSpinDir)).getSelectedItem());
		Host.click(rgst, R.id.bookmarkRgstBtnYes);
		Host.handBack(main, rgst);

		bm = Bookmarks.open(main);
		Host.tap(Bookmarks.list(bm), 0);
		assertEquals("Yahoo", Bookmarks.title(bm, 0));
		// Inside F the bookmark comes first, in row 0, and the folder G is in row 1.
		assertEquals("G", Host.text(Host.row(Bookmarks.list(bm), 1), R.id.bookmarkListChildRowLblDirTitle));
	}

	@Test
	public void theEditScreenDeletesABookmarkOrAFolderAndHidesAMovedFolderFromThePicker() throws Exception {
		PActMain main = Host.startMain();
		Bookmarks.add(main, "A", "http://a.example/");
		PActBookmarks bm = Bookmarks.open(main);
		Bookmarks.folder(bm, "F");
		ListView list = Bookmarks.list(bm);
		// Row 0 is A at this point, as the confirmation message shows, and menu entry 2 opens its
		// edit screen.
		Bookmarks.menu(list, 0, 2);
		PActBookmarkRgst edit = Host.open(bm, PActBookmarkRgst.class);
		Host.click(edit, R.id.bookmarkRgstLayoutDel);
		assertEquals(edit.getString(R.string.bookmark_del_cnfm, "A"), shadowOf(Host.dialog()).getMessage());
		Host.answer(true);
		Host.handBack(bm, edit);
		assertEquals(1, list.getCount());

		Bookmarks.menu(list, 0, 1);
		edit = Host.open(bm, PActBookmarkRgst.class);
		Bookmarks.select(edit, 1);
		PActBookmarkDir dir = Host.open(edit, PActBookmarkDir.class);
		// The only folder is F, which is the one being edited, so the picker lists no folder to
		// move it into.
		assertEquals(0, ((ListView) dir.findViewById(R.id.bookmarkDirList)).getCount());
		Host.click(dir, R.id.bookmarkDirBtnNo);
		Host.handBack(edit, dir);
		Host.click(edit, R.id.bookmarkRgstLayoutDel);
		Host.answer(true);
		Host.handBack(bm, edit);
		// Deleting the folder leaves the root list empty.
		assertEquals(0, list.getCount());
	}

	private static String names(ListView list, int id) {
		StringBuilder s = new StringBuilder();
		// Reads only the rows that are laid out, in screen order, joined with single spaces.
		for (int i = 0; i < list.getChildCount(); i++) s.append(Host.text(list.getChildAt(i), id)).append(' ');
		return s.toString().trim();
	}

	@Test
	public void foldersAreSortedByMovingOneUp() throws Exception {
		PActMain main = Host.startMain();
		PActBookmarks bm = Bookmarks.open(main);
		for (String f : new String[]{"F1", "F2", "F3"}) Bookmarks.folder(bm, f);
		// Menu item 5 opens the folder sort screen.
		shadowOf(bm).clickMenuItem(5);
		PActBookmarkFolderSort sort = Host.open(bm, PActBookmarkFolderSort.class);
		ListView list = (ListView) sort.findViewById(R.id.bookmarkFolderSortList);
		// The up button on row 2 swaps F3 above F2, and the new order carries over to the
		// bookmarks list.
		Host.click(list, 2, R.id.bookmarkFolderSortListRowBtnUp);
		assertEquals("F1 F3 F2", names(list, R.id.bookmarkFolderSortListRowLblName));
		Host.back(sort);
		Host.handBack(bm, sort);
		assertEquals("F1 F3 F2", names(Bookmarks.list(bm), R.id.bookmarkListChildRowLblDirTitle));
	}

	@Test
	public void bookmarksAreSortedBehindTheKeyByMovingOneDown() throws Exception {
		PActMain main = Host.startMain();
		for (String b : new String[]{"A", "B", "C"}) {
			Bookmarks.add(main, b, "http://" + b + ".example/");
			// The pause keeps the bookmarks' times apart, so the sort list starts newest first: C
			// B A.
			Thread.sleep(5);
		}
		// parentDirId -1 is the root, the same parent the folders are registered with.
		PActBookmarkSort sort = Robolectric.buildActivity(PActBookmarkSort.class, new Intent().putExtra("parentDirId", -1L)).setup().get();
		Host.idle();
		ListView list = (ListView) sort.findViewById(R.id.bookmarkSortList);
		assertEquals("C B A", names(list, R.id.bookmarkListChildRowLblUrlTitle));
		Host.click(list, 0, R.id.bookmarkSortListRowBtnDown);
		// The down button on row 0 moves C one place: B C A.
		assertEquals("B C A", names(list, R.id.bookmarkListChildRowLblUrlTitle));
		Host.click(sort, R.id.bookmarkSortCheckIsAutoAge);
		assertTrue(!FPreference.readBoolean(sort, R.string.pref_is_bookmark_auto_age_b));
		// With auto-age now off, the bookmarks screen follows the manual order, so B is first.
		assertEquals("B", Bookmarks.title(Bookmarks.open(main), 0));
	}

	/** Scrolls by dy pixels (rows that leave are reused for those that come in), then checks that up is disabled on the first row only and down on the last only. */
	private static void ends(ListView list, int dy, int up, int down) {
		list.scrollListBy(dy);
		Host.idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Positions are counted from the first visible row, so a reused row view is checked
			// against the item it now shows.
			int pos = list.getFirstVisiblePosition() + i;
			assertEquals(pos != 0, list.getChildAt(i).findViewById(up).isEnabled());
			assertEquals(pos != list.getCount() - 1, list.getChildAt(i).findViewById(down).isEnabled());
		}
	}

	@Test
	public void onlyTheEndsOfTheSortListsHaveADisabledButtonAlsoAfterScrolling() throws Exception {
		PActMain main = Host.startMain();
		PSQLite db = Host.db(main);
		for (int i = 0; i < 20; i++) {
			PBookmarksDao.dirRgst(db, "F" + i, -1);
			PBookmarksDao.bookmarkRgst(db, "B" + i, "http://b" + i + ".example/", null, -1);
		}
		Intent start = new Intent().putExtra("parentDirId", -1L);
		ListView folders = (ListView) Robolectric.buildActivity(PActBookmarkFolderSort.class, start).setup().get().findViewById(R.id.bookmarkFolderSortList);
		ListView bookmarks = (ListView) Robolectric.buildActivity(PActBookmarkSort.class, start).setup().get().findViewById(R.id.bookmarkSortList);
		// Twenty rows overflow the screen; four scrolls down and four back up reuse rows at both
		// ends, and each stop is checked.
		for (int dy : new int[]{0, 400, 400, 400, 400, -400, -400, -400, -400}) {
			ends(folders, dy, R.id.bookmarkFolderSortListRowBtnUp, R.id.bookmarkFolderSortListRowBtnDown);
			ends(bookmarks, dy, R.id.bookmarkSortListRowBtnUp, R.id.bookmarkSortListRowBtnDown);
		}
	}

	private static PActWebTabList tabList(PActMain main) {
		Host.click(main, R.id.webActBarImgBtnTabList);
		return Host.open(main, PActWebTabList.class);
	}

	private static GridView grid(PActWebTabList list) {
		return (GridView) list.findViewById(R.id.webTabListGrid);
	}

	@Test
	public void theTabListAddsClosesSelectsOpensBookmarksAndClosingTheLastEndsTheApp() throws Exception {
		PActMain main = Host.startMain();
		PActWebTabList list = null;
		for (int i = 0; i < 2; i++) {
			list = tabList(main);
			// Tab-list menu item 2 adds a tab; after two adds there are three, and only the
			// current one is shown.
			shadowOf(list).clickMenuItem(2);
			Host.handBack(main, list);
		}
		List<PFrgMainWeb> tabs = Host.tabs(main);
		assertEquals(3, tabs.size());
		assertTrue(tabs.get(1).isHidden());

		list = tabList(main);
		Host.click(grid(list), 0, R.id.webTabListGridClmImgBtnClose);
		// After tab 0 is closed, the old tab 1 is row 0, and tapping its thumbnail makes it the
		// shown tab.
		Host.click(grid(list), 0, R.id.webTabListGridClmImgTmn);
		Host.handBack(main, list);
		assertEquals(tabs.subList(1, 3), Host.tabs(main));
		assertTrue(!tabs.get(1).isHidden() && tabs.get(2).isHidden());

		Page.load(main, "http://b.example/");
		list = tabList(main);
		Host.click(grid(list), 0, R.id.webTabListGridClmImgBtnClose);
		// turned: the closed tab stays closed, and is still reported
		ActivityController<?> turned = ReflectionHelpers.getField(shadowOf(list), "controller");
		// Recreating the activity, as a rotation does, must keep the close: one tab is left in the
		// grid.
		list = (PActWebTabList) turned.recreate().get();
		assertEquals(1, grid(list).getCount());
		Host.back(list);
		Host.handBack(main, list);
		assertEquals(tabs.subList(2, 3), Host.tabs(main));
		assertEquals(tabs.get(2).mWeb.getUrl().replace("http://", ""), ((TextView) main.findViewById(R.id.webActBarLblUrl)).getText().toString());

		list = tabList(main);
		// Tab-list menu item 3 leads from the main screen to the bookmarks screen.
		shadowOf(list).clickMenuItem(3);
		Host.handBack(main, list);
		Host.open(main, PActBookmarks.class);

		list = tabList(main);
		Host.click(grid(list), 0, R.id.webTabListGridClmImgBtnClose);
		Host.handBack(main, list);
		// Closing the last tab finishes the main screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void theLauncherPicksABookmarkForAHomeScreenShortcut() throws Exception {
		PActMain main = Host.startMain();
		PSQLite db = Host.db(main);
		PBookmarksDao.dirRgst(db, "F", -1);
		// Parent 1 is taken as the id of F, the first folder registered.
		PBookmarksDao.bookmarkRgst(db, "A", "http://a.example/", null, 1);
		Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName(main, PActCreateShortcut.class.getName());
		PActCreateShortcut cs = Robolectric.buildActivity(PActCreateShortcut.class, pick).setup().get();
		Host.idle();
		assertEquals(cs.getString(R.string.create_shortcut_title), cs.getActionBar().getTitle());
		ListView list = (ListView) ((ViewGroup) cs.findViewById(R.id.createShortcutLayout)).getChildAt(0);
		Host.tap(list, 0);
		Host.back(cs);
		// Back from inside F returns to the root list, where F is row 0 again.
		assertEquals("F", Host.text(Host.row(list, 0), R.id.bookmarkListChildRowLblDirTitle));
		Host.tap(list, 0);
		Host.tap(list, 0);
		// Entering F and tapping A broadcasts the shortcut and finishes the picker.
		Intent shortcut = Host.broadcast();
		assertEquals("A", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("http://a.example/", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
		assertTrue(cs.isFinishing());
	}
}
