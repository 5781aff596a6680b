package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Java side of the asset scripts' contracts; no JavaScript runs, so jsi is called as the page would. */
@RunWith(HostRunner.class)
public class AssetsTest {
	private static final String PAGE = "http://page.example/";

	@Test
	public void blockRemoveAndImageLinkScriptsGetTheirValuesAndReportBack() throws Exception {
		PActMain act = Host.startMain();
		PSQLite db = ReflectionHelpers.getField(act, "mDb");
		db.write("delete from block_list", true);
		PBlockListDao.insertLocal(act, db, "ads.example", PAGE, 0);
		PBlockListDao.insertLocal(act, db, "page.example", PAGE, 0);
		FPreference.writeBoolean(act, R.string.pref_is_other_link_suppress_b, true);

		PAdBlockWebView web = Page.load(act, PAGE);
		String sel = "'a[href*=\"ads.example\"],script[src*=\"ads.example\"],img[src*=\"ads.example\"],iframe[src*=\"ads.example\"]'";
		String js = filled(web, asset(act, "blockRemove.js"), "false", "'ads.example'", sel, "true");
		assertTrue(js.contains("['ads.example']") && js.contains("[" + sel + "]"));

		// a page reaches only the bridge's @JavascriptInterface methods (Host.js), not getClass()
		assertTrue(act.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1);
		Host.js(web, "getRemoveHosts", (Object) new String[] {"ads.example", "", "ads.example"});
		assertEquals(Arrays.asList("ads.example"), web.mPageBlockHosts);
		JsResult res = new JsResult(null);
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, "ABBJsErr|000|TypeError", res));
		assertTrue(shadowOf(res).wasCancelled());
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, "ABBJsErr|", res));
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, "ABBJsErr|100", res));

		// A long press on an image in a link whose href the WebView reports as the image itself
		String img = "http://img.example/p/a%20b.png";
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, img));
		assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
		Host.idle();
		String esc = "http://img.example/p/a\\u002520b.png";
		js = filled(web, asset(act, "getImgHref.js"), esc, "a\\u002520b.png");
		assertTrue(js.contains("'" + esc + "'") && js.contains("'a\\u002520b.png'"));
		Host.js(web, "onGetImgHref", img, "http://link.example/");
		assertEquals("http://link.example/", shadowOf(Host.dialog()).getTitle().toString());
		Host.dialog().dismiss();
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, "ABBJsErr|100|" + img + "|TypeError", res));
		Host.idle();
		assertEquals(img, shadowOf(Host.dialog()).getTitle().toString());
	}

	@Test
	public void speedDialScriptCallsThePageAndThePageButtonsRunTheirCommands() throws Exception {
		PActMain act = Host.startMain();
		PAdBlockWebView web = Host.tabs(act).get(0).mWeb;
		PSQLite db = ReflectionHelpers.getField(act, "mDb");
		FPreference.writeBoolean(act, R.string.pref_is_use_speed_dial_b, true);
		PSpeedDial.Dao.updateSlot(db, 0, "It's <b>100%</b> & \"more\"", "http://s.example/?a=1&b=%41");
		String html = asset(act, "SpeedDial.html");

		String[] args = speedDialCall(web, html, "set", 35);
		assertEquals("'http://s.example/?a=1\\u0026b=\\u002541'", args[1]);
		assertEquals("'It\\u0027s \\u003cb\\u003e100\\u0025\\u003c/b\\u003e \\u0026 \\u0022more\\u0022'", args[3]);
		assertEquals("0", args[34]);
		for (int i = 5; i < 28; i += 3) {
			assertEquals("'file:///android_asset/speed_dial_def_tmn.jpg'", args[i]);
		}
		act.getAssets().open("speed_dial_def_tmn.jpg").close();
		FPreference.writeBoolean(act, R.string.pref_is_use_speed_dial_b, false);
		speedDialCall(web, html, "setUnable", 4);

		for (int t = 0; t < 4; t++) {
			assertTrue(html.contains("cmd(" + t + ")"));
		}
		Host.js(web, "onSpeedDial", 1);
		assertEquals(act.getString(R.string.speed_dial_help_btn), shadowOf(Host.dialog()).getTitle().toString());
		Host.dialog().dismiss();
		Host.js(web, "onSpeedDial", 3);
		assertEquals(act.getString(R.string.speed_dial_news_help_btn), shadowOf(Host.dialog()).getTitle().toString());
		Host.dialog().dismiss();
		Host.js(web, "onSpeedDial", 2);
		assertEquals(PActSettings.class.getName(), shadowOf(act).getNextStartedActivityForResult().intent.getComponent().getClassName());
		Host.js(web, "onSpeedDial", 0);
		importNetscapeBookmarks(Host.open(act, PActBookmarks.class));
	}

	/** Bookmarks, "import from SD", a file picked: the page's jsi calls become stored folders and bookmarks. */
	private void importNetscapeBookmarks(PActBookmarks bm) throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		Files.write(new File(sd, "bookmarks.html").toPath(), ("<DL><p><DT><H3 ADD_DATE=\"1325075219\">F</H3>\n<DL><p>"
				+ "<DT><A HREF=\"http://a.example/\" LAST_VISIT=\"1329134389\">A</A>\n</DL><p>"
				+ "<DT><A HREF=\"http://b.example/\">B</A>\n</DL><p>").getBytes("UTF-8"));
		Bookmarks.pick(bm, 3, "bookmarks.html");
		WebView web = Bookmarks.reader(bm);
		assertFalse(web.getSettings().getAllowFileAccess());
		assertEquals(WebSettings.PluginState.OFF, web.getSettings().getPluginState());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("</H3></DT>\n<DL><DT><A"));
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		assertEquals("javascript:" + asset(bm, "readNetscapeBookmark.js"), Page.device(web).getLastScript());

		Host.js(web, "onFolderStart", "1325075219", "F");
		Host.js(web, "onBookmark", "http://a.example/", "1329134389", "A");
		Host.js(web, "onFolderEnd");
		Host.js(web, "onBookmark", "http://b.example/", "", "B");
		Host.js(web, "onEnd");
		Host.settle(bm);
		assertEquals("F|-1", Host.db(bm, "select title||'|'||parent_dir_id from bookmark_dir"));
		assertEquals("A|http://a.example/|1 B|http://b.example/|0", Host.db(bm, "select b.title||'|'||b.url||'|'||"
				+ "(b.parent_dir_id=(select id from bookmark_dir where title='F')) from bookmark b order by b.title"));
	}

	/** What the speed-dial page is told: a call of a function the page defines, with as many values as it reads. */
	private String[] speedDialCall(PAdBlockWebView web, String html, String fn, int n) {
		shadowOf(web).getWebViewClient().onPageFinished(web, PSpeedDial.SPEED_DIAL_PAGE_PATH);
		Matcher m = Pattern.compile("javascript:(\\w+)\\(new Array\\((.*)\\)\\);").matcher(Page.device(web).getLastScript());
		assertTrue(m.matches());
		assertEquals(fn, m.group(1));
		String[] args = m.group(2).split(",(?=')|,(?=\\d+$)");
		assertEquals(n, args.length);
		for (String a : args) {
			assertTrue(a, a.matches("'[^'%]*'|\\d"));
		}
		int at = html.indexOf("function " + fn + "(a) {");
		assertTrue(at >= 0);
		int max = -1;
		for (Matcher i = Pattern.compile("a\\[(\\d+)\\]").matcher(html.substring(at, html.indexOf("\n}", at))); i.find();) {
			max = Math.max(max, Integer.parseInt(i.group(1)));
		}
		assertEquals(n - 1, max);
		return args;
	}

	/** The script the WebView was given last: the template with each value in place (and no % left to be decoded). */
	private static String filled(WebView web, String tpl, Object... values) {
		String js = Page.device(web).getLastScript();
		assertEquals("javascript:" + String.format(tpl, values), js);
		for (int i = 0; i < values.length; i++) {
			values[i] = "@" + i + "@";
		}
		String marked = String.format(tpl, values);
		for (Object v : values) {
			assertTrue(marked.contains((String) v));
		}
		assertFalse(js.contains("%"));
		return js;
	}

	private static String asset(Context c, String name) throws Exception {
		return new String(FFile.readInputStream(c.getAssets().open(name)));
	}
}
