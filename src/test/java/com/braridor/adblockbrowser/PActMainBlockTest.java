/*
 * Drives the main screen's blocking flows under Robolectric. The flows are the block-status
 * dialog's checkboxes and what they store, click-to-block mode offering the next intercepted
 * request for registration, registering a host or its parent domain from a long-pressed image, and
 * the host-text validator. Each test starts the screen through Host and steps the page through
 * Page. It then checks the dialogs, toasts, preferences and database rows the app wrote. The
 * helpers return whichever dialog Host reports as current, so every step relies on the step before
 * having opened or closed the right one.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** K1 register a host to block, K2 the block-status dialog, K3 click-to-block. */
@RunWith(HostRunner.class)
public class PActMainBlockTest {

	/**
	 * AlertDialog does not expose its title, so it is read from the shadow; tests compare it
	 * against entries of block_sts_dlg_titles.
	 */
	private static String title(AlertDialog dlg) {
		return shadowOf(dlg).getTitle().toString();
	}

	/**
	 * Taps the action bar's block button and returns the newest dialog, which callers expect to be
	 * the block-status dialog.
	 */
	private static AlertDialog blockStatus(PActMain act) {
		Host.click(act, R.id.webActBarImgBtnBlock);
		return Host.dialog();
	}

	/** A long press on an image, then the menu's block row: K1's dialog. */
	private static AlertDialog longPressBlock(PActMain act, PAdBlockWebView web, String imgUrl) {
		// For an image hit, row 0 of the long-press menu is the block row; picking it opens the
		// registration dialog, or nothing when the URL has no host.
		Page.longPress(web, WebView.HitTestResult.IMAGE_TYPE, imgUrl);
		Host.pick(0);
		return Host.dialog();
	}

	@Test
	public void blockStatusDialogThenClickToBlockOffersTheNextRequest() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.load(act, "http://news.example.com/top");
		// Titles in use here: titles[2] with blocking on and no exception, titles[1] once the page
		// host is an exception, and titles[0] with blocking off.
		String[] titles = act.getResources().getStringArray(R.array.block_sts_dlg_titles);

