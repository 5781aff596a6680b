/*
 * Tests the block-list screen end to end. openBlockList fills the database with two local and two
 * downloaded hosts, then loads a page whose requests hit one host of each kind plus an unlisted
 * one. It then opens the screen through the block-status dialog. rows turns a tab's visible rows
 * into one line, so each assertion compares a whole tab at once. The second test feeds the edit
 * dialog bad and duplicate hosts and checks that nothing changes.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** PActBlockList opened from the block-status dialog of a page that had requests blocked (BL). */
@RunWith(HostRunner.class)
public class PActBlockListTest {
	/**
	 * Set by openBlockList before each test's steps.
	 */
	private PActBlockList bl;
	/**
	 * The app database that the checks read through PBlockListDao.
	 */
	private PSQLite db;

	/**
	 * Two local entries (as K1 registers them) and two downloaded ones (as S2 stores them); the page loads from one
	 * of each and from a host not listed; then the block-status dialog's block-list button.
	 */
	private void openBlockList() throws Exception {
		PActMain main = Host.startMain();
		db = Host.db(main);
		PBlockListDao.insertLocal(main, db, "ads.example.com", "http://news.example.jp/", 0);
		PBlockListDao.insertLocal(main, db, "track.example.net", "http://news.example.jp/", 0);
		PBlockListDao.rgstFomuraData(db, "banner.example.org\nother.example.org\n".getBytes());
		PAdBlockWebView web = Host.tabs(main).get(0).mWeb;
		web.loadUrl("http://news.example.jp/");
		Page.start(web, "http://news.example.jp/");
		// The unlisted host is requested too, yet tab 0 shows only the two requested hosts that
		// are listed.
		for (String url : new String[] {"http://ads.example.com/a.js", "http://banner.example.org/b.png", "http://cdn.example.jp/c.css"}) {
			Page.req(web, url);
		}
		Host.click(main, R.id.webActBarImgBtnBlock);
		Host.click(R.id.blockStsDlgBtnBlockList);
		bl = Host.open(main, PActBlockList.class);
	}

	/** The rows as shown: host, "off" when unblocked, "edit" when the edit button shows. */
	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Only laid-out children are read, so hosts scrolled off screen are left out of the line.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(i == 0 ? "" : ", ").append(Host.text(row, R.id.blockListRowLblHost));
			if (!((ToggleButton) row.findViewById(R.id.blockListRowTglUse)).isChecked()) s.append(" off");
			if (row.findViewById(R.id.blockListRowImgBtnEdit).getVisibility() == View.VISIBLE) s.append(" edit");
		}
		return s.toString();
	}

	@Test
	public void blShowsThreeTabsAndTurnsEditsAndDeletesEntries() throws Exception {
		openBlockList();
		// Tab 0 holds the page's blocked hosts; the local one shows an edit button and the
		// downloaded one does not.
		assertEquals("ads.example.com edit, banner.example.org", rows(Host.tab(bl, 0)));
		ListView local = Host.tab(bl, 1);
		assertEquals("ads.example.com edit, track.example.net edit", rows(local));
		ListView downloaded = Host.tab(bl, 2);
		assertEquals("banner.example.org, other.example.org", rows(downloaded));

		// Only a local change is marked for the next upload (B3 clears the mark after uploading).
		FPreference.writeBoolean(bl, R.string.pref_is_upd_local_block_b, false);
		// Turning off a downloaded host unblocks it but leaves the upload mark false.
		Host.click(downloaded, 0, R.id.blockListRowTglUse);
		assertEquals(PBlockListDao.GET_BLOCK_INFO_NOT_BLOCK, PBlockListDao.getBlockInfo(db, "banner.example.org", true, null));
		assertFalse(FPreference.readBoolean(bl, R.string.pref_is_upd_local_block_b));
		// Tab 1 is selected again before its row is clicked, so the view found by tag is the one
		// now shown.
		local = Host.tab(bl, 1);
		Host.click(local, 0, R.id.blockListRowTglUse);
		assertEquals(PBlockListDao.GET_BLOCK_INFO_NOT_BLOCK, PBlockListDao.getBlockInfo(db, "ads.example.com", true, null));
		assertTrue(FPreference.readBoolean(bl, R.string.pref_is_upd_local_block_b));
		// With both of the page's hosts turned off, tab 0 has no rows.
		assertEquals("", rows(Host.tab(bl, 0)));

		local = Host.tab(bl, 1);
		Host.click(local, 1, R.id.blockListRowImgBtnEdit);
		AlertDialog dlg = Host.dialog();
		EditText host = (EditText) dlg.findViewById(R.id.blockEditDlgEditHost);
		assertEquals("track.example.net", host.getText().toString());
		host.setText("pixel.example.net");
		Host.click(R.id.blockEditDlgBtnYes);
		Host.toast(bl, R.string.block_edit_ok, "pixel.example.net");
		assertFalse(dlg.isShowing());
		// The edit replaces the host in place; ads stays off, and the toast carries the new host.
		assertEquals("ads.example.com off edit, pixel.example.net edit", rows(local));

		Host.click(local, 0, R.id.blockListRowImgBtnEdit);
		// Delete removes both the row and the database entry, so the lookup reports that the host
		// does not exist.
		Host.click(R.id.blockEditDlgBtnDel);
		assertEquals("pixel.example.net edit", rows(local));
		assertEquals(PBlockListDao.GET_BLOCK_INFO_NOT_EXIST, PBlockListDao.getBlockInfo(db, "ads.example.com", true, null));
	}

	@Test
	public void blockEditRefusesAnInvalidOrExistingHost() throws Exception {
		openBlockList();
		ListView local = Host.tab(bl, 1);
		Host.click(local, 1, R.id.blockListRowImgBtnEdit);
		AlertDialog dlg = Host.dialog();
		EditText host = (EditText) dlg.findViewById(R.id.blockEditDlgEditHost);
		// Each input pairs with the toast at the same index: empty, two-letter, 256 characters
		// long, containing an underscore, and a host already in the downloaded list.
		String[] inputs = {"", "a.jp", new String(new char[256]).replace('\0', 'a'), "ad_s.example.com", "other.example.org"};
		String[] toasts = {bl.getString(R.string.block_edit_valid_host_empty), bl.getString(R.string.block_edit_valid_host_min),
				bl.getString(R.string.block_edit_valid_host_max), bl.getString(R.string.block_edit_valid_host_chara),
				String.format(bl.getString(R.string.block_edit_check_exist), "other.example.org")};
		for (int i = 0; i < inputs.length; i++) {
			host.setText(inputs[i]);
			Host.click(R.id.blockEditDlgBtnYes);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// After every refusal, the dialog stays open and the entry stays blocked under its old
		// host.
		assertTrue(dlg.isShowing());
		assertEquals(PBlockListDao.GET_BLOCK_INFO_IS_BLOCK, PBlockListDao.getBlockInfo(db, "track.example.net", true, null));
		assertEquals("ads.example.com edit, track.example.net edit", rows(local));
	}
}
