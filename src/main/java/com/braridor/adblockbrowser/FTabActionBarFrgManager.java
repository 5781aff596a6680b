/*
 * Drives action bar tabs that each own one fragment in a shared container. init adds one tab per
 * title, tagged with its position. Selecting a tab either asks the Listener to create that tab's
 * fragment or shows the existing one. Unselecting hides it. Fragments are found again through
 * their string tag, so each is created once and kept hidden rather than removed.
 */
package com.braridor.adblockbrowser;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

public class FTabActionBarFrgManager implements ActionBar.TabListener {

	public FTabActionBarFrgManager( final Activity pAct, final Listener pListener, final int pRootViewResID ){
		mAct = pAct;
		mListener = pListener;
		mRootViewResId = pRootViewResID;
	}
	/**
	 * @param pIsHideTitle
	 *    trueの場合、デフォルトのタイトルを表示しません。
	 * @param pTabTextAry
	 *    タブ名の配列
	 */
	public void init( final boolean pIsHideTitle, final String[] pTabTextAry ){

		final ActionBar actBar = mAct.getActionBar();
		actBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		// Only bits in the mask change, so this clears DISPLAY_HOME_AS_UP and leaves
		// DISPLAY_USE_LOGO as it was.
		actBar.setDisplayOptions( ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_HOME_AS_UP );
		if ( pIsHideTitle == true ){
			actBar.setDisplayShowHomeEnabled(false);
			actBar.setDisplayShowTitleEnabled(false);
		}
		for (int idx = 0; idx < pTabTextAry.length; idx++){
			// The Integer tag is the tab's position; because this manager is already the listener,
			// selecting the first tab during addTab runs onTabSelected and creates fragment 0
			// inside init.
			actBar.addTab( actBar.newTab().setText(pTabTextAry[idx]).setTag(idx).setTabListener(this) );
		}
	}
	// 現在選択されているTabのインデックスを取得します。
	public int getCurrentIndex(){
		final ActionBar actBar = mAct.getActionBar();
		final ActionBar.Tab currentTab = actBar.getSelectedTab();
		// Returns the tag set in init, which equals the position because tabs are never reordered
		// here.
		return ( (Integer)currentTab.getTag() ).intValue();
	}
	// tabIndex番号のフラグメントを取得します。
	public Fragment getFragmentByIndex( final int pTabIndex ){
		// Fragments are stored under the decimal string of their index, matching
		// tabIndex.toString() in onTabSelected; tab 2 is found under "2".
		return mAct.getFragmentManager().findFragmentByTag( "" + pTabIndex );
	}
	@Override
	public void onTabSelected( final ActionBar.Tab pTab, final FragmentTransaction pFrgTrn ) {

		final Integer tabIndex = (Integer)pTab.getTag();
		Fragment fragment = getFragmentByIndex( tabIndex.intValue() );

		// First selection of a tab creates its fragment and reports isCreate true; every later
		// selection only shows the kept fragment and reports false.
		if (fragment == null) {
			fragment = mListener.onTabActBarFrgCreateFragment( tabIndex.intValue() );
			pFrgTrn.add( mRootViewResId, fragment, tabIndex.toString() );
			mListener.onTabActBarFrgSelectedTab( tabIndex, true );
		} else {
			pFrgTrn.show( fragment );
			mListener.onTabActBarFrgSelectedTab( tabIndex, false );
		}
	}
	@Override
	public void onTabUnselected( final ActionBar.Tab pTab, final FragmentTransaction pFrgTrn ) {
		final Integer tabIndex = (Integer)pTab.getTag();
		final Fragment fragment = getFragmentByIndex( tabIndex.intValue() );
		// Hiding rather than removing keeps the fragment and its state for the next show.
		pFrgTrn.hide( fragment );
	}
	@Override
	public void onTabReselected( final ActionBar.Tab pTab, final FragmentTransaction pFrgTrn ) {
	}
	// イベントリスナーのインターフェース定義
	public interface Listener {
		// タブ切り替え時に呼び出されます。
		void onTabActBarFrgSelectedTab( final int pTabIndex, final boolean isCreate );
		// タブ用フラグメントの生成
		Fragment onTabActBarFrgCreateFragment( final int pTabIndex );
	}
	private Activity mAct;
	private Listener mListener;
	private int mRootViewResId;
}
