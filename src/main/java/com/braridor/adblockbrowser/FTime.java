/*
 * Wraps a millisecond time value and converts it to and from calendar fields in the default time
 * zone. The constructors build the value from now, raw millis, explicit fields, or the start or
 * end of today. getTimeAry breaks the value into seven fields indexed by the YEAR..MSEC constants.
 * getString packs those fields into fixed-width digits, and the formatted getters cut that string
 * at fixed offsets. getAddTime and isTimeIn compute new values or range checks without changing
 * the stored time.
 */
package com.braridor.adblockbrowser;

import java.util.Calendar;

/**
 * 時間計算ユーティリティークラスです。
 */
public class FTime {

	public FTime() {
		mTime = System.currentTimeMillis();
	}
	public FTime( final long pTime ) {
		mTime = pTime;
	}
    /**
     * @param pYear  0-
     * @param pMonth 1-12
     * @param pDay   1-31
     * @param pHour  0-23
     * @param pMin   0-59
     * @param pSec   0-59
     * @param pMSec  0-999
     */
    public FTime( final int pYear, final int pMonth, final int pDay, final int pHour, final int pMin, final int pSec, final int pMSec ) {

        // Every field including milliseconds is set, so the current time does not leak into the
        // result. pMonth is 1-based, while Calendar months are 0-based, hence the -1. Calendar is
        // lenient by default, so a day of 32 rolls into the next month.
        final Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.YEAR, pYear );
        calendar.set( Calendar.MONTH, pMonth - 1 );
        calendar.set( Calendar.DATE, pDay );
        calendar.set( Calendar.HOUR_OF_DAY, pHour );
        calendar.set( Calendar.MINUTE, pMin );
        calendar.set( Calendar.SECOND, pSec );
        calendar.set( Calendar.MILLISECOND, pMSec );

