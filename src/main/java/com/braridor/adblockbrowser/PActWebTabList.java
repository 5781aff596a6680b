/*
 * Shows the open web tabs as a grid of title and thumbnail cells and hands the user's choice back
 * to the calling screen through mActMngr. onCreate takes a ReqData from the launch intent, or from
 * the bundle saved by onSaveInstanceState. It decodes each row's thumbnail bytes into mRowTmns and
 * fills the FCtrlGrid buffer, and onCtrlGridSetClm then binds each cell from that map. Closing a
 * cell records its tag in mDelFrgTags and drops the row from both the grid buffer and mReqData, so
 * a restored screen shows only the remaining rows. Each result this class sets is built by
 * makeResIntent, so it always carries the closed tags.
 */
package com.braridor.adblockbrowser;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

public class PActWebTabList extends FActivity implements FCtrlGrid.Listener {
	
	
	
	/**
	 * Result codes passed to mActMngr.end. The back key and closing the last tab end with
	 * RESULT_OK instead, which on Android is -1 and so is distinct from these three.
	 */
	public static final int RES_CD_SELECT		= 0;
	public static final int RES_CD_ADD			= 1;
	public static final int RES_CD_BOOKMARKS	= 2;
	
	
	
	/**
	 * Option menu ids registered in initOptionMenu and matched in evtOptionMenu.
	 */
	private static final int OPT_ID_ADD			= 2;
	private static final int OPT_ID_BOOKMARKS	= 3;
	
	
	
	private FCtrlGrid	mGrid;
	private ReqData		mReqData;
	
	/**
	 * Close-button image shared by every cell; it is also shown as the thumbnail of any row whose
	 * bytes hit OutOfMemoryError while decoding. It is released in onDestroy.
	 */
	private Bitmap	mImgIconBatsu	= null;
	
	/**
	 * Tags of tabs closed on this screen, in closing order; saved with the instance state so a
	 * recreated screen still reports them.
	 */
	private Vector<String>				mDelFrgTags	= new Vector<String>();
	/**
	 * Decoded thumbnail per row, keyed by the RowData object itself. RowData does not override
	 * equals or hashCode, so lookups go by identity and must use the same objects that sit in the
	 * grid buffer.
	 */
	private HashMap<RowData, Bitmap> 	mRowTmns		= new HashMap<RowData, Bitmap>(); 
	
	
	
