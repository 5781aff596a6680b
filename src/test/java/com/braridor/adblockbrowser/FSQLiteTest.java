/*
 * Exercises PSQLite over the app's database, which init(true) opens before each test. The tests
 * cover failing writes, reads and exist checks, nested transactions, the last insert id, and
 * escaping of quotes and blobs. count reads a table's row count through read and closes its
 * cursor, so a test can compare counts before and after.
 */
package com.braridor.adblockbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class FSQLiteTest {
	private PSQLite mDb;

	@Before
	public void open() {
		mDb = new PSQLite(RuntimeEnvironment.getApplication());
		mDb.init(true);
	}

	private int count(String table) {
		Cursor cur = mDb.read("select count(*) from " + table);
		cur.moveToFirst();
		int n = cur.getInt(0);
		cur.close();
		return n;
	}

	@Test
	public void aFailedWriteReturnsFalseAndABadReadNull() {
		// A failing statement gives false whether the second argument is true or false, and a
		// failing query gives null rather than throwing.
		assertFalse(mDb.write("insert into no_such_table values(1)", true));
		assertFalse(mDb.write("insert into no_such_table values(1)", false));
		assertEquals(null, mDb.read("select * from no_such_table"));
		// After init, exception_host already holds a row with is_my_site=1, while an unknown table
		// makes exist give false instead of failing.
		assertTrue(mDb.exist("exception_host", "is_my_site=1"));
		assertFalse(mDb.exist("no_such_table", "1"));
	}

	@Test
	public void anInnerRollbackUndoesTheOuterTransaction() {
		int before = count("bookmark_dir");
		mDb.transaction();
		assertTrue(mDb.write("insert into bookmark_dir(title) values('outer')", true));
		mDb.transaction();
		mDb.write("insert into bookmark_dir(title) values('inner')", false);
		// Rolling back the inner level undoes the outer insert too, even though commit follows, so
		// the count returns to its earlier value.
		mDb.rollback();
		mDb.commit();
		assertEquals(before, count("bookmark_dir"));

		// A later write outside any transaction is counted at once, one more row than before.
		assertTrue(mDb.write("insert into bookmark_dir(title) values('alone')", true));
		assertEquals(before + 1, count("bookmark_dir"));
		Cursor cur = mDb.read("select max(id) from bookmark_dir");
		cur.moveToFirst();
		// The last insert id must equal max(id), which is the row just inserted.
		assertEquals(Long.valueOf(cur.getLong(0)), mDb.getLastInsertIdIfPrimaryAutoIncrementKey("bookmark_dir", "id"));
		cur.close();
	}

	@Test
	public void escapeAndBlobSqlReadBackWhatWasWritten() {
		String title = "it's a 'quoted' title";
		byte[] icon = {0, 1, (byte) 0xff, 0x7f, (byte) 0x80};
		assertTrue(mDb.write("insert into bookmark(title,favicon) values('" + FSQLite.escape(title) + "',"
				+ FSQLite.getBlobSql(icon) + ")", true));
		// escape(null) yields an empty string and getBlobSql(null) an SQL null, as the second row
		// read back shows.
		assertTrue(mDb.write("insert into bookmark(title,favicon) values('" + FSQLite.escape(null) + "',"
				+ FSQLite.getBlobSql(null) + ")", true));
		Cursor cur = mDb.read("select title,favicon from bookmark order by id");
		cur.moveToFirst();
		assertEquals(title, cur.getString(0));
		assertArrayEquals(icon, cur.getBlob(1));
		cur.moveToNext();
		assertEquals("", cur.getString(0));
		assertTrue(cur.isNull(1));
		cur.close();
	}
}
