/*
 * Static logging helpers that write to LogCat under one tag. Calls to d, w and e log only when
 * sIsDebug is set, and init sets it from the app's debuggable flag. msg always logs. file appends
 * a timestamped message, exception class and stack trace to an error file in a given directory,
 * using the context saved by init.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class FLog {
	//*****************************************************************
	//デバッグ用
	public static boolean sIsDebug = false;
	//*****************************************************************
	
	/**
	 * LogCat出力Tag名。
	 */
	static final private String TAG = "_ddd_";
	public static final String ERR_FILE_NAME = "errlog";
	private static Context sCntxt;
	
	
	public static void init( final Context cntxt ) {
		// The flag is reset first, so a failed package lookup leaves debug logging off.
		sIsDebug = false;
		sCntxt = cntxt;
		final PackageManager mngr = sCntxt.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = mngr.getApplicationInfo( sCntxt.getPackageName(), 0 );
		} catch ( final Exception e ) {
			return;
		}
		if ( (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE ) == ApplicationInfo.FLAG_DEBUGGABLE ) {
			sIsDebug = true;
		}
	}
	
	/**
	 * メッセージ。
	 * @param msg
	 */
	public static void msg( final String msg ) {
		// Unlike the other methods, this one logs whether or not debugging is on.
		Log.d( TAG, msg );
	}
	
	/**
	 * デバッグ。
	 * @param msg
	 */
	public static void d( final String msg ) {
		if ( sIsDebug ) {
			Log.d( TAG, msg );
		}
	}
	
	/**
	 * ワーニング。
	 * @param msg
	 */
	public static void w( final String msg ) {
		if ( sIsDebug ) {
			Log.w( TAG, msg );
		}
	}
	
	/**
	 * エラー。
	 * @param msg
	 */
	public static void e( final String msg ) {
		if ( sIsDebug ) {
			Log.e( TAG, msg );
		}
	}
	public static void e( final Throwable tr ) {
		if ( sIsDebug ) {
			Log.e( TAG, "FLog.e(Throwable)", tr );
		}
	}
	public static void e( final Throwable tr, final String msg ) {
		if ( sIsDebug ) {
			Log.e( TAG, msg, tr );
		}
	}
	
	/**
	 * init must have run so that sCntxt is set, and tr must be non-null. Any failure while
	 * appending is swallowed, so this method never throws from the write.
	 */
	public static void file( final Throwable tr, final String msg, final String dirPath ) {
		final StringBuffer buf = new StringBuffer(
				new FTime().getStringFmtYmdHms() + "\n"
				+ msg + "\n"
				+ ((tr.getMessage() != null) ? tr.getMessage() + "\n" : "")
				+ tr.getClass().getName() + "\n"
		);
		for ( final StackTraceElement ste : tr.getStackTrace() ) {
			buf.append( "at " + ste.getClassName() + "." + ste.getMethodName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")\n" );
		}
		try {
			FFile.appendText( sCntxt, dirPath + "/" + ERR_FILE_NAME, buf.toString() );
		} catch ( final Exception e ) { ; } 
	}
}
