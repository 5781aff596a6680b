/*
 * Stand-in for Google Analytics' Tracker: only what PAnalyticsApplication calls. A hit is written
 * to the log with the tracker's id and screen, not sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", mTrackingId + " screen=" + mScreenName + " " + hit);
	}
}
