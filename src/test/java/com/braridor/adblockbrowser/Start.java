/*
 * Runs Body through HostRunner with a listener that gathers failure traces, then turns them into
 * the exit status: 0 when nothing was gathered, otherwise 1, with the traces printed to stderr
 * first.
 */
package com.braridor.adblockbrowser;

import org.junit.Test;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.junit.runner.notification.RunNotifier;

/**
 * Starts the app on Robolectric, its host on these machines, as the Android launcher would:
 *   mvn -q test-compile exec:exec
 * PActMain runs its startup (the first run's block-list download, the update check), then this
 * prints what the screen shows and exits. Robolectric has no entry point outside JUnit, so its
 * runner is driven here; System.exit ends its non-daemon main thread.
 */
public class Start {

	public static class Body {
		@Test
		public void run() throws Exception {
			PActMain act = Host.launch();
			System.out.println("[start] " + Host.screen(act));
		}
	}

	public static void main(String[] args) {
		RunNotifier notifier = new RunNotifier();
		final StringBuilder failures = new StringBuilder();
		notifier.addListener(new RunListener() {
			@Override
			public void testFailure(Failure f) {
				failures.append(f.getTrace());
			}
		});
		// Exceptions that the runner throws itself, rather than reporting through the notifier,
		// land here and count as failures too, so they also give exit status 1.
		try {
			new HostRunner(Body.class).run(notifier);
		} catch (Exception e) {
			failures.append(e);
		}
		if (failures.length() > 0) System.err.println("[start] FAILED:\n" + failures);
		System.exit(failures.length() == 0 ? 0 : 1);
	}
}
