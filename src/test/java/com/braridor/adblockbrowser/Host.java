/*
 * Drives the app under Robolectric from the outside. It starts activities, carries intents and
 * results between them as the platform would, and presses views, list rows, dialog buttons and
 * keys. It reads back toasts, broadcasts, alarms and the database. Nearly every action ends by
 * idling the main looper, so posted work has run before the next assertion. dialog and the methods
 * built on it act on Robolectric's latest alert dialog, that is, the one shown last.
 */
package com.braridor.adblockbrowser;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** What the tests and the start share to drive the app on Robolectric. */
class Host {
	/** Runs the main looper until the activity's background job (threadPrcStart) has ended. */
	static void settle(FActivity act) throws Exception {
		// Gives up after 30 seconds with an AssertionError rather than hang the run.
		long end = System.currentTimeMillis() + 30000;
		do {
			// Idles before each check, so a job that posts its ending to the main looper can
			// finish. The field mThread is then read by reflection, and null means the job has
			// ended.
			idle();
			if (ReflectionHelpers.getField(act, "mThread") == null) return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("background job still running");
	}

	static void idle() {
		// Runs the tasks pending on the main looper, so handlers and UI work posted by a click
		// take effect before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** PActMain from the launcher, past its background start-up job. */
	static PActMain launch() throws Exception {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** PActMain started by the intent, past its background start-up job. */
	static PActMain launch(Intent intent) throws Exception {
		// setup runs create, start and resume and makes the activity visible, as a launch from the
		// launcher would.
		PActMain act = Robolectric.buildActivity(PActMain.class, intent).setup().get();
		settle(act);
		return act;
	}

	/** PActMain from the launcher, past the first run's setting-type dialog (simple): one tab, on the homepage. */
	static PActMain startMain() throws Exception {
		PActMain act = launch();
		click(R.id.stgTypeDlgBtnSimple);
		return act;
	}

	/** The platform ending a (finished) activity. */
	static void destroy(Activity act) {
		// The activity's controller is read from its shadow by reflection; pause, stop and destroy
		// run the end of the lifecycle in the platform's order.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(act), "controller");
		controller.pause().stop().destroy();
	}

	/** Starts the screen that `from` has just asked for, as the platform would. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Takes the next intent started for result, so each call consumes one request; the
		// assertion fails if the activity asked for a different screen.
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		T act = Robolectric.buildActivity(cls, next.intent).setup().get();
		idle();
		return act;
	}

	/** Hands the result that `child` finished with back to `from`, as the platform would. */
	static void handBack(Activity from, Activity child) {
		// The child's own intent is passed as the request, so the parent gets the request code it
		// used; the result code and data are whatever the child set before finishing.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** The dialog on top, or null. */
	static AlertDialog dialog() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog stays the latest one, so isShowing is checked, and null means no
		// dialog is up.
		return dlg != null && dlg.isShowing() ? dlg : null;
	}

	/** Answers the dialog on top with its positive (yes) or negative button. */
	static void answer(boolean yes) {
		// Throws NullPointerException when no dialog is shown.
		dialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Picks a row of the list dialog on top. */
	static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** Taps a view of the dialog on top. */
	static void click(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		idle();
	}

	/** Taps a view of a list's row. */
	static void click(AdapterView<?> list, int pos, int id) {
		row(list, pos).findViewById(id).performClick();
		idle();
	}

	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** The Back key, pressed (or held) as the device sends it. */
	static void back(Activity act) {
		back(act, false);
	}

	static void back(Activity act, boolean isHeld) {
		long t = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		act.dispatchKeyEvent(down);
		// A held key adds a repeat event flagged as a long press, half a second after the down,
		// before the up arrives.
		if (isHeld) act.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 500, 1, KeyEvent.FLAG_LONG_PRESS));
		// The up keeps the down time t, so the press lasts 600 ms.
		act.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		idle();
	}

	/** The latest toast is the string resource (formatted with args). */
	static void toast(Context c, int resId, Object... args) {
		// The resource is formatted with the same arguments, so a formatted message must match in
		// full.
		assertEquals(c.getString(resId, args), ShadowToast.getTextOfLatestToast());
	}

	/** The intent the app broadcast last. */
	static Intent broadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Throws an index error when nothing has been broadcast.
		return sent.get(sent.size() - 1);
	}

	/** The next alarm the app has set. */
	static ShadowAlarmManager.ScheduledAlarm alarm(Context c) {
		return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	/** Selects the action-bar tab and returns its fragment's view. */
	@SuppressWarnings("unchecked")
	static <T extends View> T tab(Activity act, int index) {
		act.getActionBar().selectTab(act.getActionBar().getTabAt(index));
		idle();
		// The fragment is looked up with the tab index as its tag, for example tab 1 under "1".
		// The unchecked cast lets the caller name the view type it expects.
		return (T) act.getFragmentManager().findFragmentByTag("" + index).getView();
	}

	static View row(AdapterView<?> list, int pos) {
		// getChildAt counts only laid-out rows, so the adapter position is turned into a child
		// index by subtracting the first visible position; a row off screen gives null.
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void tap(AdapterView<?> list, int pos) {
		// Calls the list's item click with the row view and its id, as a tap would, without any
		// touch event.
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
		idle();
	}

	static void longPress(AdapterView<?> list, int pos) {
		// Calls the long-click listener directly; a list without one throws NullPointerException.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getItemIdAtPosition(pos));
		idle();
	}

	/**
	 * The page's script calls window.jsi.<method>(args) of the web view; from targetSdkVersion 17 on, a WebView lets
	 * the page reach only the @JavascriptInterface methods.
	 */
	static void js(WebView web, String method, Object... args) throws Exception {
		Object jsi = shadowOf(web).getJavascriptInterface("jsi");
		// Below 17, every declared method is reachable, so the annotation is not checked.
		boolean marked = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 17;
		for (Method m : jsi.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method) && (!marked || m.isAnnotationPresent(JavascriptInterface.class))) {
				// getDeclaredMethods also returns non-public methods, which setAccessible lets
				// invoke reach.
				m.setAccessible(true);
				m.invoke(jsi, args);
				// Only the first method with a matching name is invoked, so overloads are never
				// tried and the arguments must fit that one.
				idle();
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** The app's database, as a screen opens it. */
	static PSQLite db(Context c) {
		PSQLite db = new PSQLite(c);
		// Each call builds a new PSQLite over the same database, opened with init(true) as the
		// screens open it.
		db.init(true);
		return db;
	}

	/** The first cell of the query's rows in the app's database, joined by spaces; null when there is no row. */
	static String db(Context c, String sql) {
		Cursor cur = db(c).read(sql);
		try {
			String s = null;
			// Joins the first column of every row; for example, rows a, b and c give "a b c". With
			// no row, the loop never runs and null is returned.
			for (int i = 0; cur.moveToNext(); i++) s = i == 0 ? cur.getString(0) : s + " " + cur.getString(0);
			return s;
		} finally {
			cur.close();
		}
	}

	static List<PFrgMainWeb> tabs(PActMain act) {
		List<PFrgMainWeb> tabs = new ArrayList<PFrgMainWeb>();
		// Every PFrgMainWeb the fragment manager holds counts as a tab, in the manager's order.
		for (Fragment frg : act.getFragmentManager().getFragments()) {
			if (frg instanceof PFrgMainWeb) tabs.add((PFrgMainWeb) frg);
		}
		return tabs;
	}

	/** What the main screen shows: the dialog's title, or the URL bar and the tabs. */
	static String screen(PActMain act) {
		AlertDialog dlg = dialog();
		// A shown dialog is reported alone, by its title.
		if (dlg != null) return "dialog: " + shadowOf(dlg).getTitle();
		StringBuilder s = new StringBuilder("URL bar: "
				+ ((TextView) act.findViewById(R.id.webActBarLblUrl)).getText() + ", tabs: " + tabs(act).size());
		// Each tab line is the URL its web view last loaded, which need not match the URL bar.
		for (PFrgMainWeb tab : tabs(act)) s.append("\n  tab: ").append(shadowOf(tab.mWeb).getLastLoadedUrl());
		return s.toString();
	}
}
