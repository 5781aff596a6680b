package com.braridor.adblockbrowser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host completion for the tests that name it (@Config): the WebView as a device runs it. Robolectric's
 * WebView provider drops setFrame, which Chromium hands back to View, so a WebView stays 0x0 and has
 * no drawing cache; here it takes the frame it is laid out in. A javascript: URL runs in the page
 * without changing the page's URL; it is kept as the last script. A web archive request is kept too
 * (the host writes no archive), and so are page scrolls and the find bar's text, which the host drops.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowFocusNodeHrefWebView {
	@RealObject
	private WebView mWeb;
	private String mScript;
	private String mArchive;
	String scrolls = "";
	String find;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(AsView.class, mWeb).setFrame(left, top, right, bottom);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		if (url.startsWith("javascript:")) mScript = url;
		else super.loadUrl(url);
	}

	@Implementation
	protected void saveWebArchive(String filename) {
		mArchive = filename;
	}

	@Implementation
	protected boolean pageDown(boolean bottom) {
		scrolls += bottom ? "D" : "d";
		return true;
	}

	@Implementation
	protected boolean pageUp(boolean top) {
		scrolls += top ? "U" : "u";
		return true;
	}

	@Implementation
	protected boolean showFindDialog(String text, boolean showIme) {
		find = text;
		return true;
	}

	public String getLastScript() {
		return mScript;
	}

	public String getLastArchive() {
		return mArchive;
	}

	@ForType(View.class)
	interface AsView {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
