package com.braridor.adblockbrowser;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host completion for the browsing tests: Robolectric's WebView does nothing on page scrolls and
 * the find bar; this one records them.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowFocusNodeHrefWebView {
	String scrolls = "";
	String find;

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
}
