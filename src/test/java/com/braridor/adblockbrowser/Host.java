package com.braridor.adblockbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the tests and the start share to drive the app on Robolectric. */
class Host {
	/** Runs the main looper until the activity's background job (threadPrcStart) has ended. */
	static void settle(FActivity act) throws Exception {
		Field thread = FActivity.class.getDeclaredField("mThread");
		thread.setAccessible(true);
		long end = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (thread.get(act) == null) return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("background job still running");
	}

	/** The dialog on top, or null. */
	static AlertDialog dialog() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		return dlg != null && dlg.isShowing() ? dlg : null;
	}

	static List<PFrgMainWeb> tabs(PActMain act) {
		List<PFrgMainWeb> tabs = new ArrayList<PFrgMainWeb>();
		for (Fragment frg : act.getFragmentManager().getFragments()) {
			if (frg instanceof PFrgMainWeb) tabs.add((PFrgMainWeb) frg);
		}
		return tabs;
	}

	/** What the main screen shows: the dialog's title, or the URL bar and the tabs. */
	static String screen(PActMain act) {
		AlertDialog dlg = dialog();
		if (dlg != null) return "dialog: " + shadowOf(dlg).getTitle();
		StringBuilder s = new StringBuilder("URL bar: "
				+ ((TextView) act.findViewById(R.id.webActBarLblUrl)).getText() + ", tabs: " + tabs(act).size());
		for (PFrgMainWeb tab : tabs(act)) s.append("\n  tab: ").append(shadowOf(tab.mWeb).getLastLoadedUrl());
		return s.toString();
	}
}
