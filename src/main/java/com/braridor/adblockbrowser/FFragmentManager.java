/*
 * Keeps its own history of the fragments placed in one container view, with the current fragment
 * last, and mirrors each change into platform FragmentTransactions. Each add gives the fragment a
 * tag from a rising counter and hides the current one. When the history grows past the maximum,
 * the add removes the oldest entry, telling the listener first. The methods that take a
 * transaction let a caller batch several changes and commit once, while the others open and commit
 * their own. The history changes at once, before the transaction runs, and the class can also
 * store and restore a list of child Bundles in the activity state.
 */
package com.braridor.adblockbrowser;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class FFragmentManager {
	
	/** 子フラグメントリスナー。*/
	public interface Listener {
		/**
		 * Called from add on the same, not yet committed, transaction, just before the oldest
		 * history entry is removed for exceeding the maximum.
		 */
		public void onFrgMngrBefNumOverDel(Fragment delFrg);
	}
	
	
	private Activity mAct;
	/** タグ採番カウンタ。*/
	private int mTagCnt = 0;
	/** フラグメント履歴。*/
	private Vector<Fragment> mHistory = new Vector<Fragment>();
	/** フラグメント最大数。*/
	private int mNumMaxFrg = Integer.MAX_VALUE;
	/** リスナー。*/
	private Listener mListener;
	/** ルートViewリソースID。*/
	private int mRootViewResId;
	
	
	public FFragmentManager( final Activity act, final Listener listener, final int rootViewResId ) {
		mAct = act;
		mListener = listener;
		mRootViewResId = rootViewResId;
	}
	public void setNumMaxFrg( final int numMaxFrg ) {
		mNumMaxFrg = numMaxFrg;
	}
	
	public void add( final Fragment frg ) {
		final FragmentManager mngr = mAct.getFragmentManager();
		FragmentTransaction tr;
		tr = mngr.beginTransaction();
		add( tr, frg );
		tr.commit();
	}
	
	
	public boolean remove( final Fragment frg ) {
		// The result stays true when frg is null or when frg was the only fragment, so the caller
		// knows nothing remains to show.
		boolean isInsufficient = true;
		if ( frg != null ) {
			final FragmentManager mngr = mAct.getFragmentManager();
			// frgs is the history Vector itself, not a copy, so remove(tr, frg) already takes frg
			// out of it.
			final Vector<Fragment> frgs = getAllFrgOrderCurrent();
			if ( frgs.size() != 1 ) {
				//削除後も残るフラグメントがある。
				isInsufficient = false;
			}
			// The current fragment is read before the removal, while frg may still be last in the
			// history.
			final Fragment current = getCurrentFrg();
			final FragmentTransaction tr = mngr.beginTransaction();
			remove( tr, frg );
			frgs.remove( frg );
			if ( frg.getTag().compareTo( current.getTag() ) == 0 ) {
				//カレントだった。
				if ( !isInsufficient ) {
					//カレントを表示。
					final Fragment newCurrent = frgs.lastElement();
					tr.show( newCurrent );
					//履歴により、カレントに昇格。
					mHistory.remove( newCurrent );
					mHistory.add( newCurrent );
				}
			}
			tr.commit();
		}
		return isInsufficient;
	}
	
	
	public void setCurrentFrg( final Fragment frg ) {
		final FragmentManager mngr = mAct.getFragmentManager();
		final FragmentTransaction tr = mngr.beginTransaction();
		setCurrentFrg( tr, frg );
		tr.commit();
	}
	public FragmentTransaction transaction() {
		return mAct.getFragmentManager().beginTransaction();
	}
	
	public void commit( final FragmentTransaction tr ) {
		tr.commit();
	}
	
	public void add( final FragmentTransaction tr, final Fragment frg ) {
		final Fragment current = getCurrentFrg();
		if ( current != null ) {
			tr.hide( current );
		}
		// Tags run "0", "1", "2" and so on in order of creation, which getAllFrgOrderCreate parses
		// back into numbers.
		final String tag = "" + mTagCnt;
		mTagCnt++;
		tr.add( mRootViewResId, frg, tag );
		mHistory.remove( frg );
		mHistory.add( frg );
		// With a maximum of 3, adding a fourth fragment makes the size 4, so entry 0 is removed in
		// the same transaction as the add. That entry is the fragment least recently made current.
		if ( mNumMaxFrg < mHistory.size() ) {
			final Fragment delFrg = mHistory.get( 0 );
			if ( mListener != null ) {
				mListener.onFrgMngrBefNumOverDel( delFrg );
			}
			remove( tr, delFrg );
		}
	}
	
	public void remove( final FragmentTransaction tr, final Fragment frg ) {
		// Nothing is shown here, so a caller that removes the current fragment must pick a new
		// one, for example with setCurrentIfCurrentDeleted.
		tr.remove( frg );
		mHistory.remove( frg );
	}
	
	
	public void setCurrentFrg( final FragmentTransaction tr, final Fragment frg ) {
		final Fragment current = getCurrentFrg();
		if ( current != null ) {
			tr.hide( current );
		}
		tr.show( frg );
		// Moving frg to the end of the history is what makes getCurrentFrg return it.
		mHistory.remove( frg );
		mHistory.add( frg );
	}
	
	
	/**
	 * カレント削除時に使用。
	 * @param tr
	 * @return 新カレント
	 */
	public Fragment setCurrentIfCurrentDeleted( final FragmentTransaction tr ) {
		// The history must not be empty, because Vector.lastElement throws on an empty vector.
		final Fragment frg = mHistory.lastElement();
		setCurrentFrg( tr, frg );
		return frg;
	}
	
	/**
	 * Sorting the numeric tags recovers the order of creation. A null tag is treated as 0 and
	 * looks up the fragment tagged "0". The fragments are looked up in mHistory, which holds
	 * them from add on, before their transaction has run.
	 */
	public Vector<Fragment> getAllFrgOrderCreate() {
		final ArrayList<Integer> tags = new ArrayList<Integer>();
		for ( final Fragment frg : mHistory ) {
			final String tagStr = frg.getTag();
			if ( tagStr != null ) {
				tags.add( Integer.parseInt( tagStr ) );
			} else {
				tags.add( 0 );
			}
		}
		Collections.sort( tags );
		final Vector<Fragment> sortFrgs = new Vector<Fragment>();
		// For tags 2, 0, 1 the sort gives 0, 1, 2, and each pass picks the fragment with that tag,
		// which rebuilds the order of creation.
		for ( final Integer tag : tags ) {
			for ( final Fragment frg : mHistory ) {
				if ( ( "" + tag ).equals( frg.getTag() ) ) {
					sortFrgs.add( frg );
				}
			}
		}
		return sortFrgs;
	}
	
	public Vector<Fragment> getAllFrgOrderCurrent() {
		return mHistory;
	}
	
	
	public Fragment getCurrentFrg() {
		return mHistory.size() == 0 ? null : mHistory.lastElement();
	}
	
	public Fragment getFrgByTag( final String tag ) {
		return mAct.getFragmentManager().findFragmentByTag( tag );
	}
	
	
	/**
	 * ひとつカレントフラグメントを削除。
	 * @return フラグメントが空。
	 */
	public boolean popStack() {
		final Fragment current = getCurrentFrg();
		// With an empty history, current is null and remove does nothing, so the method returns
		// true.
		remove( current );
		return mHistory.size() == 0;
	}
	
	/**
	 * フラグメント全削除。
	 */
	public void clear() {
		final FragmentManager mngr = mAct.getFragmentManager();
		final FragmentTransaction tr = mngr.beginTransaction();
		for ( final Fragment frg : mHistory  ) {
			tr.remove( frg );
		}
		tr.commit();
		// The tag counter is not reset, so fragments added later keep numbering from where it
		// stopped.
		mHistory.clear();
	}
	
	/**
	 * 状態保存。
	 * @param frgBundles フラグメントBundle群
	 * @param outState Activity状態
	 */
	public void saveChildrenState( final Vector<Bundle> frgBundles, final Bundle outState ) {
		final Bundle b = new Bundle();
		// The layout is a count plus keys frgBundle0 to frgBundleN-1, stored in one Bundle keyed
		// by the class name. getChildrenState reads back the same layout.
		b.putInt( "numFrgBundle", frgBundles.size() );
		for ( int i=0; i<frgBundles.size(); i++ ) {
			b.putBundle( "frgBundle" + i, frgBundles.get( i ) );
		}
		outState.putBundle( getClass().getName(), b );
	}
	
	public Vector<Bundle> getChildrenState( final Bundle inState ) {
		// inState must hold the Bundle written by saveChildrenState; otherwise b is null.
		final Bundle b = inState.getBundle( getClass().getName() );
		final Vector<Bundle> frgBundles = new Vector<Bundle>();
		final int numFrgBundle = b.getInt( "numFrgBundle" );
		for ( int i=0; i<numFrgBundle; i++ ) {
			frgBundles.add( b.getBundle( "frgBundle" + i ) );
		}
		return frgBundles;
	}
}
