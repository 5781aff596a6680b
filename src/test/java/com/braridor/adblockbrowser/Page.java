package com.braridor.adblockbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebResourceResponse;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Method;

/** A tab's page, driven as the WebView drives it: its client callbacks, its requests and its jsi calls. */
class Page {
	/** The web view of the tab on screen. */
	static PAdBlockWebView cur(PActMain act) {
		for (PFrgMainWeb tab : Host.tabs(act)) if (!tab.isHidden()) return tab.mWeb;
		return null;
	}

	/** PActMain in tab mode, as the first run's deluxe choice leaves it: restarted, one tab on the homepage. */
	static PActMain startTabs() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<PActMain> first = Robolectric.buildActivity(PActMain.class, launch).setup();
		Host.settle(first.get());
		Host.dialog().findViewById(R.id.stgTypeDlgBtnDeluxe).performClick();
		Host.idle();
		first.pause().stop().destroy();
		PActMain act = Robolectric.buildActivity(PActMain.class, shadowOf(first.get()).getNextStartedActivity()).setup().get();
		Host.settle(act);
		return act;
	}

	/** The tab on screen loads url to its end. */
	static PAdBlockWebView load(PActMain act, String url) {
		PAdBlockWebView web = cur(act);
		web.loadUrl(url);
		start(web, url);
		finish(web);
		return web;
	}

	/** Lays the screen out as a phone's 480x800 window would, so that views have a drawing cache. */
	static void layout(PActMain act) {
		View decor = act.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** What ShadowDeviceWebView kept: the last script run in the page, the last web archive asked for. */
	static ShadowDeviceWebView device(PAdBlockWebView web) {
		return (ShadowDeviceWebView) Shadow.extract(web);
	}

	/** The page at url enters the web view's history and starts loading. */
	static void start(PAdBlockWebView web, String url) {
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		Host.idle();
	}

	/** The page asks for a resource; null lets it load. */
	static WebResourceResponse req(PAdBlockWebView web, String url) {
		return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
	}

	static void finish(PAdBlockWebView web) {
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		Host.idle();
	}

	/** The page's script calls window.jsi.<method>(args). */
	static void js(PAdBlockWebView web, String method, Object... args) throws Exception {
		Object jsi = shadowOf(web).getJavascriptInterface("jsi");
		for (Method m : jsi.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(jsi, args);
				Host.idle();
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** The app's database, as a screen opens it. */
	static PSQLite db(Context c) {
		PSQLite db = new PSQLite(c);
		db.init(true);
		return db;
	}

	/** The first cell the query gives in the app's database, or null. */
	static String db(Context c, String sql) {
		Cursor cur = db(c).read(sql);
		try {
			return cur.moveToFirst() ? cur.getString(0) : null;
		} finally {
			cur.close();
		}
	}

	/** Waits for the tab-restore thread that a finished page starts to write the tab's file. */
	static File restoreFile(PActMain act, PFrgMainWeb tab) throws Exception {
		File f = new File(FFile.getPrjDirPath(act, true) + "/frgBundle" + tab.getTag());
		for (int i = 0; i < 250 && !(f.exists() && FPreference.readStringArray(act, R.string.pref_tab_current_list_ss).length > 0); i++) {
			Thread.sleep(20);
		}
		return f;
	}
}
