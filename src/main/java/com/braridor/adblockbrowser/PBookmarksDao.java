/*
 * Stores and reads a browser's bookmarks, bookmark folders, visit history and saved page snapshots
 * by building SQL text and passing it to PSQLite read and write. Bookmark and history rows are
 * linked only by URL: when bookmarks are added, removed or cleared, the history row's is_bookmark
 * flag is updated to match. Folders form a tree through parent_dir_id, with DIR_ID_NON as the
 * root, and folder deletion, Android import and JSON backup and restore all walk that tree
 * recursively. Multi-statement changes open db.transaction(), pass false as write's second
 * argument, and roll back at the first failed statement. A snapshot is a screen_shot row plus an
 * archive file and a JPEG thumbnail file, both named by the row id.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, and the class keeps no state of its own; each call works only on the
 * PSQLite handle passed to it.
 */
public class PBookmarksDao
{
	// ==================================================
	// BOOKMARKデータ
	// --------------------------------------------------
	static public class Data
	{
		public long mId;
		public String mTitle = null;
		public String mUrl = null;
		/**
		 * Filled from the date column for bookmarks and history, and from create_time for
		 * snapshots.
		 */
		public FTime mDate = null;
		/**
		 * Decoded from the stored PNG blob; stays null when the favicon column is SQL null.
		 */
		public Bitmap mFavicon = null;
	}

	// ==================================================
	// BOOKMARKデータ
	// --------------------------------------------------
	static public class BookmarkData extends Data
	{
		/**
		 * Id of the folder that holds the bookmark; DIR_ID_NON means it sits at the top level.
		 */
		public long mParentDirId;
	}

	// ==================================================
	// HISTORYデータ
	// --------------------------------------------------
	static public class HistoryData extends Data
	{
		/**
		 * Copy of history.is_bookmark, which this class sets while any bookmark row has the same
		 * URL.
		 */
		public boolean mIsBookmark;
	}

	// ==================================================
	// DIRデータ
	// --------------------------------------------------
	static public class DirData
	{
		public long mId;
		public String mTitle;
		public FTime mCreateTime;
		public long mParentDirId;
		/**
		 * Position among sibling folders; dirSelect sorts ascending, so the lowest value is listed
		 * first.
		 */
		public int mSortWeight;

		public DirData()
		{
		}

		/**
		 * Reads the columns by position, so the query must select id, title, create_time,
		 * parent_dir_id, sort_weight in exactly that order, as the dir* queries below do.
		 */
		public DirData(Cursor cur)
		{
			int idx = 0;
			mId = cur.getLong(idx++);
			mTitle = cur.getString(idx++);
			mCreateTime = new FTime(cur.getLong(idx++));
			mParentDirId = cur.getLong(idx++);
			mSortWeight = cur.getInt(idx++);
		}
	}

	// ==================================================
	// SSデータ
	// --------------------------------------------------
	static public class SSData extends Data
	{
		/**
		 * Thumbnail decoded from the archivetmn<id>.jpg file in the app's data files directory.
		 */
		public Bitmap mTmn = null;
	}

	// ==================================================
	// HISTORY期間種別
	// --------------------------------------------------
	static public enum HistorySelectType
	{
		/**
		 * The first five values choose a date band in historyGetDateWhere; LIKE applies no date
		 * filter and sorts by visit count instead.
		 */
		TODAY, YESTERDAY, WEEK, MONTH, MORE, LIKE;
	}

	//--------------------------------------------------
	// ディレクトリに無し
	//--------------------------------------------------
	static public final long DIR_ID_NON = -1;

	//--------------------------------------------------
	// 画面ショット用定数
	//--------------------------------------------------
	static public final String SS_ARCV_FILE_FMT_18 = "archivedata%d.xml"; // SS-アーカイブファイル名フォーマット
	static public final String SS_ARCV_FILE_FMT_19 = "archivedata%d.mht"; // SS-アーカイブファイル名フォーマット

	static private final String SS_TMN_FILE_FMT = "archivetmn%d.jpg"; // SS-サムネイルファイル名フォーマット
	/**
	 * With this width and the 0.63 rate, a thumbnail is 170 px wide and about 107 px tall, unless
	 * the page is shorter than that.
	 */
	static private final int SS_TMN_W = 170; // SS-サムネイル横幅
	static private final float SS_TMN_ASPECT_RATE = 0.63f; // SS-サムネイルアスペクトレート

	//--------------------------------------------------
	// ネット系定数
	//--------------------------------------------------
	static private final int FAVICON_MAX_SIZE = 32; // ファビコン最大サイズ

	//--------------------------------------------------
	// 指定したアドレスのファビコンを変更
	//--------------------------------------------------
	static public boolean setFavicon(PSQLite db, String url, Bitmap favicon)
	{
		// 引数チェック
		if(url == null)
		{
			// A null URL updates nothing and reports failure.
			return false;
		}

		// 対象レコード検索
		String[] tableNames = { "bookmark", "history" };
		// History is searched with limit 1, so only the first history row for the URL is updated,
		// while every bookmark with that URL is updated.
		boolean[] isLimit1s = { false, true };
		// The blob SQL is built once and reused for every matching row.
		String faviconSql = FSQLite.getBlobSql(faviconToBytes(favicon));
		Vector<long[]> tgtRecs = new Vector<long[]>();
		for(int cTbl = 0; cTbl < tableNames.length; cTbl++)
		{
			Cursor cur = db.read("select id from " + tableNames[cTbl] + " " + "where " + "url='" + FSQLite.escape(url) + "' " + (isLimit1s[cTbl] ? "limit 1" : ""));
			while(cur.moveToNext())
			{
				// Each entry pairs the table index with the row id, so the update loop can rebuild
				// the table name; every cursor is closed before the transaction starts.
				tgtRecs.add(new long[] { cTbl, cur.getLong(0) });
			}
			cur.close();
		}

		// 対象レコードのファビコンを更新
		db.transaction();
		for(long[] rec : tgtRecs)
		{
			int tblInd = (int)rec[0];
			long id = rec[1];
			// The first failed update rolls back all updates already made in this call.
			if(! db.write("update " + tableNames[tblInd] + " set favicon=" + faviconSql + " where id=" + id, false))
			{
				db.rollback();
				return false;
			}
		}
		db.commit();

		return true;
	}

