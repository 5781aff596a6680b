/*
 * Keeps notices in the info table as an id, a URL and a read flag. Rows are added unread, read
 * back one at a time starting from the lowest unread id, and then marked read.
 */
package com.braridor.adblockbrowser;

import android.database.Cursor;

public class PInfoDao
/*------------------*/
{
	public static class Info
	/*---------------------*/
	{
		public int mId;
		public String mUrl;
	}
	
	public static void createTable(PSQLite db)
	/*--------------------------------------*/
	{
		db.write("create table info(id integer primary key,url text,is_read integer)",false);
	}
	
	public static boolean rgstIfNotExist(PSQLite db,Info info)
	/*------------------------------------------------------*/
	{
		// An id that is already present is left as it is, read flag included, and counts as
		// success.
		if(db.exist("info","id=" + info.mId) == false)
		{
			return(db.write("insert into info values(" + info.mId + ",'" + FSQLite.escape(info.mUrl) + "'," + 0/*未読*/ + ")",true));
		}
		
		return(true);
	}
	
	public static Info readNoRead(PSQLite db)
	/*-------------------------------------*/
	{
		// Returns null when nothing is unread; the limit of 1 means the loop sets info at most
		// once.
		Cursor cur = db.read("select id,url from info where is_read=0 order by id limit 1");
		Info info = null;
		
		while(cur.moveToNext() == true)
		{
			info = new Info();
			
			info.mId = cur.getInt(0);
			info.mUrl = cur.getString(1);
		}
		
		cur.close();
		
		return(info);
	}
	
	public static boolean updateToRead(PSQLite db,Info info)
	/*----------------------------------------------------*/
	{
		return(db.write("update info set is_read=1 where id=" + info.mId,true));
	}
}
