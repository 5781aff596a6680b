package com.braridor.adblockbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** T1 new tab, T2 switch, T3 close, T4 back, T5 instance-state restore, T6 restore after an abnormal end; their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceWebView.class)
public class PActMainTabsTest {

	/** The Back key, pressed or held, as the device sends it. */
	private static void back(PActMain act, boolean isHeld) {
		long t = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		act.dispatchKeyEvent(down);
		if (isHeld) act.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 500, 1, KeyEvent.FLAG_LONG_PRESS));
		act.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		Host.idle();
	}

	/** A tap on the tab bar's last entry, "new tab". */
	private static PAdBlockWebView newTab(PActMain act) {
		ActionBar bar = act.getActionBar();
		bar.getTabAt(bar.getTabCount() - 1).select();
		Host.idle();
		return Page.cur(act);
	}

	private static String[] tabList(PActMain act) {
		return FPreference.readStringArray(act, R.string.pref_tab_current_list_ss);
	}

	private static PActMain relaunch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PActMain act = Robolectric.buildActivity(PActMain.class, launch).setup().get();
		Host.settle(act);
		return act;
	}

	@Test
	public void aNewTabFromTheTabBarThenSwitchingByTapAndSlide() throws Exception {
		PActMain act = Page.startTabs();
		PAdBlockWebView first = Page.load(act, "http://a.example.com/");
		ActionBar bar = act.getActionBar();

		PAdBlockWebView second = newTab(act);
		assertEquals(2, Host.tabs(act).size());
		assertEquals(3, bar.getTabCount());
		assertEquals(act.getString(R.string.tab_create_msg), ShadowToast.getTextOfLatestToast());
		assertEquals("http://m.yahoo.co.jp/", shadowOf(second).getLastLoadedUrl());

		bar.getTabAt(0).select();
		Host.idle();
		assertSame(first, Page.cur(act));
		assertEquals("a.example.com/", ((TextView) act.findViewById(R.id.webActBarLblUrl)).getText().toString());
		assertArrayEquals(new String[]{"1", "0"}, tabList(act));

		// an edge-to-edge fling moves one tab, and stops at the last
		FPreference.writeBoolean(act, R.string.pref_is_slide_tab_b, true);
		first.onGestureFlingHorizontalEdgeToEdge(false);
		Host.idle();
		assertSame(second, Page.cur(act));
		second.onGestureFlingHorizontalEdgeToEdge(false);
		Host.idle();
		assertSame(second, Page.cur(act));
		assertEquals(1, bar.getSelectedNavigationIndex());
	}

	@Test
	public void holdingBackClosesTheTabAndBackStepsThroughBarsHistoryAndTabs() throws Exception {
		PActMain act = Page.startTabs();
		Page.load(act, "http://a.example.com/");
		Page.load(act, "http://b.example.com/");
		PAdBlockWebView web = Page.load(act, "http://b.example.com/");
		newTab(act);

		back(act, true);
		assertEquals(1, Host.tabs(act).size());
		assertEquals(2, act.getActionBar().getTabCount());
		assertSame(web, Page.cur(act));

		// click-to-block and the search bar close first
		act.findViewById(R.id.webActBarImgBtnBlock).performClick();
		Host.idle();
		Host.dialog().findViewById(R.id.blockStsDlgBtnClickBlock).performClick();
		Host.idle();
		back(act, false);
		assertEquals(View.GONE, act.findViewById(R.id.mainClickBlockBar).getVisibility());
		act.findViewById(R.id.webActBarLblUrl).performClick();
		back(act, false);
		assertEquals(View.GONE, act.findViewById(R.id.mainSearchBar).getVisibility());
		assertEquals("http://b.example.com/", web.getUrl());

		// history back skips the entry with the same URL
		back(act, false);
		assertEquals("http://a.example.com/", web.getUrl());
		assertFalse(act.isFinishing());
		back(act, false);
		assertEquals(0, Host.tabs(act).size());
		assertTrue(act.isFinishing());
	}

	@Test
	public void withDoubleBackTheLastTabClosesOnlyOnASecondPress() throws Exception {
		PActMain act = Page.startTabs();
		FPreference.writeBoolean(act, R.string.pref_is_double_back_end_b, true);
		newTab(act);
		int toasts = ShadowToast.shownToastCount();

		back(act, false);
		assertEquals(1, Host.tabs(act).size());
		assertEquals(toasts, ShadowToast.shownToastCount());
		back(act, true);
		assertEquals(act.getString(R.string.double_back_end_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Host.tabs(act).size());
		back(act, false);
		assertEquals(0, Host.tabs(act).size());
		assertTrue(act.isFinishing());
	}

	@Test
	public void aSixteenthTabClosesTheLeastRecentlyUsed() throws Exception {
		PActMain act = Page.startTabs();
		for (int i = 0; i < 15; i++) newTab(act);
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
		newTab(act);
		Page.load(act, "http://b.example.com/");

		Bundle state = new Bundle();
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
		newTab(act);
		Page.load(act, "http://c.example.com/");
		File unreadable = Page.restoreFile(act, Host.tabs(act).get(1));
		for (int i = 0; i < 250 && tabList(act).length < 2; i++) Thread.sleep(20);
		assertArrayEquals(new String[]{"0", "1"}, tabList(act));
		assertTrue(unreadable.delete());

		// the process is killed; the next launch skips the tab it cannot read
		act = relaunch();
		assertEquals(1, Host.tabs(act).size());
		assertEquals(2, act.getActionBar().getTabCount());
		PAdBlockWebView web = Page.cur(act);
		assertEquals("http://b.example.com/", web.getUrl());
		assertTrue(web.canGoBack());
		assertEquals(0, tabList(act).length);
	}
}
