/*
 * Checks what the main screen does when it starts: the first-launch setup, the setting-type choice
 * that restarts into tab mode, restoring tabs and opening notes or info pages on later starts, and
 * VIEW intents. It also covers the process-wide jobs begun at start, the analytics hit, the crash
 * handler writing an elog file, and the upgrade-key check, plus the version comparison behind
 * update checks.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** PActMain's start jobs (S1, S4 deluxe, S5, S6) and the process-wide jobs it starts (X1-X3). */
@RunWith(HostRunner.class)
public class PActMainStartJobsTest {
	private static final String NEWS = "http://news.example.org/";

	/**
	 * Collects each tab's current URL in tab order, so one string compare checks both which pages
	 * opened and their order.
	 */
	private static List<String> urls(PActMain act) {
		List<String> urls = new ArrayList<String>();
		for (PFrgMainWeb tab : Host.tabs(act)) urls.add(tab.mWeb.getUrl());
		return urls;
	}

	@Test
	public void coldStartPreparesPrefsDatabaseAlarmAnalyticsCrashLogAndKeyCheck() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		final List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before the screen starts, so the handler the app sets at start passes crashes
		// on to this recorder.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				passedOn.add(e);
			}
		});
		long before = System.currentTimeMillis();
		PActMain act = Host.startMain();

		// S1: first-launch prefs, the database with its own sites and speed-dial slots, the daily alarm
		long rgst = FPreference.readLong(act, R.string.pref_rgst_time_l);
		// The registration time is set during this first start, so it cannot be earlier than the
		// time taken just before.
		assertTrue(rgst >= before);
		assertEquals(1, (int) FPreference.readInt(act, R.string.pref_launch_count_i));
		// Three own sites and nine speed-dial slots are the rows the first start must seed.
		assertEquals("3", Host.db(act, "select count(*) from exception_host where is_my_site=1"));
		assertEquals("9", Host.db(act, "select count(*) from speed_dial"));
		ShadowAlarmManager.ScheduledAlarm alarm = Host.alarm(act);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime > before);

		// X1: the start event hit
		boolean hit = false;
		// Any one Analytics log line carrying the main-screen start event is enough.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Analytics")) hit |= log.msg.contains("screen=メイン {category=起動");
		assertTrue(hit);

		// X2: a crash is written to an elog file with the user key, then passed on
		Throwable boom = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		// The JVM handler is put back at once so later crashes in other tests do not land in the
		// list.
		Thread.setDefaultUncaughtExceptionHandler(jvm);
		assertSame(boom, passedOn.get(0));
		File log = null;
		// Of the elog files in the project directory, the one whose name sorts last is taken.
		for (File f : new File(FFile.getPrjDirPath(act, true)).listFiles()) {
			if (f.getName().startsWith("elog") && (log == null || f.getName().compareTo(log.getName()) > 0)) log = f;
		}
		String txt = new String(FFile.read(act, log.getPath()));
		// Deleted before the asserts, so a failing check still leaves no crash log behind.
		log.delete();
		// The registration time read above is the user key, on a line of its own; the message and
		// exception class follow.
		assertTrue(txt.contains("\n" + rgst + "\n") && txt.contains("boom\njava.lang.IllegalStateException\n"));

		// X3: no upgrade key: not upgraded, the toolbar keeps its locked intro slot
		assertFalse(PCtrlKeyApp.sIsExist);
		// Without the key the fifth toolbar slot keeps id 1 and the toolbar stays unreleased.
		assertEquals(1, (int) FPreference.readInt(act, R.string.pref_tool_bar_item_id_5_i));
		assertFalse(FPreference.readBoolean(act, R.string.pref_tool_bar_is_release_b));
	}

	@Test
	public void deluxeChoiceRestartsIntoTabModeWithTitledTabs() throws Exception {
		PActMain act = Host.launch();

		// S4: deluxe turns tabs and the toolbar on and restarts the screen
		Host.click(R.id.stgTypeDlgBtnDeluxe);
		Host.toast(act, R.string.restart_app);
		assertTrue(act.isFinishing());
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_use_tab_b));
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_use_tool_bar_b));
		assertEquals(28, (int) FPreference.readInt(act, R.string.pref_tool_bar_item_id_5_i));
		// Destroying the finishing screen lets the restart intent be read from the
		// started-activity queue.
		Host.destroy(act);
		Intent restart = shadowOf(act).getNextStartedActivity();
		assertEquals(PActMain.class.getName(), restart.getComponent().getClassName());

		PActMain tabbed = Host.launch(restart);
		assertFalse(tabbed.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		// One page gives two action-bar tabs, as the bar holds one tab more than there are pages.
		assertEquals(2, tabbed.getActionBar().getTabCount());
		assertEquals("[http://m.yahoo.co.jp/]", urls(tabbed).toString());

		// W5 in tab mode: the title labels the tab, in two lines of at most 7
		PAdBlockWebView web = Page.cur(tabbed);
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Yahoo! JAPAN News");
		// The 17-character title becomes its first seven characters, a line break and the next
		// seven; the last three are dropped.
		assertEquals("Yahoo! \nJAPAN N", tabbed.getActionBar().getTabAt(0).getText().toString());
	}

	@Test
	public void laterStartsRestoreTabsAfterAnAbnormalEndAndOpenNotesAndInfoPages() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Page.cur(act);
		Page.start(web, NEWS);
		Page.finish(web);
		// Finishing a load writes the tab's restore file, which the next start reads back.
		assertTrue(Page.restoreFile(act, Host.tabs(act).get(0)).exists());

		// S5: the process dies (no onDestroy); the next start, after an update, restores the tab and shows the notes
		FPreference.writeString(act, R.string.pref_last_show_upd_note_ver_name_s, "0.9.0");
		PActMain second = Host.launch();
		String notes = act.getString(R.string.help_page_url) + "update/1.0.0.html";
		assertEquals("[" + NEWS + ", " + notes + "]", urls(second).toString());

		// a normal end; once the info time has come, the next start opens the homepage and the unread info page
		Host.destroy(second);
		PInfoDao.Info info = new PInfoDao.Info();
		info.mId = 7;
		info.mUrl = "http://info.example.org/7.html";
		PInfoDao.rgstIfNotExist(Host.db(act), info);
		FPreference.writeLong(act, R.string.pref_info_able_show_start_time_l, 0L);
		PActMain third = Host.launch();
		assertEquals("[http://m.yahoo.co.jp/, " + info.mUrl + "]", urls(third).toString());
		assertEquals("1", Host.db(act, "select is_read from info where id=7"));
		// The expected value is 7 × 24 × 3600 × 1000 = 604,800,000 ms, one week after the 0
		// written above rather than after the current clock.
		assertEquals(7L * 24 * 3600 * 1000, (long) FPreference.readLong(act, R.string.pref_info_able_show_start_time_l));

		// an abnormal end whose restore file cannot be read still opens the homepage
		FPreference.writeStringArray(act, R.string.pref_tab_current_list_ss, new String[]{"999"});
		assertEquals("[http://m.yahoo.co.jp/]", urls(Host.launch()).toString());
	}

	@Test
	public void viewIntentsOpenTheirPageFirstOrInANewTab() throws Exception {
		// S5 with a VIEW start: only that page, its first load neither blocked (a nend host) nor handed to another app
		String nend = "http://ad.nend.net/click";
		PActMain act = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(nend)));
		Host.click(R.id.stgTypeDlgBtnSimple);
		assertEquals("[" + nend + "]", urls(act).toString());
		PAdBlockWebView web = Page.cur(act);
		Page.start(web, nend);
		assertTrue(web.mIsMySite);

		// S6: while running, a VIEW intent opens a new tab; an intent without data is ignored
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(act, new Intent(Intent.ACTION_VIEW, Uri.parse(NEWS)));
		Host.idle();
		assertEquals(2, Host.tabs(act).size());
		Host.toast(act, R.string.tab_create_msg);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(act, new Intent(Intent.ACTION_VIEW));
		Host.idle();
		assertEquals(2, Host.tabs(act).size());

		// a blank current tab is reused, with the nend host's first load unblocked
		web = Page.cur(act);
		// A current tab on about:blank is reused, so the next VIEW intent loads there instead of
		// adding a third tab.
		Page.start(web, "about:blank");
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(act, new Intent(Intent.ACTION_VIEW, Uri.parse(nend)));
		Host.idle();
		assertEquals(2, Host.tabs(act).size());
		assertEquals(nend, shadowOf(web).getLastLoadedUrl());
		Page.start(web, nend);
		assertTrue(web.mIsMySite);
	}

	@Test
	public void checkUpdateComparesVersionNamesWithThisOne() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals("1.0.0", FUtil.getVerName(app));
		// Expected results: 0 for the same or an older name, 1 for a higher third part, 2 for a
		// higher first or second part, -1 unless there are three numeric parts; 1.0.10 giving 1
		// shows parts compare as numbers, not text.
		String[] latest = {"1.0.0", "0.9.9", "1.0.1", "1.0.10", "1.1.0", "2.0.0", "1.0", "1.x.0"};
		int[] state = {0, 0, 1, 1, 2, 2, -1, -1};
		for (int i = 0; i < latest.length; i++) assertEquals(latest[i], state[i], FUtil.checkUpdate(app, latest[i]));
	}
}
