/*
 * Keeps the stack of screen ids visited and carries it between screens inside intents under the
 * amngr extra. move pushes the target id onto mActIdBuf, builds the class name from ACT_CODES and
 * starts the screen for a result with this object attached. start on the new screen copies that
 * state in. end or backEnd pop the top id and attach the state to the result, and result copies it
 * back into the caller. It also holds an extra-back counter, an app-end flag and a pending restart
 * intent for the root screen.
 */
package com.braridor.adblockbrowser;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.Vector;

/*
 * 画面遷移を管理する
 */

public class PActivityManager implements Serializable{
	
	
	private static final long serialVersionUID					= 5580241586208140120L;
	
	/**
	 * ACT_ID_* values index ACT_CODES, so both lists must stay in the same order:
	 * ACT_ID_WEB_TAB_LIST = 5 picks "PActWebTabList".
	 */
	public static final int ACT_ID_MAIN							= 0;
	public static final int ACT_ID_BLOCK_LIST					= 1;
	public static final int ACT_ID_BOOKMARKS					= 2;
	public static final int ACT_ID_BOOKMARK_RGST				= 3;
	public static final int ACT_ID_BOOKMARK_DIR					= 4;
	public static final int ACT_ID_WEB_TAB_LIST					= 5;
	public static final int ACT_ID_SETTINGS						= 6;
	public static final int ACT_ID_BOOKMARK_FOLDER_SORT			= 7;
	public static final int ACT_ID_BOOKMARK_SORT				= 8;
	public static final int ACT_ID_UPDATE						= 9;
	
	/**
	 * Passed to setExBackCnt to mean going back over every screen above the first.
	 */
	public static final int SET_EX_BACK_TO_FIRST				= -1;
	private static final String 	INTNT_EXTR_NAME			= "amngr";
	private static final String[]	ACT_CODES				= new String[]{
		"PActMain"					,
		"PActBlockList"				,
		"PActBookmarks"				,
		"PActBookmarkRgst"			,
		"PActBookmarkDir"			,
		"PActWebTabList"			,
		"PActSettings"				,
		"PActBookmarkFolderSort"	,
		"PActBookmarkSort"			,
		"PActUpdate"
	};
	
	
	
	/**
	 * Set by reserveRestartRootActivity and read by restartRootActivity; copy does not carry it
	 * over.
	 */
	private Intent 			mRootActReStartIntent	= null;
	private boolean			mIsAppEnd				= false;
	
	/**
	 * Screen ids from the first screen to the current one; starts as [ACT_ID_MAIN].
	 */
	private Vector<Integer>	mActIdBuf;
	/**
	 * Further screens that should also end on back; checkExBackCnt counts it down.
	 */
	private int				mExBackCnt;
	
	
	public PActivityManager() {
		mActIdBuf	= new Vector<Integer>();
		mActIdBuf.add(ACT_ID_MAIN);
		mExBackCnt	= 0;
	}
	
	/**
	 * Takes src's state element by element, so the vector itself is never shared with src. A null
	 * src leaves everything unchanged.
	 */
	public void copy(PActivityManager src) {
		
		if (src != null) {
			
			mIsAppEnd	= src.mIsAppEnd;
			mExBackCnt	= src.mExBackCnt;
			
			mActIdBuf.removeAllElements();
			for (int i = 0; i <  src.mActIdBuf.size(); i++) {
				mActIdBuf.addElement(src.mActIdBuf.elementAt(i));
			}
			
		}
		
	}
	
	public void move(Activity activity, int actId, int reqCode, Intent intent) {
		
		// Target class is this package plus ACT_CODES[actId]; actId 5 gives
		// com.braridor.adblockbrowser.PActWebTabList. An actId outside 0..9 throws.
		intent.setClassName(activity.getPackageName(), getClass().getPackage().getName() + "." + ACT_CODES[actId]);
		
		// Pushed before this object is attached, so the new screen receives a stack with itself on
		// top.
		mActIdBuf.add(actId);
		
		intent.putExtra(INTNT_EXTR_NAME, this);
		activity.startActivityForResult(intent, reqCode);
		
	}
	
