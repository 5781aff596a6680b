package com.braridor.adblockbrowser;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds one lazily created Google Analytics tracker for the app and sends event hits through it,
 * each tagged with a screen name.
 */
public class PAnalyticsApplication extends Application {
	private static final String PROPERTY_ID 	= "UA-XXXXXXXX-X";
	Tracker mTracker = null;

	/**
	 * synchronized so that concurrent first calls cannot create two trackers.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics ga		= GoogleAnalytics.getInstance(this);
			mTracker				= ga.newTracker(PROPERTY_ID);
		}
		return mTracker;
	}

	public void send(final String screen,
					 final String categry,
					 final String action,
					 final String label){
		
		Tracker t = getTracker();

		// send an event hit for the given screen
		t.setScreenName(screen);
		// The screen name set above stays on the tracker, so later hits from this tracker carry it
		// too.
		t.send(new HitBuilders.EventBuilder().setCategory(categry).setAction(action).setLabel(label ).build());

	}
}
