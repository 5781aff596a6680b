/*
 * Shows the stored block-list hosts in three tabs: the hosts passed in by the caller under
 * "blockHosts", the entries whose mIsFomura flag is false, and those where it is true, each loaded
 * from PSQLite through PBlockListDao. Each row's toggle writes its block flag to the database at
 * once. Rows with mIsFomura false also get an edit button that opens a dialog to rename or delete
 * the entry, after which the current tab's list is reloaded. Tab index, fragment type and tab
 * title order must stay in step.
 */
package com.braridor.adblockbrowser;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.braridor.adblockbrowser.PBlockListDao.BlockData;

public class PActBlockList extends FActivity implements FTabActionBarFrgManager.Listener {


	private static final int TAB_IND_THIS = 0;
	private static final int TAB_IND_LOCAL = 1;
	private static final int TAB_IND_FOMURA = 2;
	
	/**
	 * Dialog id shared by the row edit button, which opens the dialog, and onDialogSetView, which
	 * fills it.
	 */
	private static final int DLG_ID_BLOCK_EDIT = 2;
	
	/**
	 * One list fragment per tab. init must run before onStart, because setList reads mDb and
	 * mType.
	 */
	public static class Frg extends Fragment implements FCtrlList.Listener {
		
		public enum Type {
			THIS,
			LOCAL,
			FOMURA
		}
		
		private FCtrlList mList;
		
		/**
		 * Decoded once per fragment, shared by every row's edit button, and recycled in onDestroy.
		 */
		private Bitmap mImgEdit;
		
		PActBlockList mAct;
		
		PSQLite mDb;
		private Type mType;
		/**
		 * Used only by the THIS type; the other tabs pass null.
		 */
		private String[] mPageBlockHosts;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAct = (PActBlockList)getActivity();
			