		AlertDialog dlg = blockStatus(act);
		assertEquals(titles[2], title(dlg));
		// These three clicks turn on other-link suppression, add the page host as a suppression
		// exemption, and turn on block removal; the asserts read each back.
		dlg.findViewById(R.id.blockStsDlgChkSuppress).performClick();
		dlg.findViewById(R.id.blockStsDlgChkSuppressExp).performClick();
		dlg.findViewById(R.id.blockStsDlgChkBlockRemove).performClick();
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_other_link_suppress_b));
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_block_remove_b));
		assertEquals("news.example.com", Host.db(act, "select host from other_link_suppress_exp_host"));
		// Kept as one View across the toggles so its enabled state can be checked after each one.
		View clickBlock = dlg.findViewById(R.id.blockStsDlgBtnClickBlock);
		// Registering the page host as an exception (is_my_site=0) also disables click-to-block,
		// since such a page blocks nothing.
		dlg.findViewById(R.id.blockStsDlgChkExp).performClick();
		assertEquals("news.example.com", Host.db(act, "select host from exception_host where is_my_site=0"));
		assertEquals(titles[1], title(dlg));
		assertFalse(clickBlock.isEnabled());
		// Unticking deletes that row again, so the query returns null.
		dlg.findViewById(R.id.blockStsDlgChkExp).performClick();
		assertNull(Host.db(act, "select host from exception_host where is_my_site=0"));
		// Blocking off is stored in the preference and disables click-to-block; ticking it back
		// re-enables the button.
		dlg.findViewById(R.id.blockStsDlgChkBlock).performClick();
		assertFalse(FPreference.readBoolean(act, R.string.pref_is_block_enable_b));
		assertEquals(titles[0], title(dlg));
		assertFalse(clickBlock.isEnabled());
		dlg.findViewById(R.id.blockStsDlgChkBlock).performClick();
		assertTrue(clickBlock.isEnabled());
		// the suppression exemption ticked first is still there
		assertEquals("news.example.com", Host.db(act, "select host from other_link_suppress_exp_host"));

		// K3: click-to-block, then the next request the page makes is offered for blocking
		clickBlock.performClick();
		// Runs posted main-looper work so the dialog closes and both click-block bars appear.
		Host.idle();
		assertNull(Host.dialog());
		assertEquals(View.VISIBLE, act.findViewById(R.id.mainClickBlockBar).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.mainLayoutClickBlockDis).getVisibility());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// In click-to-block mode the first request gets a non-null response. Once the looper runs,
		// the mode ends, the bar hides, and the registration dialog opens for that request's host.
		assertNotNull(client.shouldInterceptRequest(web, "http://x.ads.sample.org/a.js"));
		Host.idle();
		assertEquals(View.GONE, act.findViewById(R.id.mainClickBlockBar).getVisibility());

		// K1: the host, or its parent domain under "advanced"
		dlg = Host.dialog();
		TextView host = (TextView) dlg.findViewById(R.id.blockRgstDlgEditHost);
		assertEquals("x.ads.sample.org", host.getText().toString());
		// The advanced panel offers the parent domain: for x.ads.sample.org the button reads
		// ".ads.sample.org", the first label removed and the leading dot kept.
		dlg.findViewById(R.id.blockRgstDlgLblAdvance).performClick();
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.blockRgstDlgLayoutAdvanceDetail).getVisibility());
		Button parent = (Button) dlg.findViewById(R.id.blockRgstDlgBtnLowLvlDomain);
		assertEquals(".ads.sample.org", parent.getText().toString());
		parent.performClick();
		Host.click(R.id.blockRgstDlgBtnYes);
		Host.toast(act, R.string.web_rgst_block_ok);
		// The query joins host, is_block, is_fomura and page_url, so the row must be a blocked
		// plain host tied to the page it was registered from.
		assertEquals(".ads.sample.org|1|0|http://news.example.com/top",
				Host.db(act, "select host||'|'||is_block||'|'||is_fomura||'|'||page_url from block_list where is_fomura=0"));
		// Registering also marks the local list as updated and reloads the page exactly once.
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_upd_local_block_b));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		assertNull(Host.dialog());

		// The bar's end button leaves the mode: links load again
		blockStatus(act);
		// Re-entering the mode, then ending it from the bar, must leave links loading normally and
		// open no dialog afterwards.
		Host.click(R.id.blockStsDlgBtnClickBlock);
		act.findViewById(R.id.webClickBlockBarImgBtnEnd).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.mainClickBlockBar).getVisibility());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://news.example.com/next"));
		Host.idle();
		assertNull(Host.dialog());
	}

	@Test
	public void longPressBlockRemovesTheTagsCountsTheHostAndWarnsForTheOwnHost() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		// loadUrl then Page.start puts the page in its loading phase, so registration takes the
		// remove-while-loading path.
		web.loadUrl("http://www.shop.example.com/");
		Page.start(web, "http://www.shop.example.com/");

		// while the page loads, the tags of a newly blocked host are removed at once
		AlertDialog dlg = longPressBlock(act, web, "http://img.ads.sample.org/b.png");
		// The dialog's host field starts with the image URL's host.
		assertEquals("img.ads.sample.org", ((TextView) dlg.findViewById(R.id.blockRgstDlgEditHost)).getText().toString());
		Host.click(R.id.blockRgstDlgBtnYes);
		assertEquals(act.getString(R.string.web_rgst_block_ok) + "\n" + act.getString(R.string.long_tap_block_info),
				ShadowToast.getTextOfLatestToast());
		// The removal script injected into the page carries the new host in single quotes.
		assertTrue(Page.device(web).getLastScript().contains("'img.ads.sample.org'"));
		assertNull(Host.dialog());

		// K2 counts what the page's next load blocked, and hands it to the block list
		Page.load(act, "http://www.shop.example.com/");
		// On the next load the listed host's request is blocked and counted, while the page's own
		// CDN request passes.
		assertNotNull(Page.req(web, "http://img.ads.sample.org/c.png"));
		assertNull(Page.req(web, "http://cdn.shop.example.com/x.js"));
		dlg = blockStatus(act);
		// titles[3] is a format string; with one blocked host on this load it is formatted with 1.
		assertEquals(String.format(act.getResources().getStringArray(R.array.block_sts_dlg_titles)[3], 1), title(dlg));
		Host.click(R.id.blockStsDlgBtnBlockList);
		Intent list = shadowOf(act).getNextStartedActivity();
		assertEquals(PActBlockList.class.getName(), list.getComponent().getClassName());
		// The block-list screen receives the hosts blocked on this page as the "blockHosts" extra.
		assertArrayEquals(new String[]{"img.ads.sample.org"}, list.getStringArrayExtra("blockHosts"));

		// Blocking a host the page itself is on warns after the dialog closes
		dlg = longPressBlock(act, web, "http://shop.example.com/ad.png");
		Host.click(R.id.blockRgstDlgBtnYes);
		assertEquals(act.getString(R.string.block_host_alert), shadowOf(Host.dialog()).getMessage().toString());
	}

	@Test
	public void anImageWithNoHostGetsTheErrorToastAndNoDialog() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.load(act, "http://news.example.com/top");
		// A data: URL has no host, so no dialog opens and the error toast is shown instead.
		assertNull(longPressBlock(act, web, "data:image/png;base64,iVBORw0KGgo="));
		Host.toast(act, R.string.web_rgst_block_err);
	}

	@Test
	public void checkHostTextAcceptsFiveTo255LettersDigitsDotsAndHyphens() {
		Context c = RuntimeEnvironment.getApplication();
		// "a.com" plus 250 letters is exactly 255 characters, the accepted maximum; one more
		// character gives 256 and the max message.
		String s255 = "a.com" + "x".repeat(250);
		assertEquals(c.getString(R.string.block_edit_valid_host_empty), PBlockListDao.checkHostText(c, ""));
		// Four characters is below the five-character minimum.
		assertEquals(c.getString(R.string.block_edit_valid_host_min), PBlockListDao.checkHostText(c, "a.jp"));
		assertNull(PBlockListDao.checkHostText(c, "a-b.c"));
		assertNull(PBlockListDao.checkHostText(c, s255));
		assertEquals(c.getString(R.string.block_edit_valid_host_max), PBlockListDao.checkHostText(c, s255 + "x"));
		// An underscore or a slash falls outside letters, digits, dots and hyphens, so both get
		// the character message.
		assertEquals(c.getString(R.string.block_edit_valid_host_chara), PBlockListDao.checkHostText(c, "ads_1.com"));
		assertEquals(c.getString(R.string.block_edit_valid_host_chara), PBlockListDao.checkHostText(c, "ads.com/x"));
	}
}
