/*
 * Drives the block-list update paths against a local UpdateServer that serves whatever files a
 * test writes into its temporary folder. The tests then check preferences, block_list rows,
 * uploaded forms and alarms. Each test writes defines.txt and block_fomura.txt before the main
 * screen starts, because the first start reads them. Later rewrites of those files take effect
 * when the hidden URL is typed or an alarm fires. fireAlarm stands in for the system: it sends the
 * pending alarm, starts the service the receiver asks for, and waits until the receiver unbinds
 * it.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubs.server.UpdateServer;

/** The block-list update jobs (S2, B1-B3, S3, UP) against the replacement server, started for each test. */
@RunWith(HostRunner.class)
public class BlockListUpdateTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so served files and uploads
	 * never leak from one test into the next.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private Path mDir;
	private PSQLite mDb;

	@Before
	public void startServer() throws Exception {
		mDir = mTmp.getRoot().toPath();
		// The server reads the files to serve from mDir, and uploads() finds the files it writes
		// there.
		UpdateServer.start(mDir);
	}

	@After
	public void stopServer() {
		UpdateServer.stop();
	}

	private void serve(String name, String text) throws Exception {
		Files.write(mDir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/** defines.txt: latest version, ad delay 500 ms, 12 h without ads, key app released, 48 h without info, no info, update URL. */
	private static String defines(String latestVerName, String updateUrl) {
		// Example: defines("1.0.0", "") gives seven lines, 1.0.0, 500, 12, 1, 48, then an empty
		// info line and an empty URL line.
		return latestVerName + "\n500\n12\n1\n48\n\n" + updateUrl + "\n";
	}

	/** The first start while the server has these files: PActMain past the setting-type dialog. */
	private PActMain firstStart(String defines, String blockList) throws Exception {
		// Both files must be served before startMain, because the first start fetches them.
		serve("defines.txt", defines);
		serve("block_fomura.txt", blockList);
		PActMain act = Host.startMain();
		mDb = Host.db(act);
		return act;
	}

	/** host → is_block of the rows from the server's list (isFomura 1) or the user's (0). */
	private Map<String, Integer> rows(int isFomura) {
		// A TreeMap sorts by host, so toString gives a stable text such as {ads.example=1,
		// track.example=1}.
		Map<String, Integer> rows = new TreeMap<String, Integer>();
		Cursor cur = mDb.read("select host,is_block from block_list where is_fomura=" + isFomura);
		while (cur.moveToNext()) rows.put(cur.getString(0), cur.getInt(1));
		cur.close();
		return rows;
	}

	/** Types url into the URL bar and commits it, as the user would. */
	private static void typeUrl(PActMain act, String url) throws Exception {
		Host.click(act, R.id.webActBarLblUrl);
		EditText edit = (EditText) act.findViewById(R.id.webSrchBarEditUrl);
		edit.setText(url);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Settles after the Done action so the assertions see the result of whatever the typed URL
		// started.
		Host.settle(act);
	}

	@Test
	public void firstRunLoadsTheListAndTheHiddenUrlReloadsItKeepingLocalAndUnblockedHosts() throws Exception {
		// The list uses CRLF line ends, yet the expected rows hold bare host names.
		PActMain act = firstStart(defines("1.0.0", ""), "ads.example\r\ntrack.example\r\n");
		assertEquals("{ads.example=1, track.example=1}", rows(1).toString());
		assertEquals(500, (int) FPreference.readInt(act, R.string.pref_ad_delay_i));
		// These come from defines: the second line is the 500 ms delay, and the fourth line, 1,
		// sets the key-app flag.
		assertTrue(FPreference.readBoolean(act, R.string.pref_is_release_key_app_b));

		// the user blocks a host of his own and unblocks one of the list; the server's list then names both
		PBlockListDao.insertLocal(act, mDb, "local.example", "http://page.example/", 0);
		PBlockListDao.updateIsBlock(act, mDb, "track.example", false);
		// The new list also names the user's host and the unblocked one, and has an empty line
		// that must not become a row.
		serve("block_fomura.txt", "ads.example\nlocal.example\ntrack.example\n\nnew.example\n");
		typeUrl(act, "http://abb19247");

		// track.example keeps is_block 0 and new.example is added, while local.example stays only
		// among the user's rows.
		assertEquals("{ads.example=1, new.example=1, track.example=0}", rows(1).toString());
		assertEquals("{local.example=1}", rows(0).toString());
		// The hidden URL is not loaded: the tab still shows the start page.
		assertEquals("http://m.yahoo.co.jp/", shadowOf(Host.tabs(act).get(0).mWeb).getLastLoadedUrl());
	}

	@Test
	public void malformedDefinesStoresNothing() throws Exception {
		// an odd number of info fields
		PActMain act = firstStart("1.1.0\n500\n12\n1\n48\n3,http://info.example/,4\n\n", "ads.example\n");
		// With the malformed file nothing is kept: not the 1.1.0 version, not the delay, not the
		// info row, and the block list is not loaded either.
		assertEquals("1.0.0", FPreference.readString(act, R.string.pref_latest_ver_name_s));
		assertEquals(0, (int) FPreference.readInt(act, R.string.pref_ad_delay_i));
		assertFalse(FPreference.readBoolean(act, R.string.pref_is_init_fomura_block_b));
		assertFalse(mDb.exist("info", "1=1"));
		assertEquals("{}", rows(1).toString());
	}

	/**
	 * Fires the next alarm as the system would, lets the service that the receiver starts and binds
	 * run, and waits until the receiver has ended it.
	 */
	private ScheduledAlarm fireAlarm() throws Exception {
		ScheduledAlarm alarm = Host.alarm(mApp);
		// The service is built by hand and its binder is registered, so the receiver's bindService
		// connects to this instance.
		ServiceController<PServiceUpdBlock> svc = Robolectric.buildService(PServiceUpdBlock.class).create();
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName(mApp, PServiceUpdBlock.class), svc.get().onBind(null));
		// Counts the unbinds made so far; the receiver's unbind at the end of the job adds exactly
		// one.
		int ended = shadowOf(mApp).getUnboundServiceConnections().size();
		alarm.operation.send();
		Host.idle();
		// The start that the receiver requested is delivered by hand, because the test has to run
		// the service itself.
		svc.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 1);
		// Polls for up to 1500 × 20 ms, or 30 s, because the job runs off the main thread and only
		// the unbind shows that it ended.
		for (int i = 0; i < 1500 && shadowOf(mApp).getUnboundServiceConnections().size() == ended; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		assertEquals(ended + 1, shadowOf(mApp).getUnboundServiceConnections().size());
		return alarm;
	}

	private File[] uploads() {
		return mDir.toFile().listFiles((dir, name) -> name.startsWith("upload-"));
	}

	@Test
	public void theAlarmSetByTheMainScreenSyncsAndUploadsOnlyWhenTheAppIsInTheBackground() throws Exception {
		PActMain act = firstStart(defines("1.0.0", ""), "ads.example\n");
		PBlockListDao.insertLocal(act, mDb, "local.example", "http://page.example/", 0);
		File log = new File(FFile.getPrjDirPath(act, true), "elog20250101000000000");
		FFile.write(act, log.getPath(), "crash text\n".getBytes());
		// From now on the server lists no hosts, so a real sync empties the server rows.
		serve("block_fomura.txt", ""); // the server now lists no hosts

		// the app is on screen: the service fetches defines.txt only
		ScheduledAlarm alarm = fireAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(PAlermerUpdBlock.getNextLaunchTime(act), alarm.triggerAtTime);
		// In the foreground, the job neither uploads nor fetches the list: ads.example is still
		// there.
		assertEquals(0, uploads().length);
		assertEquals("{ads.example=1}", rows(1).toString());

		// the next day the alarm starts a new process, where PActMain never ran, in the background
		FUncaughtExceptionHandler.sCntxt = null;
		RunningAppProcessInfo proc = new RunningAppProcessInfo(mApp.getPackageName(), 1, null);
		proc.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		// A cached-importance process entry makes the app look as if it is in the background to
		// the code that checks.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proc));
		fireAlarm();

		assertEquals("{}", rows(1).toString());
		assertEquals(1, uploads().length);
		Map<String, String> form = UpdateServer.fields(Files.readAllBytes(uploads()[0].toPath()));
		assertEquals(FPreference.readLong(act, R.string.pref_rgst_time_l) + "", form.get("uid"));
		assertTrue(form.get("lclBlkTxt").startsWith("locale:" + Locale.getDefault().getLanguage() + "\nlocal.example\t"));
		int i = Integer.parseInt(form.get("errFileNum")) - 1;
		while (i > 0 && !log.getName().equals(form.get("errFileName" + i))) i--;
		assertEquals(log.getName(), form.get("errFileName" + i));
		assertEquals("crash text\n", form.get("errFileTxt" + i));
		// split with -1 keeps the empty piece after the last newline, so pieces minus one counts
		// lines: "a\nb\n" gives 3 − 1 = 2.
		assertEquals(43, form.get("settings").split("\n", -1).length - 1);
		assertEquals("1", form.get("appVerCode"));
		assertFalse(FPreference.readBoolean(act, R.string.pref_is_upd_local_block_b));
		// After a successful upload the local-update flag is cleared and the uploaded crash log is
		// deleted.
		assertFalse(log.exists());

		// a new schedule with other values replaces the pending alarm's values
		Bundle prm = new Bundle();
		prm.putString("k", "1");
		FAlermer.setNextLaunch(act, PAlermerUpdBlock.class, alarm.triggerAtTime, prm);
		prm.putString("k", "2");
		FAlermer.setNextLaunch(act, PAlermerUpdBlock.class, alarm.triggerAtTime, prm);
		// Both calls use the same time and class, and the pending alarm carries the second call's
		// extra, "2".
		assertEquals("2", shadowOf(Host.alarm(act).operation).getSavedIntent().getStringExtra("k"));

		// a service ended before its bind came back leaves nothing bound or registered
		FServiceManager mngr = new FServiceManager(null, -1L, -1L);
		mngr.startServicePrc(act, PServiceUpdBlock.class, new Bundle());
		// Ending the service straight after starting it, before any bind result arrives, must
		// still leave no connection and no receiver behind.
		mngr.endServicePrc(act, PServiceUpdBlock.class);
		assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
		assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(PServiceUpdBlock.class.getName())));
	}

	@Test
	public void newerPatchIsOfferedOnceNewerMinorForcesTheUpdateScreenWhichDownloadsTheFile() throws Exception {
		String updateUrl = "https://app-server.example/dl/AdBlockBrowser.apk";
		serve("defines.txt", defines("1.0.1", updateUrl));
		serve("block_fomura.txt", "ads.example\n");
		serve("AdBlockBrowser.apk", "update bytes");
		PActMain act = Host.launch();
		// A newer patch version, 1.0.1, is only offered with a dialog, and here it is declined.
		assertEquals(act.getString(R.string.update_cnfm_title), shadowOf(Host.dialog()).getTitle().toString());
		Host.answer(false);

		// the next start does not offer 1.0.1 again: it goes on to the setting-type dialog
		act = Host.startMain();

		serve("defines.txt", defines("1.1.0", updateUrl));
		typeUrl(act, "http://abb19247");
		// A newer minor version, 1.1.0, shows the must_update toast and opens the update screen.
		Host.toast(act, R.string.must_update);
		PActUpdate upd = Host.open(act, PActUpdate.class);
		upd.findViewById(R.id.updateBtmUpdAuto).performClick();
		Host.settle(upd);
		File apk = new File(FFile.getSdPath(upd), "AdBlockBrowser.apk");
		assertEquals("update bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
		Intent install = shadowOf(upd).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The downloaded file is handed to an ACTION_VIEW intent by its path on the SD card.
		assertEquals(apk.getPath(), install.getData().getPath());
	}
}
