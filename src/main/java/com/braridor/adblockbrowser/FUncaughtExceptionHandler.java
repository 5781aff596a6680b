package com.braridor.adblockbrowser;

import android.content.Context;

import java.util.Vector;

/**
 * 未捕捉の例外をファイルに記録するハンドラーです。
 */
public class FUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String ERR_FILE_PRIFIX = "elog";

	/**
	 * コンテキスト
	 */
	public static Context sCntxt;
	/**
	 * ユーザキー
	 */
	public static String  sUserKey = "";

	/**
	 * デフォルトエラーハンドラー
	 */
	private Thread.UncaughtExceptionHandler mDefaultUEH;
	/**
	 *
	 * コンストラクター
	 * @param pCntxt コンテキスト
	 */
	public FUncaughtExceptionHandler( final Context pCntxt ) {

		// 渡されたコンテキストを保存
		sCntxt = pCntxt;
		sUserKey = "";

		// The previous handler is saved so it still runs after the report is written. In debug
		// builds, this handler is not installed.
		mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		if ( !FLog.sIsDebug )
			Thread.setDefaultUncaughtExceptionHandler(this);
	}
	/**
	 *
	 * ユーザキーの設定
	 * @param pUserKey ユーザキー
	 */
	public void setUserKey( final String pUserKey ){
		sUserKey = pUserKey;
	}
	/**
	 *
	 * 例外処理
	 * @param pThread 例外が発生したスレッド
	 * @param pThrowable 投げられたスロウアブル
	 */
	@Override
	public void uncaughtException(final Thread pThread, final Throwable pThrowable){

		// 現在の時間を取得
		final FTime now = new FTime();

		// File layout: time, user key, three device info lines, remaining KB, the throwable,
		// "Caused by:", then the direct cause only.
		final StringBuffer buffer = new StringBuffer();
		buffer.append( now.getStringFmtYmdHms() + "\n" );
		buffer.append( sUserKey               + "\n" );

		// 端末情報を追加
		final String[] deviceInfoAry = FUtil.getDeviceInfo( sCntxt, false );		
		buffer.append( deviceInfoAry[0] + "\n" );
		buffer.append( deviceInfoAry[1] + "\n" );
		buffer.append( deviceInfoAry[2] + "\n" );

		buffer.append( FFile.getRestKB(true)  + "\n" );
		buffer.append( getThrowableTxt( pThrowable ) );
		buffer.append( "Caused by:\n" );
		// A null cause leaves nothing after the "Caused by:" line.
		buffer.append( getThrowableTxt( pThrowable.getCause() ) );
		try {
			// ファイル名の作成
			final String path =
					FFile.getPrjDirPath( sCntxt, true ) + "/" +
					ERR_FILE_PRIFIX +
					now.getString();
			// ファイルへの書き込み
			FFile.write(sCntxt, path, buffer.toString().getBytes());
		} catch (Exception e) {
			// A write failure is only logged, so the default handler below still runs.
			FLog.e(e);
		}
		mDefaultUEH.uncaughtException(pThread, pThrowable);
	}
	/**
	 *
	 * スロウアブルの内容を文字列に変換します。
	 * @param pThrowable 変換するThrowable
	 */
	private String getThrowableTxt( final Throwable pThrowable ) {

		final StringBuffer buffer = new StringBuffer();
		if (pThrowable != null) {
			String msg = pThrowable.getMessage() ;
			// A null message becomes an empty line, so the line layout stays the same.
			if (msg == null) msg = "";
			buffer.append(msg + "\n");
			buffer.append("" + pThrowable.getClass().getName() + "\n");
			for (StackTraceElement ste : pThrowable.getStackTrace()) {
				buffer.append("at " + ste.getClassName() + "." + ste.getMethodName()
						+ "(" +	ste.getFileName() + ":" + ste.getLineNumber() + ")\n");
			}
		}
		return buffer.toString();
	}
	/**
	 *
	 * ファイルの読み込み
	 * @return {{path1, name1, data1}, {path2, name2, data2},{...}}
	 */
	public static Vector<String[]> readFiles( final Context cntxt ){

		// Uses the caller's context, so a process where PActMain never made the handler finds the
		// files too. Each entry is {path, name, content}, and after an exception only the files
		// read so far are returned.
		final Vector<String[]> buf = new Vector<String[]>();

		try {
			final String dirPath = FFile.getPrjDirPath(cntxt, true);
			final String[] list = FFile.dir(cntxt, dirPath + "/", ERR_FILE_PRIFIX);
			for ( String name : list ){
				final String path = dirPath + "/" + name;
				final byte[] data = FFile.read(cntxt, path);
				// Decoded with the default charset, matching getBytes() at write time.
				final String[] fileInfo = new String[]{ path,name,new String(data) };
				buf.add( fileInfo );
			}
		} catch (Exception e) {
			FLog.e(e);
		}
		return buf;
	}
}
