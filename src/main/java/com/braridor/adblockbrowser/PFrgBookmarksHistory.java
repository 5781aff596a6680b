/*
 * History tab. It shows visits as an expandable list with up to six fixed groups: today,
 * yesterday, week, month, older and frequently visited. initList adds a group header only when the
 * DAO reports entries of that type, each with an empty child vector. Children load when a group is
 * first expanded, found by matching the group title against the string resources. updateList
 * reloads the children of expanded groups, and delHistory removes one child and drops its group
 * when it empties. Taps, long presses and the star button on child rows are all passed to the
 * hosting PActBookmarks.
 */
package com.braridor.adblockbrowser;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.braridor.adblockbrowser.PBookmarksDao.HistoryData;
import com.braridor.adblockbrowser.PBookmarksDao.HistorySelectType;

import java.util.Vector;

public class PFrgBookmarksHistory
extends Fragment
implements FCtrlExpandList.Listener
	{
	//===============================================================
	// Member
	//===============================================================
	private PSQLite mDb;

	// child
	private FCtrlExpandList mList;

	// Attribute
	private Bitmap mImgHistryBookmarkOn=null;
	/**
	 * The black star marks a page that is not bookmarked and the white star one that is. Each
	 * child row picks one by mIsBookmark.
	 */
	private Bitmap mImgHistryBookmarkOff=null;
	private Bitmap mImgFaviconDefault=null;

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
	    // The cast needs the host to be a PActBookmarks, and mAct is also the Context for the list
	    // view built below.
	    mAct=(PActBookmarks)getActivity();

	    mImgHistryBookmarkOff=BitmapFactory.decodeResource(getResources() , R.drawable.ic_star_black);
	    mImgHistryBookmarkOn=BitmapFactory.decodeResource(getResources() , R.drawable.ic_star_white);
	    mImgFaviconDefault=BitmapFactory.decodeResource(getResources() , R.drawable.favicon_default);
		}

	// タブ用view

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState) {
	    ExpandableListView root=new ExpandableListView(mAct);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT));

		// 子コントロールの生成と設定
		{
		mList=new FCtrlExpandList();
		// Two row layouts are given: one for group headers and one for child history entries.
		mList.init( mAct , this , root , 0 , R.layout.history_list_group_row , R.layout.history_list_child_row , true);
		}

		// リストの更新
		initList();

	    return root;
	    }

	@Override
	public void onDestroy() {
	    super.onDestroy();

		mImgHistryBookmarkOn=FUtil.deleteBitmap(mImgHistryBookmarkOn);
		mImgHistryBookmarkOff=FUtil.deleteBitmap(mImgHistryBookmarkOff);
	    mImgFaviconDefault=FUtil.deleteBitmap(mImgFaviconDefault);
	    }

	@Override
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	public void onStart() {
		super.onStart();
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

	// ＜HISTORY＞-----------------------------
	private void initList(){
		// 全データの取得
		mList.getGroupBuf().clear();
		// The group and child buffers run in parallel: index i in each belongs to the same group.
		// Groups must therefore always be added and removed in both at once.
		mList.getChildBuf().clear();

		// TODAY YESTERDAY WEEK MONTH MORE LIKE
		setHistoryGroup( getString( R.string.history_group_today) , HistorySelectType.TODAY);
		// The calls run in display order, and groups with no entries are skipped. A group's index
		// can then differ from its place in this sequence: with nothing today, yesterday becomes
		// index 0.
		setHistoryGroup( getString( R.string.history_group_yesterday) , HistorySelectType.YESTERDAY);
		setHistoryGroup( getString( R.string.history_group_week) , HistorySelectType.WEEK);
		setHistoryGroup( getString( R.string.history_group_month) , HistorySelectType.MONTH);
		setHistoryGroup( getString( R.string.history_group_more) , HistorySelectType.MORE);
		setHistoryGroup( getString( R.string.history_group_like) , HistorySelectType.LIKE);

		// 再描画
		mList.reflesh();
		}

	public void updateList(){
		{
		// 展開中の各グループに対し
		Vector<Integer> expandGroupInds=mList.getExpandGroupInds();
		// Only expanded groups are reloaded. A collapsed group keeps whatever children it loaded
		// before. Group titles are Strings, so each is cast back to choose the query.
		for( Integer groupInd :expandGroupInds)
			{
			// データの取得クリア
			Vector<Object> childItems=mList.getChildBuf().get(groupInd);
			childItems.clear();

			// データの再取得
			setGroupChilds( (String)mList.getGroupBuf().get(groupInd) , childItems);
			}
		}

		// 再描画
		mList.reflesh();
		}
	
	/**
	 * The title is matched against the same string resources initList used, which maps a group
	 * buffer entry back to its HistorySelectType. The caller's vector is cleared first, so calling
	 * this twice does not duplicate rows.
	 */
	private void setGroupChilds( String groupName  , Vector<Object> childItems){

		// 全データの取得
		childItems.clear();
		Vector<HistoryData> datas=null;
		if ( groupName.equals( getString( R.string.history_group_today))){
			datas=PBookmarksDao.historySelect( mDb , HistorySelectType.TODAY , null);}
		else if ( groupName.equals( getString( R.string.history_group_yesterday))){
			datas=PBookmarksDao.historySelect( mDb , HistorySelectType.YESTERDAY , null);}
		else if ( groupName.equals( getString( R.string.history_group_week))){
			datas=PBookmarksDao.historySelect( mDb , HistorySelectType.WEEK , null);}
		else if ( groupName.equals( getString( R.string.history_group_month))){
			datas=PBookmarksDao.historySelect( mDb , HistorySelectType.MONTH , null);}
		else if ( groupName.equals( getString( R.string.history_group_more))){
			datas=PBookmarksDao.historySelect( mDb , HistorySelectType.MORE , null);}
		else if ( groupName.equals( getString( R.string.history_group_like))){
			// Only LIKE passes a limit, HISTORY_MANY_ACCESS_NUM. The other types pass null.
			datas=PBookmarksDao.historySelect( mDb , HistorySelectType.LIKE , PDef.HISTORY_MANY_ACCESS_NUM);}
		
		// Rows are added into the caller's vector in place because that vector is the one held in
		// the child buffer, so the list sees the new rows without swapping vectors.
		if ( datas.size()!=0)
			{
			// HistroyDataをセットします。
			for( HistoryData h : datas){ childItems.add( h);}
			}
		}

	// グループヘッダー―を取得しセットします。
	private void setHistoryGroup( String groupTitle , HistorySelectType type){
		// アイテムの有無
		boolean isExistChild=PBookmarksDao.historyExist( mDb , type);

		// グループを追加します。
		if ( isExistChild)
			{
			// グループを追加します。
			mList.getGroupBuf().add( groupTitle);
	
			// データを履歴は子になるので追加しません。
			mList.getChildBuf().add( new Vector<Object>());
			}
		}

	/**
	 * groupInd and childInd are positions in the current buffers. When the last child goes, the
	 * group's child vector and its title are removed at the same index to keep the two buffers
	 * aligned, and every later group shifts down by one.
	 */
	public void delHistory( long id , int groupInd , int childInd){
		PBookmarksDao.historyDel( mDb , id);

		// 子がなくなるなら親を削除
		mList.getChildBuf().get(groupInd).remove( childInd);
		if (mList.getChildBuf().get(groupInd).size()==0)
			{
			mList.getChildBuf().remove( groupInd);
			mList.getGroupBuf().remove( groupInd);
			}

		// 再描画
		mList.reflesh();
		}

	////===============================================================
	////  Callback
	////===============================================================
	// CtrlExpandListListener=====================================
	@Override
	public void onCtrlExpandListSetGroupRow(int expandListResId , View v , Object item , int groupInd){
		((TextView)v.findViewById(R.id.histryListGroupRowLblTitle)).setText( (String)item);
		}

	/**
	 * Children load only while the group's vector is empty. A group expanded a second time keeps
	 * its earlier rows until updateList or delHistory changes them.
	 */
	@Override
	public void onCtrlExpandListGroupExpand(int expandListResId , Object groupItem , int groupInd , Vector<Object> childItems){
		// 既にデータがあるなら何もしない
		if ( childItems.size()==0)
			{
			// 取得
			setGroupChilds( (String)groupItem , childItems);

			// 再描画
			mList.reflesh();
			}
		}

	/**
	 * setFocusable(false) on the star button keeps the row itself clickable in the ListView
	 * family. A new listener is attached on every bind, so a recycled view always sends this row's
	 * data and indexes, which is why groupInd and childInd are final.
	 */
	@Override
	public void onCtrlExpandListSetChildRow(int expandListResId , View v , Object item , final int groupInd , final int childInd){
		//----------------------------------
		// 履歴
		//----------------------------------
		final HistoryData data=(HistoryData)item;
		
		// Favicon
		((ImageView)v.findViewById(R.id.histryListChildRowImgFavicon)).setImageBitmap((data.mFavicon!=null)?data.mFavicon:mImgFaviconDefault);

		// Title
		((TextView)v.findViewById(R.id.histryListChildRowLblTitle)).setText(data.mTitle);

		// Url
		((TextView)v.findViewById(R.id.histryListChildRowLblUrl)).setText(data.mUrl);
		
		// Fov
		((ImageButton)v.findViewById(R.id.histryListChildRowImgBtnFov)).setImageBitmap( data.mIsBookmark?mImgHistryBookmarkOn:mImgHistryBookmarkOff);
		((ImageButton)v.findViewById(R.id.histryListChildRowImgBtnFov)).setFocusable(false);
		((ImageButton)v.findViewById(R.id.histryListChildRowImgBtnFov)).setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					mAct.onHistoryBookmarkClick( data , groupInd , childInd);
					}
				});
		}

	@Override
	public void onCtrlExpandListChildRowClick(int expandListResId , Object item , int groupInd , int childInd){

		HistoryData data=(HistoryData)item;
		// A tap loads the URL with isNewTab false, the same as a plain tap in the bookmark tab.
		mAct.loadlUrlActivityEnd( data.mUrl , false);
		}

	@Override
	public void onCtrlExpandListChildRowLongClick(int expandListResId, Object item, int groupInd, int childInd) {
		// 共通メニュー
		HistoryData data=(HistoryData)item;
		// Unlike the bookmark and screenshot tabs, which pass -1, this passes the real group index
		// so the dialog can point delHistory at the right row.
		mAct.callShowMenuDialog( data , groupInd , childInd);
		}

	}
