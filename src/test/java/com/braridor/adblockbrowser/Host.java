package com.braridor.adblockbrowser;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** PActMain from the launcher, past the first run's setting-type dialog (simple): one tab, on the homepage. */
	static PActMain startMain() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		PActMain act = Robolectric.buildActivity(PActMain.class, launch).setup().get();
		settle(act);
		dialog().findViewById(R.id.stgTypeDlgBtnSimple).performClick();
		idle();
		return act;
	}

	/** Starts the screen that `from` has just asked for, as the platform would. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		T act = Robolectric.buildActivity(cls, next.intent).setup().get();
		idle();
		return act;
	}

	/** Hands the result that `child` finished with back to `from`, as the platform would. */
	static void handBack(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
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
