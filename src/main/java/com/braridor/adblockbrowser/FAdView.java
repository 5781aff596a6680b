/*
 * Shows one ad view at the bottom center of a host layout and reports successful loads to a
 * listener. load starts a load only when none is running. When the root layout is set to hide
 * until loaded, it stays hidden until the ad arrives and at least mMinDelay milliseconds have
 * passed since the load started; then it is shown and the listener is told. A failed load only
 * clears the loading flag, so a later load call can try again.
 */
package com.braridor.adblockbrowser;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class FAdView {
	private Activity mAct;
	private Listener mListener;
	private Handler mHandler;
	/**
	 * Minimum milliseconds from load start to showing the layout; used only when mIsHideToLoadEnd
	 * is set.
	 */
	private long mMinDelay;

	private RootLayout mRootLayout;

	static class AdPrm {
		public int mAdId;
		public int mRate;
	}

	private NendMyAdView mNendAdView = null;
	/**
	 * Prevents overlapping loads; it is cleared on success or failure.
	 */
	private boolean mIsAdLoading = false;


	public FAdView(Activity _act, Listener _listener, Handler _mainThreadHandler, long _minDelay, RootLayout _rootLayout)
	{

		mAct = _act;
		mListener = _listener;
		mHandler = _mainThreadHandler;
		mMinDelay = _minDelay;
		mRootLayout = _rootLayout;

		mNendAdView = new NendMyAdView();
	}

	/**
	 * Cancels any pending delayed show so its callback does not run later.
	 */
	public void term()
	{
		mNendAdView.term();
	}
	
	public void load()
	{
		if (!mIsAdLoading) {
			mIsAdLoading = true;
			mNendAdView.setRootLayout(mRootLayout);
			mNendAdView.addAndLoad();
		}
	}

	/**
	 * The listener is not told, and a hidden layout stays hidden.
	 */
	private void onAdLoadFailed(MyAdView _myAdView)
	{
		mIsAdLoading = false;
	}

	private void onAdLoadSuccess(MyAdView _myAdView)
	{
		mIsAdLoading = false;

		if (mListener != null) {
			mListener.onAdViewLoadSuccess();
		}
	}

	private abstract class MyAdView
	{
		protected int mAdId = -1;
		protected String mAdName = "";
		private Timer mDelayTimer = null;
		private long mLoadStartTime;
		protected RootLayout mRootLayout;

		public void term()
		{
			clearTimer();
		}

		private void clearTimer()
		{
			if (mDelayTimer != null) {
				mDelayTimer.cancel();
				mDelayTimer = null;
			}
		}

		public void setRootLayout(RootLayout _rootLayout)
		{
			mRootLayout = _rootLayout;
		}

		public void addAndLoad()
		{
			FLog.d("FAdView:" + mAdName + ":ロード開始");
			FLog.msg("av load " + mAdId);

			// The layout is hidden before loading starts, so only startDelayTimer makes it
			// visible.
			if (mRootLayout.mIsHideToLoadEnd) {
				mRootLayout.mLayout.setVisibility(View.GONE);
			}

			mLoadStartTime = System.currentTimeMillis();
			addAndLoadChild();
		}
		
		// Shows the ad no earlier than mMinDelay after the load started
		public void startDelayTimer()
		{
			// Without hiding, success is reported at once and the layout's visibility is left
			// alone.
			if (!mRootLayout.mIsHideToLoadEnd) {
				onAdLoadSuccess(this);
			} else {
				clearTimer();

				// Example: with mMinDelay 3000, an ad received 1200 ms after the start waits 1800
				// ms more; one received at 3500 ms is shown at once.
				long timeDis = System.currentTimeMillis() - mLoadStartTime;
				if (mMinDelay <= timeDis) {
					mRootLayout.mLayout.setVisibility(View.VISIBLE);
					onAdLoadSuccess(this);
				} else {
					mDelayTimer = new Timer();
					mDelayTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The Timer callback runs on its own thread, so the view change and
							// listener call are posted to the main-thread handler.
							mHandler.post(new Runnable() {
								public void run() {
									clearTimer();

									mRootLayout.mLayout.setVisibility(View.VISIBLE);
									onAdLoadSuccess(MyAdView.this);
								}
							});
						}
					}, mMinDelay - timeDis);
				}
			}
		}


		protected abstract void addAndLoadChild();
	}

	public class NendMyAdView extends MyAdView implements net.nend.android.NendAdListener
	{
		public static final int AD_ID = 2;
		private static final String AD_NAME = "Nend";

		private static final int SPOT_ID = 0;
		private static final String API_KEY = "YOUR_NEND_API_KEY";

		private net.nend.android.NendAdView mView = null;

		public NendMyAdView()
		{
			super();

			mAdId = AD_ID;
			mAdName = AD_NAME;
		}

		@Override
		public void addAndLoadChild()
		{
			// The previous ad view is removed so repeated loads don't stack views.
			if (mView != null) {
				mRootLayout.mLayout.removeView(mView);
			}
			mView = new net.nend.android.NendAdView(mAct.getApplicationContext(), SPOT_ID, API_KEY);
			mView.setListener(this);
			// These are RelativeLayout placement rules for bottom-center placement.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mRootLayout.mLayout.addView(mView, layoutParams);

			mView.loadAd();
		}

		@Override
		public void onFailedToReceiveAd(net.nend.android.NendAdView _view)
		{
			FLog.e("FAdView:" + mAdName + ":ロード失敗");
			FLog.msg("av load failed " + mAdId);

			onAdLoadFailed(this);
		}

		@Override
		public void onReceiveAd(net.nend.android.NendAdView _view)
		{
			FLog.d("FAdView:" + mAdName + ":ロード成功");
			FLog.msg("av load success " + mAdId);

			startDelayTimer();
		}

		@Override
		public void onDismissScreen(net.nend.android.NendAdView _view) {
		}

		@Override
		public void onClick(net.nend.android.NendAdView _view) {
		}
	}

	static interface Listener
	{
		public void onAdViewLoadSuccess();
	}

	/**
	 * The container that holds the ad, and whether to keep it hidden until the load finishes.
	 */
	static class RootLayout
	{
		public ViewGroup mLayout;
		public boolean mIsHideToLoadEnd;

		public RootLayout(ViewGroup _layout, boolean _isHideToLoadEnd)
		{
			mLayout = _layout;
			mIsHideToLoadEnd = _isHideToLoadEnd;
		}
	}
}