	//--------------------------------------------------
	// ビットマップ→バイト配列
	//--------------------------------------------------
	static public byte[] faviconToBytes(Bitmap favicon)
	{
		byte[] data = null;

		if(favicon == null)
		{
			return null;
		}

		// 表示サイズ以上の場合は縮小
		if((FAVICON_MAX_SIZE < favicon.getWidth()) || (FAVICON_MAX_SIZE < favicon.getHeight()))
		{
			// Scales to exactly 32x32 whatever the shape: a 64x48 icon loses its aspect ratio, and
			// a 16x64 one is also widened to 32.
			favicon = Bitmap.createScaledBitmap(favicon, FAVICON_MAX_SIZE, FAVICON_MAX_SIZE, false);
		}

		// 圧縮
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect here.
			favicon.compress(Bitmap.CompressFormat.PNG, 100, os);
			data = os.toByteArray();
		}
		catch(Exception e)
		{
			FLog.e(e);
			return null;
		}

		return data;
	}

	//--------------------------------------------------
	// ブックマークとディレクトリの全クリア
	//--------------------------------------------------
	static public boolean bookmarkAndDirClaer(PSQLite db)
	{
		// All three statements share one transaction; history rows are kept, and only their
		// bookmark flag is reset to 0.
		db.transaction();

		// ブックマククリア
		if(! db.write("delete from bookmark", false))
		{
			db.rollback();
			return false;
		}

		// ブックマークディレクトリクリア
		if(! db.write("delete from bookmark_dir", false))
		{
			db.rollback();
			return false;
		}

		// ヒストリのブックマーク状態初期化
		if(! db.write("update history set is_bookmark=0", false))
		{
			db.rollback();
			return false;
		}

		db.commit();

		return true;
	}

	// ==================================================
	// public:イメージ操作
	// --------------------------------------------------
	//--------------------------------------------------
	// ビットマップ→JPEGバイト配列
	//--------------------------------------------------
	static public byte[] bmpToJpgBytes(Bitmap bmp)
	{
		byte[] retDatas;
		ByteArrayOutputStream os = null;

		try
		{
			os = new ByteArrayOutputStream();
			// Quality 90 JPEG; any exception gives null, and an error while closing the stream is
			// ignored.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, os);
			retDatas = os.toByteArray();
		}
		catch(Exception e)
		{
			retDatas = null;
		}
		finally
		{
			try
			{
				if(os != null)
				{
					os.close();
				}
			}
			catch(Exception e)
			{
			}
		}

		return retDatas;
	}

	//--------------------------------------------------
	// サムネイルビットマップ作成
	//--------------------------------------------------
	static public Bitmap bmpScaleAndTrim(Bitmap srcBmp, int w, float aspectRate)
	{
		if(srcBmp == null)
		{
			return null;
		}

		Bitmap bmp = null;
		int srcW = srcBmp.getWidth();
		int srcH = srcBmp.getHeight();
		// Example: a 1080 px wide capture with w=170 gives scale ≈0.157, so srcTgtRectH =
		// 107.1/0.157 ≈ 680 source rows, which become about 107 output rows.
		float scale = w / (float)srcW;
		Matrix mat = new Matrix();
		mat.postScale(scale, scale);
		int srcTgtRectH = (int)((w * aspectRate) / scale);
		// A page shorter than the crop keeps its full height, so the thumbnail comes out shorter
		// than the aspect rate asks for.
		srcTgtRectH = (srcH < srcTgtRectH ? srcH : srcTgtRectH);
		try
		{
			// Crops the top of the source from (0,0) and scales it in one call, with filtering on.
			bmp = Bitmap.createBitmap(srcBmp, 0, 0, srcW, srcTgtRectH, mat, true);
		}
		catch(OutOfMemoryError e)
		{
			FLog.e(e);
			return null;
		}

		return bmp;
	}

	// ==================================================
	// public:ブックマーク　入出力
	// --------------------------------------------------
	//--------------------------------------------------
	// ブックマーク取得
	//--------------------------------------------------
	static public Vector<BookmarkData> bookmarkSelect(PSQLite db, long parentDirId)
	{
		// Only direct children of the given folder are returned, newest date first.
		Cursor cur = db.read("select id,title,url,date,favicon, parent_dir_id from bookmark where parent_dir_id=" + parentDirId + " order by date desc");

		Vector<BookmarkData> datas = new Vector<BookmarkData>();
		while(cur.moveToNext())
		{
			BookmarkData data = new BookmarkData();
			int idx = 0;
			data.mId = cur.getLong(idx++);
			data.mTitle = cur.getString(idx++);
			data.mUrl = cur.getString(idx++);
			data.mDate = new FTime(cur.getLong(idx++));
			data.mFavicon = null;
			// The favicon is column 4; idx is incremented after the if, so parent_dir_id is read
			// from column 5 whether or not a favicon was present.
			if(! cur.isNull(idx))
			{
				byte[] strm = cur.getBlob(idx);
				data.mFavicon = BitmapFactory.decodeByteArray(strm, 0, strm.length);
			}
			idx++;
			data.mParentDirId = cur.getLong(idx++);
			datas.add(data);
		}
		cur.close();

		return datas;
	}

	//--------------------------------------------------
	// ブックマーク登録
	//--------------------------------------------------
	static public boolean bookmarkRgst(PSQLite db, String title, String url, Bitmap favicon, long parentDirId)
	{
		// Stamps the new bookmark with new FTime().getTime() as its date.
		return bookmarkRgst(db, title, url, favicon, new FTime().getTime(), parentDirId);
	}

	static private boolean bookmarkRgst(PSQLite db, String title, String url, Bitmap favicon, long lastVisitTime, long parentDirId)
	{
		SType historyId = new SType();
		Boolean isHistoryExist = historySelectIdWhereUrl(db, url, historyId, null);
		if(isHistoryExist == null)
		{
			return false;
		}

		db.transaction();
		// The history row is looked up before the transaction opens; if one exists, it is flagged
		// inside the transaction, so a failed insert also undoes the flag.
		if(isHistoryExist && (! historyUpdateIsBookmark(db, false, historyId.getLong(), true)))
		{
			db.rollback();
			return false;
		}
		// Values follow the table's column order: id (null), title, url, date, favicon,
		// parent_dir_id.
		if(! db.write("insert into bookmark values(null,'" + FSQLite.escape(title) + "','" + FSQLite.escape(url) + "'," + lastVisitTime + "," + FSQLite.getBlobSql(faviconToBytes(favicon)) + "," + parentDirId + ")", false))
		{
			db.rollback();
			return false;
		}
		db.commit();

		return true;
	}

	//--------------------------------------------------
	// ブックマーク削除
	//--------------------------------------------------
	static public boolean bookmarkDel(PSQLite db, Long bookmarkId, String url)
	{
		// ヒストリからブックマーク状態を取得、ブックマークが無くなった場合はリセットが必要
		SType historyId = new SType();
		Boolean isHistoryExist = historySelectIdWhereUrl(db, url, historyId, null);
		if(isHistoryExist == null)
		{
			return false;
		}
		boolean isReleaseHistoryBookmark = false;
		if(isHistoryExist)
		{
			// Counts bookmarks with this URL in every folder, not only the one being deleted from.
			Cursor cur = db.read("select count(id) from bookmark where url='" + FSQLite.escape(url) + "'");
			cur.moveToNext();
			int numBookmark = cur.getInt(0);
			cur.close();
			// The count is taken before the delete, so 1 means the bookmark being removed is the
			// last one with this URL; a delete by URL (no id) removes them all. Either way the
			// history row must stop showing it as bookmarked.
			if(bookmarkId == null || numBookmark <= 1)
			{
				// 自身削除後に0となるので、
				isReleaseHistoryBookmark = true;
			}
		}

		// ブックマークを削除
		db.transaction();
		// The flag is cleared in the same transaction as the delete, so a failed delete leaves the
		// history row flagged.
		if(isReleaseHistoryBookmark && (! historyUpdateIsBookmark(db, false, historyId.getLong(), false)))
		{
			db.rollback();
			return false;
		}
		String where;
		if(bookmarkId != null)
		{
			where = "id=" + bookmarkId;
		}
		else
		{
			where = "url='" + FSQLite.escape(url) + "'";
		}
		// With no id, every bookmark that has the URL is removed.
		if(! db.write("delete from bookmark where " + where, false))
		{
			db.rollback();
			return false;
		}
		db.commit();

		return true;
	}

	//--------------------------------------------------
	// ブックマーク更新
	//--------------------------------------------------
	static public boolean bookmarkUpdate(PSQLite db, long id, String title, String url, Bitmap favicon, long parentDirId)
	{
		// Overwrites all editable fields at once, including the favicon, so callers must pass the
		// current favicon to keep it.
		return db.write("update bookmark set title='" + FSQLite.escape(title) + "',url='" + FSQLite.escape(url) + "',favicon=" + FSQLite.getBlobSql(faviconToBytes(favicon)) + ",parent_dir_id=" + parentDirId + " where id=" + id, true);
	}

	//--------------------------------------------------
	// ブックマーク更新（最終アクセス時間のみ）
	//--------------------------------------------------
	static public boolean bookmarkUpdateLastAccess(PSQLite db, long id, long time)
	{
		// Only the date changes; because bookmarkSelect sorts by date descending, a newer time
		// moves the bookmark to the top of its folder.
		return db.write("update bookmark set date=" + time + " where id=" + id, true);
	}

	//--------------------------------------------------
	// Android標準ブラウザから取り込み
	//--------------------------------------------------
	static public boolean bookmarkImportAndroidBookmark(Context cntxt, PSQLite db)
	{
		// A null result from the Android bookmark reader aborts the import before any write.
		Vector<FAndroidBookmarksDao.Data> datas = FAndroidBookmarksDao.selectBookmark(cntxt);
		if(datas == null)
		{
			return false;
		}

		db.transaction();
		// The whole imported tree is written inside one transaction, with top-level items placed
		// at the root.
		if(! bookmarkImportAndroidBookmarkPrc(db, datas, DIR_ID_NON))
		{
			db.rollback();
			return false;
		}
		db.commit();

		return true;
	}

	static private boolean bookmarkImportAndroidBookmarkPrc(PSQLite db, Vector<FAndroidBookmarksDao.Data> datas, Long dirId)
	{
		for(FAndroidBookmarksDao.Data data : datas)
		{
			// Bookmark entries keep their last visited time as the bookmark date; any other entry
			// is treated as a folder.
			if(data.mType == FAndroidBookmarksDao.Data.Type.BOOKMARK_HISTORY)
			{
				FAndroidBookmarksDao.BookmarkHistory bookmark = (FAndroidBookmarksDao.BookmarkHistory)data;
				if(! bookmarkRgst(db, bookmark.mTitle, bookmark.mUrl, bookmark.mFavicon, bookmark.mLastVisitedTime, dirId))
				{
					return false;
				}
			}
			else
			{
				FAndroidBookmarksDao.Folder dir = (FAndroidBookmarksDao.Folder)data;
				// The folder's id is chosen in advance as max(id)+1, so it can be passed as the
				// parent of its children; each folder is inserted before the next id is computed,
				// so ids keep increasing.
				long nextDirId = dirGetNextId(db);
				if(! dirRgst(db, nextDirId, dir.mTitle, dirId))
				{
					return false;
				}
				// Recursion depth equals the folder nesting depth of the imported data.
				if(! bookmarkImportAndroidBookmarkPrc(db, dir.mChildren, nextDirId))
				{
					return false;
				}
			}
		}

		return true;
	}

	// ==================================================
	// public:ヒストリー　入出力
	// --------------------------------------------------
	//--------------------------------------------------
	// ヒストリー取得
	//--------------------------------------------------
	static public Vector<HistoryData> historySelect(PSQLite db, HistorySelectType type, Integer limit)
	{
		String where = "";
		String order = "order by date desc";
		// LIKE returns the most visited pages, across all dates.
		if(type == HistorySelectType.LIKE)
		{
			order = "order by visit desc";
		}
		else
		{
			where = "where " + historyGetDateWhere(type);
		}
		// A null limit returns every matching row.
		Cursor cur = db.read("select id,title,url,date,favicon,is_bookmark from history " + where + " " + order + " " + (limit != null ? "limit " + limit.intValue() : ""));

		Vector<HistoryData> datas = new Vector<HistoryData>();
		while(cur.moveToNext())
		{
			HistoryData data = new HistoryData();
			int idx = 0;
			data.mId = cur.getLong(idx++);
			data.mTitle = cur.getString(idx++);
			data.mUrl = cur.getString(idx++);
			data.mDate = new FTime(cur.getLong(idx++));
			data.mFavicon = null;
			if(! cur.isNull(idx))
			{
				byte[] strm = cur.getBlob(idx);
				data.mFavicon = BitmapFactory.decodeByteArray(strm, 0, strm.length);
			}
			idx++;
			data.mIsBookmark = FUtil.iToB(cur.getInt(idx++));
			datas.add(data);
		}
		cur.close();

		return datas;
	}

	//--------------------------------------------------
	// ヒストリーファビコン取得
	//--------------------------------------------------
	static public Bitmap historySelectFavicon(PSQLite db, String url)
	{
		Bitmap favicon = null;
		// Only the first row with this URL is read; the result is null if no row matches or its
		// favicon is null.
		Cursor cur = db.read("select favicon from history where url='" + PSQLite.escape(url) + "' " + "limit 1");
		if(cur.moveToNext())
		{
			if(! cur.isNull(0))
			{
				byte[] strm = cur.getBlob(0);
				favicon = BitmapFactory.decodeByteArray(strm, 0, strm.length);
			}
		}
		cur.close();

		return favicon;
	}

	//--------------------------------------------------
	// ヒストリー有無判定
	//--------------------------------------------------
	static public boolean historyExist(PSQLite db, HistorySelectType type)
	{
		String where = "";
		if(type != HistorySelectType.LIKE)
		{
			where = "where " + historyGetDateWhere(type);
		}
		// Reports only whether at least one row falls in the band.
		Cursor cur = db.read("select id from history " + where + " limit 1");
		boolean exist = cur.moveToNext();
		cur.close();

		return exist;
	}

	// ヒストリー 期間をWhereインサート用文字列取得
	static private String historyGetDateWhere(HistorySelectType type)
	{
		// The bands are adjacent and do not overlap: TODAY is on or after todayStart, YESTERDAY is
		// the day before it, WEEK runs from seven days back up to yesterday's start, MONTH runs
		// from one month back up to that, and MORE is everything older.
		FTime todayStart = new FTime(true);
		FTime befDayStart = new FTime(todayStart.getAddTime(0, 0, -1, 0, 0, 0, 0));
		FTime befWeekStart = new FTime(todayStart.getAddTime(0, 0, -7, 0, 0, 0, 0));
		FTime befMonthStart = new FTime(todayStart.getAddTime(0, -1, 0, 0, 0, 0, 0));

		String where = "";
		if(type == HistorySelectType.TODAY)
		{
			where = "date>=" + todayStart.getTime();
		}
		else if(type == HistorySelectType.YESTERDAY)
		{
			where = "date<" + todayStart.getTime() + " and date>=" + befDayStart.getTime();
		}
		else if(type == HistorySelectType.WEEK)
		{
			where = "date<" + befDayStart.getTime() + " and date>=" + befWeekStart.getTime();
		}
		else if(type == HistorySelectType.MONTH)
		{
			where = "date<" + befWeekStart.getTime() + " and date>=" + befMonthStart.getTime();
		}
		else if(type == HistorySelectType.MORE)
		{
			where = "date<" + befMonthStart.getTime();
		}

		// LIKE falls through with an empty string; both callers skip this method for LIKE.
		return where;
	}

	//--------------------------------------------------
	// ヒストリー登録(閲覧履歴)
	//--------------------------------------------------
	static public boolean historySetVisit(PSQLite db, String title, String url)
	{
		// ヒストリーを検索
		SType id = new SType();
		SType visit = new SType();
		// The visit count is read together with the id, so the update can increment it.
		Boolean isExist = historySelectIdWhereUrl(db, url, id, visit);
		if(isExist == null)
		{
			return false;
		}

		// ヒストリーを新規登録または更新
		if(isExist)
		{
			// Only title, date and visit are written (for example, visit 4 becomes 5); the url,
			// favicon and bookmark flag stay as they are.
			if(! historyUpdate(db, true, id.getLong(), title, null, new FTime(), visit.getInt() + 1, null, null))
			{
				return false;
			}
		}
		else
		{
			// ブックマークに登録されているかを検索
			Cursor cur = db.read("select id from bookmark where url='" + FSQLite.escape(url) + "' limit 1");
			// A new history row starts flagged as bookmarked if any bookmark already has this URL.
			boolean isBookmarkExist = cur.moveToNext();
			cur.close();

			// ヒストリーを新規登録
			if(! historyInsert(db, true, title, url, new FTime(), 1, null, isBookmarkExist))
			{
				return false;
			}
		}

		return true;
	}

	//--------------------------------------------------
	// ヒストリー削除
	//--------------------------------------------------
	static public boolean historyDel(PSQLite db, long id)
	{
		return db.write("delete from history where id=" + id, true);
	}

	//--------------------------------------------------
	// ヒストリー全削除
	//--------------------------------------------------
	static public boolean historyDelAll(PSQLite db)
	{
		return db.write("delete from history", true);
	}

	//--------------------------------------------------
	// URLからヒストリーID取得
	//--------------------------------------------------
	static private Boolean historySelectIdWhereUrl(PSQLite db, String url, SType id, SType visit)
	{
		// A null URL counts as "no history row", so bookmark add and delete go ahead without
		// touching history.
		if(url == null)
		{
			return false;
		}

		// With limit 1, only the first row for a URL is used when several exist.
		Cursor cur = db.read("select id, visit from history where url='" + FSQLite.escape(url) + "' limit 1");
		if(cur.moveToNext())
		{
			// The SType arguments act as output holders; visit may be null when the count is not
			// needed.
			id.set(cur.getLong(0));
			if(visit != null)
			{
				visit.set(cur.getInt(1));
			}
			cur.close();
			return true;
		}
		cur.close();

		return false;
	}

	//--------------------------------------------------
	// ヒストリー登録
	//--------------------------------------------------
	static private boolean historyInsert(PSQLite db, boolean isAutoTransaction, String title, String url, FTime date, Integer visit, Bitmap favicon, boolean isBookmark)
	{
		// A null date or visit is stored as 0; the bookmark flag is stored as an integer through
		// FUtil.bToI.
		String sql = "insert into history values(" + "null," + "'" + FSQLite.escape(title) + "'," + "'" + FSQLite.escape(url) + "'," + (date != null ? date.getTime() : 0) + "," + (visit != null ? visit.intValue() : 0) + "," + FSQLite.getBlobSql(faviconToBytes(favicon)) + "," + FUtil.bToI(isBookmark) + ")";
		return db.write(sql, isAutoTransaction);
	}

	//--------------------------------------------------
	// ヒストリー更新
	//--------------------------------------------------
	static private boolean historyUpdate(PSQLite db, boolean isAutoTransaction, long id, String title, String url, FTime date, Integer visit, Bitmap favicon, Boolean isBookmark)
	{
		// Only non-null arguments become assignments, each followed by a comma. At least one must
		// be non-null, because the character removed below is a comma only when something was
		// appended.
		StringBuffer sql = new StringBuffer("update history set ");
		if(title != null)
		{
			sql.append("title='" + FSQLite.escape(title) + "'" + ",");
		}
		if(url != null)
		{
			sql.append("url='" + FSQLite.escape(url) + "'" + ",");
		}
		if(date != null)
		{
			sql.append("date=" + date.getTime() + ",");
		}
		if(visit != null)
		{
			sql.append("visit=" + visit + ",");
		}
		if(favicon != null)
		{
			sql.append("favicon=" + FSQLite.getBlobSql(faviconToBytes(favicon)) + ",");
		}
		if(isBookmark != null)
		{
			sql.append("is_bookmark=" + FUtil.bToI(isBookmark) + ",");
		}
		sql.delete(sql.length() - 1, sql.length());
		sql.append(" where id = " + id);

		return db.write(sql.toString(), isAutoTransaction);
	}

	//--------------------------------------------------
	// ヒストリーブックマーク状態更新
	//--------------------------------------------------
	static private boolean historyUpdateIsBookmark(PSQLite db, boolean isAutoTransaction, long id, boolean isBookmark)
	{
		// Pass false as the second argument when a surrounding transaction is already open, as
		// bookmarkRgst and bookmarkDel do.
		return db.write("update history set is_bookmark=" + FUtil.bToI(isBookmark) + " where id=" + id, isAutoTransaction);
	}

	// ==================================================
	// public:ディレクトリ　入出力
	// --------------------------------------------------
	//--------------------------------------------------
	// ディレクトリ取得
	//--------------------------------------------------
	static public Vector<DirData> dirSelect(PSQLite db, long parentDirId)
	{
		// Siblings are returned in display order, lowest sort_weight first.
		Cursor cur = db.read("select id,title,create_time,parent_dir_id,sort_weight from bookmark_dir where parent_dir_id=" + parentDirId + " order by sort_weight");

		Vector<DirData> datas = new Vector<DirData>();
		while(cur.moveToNext())
		{
			datas.add(new DirData(cur));
		}
		cur.close();

		return datas;
	}

	//--------------------------------------------------
	// ディレクトリ取得（ID指定）
	//--------------------------------------------------
	static public DirData dirSelectWhereId(PSQLite db, long id)
	{
		Cursor cur = db.read("select id,title,create_time,parent_dir_id,sort_weight from bookmark_dir where id=" + id + " limit 1");
		DirData dir = null;
		if(cur.moveToNext())
		{
			dir = new DirData(cur);
		}
		cur.close();

		return dir;
	}

	//--------------------------------------------------
	// ディレクトリ取得（最終作成）
	//--------------------------------------------------
	static public DirData dirSelectLastCreate(PSQLite db, Long exclusionDirId)
	{
		// Lets the caller leave one folder out of the search; null considers every folder.
		String where = "";
		if(exclusionDirId != null)
		{
			where = "where id<>" + exclusionDirId;
		}

		// Returns null when the table is empty, or when its only row is the excluded one.
		Cursor cur = db.read("select id,title,create_time,parent_dir_id,sort_weight from bookmark_dir " + where + " order by create_time desc limit 1");
		DirData dir = null;
		if(cur.moveToNext())
		{
			dir = new DirData(cur);
		}
		cur.close();

		return dir;
	}

	//--------------------------------------------------
	// ディレクトリ登録
	//--------------------------------------------------
	static public boolean dirRgst(PSQLite db, String title, long parentDirId)
	{
		return dirRgst(db, null, title, parentDirId);
	}

	static public boolean dirRgst(PSQLite db, Long id, String title, long parentDirId)
	{
		// New folders are placed after their existing siblings.
		int sortWeight = dirSelectNextSortWeightByDir(db, parentDirId);
		return dirRgst(db, id, title, new FTime().getTime(), sortWeight, parentDirId);
	}

	// idをnullにすると、自動採番になる
	static public boolean dirRgst(PSQLite db, Long id, String title, long createTime, int sortWeight, long parentDirId)
	{
		// A null id lets the database assign one; the column order is id, title, create_time,
		// parent_dir_id, sort_weight.
		return db.write("insert into bookmark_dir values(" + (id == null ? "null" : id) + "," + "'" + FSQLite.escape(title) + "'," + createTime + "," + parentDirId + "," + sortWeight + ")", true);
	}

	// 同一レイヤーの次のSortWeightを取得
	static private int dirSelectNextSortWeightByDir(PSQLite db, long parentDirId)
	{
		// Returns 0 for a parent with no children, since max() then yields a null value; siblings
		// weighted 0, 1 and 4 give 5.
		int sortWeight = 0;
		Cursor cur = db.read("select max(sort_weight) from bookmark_dir where parent_dir_id=" + parentDirId);
		if(cur.moveToNext())
		{
			if(! cur.isNull(0))
			{
				sortWeight = cur.getInt(0) + 1;
			}
		}
		cur.close();

		return sortWeight;
	}

	//--------------------------------------------------
	// ディレクトリ更新
	//--------------------------------------------------
	// sortWeight==-1     →異なるツリーに移動した時だけレイヤーの次のものを割り振る
	// sortWeight!=-1 以外→指定領域に移動した時に最初にセットする+他は動かさない
	static public boolean dirUpdate(PSQLite db, long id, String title, long parentDirId, int sortWeight)
	{
		// ParentDirIdも更新しているので、
		// 一応、同じツリー→同じツリーの指定にも対応

		// sortWeightを設定
		String sortSet = "";
		// -1 keeps the folder's weight when its parent is unchanged, and appends it after the new
		// siblings when it moves; any other value is stored as given, and other siblings are not
		// renumbered.
		if(sortWeight == -1)
		{
			// 元のParentDirIdを取得
			Cursor cur = db.read("select parent_dir_id from bookmark_dir where id=" + id + " limit 1");
			// Assumes a folder with this id exists.
			cur.moveToNext();
			long oldParentDirId = cur.getLong(0);
			cur.close();

			// ParentDirIdが異なる場合は同一レイヤーの次を割り振る
			if(parentDirId != oldParentDirId)
			{
				sortSet = "sort_weight=" + dirSelectNextSortWeightByDir(db, parentDirId) + ",";
			}
		}
		else
		{
			// 指定値にセット
			sortSet = "sort_weight=" + sortWeight + ",";
		}

		boolean result = false;
		// sortSet, when present, ends with a comma, so it fits between the title and parent_dir_id
		// assignments.
		if(db.write("update bookmark_dir set " + "title='" + FSQLite.escape(title) + "'," + sortSet + "parent_dir_id=" + parentDirId + " " + "where id=" + id, true))
		{
			result = true;
		}

		return result;
	}

	//--------------------------------------------------
	// ディレクトリ削除
	//--------------------------------------------------
	static public boolean dirDel(PSQLite db, long id)
	{
		// 子ディレクトリの処理
		Vector<DirData> childDirs = dirSelect(db, id);
		if(childDirs == null)
		{
			return false;
		}
		// Deletes depth-first: subfolders, then bookmarks, then the folder itself. Each write
		// commits on its own, so a failure partway leaves earlier deletions in place.
		for(DirData childDir : childDirs)
		{
			if(! dirDel(db, childDir.mId))
			{
				return false;
			}
		}

		// 子ブックマークの処理
		Vector<BookmarkData> childBookmarks = bookmarkSelect(db, id);
		if(childBookmarks == null)
		{
			return false;
		}
		for(BookmarkData childBookmark : childBookmarks)
		{
			// Deleting by id clears the history flag only when this was the last bookmark with
			// that URL.
			if(! bookmarkDel(db, childBookmark.mId, childBookmark.mUrl))
			{
				return false;
			}
		}

		// このディレクトリを削除
		boolean result = false;
		if(db.write("delete from bookmark_dir where id=" + id, true))
		{
			result = true;
		}

		return result;
	}

	//--------------------------------------------------
	// ディレクトリ次のID取得
	//--------------------------------------------------
	static public long dirGetNextId(PSQLite db)
	{
		long id;
		// The next id is one more than the largest folder id; 1 is used only when the cursor has
		// no row.
		Cursor cur = db.read("select max(id) from bookmark_dir");
		if(! cur.moveToNext())
		{
			id = 1;
		}
		else
		{
			id = cur.getLong(0) + 1;
		}
		cur.close();

		return id;
	}

	//--------------------------------------------------
	// ディレクトリIDと表示順データ作成
	//--------------------------------------------------
	static public Hashtable<Long, Integer> dirMakeIdAndSortWeight(PSQLite db)
	{
		// Builds sort weights for existing folders: within each parent, folders are numbered 0, 1,
		// 2… by ascending create_time, so the oldest comes first.
		Hashtable<Long, Integer> dirIdAndSortWeight = new Hashtable<Long, Integer>();

		// parent_dir_id区分取得
		Cursor cur = db.read("select parent_dir_id from bookmark_dir group by parent_dir_id");
		Vector<Long> parentDirIds = new Vector<Long>();
		while(cur.moveToNext())
		{
			parentDirIds.add(cur.getLong(0));
		}
		cur.close();

		// parent_dir_id区分ごとにid取得→id表示順データセット
		for(long parentDirId : parentDirIds)
		{
			cur = db.read("select id from bookmark_dir where parent_dir_id=" + parentDirId + " " + "order by create_time");
			int sortWeight = 0;
			while(cur.moveToNext())
			{
				dirIdAndSortWeight.put(cur.getLong(0), sortWeight++);
			}
			cur.close();
		}

		return dirIdAndSortWeight;
	}

	//--------------------------------------------------
	// ディレクトリにSortWeightカラム追加
	//--------------------------------------------------
	static public void dirAddColumnSortWeight(PSQLite db, Hashtable<Long, Integer> dirIdAndSortWeight)
	{
		// Write results are ignored here. The map from dirMakeIdAndSortWeight suits this method,
		// because building it reads only id, parent_dir_id and create_time, not the new column.
		db.write("alter table bookmark_dir add column sort_weight integer", false);

		// 表示順データ反映
		for(Map.Entry<Long, Integer> entry : dirIdAndSortWeight.entrySet())
		{
			db.write("update bookmark_dir set " + "sort_weight=" + entry.getValue() + " " + "where id=" + entry.getKey(), false);
		}
	}

	// ==================================================
	// public:画面ショット　入出力
	// --------------------------------------------------
	//--------------------------------------------------
	// 画面ショット取得
	//--------------------------------------------------
	static public Vector<SSData> ssSelect(Context cntxt, PSQLite db)
	{
		// レコード取得
		Cursor cur = db.read("select id,title,url,create_time,favicon from screen_shot order by create_time desc");
		// Snapshots are listed newest first, by create_time.
		Vector<SSData> datas = new Vector<SSData>();
		while(cur.moveToNext())
		{
			SSData data = new SSData();
			int idx = 0;
			data.mId = cur.getLong(idx++);
			data.mTitle = cur.getString(idx++);
			data.mUrl = cur.getString(idx++);
			data.mDate = new FTime(cur.getLong(idx++));
			data.mFavicon = null;
			if(! cur.isNull(idx))
			{
				byte[] strm = cur.getBlob(idx);
				data.mFavicon = BitmapFactory.decodeByteArray(strm, 0, strm.length);
			}
			byte[] tmnStrm;
			try
			{
				// A thumbnail file that cannot be read aborts the whole listing with null, not
				// just that entry.
				tmnStrm = FFile.read(cntxt, FFile.getDataFilesPath(cntxt) + "/" + String.format(SS_TMN_FILE_FMT, data.mId));
			}
			catch(Exception e)
			{
				FLog.e(e);
				cur.close();
				return null;
			}
			data.mTmn = BitmapFactory.decodeByteArray(tmnStrm, 0, tmnStrm.length);
			datas.add(data);
		}
		cur.close();

		return datas;
	}

	//--------------------------------------------------
	// 画面ショット登録
	//--------------------------------------------------
	static public String ssRgst(Context cntxt, PSQLite db, String title, String url, Bitmap favicon, WebView web, Bitmap webCapture)
	{
		// サムネイル作成
		Bitmap tmn = bmpScaleAndTrim(webCapture, SS_TMN_W, SS_TMN_ASPECT_RATE);
		// Errors are returned as localized message strings; null means success.
		if(tmn == null)
		{
			return cntxt.getString(R.string.out_of_memory_err);
		}
		// The capture is recycled once the thumbnail exists, so the caller must not use it after
		// this call.
		webCapture.recycle();
		byte[] tmnData = bmpToJpgBytes(tmn);
		tmn.recycle();

		// IDを取得(sqlite_sequenceテーブルを使わずに)
		Cursor cur = db.read("select id from screen_shot order by id desc limit 1");
		// The id is one more than the highest existing id, or 1 for an empty table (ids 3 and 7
		// give 8). It is chosen before any file is written so the archive, the thumbnail and the
		// row all share it.
		long id = 1;
		if(cur.moveToNext())
		{
			id = cur.getLong(0) + 1;
		}
		cur.close();

		// 画面ショット保存
		web.saveWebArchive(ssGetPath(cntxt, id));
		// The web archive has already been requested at ssGetPath before the thumbnail is written.
		try
		{
			// サムネイル保存
			FFile.write(cntxt, FFile.getDataFilesPath(cntxt) + "/" + String.format(SS_TMN_FILE_FMT, id), tmnData);
			// A null title is stored as an empty string.
			if(title == null)
			{
				title = "";
			}
		}
		catch(Exception e)
		{
			FLog.e(e);
			return cntxt.getString(R.string.ss_prc_err);
		}
		// DB登録
		db.write("insert into screen_shot values(" + id +
				",'" + FSQLite.escape(title) + "'," + "'" + FSQLite.escape(url) + "'," + new FTime().getTime() + "," + FSQLite.getBlobSql(faviconToBytes(favicon)) + ")", true);

		return null;
	}

	//--------------------------------------------------
	// 画面ショット削除
	//--------------------------------------------------
	static public boolean ssDel(Context cntxt, PSQLite db, long id)
	{
		// 画面ショットファイル削除
		try
		{
			// The archive is deleted only if it exists, but the thumbnail is deleted
			// unconditionally; any file error returns false before the row is removed.
			if(FFile.isExist(cntxt, ssGetPath(cntxt, id)))
			{
				FFile.delete(cntxt, ssGetPath(cntxt, id));
			}
			FFile.delete(cntxt, FFile.getDataFilesPath(cntxt) + "/" + String.format(SS_TMN_FILE_FMT, id));
		}
		catch(Exception e)
		{
			FLog.e(e);
			return false;
		}

		// DBレコード削除
		db.write("delete from screen_shot where id=" + id, true);

		return true;
	}

	//--------------------------------------------------
	// 画面ショットファイルパス取得
	//--------------------------------------------------
	static public String ssGetPath(Context cntxt, long id)
	{
		String path = FFile.getPrjDirPath(cntxt, true) + "/";
		// API 18 and below use the .xml archive name, and newer versions use .mht, so the same id
		// gives different paths on different OS versions.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			path += String.format(SS_ARCV_FILE_FMT_18, id);
		}
		else
		{
			path += String.format(SS_ARCV_FILE_FMT_19, id);
		}

		return path;
	}

	// ==================================================
	// public:エクスポート　入出力
	// --------------------------------------------------
	//--------------------------------------------------
	// ブックマークエクスポート
	//--------------------------------------------------
	// Jsonで返すので、
	// ブックマークをそのまま入出力
	static public String backupCreate(Context cntxt, PSQLite db)
	{
		// バージョンコード取得
		String[] infos = FUtil.getDeviceInfo(cntxt, false);
		if(infos == null)
		{
			return null;
		}
		// The first device-info entry is taken as the version code; it must parse as an int, or
		// the catch below returns null.
		String verCode = infos[0];

		JSONArray dirChildren = new JSONArray();
		// Building starts from the root folder, and the result goes under key "c" next to "ver".
		if(! backupCreateDir(db, DIR_ID_NON, dirChildren))
		{
			return null;
		}

		String json;
		try
		{
			JSONObject root = new JSONObject();
			root.put("ver", Integer.parseInt(verCode));
			root.put("c", dirChildren);
			json = root.toString();
		}
		catch(Exception e)
		{
			FLog.e(e);
			return null;
		}

		return json;
	}

	static private boolean backupCreateDir(PSQLite db, long parentDirId, JSONArray parentChildren)
	{
		// ブックマーク
		Cursor cur = db.read("select title,url,date from bookmark where parent_dir_id=" + parentDirId + " order by date desc");
		while(cur.moveToNext())
		{
			JSONObject bookmark = new JSONObject();
			try
			{
				// Key "if" marks the node kind: 0 for a bookmark and 1 for a folder. At each
				// level, bookmarks are written before folders.
				bookmark.put("if", 0);
				bookmark.put("ttl", cur.getString(0));
				bookmark.put("url", cur.getString(1));
				bookmark.put("dat", cur.getLong(2));
			}
			catch(Exception e)
			{
				FLog.e(e);
				cur.close();
				return false;
			}
			parentChildren.put(bookmark);
		}
		cur.close();

		// ディレクトリ
		Vector<DirData> dirs = dirSelect(db, parentDirId);
		for(DirData dir : dirs)
		{
			JSONArray dirChildren = new JSONArray();
			// The children are built first, so a failure anywhere in the subtree aborts the whole
			// export.
			if(! backupCreateDir(db, dir.mId, dirChildren))
			{
				return false;
			}
			JSONObject dirJson = new JSONObject();
			try
			{
				dirJson.put("if", 1);
				dirJson.put("ttl", dir.mTitle);
				dirJson.put("tim", dir.mCreateTime.getTime());
				// The folder keeps its create time and sort weight; restore reuses "srt" for
				// nested folders.
				dirJson.put("srt", dir.mSortWeight);
				dirJson.put("c", dirChildren);
			}
			catch(Exception e)
			{
				FLog.e(e);
				cur.close();
				return false;
			}
			parentChildren.put(dirJson);
		}

		return true;
	}

	//--------------------------------------------------
	// ブックマークインポート
	//--------------------------------------------------
	static public boolean backupRestore(PSQLite db, String json)
	{
		// バージョンコードを取得
		JSONArray rootChildren;
		try
		{
			JSONObject root = new JSONObject(json);
			// The version is read only to confirm that it exists and is an integer.
			root.getInt("ver");
			rootChildren = root.getJSONArray("c");
		}
		catch(Exception e)
		{
			FLog.e(e);
			return false;
		}

		// ルート直下のディレクトリに表示順を割り振る
		int sortWeight = dirSelectNextSortWeightByDir(db, DIR_ID_NON);
		// Top-level folders are renumbered after the existing root folders (for example, an
		// existing max of 2 gives 3, 4, …), replacing their exported "srt"; nested folders keep
		// their exported weights.
		for(int cChild = 0; cChild < rootChildren.length(); cChild++)
		{
			try
			{
				JSONObject child = rootChildren.getJSONObject(cChild);
				if(child.getInt("if") == 1)
				{
					child.put("srt", sortWeight);
					sortWeight++;
				}
			}
			catch(Exception e)
			{
				FLog.e(e);
				return false;
			}
		}

		// リストア実行
		db.transaction();
		// Restored items are added to the existing data, which is not cleared; all inserts share
		// one transaction.
		if(! backupRestoreChild(db, DIR_ID_NON, rootChildren))
		{
			db.rollback();
			return false;
		}
		db.commit();

		return true;
	}

	static private boolean backupRestoreChild(PSQLite db, long parentDirId, JSONArray parentChildren)
	{
		try
		{
			for(int cChild = 0; cChild < parentChildren.length(); cChild++)
			{
				JSONObject child = parentChildren.getJSONObject(cChild);
				if(child.getInt("if") == 0)
				{
					// Restored bookmarks have no favicon and take their date from "dat".
					if(! bookmarkRgst(db, child.getString("ttl"), child.getString("url"), null, child.getLong("dat"), parentDirId))
					{
						return false;
					}
				}
				else
				{
					if(! dirRgst(db, null, child.getString("ttl"), child.getLong("tim"), child.getInt("srt"), parentDirId))
					{
						return false;
					}
					// The id assigned to the new folder is read back and used as the parent for
					// its children; null or DIR_ID_NON aborts the restore.
					Long dirId = db.getLastInsertIdIfPrimaryAutoIncrementKey("bookmark_dir", "id");
					if((dirId == null) || (dirId == DIR_ID_NON))
					{
						return false;
					}
					if(! backupRestoreChild(db, dirId, child.getJSONArray("c")))
					{
						return false;
					}
				}
			}
		}
		catch(Exception e)
		{
			FLog.e(e);
			return false;
		}

		return true;
	}
}
