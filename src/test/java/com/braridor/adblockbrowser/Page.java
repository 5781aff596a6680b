/*
 * Drives PActMain's tabs and their PAdBlockWebView pages through the shadows' client callbacks,
 * the way a running WebView would. A page load is pushing a history entry, calling onPageStarted
 * and then onPageFinished, with the looper idled after each step so the activity's posted work has
 * run. cur finds the tab on screen, and most other helpers act on the view it returns. SLOTS and
 * SLOT_KEYS pair each toolbar button with the setting that names its item, by index.
 */
package com.braridor.adblockbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** A tab's page, driven as the WebView drives it (its client callbacks, its requests), and the main screen's tabs and toolbar. */
class Page {
	/** The toolbar's slots and the settings that name their items. */
	static final int[] SLOTS = {R.id.mainToolBarBottomImgBtn0, R.id.mainToolBarBottomImgBtn1, R.id.mainToolBarBottomImgBtn2,
			R.id.mainToolBarBottomImgBtn3, R.id.mainToolBarBottomImgBtn4, R.id.mainToolBarBottomImgBtn5};
	/**
	 * Same order as SLOTS: SLOT_KEYS[i] holds the item shown by SLOTS[i].
	 */
	static final int[] SLOT_KEYS = {R.string.pref_tool_bar_item_id_0_i, R.string.pref_tool_bar_item_id_1_i,
			R.string.pref_tool_bar_item_id_2_i, R.string.pref_tool_bar_item_id_3_i, R.string.pref_tool_bar_item_id_4_i,
			R.string.pref_tool_bar_item_id_5_i};

	/** The web view of the tab on screen. */
	static PAdBlockWebView cur(PActMain act) {
		// Returns the first tab fragment that is not hidden. It returns null if every tab is
		// hidden or there are none.
		for (PFrgMainWeb tab : Host.tabs(act)) if (!tab.isHidden()) return tab.mWeb;
		return null;
	}

	/** PActMain in tab mode, as the first run's deluxe choice leaves it: restarted, one tab on the homepage. */
	static PActMain startTabs() throws Exception {
		// The first launch shows the first-run type dialog. Choosing deluxe makes it start a new
		// PActMain, which is launched from the intent left on the first one after that one is
		// destroyed.
		PActMain first = Host.launch();
		Host.click(R.id.stgTypeDlgBtnDeluxe);
		Host.destroy(first);
		return Host.launch(shadowOf(first).getNextStartedActivity());
	}

	/** A tap on the tab bar's last entry, "new tab". */
	static PAdBlockWebView newTab(PActMain act) {
		ActionBar bar = act.getActionBar();
		// The last tab-bar entry is taken to be "new tab". Selecting it opens a tab and shows it,
		// so cur then returns the new view.
		bar.getTabAt(bar.getTabCount() - 1).select();
		Host.idle();
		return cur(act);
	}

	/** The tab on screen loads url to its end. */
	static PAdBlockWebView load(PActMain act, String url) {
		PAdBlockWebView web = cur(act);
		// loadUrl on the shadow records the URL, and the start and finish callbacks then run the
		// page's events for it.
		web.loadUrl(url);
		start(web, url);
		finish(web);
		return web;
	}

	/** Lays the screen out as a phone's 480x800 window would, so that views have a drawing cache. */
	static void layout(PActMain act) {
		// Measures and lays out the whole window at exactly 480 by 800 pixels, so every view gets
		// a non-zero frame.
		View decor = act.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** What ShadowDeviceWebView kept: the last script run in the page, the last web archive asked for. */
	static ShadowDeviceWebView device(WebView web) {
		return (ShadowDeviceWebView) Shadow.extract(web);
	}

	/** The page at url enters the web view's history and starts loading. */
	static void start(PAdBlockWebView web, String url) {
		// The entry is pushed before onPageStarted, so getUrl and back/forward already reflect the
		// new page when the client reacts.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		Host.idle();
	}

	/** The page asks for a resource; null lets it load. */
	static WebResourceResponse req(PAdBlockWebView web, String url) {
		// Asks the app's WebViewClient directly for the response it would give this resource
		// request.
		return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
	}

	/** A long press on the page where the WebView finds a node of that type; the dialog it opens, or null. */
	static AlertDialog longPress(PAdBlockWebView web, int type, String extra) {
		// The hit test result is set first because the long-click listener reads it to decide
		// which dialog to show.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		Host.idle();
		return Host.dialog();
	}

	static void finish(PAdBlockWebView web) {
		// The URL passed to the callback is the view's current URL, that is, the last one pushed
		// or loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		Host.idle();
	}

	/** Waits for the tab-restore thread that a finished page starts to write the tab's file. */
	static File restoreFile(PActMain act, PFrgMainWeb tab) throws Exception {
		// The restore file is named by the tab's fragment tag inside the project directory.
		File f = new File(FFile.getPrjDirPath(act, true) + "/frgBundle" + tab.getTag());
		// Polls for up to 250 × 20 ms = 5 s until both the file exists and the current tab list
		// setting is non-empty. The file is returned either way, so callers must check that it
		// exists.
		for (int i = 0; i < 250 && !(f.exists() && FPreference.readStringArray(act, R.string.pref_tab_current_list_ss).length > 0); i++) {
			Thread.sleep(20);
		}
		return f;
	}
}
