/*
 * Bookmark tab of the bookmarks screen. It reuses the folder list from PFrgBookmarkList inside an
 * inflated layout that also holds an ad control. It adds operations the host activity drives:
 * deleting one bookmark or folder, clearing everything, opening a URL, collecting a folder's URLs
 * and counting row kinds. The delete methods change the database, then drop the row from the
 * buffer by index rather than querying again. Taps open the URL in the current tab, and long
 * presses open the activity's menu dialog with -1 as the group index.
 */
package com.braridor.adblockbrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.braridor.adblockbrowser.PBookmarksDao.BookmarkData;

import java.util.Vector;

public class PFrgBookmarksBookmark
extends PFrgBookmarkList
	{
	// Parts---------------------------------------------------
	private PActBookmarks mAct;

	// Children------------------------------------------------
	public PCtrlAd mAd=null;

	//===============================================================
	// Action
	//===============================================================
	// Constructor-----------------------------------------------
	// Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   	// The cast needs the hosting activity to be a PActBookmarks, or it throws
	   	// ClassCastException.
	   	mAct=(PActBookmarks)getActivity();
	    }

	// Fragment
	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
		// mList must be initialised before setList, which fills mList's buffer.
		View root=inflater.inflate(R.layout.bookmarks_bookmark, null);

		// 子コントロールの生成と設定
		{
		mList=new FCtrlList();
		mList.init( getActivity() , this , (ListView)root.findViewById(R.id.bookmarksBookmarkList) , 0 , R.layout.bookmark_list_row , true);
		}
		
		setList( true);

		//----------------------------------
		// 広告
		//----------------------------------
		mAd=new PCtrlAd();
		// The ad control gets the whole inflated root to work with, and onDestroy ends it through
		// term.
		mAd.init((FActivity)getActivity() , root);
	
	    return root;
	    }

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    mAd.term();
	    }

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	// Function----------------------------------------
	public void delBookmark(long id , String url , int ind){
		// 削除
		PBookmarksDao.bookmarkDel( mDb , id , url);
		// ind must be the row's current buffer position. Removing it in place and calling
		// reflesh(false) keeps the scroll where it was.
		mList.getBuf().remove(ind);
		mList.reflesh( false);
		}

	public void delFolder(long id , int ind){
		// 削除
		PBookmarksDao.dirDel( mDb , id);
		mList.getBuf().remove(ind);
		mList.reflesh( false);
		}

	// ブックマークを全削除します。
	public void clearBookmark(){
		// 全削除
		PBookmarksDao.bookmarkAndDirClaer( mDb);

		// 再描画
		mList.getBuf().clear();
		// The buffer is emptied to match the now empty tables, so the list goes blank without a
		// new query.
		mList.reflesh( false);
		}
	
	// 標準ウィンドウでブックマークを開く
	// 新しいタブでブックマークを開く
	public void bookmarkLoadUrl( BookmarkRowData d , boolean isNewTab){

		// ブックマークの最終参照日更新 設定あれば
		if ( FPreference.readBoolean( mAct , R.string.pref_is_bookmark_auto_age_b))
			{ PBookmarksDao.bookmarkUpdateLastAccess( mDb , d.mId , (new FTime()).getTime());}

		// ブラウザ起動
		mAct.loadlUrlActivityEnd( d.mUrl , isNewTab);
		}

	/**
	 * Collects only the bookmarks directly inside the folder, not those in its subfolders. It
	 * returns null, not an empty array, when there are none.
	 */
	public String[] getChildUrlsByFolder( BookmarkRowData dir){
		Vector<BookmarkData> bookmarks=PBookmarksDao.bookmarkSelect( mDb , dir.mId);
		if ( bookmarks.size()!=0)
			{
			Vector<String> childUrls=new Vector<String>();
			for(BookmarkData b : bookmarks){ childUrls.add(b.mUrl);}

			return FUtil.vecToStrs(childUrls);
			}
		else{return null;}
		}
	
	// ブックマークまたはフォルダが2コ以上あるか
	public boolean isExistBookmarkOrDir( boolean isBookmark){
		// Counts only the rows of the folder now shown and stops at the second match. For example,
		// with rows bookmark, folder, bookmark and isBookmark true, the count reaches 2 on the
		// third row and returns true. With isBookmark false, the count ends at 1 and it returns
		// false.
		int cnt=0;
		for( Object row:mList.getBuf())
			{
			boolean isDir=((BookmarkRowData)row).mIsDir;
			if ( ( isBookmark&&(!isDir)) || ( (!isBookmark)&&isDir))
				{
				cnt++;
				if ( cnt==2){ return true;}
				}
			}
		return false;
		}
	
	//===============================================================
	// Util
	//===============================================================
	// PFrgBookmarkList=========================================
	@Override
	protected void onUrlRowClick( BookmarkRowData d)
		{
		// A plain tap opens the bookmark in the current tab (isNewTab false).
		bookmarkLoadUrl( d , false);
		}
	
	@Override
	protected void onUrlRowLongClick( BookmarkRowData d , int ind){
		// -1 stands for the group index, since this list has no groups.
		mAct.callShowMenuDialog( d , -1 , ind);
		}
	}