	public Intent start(Activity activity) {
		
		Intent intent	= activity.getIntent();
		
		// With no amngr extra, getSerializableExtra gives null and copy changes nothing.
		if (intent != null) {
			copy((PActivityManager)intent.getSerializableExtra(INTNT_EXTR_NAME));
		}
		
		return intent;
		
	}
	
	public void end(Activity activity, int resCode, Intent intent) {
		
		// With an empty stack nothing is popped, no result is set and the screen is not finished.
		if (mActIdBuf.size() == 0) {
			return ;
		}
		
		// Popped before attaching, so the caller gets the stack back with its own id on top.
		mActIdBuf.removeElementAt(mActIdBuf.size() - 1);
		
		intent.putExtra(INTNT_EXTR_NAME, this);
		activity.setResult(resCode, intent);
		activity.finish();
		
	}
	
	/**
	 * Same as end but without finish().
	 */
	public void backEnd(Activity activity, int resCode, Intent intent) {
		
		if (mActIdBuf.size() == 0) {
			return ;
		}
		
		mActIdBuf.removeElementAt(mActIdBuf.size() - 1);
		
		intent.putExtra(INTNT_EXTR_NAME, this);
		activity.setResult(resCode, intent);
		
	}
	
	/**
	 * Pass the result intent of a finished screen. It returns false and keeps the current state
	 * when the intent has no amngr extra.
	 */
	public boolean result(Intent intent) {
		
		boolean ret;
		
		PActivityManager src	= (PActivityManager)intent.getSerializableExtra(INTNT_EXTR_NAME);
		
		if (src == null) {
			ret	= false;
		} else {
			copy(src);
			ret	= true;
		}
		
		return ret;
		
	}
	
	
	public void setExBackCnt(int cnt) {
		
		// Stack [0, 2, 4] gives a count of 2, so checkExBackCnt then returns true twice.
		if (cnt == PActivityManager.SET_EX_BACK_TO_FIRST) {
			mExBackCnt	= mActIdBuf.size() - 1;
		} else {
			mExBackCnt	= cnt;
		}
		
	}
	
	
	public boolean checkExBackCnt() {
		
		boolean ret		= true;
		
		// At 0 or below it returns false and leaves the count unchanged.
		if (1 > mExBackCnt) {
			ret	= false;
		}
		
		if (ret) {
			mExBackCnt--;
		}
		
		return ret;
		
	}
	
	
	public boolean isEndApp() {
		
		return mIsAppEnd;
		
	}
	
	
	public void endApp(Activity activity, Intent it) {
		
		// Set before end attaches this object, so the result carries mIsAppEnd = true to the
		// caller.
		mIsAppEnd	= true;
			
		end(activity, Activity.RESULT_CANCELED, it);
		
	}
	
	
	public void reserveRestartRootActivity(Activity activity, Intent intent) {
		
		mRootActReStartIntent	= intent;
		if (mRootActReStartIntent == null) {
			mRootActReStartIntent	= new Intent();
		}
		// The root screen is the first id in the stack; an empty stack throws here.
		mRootActReStartIntent.setClassName(activity.getPackageName(), getClass().getPackage().getName() + "." + ACT_CODES[mActIdBuf.firstElement()]);
		
		activity.finish();
		
	}
	
	
	public boolean restartRootActivity(Activity activity) {
		
		boolean ret;
		
		if (mRootActReStartIntent != null) {
			activity.startActivity(mRootActReStartIntent);
			ret	= true;
		} else {
			ret	= false;
		}
		
		return ret;
		
	}
	
	
	public void deleteFirstActHistory() {
		
		if (1 <= mActIdBuf.size()) {
			// Drops the bottom id, so firstElement then names the next screen up.
			mActIdBuf.removeElementAt(0);
		}
		
	}
	
	
}
