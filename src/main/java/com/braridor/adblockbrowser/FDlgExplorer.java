/*
 * Drives a file-picking dialog one directory at a time through FActivity. start makes the start
 * path end with "/" and shows that directory's listing. Each dismissal is passed to
 * onDialogDismiss, which goes up a level or into a subdirectory and shows a new listing, or stops
 * when a file is picked. mPath holds the current directory between dialogs, and mResultPath holds
 * the chosen file.
 */
package com.braridor.adblockbrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class FDlgExplorer {
	private FActivity mAct;
	private int mDlgId;
	private String mPath;
	private String[] mExFilter;
	public String mResultPath;
	
	public boolean start(FActivity act, int dlgId, String[] exFilter, String startPath){
		mAct = act;
		mDlgId = dlgId;
		mExFilter = exFilter;
		mPath = startPath;
		mResultPath = null;
		
		if (!mPath.endsWith("/")){
			mPath += "/";
		}
		
		return showDialog();
	}
	
	/**
	 * Returns "" on cancel or after showing a new listing, the full path when a file is chosen,
	 * and null when the new listing cannot be read.
	 */
	public String onDialogDismiss(FActivity.ShowDialogPrm prm) {
		if (prm.mListSelInd == FActivity.ShowDialogPrm.LIST_SEL_IND_CANCEL){
			return "";
		}
		
		String sel = prm.mListRows[prm.mListSelInd];
		if (sel.compareTo("<" + mAct.getString(R.string.dlg_explorer_back) + ">") == 0){
			// For example, "/sdcard/Download/" has parent "/sdcard" and becomes "/sdcard/". From
			// "/sdcard/" the parent "/" gives "//", which is reset to "/".
			mPath = new File(mPath).getParent() + "/";
			if (mPath.compareTo("//") == 0){
				mPath = "/";
			}
		} else {
			// Directory rows carry the trailing "/" added in showDialog, which is how they are
			// told apart from files.
			if (sel.endsWith("/")){
				mPath += sel;
			} else {
				mResultPath = mPath + sel;
				return mResultPath;
			}
		}
		return showDialog() ? "" : null;
	}

	private boolean showDialog(){
		String[] files;
		try {
			files = FFile.dir(mAct, mPath, null);
		} catch (Exception e){
			FLog.e(e);
			return false;
		}
		
		List<String> dirDatas = new ArrayList<String>();
		List<String> fileDatas = new ArrayList<String>();
		for (String name: files){
			String path = mPath + name;
			File f = new File(path);
			if (f.isDirectory()){
				dirDatas.add(name + "/");
			} else {
				if (mExFilter != null){
					for (String ext: mExFilter){
						// Suffix match ignores case, so a filter ".txt" keeps "A.TXT"; a null
						// filter keeps every file.
						if (name.toLowerCase().endsWith(ext.toLowerCase())){
							fileDatas.add(name);
							break;
						}
					}
				} else {
					fileDatas.add(name);
				}
			}
		}
		Collections.sort(dirDatas);
		Collections.sort(fileDatas);

		Vector<String> datas = new Vector<String>();
		// At the root no back row is offered. Elsewhere it comes first, followed by sorted
		// directories, then sorted files.
		if (mPath.compareTo("/") != 0){
			datas.add("<" + mAct.getString(R.string.dlg_explorer_back) + ">");
		}
		datas.addAll(dirDatas);
		datas.addAll(fileDatas);
		
		mAct.callShowDialog(
				mAct.new ShowDialogPrm(
						mDlgId,
						mPath,
						FUtil.vecToStrs(datas),
						true
				)
		);
		
		// True means the dialog was requested; false happens only when reading the directory
		// throws.
		return true;
	}

}
