package com.braridor.adblockbrowser;

import android.os.Message;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host completion: Robolectric's WebView drops requestFocusNodeHref's message. Here it is sent, as a WebView does,
 * with the node's "url" and "src"; for the long-pressed node (the hit test result) both are its URL, the case in
 * which a WebView cannot tell the link around an image.
 */
@Implements(WebView.class)
public class ShadowFocusNodeHrefWebView extends ShadowWebView {
	@Implementation
	protected void requestFocusNodeHref(Message msg) {
		if (msg == null) return;
		WebView.HitTestResult hit = getHitTestResult();
		String url = hit == null ? null : hit.getExtra();
		msg.getData().putString("url", url);
		msg.getData().putString("src", url);
		msg.sendToTarget();
	}

	@Resetter
	public static void reset() {
		ShadowWebView.reset();
	}
}
