/*
 * Shows one folder level of the bookmark tree as a list, with the folder's bookmarks first and its
 * subfolders after them, both read from the database for mBookmarkParentId. init must hand over
 * the database before the view is created, because onCreateView builds the list control and fills
 * it straight away. Tapping a folder row saves the scroll position, switches the parent id and
 * reloads. goBack climbs to the folder's parent and restores that position, so the two calls stay
 * paired. Taps on bookmark rows, and long presses on any row, are passed to the subclass hooks.
 */
package com.braridor.adblockbrowser;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braridor.adblockbrowser.PBookmarksDao.BookmarkData;
import com.braridor.adblockbrowser.PBookmarksDao.DirData;

import java.util.Vector;

/**
 * Subclasses only supply onUrlRowClick and onUrlRowLongClick. Loading rows, drawing rows and
 * moving between folders all happen here.
 */
public abstract class PFrgBookmarkList
extends Fragment
implements FCtrlList.Listener
	{
	// Attribute-----------------------------------------------
	private Bitmap mImgFaviconDefault=null;
	private Bitmap mImgFolder=null;

	// Parts---------------------------------------------------
	protected PSQLite mDb;

	// Children------------------------------------------------
	public FCtrlList mList;
	/**
	 * DIR_ID_NON is the root level. goBack does nothing while the list is at DIR_ID_NON.
	 */
	public long mBookmarkParentId=PBookmarksDao.DIR_ID_NON;

	//===============================================================
	// Action
	//===============================================================
	// Constructor-----------------------------------------------
	// Fragment
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Both bitmaps are decoded once per fragment and shared by every row that onCtrlListSetRow
	    // draws. onDestroy releases them.
	    mImgFaviconDefault=BitmapFactory.decodeResource(getResources() , R.drawable.favicon_default);
	    mImgFolder=BitmapFactory.decodeResource( getResources() , R.drawable.ic_menu_archive );
	    }

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
		// The ListView is built in code here, while PFrgBookmarksBookmark overrides this method to
		// inflate a layout instead.
		ListView root=new ListView(getActivity());
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));

		// 子コントロールの生成と設定
		{
		mList=new FCtrlList();
		// The fragment passes itself as listener, so FCtrlList calls back onCtrlListSetRow to bind
		// each row and the click methods for taps.
		mList.init( getActivity() , this , root , 0 , R.layout.bookmark_list_row , true);
		}
		
		// mDb must already be set by init here, because setList queries the database at once.
		setList( true);

	    return root;
	    }

	@Override
	public void onDestroy() {
	    super.onDestroy();

	    // 削除
		mImgFaviconDefault=FUtil.deleteBitmap(mImgFaviconDefault);
		mImgFolder=FUtil.deleteBitmap(mImgFolder);
	    }

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	public void init(PSQLite db){
		mDb=db;
		}
 
	public void setList(boolean isScrollReset){
		// The buffer is rebuilt from scratch on every call. Bookmark rows are added before folder
		// rows, so folders always follow bookmarks whatever order the database returns.
		mList.getBuf().clear();

		// ファイル
		Vector<BookmarkData> datBookmarks=PBookmarksDao.bookmarkSelect( mDb , mBookmarkParentId);
		for ( BookmarkData daoData : datBookmarks){ mList.getBuf().add(new BookmarkRowData(daoData));}

		// ディレクトリ
		Vector<DirData> daoDirs=PBookmarksDao.dirSelect(  mDb , mBookmarkParentId);
		for ( DirData daoData : daoDirs){ mList.getBuf().add(new BookmarkRowData(daoData));}

		// 再描画
		mList.reflesh( isScrollReset);
		}

	/**
	 * Returns true only when it moved up a level, and false at the root, so the caller knows
	 * whether the back press was used.
	 */
	public boolean goBack(){
		boolean ret=false;

		// ルートなら何もしない
		if ( mBookmarkParentId==PBookmarksDao.DIR_ID_NON){}

		// 上の階層へ
		else{
			//	一つ上の階層に移動
			DirData d=PBookmarksDao.dirSelectWhereId(  mDb , mBookmarkParentId);
			// For example, at folder 7 whose parent is 3, the parent id becomes 3 and the next
			// setList shows folder 3's contents.
			mBookmarkParentId=d.mParentDirId;

			// Passing false leaves the scroll alone, so the position popped next is the one
			// applied.
			setList( false); // 最初に最上段に戻らないように
			// Pops the position pushed in onCtrlListRowClick, so every folder entry must be
			// matched by exactly one goBack.
			mList.setAndPopPosition();
			ret=true;
			}
				
		return ret;
		}

	@Override
    public void onCtrlListSetRow(int listResId, View v, Object item){

		// setList only adds BookmarkRowData, so the cast holds. The row layout has a folder
		// section and a URL section. Every bind shows one and sets the other GONE, because a
		// recycled view may still carry the other state. Bookmarks without a favicon get the
		// shared default image.
		BookmarkRowData data=(BookmarkRowData)item;
		
		// ディレクトリの場合
		if ( data.mIsDir)
			{
			// レイアウトの表示切り替え
			((LinearLayout)v.findViewById(R.id.bookmarkListRowLayoutUrl)).setVisibility(View.GONE);
			((LinearLayout)v.findViewById(R.id.bookmarkListRowLayoutDir)).setVisibility(View.VISIBLE);

			// Favicon
			((ImageView)v.findViewById(R.id.bookmarkListChildRowImgDirFavicon)).setImageBitmap( mImgFolder);

			// Title
			((TextView)v.findViewById(R.id.bookmarkListChildRowLblDirTitle)).setText(data.mTitle);
			}

		// URLの場合
		else
			{
			// レイアウトの表示切り替え
			((LinearLayout)v.findViewById(R.id.bookmarkListRowLayoutUrl)).setVisibility(View.VISIBLE);
			((LinearLayout)v.findViewById(R.id.bookmarkListRowLayoutDir)).setVisibility(View.GONE);

			// Favicon
			((ImageView)v.findViewById(R.id.bookmarkListChildRowImgUrlFavicon)).setImageBitmap( (data.mFavicon!=null)?data.mFavicon:mImgFaviconDefault);

			// Title
			((TextView)v.findViewById(R.id.bookmarkListChildRowLblUrlTitle)).setText(data.mTitle);

			// Url
			((TextView)v.findViewById(R.id.bookmarkListChildRowLblUrlUrl)).setText(data.mUrl);
			}
		}

	@Override
    public void onCtrlListRowClick(int listResId , Object item , int ind){
		BookmarkRowData data=(BookmarkRowData)item;

		if ( data.mIsDir)
			{
			// ディレクトリへ
			mBookmarkParentId=data.mId;
			// The position is pushed before setList(true) scrolls to the top, so goBack can bring
			// the user back to the same spot in the parent folder.
			mList.pushPosition();
			setList( true);
			}
		else
		    onUrlRowClick(data);
		}
	
	@Override
    public void onCtrlListRowLongClick(int listResId, Object item, int ind) {
		BookmarkRowData data=(BookmarkRowData)item;
		// Every row goes to onUrlRowLongClick, folders included, together with its index in the
		// buffer. delBookmark and delFolder in the bookmark tab remove rows by that index.
		onUrlRowLongClick(data, ind);
		}

	// Util	 ------------------------------------------------------
	protected abstract void onUrlRowClick(BookmarkRowData d);
	protected abstract void onUrlRowLongClick(BookmarkRowData d , int ind);
	
	//===============================================================
	// Data
	//===============================================================
	// BookmarkRowData ==================================================
	public static class BookmarkRowData
	extends BookmarkData
		{
		// Attribute ----------------------------------------------------
		public boolean mIsDir;

		// Constructor ----------------------------------------------------
		public BookmarkRowData( BookmarkData i){
			// Fields are copied one by one. The favicon is the same Bitmap reference as in the DAO
			// record, not a new image.
			mId=i.mId;
			mTitle=i.mTitle;
			mUrl=i.mUrl;
			mDate=i.mDate;
			mFavicon=i.mFavicon;
			mParentDirId=i.mParentDirId;

			mIsDir=false;
			}

		/**
		 * A folder sets no URL, date or favicon, so those fields keep whatever BookmarkData's
		 * constructor leaves. mIsDir=true is what selects the folder layout and the step into the
		 * folder on tap.
		 */
		public BookmarkRowData( DirData i){
			mId=i.mId;
			mTitle=i.mTitle;
			mParentDirId=i.mParentDirId;

			mIsDir=true;
			}
		}
	
	}
