/*
 * Manages action bar tabs without fragments and reports only user tab selections, as positions, to
 * a Listener. Each tab gets either the real TabListener or a do-nothing dummy. During programmatic
 * insert, remove and select, the affected tabs are switched to the dummy, the change is made, and
 * then they are switched back. As a result, selections caused by this code do not reach the
 * Listener. Positions are worked out by identity search, so they stay right after tabs are
 * inserted or removed.
 */
package com.braridor.adblockbrowser;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;

public class FTabActionBarManager {

	public FTabActionBarManager( final Activity pAct, final Listener pListener ){
		mAct = pAct;
		mListener = pListener;
	}
	/**
	 * @param pIsHideTitle
	 *    trueの場合、デフォルトのタイトルを表示しません。
	 */
	public void init( final boolean pIsHideTitle ){

		final ActionBar actBar = mAct.getActionBar();
		actBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		if ( pIsHideTitle == true ){
			actBar.setDisplayShowHomeEnabled(false);
			actBar.setDisplayShowTitleEnabled(false);
			actBar.setDisplayHomeAsUpEnabled(false);
			actBar.setDisplayUseLogoEnabled(false);
		}
	}
	// タブを追加します。
	public void add( final String pTitle, final boolean pIsFocus ){
		final ActionBar actBar = mAct.getActionBar();
		// Appending means inserting at the current tab count, e.g. with 3 tabs the new one goes to
		// position 3.
		insert( pTitle, actBar.getTabCount(), pIsFocus );
	}
	// タブを挿入します。
	public void insert( final String pTitle, final int pIdx, final boolean pIsFocus ){
		final ActionBar actBar = mAct.getActionBar();
		// The tag is a running counter that is never reused, but lookups use positions from
		// getIndexByTab, not this tag.
		final ActionBar.Tab tab = actBar.newTab().setText( pTitle ).setTag( mTabCnt++ );
		// The dummy is attached before addTab because adding with pIsFocus, or adding the first
		// tab, selects it; the real listener is attached only afterwards.
		setTabListener( tab, true );
		actBar.addTab( tab, pIdx, pIsFocus );
		setTabListener( tab, false );
	}
	// タブを削除します。
	public boolean remove( final int pIdx ){
		// Every tab gets the dummy because removing the selected tab makes the action bar select
		// another one.
		setTabListener(null, true);
		final ActionBar actBar = mAct.getActionBar();
		if ( actBar == null  ){
			setTabListener( null, false );
			return false;
		} else {
			actBar.removeTabAt( pIdx );
			setTabListener( null, false );
			return true;
		}
	}
	// 対象のタブを選択します。
	public void setCurrentIndex( final int pIdx ){
		final ActionBar actBar = mAct.getActionBar();
		final ActionBar.Tab tab = actBar.getTabAt( pIdx );
		// Selecting through the dummy means a programmatic selection never calls
		// onTabActBarSelected.
		setTabListener( tab, true );
		actBar.selectTab( tab );
		setTabListener( tab, false );
	}
	// 対象タブの表示テキストを変更します。
	public void setTabText( final int pIdx, final String pText ){
		final ActionBar actBar = mAct.getActionBar();
		actBar.getTabAt( pIdx ).setText( pText );
	}
	// 現在選択されているTabのインデックスを取得します。
	public int getCurrentIndex(){
		final ActionBar actBar = mAct.getActionBar();
		final ActionBar.Tab currentTab = actBar.getSelectedTab();
		return getIndexByTab( currentTab );
	}
	// 現在のTabの数を取得します。
	public int getNumTab(){
		final ActionBar actBar = mAct.getActionBar();
		return actBar.getTabCount();
	}
	// 指定されたTabに対応するインデックスを取得します。
	private int getIndexByTab( final ActionBar.Tab pTab ){
		final ActionBar actBar = mAct.getActionBar();
		// An identity comparison over the current tabs gives the live position; a tab that is not
		// present yields -1.
		for ( int idx = 0; idx < actBar.getTabCount(); idx++ )
			if (actBar.getTabAt(idx) == pTab)
				return idx;

		return -1;
	}
	// TabListenerの設定と解除を行います。
	private void setTabListener( final ActionBar.Tab pTab, final boolean isDmy ){

		// A null tab means every tab currently in the action bar; isDmy true attaches the dummy
		// and false attaches the real listener.
		if ( pTab == null ){
			final ActionBar actBar = mAct.getActionBar();
			final int numTab = actBar.getTabCount();
			for (int idx = 0; idx < numTab; idx++)
				actBar.getTabAt(idx).setTabListener( isDmy==true? mDmyListener : mTabListener );
			return;
		}
		pTab.setTabListener( isDmy==true? mDmyListener : mTabListener );
	}
	// イベントリスナークラス
	class TabListener implements ActionBar.TabListener {
		@Override
		public void onTabSelected( final ActionBar.Tab pTab, final FragmentTransaction pFrgTrn ) {
			// Reports the tab's position at the time of selection, not its creation counter tag.
			mListener.onTabActBarSelected( getIndexByTab( pTab ) );
		}
		@Override
		public void onTabUnselected( final ActionBar.Tab pTab, final FragmentTransaction pFrgTrn ) {
			return;
		}
		@Override
		public void onTabReselected( final ActionBar.Tab pTab, final FragmentTransaction pFrgTrn ) {
			return;
		}
	}
	class TabListenerDummy implements ActionBar.TabListener {
		@Override
		public void onTabSelected( final ActionBar.Tab tab, final FragmentTransaction ft ) {
			return;
		}
		@Override
		public void onTabUnselected( final ActionBar.Tab tab, final FragmentTransaction ft ) {
			return;
		}
		@Override
		public void onTabReselected( final ActionBar.Tab tab, final FragmentTransaction ft ) {
			return;
		}

	}
	// イベントインターフェースメソッド
	public interface Listener {
		// タブを選択された場合に呼び出されます。
		void onTabActBarSelected( final int pIdx );
	}
	private int mTabCnt = 0;
	private Listener mListener;
	private Activity mAct;
	private TabListener mTabListener = new TabListener();
	private TabListenerDummy mDmyListener = new TabListenerDummy();
}
