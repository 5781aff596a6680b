/*
 * Checks that FFile.move creates a target folder that is not there yet. A file is written into a
 * temporary folder and moved under a new subfolder. Afterwards the source must be gone and the
 * target must read back the same bytes. TemporaryFolder removes everything after the test.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The file rules that saving and importing rest on. */
@RunWith(HostRunner.class)
public class FFileTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void moveIntoAFolderThatIsNotThereYetMovesTheFile() throws Exception {
		String from = mTmp.getRoot() + "/a.txt";
		String to = mTmp.getRoot() + "/new/b.txt";
		FFile.write(RuntimeEnvironment.getApplication(), from, "text".getBytes());
		FFile.move(RuntimeEnvironment.getApplication(), true, from, false, to);
		assertFalse(new File(from).exists());
		assertEquals("text", new String(FFile.read(RuntimeEnvironment.getApplication(), to)));
	}
}
