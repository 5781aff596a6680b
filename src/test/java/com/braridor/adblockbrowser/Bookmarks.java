package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Steps the bookmark tests share: the bookmark screen, its lists, menus and dialogs. */
class Bookmarks {
	/** PActBookmarks from the main screen's option menu; the first-open import offer, if any, is declined. */
	static PActBookmarks open(PActMain main) {
		shadowOf(main).clickMenuItem(5);
		PActBookmarks bm = Host.open(main, PActBookmarks.class);
		if (Host.dialog() != null) answer(false);
		return bm;
	}

	/** Adds a bookmark at the top level through the main screen's "add bookmark" (BR1). */
	static void add(PActMain main, String title, String url) {
		shadowOf(main).clickMenuItem(6);
		PActBookmarkRgst rgst = Host.open(main, PActBookmarkRgst.class);
		type(rgst, R.id.bookmarkRgstEditLabel, title);
		type(rgst, R.id.bookmarkRgstEditAdrs, url);
		click(rgst, R.id.bookmarkRgstBtnYes);
		Host.handBack(main, rgst);
	}

	/** Creates a folder at the bookmark tab's level through the option "create folder" (BM11, BD). */
	static void folder(PActBookmarks bm, String title) {
		shadowOf(bm).clickMenuItem(7);
		PActBookmarkDir dir = Host.open(bm, PActBookmarkDir.class);
		click(dir, R.id.bookmarkDirLayoutCreate);
		View row = row((ListView) dir.findViewById(R.id.bookmarkDirList), 0);
		((EditText) row.findViewById(R.id.bookmarkDirListRowEditCreateTitle)).setText(title);
		row.findViewById(R.id.bookmarkDirListRowBtnCreateYes).performClick();
		back(dir);
		Host.handBack(bm, dir);
	}

	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		Host.idle();
	}

	static ListView list(Activity act) {
		return (ListView) act.findViewById(R.id.bookmarksBookmarkList);
	}

	/** The history tab's list, once the tab is selected. */
	static ExpandableListView history(PActBookmarks bm) {
		bm.getActionBar().selectTab(bm.getActionBar().getTabAt(1));
		Host.idle();
		return (ExpandableListView) bm.getFragmentManager().findFragmentByTag("1").getView();
	}

	static View row(AdapterView<?> list, int pos) {
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** The title of a bookmark row on the bookmark tab. */
	static String title(Activity act, int pos) {
		return text(row(list(act), pos), R.id.bookmarkListChildRowLblUrlTitle);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tap(AdapterView<?> list, int pos) {
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
		Host.idle();
	}

	static void longPress(AdapterView<?> list, int pos) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getItemIdAtPosition(pos));
		Host.idle();
	}

	/** Long-presses a row and picks a row of the menu dialog. */
	static void menu(AdapterView<?> list, int pos, int item) {
		longPress(list, pos);
		tap((ListView) Host.dialog().findViewById(R.id.bookmarksMenuDlgList), item);
	}

	static void answer(boolean yes) {
		Host.dialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
	}

	static void back(Activity act) {
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	static void toast(Activity act, int resId, Object... args) {
		assertEquals(act.getString(resId, args), ShadowToast.getTextOfLatestToast());
	}

	/** Calls a method of an object the app hands to the page (the jsi bridge), as the page's script would. */
	static void call(Object obj, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = obj.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(obj, (Object[]) args);
	}

	static Object field(Object obj, String name) throws Exception {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}
}
