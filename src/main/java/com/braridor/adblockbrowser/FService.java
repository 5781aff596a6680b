/*
 * Base service that turns each start request into a call to the subclass's init with the request's
 * extras. Bound clients get an FBinder that returns the service itself. An optional repeating
 * timer delivers its ticks to onTimerPrc on the thread that started it, and unbinding cancels that
 * timer. Helpers broadcast result Bundles under a class-name action and check whether the app's
 * own process is in the foreground.
 */
package com.braridor.adblockbrowser;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**************************************************************************************************
 * 概要
 *		Services を拡張し、共通処理をまとめたクラスです。<br/>
 * 機能
 *		・onStart にて init メソッドが呼び出されます。<br/>
 *		・指定スパンにて タイマー関数を登録することができます。また Unbind 時に自動的に止まります。
 *		・Main のアクテビティにて、Boadcast 情報の受け取りが簡素化されます。
 **************************************************************************************************/
public abstract class FService extends Service {

	//==========================================================================================
	// 変数
	//==========================================================================================
	private Timer mTimer = null;		//!< Timer 処理用


	//==========================================================================================
	// 以下クラス群
	//==========================================================================================
	public class FBinder extends Binder {
		/**
		 * Lets a client in the same process cast the IBinder from onServiceConnected to FBinder
		 * and call the service directly.
		 */
		public FService getService(){
			return FService.this;
		}
	}


	//==========================================================================================
	// 以下メソッド群
	//==========================================================================================

	/********************************************************************************//**
	 * 起動直後に呼ばれます。
	 ***********************************************************************************/
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/********************************************************************************//**
	 * Service のシステム起動(IntentにsetClassName)、または startService の応答。Boadcast もです。
	 * 継承先における処理実装対称です。
	 * @param intnt Intent。Boadcast 時は、Service 受信時のみ。
	 * @param startId 開始ID
	 ***********************************************************************************/
	@Override
	public void onStart(Intent intnt, int startId) {
		super.onStart(intnt, startId);

		// 初期化
		Bundle reqPrm = null;
		// The system can pass a null Intent when it restarts the service, so init may receive
		// null.
		if (intnt != null) {
			reqPrm = intnt.getExtras();
		}
		init(reqPrm);
	}

	/********************************************************************************//**
	 * bindService にて Service 接続時にキックされます。
	 * メインプログラムからは、ServiceConnection.onServiceConnected が連動して呼ばれます。
	 * @return IBinder( FBinder )
	 ***********************************************************************************/
	@Override
	public IBinder onBind(Intent intnt) {
		// A new FBinder for each bind call, each one returning this same service.
		return new FBinder();
	}

	/********************************************************************************//**
	 * bindService にて onUnbind でリターン後、Service 利用の接続では何もしません。
	 * @intnt Intent
	 ***********************************************************************************/
	@Override
	public void onRebind(Intent intnt) {

	}

	/********************************************************************************//**
	 * bindService にて Service 解除時にキックされます。
	 * @intnt Intent
	 * @return true
	 ***********************************************************************************/
	@Override
	public boolean onUnbind(Intent intnt) {
		// Returning true makes the system call onRebind rather than onBind when clients bind
		// again; onRebind does not restart the timer stopped here.
		stopTimerPrc();
		return true;
	}

	/********************************************************************************//**
	 * タイマー処理を指定間隔で登録します
	 * @param delay 最初の呼び出し( ミリ秒 )
	 * @param period ２回目以降の周期( ミリ秒 )
	 ***********************************************************************************/
	public void startTimerPrc(long delay, long period) {

		// Stopping any earlier timer first keeps at most one schedule running. Example: calling
		// with (0, 1000) and then (500, 2000) leaves only the second, with a first tick after 500
		// ms and then one every 2000 ms.
		stopTimerPrc();

		mTimer = new Timer();
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one, and onTimerPrc runs there instead of on the Timer thread.
		final Handler hndl = new Handler();
		mTimer.schedule(new TimerTask() {
			public void run() {
				hndl.post(new Runnable() {
					public void run() {
						onTimerPrc();
					}
				});
			}
   		}, delay, period);
	}

	/********************************************************************************//**
	 * タイマー処理です。
	 * ※継承先において、startTimerPrc() を実行した場合のみ呼び出されます。
	 ***********************************************************************************/
	protected void onTimerPrc() {

	}

	/********************************************************************************//**
	 * タイマー処理を停止します。
	 ***********************************************************************************/
	private void stopTimerPrc() {
   		if (mTimer != null) {
			// cancel drops future ticks, but a tick already posted to the Handler can still reach
			// onTimerPrc.
			mTimer.cancel();
			mTimer = null;
		}
	}

	/********************************************************************************//**
	 * メイン側に Broadcast でパラメータを通知します。
	 * @param classObj 通知先のクラスオブジェクト
	 * @param resPrm メッセージパラメータ
	 ***********************************************************************************/
	protected void sendToMain(Class<?> classObj, Bundle resPrm) {

		// The action is the target class's fully qualified name, so the receiver must register for
		// exactly that string; resPrm's entries are added to the extras.
		Intent intnt = new Intent(classObj.getName());
		intnt.putExtras(resPrm);
		sendBroadcast(intnt);
	}

	/********************************************************************************//**
	 * メイン画面が最前面か否か判定
	 * @return true:最前面
	 ***********************************************************************************/
	protected boolean isMainForeGround() {
		
		boolean ret = false;
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		String packageName = getPackageName();
		// Only the process named like the package counts. The first one found decides and the loop
		// stops there, so a match at IMPORTANCE_VISIBLE, for example, gives false.
		for (ActivityManager.RunningAppProcessInfo info : list) {
			if (!info.processName.equals(packageName)) {
				continue;
			}
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				ret = true;
			}
			break;
		}
		return ret;
	}

	//==========================================================================================
	// 以下抽象&虚ﾒｿｯﾄﾞ群
	//==========================================================================================
	/********************************************************************************//**
	 * 初期化( onStart 時に呼び出されます )
	 * @param prm Service へのパラメータ
	 ***********************************************************************************/
	protected abstract void init(Bundle prm);

}
