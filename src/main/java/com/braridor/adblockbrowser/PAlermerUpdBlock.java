package com.braridor.adblockbrowser;

import android.content.Context;
import android.os.Bundle;

/**
 * Periodic job that restarts the PServiceUpdBlock service and schedules the next run.
 */
public class PAlermerUpdBlock extends FAlermer implements FServiceManager.Listener {
	
	

	private FServiceManager	mSvcMngr;
	
	
	
	@Override
	protected Class<?> getSubClass() {
		return PAlermerUpdBlock.class;
	}
	
	
	@Override
	protected void onReceive(Context cntxt, Bundle firstLaunchBundle) {
		
		mSvcMngr	= new FServiceManager(this, -1L, -1L);
		
		
		//サービス開始
		{
			
			//起動中のものがあれば終了処理を行う
			mSvcMngr.endServicePrc(cntxt, PServiceUpdBlock.class);
			
			//起動する
			mSvcMngr.startServicePrc(cntxt, PServiceUpdBlock.class, new Bundle());
			
			
		}
		
		
		//次回起動登録
		setNextLaunch(
			cntxt					,
			PAlermerUpdBlock.class	,
			getNextLaunchTime(cntxt)		,
			null
		);
		
	}
	
	
	@Override
	public void onServiceManagerRecevie(Context cntxt, Bundle resPrm) {
	
		//起動したサービスの終了処理
		mSvcMngr.endServicePrc(cntxt, PServiceUpdBlock.class);
		
	}
	
	
	/**
	 * Daily launch at the time of day of registration: date fields (YEAR to DAY) come from now,
	 * time fields (HOUR to MSEC) from registration. Registered at 03:15, now 10:00 gives tomorrow
	 * 03:15; now 02:00 gives today 03:15. Exactly on time goes to tomorrow.
	 */
	public static long getNextLaunchTime(Context cntxt) {
		
		//起動登録日時
		FTime rgstTime	= new FTime(FPreference.readLong(cntxt, R.string.pref_rgst_time_l).longValue());
		
		
		//今日時刻
		FTime nowTime	= new FTime();
		
		
		//次回起動日時
		FTime launchTime;
		{
			
			
			//今日の起動日時
			int nowTimes[]		= nowTime.getTimeAry();
			int rgstTimes[]		= rgstTime.getTimeAry();
			FTime todayLaunchTime	= new FTime(
				nowTimes[FTime.YEAR],
				nowTimes[FTime.MONTH],
				nowTimes[FTime.DAY],
				rgstTimes[FTime.HOUR],
				rgstTimes[FTime.MIN],
				rgstTimes[FTime.SEC],
				rgstTimes[FTime.MSEC]
			);
			
			
			//次回起動時間作成
			
			
			//すでに過ぎていれば明日、起動時間を決める
			if (nowTime.getTime() < todayLaunchTime.getTime()) {
				launchTime	= todayLaunchTime;
			} else {
				launchTime	= new FTime(todayLaunchTime.getAddTime(0, 0, 1, 0, 0, 0, 0));
			}
		}
		
		
		return launchTime.getTime();
		
	}

	
	
	
}
