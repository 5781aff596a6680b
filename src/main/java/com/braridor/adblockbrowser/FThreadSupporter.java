/*
 * Supports a background task by holding its status, a shared Bundle and an indeterminate progress
 * dialog. start resets state and may show the dialog. While the task runs it can set an error or
 * warning and post new progress text through a Handler. end dismisses the dialog, shows the stored
 * message as a toast unless the status is OK, and returns the status.
 */
package com.braridor.adblockbrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class FThreadSupporter {

    public FThreadSupporter(final Context pCntxt, final Handler pParentHandler) {
    	mpHndl = pParentHandler;
    	mBundle = new Bundle();
    	mPrg = new ProgressDialog(pCntxt);
    	mMsg = null;
    	mPrg.setIndeterminate(true);
    }
    // スレッド開始時の呼び出し
    public void start(final String pPrgMsg) {
    	// Clearing here drops anything left by the previous run; a null message runs without
    	// showing the dialog.
    	mStatus = STS_OK;
    	mBundle.clear();
    	if ( pPrgMsg != null ){
    		mPrg.setMessage( pPrgMsg );
    		mPrg.setCancelable(false);
    		mPrg.show();
    	}
    }
    // 異常発生時にステータスをセットする
    public void setErr(final String pMsg){
    	// The last setErr or setWng call wins: setErr followed by setWng ends with STS_WNG and the
    	// warning text.
    	mStatus = STS_ERR;
    	mMsg = pMsg;
    }
    // 警告発生時にステータスをセットする
    public void setWng(final String pMsg){
    	mStatus = STS_WNG;
    	mMsg = pMsg;
    }
    // スレッド実行中に出力するメッセージ
    public void setPrgMsg(final String pMsg){
    	// Posting to the handler lets a worker thread change the dialog text on the handler's
    	// thread.
    	mpHndl.post( new Runnable() {
    			public void run() {
    				mPrg.setMessage( pMsg );
			}
		});
    }
    public void setPrgMsg(Handler HND, final String pMsg){
    	HND.post( new Runnable() {
			public void run() {
				mPrg.setMessage( pMsg );
			}
		});
    }
    // スレッド完了
    public int end(final Context pCntxt) {
    	mPrg.dismiss();
		// A toast appears only for a warning or error that has a non-empty message; the status is
		// returned either way.
		if (mStatus != STS_OK && mMsg != null && mMsg.length() != 0) {
			Toast.makeText( pCntxt, mMsg, Toast.LENGTH_LONG ).show();
		}
    	return mStatus;
    }
    // スレッド用バンドルの取得
    public Bundle getBundle(){
        return mBundle;
    }
    // スレッド用ハンドラーの取得
    public Handler getHandler(){
        return mpHndl;
    }

    public static final int STS_OK  = 0;
    public static final int STS_WNG = 1;
    public static final int STS_ERR = 2;

    private ProgressDialog mPrg;
    private Handler mpHndl;
    private Bundle mBundle;
    private String mMsg;
    private int mStatus;
}
