package com.braridor.adblockbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;

/** What the main-screen tests share: tab mode, the shown tab, a page load as the WebView drives it, the page's jsi calls. */
class Page {
	/** PActMain in tab mode, as the first run's deluxe choice leaves it: restarted, one tab on the homepage. */
	static PActMain startTabs() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<PActMain> first = Robolectric.buildActivity(PActMain.class, launch).setup();
		Host.settle(first.get());
		Host.dialog().findViewById(R.id.stgTypeDlgBtnDeluxe).performClick();
		Host.idle();
		first.pause().stop().destroy();
		Intent restart = shadowOf(first.get()).getNextStartedActivity();
		PActMain act = Robolectric.buildActivity(PActMain.class, restart).setup().get();
		Host.settle(act);
		return act;
	}

	/** The tab the user sees. */
	static PAdBlockWebView web(PActMain act) {
		for (PFrgMainWeb tab : Host.tabs(act)) {
			if (!tab.isHidden()) return tab.mWeb;
		}
		return null;
	}

	/** The shown tab loads url to its end, as the WebView reports it. */
	static PAdBlockWebView load(PActMain act, String url) {
		PAdBlockWebView web = web(act);
		web.loadUrl(url);
		shadowOf(web).pushEntryToHistory(url);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		Host.idle();
		return web;
	}

	/** What the WebView was last asked to run in the page or save, as the host completion keeps it. */
	static ShadowPageWebView page(PAdBlockWebView web) {
		return (ShadowPageWebView) Shadow.extract(web);
	}

	static String script(PAdBlockWebView web) {
		return page(web).getLastScript();
	}

	/** The page's JavaScript calls window.jsi.name(args). */
	static void jsi(PAdBlockWebView web, String name, Object... args) throws Exception {
		Object jsi = shadowOf(web).getJavascriptInterface("jsi");
		for (Method m : jsi.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(jsi, args);
			}
		}
		Host.idle();
	}

	/** Lays the screen out as a phone's 480x800 window would, so views have a drawing cache. */
	static void layout(PActMain act) {
		View decor = act.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** The first column of the first row, from the app's database. */
	static String db(String sql) {
		PSQLite db = new PSQLite(RuntimeEnvironment.getApplication());
		db.init(true);
		Cursor cur = db.read(sql);
		String s = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		return s;
	}
}
