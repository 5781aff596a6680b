/*
 * Exercises the main screen in tab mode: opening tabs from the bar, switching by tap and edge
 * fling, closing by back, the fifteen-tab limit, tab labels, and bringing tabs back from saved
 * instance state or after the process dies. Tabs are fragments tagged by number; the tests read
 * them through the Host helpers, the action bar and the current-tab list preference, which later
 * starts use to find the restore files.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** T1 new tab, T2 switch, T3 close, T4 back, T5 instance-state restore, T6 restore after an abnormal end; their rules. */
@RunWith(HostRunner.class)
public class PActMainTabsTest {

	/**
	 * Holds fragment tags from least recently used to current, e.g. {"1","0"} after switching back
	 * to the first of two tabs.
	 */
	private static String[] tabList(PActMain act) {
		return FPreference.readStringArray(act, R.string.pref_tab_current_list_ss);
	}

	@Test
	public void aNewTabFromTheTabBarThenSwitchingByTapAndSlide() throws Exception {
		PActMain act = Page.startTabs();
		PAdBlockWebView first = Page.load(act, "http://a.example.com/");
		ActionBar bar = act.getActionBar();

		PAdBlockWebView second = Page.newTab(act);
		assertEquals(2, Host.tabs(act).size());
		// The bar holds one tab more than there are pages: two pages give three bar tabs.
		assertEquals(3, bar.getTabCount());
		Host.toast(act, R.string.tab_create_msg);
		assertEquals("http://m.yahoo.co.jp/", shadowOf(second).getLastLoadedUrl());

		bar.getTabAt(0).select();
		Host.idle();
		assertSame(first, Page.cur(act));
		assertEquals("a.example.com/", ((TextView) act.findViewById(R.id.webActBarLblUrl)).getText().toString());
		assertArrayEquals(new String[]{"1", "0"}, tabList(act));

		// an edge-to-edge fling moves one tab, and stops at the last
		FPreference.writeBoolean(act, R.string.pref_is_slide_tab_b, true);
		// A fling moves one tab on; on the last tab it changes nothing, leaving bar index 1.
		first.onGestureFlingHorizontalEdgeToEdge(false);
		Host.idle();
		assertSame(second, Page.cur(act));
		second.onGestureFlingHorizontalEdgeToEdge(false);
		Host.idle();
		assertSame(second, Page.cur(act));
		assertEquals(1, bar.getSelectedNavigationIndex());

		// a tab is in the creation order from its add on, before its transaction runs
		FFragmentManager frgs = ReflectionHelpers.getField(act, "mFrgMngr");
		PFrgMainWeb third = new PFrgMainWeb();
		frgs.add(frgs.transaction(), third);
		assertSame(third, frgs.getAllFrgOrderCreate().lastElement());
	}

	@Test
	public void holdingBackClosesTheTabAndBackStepsThroughBarsHistoryAndTabs() throws Exception {
		PActMain act = Page.startTabs();
		Page.load(act, "http://a.example.com/");
		Page.load(act, "http://b.example.com/");
		PAdBlockWebView web = Page.load(act, "http://b.example.com/");
		Page.newTab(act);

		// A held back press closes the current tab, here the new one, and shows the previous tab's
		// page again.
		Host.back(act, true);
		assertEquals(1, Host.tabs(act).size());
		assertEquals(2, act.getActionBar().getTabCount());
		assertSame(web, Page.cur(act));

		// click-to-block and the search bar close first
		Host.click(act, R.id.webActBarImgBtnBlock);
		Host.click(R.id.blockStsDlgBtnClickBlock);
		Host.back(act);
		assertEquals(View.GONE, act.findViewById(R.id.mainClickBlockBar).getVisibility());
		Host.click(act, R.id.webActBarLblUrl);
		Host.back(act);
		assertEquals(View.GONE, act.findViewById(R.id.mainSearchBar).getVisibility());
		assertEquals("http://b.example.com/", web.getUrl());

		// history back skips the entry with the same URL
		Host.back(act);
		assertEquals("http://a.example.com/", web.getUrl());
		assertFalse(act.isFinishing());
		// With no history left, back closes the last tab and finishes the screen.
		Host.back(act);
		assertEquals(0, Host.tabs(act).size());
		assertTrue(act.isFinishing());
	}

