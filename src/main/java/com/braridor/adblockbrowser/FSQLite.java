/*
 * Wraps one SQLite file behind a SQLiteOpenHelper and runs raw SQL on it, logging SQL errors and
 * returning null or false instead of throwing. init must come first. While it opens the file, the
 * helper's hooks set the shared mDb and run the subclass's createDb or upgradeDb. Every other
 * method then uses that one handle.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite file. Subclasses build the schema in createDb and move it on in upgradeDb.
 * Transactions nest and belong to the calling thread, as SQLiteDatabase's do: an inner rollback
 * makes the outermost commit roll back.
 */
public abstract class FSQLite {
	protected Context mCntxt;
	private Helper mHelper;
	/**
	 * Null until init or a helper hook sets it, so init must succeed before any query or
	 * transaction method is called.
	 */
	private SQLiteDatabase mDb = null;

	public FSQLite(Context cntxt, String fileName, int version) {
		mCntxt = cntxt;
		mHelper = new Helper(cntxt, fileName, version);
	}

	/**
	 * Opens the file, writable or for reading. A new or older file is created or upgraded first,
	 * either way.
	 */
	public boolean init(boolean isWritable) {
		try {
			// Either call runs onCreate or onUpgrade first when the file needs it. An
			// SQLiteException, a subclass of SQLException, is logged and gives false.
			mDb = isWritable ? mHelper.getWritableDatabase() : mHelper.getReadableDatabase();
			return true;
		} catch (SQLException e) {
			FLog.e(e);
			return false;
		}
	}

	protected abstract void createDb();

	protected abstract void upgradeDb(int oldVer, int newVer);

	/**
	 * @return the rows, or null on an SQL error
	 */
	public Cursor read(String sql) {
		try {
			return mDb.rawQuery(sql, null);
		} catch (SQLException e) {
			FLog.e(e);
			return null;
		}
	}

	/**
	 * @param isAutoTransaction true runs the statement in a transaction of its own, nested in
	 *                          any that the caller holds
	 * @return false on an SQL error
	 */
	public boolean write(String sql, boolean isAutoTransaction) {
		if (isAutoTransaction) transaction();
		try {
			mDb.execSQL(sql);
		} catch (SQLException e) {
			FLog.e(e);
			// This ends the nested transaction without marking it successful, so a transaction the
			// caller holds will also roll back when it commits.
			if (isAutoTransaction) rollback();
			return false;
		}
		if (isAutoTransaction) commit();
		return true;
	}

	/**
	 * @param where an SQL condition, already escaped
	 */
	public boolean exist(String table, String where) {
		Cursor cur = read("select 1 from " + table + " where " + where + " limit 1");
		if (cur == null) return false;
		try {
			return cur.moveToFirst();
		} finally {
			cur.close();
		}
	}

	/** Closes the file; the object is not used after. */
	public void close() {
		mHelper.close();
	}

	public void transaction() {
		mDb.beginTransaction();
	}

	public void commit() {
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	public void rollback() {
		mDb.endTransaction();
	}

	/**
	 * @return the last id that the table's autoincrement key handed out, or null when there is none
	 */
	public Long getLastInsertIdIfPrimaryAutoIncrementKey(String table, String column) {
		Cursor cur = null;
		try {
			// sqlite_sequence has one row per AUTOINCREMENT table that has had an insert. With no
			// row, or with no such table (an SQLException), the result is null.
			cur = mDb.rawQuery("select seq from sqlite_sequence where name=?", new String[]{table});
			return cur.moveToFirst() ? cur.getLong(0) : null;
		} catch (SQLException e) {
			FLog.e(e);
			return null;
		} finally {
			if (cur != null) cur.close();
		}
	}

	/**
	 * For a value put between single quotes. Null gives "".
	 */
	public static String escape(String s) {
		return s == null ? "" : s.replace("'", "''");
	}

	/**
	 * @return an X'..' literal, or null (the SQL keyword) for no data
	 */
	public static String getBlobSql(byte[] data) {
		if (data == null) return "null";
		StringBuilder sql = new StringBuilder("X'");
		// b & 0xff turns the signed byte into 0..255, so each byte gives two lower-case digits:
		// {10, -1} becomes X'0aff'.
		for (byte b : data) sql.append(String.format("%02x", b & 0xff));
		return sql.append("'").toString();
	}

	private class Helper extends SQLiteOpenHelper {
		Helper(Context cntxt, String fileName, int version) {
			super(cntxt, fileName, null, version);
		}

		// getWritableDatabase has not returned yet, so the hooks get the file through mDb here.
		@Override
		public void onCreate(SQLiteDatabase db) {
			mDb = db;
			// SQLiteOpenHelper runs this hook inside its own transaction, so writes made here with
			// isAutoTransaction nest in it.
			createDb();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			mDb = db;
			upgradeDb(oldVer, newVer);
		}
	}
}
