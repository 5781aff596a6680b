/*
 * Runs each browsing job of the main screen from the user's side under Robolectric. The jobs are
 * the URL bar, voice search, blocking on page load, history and favicons, links to other apps,
 * downloads, the long-press menu, pop-up tabs, page info, the option menu and user agent,
 * scrolling and bar gestures, full-screen video, geolocation, toolbar toggles and app end. Events
 * are fed straight into the WebView's clients through its shadow. Results are read back from
 * shadows, preferences, the database and toasts. Host.idle runs posted work before a result that
 * depends on it is checked.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** PActMain's browsing jobs (W1-W18), each from the main screen as a user runs it, and the blocking rules. */
@RunWith(HostRunner.class)
public class PActMainBrowseTest {
	/**
	 * NEWS is the page most tests load; AD is a request to the host the tests list as blocked.
	 */
	private static final String NEWS = "http://news.example.org/";
	private static final String AD = "http://ads.example.com/b.js";

	/**
	 * Returns the resource id the shown bitmap was created from, so a test can tell which drawable
	 * an ImageView holds; it fails with ClassCastException for a non-bitmap drawable.
	 */
	private static int icon(Activity act, int id) {
		Bitmap bmp = ((BitmapDrawable) ((ImageView) act.findViewById(id)).getDrawable()).getBitmap();
		return shadowOf(bmp).getCreatedFromResId();
	}

