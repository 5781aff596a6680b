/*
 * Lets the user browse the bookmark folder tree one level at a time, create folders in the folder
 * being shown and, in move mode, confirm that folder as a destination. The current folder lives in
 * mReqData.mParentDirId, which comes from the launching intent or saved state. Row clicks and the
 * back row or key change that id and call setViews, which redraws the header and has setList
 * rebuild the rows from PBookmarksDao.dirSelect. Creating a folder puts an editable row at index 0
 * of the list buffer and hides the create button until the row is confirmed or cancelled.
 */
package com.braridor.adblockbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Vector;

public class PActBookmarkDir extends FActivity implements FCtrlList.Listener {

	/**
	 * Result code sent with the chosen folder. Cancel ends with RES_CD_CANCEL instead.
	 */
	public static final int RES_CD_CHG_DIR = 0;
	
	/**
	 * Passed in the "reqData" extra and kept in saved state. mParentDirId is the folder being
	 * shown, and DIR_ID_NON means the top level. It is changed in place while the user navigates.
	 */
	public static class ReqData implements Serializable {
		public boolean mIsItemMoveTo;
		/**
		 * mIsDir with mEditId, together with mIsItemMoveTo, names a folder that setList leaves out
		 * of the rows.
		 */
		public boolean mIsDir;
		public long mEditId;
		public long mParentDirId;
	}
	
	/**
	 * One list row; mIsCreateRow marks the editable row added by onClickCreate, which has id 0 and
	 * an empty title.
	 */
	private class RowData {
		public boolean mIsCreateRow;
		public long mId;
		public String mTitle;
	}
	
	/**
	 * Decoded once in onCreate and shared by every row, then passed to FUtil.deleteBitmap in
	 * onDestroy.
	 */
	private Bitmap mImgFolder = null;
	private Bitmap mImgCreate = null;
	private Bitmap mImgIconBatsu = null;
	private Bitmap mImgDirBack = null;

	private ReqData mReqData = null;
	private PSQLite mDb;
	
