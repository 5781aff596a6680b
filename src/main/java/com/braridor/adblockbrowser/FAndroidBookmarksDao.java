/*
 * Reads the device browser's bookmark rows through the Android content resolver and arranges them
 * into a tree of folders and bookmark entries. selectBookmark first loads every row flagged as a
 * bookmark into a map keyed by row id. It then calls setBookmarkFolder on the root folder, which
 * queries each folder's listing and recursively fills Folder children, taking bookmark entries
 * from that map. If any folder query fails or lists an id missing from the map, the tree is
 * dropped and a flat list of all loaded bookmarks is returned instead.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Browser;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class FAndroidBookmarksDao {
	/**
	 * Fields shared by bookmark entries and folders; mType tells callers which subclass an
	 * instance is, so they can cast on it.
	 */
	public abstract static class Data {
		public enum Type {
			BOOKMARK_HISTORY,
			FOLDER,
		}
		public Type mType;
		public long mId;
		public String mTitle;
		public long mCreateTime;
	}

	public static class BookmarkHistory extends Data {
		/**
		 * Stays null when the row's favicon column is null or the blob cannot be decoded.
		 */
		public Bitmap mFavicon = null;
		public String mUrl;
		public long mLastVisitedTime;
		public int mVisitCnt;
	}

	public static class Folder extends Data {
		/**
		 * Children in the order the folder query returned them; only setBookmarkFolder fills it.
		 */
		Vector<Data> mChildren = new Vector<Data>();
	}

	/**
	 * Returns null when the bookmark query yields no cursor. Otherwise it returns the top level of
	 * the folder tree, or on fallback every bookmark flat in HashMap iteration order.
	 */
	public static Vector<Data> selectBookmark(Context cntxt) {
		HashMap<Long, BookmarkHistory> bookmarks = new HashMap<Long, BookmarkHistory>();

		Cursor cur = cntxt.getContentResolver().query(
				Browser.BOOKMARKS_URI,
				new String[] {
					Browser.BookmarkColumns._ID,
					Browser.BookmarkColumns.TITLE,
					Browser.BookmarkColumns.CREATED,
					Browser.BookmarkColumns.DATE,
					Browser.BookmarkColumns.FAVICON,
					Browser.BookmarkColumns.URL,
					Browser.BookmarkColumns.VISITS,
				},
				Browser.BookmarkColumns.BOOKMARK + "=1",
				null,
				null	/* no sort order */);
		if (cur == null) return null;
		while (cur.moveToNext()) {
			BookmarkHistory bookmark = new BookmarkHistory();
			bookmark.mType = Data.Type.BOOKMARK_HISTORY;
			// Column indexes 0 to 6 follow the order of the projection array above.
			bookmark.mId = cur.getLong(0);
			bookmark.mTitle = cur.getString(1);
			bookmark.mCreateTime = cur.getLong(2);
			bookmark.mLastVisitedTime = cur.getLong(3);
			// decodeByteArray returns null for data it cannot decode, so mFavicon can still end up
			// null here.
			if (!cur.isNull(4)){
				byte[] data = cur.getBlob(4);
				bookmark.mFavicon = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			bookmark.mUrl = cur.getString(5);
			bookmark.mVisitCnt = cur.getInt(6);

			// Keyed by _ID because folder listings return only ids, and those are resolved back to
			// full entries through this map.
			bookmarks.put(bookmark.mId, bookmark);
		}
		cur.close();

		Vector<Data> datas = new Vector<Data>();
		// A null folder id queries the root folder. A failure can leave a partial tree in datas,
		// so it is cleared before the flat fallback fills it.
		if (!setBookmarkFolder(cntxt, bookmarks, datas, null)){
			datas.clear();

			Set<Long> ids = bookmarks.keySet();
			for (Long id: ids) datas.add(bookmarks.get(id));
		}

		return datas;
	}
	
	/**
	 * Appends one folder's listing to parentDatas, then recurses into each Folder found. It
	 * returns false when the query throws or yields no cursor, or when a non-folder row's id is
	 * not in bookmarks; any false aborts the whole walk.
	 */
	private static boolean setBookmarkFolder(Context cntxt, HashMap<Long, BookmarkHistory> bookmarks, Vector<Data> parentDatas, Long folderId) {
		// For example, folderId 5 gives ".../bookmarks/folder/5", and null gives
		// ".../bookmarks/folder" for the root.
		String uri = "content://com.android.browser/bookmarks/folder" + ((folderId != null) ? ("/" + folderId) : "");
		Cursor cur;
		try {
			cur = cntxt.getContentResolver().query(
					Uri.parse(uri),
					new String[] {
						Browser.BookmarkColumns._ID,
						"folder",
						Browser.BookmarkColumns.TITLE,
						Browser.BookmarkColumns.CREATED,
					},
					null,
					null,
					null	/* no sort order */);
			if (cur == null) return false;
		} catch (Exception e){
			FLog.e(e);
			return false;
		}
		while (cur.moveToNext()) {
			long id = cur.getLong(0);
			int folder = cur.getInt(1);
			// A "folder" value of 1 marks a folder; any other value is treated as a bookmark
			// entry.
			if (folder == 1){
				Folder f = new Folder();
				f.mType = Data.Type.FOLDER;
				f.mId = id;
				f.mTitle = cur.getString(2);
				f.mCreateTime = cur.getLong(3);
				parentDatas.add(f);
			} else {
				BookmarkHistory bh = bookmarks.get(id);
				if (bh == null) {
					cur.close();
					return false;
				}
				parentDatas.add(bh);
			}
		}
		cur.close();
		
		// Recursion runs only after this level's cursor is closed, so at most one cursor is open
		// at a time.
		for (Data data: parentDatas){
			if (data.mType != Data.Type.FOLDER) continue;
			Folder f = (Folder)data;
			if (!setBookmarkFolder(cntxt, bookmarks, f.mChildren, f.mId)) return false;
		}
		return true;
	}

}
