/*
 * Reads and writes the block_list, exception_host and other_link_suppress_exp_host tables through
 * PSQLite using SQL strings with escaped values. block_list rows are either fomura rows
 * (is_fomura=1), replaced wholesale by rgstFomuraData from a line-separated host list, or local
 * rows (is_fomura=0) edited one at a time. insertLocal, updateHost, delete, and updateIsBlock on a
 * local host also set the pref_is_upd_local_block_b preference. Lookups match a host either
 * exactly or when the row's host appears anywhere inside the given text.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

public class PBlockListDao {
	
	
	
	/**
	 * getBlockInfo results: no matching row, a matching row with is_block 0, or a matching row
	 * with is_block 1.
	 */
	public static final int GET_BLOCK_INFO_NOT_EXIST	= 0;
	public static final int GET_BLOCK_INFO_NOT_BLOCK	= 1;
	public static final int GET_BLOCK_INFO_IS_BLOCK		= 2;
	
	
	
	/**
	 * One block_list row as built by selectDatas.
	 */
	public static class BlockData implements Serializable {
		
		
		private static final long serialVersionUID = -7681879624164707510L;
		
		public int		mBlockId;
		public String	mHost;
		public boolean	mIsBlock;
		public boolean	mIsFomura;
		
		
		public BlockData(int blockId, String host, boolean isBlock, boolean isFomura) {
			
			mBlockId	= blockId;
			mHost		= host;
			mIsBlock	= isBlock;
			mIsFomura	= isFomura;
			
		}
		
		
	}
	
	
	
	/**
	 * Replaces every fomura row with the hosts in data, one per line. It first reads which fomura
	 * hosts were set to not block and which hosts are local. An unblocked host stays unblocked
	 * after reload, and a host that is already local is skipped. Example: data "a.com\nb.com",
	 * where a.com had is_block 0 and b.com is local, inserts only a.com, with is_block 0. It
	 * returns true only after commit.
	 */
	public static boolean rgstFomuraData(PSQLite db, byte[] data) {
		
		boolean ret	= false;
		
		//現在の通知しない設定を退避
		ArrayList<String> oldNotBlockFomuraHosts	= new ArrayList<String>();
		Cursor cur	= db.read("select host from block_list where is_fomura=1 and is_block=0");
		while(cur.moveToNext()) {
			oldNotBlockFomuraHosts.add(cur.getString(0));
		}
		cur.close();
		
		
		//ローカル設定で定義されたホストリストを退避
		ArrayList<String> lclHosts	= new ArrayList<String>();
		cur	= db.read("select host from block_list where is_fomura=0");
		while(cur.moveToNext()) {
			lclHosts.add(cur.getString(0));
		}
		cur.close();
		
		
		db.transaction();
		
		//フォームラデータ削除
		if (db.write("delete from block_list where is_fomura=1", false)) {
		
			// Bytes are decoded with the platform default charset; CRLF is turned into LF so lines
			// split on "\n" alone.
			String strData	= new String(data);
			String[] ary	= FUtil.split(strData.replace("\r\n", "\n"), "\n", false);
			long nowTime	= new FTime().getTime();
			
			
			for (String host : ary) {
				
				// Empty lines are skipped.
				if (host.length() == 0) {
					continue;
				}
				
				if (lclHosts.contains(host)) {
					continue;
				}
				
				if (!db.write(
					"insert into block_list values(" +
						"null,'" +
						PSQLite.escape(host) + "'," +
						FUtil.bToI(!oldNotBlockFomuraHosts.contains(host)) + "," +
						nowTime + "," +
						"null," +
						"-1," +
						"1" +
					")",
					false
				)) {
					// The rollback also undoes the delete, so the previous fomura rows remain; the
					// method returns false.
					db.rollback();
					return ret;
				}
				
				
			}
			
			db.commit();
			
			ret	= true;
			
		} else {
			db.rollback();
		}
		
		
		return ret;
		
	}
	
	
	
	/**
	 * One line per blocked local row: host, time, page URL and agent type, tab-separated and
	 * ending in "\n". A null page URL is written as "null". No rows gives "".
	 */
	public static String getLocalBlockTxt(PSQLite db) {
	
		StringBuffer buf	= new StringBuffer();
		
		
		Cursor cur	= db.read("select host,rgst_time,page_url,agent_type from block_list where is_block=1 and is_fomura=0");
		while(cur.moveToNext()) {
			buf.append(
				cur.getString(0) + "\t" +
				cur.getLong(1) + "\t" +
				cur.getString(2) + "\t" +
				cur.getInt(3) + "\n"
			);
		}
		cur.close();
		
		
		return buf.toString();
		
	}
	
	
	
	/**
	 * Adds a blocked local row (is_block 1, is_fomura 0) stamped with the current time; a
	 * successful write also marks the local list as changed.
	 */
	public static boolean insertLocal(Context cntxt, PSQLite db, String host, String pageUrl, int agentType) {
		
		boolean ret	= true;
		
		
		//登録
		String sql	= 
		   "insert into block_list values(" + 
		        "null,'" + 
		            FSQLite.escape(host) + "'," + 
		            "1," + 
		            new FTime().getTime() + "," + 
		            "'" + FSQLite.escape(pageUrl) + "'," + 
		            agentType + "," + 
		            "0" + 
		        ")"
		;
		if (!db.write(sql, true)) {
			ret	= false;
		} else {
			FPreference.writeBoolean(cntxt, R.string.pref_is_upd_local_block_b, true);
		}
		
		
		return ret;
		
	}
	
	
	
	public static boolean updateIsBlock(Context cntxt, PSQLite db, String host, boolean isBlock) {
		
		boolean ret	= false;
		
		
		//フォームラかどうかの取得
		boolean isFomura	= false;
		// Only the first row for the host is checked; a host with no row counts as local, so the
		// flag is still set.
		Cursor cur	= db.read("select is_fomura from block_list where host = '" + FSQLite.escape(host) + "' limit 1");
		if (cur.moveToNext()) {
			
			isFomura	= FUtil.iToB(cur.getInt(0));
			
		}
		cur.close();
		
		
		//更新
		String sql	= 
			"update block_list set " +
				"is_block = " + (isBlock ? 1 : 0) + " " + 
			"where " + 
				"host = '" + FSQLite.escape(host) + "' "
		;
		// Every row with this host is updated, not just the one checked above.
		if (db.write(sql, true)) {
			if (!isFomura) {
				FPreference.writeBoolean(cntxt, R.string.pref_is_upd_local_block_b, true);
			}
			ret	= true;
		}
		
		
		return ret;
		
	}
	
	
	
	/**
	 * Renames by block_id and sets the local-changed flag even when that row is a fomura one.
	 */
	public static boolean updateHost(Context cntxt, PSQLite db, int blockId, String host) {
		
		boolean ret	= true;
		
		
		//更新
		String sql	= 
			"update block_list set " +
				"host = '" + FSQLite.escape(host) + "' " + 
			"where " + 
				"block_id = " + blockId + " "
		;
		if (!db.write(sql, true)) {
			ret	= false;
		} else {
			FPreference.writeBoolean(cntxt, R.string.pref_is_upd_local_block_b, true);
		}
		
		
		return ret;
		
	}
	
	
	
	
	public static int getBlockInfo(PSQLite $db, String host, boolean isEqual, String showHost) {
		
		
		//戻り値
		int ret	= GET_BLOCK_INFO_NOT_EXIST;
		
		
		//WHERE句
		String $where;
		if (isEqual) {
			$where	= "host = '" + FSQLite.escape(host) + "'";
		} else {
			// Here a row matches when its host is a substring of the given host: row "ads."
			// matches "ads.example.com". A showHost excludes rows whose host is also inside it.
			$where	= "'" + FSQLite.escape(host) + "' like '%'||host||'%'";
			if (showHost != null) {
				$where	= $where + " and '" + FSQLite.escape(showHost) + "' not like '%'||host||'%'";
			}
		}
		
		
		//ブロック情報取得
		String $sql	= 
			"select is_block from block_list where" + " " + 
			$where + " " + 
			"limit 1"
		;
		// limit 1 without order by means that, with several matches, the first row SQLite returns
		// decides the result.
		Cursor cur	= $db.read($sql);
		boolean isBlock	= false;
		// A null cursor counts as no match.
		if (cur == null) {
			return ret;
		}
		if (!cur.moveToNext()) {
			cur.close();
			return ret;
		}
		if (cur.getInt(0) == 1) {
			isBlock	= true;
		}
		cur.close();
		
		
		//チェック
		ret	= isBlock ? GET_BLOCK_INFO_IS_BLOCK : GET_BLOCK_INFO_NOT_BLOCK;
		
		
		return ret;
		
		
	}
	
	
	
	
	public static Vector<String> selectHostWhereIsBlock(
		PSQLite		$db					,
		String		showURL
	) {
		
		
		//SQL作成
		String $sql	=
		   "select host from block_list where is_block = 1 "
		;
		
		String host	= null;
		if (showURL != null) {
			host	= urlToHost(showURL);
		}
		
		if (host != null) {
			$sql	= $sql + "and '" + FSQLite.escape(host) + "' not like '%'||host||'%'";
		}
		
		
		//読み込み
		Cursor 			cur		= $db.read($sql);
		Vector<String>	datas	= new Vector<String>();
		
		while(cur.moveToNext()) {

			
			//データ設定
			datas.add(cur.getString(0));
			
			
		}
		cur.close();
		
		
		//結果なしの場合空ベクターを返す
		return datas;
		
		
	}
	
	
	
	
	/**
	 * Exact-match rows for any of the hosts, ordered by host; an empty array returns an empty
	 * vector without a query.
	 */
	public static Vector<BlockData> selectDatasWhereHost(PSQLite db, String[] hosts) {
	
		//該当ブロック情報なしの場合「即」空ベクターを返す
		if (hosts.length == 0) {
			return new Vector<BlockData>();
		}
		
		
		//検索カラム作成
		StringBuffer where	= new StringBuffer();
		
		for (String host : hosts) {
			if (where.length() != 0) {
				where.append(" or ");
			}
			where.append("host='" + FSQLite.escape(host) + "'");
		}
		
		
		//読み込み
		return selectDatas(db, where.toString());
		
		
	}
	
	
	
	
	/**
	 * Blocked rows whose host lies inside any of srcHosts. Each term ends in " or ", and deleting
	 * the last three characters removes "or ", leaving a space before ")".
	 */
	public static Vector<BlockData> selectDatasWhereTgtHostBlock(PSQLite db, String[] srcHosts) {
	
		//該当ブロック情報なしの場合「即」空ベクターを返す
		if (srcHosts.length == 0) {
			return new Vector<BlockData>();
		}
		
		
		//検索カラム作成
		StringBuffer where	= new StringBuffer("is_block=1 and (");
		
		for (String host : srcHosts) {
			where.append("'" + FSQLite.escape(host) + "' like '%'||host||'%' or ");
		}
		where.delete(where.length() - 3, where.length());
		where.append(")");
		
		
		//読み込み
		return selectDatas(db, where.toString());
		
		
	}
	
	
	
	
	public static Vector<BlockData> selectDatasWhereIsFomura(PSQLite db, boolean isFomura) {
	
		//検索カラム作成
		String where	= "is_fomura = " + (isFomura ? 1 : 0);
		
		
		//読み込み
		return selectDatas(db, where);
		
		
	}
	
	
	
	
	/**
	 * where is inserted as raw SQL, so callers must escape their own values; rows come back
	 * ordered by host.
	 */
	public static Vector<BlockData> selectDatas(PSQLite db, String where) {
		
		
		//ブロック情報を取得
		String sql	=
			"select block_id, host, is_block, is_fomura " +
			"from block_list where " + where + " order by host"
		;
		
		
		//データ取得
		Cursor cur	= db.read(sql);
		Vector<BlockData> datas	= new Vector<BlockData>();
		while(cur.moveToNext()) {
			
			datas.add(new BlockData(
				cur.getInt(0)		,
				cur.getString(1)	,
				(cur.getInt(2) == 1)	,
				(cur.getInt(3) == 1)
			));
		
		}
		cur.close();
		
		
		return datas;
		
	}
	
	
	
	public static boolean delete(Context cntxt, PSQLite db, int blockId) {
		
		boolean ret	= true;
		
		
		//削除
		String sql	= "delete from block_list where block_id = " + blockId + " ";
		if (!db.write(sql, true)) {
			ret	= false;
		} else {
			FPreference.writeBoolean(cntxt, R.string.pref_is_upd_local_block_b, true);
		}
		
		
		return ret;
		
	}
	
	
	
	/**
	 * Three outcomes. It returns null when the first matching row is a my-site entry, true for any
	 * other listed host, and false when the host is absent or the URL gives no host. With
	 * mySiteFlg false, my-site rows are filtered out, so null cannot occur.
	 */
	public static Boolean isExceptionHost(PSQLite db, String url, boolean mySiteFlg) {
		
		//ホスト取得
		String host	= urlToHost(url);
		if (host == null) {
			return false;
		}
		
		String sql	= "select is_my_site from exception_host where host='" + FSQLite.escape(host) + "' " + (mySiteFlg ? "" : "and is_my_site=0 ") + "limit 1";
		Cursor cur	= db.read(sql);
		boolean ret;
		boolean isMySite;
		if (cur.moveToNext()) {
			ret	= true;
			isMySite	= (cur.getInt(0) == 1);
		} else {
			ret	= false;
			isMySite	= false;
		}
		cur.close();
		
		return isMySite ? null : ret;
		
		
	}
	
	
	
	/**
	 * Adds the host as a non-my-site exception; a URL with no host returns false without writing.
	 */
	public static boolean rgstExceptionHost(PSQLite db, String url) {
		
		//ホスト取得
		String host	= urlToHost(url);
		if (host == null) {
			return false;
		}
		
		String sql	= "insert into exception_host values('" + FSQLite.escape(host) + "',0)";
		return db.write(sql, true);
		
		
	}
	
	
	
	public static boolean delExceptionHost(PSQLite db, String url) {
		
		//ホスト取得
		String host	= urlToHost(url);
		if (host == null) {
			return false;
		}
		
		// Only is_my_site=0 rows are deleted, so my-site entries stay.
		String sql	= "delete from exception_host where host='" + FSQLite.escape(host) + "' and is_my_site=0";
		return db.write(sql, true);
		
		
	}
	
	
	
	public static boolean isOtherLinkSuppressExpHost(PSQLite db, String url) {
		
		//ホスト取得
		String host	= urlToHost(url);
		// Unlike the other host methods, a URL with no host returns true here.
		if (host == null) {
			return true;
		}
		
		return db.exist("other_link_suppress_exp_host", "host='" + FSQLite.escape(host) + "'");
		
		
	}
	
	
	
	public static boolean rgstOtherLinkSuppressExpHost(PSQLite db, String url) {
		
		//ホスト取得
		String host	= urlToHost(url);
		if (host == null) {
			return false;
		}
		
		String sql	= "insert into other_link_suppress_exp_host values('" + FSQLite.escape(host) + "')";
		return db.write(sql, true);
		
		
	}
	
	
	
	public static boolean delOtherLinkSuppressExpHost(PSQLite db, String url) {
		
		//ホスト取得
		String host	= urlToHost(url);
		if (host == null) {
			return false;
		}
		
		String sql	= "delete from other_link_suppress_exp_host where host='" + FSQLite.escape(host) + "'";
		return db.write(sql, true);
		
		
	}
	
	
	
	public static String urlToHost(String src) {
		
		String ret	= null;
		if (src.startsWith("http")) {
			URL url;
			try {
			
				url	= new URL(src);
				ret	= url.getHost();
				
			} catch(Exception e) {
				FLog.e(e, src);
			}
		}
		
		return ret;
		
		
	}
	
	
	
	/**
	 * Returns null when the host is valid; otherwise returns the message for the first failed
	 * check: empty, 256 or more characters, 4 or fewer, or characters other than letters, digits,
	 * "." and "-". "a.co" fails the minimum and "ab.com" passes.
	 */
	public static String checkHostText(Context cntxt, String host) {
		
		String ret;
		
		if (host.length() == 0) {
			ret	= cntxt.getString(R.string.block_edit_valid_host_empty);
		} else if(256 <= host.length()) {
			ret	= cntxt.getString(R.string.block_edit_valid_host_max);
		} else if(host.length() <= 4) {
			ret	= cntxt.getString(R.string.block_edit_valid_host_min);
		} else {
			if (!Pattern.compile("[a-zA-Z0-9.\\-]*").matcher(host).matches()) {
				ret	= cntxt.getString(R.string.block_edit_valid_host_chara);
			} else {
				ret	= null;
			}
		}
		
		return ret;
		
	}
	
	
}
