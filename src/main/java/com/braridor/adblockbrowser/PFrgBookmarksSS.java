/*
 * Screenshot tab: shows saved page screenshots in a grid, each cell with a thumbnail, a date and a
 * page title. Creating the view only sets up the grid control. onStart asks the activity to run
 * its screenshot thread. setGrid only fills the buffer and refleshGrid only redraws, so both must
 * run, setGrid first, before new data appears. mIsMakedGrid turns true once setGrid has run. Taps
 * and long presses go to the activity with the cell's index in the grid buffer.
 */
package com.braridor.adblockbrowser;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braridor.adblockbrowser.PBookmarksDao.SSData;

import java.util.Vector;

public class PFrgBookmarksSS
extends Fragment
implements FCtrlGrid.Listener
	{
	//===============================================================
	// Member
	//===============================================================
	private PSQLite mDb;

	// child
	private FCtrlGrid mGrid;

	// Attribute
	public boolean mIsMakedGrid=false;

	// Parts---------------------------------------------------
	private PActBookmarks mAct;

	//===============================================================
	// Action
	//===============================================================
	// Constructor-----------------------------------------------
	// Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // The cast needs the host to be a PActBookmarks. onStart and every callback rely on mAct.
	    mAct=(PActBookmarks)getActivity();
		}

	// タブ用view

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
		// Passing container with attachToRoot false lets the layout take its parent's layout
		// params without being added to it twice.
		View root=inflater.inflate(R.layout.frg_bookmarks_ss, container, false);
		
		// 子コントロールの生成と設定
		{
		mGrid=new FCtrlGrid();
		// The grid is left empty here, and it is filled later through setGrid.
		mGrid.init( mAct , this , (GridView)root.findViewById(R.id.frgBookmarksSSGrid) , 0 , R.layout.ss_grid_clm , true);
		}

	    return root;
	    }

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    }

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	public void onStart() {
		// onStart runs each time the fragment becomes started, so the screenshot thread is
		// requested on every return to this tab, not just once.
		super.onStart();

		// スクリーンショット設定スレッドを呼び出す
		mAct.callThreadSetSS();
		}

	@Override
	public void onResume() {
		super.onResume();
		}

	@Override
	public void onPause() {
		super.onPause();
		}

	// Function	--------------------------------------------------
	public void init(PSQLite db){
		mDb=db;
		}

	// ＜SS＞-----------------------------
	// スクリーンショットリストを更新します。
	public void setGrid(){
		// The flag is set before loading, so it records that a load was attempted even if ssSelect
		// returns nothing.
		mIsMakedGrid=true;
		// スクリーンショットのリストを取得します。
		mGrid.getBuf().clear();
		// ssSelect also gets the activity, unlike the other DAO queries here. A null result leaves
		// the grid buffer empty.
		Vector<SSData> datas=PBookmarksDao.ssSelect( mAct , mDb);
	
		// 取得したデータをセットします。
		if ( datas!=null){ mGrid.getBuf().addAll( datas);}
		}

	public void refleshGrid(){
		mGrid.reflesh(false);
		}	
	
	// スクリーンショットリストの子要素を削除します。
	public void delSS( long id , int childInd){
		// The database row goes first, then the buffer entry at childInd, the index that the long
		// press handed to the menu dialog.
		PBookmarksDao.ssDel( mAct , mDb , id);

		mGrid.getBuf().remove( childInd);

		// 再描画
		mGrid.reflesh(false);
		}

	////===============================================================
	////  Callback
	////===============================================================
	// CtrlGridListener=====================================
	@Override
	public void onCtrlGridSetClm( int gridResId , View v , Object item){
		// Each cell shows the thumbnail bitmap as stored, the date in year-month-day form from
		// getStringFmtYmd, and the page title.
		SSData data=(SSData)item;
		
		// TMN
		((ImageView)v.findViewById(R.id.ssGridClmImgTmn)).setImageBitmap( data.mTmn);

		// Date
		((TextView)v.findViewById(R.id.ssGridClmLblDate)).setText( data.mDate.getStringFmtYmd());

		// Title
		((TextView)v.findViewById(R.id.ssGridClmLblPageTitle)).setText(data.mTitle);
		}

	@Override
	public void onCtrlGridClmClick( int gridResId , Object item , int ind){
		// The raw item is passed on uncast, so the activity does the casting.
		mAct.onSSGridClmClick( item , ind);
		}

	@Override
	public void onCtrlGridClmLongClick(int gridResId, Object item, int ind){
	 	// 共通メニュー
		SSData data=(SSData)item;
	    // -1 stands for the group index, since the grid has no groups.
	    mAct.callShowMenuDialog( data , -1 , ind);
	 	}

	}
