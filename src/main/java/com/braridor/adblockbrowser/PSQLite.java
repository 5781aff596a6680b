/*
 * Defines the app's SQLite schema, kept in db.dat at version 5. createDb builds every table for a
 * fresh file inside one transaction. upgradeDb brings an older file forward by running each step
 * whose threshold the old version meets. Both paths must end in the same schema.
 */
package com.braridor.adblockbrowser;

import android.content.Context;

import java.util.Hashtable;

/**
 * ＳＱＬｉｔｅ
 */
public class PSQLite extends FSQLite
/*--------------------------------*/
{
	private static final String FILE_NAME = "db.dat";
	/**
	 * Raising this needs a matching oldVer step in upgradeDb and the same change in createDb.
	 */
	private static final int VERSION = 5;
	
	public PSQLite(Context cntxt)
	/*-------------------------*/
	{
		super(cntxt,FILE_NAME,VERSION);
	}
	
	@Override
	protected void createDb()
	/*---------------------*/
	{
		transaction();
		
		//ブロックリスト
		write(
			"create table block_list(" +
			" block_id integer primary key autoincrement," +
			" host text," +
			" is_block integer," +
			" rgst_time integer," +
			"page_url text," +
			" agent_type integer,"+
			"is_fomura integer" + //フォムラブロックリスト
			" )"
			,false
		);
		
		//除外ホスト名
		write(
			"create table exception_host("+
			" host text,"+
			" is_my_site integer" + //自サイト
			" )"
			,false
		);
		//自サイトを除外ホスト名に追加
		write("insert into exception_host values('own-site-a.example',1)",false);
		// The same insert runs as the version 3 upgrade step, so fresh and upgraded files hold the
		// same hosts.
		insertExceptionHostHQCom();
		write("insert into exception_host values('own-site-b.example',1)",false);
		
		//ブックマーク
		write("create table bookmark("+
			"id integer primary key autoincrement,"+
			"title text,"+
			"url text,"+
			"date integer,"+
			"favicon blob,"+
			"parent_dir_id"+
			")",false
		);
		
		//ディレクトリ
		write("create table bookmark_dir("+
			"id integer primary key autoincrement,"+
			"title text,"+
			"create_time integer,"+
			"parent_dir_id,"+
			"sort_weight integer"+
			")",false
		);
		
		//履歴
		write("create table history("+
			"id integer primary key autoincrement,"+
			"title text,"+
			"url text,"+
			"date integer,"+
			"visit integer,"+
			"favicon blob,"+
			"is_bookmark integer"+
			")",false
		);
		
		//端末内に保存したアーカイブ
		write("create table screen_shot("+
			"id integer primary key,"+
			"title text,"+
			"url text,"+
			"create_time integer,"+
			"favicon blob"+
			")",false
		);
		
		//ソクダイ
		PSpeedDial.Dao.createTable(mCntxt,this);
		//Info
		PInfoDao.createTable(this);
		
		//類似広告抑制除外ホスト
		createOtherLinkSuppressExpHost();
		
		commit();
	}
	
	@Override
	protected void upgradeDb(int oldVer,int newVer)
	/*-------------------------------------------*/
	{
		Hashtable<Long,Integer> initData1To2 = null;
		
		// The directory data is read before the transaction starts and is then passed to
		// dirAddColumnSortWeight inside it.
		if(oldVer == 1)initData1To2 = PBookmarksDao.dirMakeIdAndSortWeight(this);
		
		transaction();
		
		if(oldVer == 1)PBookmarksDao.dirAddColumnSortWeight(this,initData1To2);
		// The thresholds are cumulative: a version 2 file runs the steps for 2, 3 and 4, while a
		// version 4 file only creates other_link_suppress_exp_host.
		if(oldVer <= 2)
		{
			//ソクダイ
			PSpeedDial.Dao.createTable(mCntxt,this);
			//Info
			PInfoDao.createTable(this);
		}
		if(oldVer <= 3)insertExceptionHostHQCom();
		if(oldVer <= 4)createOtherLinkSuppressExpHost();
		
		commit();
	}
	
	//自サイトを除外ホストに追加
	private void insertExceptionHostHQCom()
	/*------------------------------------*/
	{
		write("insert into exception_host values('own-site-c.example',1)",false);
	}
	
	//類似広告抑制除外ホスト
	private void createOtherLinkSuppressExpHost()
	/*-----------------------------------*/
	{
		write("create table other_link_suppress_exp_host(host text )",false);
	}
}