	/**
	 * One tab: the title shown, the tag it is reported back by, and its thumbnail as encoded image
	 * bytes for BitmapFactory.decodeByteArray.
	 */
	public static class RowData implements Serializable {
		public String	mTitle;
		public String	mFrgTag;
		public byte[]	mTmnData	= null;
	}
	
	
	/**
	 * Caller's request: the rows in display order and the index of the current tab to select.
	 */
	public static class ReqData implements Serializable {
		public Vector<RowData>	mRows	= null;
		public int				mCurrentInd;
	}
	
	
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		//bitmap initialize
		mImgIconBatsu	= BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_close_clear_cancel);
		
		
		//initialize
		Intent intnt	= init(false, false);
		
		//get request data
		if (savedInstanceState == null) {
		
			// On a first start the request must be in the launch intent under reqData; the code
			// below reads mRows and mCurrentInd from it directly.
			mReqData = (ReqData)intnt.getSerializableExtra("reqData");
			
		} else {
		
			// Read back from the nested bundle written in onSaveInstanceState under the class
			// name: the rows still open and the tags already closed.
			Bundle b	= savedInstanceState.getBundle(getClass().getName());
			mReqData	= (ReqData)b.getSerializable("mReqData");
			mDelFrgTags	= (Vector<String>)b.getSerializable("mDelFrgTags");
			
		}
		// After a restore, mRows no longer holds closed rows, because onCloseClick removed them
		// from mReqData before it was saved.
		final Vector<RowData> rowDatas	= mReqData.mRows;
		
		
		//hide home icon and title
		getActionBar().setDisplayShowHomeEnabled(false);
		// A value of 0 under the DISPLAY_SHOW_TITLE mask clears only the title flag and leaves the
		// other display options as they are.
		getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		
		
		//set screen
		setContentView(R.layout.web_tab_list);
		
		
		//set option menu
		this.initOptionMenu(new InitOptMenuPrm[]{
			new InitOptMenuPrm(
				OPT_ID_ADD					,
				getString(R.string.tab_list_opt_menu_add)			,
				R.drawable.ic_menu_add				,
				MenuItem.SHOW_AS_ACTION_ALWAYS
			),
			new InitOptMenuPrm(
				OPT_ID_BOOKMARKS			,
				getString(R.string.tab_list_opt_menu_bookmarks)	,
				R.drawable.ic_format_bookmark		,
				MenuItem.SHOW_AS_ACTION_ALWAYS
			)
		});
		
		
		//set grid control
		mGrid = new FCtrlGrid();
		mGrid.init(
			this					,
			this					,
			(GridView)this.findViewById(R.id.webTabListGrid)			,
			0					, 
			R.layout.web_tab_list_grid_clm	, 
			false
		);
		
		
		//create grid data
		{
			
			for (RowData row : rowDatas) {
				
				
				//Create bitmap
				Bitmap tmn;
				try {
				
					// decodeByteArray returns null for bytes it cannot decode, and that null is
					// stored as is; only OutOfMemoryError switches to the shared icon.
					tmn = BitmapFactory.decodeByteArray(row.mTmnData, 0, row.mTmnData.length);
					
				} catch(OutOfMemoryError e) {
					
					//OutOfMemoryの場合、すでに保持しているBitmapオブジェクトを使い続けて処理を終了させる
					//タブを開き過ぎ＆スクリーンショットが大きすぎはさすがに想定外
					tmn	= mImgIconBatsu;
					
				}
				// Keyed by the very object added to the grid buffer, so onCtrlGridSetClm finds it
				// by identity.
				mRowTmns.put(row, tmn);
				
				//add grid
				mGrid.getBuf().add(row);
				
			}
			
		}
		// Refresh once after all rows are added, then select the caller's current tab by its index
		// in mRows.
		mGrid.reflesh(false);
		mGrid.setSelectInd(mReqData.mCurrentInd);
		
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The values are nested under the class name to keep these keys apart from entries the
		// superclass writes into outState.
		Bundle b	= new Bundle();
		b.putSerializable("mReqData"	, mReqData);
		b.putSerializable("mDelFrgTags"	, mDelFrgTags);
		outState.putBundle(getClass().getName(), b);
		
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mImgIconBatsu	= FUtil.deleteBitmap(mImgIconBatsu);
		
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	   
		boolean ret;
		// Back ends the screen with RESULT_OK and no selected tag, but the closed tags are still
		// reported; returning true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			//他画面へ結果を返す
			mActMngr.end(this, RESULT_OK, makeResIntent(null));
			ret	= true;
			
		} else {
			ret	= super.onKeyUp(keyCode, event);
		}
		
		return ret;
		
	}
	
	
	@Override
	protected void evtOptionMenu(int id) {

		// Add and bookmarks both return a null selection plus the closed tags.
		if (id == OPT_ID_ADD) {
			
			mActMngr.end(this, RES_CD_ADD, makeResIntent(null));
			
		} else if (id == OPT_ID_BOOKMARKS) {
			
			mActMngr.end(this, RES_CD_BOOKMARKS, makeResIntent(null));
			
		}
				
	}
	
	
	@Override
	public void onCtrlGridSetClm(int gridResId, View v, Object item) {
		
		// item is one of the RowData objects added in onCreate. The listeners capture this row, so
		// a click acts on that row rather than on a cell position, which shifts once rows are
		// removed.
		final RowData row	= (RowData)item;
		
		//set display data
		((TextView)v.findViewById(R.id.webTabListGridClmLblTitle))		.setText(row.mTitle);
		((ImageButton)v.findViewById(R.id.webTabListGridClmImgBtnClose))	.setImageBitmap(mImgIconBatsu);
		((ImageView)v.findViewById(R.id.webTabListGridClmImgTmn))		.setImageBitmap(mRowTmns.get(row));
		
		
		//Set click listener
		((ImageButton)v.findViewById(R.id.webTabListGridClmImgBtnClose)).setOnClickListener(
			new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					
					onCloseClick(row);
					
				}
				
			}
		);
		((ImageView)v.findViewById(R.id.webTabListGridClmImgTmn)).setOnClickListener(
			new View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					
					onTmnClick(row);
					
				}
				
			}
		);
		
		
	}
	
	
	@Override
	public void onCtrlGridClmClick(int gridResId, Object item, int ind) {
		
	}
	
	
	@Override
	public void onCtrlGridClmLongClick(int gridResId, Object item, int ind) {
		
	}
	
	
	
	/**
	 * Removes the row from both the grid buffer and mReqData.mRows so the display and the saved
	 * state agree. With no rows left, the screen ends at once with RESULT_OK and no selection.
	 */
	private void onCloseClick(RowData row) {
	
		mDelFrgTags.add(row.mFrgTag);
		mGrid.getBuf().remove(row);
		mReqData.mRows.remove(row);
		if (mGrid.getBuf().size() == 0) {
			
			mActMngr.end(this, RESULT_OK, makeResIntent(null));
			
		}else {
			mGrid.reflesh(false);
		}
		
	}
	
	
	/**
	 * Tapping a thumbnail ends the screen with RES_CD_SELECT and that row's tag; the closed tags
	 * go along too.
	 */
	private void onTmnClick(RowData row) {
		
		mActMngr.end(this, RES_CD_SELECT, makeResIntent(row.mFrgTag));
		
	}
	
	
	/**
	 * selTag may be null; delFrgTags is mDelFrgTags turned into a String array. Example: close
	 * tabs a and b, then tap c, and the result holds selTag c and delFrgTags {a, b}.
	 */
	private Intent makeResIntent(String selTag) {
		
		Bundle b	= new Bundle();
		b.putString("selTag", selTag);
		b.putStringArray("delFrgTags", FUtil.vecToStrs(mDelFrgTags));
		
		
		Intent i	= new Intent();
		i.putExtras(b);
		
		return i;
		
	}
	
	
}