	@Test
	public void withDoubleBackTheLastTabClosesOnlyOnASecondPress() throws Exception {
		PActMain act = Page.startTabs();
		FPreference.writeBoolean(act, R.string.pref_is_double_back_end_b, true);
		Page.newTab(act);
		int toasts = ShadowToast.shownToastCount();

		// With double back on, a plain back on the second tab closes it without any toast.
		Host.back(act);
		assertEquals(1, Host.tabs(act).size());
		assertEquals(toasts, ShadowToast.shownToastCount());
		// On the last tab a held back only shows the double-back message; the plain back after it
		// closes the tab.
		Host.back(act, true);
		Host.toast(act, R.string.double_back_end_msg);
		assertEquals(1, Host.tabs(act).size());
		Host.back(act);
		assertEquals(0, Host.tabs(act).size());
		assertTrue(act.isFinishing());
	}

	@Test
	public void aSixteenthTabClosesTheLeastRecentlyUsed() throws Exception {
		PActMain act = Page.startTabs();
		// The start tab plus fifteen new ones would make sixteen; the limit keeps fifteen and
		// drops tag "0", the least recently used.
		for (int i = 0; i < 15; i++) Page.newTab(act);
		assertEquals(15, Host.tabs(act).size());
		assertEquals(16, act.getActionBar().getTabCount());
		assertNull(act.getFragmentManager().findFragmentByTag("0"));
		assertTrue(ShadowToast.showedToast(act.getString(R.string.tab_over_delete_msg)));
	}

	@Test
	public void tabLabelsTakeTwoLinesOfSevenAtMost() throws Exception {
		PActMain act = Page.startTabs();
		PAdBlockWebView web = Page.cur(act);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// Up to seven characters stay whole; longer titles split after seven and keep at most
		// seven more, so 20 characters lose the last six; null shows "...".
		String[][] cases = {{"Seven77", "Seven77"}, {"0123456789", "0123456\n789"},
				{"01234567890123", "0123456\n7890123"}, {"0123456789abcdefghij", "0123456\n789abcd"}, {null, "..."}};
		for (String[] c : cases) {
			chrome.onReceivedTitle(web, c[0]);
			assertEquals(c[1], act.getActionBar().getTabAt(0).getText().toString());
		}
	}

	@Test
	public void savedInstanceStateBringsBackTheTabs() throws Exception {
		PActMain act = Page.startTabs();
		Page.load(act, "http://a.example.com/");
		Page.newTab(act);
		Page.load(act, "http://b.example.com/");

		Bundle state = new Bundle();
		// A new activity built from this bundle must rebuild both tabs, their URLs and which one
		// is current.
		act.onSaveInstanceState(state);
		PActMain again = Robolectric.buildActivity(PActMain.class, act.getIntent()).setup(state).get();
		Host.idle();
		assertEquals(2, Host.tabs(again).size());
		assertEquals("http://a.example.com/", Host.tabs(again).get(0).mWeb.getUrl());
		assertEquals("http://b.example.com/", Page.cur(again).getUrl());
		assertEquals(3, again.getActionBar().getTabCount());
	}

	@Test
	public void afterAnAbnormalEndTheReadableTabsReopenWithTheirHistory() throws Exception {
		PActMain act = Page.startTabs();
		Page.load(act, "http://a.example.com/");
		Page.load(act, "http://b.example.com/");
		Page.restoreFile(act, Host.tabs(act).get(0));
		Page.newTab(act);
		Page.load(act, "http://c.example.com/");
		File unreadable = Page.restoreFile(act, Host.tabs(act).get(1));
		// Polls up to 250 times at 20 ms, five seconds, until the list names both tabs.
		for (int i = 0; i < 250 && tabList(act).length < 2; i++) Thread.sleep(20);
		assertArrayEquals(new String[]{"0", "1"}, tabList(act));
		// Without its restore file the second tab cannot be read on the next launch.
		assertTrue(unreadable.delete());

		// the process is killed; the next launch skips the tab it cannot read
		act = Host.launch();
		assertEquals(1, Host.tabs(act).size());
		assertEquals(2, act.getActionBar().getTabCount());
		PAdBlockWebView web = Page.cur(act);
		assertEquals("http://b.example.com/", web.getUrl());
		// The restored tab keeps its history, so back can still reach the first page.
		assertTrue(web.canGoBack());
		// After this restore the current-tab list reads empty.
		assertEquals(0, tabList(act).length);
	}
}
