/*
 * Shows the direct subfolders of one folder and lets the user reorder them with up and down
 * buttons on each row. The folder id comes from the "parentDirId" extra or from saved state. A
 * button press swaps the sort weights of two neighbouring folders in the database, and setList
 * then reloads every row from PBookmarksDao.dirSelect, so the order on screen is whatever that
 * query returns after the write.
 */
package com.braridor.adblockbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class PActBookmarkFolderSort extends FActivity implements FCtrlList.Listener {
	
	/**
	 * Holds the folder fields needed to draw a row and to write it back through dirUpdate.
	 */
	private class RowData {
		public long mId;
		public String mTitle;
		public int mSortWeight;
	}
	
	private Bitmap mImgFolder = null;
	private Bitmap mImgUp = null;
	private Bitmap mImgDown = null;

	private long mParentDirId;
	private PSQLite mDb;
	
	private FCtrlList mList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mImgFolder = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_archive);
		mImgUp = BitmapFactory.decodeResource(getResources(), R.drawable.menu_expander_ic_maximized);
		mImgDown = BitmapFactory.decodeResource(getResources(), R.drawable.menu_expander_ic_minimized);
        
        Intent intnt = init(true, false);
        if (savedInstanceState == null) {
        	// Bundle.getLong gives 0 when the key is absent.
        	mParentDirId = intnt.getExtras().getLong("parentDirId");
        } else {
        	// Reads the bundle written by onSaveInstanceState under the class name.
        	mParentDirId = savedInstanceState.getBundle(getClass().getName()).getLong("mParentDirId");
        }
        mDb = new PSQLite(this);
        mDb.init(true);
        setContentView(R.layout.bookmark_folder_sort);
        
		mList = new FCtrlList();
		mList.init(this, this, (ListView)findViewById(R.id.bookmarkFolderSortList), R.id.bookmarkFolderSortList
				, R.layout.bookmark_folder_sort_list_row, false);

		setList();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle b = new Bundle();
        b.putLong("mParentDirId", mParentDirId);
        
        outState.putBundle(getClass().getName(), b);
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
		mImgFolder = FUtil.deleteBitmap(mImgFolder);
		mImgUp = FUtil.deleteBitmap(mImgUp);
		mImgDown = FUtil.deleteBitmap(mImgDown);
    }
    
    private void setList() {
    	Vector<PBookmarksDao.DirData> dirDatas = PBookmarksDao.dirSelect(mDb, mParentDirId);
    	mList.getBuf().clear();
    	for(int i=0;i < dirDatas.size();i++) {
    		PBookmarksDao.DirData dir = dirDatas.get(i);
    		RowData row = new RowData();
    		row.mId = dir.mId;
    		row.mTitle = dir.mTitle;
    		row.mSortWeight = dir.mSortWeight;
			mList.getBuf().add(row);
		}
    	mList.reflesh(false);
    }
    
    @Override
	public void onCtrlListSetRow(int listResId, final View v,  final Object item) {
    	RowData data = (RowData)item;
		((ImageView)v.findViewById(R.id.bookmarkFolderSortListRowImgIcon)).setImageBitmap(mImgFolder);
		((TextView)v.findViewById(R.id.bookmarkFolderSortListRowLblName)).setText(data.mTitle);
		((ImageButton)v.findViewById(R.id.bookmarkFolderSortListRowBtnUp)).setImageBitmap(mImgUp);
		((ImageButton)v.findViewById(R.id.bookmarkFolderSortListRowBtnDown)).setImageBitmap(mImgDown);
		((ImageButton)v.findViewById(R.id.bookmarkFolderSortListRowBtnUp)).setEnabled(mList.getBuf().firstElement() != item);
		((ImageButton)v.findViewById(R.id.bookmarkFolderSortListRowBtnDown)).setEnabled(mList.getBuf().lastElement() != item);
		((ImageButton)v.findViewById(R.id.bookmarkFolderSortListRowBtnUp)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The handler holds this row object; setList then replaces the buffer with freshly
				// built rows from the database.
				exchangeSortWeight(item, true);
				setList();
			}
		});
		((ImageButton)v.findViewById(R.id.bookmarkFolderSortListRowBtnDown)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exchangeSortWeight(item, false);
				setList();
			}
		});
	}
	@Override
	public void onCtrlListRowClick(int listResId, Object item, int ind) {
	}
	@Override
	public void onCtrlListRowLongClick(int listResId, Object item, int ind) {
	}
	
    private void exchangeSortWeight(final Object item, final boolean isUp) {
    	// Vector.indexOf uses equals, which RowData does not override, so this matches by
    	// reference.
    	int ind = mList.getBuf().indexOf(item);
    	RowData thisItem = (RowData)mList.getBuf().get(ind);
		// The neighbour is one index before for up and one after for down. For example, with A
		// weight 10 at index 0 and B weight 20 at index 1, moving B up writes B with 10 and A with
		// 20.
		RowData tgtItem = (RowData)mList.getBuf().get(ind + (isUp ? -1 : 1));
		// The title and parent are passed unchanged, so only the weight differs between the two
		// writes.
		PBookmarksDao.dirUpdate(mDb, thisItem.mId, thisItem.mTitle, mParentDirId, tgtItem.mSortWeight);
		PBookmarksDao.dirUpdate(mDb, tgtItem.mId, tgtItem.mTitle, mParentDirId, thisItem.mSortWeight);
    }
 	
}
