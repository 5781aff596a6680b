/*
 * Runs the block-status dialog for one page. show captures the URL, the page's blocked count, the
 * block-enable preference and the host's exception entries from the database, then asks PActMain
 * to open the dialog. PActMain later hands the built Dialog to onDialogSetView, which must come
 * after show because the view code reads those fields. Check-box changes write straight to
 * preferences or PBlockListDao and redraw through setViews. The two buttons close the dialog
 * before handing control back to PActMain.
 */
package com.braridor.adblockbrowser;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class PCtrlBlockStatusDlg {

	private PActMain mAct;
	private PSQLite mDb;
	private Boolean mIsExpHost;
	private boolean mIsBlock;
	private String mUrl;
	private int mDlgId;
	private int mPageBlockNum;
	private Dialog mDlg;
	private boolean mIsOtherLinkSuppresExpHost;

	public void show(PActMain act, PSQLite db, int dlgId, String url, int pageBlockNum) {
		mAct = act;
		mDb = db;
		mDlgId = dlgId;
		mUrl = url;
		mPageBlockNum = pageBlockNum;
		mIsBlock = FPreference.readBoolean(mAct, R.string.pref_is_block_enable_b);
		mIsExpHost = PBlockListDao.isExceptionHost(mDb, mUrl, false);
		mIsOtherLinkSuppresExpHost = PBlockListDao.isOtherLinkSuppressExpHost(mDb, mUrl);
		// The space title is only temporary, because setViews replaces it with one chosen from the
		// current state.
		mAct.callShowDialog(mAct.new ShowDialogPrm(mDlgId, " ", R.layout.block_status_dlg, true));
	}

	public void onDialogSetView(Dialog dlg) {
		mDlg = dlg;
		// setViews runs before the listeners are attached, so its initial setChecked calls cannot
		// write preferences or touch the database.
		setViews();
		setEvent();
	}

	private void setEvent() {
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkBlock)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isOn) {
				mIsBlock = isOn;
				FPreference.writeBoolean(mAct, R.string.pref_is_block_enable_b, mIsBlock);
				// Redrawing refreshes the title and the blocking-only sections; setting the same
				// value on this box again does not call this listener a second time.
				setViews();
			}
		});
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkExp)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isOn) {
				mIsExpHost = isOn;
				if (mIsExpHost != null) {
					if (mIsExpHost) {
						PBlockListDao.rgstExceptionHost(mDb, mUrl);
					} else {
						PBlockListDao.delExceptionHost(mDb, mUrl);
					}
					setViews();
				}
			}

		});
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkSuppress))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean isOn) {
						if (isOn == true) {
							FPreference.writeBoolean(mAct, R.string.pref_is_other_link_suppress_b, true);
							// Only this listener makes the suppress-exception row visible;
							// setViews can only hide it.
							mDlg.findViewById(R.id.blockStsDlgLayoutSuppressExp).setVisibility(View.VISIBLE);
						} else {
							FPreference.writeBoolean(mAct, R.string.pref_is_other_link_suppress_b, false);
							mDlg.findViewById(R.id.blockStsDlgLayoutSuppressExp).setVisibility(View.GONE);
						}
					}
				});
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkSuppressExp))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean isOn) {
						mIsOtherLinkSuppresExpHost = isOn;
						if (isOn == true) {
							PBlockListDao.rgstOtherLinkSuppressExpHost(mDb, mUrl);
						} else {
							PBlockListDao.delOtherLinkSuppressExpHost(mDb, mUrl);
						}
					}
				});
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkBlockRemove))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean isOn) {
						FPreference.writeBoolean(mAct, R.string.pref_is_block_remove_b, isOn);
					}
				});

		((Button) mDlg.findViewById(R.id.blockStsDlgBtnBlockList)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is removed first, so the follow-up screen opened by PActMain does not
				// sit under it.
				mAct.removeDialog(mDlgId);
				mAct.onBlockStsDlgBlockList();
			}
		});
		((Button) mDlg.findViewById(R.id.blockStsDlgBtnClickBlock)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAct.removeDialog(mDlgId);
				mAct.onBlockStsDlgClickBlock();
			}
		});
	}

	private void setViews() {

		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkBlock)).setChecked(mIsBlock);
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkExp)).setChecked(mIsExpHost);
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkSuppress)).setChecked(FPreference.readBoolean(mAct,
				R.string.pref_is_other_link_suppress_b));
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkBlockRemove)).setChecked(FPreference.readBoolean(mAct,
				R.string.pref_is_block_remove_b));

		String[] titles = mAct.getResources().getStringArray(R.array.block_sts_dlg_titles);

		// The order sets the title's priority. With blocking off, titles[0] is used whatever else
		// is true; then an exception host gives titles[1]. Otherwise, with mPageBlockNum 3,
		// titles[3] is formatted with 3, and with 0 titles[2] is used.
		if (mIsBlock == false) {
			mDlg.setTitle(titles[0]);
		} else if (mIsExpHost == true) {
			mDlg.setTitle(titles[1]);
		} else if (1 <= mPageBlockNum) { // ブロック対象ではなく、ブロックしたリンクがある
			mDlg.setTitle(String.format(titles[3], mPageBlockNum));
		} else {
			mDlg.setTitle(titles[2]);
		}

		String host = PBlockListDao.urlToHost(mUrl);
		// When no host can be taken from the URL, the per-host sections are hidden, since there is
		// nothing to register an exception for.
		if (host != null) {
			((TextView) mDlg.findViewById(R.id.blockStsDlgLblExpSummary)).setText(String.format(
					mAct.getString(R.string.block_sts_dlg_exp_summary), host));
			((TextView) mDlg.findViewById(R.id.blockStsDlgLblSuppressExpSummary)).setText(String.format(
					mAct.getString(R.string.block_sts_dlg_suppress_exp_summary), host));
		} else {
			((ViewGroup) mDlg.findViewById(R.id.blockStsDlgLayoutExp)).setVisibility(View.GONE);
			((ViewGroup) mDlg.findViewById(R.id.blockStsDlgLayoutSuppress)).setVisibility(View.GONE);
			((ViewGroup) mDlg.findViewById(R.id.blockStsDlgLayoutSuppressExp)).setVisibility(View.GONE);
		}
		if (FPreference.readBoolean(mAct, R.string.pref_is_other_link_suppress_b) == false) {
			mDlg.findViewById(R.id.blockStsDlgLayoutSuppressExp).setVisibility(View.GONE);
		}
		((CheckBox) mDlg.findViewById(R.id.blockStsDlgChkSuppressExp)).setChecked(mIsOtherLinkSuppresExpHost);

		((Button) mDlg.findViewById(R.id.blockStsDlgBtnClickBlock)).setEnabled((mIsBlock == true && mIsExpHost == false)
				? true : false);
		mDlg.findViewById(R.id.blockStsDlgLayoutOnlyBlockEnable).setVisibility(
				(mIsBlock == true) ? View.VISIBLE : View.GONE);
		mDlg.findViewById(R.id.blockStsDlgLayoutOnlyNotExp).setVisibility(
				(mIsExpHost == false) ? View.VISIBLE : View.GONE);
	}
}
