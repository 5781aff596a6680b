/*
 * Tests the bookmark and history tables of PSQLite through PBookmarksDao on a fresh database.
 * Folders are registered under a parent id, with -1 as the top level. Bookmarks are registered
 * into a folder id, and a history row's bookmark mark follows whether any bookmark of its URL
 * exists. The test deletes a folder tree, then the last bookmark of a URL, and checks the history
 * mark after each change.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class PBookmarksDaoTest {

	private static boolean marked(PSQLite db) {
		// The bookmark mark of the first history row. The test keeps only one URL in history, so
		// this is that URL's mark.
		return PBookmarksDao.historySelect(db, PBookmarksDao.HistorySelectType.LIKE, null).get(0).mIsBookmark;
	}

	@Test
	public void aFolderTakesWhatIsUnderItAndTheLastBookmarkOfAUrlTakesItsHistoryMark() {
		PSQLite db = new PSQLite(RuntimeEnvironment.getApplication());
		// A freshly initialised database, so the three folders below are taken to receive ids 1, 2
		// and 3 in registration order. The later ids rely on that.
		db.init(true);
		String url = "http://a.example/";
		PBookmarksDao.historySetVisit(db, "A", url);
		assertTrue(!marked(db));
		// F sits at the top level, G inside F, and Other at the top level. Bookmark A goes into G
		// and into the top level, and B into Other.
		PBookmarksDao.dirRgst(db, "F", -1);
		PBookmarksDao.dirRgst(db, "G", 1);
		PBookmarksDao.dirRgst(db, "Other", -1);
		PBookmarksDao.bookmarkRgst(db, "A", url, null, 2);
		PBookmarksDao.bookmarkRgst(db, "A", url, null, -1);
		PBookmarksDao.bookmarkRgst(db, "B", "http://b.example/", null, 3);
		assertTrue(marked(db));

		// Deleting F also removes G and the bookmark inside G. Other and its bookmark stay, and A
		// keeps its mark because its top-level bookmark remains.
		assertTrue(PBookmarksDao.dirDel(db, 1));
		assertNull(PBookmarksDao.dirSelectWhereId(db, 2));
		assertEquals(0, PBookmarksDao.bookmarkSelect(db, 2).size());
		assertEquals("Other", PBookmarksDao.dirSelect(db, -1).get(0).mTitle);
		assertEquals(1, PBookmarksDao.bookmarkSelect(db, 3).size());
		assertTrue(marked(db));

		// Deleting the last bookmark of the URL clears the history mark.
		assertTrue(PBookmarksDao.bookmarkDel(db, PBookmarksDao.bookmarkSelect(db, -1).get(0).mId, url));
		assertEquals(0, PBookmarksDao.bookmarkSelect(db, -1).size());
		assertTrue(!marked(db));
		// A bookmark registered before the visit still marks a history row created later.
		PBookmarksDao.bookmarkRgst(db, "A", url, null, -1);
		PBookmarksDao.historyDelAll(db);
		PBookmarksDao.historySetVisit(db, "A", url);
		assertTrue(marked(db));
	}
}
