/*
 * Starts a service, binds to it and listens for its broadcasts, handing their extras to a
 * Listener; it also posts and removes a persistent notification. startServicePrc starts the
 * service, registers a receiver whose action is the service class name, and binds. When the
 * binding connects, the connection callback keeps the FService and may start its timer.
 * endServicePrc stops the service and undoes the binding and receiver. It does that only once for
 * each start, so calls are expected to alternate start then end.
 */
package com.braridor.adblockbrowser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public class FServiceManager {

	/**
	 * The delay and period are captured for the connection callback; -1 in either skips the timer,
	 * so (1000, 5000) starts it and (-1, 5000) does not.
	 */
	public FServiceManager (Listener pListener, final long pTimerDelay,
			final long pTimePeriod){

		mListener = pListener;
		mSvcRcv = new FServiceReceiver();
		mSvcCnct = new ServiceConnection() {
			public void onServiceConnected(ComponentName pClassName, IBinder pService) {
				// The cast needs the service's onBind to return an FService.FBinder; this runs
				// some time after bindService returns, so mSvc stays null until then.
				mSvc = ((FService.FBinder) pService).getService();
				if (pTimerDelay == -1 || pTimePeriod == -1) return;
				mSvc.startTimerPrc(pTimerDelay, pTimePeriod);
			}

			public void onServiceDisconnected(ComponentName pClassName) {
				// Cleared so endServicePrc does not call stopSelf on a service whose process is
				// gone.
				mSvc = null;
			}
		};
	}

	// サービスの開始
	public void startServicePrc(final Context pCntxt, final Class<?> pSvcCls, final Bundle pReqPrm) {

		// The application context is used for start, register and bind so endServicePrc can
		// unregister and unbind on the same context, even if the callers pass different
		// activities.
		final Context  cntxt = pCntxt.getApplicationContext();

		final Intent intnt = new Intent(cntxt, pSvcCls);
		intnt.putExtras(pReqPrm);
		cntxt.startService(intnt);

		// Only broadcasts whose action equals the fully qualified service class name reach
		// FServiceReceiver.
		final IntentFilter filter = new IntentFilter(pSvcCls.getName());
		cntxt.registerReceiver(mSvcRcv, filter);
		cntxt.bindService(intnt, mSvcCnct, Context.BIND_AUTO_CREATE);
		// Set after register and bind succeed; endServicePrc uses it to decide whether unbind and
		// unregister are owed.
		mIsStart = true;
	}
	// サービスの終了
	public boolean endServicePrc(final Context pCntxt, final Class<?> pSvcCls) {

		final Context cntxt = pCntxt.getApplicationContext();
		// The result reports whether a running service was stopped, and it is returned even when
		// this manager never started it.
		final boolean isExistStop = cntxt.stopService(new Intent(cntxt, pSvcCls));
		// Unbind and unregister run once for each start, whether or not the connection has been
		// delivered yet; stopSelf needs the delivered service.
		if (mIsStart) {
			mIsStart = false;
			cntxt.unbindService(mSvcCnct);
			cntxt.unregisterReceiver(mSvcRcv);
			if (mSvc != null) mSvc.stopSelf();
		}
		return isExistStop;
	}
	// 通知メッセージの表示
	public void setNotify(final Context pCntxt, final int pNotifyID, final int pSmlIconID,
			final String pTickerTxt, final String pTitleTxt, final String pTxt, final Class<?> pReturnClass) {

		final NotificationManager notifyMngr = (NotificationManager)pCntxt.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notificationの生成
		final Notification notify = new Notification(pSmlIconID, pTickerTxt, System.currentTimeMillis());
		// The user cannot swipe this away; it stays until removeNotify is called with the same ID.
		notify.flags = Notification.FLAG_NO_CLEAR;

		// タップ時に戻るインテントの作成
		final Intent intnt = new Intent(pCntxt, pReturnClass);
		final PendingIntent cntxtIntnt = PendingIntent.getActivity(pCntxt, 0,
				intnt, 0);

		// Notificationがクリックされたときに発行するIntentを関連づけ
		notify.setLatestEventInfo(pCntxt.getApplicationContext(), pTitleTxt,
				pTxt, cntxtIntnt);

		// 通知を表示する
		notifyMngr.notify(pNotifyID, notify);
	}
	// 通知の削除
	public void removeNotify(final Context pCntxt, final int pNotifyID) {
		final NotificationManager notifyMngr =
				(NotificationManager)pCntxt.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes only the notification posted under this same pNotifyID by setNotify.
		notifyMngr.cancel(pNotifyID);
	}
	// サービスからの受信処理
	private class FServiceReceiver extends BroadcastReceiver{
		public void onReceive(final Context pCntxt, final Intent pIntnt) {
			// Without a listener, broadcasts are received and dropped.
			if (mListener != null)
				mListener.onServiceManagerRecevie(pCntxt, pIntnt.getExtras());
		}
	}
	// イベントリスナーの定義
	interface Listener {
		void onServiceManagerRecevie(final Context pCntxt, final Bundle pRcvPrm);
	}
	private FService mSvc;
	private boolean mIsStart = false;
	private Listener mListener;
	private FServiceReceiver mSvcRcv;
	private ServiceConnection mSvcCnct;
}
