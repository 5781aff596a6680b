/*
 * Decides once, in init, whether the bookmarks screen shows an ad strip, and if so wires an info
 * button and an FAdView into the given root view. Ads are used only when PCtrlKeyApp.sIsExist is
 * false, the extend preference is on and the no-ad period after registration has passed. Every
 * later method checks mIsUse first, because the views stay null otherwise. load hides the strip,
 * and onAdViewLoadSuccess, called back by FAdView, shows it again.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PCtrlAd implements FAdView.Listener {

	private FActivity mAct;
	private boolean mIsUse = false;

	private LinearLayout mTopLayout = null;
	private Button mBtnInfo = null;
	private FAdView mAdView = null;

	public void init(FActivity act, View root) {
		mAct = act;
		if (PCtrlKeyApp.sIsExist == false && FPreference.readBoolean(mAct, R.string.pref_is_use_extend_b) == true) {
			mIsUse = isNoAdTime(mAct) ? false : true;
		}
		if (mIsUse == true) {
			mBtnInfo = (Button) root.findViewById(R.id.bookmarksBookmarkBtnAdInfo);
			setInfoBtnVisible();
			mTopLayout = (LinearLayout) root.findViewById(R.id.bookmarksBookmarkLayoutAdRoot);
			mBtnInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAct.callShowDialog(mAct.new ShowDialogPrm(
							PActBookmarks.DLG_ID_BOOKMARK_AD_INFO, mAct.getString(R.string.bookmarks_bookmark_ad_info_btn),
							mAct.getString(R.string.bookmarks_bookmark_ad_info_msg),
							mAct.getString(R.string.bookmarks_bookmark_ad_info_btn_no_show),
							mAct.getString(R.string.bookmarks_bookmark_ad_info_btn_close), true));
				}
			});
			mAdView = new FAdView(act, this, act.mHandler,
					FPreference.readInt(mAct, R.string.pref_ad_delay_i), new FAdView.RootLayout(
							(LinearLayout) root.findViewById(R.id.bookmarksBookmarkLayoutAdAd), true));
			// Loading starts as soon as the views are wired, so init is the first load.
			load();
		}

	}

	public void term() {
		if (mIsUse == true) {
			mAdView.term();
		}
	}

	public void load() {
		if (mIsUse == true) {
			// The strip stays hidden until FAdView reports success, so a failed load leaves no
			// empty area.
			mTopLayout.setVisibility(View.GONE);
			mAdView.load();
		}
	}

	/**
	 * Call only when mIsUse is true, because mBtnInfo is looked up only then; the button is hidden
	 * once the info preference is true.
	 */
	public void setInfoBtnVisible() {
		mBtnInfo.setVisibility(FPreference.readBoolean(mAct, R.string.pref_is_show_ad_info_b) ? View.GONE
				: View.VISIBLE);
	}

	public static boolean isNoAdTime(Context cntxt) {
		boolean result = false;
		if (FLog.sIsDebug == false) {
			FTime rgstTime = new FTime(FPreference.readLong(cntxt, R.string.pref_rgst_time_l));
			// The fourth argument is hours: registered at 10:00 with a preference of 24 gives a
			// start of 10:00 the next day. Until then the result is true, and in debug builds it
			// always stays false.
			long showStTime = rgstTime.getAddTime(0, 0, 0, FPreference.readInt(cntxt, R.string.pref_no_ad_hour_i), 0, 0, 0);
			FTime nowTime = new FTime();
			result = nowTime.getTime() < showStTime ? true : false;
		}
		return result;
	}

	@Override
	public void onAdViewLoadSuccess() {
		mTopLayout.setVisibility(View.VISIBLE);
		((PAnalyticsApplication) mAct.getApplication()).send("\u30d6\u30c3\u30af\u30de\u30fc\u30af\u30b9",
				"\u5e83\u544a\u8868\u793a\u5b8c\u4e86", "\u305d\u306e\u4ed6", "\u305d\u306e\u4ed6");
	}
}
