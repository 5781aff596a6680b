/*
 * Builds the JavaScript call that fills the bundled speed dial page, and keeps its nine slots in a
 * SQLite table with one PNG thumbnail file per slot. getScript reads every slot through Dao and
 * escapes titles and URLs. It points each slot that has a URL at its thumbnail when that file
 * exists. checkUpdateTmn returns the slot matching one of the given URLs once its thumbnail is
 * older than the interval; updateTmn then captures the WebView, writes the file and stamps the
 * time. createTable must have created and filled the table before any read.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/** スピードダイヤル関係クラス */
public class PSpeedDial {
	/** スピードダイヤルページファイルのパス */
	public static final String SPEED_DIAL_PAGE_PATH = "file:///android_asset/SpeedDial.html";
	/** スピードダイヤルのスロット数 */
	private static final int NUM_SLOT = 9;
	/** サムネ幅 */
	private static final int TMN_W = 180;
	/** サムネ高さ */
	private static final int TMN_H = 160;
	/** サムネ更新間隔(分) */
	private static final int TMN_UPD_MIN_DIS = 30;
	/** スピードダイヤルサムネイル名のフォーマット */
	private static final String TMN_FILE_NAME_FMT = "speeddialtmn%d.png";

	/** スピードダイヤルのスクリプト取得 */
	public static String getScript(Context cntxt, PSQLite db) {
		// When the preference is off, only labels are passed to setUnable and the table is not
		// read.
		if (FPreference.readBoolean(cntxt, R.string.pref_is_use_speed_dial_b)) {
			/* スピードダイヤル有効 */

			Dao.Dial[] dials = Dao.readAll(db);

			// These are parallel arrays indexed by slot, and index i of dials is slot i because
			// readAll orders rows by slot_index.
			String[] links = new String[NUM_SLOT];
			String[] imgs = new String[NUM_SLOT];
			String[] texts = new String[NUM_SLOT];

			for (int i = 0; i < NUM_SLOT; i++) {
				Dao.Dial dial = dials[i];

				// The link "#" and the bundled default image stay in place for any slot whose URL
				// is empty.
				links[i] = "#";
				imgs[i] = "file:///android_asset/speed_dial_def_tmn.jpg";
				texts[i] = escapeJsString(dial.mTitle);

				if (!dial.mUrl.equals("")) {
					links[i] = escapeJsString(dial.mUrl);

					// The file name comes from the slot index, e.g. slot 3 gives speeddialtmn3.png
					// in the data files directory; updateTmn and deleteTmn build the same path.
					String tmnPath = FFile.getDataFilesPath(cntxt) + "/" + String.format(TMN_FILE_NAME_FMT, dial.mSlotInd);

					boolean isTmnExist = false;
					// A failed existence check is logged and treated as a missing file, so the
					// slot keeps the default image.
					try {
						isTmnExist = FFile.isExist(cntxt, tmnPath);
					} catch (Exception e) {
						FLog.e(e);
					}

					if (isTmnExist) {
						imgs[i] = escapeJsString("file://" + tmnPath);
					}
				}
			}

			// The page's set function reads the array in this order: the page title, then a
			// link/image/text triple for each of slots 0 to 8, then five labels, the search hint,
			// and 1 or 0 for the news preference.
			return "javascript:set(new Array('" + cntxt.getString(R.string.speed_dial_title) + "'" +
					"," + "'" + links[0] + "','" + imgs[0] + "','" + texts[0] + "'" +
					"," + "'" + links[1] + "','" + imgs[1] + "','" + texts[1] + "'" +
					"," + "'" + links[2] + "','" + imgs[2] + "','" + texts[2] + "'" +
					"," + "'" + links[3] + "','" + imgs[3] + "','" + texts[3] + "'" +
					"," + "'" + links[4] + "','" + imgs[4] + "','" + texts[4] + "'" +
					"," + "'" + links[5] + "','" + imgs[5] + "','" + texts[5] + "'" +
					"," + "'" + links[6] + "','" + imgs[6] + "','" + texts[6] + "'" +
					"," + "'" + links[7] + "','" + imgs[7] + "','" + texts[7] + "'" +
					"," + "'" + links[8] + "','" + imgs[8] + "','" + texts[8] + "'" +
					",'" + cntxt.getString(R.string.speed_dial_bookmark_btn) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_help_btn) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_settings_btn) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_news_help_btn) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_call_err) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_search_hint) + "'" +
					"," + (FPreference.readBoolean(cntxt, R.string.pref_is_speed_dial_show_news_b) ? 1 : 0) +
					"));";
		} else {
			/* スピードダイヤル無効 */
			return "javascript:setUnable(new Array('" + cntxt.getString(R.string.speed_dial_title) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_settings_btn) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_unable) + "'" +
					",'" + cntxt.getString(R.string.speed_dial_call_err) + "'" +
					"));";
		}
	}

	/** JavaScript文字列リテラル用のエスケープ */
	private static String escapeJsString(String s) {
		// String.valueOf turns a null title into the text "null" instead of throwing.
		String src = String.valueOf(s);
		StringBuilder sb = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x7f || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** サムネを更新するかどうかをチェックし、する場合はURLが登録されたスロットを返す、しない場合はnullを返す */
	public static Dao.Dial checkUpdateTmn(Context cntxt, PSQLite db, String[] urls) {
		// Both the speed dial preference and the thumbnail-update preference must be on.
		if (FPreference.readBoolean(cntxt, R.string.pref_is_use_speed_dial_b) && FPreference.readBoolean(cntxt, R.string.pref_is_speed_dial_upd_tmn_b)) {
			/* 有効な場合 */

			/* スロット取得 */
			Dao.Dial dial = Dao.readByUrl(db, urls);
			if (dial == null) {
				/* ないので更新しない */
				return null;
			}

			/* 最後のサムネ更新時間から何分経ったかのチェック */
			FTime curTime = new FTime();
			// The threshold is the last update time shifted by TMN_UPD_MIN_DIS (30), so a page
			// loaded again and again is captured at most once per interval.
			if (curTime.getTime() < dial.mLastTmnUpdTime.getAddTime(0, 0, 0, 0, TMN_UPD_MIN_DIS, 0, 0)) {
				/* まだ更新しない */
				return null;
			} else {
				/* 更新する */
				return dial;
			}
		} else {
			/* 無効な場合 */
			return null;
		}
	}

	/** サムネ更新 */
	public static boolean updateTmn(Context cntxt, PSQLite db, Dao.Dial dial, WebView web) {
		/* WebViewからBmpを抜き取る */
		web.setDrawingCacheEnabled(false);
		// Turning the cache off and then on drops any older capture, so getDrawingCache renders
		// the page as it is now.
		web.setDrawingCacheEnabled(true);
		Bitmap bmp = web.getDrawingCache();

		/* サムネイル保存 */
		Bitmap tmn = PBookmarksDao.bmpScaleAndTrim(bmp, TMN_W, (float) TMN_H / (float) TMN_W);
		// A null result is reported as a memory shortage, and nothing is written.
		if (tmn == null) {
			Toast.makeText(cntxt, cntxt.getString(R.string.out_of_memory_err), Toast.LENGTH_SHORT).show();
			return false;
		}
		// Turning the cache off recycles the capture, and the view no longer holds it.
		web.setDrawingCacheEnabled(false);

		byte[] tmnData;
		try {
			/* データ取得 */
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The whole PNG is encoded in memory so that FFile.write can store it in one call.
			tmn.compress(Bitmap.CompressFormat.PNG, 100, os);
			tmnData = os.toByteArray();
		} catch (Exception e) {
			FLog.e(e);
			return false;
		}
		tmn.recycle();

		try {
			// This uses the same per-slot path as getScript and overwrites any earlier thumbnail.
			String path = FFile.getDataFilesPath(cntxt) + "/" + String.format(TMN_FILE_NAME_FMT, dial.mSlotInd);
			FFile.write(cntxt, path, tmnData);
		} catch (Exception e) {
			FLog.e(e);
			return false;
		}

		// The time is stamped only after the file is written, so a failure in capture, encoding or
		// writing leaves the slot due at the next check.
		return Dao.updateLastTmnUpdTime(db, dial.mSlotInd);
	}

	/** サムネ削除 */
	public static boolean deleteTmn(Context cntxt, int slotInd) {
		try {
			String path = FFile.getDataFilesPath(cntxt) + "/" + String.format(TMN_FILE_NAME_FMT, slotInd);

			// A file that is already missing counts as success; false comes only from an
			// exception.
			if (FFile.isExist(cntxt, path)) {
				FFile.delete(cntxt, path);
			}
		} catch (Exception e) {
			FLog.e(e);
			return false;
		}

		return true;
	}

	/** スピードダイヤルテーブルの利用 */
	static class Dao {
		/** スピードダイヤルテーブル作成 */
		public static boolean createTable(Context cntxt, PSQLite db) {
			// slot_index is the primary key, so the table holds one row per slot.
			if (!db.write("create table speed_dial(" +
					"slot_index integer primary key" +
					",title text" +
					",url text" +
					",last_tmn_upd_time integer" +
					")", false)) {
				return false;
			}

			String slotNameFmt = cntxt.getString(R.string.speed_dial_def_slot_name_fmt);
			String[] defSlotNames = cntxt.getResources().getStringArray(R.array.speed_dial_def_items);

			// Example: if the default array has 4 entries, slots 0-3 take those names and the PDef
			// URLs at the same index, while slots 4-8 take slotNameFmt formatted with 5 to 9 and
			// an empty URL.
			for (int i = 0; i < NUM_SLOT; i++) {
				String name = String.format(slotNameFmt, i + 1);
				String url = "";
				if (i < defSlotNames.length) {
					name = defSlotNames[i];
					url = PDef.SPEED_DIAG_DEF_ITEM_URLS[i];
				}

				// The thumbnail time starts at 0 for every slot.
				if (!db.write("insert into speed_dial values(" +
						i + "," +
						"'" + PSQLite.escape(name) + "'" +
						"," +
						"'" + PSQLite.escape(url) + "'" +
						"," +
						"0" +
						")", false)) {
					return false;
				}
			}

			return true;
		}

		/** 全件読み込み */
		public static Dial[] readAll(PSQLite db) {
			Dial[] dials = new Dial[NUM_SLOT];

			Cursor db_cur = db.read("select " +
					"slot_index,title,url,last_tmn_upd_time " +
					"from speed_dial " +
					"order by slot_index");
			int i = 0;
			// Rows fill the array from index 0 in query order.
			while (db_cur.moveToNext()) {

				dials[i++] = new Dial(db_cur);
			}
			/* カーソルを閉じる */
			db_cur.close();

			return dials;
		}

		/** URLからデータを取得する。見つからなければnullが返る。 */
		public static Dial readByUrl(PSQLite db, String[] urls) {
			StringBuffer urlInBuf = new StringBuffer();
			// Example: {"a", null, "b"} gives in('a','b'), since nulls are skipped and a comma
			// goes only between entries.
			for (String url : urls) {
				if (url == null) {
					continue;
				}

				if (urlInBuf.length() != 0) {
					urlInBuf.append(",");
				}
				urlInBuf.append("'" + FSQLite.escape(url) + "'");
			}

			Cursor cur = db.read("select slot_index,title,url,last_tmn_upd_time " +
					"from speed_dial " +
					"where url in(" + urlInBuf.toString() + ")" +
					" limit 1");
			Dial dial = null;
			while (cur.moveToNext()) {

				dial = new Dial(cur);
				break;
			}
			cur.close();
			return dial;
		}

		/** サムネ最終更新時間更新 */
		public static boolean updateLastTmnUpdTime(PSQLite db, int slotInd) {
			return db.write("update speed_dial set last_tmn_upd_time=" + new FTime().getTime() + " where slot_index=" + slotInd, true);
		}

		/** URLの存在確認 */
		public static boolean isExistUrl(PSQLite db, String url) {
			return db.exist("speed_dial", "url='" + FSQLite.escape(url) + "'");
		}

		/** スロット更新 */
		public static boolean updateSlot(PSQLite db, int slotInd, String title, String url) {
			// Resetting last_tmn_upd_time to 0 makes checkUpdateTmn compare the current time
			// against 0 plus the interval for the new URL.
			return db.write("update speed_dial set " +
					" title='" + FSQLite.escape(title) + "'" +
					",url='" + FSQLite.escape(url) + "'" +
					",last_tmn_upd_time=0" +
					" where slot_index=" + slotInd, true);
		}

		/** スロット情報クラス */
		static class Dial {
			/** スロット番号 */
			public int mSlotInd;
			/** スロットのタイトル */
			public String mTitle;
			/** スロットのURL */
			public String mUrl;
			/** 最終サムネ更新時間 */
			public FTime mLastTmnUpdTime;

			public Dial() {
			}

			/**
			 * Columns are read by position 0-3, so this only works with queries that select
			 * slot_index, title, url and last_tmn_upd_time in that order, as readAll and readByUrl
			 * do.
			 */
			public Dial(Cursor db_cur) {
				int col_ind = 0;
				mSlotInd = db_cur.getInt(col_ind++);
				mTitle = db_cur.getString(col_ind++);
				mUrl = db_cur.getString(col_ind++);
				mLastTmnUpdTime = new FTime(db_cur.getLong(col_ind++));
			}
		}
	}
}
