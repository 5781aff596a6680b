/*
 * Checks the first launch: the setting-type dialog appears before any page, and choosing simple
 * opens one homepage tab.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(HostRunner.class)
public class PActMainStartTest {

	@Test
	public void firstRunAsksForTheSettingTypeAndSimpleOpensTheHomepage() throws Exception {
		PActMain act = Host.launch();

		AlertDialog dlg = Host.dialog();
		assertEquals(act.getString(R.string.srg_type_dlg_title), shadowOf(dlg).getTitle().toString());

		Host.click(R.id.stgTypeDlgBtnSimple);

		// The simple choice closes the dialog and only then loads the homepage.
		assertNull(Host.dialog());
		List<PFrgMainWeb> tabs = Host.tabs(act);
		assertEquals(1, tabs.size());
		assertEquals("http://m.yahoo.co.jp/", shadowOf(tabs.get(0).mWeb).getLastLoadedUrl());
	}
}
