/*
 * Replaces Robolectric's showDialog, dismissDialog and removeDialog on Activity with the
 * platform's own managed-dialog code, reached through a Direct reflector. The platform code
 * creates the dialog before onPrepareDialog runs, so views built with setView exist when
 * onPrepareDialog looks them up. All three methods are replaced together so that dialogs shown,
 * dismissed and removed go through the same platform bookkeeping.
 */
package com.braridor.adblockbrowser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Completes the host: Robolectric's own showDialog skips the dialog's onCreate before
 * onPrepareDialog, so a dialog built with setView has no views yet when onPrepareDialog looks
 * them up. Here the platform's managed dialogs run as they are, which create the dialog first.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
	@RealObject
	private Activity mAct;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Each method passes its arguments straight to Activity's real method of the same name on
		// mAct and returns that method's result.
		return reflector(ManagedDialogs.class, mAct).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, mAct).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, mAct).removeDialog(id);
	}

	/**
	 * Declares the Activity methods to reach directly. The names and signatures must match
	 * Activity's for the reflector to bind them.
	 */
	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