	/**
	 * The URL the app last handed to loadUrl, as the shadow records it, not what Page.start
	 * reported.
	 */
	private static String loaded(PAdBlockWebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Opens the search bar in VIEW state, where the right icon asks for speech input.
	 */
	private static void askVoice(PActMain act) {
		Host.click(act, R.id.webActBarLblUrl);
		Host.click(act, R.id.webSrchBarImgBtnIconRight);
	}

	/**
	 * Checks that speech recognition was requested, then returns the given words as EXTRA_RESULTS
	 * with the result code; no words with RESULT_CANCELED models a cancel.
	 */
	private static void voice(PActMain act, int result, String... words) {
		Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words)));
		shadowOf(act).receiveResult(asked, result, heard);
		Host.idle();
	}

	@Test
	public void urlBarLoadsSearchesAndItsToolsAndVoiceSearchWork() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		Page.start(web, NEWS);
		EditText edit = (EditText) act.findViewById(R.id.webSrchBarEditUrl);

		// W2: the search bar opens in VIEW state: copy, reload
		Host.click(act, R.id.webActBarLblUrl);
		// In VIEW state the field holds the page URL, the copy icon copies it, and the left icon
		// reloads.
		assertEquals(NEWS, edit.getText().toString());
		Host.click(act, R.id.webSrchBarImgBtnIconCopy);
		assertEquals(NEWS, ((ClipboardManager) act.getSystemService(ClipboardManager.class)).getText().toString());
		Host.toast(act, R.string.main_tag_menu_cpy_url_ok);
		Host.click(act, R.id.webSrchBarImgBtnIconLeft);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// W1: EDIT state: clear, empty text does nothing, a word is searched, a URL is loaded
		Host.click(act, R.id.webActBarLblUrl);
		// Focusing the field switches to EDIT state, where the right icon clears and the left one
		// submits.
		edit.requestFocus();
		Host.click(act, R.id.webSrchBarImgBtnIconRight);
		assertEquals("", edit.getText().toString());
		// Submitting empty text does nothing, so the search bar stays visible.
		Host.click(act, R.id.webSrchBarImgBtnIconLeft);
		assertEquals(View.VISIBLE, act.findViewById(R.id.mainSearchBar).getVisibility());
		edit.setText("ad block");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Typed words become a search URL with spaces as "+", whereas the voice path below expects
		// "%20".
		assertEquals("http://www.google.co.jp/search?hl=ja&q=ad+block", loaded(web));
		assertEquals(View.GONE, act.findViewById(R.id.mainSearchBar).getVisibility());
		Host.click(act, R.id.webActBarLblUrl);
		edit.requestFocus();
		edit.setText("about:blank");
		Host.click(act, R.id.webSrchBarImgBtnIconLeft);
		// Text that is already a URL is loaded unchanged.
		assertEquals("about:blank", loaded(web));

		// W2: close hides both bars
		Host.click(act, R.id.webActBarLblUrl);
		Host.click(act, R.id.webActBarImgBtnClose);
		assertEquals(View.GONE, act.findViewById(R.id.mainActionBar).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.mainSearchBar).getVisibility());

		// W3: one word is searched in the blank tab; several words are offered as a list; a cancel does nothing
		askVoice(act);
		// One recognized phrase is searched in the current tab, so the tab count stays 1.
		voice(act, Activity.RESULT_OK, "ad block");
		assertEquals(1, Host.tabs(act).size());
		assertEquals("http://www.google.co.jp/search?q=ad%20block", loaded(web));
		askVoice(act);
		// Two results open a chooser; picking index 1 searches "dogs" in a new tab, taking the
		// count to 2.
		voice(act, Activity.RESULT_OK, "cats", "dogs");
		Host.pick(1);
		assertEquals(2, Host.tabs(act).size());
		assertEquals("http://www.google.co.jp/search?q=dogs", loaded(Page.cur(act)));
		askVoice(act);
		// A cancelled recognition adds no tab.
		voice(act, Activity.RESULT_CANCELED);
		assertEquals(2, Host.tabs(act).size());
	}

	@Test
	public void pageLoadBlocksListedHostsAndRecordsHistoryTitleAndFavicon() throws Exception {
		PActMain act = Host.startMain();
		// Listing the host before the load means the first request to it is already blocked.
		PBlockListDao.insertLocal(act, Host.db(act), "ads.example.com", NEWS, 0);
		PAdBlockWebView web = Page.cur(act);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();

		// W4: started: URL label, stop icon, progress; the listed host's request is blocked
		Page.start(web, NEWS);
		// The label drops the scheme, and while loading the favicon slot shows the stop icon.
		assertEquals("news.example.org/", ((TextView) act.findViewById(R.id.webActBarLblUrl)).getText().toString());
		assertEquals(R.drawable.ic_menu_close_clear_cancel, icon(act, R.id.webActBarImgBtnFavicon));
		chrome.onProgressChanged(web, 40);
		ProgressBar bar = (ProgressBar) act.findViewById(R.id.webActBarProgress);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(40, bar.getProgress());
		// Non-null means the app answered with its own response (blocked); null lets the WebView
		// fetch the resource.
		assertNotNull(Page.req(web, AD));
		assertNull(Page.req(web, NEWS + "a.css"));

		// W5, W6: the title goes to history, the icon to the bar and to the history row
		chrome.onReceivedTitle(web, "News");
		Bitmap fav = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		chrome.onReceivedIcon(web, fav);
		// The title is stored on this URL's history row with visit count 1; the favicon is stored
		// as a blob.
		assertEquals("News", Host.db(act, "select title from history where url='" + NEWS + "' and visit=1"));
		assertNotNull(Host.db(act, "select length(favicon) from history where url='" + NEWS + "'"));
		assertSame(fav, ((BitmapDrawable) ((ImageView) act.findViewById(R.id.webActBarImgBtnFavicon)).getDrawable()).getBitmap());

		// W4: finished: the removal script gets the listed hosts, and its answer marks the page as blocked
		Page.finish(web);
		assertEquals(View.GONE, bar.getVisibility());
		String script = Page.device(web).getLastScript();
		assertTrue(script.startsWith("javascript:") && script.contains("'ads.example.com'"));
		assertEquals(R.drawable.ic_block_enable, icon(act, R.id.webActBarImgBtnBlock));
		// The page's getRemoveHosts answer is non-empty, so the block icon changes from enabled to
		// blocked.
		Host.js(web, "getRemoveHosts", (Object) new String[]{"ads.example.com"});
		assertEquals(R.drawable.ic_block_block, icon(act, R.id.webActBarImgBtnBlock));
	}

	@Test
	public void blockingRules() throws Exception {
		PActMain act = Host.startMain();
		PSQLite db = Host.db(act);
		PBlockListDao.insertLocal(act, db, "ads.example.com", NEWS, 0);
		PBlockListDao.insertLocal(act, db, "yahoo.co.jp", NEWS, 0);
		PBlockListDao.rgstExceptionHost(db, "http://friendly.example.net/");
		PAdBlockWebView web = Page.cur(act);

		// a listed host (matched as part of the request's host) gets the empty response and is counted
		Page.start(web, NEWS);
		// x.ads.example.com contains the listed host, so it matches; the reply is text/html with
		// an empty stream, read returning -1.
		WebResourceResponse res = Page.req(web, "http://x.ads.example.com/b.js");
		assertEquals("text/html", res.getMimeType());
		assertEquals(-1, res.getData().read());
		assertNotNull(Page.req(web, "http://ads.yahoo.co.jp/c.js"));
		assertNull(Page.req(web, "http://rdsig.yahoo.co.jp/r"));
		// mPageBlockHosts keeps each blocked request host in request order, so the passed request
		// adds nothing.
		assertEquals(Arrays.asList("x.ads.example.com", "ads.yahoo.co.jp"), web.mPageBlockHosts);
		// a listed host that is part of the page's own host is not blocked on that page
		Page.start(web, "http://ads.example.com/");
		// The listed host is the page's own host here, so its request loads.
		assertNull(Page.req(web, AD));

		// an excepted host, and (once the no-ad hours are over) an own site, block nothing
		Page.start(web, "http://friendly.example.net/");
		assertNull(Page.req(web, AD));
		// Setting the no-ad hours to 0 lets own-site detection apply; the page is flagged
		// mIsMySite and blocks nothing.
		FPreference.writeInt(act, R.string.pref_no_ad_hour_i, 0);
		Page.start(web, "http://own-site-a.example/");
		assertNull(Page.req(web, AD));
		assertTrue(web.mIsMySite);

		// blocking off blocks nothing
		FPreference.writeBoolean(act, R.string.pref_is_block_enable_b, false);
		Page.start(web, NEWS);
		assertNull(Page.req(web, AD));
		assertEquals(0, web.mPageBlockHosts.size());
	}

	@Test
	public void linksGoToOtherAppsAndDownloadsAreQueued() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// W7: tel: and mailto: go to the dialer and the mailer; a link an app in the list handles goes to that app
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0123"));
		Intent sent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, sent.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sent.getFlags());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@news.example.org"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(act).getNextStartedActivity().getAction());
		String tweet = "https://twitter.com/abb";
		// A ResolveInfo is registered so the package manager reports an app for this link; the
		// link then leaves as a VIEW intent with the same data.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.twitter.android";
		app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		app.activityInfo.applicationInfo.packageName = "com.twitter.android";
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tweet)), app);
		assertTrue(client.shouldOverrideUrlLoading(web, tweet));
		assertEquals(tweet, shadowOf(act).getNextStartedActivity().getDataString());
		// An ordinary http link returns false, so the WebView loads it and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(web, NEWS + "p2"));
		assertNull(shadowOf(act).getNextStartedActivity());
		// no dialer: the error toast
		shadowOf(act.getApplication()).checkActivities(true);
		// With checkActivities(true), starting an intent nothing resolves fails, so the app shows
		// the not-found toast.
		client.shouldOverrideUrlLoading(web, "tel:0123");
		Host.toast(act, R.string.activity_not_found_err);

		// W8: a download is queued to the public Downloads folder; a malformed URL is refused
		shadowOf(web).getDownloadListener().onDownloadStart("http://files.example.com/doc/report.pdf", "", "", "application/pdf", 10);
		// The file name is taken from the URL's last path segment and placed in the public
		// Download folder; the toast names that path.
		ShadowDownloadManager dm = shadowOf((DownloadManager) act.getSystemService(DownloadManager.class));
		assertEquals(1, dm.getRequestCount());
		DownloadManager.Request req = dm.getRequest(0);
		assertEquals("http://files.example.com/doc/report.pdf", shadowOf(req).getUri().toString());
		assertEquals("application/pdf", shadowOf(req).getMimeType());
		assertTrue(shadowOf(req).getDestination().getPath().endsWith("/Download/report.pdf"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("/Download/report.pdf"));
		// A URL with no path and a null MIME type is still queued as the second request.
		shadowOf(web).getDownloadListener().onDownloadStart("http://files.example.com", "", "", null, 10);
		assertEquals(2, dm.getRequestCount());
		// A string with no scheme is refused with the save error toast.
		shadowOf(web).getDownloadListener().onDownloadStart("report.pdf", "", "", null, 10);
		Host.toast(act, R.string.main_img_menu_save_url_err);
	}

	@Test
	public void longPressMenuActsOnLinksAndImages() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		Page.start(web, NEWS);
		String link = NEWS + "a1", img = "http://img.example.com/p/cat.png";

		// W9, a link: open here, copy, save, open in a new tab, open in a background tab
		assertEquals(6, Page.longPress(web, HitTestResult.SRC_ANCHOR_TYPE, link).getListView().getCount());
		Host.pick(0);
		assertEquals(link, loaded(web));
		Page.longPress(web, HitTestResult.SRC_ANCHOR_TYPE, link);
		Host.pick(5);
		assertEquals(link, ((ClipboardManager) act.getSystemService(ClipboardManager.class)).getText().toString());
		Page.longPress(web, HitTestResult.SRC_ANCHOR_TYPE, link);
		Host.pick(4);
		assertEquals(1, shadowOf((DownloadManager) act.getSystemService(DownloadManager.class)).getRequestCount());
		Page.longPress(web, HitTestResult.SRC_ANCHOR_TYPE, link);
		Host.pick(1);
		PAdBlockWebView tab2 = Page.cur(act);
		assertEquals(link, loaded(tab2));
		Host.toast(act, R.string.tab_create_msg);
		// The background tab raises the count to 3 while tab2 stays current.
		Page.longPress(tab2, HitTestResult.SRC_ANCHOR_TYPE, link + "b");
		Host.pick(2);
		assertEquals(3, Host.tabs(act).size());
		assertSame(tab2, Page.cur(act));
		Host.toast(act, R.string.tab_create_back_msg);

		// an image: save, open in a new tab
		assertEquals(3, Page.longPress(tab2, HitTestResult.IMAGE_TYPE, img).getListView().getCount());
		Host.pick(1);
		assertEquals(2, shadowOf((DownloadManager) act.getSystemService(DownloadManager.class)).getRequestCount());
		Page.longPress(tab2, HitTestResult.IMAGE_TYPE, img);
		Host.pick(2);
		assertEquals(img, loaded(Page.cur(act)));

		// an image link: the WebView's href request names the image, so the page's script finds the link
		web = Page.cur(act);
		// For an image link the app injects a script naming the image file. The page answers
		// through onGetImgHref with the link, which becomes the title of an eight-row menu.
		Page.longPress(web, HitTestResult.SRC_IMAGE_ANCHOR_TYPE, img);
		String script = Page.device(web).getLastScript();
		assertTrue(script.startsWith("javascript:") && script.contains("cat.png"));
		Host.js(web, "onGetImgHref", img, link);
		AlertDialog menu = Host.dialog();
		assertEquals(link, shadowOf(menu).getTitle().toString());
		assertEquals(8, menu.getListView().getCount());

		// with long-tap-opens-new-tab on, a link opens a tab at once
		menu.dismiss();
		FPreference.writeBoolean(act, R.string.pref_is_url_long_tap_new_tab_b, true);
		// With long-tap-new-tab on, no menu appears (null) and the link opens at once in a new
		// current tab.
		assertNull(Page.longPress(web, HitTestResult.SRC_ANCHOR_TYPE, link + "c"));
		assertEquals(link + "c", loaded(Page.cur(act)));
	}

	@Test
	public void popUpsOpenTabsAndWindowCloseClosesThem() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		Page.start(web, NEWS);

		// W10: a link opened as a new window: a new tab with the link
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, NEWS + "w"));
		// With a null message and an anchor hit result, the anchor URL opens in a new tab.
		shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null);
		Host.idle();
		PAdBlockWebView linkTab = Page.cur(act);
		assertEquals(NEWS + "w", loaded(linkTab));
		Page.start(linkTab, NEWS + "w");

		// window.open without a URL: a new tab is handed to the page
		shadowOf(linkTab).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.UNKNOWN_TYPE, null));
		// The transport and message model window.open: the app must put the new tab's view into
		// the transport and send it, and getWebView confirms that.
		WebView.WebViewTransport transport = web.new WebViewTransport();
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowOf(linkTab).getWebChromeClient().onCreateWindow(linkTab, false, true, msg));
		Host.idle();
		assertEquals(3, Host.tabs(act).size());
		PAdBlockWebView popup = Page.cur(act);
		assertSame(popup, transport.getWebView());
		Host.toast(act, R.string.tab_create_msg);
		Page.start(popup, "http://pop.example.com/");

		// window.close closes the tab, and the bar follows the tab now shown; the last one ends the screen
		shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
		// Closing the pop-up shows linkTab again, and the bar follows its URL; only closing the
		// last tab finishes the activity.
		Host.idle();
		assertEquals("news.example.org/w", ((TextView) act.findViewById(R.id.webActBarLblUrl)).getText().toString());
		shadowOf(linkTab).getWebChromeClient().onCloseWindow(linkTab);
		Host.idle();
		assertEquals(1, Host.tabs(act).size());
		assertFalse(act.isFinishing());
		shadowOf(web).getWebChromeClient().onCloseWindow(web);
		assertTrue(act.isFinishing());
	}

	@Test
	public void faviconButtonStopsLoadingOrDumpsThePage() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);

		// W12: while loading, the icon stops the load
		Page.start(web, NEWS);
		// While loading, the favicon button stops the load and shows the stop toast.
		Host.click(act, R.id.webActBarImgBtnFavicon);
		Host.toast(act, R.string.stop_load);

		// W11: once loaded, it shows the page info; its output button dumps the HTML that the page hands back
		Page.finish(web);
		Host.click(act, R.id.webActBarImgBtnFavicon);
		AlertDialog info = Host.dialog();
		assertEquals(act.getString(R.string.page_info_title), shadowOf(info).getTitle().toString());
		// Confirming output asks the page for its HTML through a javascript: call to getHtml with
		// code 1. The answer is written to the file named by the develop HTML path preference.
		Host.answer(true);
		assertTrue(Page.device(web).getLastScript().startsWith("javascript:window.jsi.getHtml(1,"));
		Host.js(web, "getHtml", 1, "<html>news</html>");
		String path = FPreference.readString(act, R.string.pref_develop_html_path_s);
		assertEquals("Complete -> " + path, ShadowToast.getTextOfLatestToast());
		assertEquals("<html>news</html>", new String(FFile.read(act, path)));
	}

	/** The toolbar's slot holds the item (as TB2 leaves it), and the user taps it. */
	private static void tool(PActMain act, int slot, int item) {
		// The tap acts on whatever item the slot's preference holds at that moment, so the item is
		// written first.
		FPreference.writeInt(act, Page.SLOT_KEYS[slot], item);
		Host.click(act, Page.SLOTS[slot]);
	}

	@Test
	public void optionMenuNavigatesFindsSharesOpensElsewhereAndChangesTheAgent() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		// Two loads then goBack leave a forward entry, so the forward item returns to NEWS.
		Page.start(web, "http://a.example.org/");
		Page.start(web, NEWS);
		web.goBack();

		// W13: reload, forward, find, share, open elsewhere, home
		shadowOf(act).clickMenuItem(2);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// Menu items by id: 2 reload, 3 forward, 7 find, 11 share, 13 open elsewhere, 4 home.
		shadowOf(act).clickMenuItem(3);
		assertEquals(NEWS, web.getUrl());
		shadowOf(act).clickMenuItem(7);
		// Find starts with an empty search string.
		assertEquals("", Page.device(web).find);
		shadowOf(act).clickMenuItem(11);
		Intent send = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(NEWS, send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(act).clickMenuItem(13);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(NEWS, view.getDataString());
		shadowOf(act).clickMenuItem(4);
		assertEquals("http://m.yahoo.co.jp/", loaded(web));

		// W14: the agent list: PC; the toolbar item toggles back to Android; each reloads with a toast
		shadowOf(act).clickMenuItem(8);
		// Row 1 of the agent list is confirmed; type 1 is stored and applied to the settings, the
		// page reloads, and the toast shows that agent's name.
		Host.pick(1);
		Host.answer(true);
		String[] names = act.getResources().getStringArray(R.array.chg_agent_items_normal);
		assertEquals(1, (int) FPreference.readInt(act, R.string.pref_agent_type_i));
		assertEquals(1, web.getSettings().getUserAgent());
		assertEquals(2, shadowOf(web).getReloadInvocations());
		assertEquals(names[1], ShadowToast.getTextOfLatestToast());
		// Toolbar item 15 toggles the agent back to type 0 and toasts its name.
		tool(act, 0, 15);
		assertEquals(0, web.getSettings().getUserAgent());
		assertTrue(ShadowToast.showedToast(names[0]));
	}

	@Test
	public void volumeKeysTapScrollAndGesturesScrollAndShowOrHideTheBars() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		View bar = act.findViewById(R.id.mainActionBar);

		// W15: after a load the passive bar hides; MENU shows it; a touch hides it; a fling down at the top shows it
		Page.start(web, NEWS);
		Page.finish(web);
		// Once a load finishes, the bar hides on its own.
		assertEquals(View.GONE, bar.getVisibility());
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, bar.getVisibility());
		long t = SystemClock.uptimeMillis();
		// ACTION_DOWN hides the bar; a drag from y=100 down to y=700 within 40 ms counts as a
		// fling down at the top and shows it again.
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		assertEquals(View.GONE, bar.getVisibility());
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 400, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 700, 0));
		assertEquals(View.VISIBLE, bar.getVisibility());

		// volume keys scroll only with the setting; the tap-scroll button pages down, its long press to the bottom
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		// The first VOLUME_DOWN, sent without the setting, scrolls nothing.
		FPreference.writeBoolean(act, R.string.pref_is_volume_scroll_b, true);
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		Host.click(act, R.id.mainImgTapScroll);
		act.findViewById(R.id.mainImgTapScroll).performLongClick();
		tool(act, 0, 24);
		tool(act, 0, 25);
		// The expected trace is d and u from the volume keys, d from the tap-scroll tap, D from
		// its long press, then u and d from toolbar items 24 and 25.
		assertEquals("dudDud", Page.device(web).scrolls);
	}

	@Test
	public void videoGoesFullScreenUntilBackAndGeolocationIsAskedFor() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();

		// W16: full screen in landscape; back leaves it
		final boolean[] hidden = {false};
		// Showing the custom view sets FULLSCREEN, asks for landscape and attaches the view. Back
		// then hides it through the callback and restores flags and orientation without closing a
		// tab.
		View video = new View(act);
		chrome.onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		assertNotNull(video.getParent());
		Host.back(act);
		assertTrue(hidden[0]);
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());
		assertEquals(1, Host.tabs(act).size());

		// geolocation: the user is asked for each origin; the answer is not remembered
		final String[] granted = {null};
		android.webkit.GeolocationPermissions.Callback cb = new android.webkit.GeolocationPermissions.Callback() {
			public void invoke(String origin, boolean allow, boolean retain) {
				granted[0] = origin + allow + retain;
			}
		};
		// The callback runs only once the dialog is answered, always with retain false, so the
		// second prompt for the same origin asks again.
		chrome.onGeolocationPermissionsShowPrompt("http://map.example.org", cb);
		assertNull(granted[0]);
		assertEquals(act.getString(R.string.geolocation_cnfm, "http://map.example.org"), shadowOf(Host.dialog()).getMessage());
		Host.answer(false);
		assertEquals("http://map.example.orgfalsefalse", granted[0]);
		chrome.onGeolocationPermissionsShowPrompt("http://map.example.org", cb);
		Host.answer(true);
		assertEquals("http://map.example.orgtruefalse", granted[0]);
	}

	@Test
	public void toolbarQuickTogglesChangeTheirSettings() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		Page.start(web, NEWS);

		// W17: block on/off, exception host on/off, overview, wake lock, full screen, long-tap new tab
		tool(act, 0, 18);
		// Each tool call sets a slot and taps it: 18 toggles blocking, 19 the page host as an
		// exception, 21 overview mode, 22 keep-screen-on, 23 full screen, 29 long-tap new tab.
		assertFalse(FPreference.readBoolean(act, R.string.pref_is_block_enable_b));
		assertTrue(ShadowToast.showedToast(act.getString(R.string.menu_act_chg_block_enable_to_off)));
		tool(act, 1, 19);
		assertEquals("0", Host.db(act, "select is_my_site from exception_host where host='news.example.org'"));
		Host.toast(act, R.string.menu_act_chg_exp_host_rgst);
		// Tapping slot 1 again, with item 19 still there, deletes the exception row.
		Host.click(act, Page.SLOTS[1]);
		assertNull(Host.db(act, "select is_my_site from exception_host where host='news.example.org'"));
		Host.toast(act, R.string.menu_act_chg_exp_host_del);
		tool(act, 2, 21);
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_overview_mode_b));
		Host.toast(act, R.string.menu_act_chg_over_view_to_on);
		tool(act, 3, 22);
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		tool(act, 4, 23);
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		tool(act, 5, 29);
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_url_long_tap_new_tab_b));
		Host.toast(act, R.string.menu_act_chg_menu_new_tab_to_on);

		// the exception host on a page that is not http: the error toast; item 26: a new tab on Google
		Page.start(web, "file:///android_asset/SpeedDial.html");
		// A file: page has no http host to register, so item 19 shows the error toast.
		Host.click(act, Page.SLOTS[1]);
		Host.toast(act, R.string.menu_act_chg_exp_host_err);
		// Item 26 opens a new tab on the search start page, making two tabs.
		tool(act, 0, 26);
		assertEquals(2, Host.tabs(act).size());
		assertEquals("http://www.google.com/", loaded(Page.cur(act)));
	}

	@Test
	public void appEndClearsTheRestoreStateAndWipesPrivateData() throws Exception {
		PActMain act = Host.startMain();
		// Private mode is set before the load so that destroy wipes history and cookies.
		FPreference.writeBoolean(act, R.string.pref_is_private_mode_b, true);
		PAdBlockWebView web = Page.cur(act);
		Page.start(web, NEWS);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "News");
		Page.finish(web);
		// The tab's restore file exists once the load has finished.
		File restore = Page.restoreFile(act, Host.tabs(act).get(0));
		assertTrue(restore.exists());
		CookieManager.getInstance().setCookie(NEWS, "k=v");

		// W18: the menu's end item ends the screen; on destroy the restore files and the private data go
		shadowOf(act).clickMenuItem(12);
		assertTrue(act.isFinishing());
		// Menu item 12 only finishes the activity. onDestroy then deletes the restore file and
		// empties the current tab list. In private mode it also clears history and cookies.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(act);
		assertFalse(restore.exists());
		assertEquals(0, FPreference.readStringArray(act, R.string.pref_tab_current_list_ss).length);
		assertEquals("0", Host.db(act, "select count(*) from history"));
		assertFalse(CookieManager.getInstance().hasCookies());
	}
}
