/*
 * Replaces WebIconDatabase.getInstance under Robolectric, which otherwise throws, with one shared
 * icon database that does nothing. Callers can open, request, retain and release icons without
 * errors, but no icon ever arrives.
 */
package com.braridor.adblockbrowser;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Completes the host: under Robolectric WebIconDatabase.getInstance() goes to the real WebView
 * provider and throws. Here it hands out an icon database that keeps nothing, as the platform's
 * own does on current devices.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	/**
	 * Every method is empty: the listeners passed in are never called, and nothing is stored.
	 */
	private static final WebIconDatabase NONE = new WebIconDatabase() {
		public void open(String path) {}
		public void close() {}
		public void removeAllIcons() {}
		public void requestIconForPageUrl(String url, IconListener listener) {}
		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
		public void retainIconForPageUrl(String url) {}
		public void releaseIconForPageUrl(String url) {}
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		// Always returns the same instance, so every caller shares one database that does nothing.
		return NONE;
	}
}
