/*
 * Extends Robolectric's WebView shadow with device behaviour that the host leaves out, and records
 * calls whose effects tests must see. setFrame, requestFocusNodeHref and loadUrl change what the
 * app observes. The remaining methods only store their arguments for Page.device and the tests to
 * read.
 */
package com.braridor.adblockbrowser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host completion: the WebView as a device runs it. Robolectric's WebView provider drops setFrame, which Chromium
 * hands back to View, so a WebView stays 0x0 and has no drawing cache; here it takes the frame it is laid out in.
 * Robolectric's WebView drops requestFocusNodeHref's message; here it is sent, as a WebView does, with the node's
 * "url" and "src": for the long-pressed node (the hit test result) both are its URL, the case in which a WebView
 * cannot tell the link around an image. A javascript: URL runs in the page without changing the page's URL; it is
 * kept as the last script. A web archive request is kept too (the host writes no archive), and so are page scrolls
 * and the find bar's text, which the host drops.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
	/**
	 * The real WebView this shadow belongs to, injected by Robolectric. setFrame uses it to call
	 * View's own code.
	 */
	@RealObject
	private WebView mWeb;
	private String mScript;
	private String mArchive;
	/**
	 * One letter per call, in call order: D or d for pageDown with or without bottom, U or u for
	 * pageUp with or without top.
	 */
	String scrolls = "";
	String find;

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// Calls View.setFrame directly on the real object, so the view takes its laid-out size and
		// gets a drawing cache.
		return reflector(AsView.class, mWeb).setFrame(left, top, right, bottom);
	}

	@Implementation
	protected void requestFocusNodeHref(Message msg) {
		// A null message is ignored, so the call neither fails nor sends anything.
		if (msg == null) return;
		WebView.HitTestResult hit = getHitTestResult();
		// Both "url" and "src" carry the hit test's extra. They are null when no hit test result
		// is set.
		String url = hit == null ? null : hit.getExtra();
		msg.getData().putString("url", url);
		msg.getData().putString("src", url);
		// Delivers the filled message to the handler it was obtained from, as the real WebView
		// does.
		msg.sendToTarget();
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// A javascript: URL is only stored, and is not passed to super. The page's URL and history
		// therefore stay unchanged, and a later script replaces the stored one.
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

	/**
	 * Delegates to ShadowWebView.reset, so this subclass adds no static state that needs its own
	 * reset.
	 */
	@Resetter
	public static void reset() {
		ShadowWebView.reset();
	}

	@ForType(View.class)
	interface AsView {
		/**
		 * Direct calls go to View's real implementation and not to any shadow of it.
		 */
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}