			mImgEdit = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_edit);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ListView root = new ListView(mAct);
			root.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			mList = new FCtrlList();
			mList.init(mAct, this, root, 0, R.layout.block_list_row, false);
			return root;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mImgEdit = FUtil.deleteBitmap(mImgEdit);
		}
		@Override
		public void onStart() {
			super.onStart();
			setList();
		}
		
		
		
		public void init(PSQLite db, Type type, String[] pageBlockHosts) {
			mDb = db;
			mType = type;
			mPageBlockHosts = pageBlockHosts;
		}

		/**
		 * Clears the row buffer and reloads it from the database for this fragment's type, so it
		 * can be called again to refresh after any change.
		 */
		public void setList() {
			mList.getBuf().clear();
			switch (mType) {
			case THIS:
			{
				mList.getBuf().addAll(PBlockListDao.selectDatasWhereTgtHostBlock(mDb, mPageBlockHosts));
				break;
			}
			case LOCAL:
			{
				mList.getBuf().addAll(PBlockListDao.selectDatasWhereIsFomura(mDb, false));
				break;
			}
			case FOMURA:
			{
				mList.getBuf().addAll(PBlockListDao.selectDatasWhereIsFomura(mDb, true));
				break;
			}
			default:
				break;
			}
			mList.reflesh(false);

		}


		@Override
		public void onCtrlListSetRow(int listResId, View v, Object item) {
			// The old listener is cleared before setChecked; otherwise a listener attached to this
			// view earlier would fire and write this row's state to the database.
			final BlockData data = (BlockData) item;
			
			((ToggleButton)v.findViewById(R.id.blockListRowTglUse)).setOnCheckedChangeListener(null);
			((ToggleButton)v.findViewById(R.id.blockListRowTglUse)).setChecked(data.mIsBlock);
			((ToggleButton)v.findViewById(R.id.blockListRowTglUse)).setOnCheckedChangeListener(
					new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The database is updated first, then the in-memory row, so a later rebind
					// shows the new state.
					PBlockListDao.updateIsBlock(mAct, mDb, data.mHost, isChecked);
					data.mIsBlock = isChecked;
				}
			});
			((TextView)v.findViewById(R.id.blockListRowLblHost)).setText(data.mHost);
			// Visibility is set in both branches so the row shows the right state whatever the
			// view showed before.
			if (!data.mIsFomura) {
				ImageButton btn = (ImageButton)v.findViewById(R.id.blockListRowImgBtnEdit);
				btn.setVisibility(View.VISIBLE);
				btn.setImageBitmap(mImgEdit);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putSerializable("editData", data);
						
						// The row data travels to the dialog in its parameter bundle under
						// "editData".
						mAct.callShowDialog(mAct.new ShowDialogPrm(DLG_ID_BLOCK_EDIT, 
								mAct.getString(R.string.block_edit_dlg_title),
								R.layout.block_edit_dlg, true).setPrm(b));
					}
				});
			} else {
				v.findViewById(R.id.blockListRowImgBtnEdit).setVisibility(View.GONE);
			}
		}
		@Override
		public void onCtrlListRowClick(int listResId, Object item, int ind) {
		}
		@Override
		public void onCtrlListRowLongClick(int listResId, Object item, int ind) {
		}
	}
	
	private FTabActionBarFrgManager mTab;
	
	private PSQLite mDb;

	/**
	 * Starts as an empty array so the THIS tab gets a non-null list when no "blockHosts" extra is
	 * passed.
	 */
	private String[] mPageBlockHosts = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intnt = init(false, false);
		if (intnt.getExtras().containsKey("blockHosts")) {
			mPageBlockHosts = intnt.getExtras().getStringArray("blockHosts");
		}

		mDb = new PSQLite(this);
		mDb.init(true);
		
		setContentView(R.layout.block_list);
		
		mTab = new FTabActionBarFrgManager(this, this, R.id.blockListLayout);
		mTab.init(true, new String[]{
				getString(R.string.block_list_tab_this),
				getString(R.string.block_list_tab_local),
				getString(R.string.block_list_tab_fomura),
		});
	}

	/**
	 * Both are left empty and do not call super, so the framework saves and restores no view or
	 * fragment state for this activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Maps each tab index to a fragment type. An unknown index returns a fragment without init,
	 * which would fail in setList.
	 */
	@Override
	public Fragment onTabActBarFrgCreateFragment(int tabIndex) {
		Frg frg = new Frg();
		if (tabIndex == TAB_IND_THIS) {
			frg.init(mDb, Frg.Type.THIS, mPageBlockHosts);
		} else if (tabIndex == TAB_IND_LOCAL) {
			frg.init(mDb, Frg.Type.LOCAL, null);
		} else if (tabIndex == TAB_IND_FOMURA) {
			frg.init(mDb, Frg.Type.FOMURA, null);
		}
		return frg;
	}

	@Override
	public void onTabActBarFrgSelectedTab(int tabIndex, boolean isFrgBefStart) {
		// When the flag is false, the fragment's list is reloaded now; otherwise its onStart calls
		// setList itself.
		if (!isFrgBefStart) {
			Frg frg = (Frg)mTab.getFragmentByIndex(tabIndex);
			frg.setList();
		}
	}
	
	@Override
	protected void onDialogSetView(int dlgId, Dialog dlg, ShowDialogPrm prm) {
		if (dlgId == DLG_ID_BLOCK_EDIT) {
			// Reads back the row data that the edit button put into the bundle.
			final BlockData data = (BlockData)prm.mPrm.getSerializable("editData");

			final EditText editHost = (EditText)dlg.findViewById(R.id.blockEditDlgEditHost);
			editHost.setText(data.mHost);
			
			Button btn = (Button)dlg.findViewById(R.id.blockEditDlgBtnYes);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String inputHost = editHost.getText().toString();
					// A non-null result is an error message to show, and the dialog stays open.
					String errMsg = PBlockListDao.checkHostText(PActBlockList.this, inputHost);
					
					if (errMsg != null) {
						//エラー
						Toast.makeText(PActBlockList.this, errMsg, Toast.LENGTH_LONG).show();
					} else {
						//既に同じホスト名の設定がないか？
						int blockInfo = PBlockListDao.getBlockInfo(mDb, inputHost, true, null);
						// Any result but NOT_EXIST means the host is already configured, so the
						// edit is refused.
						if (blockInfo != PBlockListDao.GET_BLOCK_INFO_NOT_EXIST) {
							Toast.makeText(PActBlockList.this, 
									String.format(getString(R.string.block_edit_check_exist), inputHost), Toast.LENGTH_SHORT).show();
						} else {
							//OK
							PBlockListDao.updateHost(PActBlockList.this, mDb, data.mBlockId, inputHost);
							Toast.makeText(PActBlockList.this, 
									String.format(getString(R.string.block_edit_ok), inputHost), Toast.LENGTH_LONG).show();
							// The dialog is removed first; the list reload is posted so it runs
							// after this click handler returns, against whichever tab is current
							// then.
							removeDialog(DLG_ID_BLOCK_EDIT);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Frg frg = (Frg)mTab.getFragmentByIndex(mTab.getCurrentIndex());
									frg.setList();
								}
							});
						}
					}
				}
			});
			// Closes the dialog without saving.
			btn = (Button)dlg.findViewById(R.id.blockEditDlgBtnNo);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeDialog(DLG_ID_BLOCK_EDIT);
				}
			});
			btn = (Button)dlg.findViewById(R.id.blockEditDlgBtnDel);
			// Deletes by block id, shows the same confirmation text as an edit, then reloads the
			// current tab the same posted way.
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//削除
					PBlockListDao.delete(PActBlockList.this, mDb, data.mBlockId);
					Toast.makeText(PActBlockList.this, 
							String.format(getString(R.string.block_edit_ok), data.mHost), Toast.LENGTH_LONG).show();
					removeDialog(DLG_ID_BLOCK_EDIT);
					
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Frg frg = (Frg)mTab.getFragmentByIndex(mTab.getCurrentIndex());
							frg.setList();
						}
					});
					
				}
			});
		}
	}
}