        mTime = calendar.getTimeInMillis();
    }
	// 今日の日付の0時か、23:59:59.999にします。
	public FTime( final boolean pIsStart ) {
		// Only year, month and day come from the current time; the time-of-day fields are then
		// forced to 0:00:00.000 or 23:59:59.999.
		final int[] timeAry = new FTime().getTimeAry();

        final Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.YEAR, 	 timeAry[FTime.YEAR] );
        calendar.set( Calendar.MONTH,    timeAry[FTime.MONTH]-1 );
        calendar.set( Calendar.DATE, 	 timeAry[FTime.DAY] );
        if ( pIsStart == true ){
            calendar.set( Calendar.HOUR_OF_DAY,    0 );
            calendar.set( Calendar.MINUTE, 		   0 );
            calendar.set( Calendar.SECOND, 	       0 );
            calendar.set( Calendar.MILLISECOND,    0 );
        } else {
            calendar.set( Calendar.HOUR_OF_DAY, 23 );
            calendar.set( Calendar.MINUTE, 	        59 );
            calendar.set( Calendar.SECOND, 	        59 );
            calendar.set( Calendar.MILLISECOND,    999 );
        }
        mTime = calendar.getTimeInMillis();
	}
	// 保持している時間(ミリ秒)を返します。
	public long getTime(){
		return mTime;
	}
    // 保持している時間を配列で取得します。
	public int[] getTimeAry() {
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis( mTime );
        return calendarToTimeAry( now );
    }
    /**
     * 文字列にして取得します。
     * @return 年の桁数は４桁固定。
     */
    public String getString() {

    	final int[] timeAry = getTimeAry();
        // Fields are zero-padded to widths 4, 2, 2, 2, 2, 2 and 3, giving 17 digits, so each field
        // sits at a fixed offset.
        return String.format(
                "%04d%02d%02d%02d%02d%02d%03d",
                timeAry[ FTime.YEAR  ],
                timeAry[ FTime.MONTH ],
                timeAry[ FTime.DAY   ],
                timeAry[ FTime.HOUR  ],
                timeAry[ FTime.MIN   ],
                timeAry[ FTime.SEC   ],
                timeAry[ FTime.MSEC  ]);
    }
    // 文字列形式をYYYY/MM/DDにします。
    public String getStringFmtYmd() {

    	final String original = getString();
    	final StringBuffer result = new StringBuffer();
    	// Offsets 0-4, 4-6 and 6-8 hold year, month and day in the getString layout.
    	result.append( original.substring(  0,  4 ) + "/" );	// 年
    	result.append( original.substring(  4,  6 ) + "/" );	// 月
    	result.append( original.substring(  6,  8 ) );			// 日
        return result.toString();
    }
    // 文字列形式をYYYY/MM/DD HH:MM:SSにします。
    public String getStringFmtYmdHms() {

    	final String original = getString();
    	final StringBuffer result = new StringBuffer();
    	// The milliseconds at offsets 14-17 are dropped.
    	result.append( original.substring(  0,  4 ) + "/" );	// 年
    	result.append( original.substring(  4,  6 ) + "/" );	// 月
    	result.append( original.substring(  6,  8 ) + " " );	// 日
    	result.append( original.substring(  8, 10 ) + ":" );	// 時
    	result.append( original.substring( 10, 12 ) + ":" );	// 分
    	result.append( original.substring( 12, 14 ) );			// 秒
        return result.toString();
    }
    // 指定した期間を追加して、新しい時間を取得します。
    public long getAddTime(
            final int pAddYear, final int pAddMonth, final int pAddDay,
            final int pAddHours, final int pAddMin, final int pAddSec, final int pAddMSec ){

    	// Each add normalizes in turn, from year down to milliseconds. Adding one month from the
    	// 31st lands on the last day of a shorter month before pAddDay is applied. Negative
    	// amounts subtract.
    	final Calendar now = Calendar.getInstance();
    	now.setTimeInMillis( mTime );
        now.add( Calendar.YEAR, 		pAddYear  );
        now.add( Calendar.MONTH, 		pAddMonth );
        now.add( Calendar.DAY_OF_MONTH, pAddDay   );
        now.add( Calendar.HOUR_OF_DAY,  pAddHours );
        now.add( Calendar.MINUTE, 		pAddMin   );
        now.add( Calendar.SECOND, 		pAddSec   );
        now.add( Calendar.MILLISECOND,  pAddMSec  );

        return now.getTimeInMillis();
    }
    // 指定した時間間隔の中にあるか
    public boolean isTimeIn( final long pFrom, final long pLen ){
    	// The interval is half-open: with pFrom 1000 and pLen 500, time 1000 is inside and 1500 is
    	// not; pLen 0 never matches.
    	return ( pFrom <= mTime && mTime < (pFrom+pLen) ) ? true : false;
    }
    // カレンダーの時間の配列化
    private int[] calendarToTimeAry( final Calendar pCalendar ){
        final int year = pCalendar.get( Calendar.YEAR );
        // Converts Calendar's 0-based month back to 1-12 to match the constructors.
        final int month = pCalendar.get( Calendar.MONTH ) + 1;
        final int day = pCalendar.get( Calendar.DATE );
        final int hour = pCalendar.get( Calendar.HOUR_OF_DAY );
        final int min = pCalendar.get( Calendar.MINUTE );
        final int sec = pCalendar.get( Calendar.SECOND );
        final int miliSec= pCalendar.get( Calendar.MILLISECOND );

        return new int[]{
        	year, month, day, hour, min, sec, miliSec
        };
    }

    private long mTime;

    /**
     * Positions in the array from getTimeAry, also used to index it in getString and the
     * constructor that takes a boolean.
     */
    public static final int YEAR  = 0;
    public static final int MONTH = 1;
    public static final int DAY   = 2;
    public static final int HOUR  = 3;
    public static final int MIN   = 4;
    public static final int SEC   = 5;
    public static final int MSEC  = 6;
}