	private FCtrlList mList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mImgFolder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_archive);
		mImgCreate = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_add);
		mImgIconBatsu = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_close_clear_cancel);
		mImgDirBack = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_back);
        
        Intent intnt = init(true, false);
        // On recreation the saved copy is used, because navigation changes mParentDirId in place
        // and re-reading the intent would jump back to the starting folder.
        if (savedInstanceState == null) {
            mReqData = (ReqData)intnt.getSerializableExtra("reqData");
        } else {
            // Reads the bundle that onSaveInstanceState stores under the class name.
            mReqData = (ReqData)savedInstanceState.getBundle(getClass().getName()).getSerializable("mReqData");
        }
        mDb = new PSQLite(this);
        mDb.init(true);
        setContentView(R.layout.bookmark_dir);
        
		mList = new FCtrlList();
		// The list must exist before setViews, since setList fills its buffer.
		mList.init(this, this, (ListView)findViewById(R.id.bookmarkDirList), R.id.bookmarkDirList, R.layout.bookmark_dir_list_row, true);
        
		((ImageView)findViewById(R.id.bookmarkDirImgBackDir)).setImageBitmap(mImgDirBack);
		((ImageView)findViewById(R.id.bookmarkDirImgCreate)).setImageBitmap(mImgCreate);
		
        setViews();

        ((LinearLayout)findViewById(R.id.bookmarkDirLayoutBackDir)).setOnClickListener(new View.OnClickListener() {public void onClick(View view) { onClickBackDir(); }});
        ((LinearLayout)findViewById(R.id.bookmarkDirLayoutCreate)).setOnClickListener(new View.OnClickListener() {public void onClick(View view) { onClickCreate(); }});
        ((Button)findViewById(R.id.bookmarkDirBtnYes)).setOnClickListener(new View.OnClickListener() {public void onClick(View view) { onOk(); }});
        ((Button)findViewById(R.id.bookmarkDirBtnNo)).setOnClickListener(new View.OnClickListener() {public void onClick(View view) { onCancel(); }});
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle b = new Bundle();
        b.putSerializable("mReqData", mReqData);
        
        // Keyed by class name so onCreate looks up this same bundle.
        outState.putBundle(getClass().getName(), b);
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
		mImgFolder = FUtil.deleteBitmap(mImgFolder);
		mImgCreate = FUtil.deleteBitmap(mImgCreate);
		mImgIconBatsu = FUtil.deleteBitmap(mImgIconBatsu);
		mImgDirBack = FUtil.deleteBitmap(mImgDirBack);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret;
        // Below the top level, back goes up one folder like the back row. At the top level the key
        // gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mReqData.mParentDirId != PBookmarksDao.DIR_ID_NON) {
            onClickBackDir();
            ret = true;
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }
    private void setViews() {
    	// The Yes/No button bar is only for choosing a move destination; otherwise the screen is
    	// browse-and-create only.
    	if (!mReqData.mIsItemMoveTo) {
    		findViewById(R.id.bookmarkDirLayoutBtn).setVisibility(View.GONE);
    	}
    	((LinearLayout)findViewById(R.id.bookmarkDirLayoutBackDir)).setVisibility(mReqData.mParentDirId != PBookmarksDao.DIR_ID_NON ? View.VISIBLE : View.GONE);
    	
    	String parentDirName = getString(R.string.bookmark_dir_parent_default);
    	if (mReqData.mParentDirId != PBookmarksDao.DIR_ID_NON) {
        	// Only reached when mParentDirId is not DIR_ID_NON, because the top level has no
        	// folder row to look up.
        	PBookmarksDao.DirData parentDir = PBookmarksDao.dirSelectWhereId(mDb, mReqData.mParentDirId);
        	parentDirName = parentDir.mTitle;
    	}
    	((TextView)findViewById(R.id.bookmarkDirLblParentDir)).setText(parentDirName);
    	
    	setList();
    }
    private void setList() {
    	// Clearing the buffer also drops any open create row, so a rebuild always closes it.
    	Vector<PBookmarksDao.DirData> dirDatas = PBookmarksDao.dirSelect(mDb, mReqData.mParentDirId);
    	mList.getBuf().clear();
    	for(PBookmarksDao.DirData dirData : dirDatas) {
    		// Skipping the folder being moved stops it from being shown or entered as its own
    		// destination. For example, if mEditId is 7 and mIsDir is true, folder 7 is left out
    		// when its parent is shown.
    		if (mReqData.mIsItemMoveTo && mReqData.mIsDir && dirData.mId == mReqData.mEditId) {
    			continue;
    		}
    		RowData rowData = new RowData();
    		rowData.mIsCreateRow = false;
    		rowData.mId = dirData.mId;
    		rowData.mTitle = dirData.mTitle;
    		mList.getBuf().add(rowData);
    	}
    	mList.reflesh(true);
    }
    @Override
	public void onCtrlListSetRow(int listResId, final View v, final Object item) {
		RowData data = (RowData)item;
		// Each row layout holds both a plain view and a create form, and only one is made visible.
		if (!data.mIsCreateRow) {
			((LinearLayout)v.findViewById(R.id.bookmarkDirListRowLayoutView)).setVisibility(View.VISIBLE);
			((LinearLayout)v.findViewById(R.id.bookmarkDirListRowLayoutCreate)).setVisibility(View.GONE);
			((ImageView)v.findViewById(R.id.bookmarkDirListRowImgViewDir)).setImageBitmap(mImgFolder);
			((TextView)v.findViewById(R.id.bookmarkDirListRowLblViewDir)).setText(data.mTitle);
		} else {
			((LinearLayout)v.findViewById(R.id.bookmarkDirListRowLayoutView)).setVisibility(View.GONE);
			((LinearLayout)v.findViewById(R.id.bookmarkDirListRowLayoutCreate)).setVisibility(View.VISIBLE);
			((ImageView)v.findViewById(R.id.bookmarkDirListRowImgCreateDir)).setImageBitmap(mImgFolder);
			((EditText)v.findViewById(R.id.bookmarkDirListRowEditCreateTitle)).setText(getString(R.string.bookmark_dir_create_default_title));
			((ImageButton)v.findViewById(R.id.bookmarkDirListRowImgBtnCreateClear)).setImageBitmap(mImgIconBatsu);
			((ImageButton)v.findViewById(R.id.bookmarkDirListRowImgBtnCreateClear)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View thisv) {
					((EditText)v.findViewById(R.id.bookmarkDirListRowEditCreateTitle)).setText("");
				}
			});
			((Button)v.findViewById(R.id.bookmarkDirListRowBtnCreateNo)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View thisv) {
					onCreateFolderCancel();
				}
			});
			((Button)v.findViewById(R.id.bookmarkDirListRowBtnCreateYes)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View thisv) {
					// Passes this row's view so the title is read from the EditText shown in this
					// row.
					onCreateFolderOk(v);
				}
			});
		}
	}
	@Override
	public void onCtrlListRowClick(int listResId, Object item, int ind) {
		// setViews below rebuilds the whole buffer, so what lasts from this call is the restored
		// create button and the hidden keyboard.
		onCreateFolderCancel();
		RowData data = (RowData)item;
		mReqData.mParentDirId = data.mId;
		setViews();
	}
	@Override
	public void onCtrlListRowLongClick(int listResId, Object item, int ind) {
	}
	
    
    private void onClickBackDir() {
    	// Only reachable below the top level. When the parent's mParentDirId is DIR_ID_NON, the view
    	// returns to the top level and the back row is hidden.
    	PBookmarksDao.DirData parent = PBookmarksDao.dirSelectWhereId(mDb, mReqData.mParentDirId);
    	mReqData.mParentDirId = parent.mParentDirId;
    	setViews();
    }
    
    /**
     * Hiding the button allows only one create row at a time, kept at index 0 where
     * onCreateFolderCancel removes it.
     */
    private void onClickCreate() {
    	((LinearLayout)findViewById(R.id.bookmarkDirLayoutCreate)).setVisibility(View.GONE);
    	
    	RowData rowData = new RowData();
		rowData.mIsCreateRow = true;
		rowData.mId = 0;
		rowData.mTitle = "";
		mList.getBuf().insertElementAt(rowData, 0);
		mList.reflesh(true);
    }
    
    private void onOk() {
        Bundle b = new Bundle();
        // The folder being shown is the result. DIR_ID_NON stands for the top level.
        b.putLong("parentDirId", mReqData.mParentDirId);
        Intent i = new Intent();
        i.putExtras(b);
        mActMngr.end(this, RES_CD_CHG_DIR, i);
    }

    private void onCancel() {
        mActMngr.end(this, RES_CD_CANCEL, new Intent());
    }
    
    private void onCreateFolderOk(final View v) {
    	String title = ((EditText)v.findViewById(R.id.bookmarkDirListRowEditCreateTitle)).getText().toString();
    	// Only a zero-length title is refused. The create row stays open, and a title of only
    	// spaces is accepted.
    	if (title.length() == 0) {
    		Toast.makeText(this, getString(R.string.bookmark_dir_valid_title_empty), Toast.LENGTH_LONG).show();
    	} else {
    		// The new folder goes into the folder being shown. setList then reloads the rows,
    		// which includes it and drops the create row.
    		PBookmarksDao.dirRgst(mDb, title, mReqData.mParentDirId);
    		
    		((LinearLayout)findViewById(R.id.bookmarkDirLayoutCreate)).setVisibility(View.VISIBLE);
    		
    		hideSoftKeyboard();
    		
    		setList();
    	}
    }
    
    private void onCreateFolderCancel() {
    	// Relies on the create row sitting at index 0.
    	mList.getBuf().remove(0);
    	mList.reflesh(false);
    	
    	((LinearLayout)findViewById(R.id.bookmarkDirLayoutCreate)).setVisibility(View.VISIBLE);
    	
    	hideSoftKeyboard();
    }
    
}
