package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PActMainStartTest {

	@Test
	public void firstRunAsksForTheSettingTypeAndSimpleOpensTheHomepage() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PActMain act = Robolectric.buildActivity(PActMain.class, launch).setup().get();
		Host.settle(act);

		AlertDialog dlg = Host.dialog();
		assertEquals(act.getString(R.string.srg_type_dlg_title), shadowOf(dlg).getTitle().toString());

		dlg.findViewById(R.id.stgTypeDlgBtnSimple).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(Host.dialog());
		List<PFrgMainWeb> tabs = Host.tabs(act);
		assertEquals(1, tabs.size());
		assertEquals("http://m.yahoo.co.jp/", shadowOf(tabs.get(0).mWeb).getLastLoadedUrl());
	}
}
