/*
 * Configures the Robolectric runner that every test class here names. The class loader it builds
 * for each test leaves the org.apache.http package out of the sandbox's acquisition. As a result,
 * those classes load from the test class path whole, not mixed with android-all's copies.
 */
package com.braridor.adblockbrowser;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Host completion: Robolectric, with the app's org.apache.http (FNet's client) taken whole from httpclient, as a
 * device takes it whole from its platform. The sandbox would otherwise mix in android-all's stripped copies of some
 * of its classes, which break an https connection. Every test class runs on it, as Robolectric shares one sandbox.
 */
public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
