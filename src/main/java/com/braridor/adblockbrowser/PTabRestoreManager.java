/*
 * Saves open browser tabs to files and to a preference list so they can be reopened later. save
 * stores one fragment's WebView state in a file named frgBundle plus the fragment tag, using a
 * background thread, and then records the current tab order. restore reads that list, clears it,
 * and rebuilds one PFrgMainWeb per tag in a single fragment transaction. term deletes the saved
 * files and empties the list.
 */
package com.braridor.adblockbrowser;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcel;

import java.util.Vector;

/**
 * タブ復元に関するクラス
 * 
 */
public class PTabRestoreManager {
    /***
     * タブの保存
     * 
     * @param act
     * @param frgMngr
     * @param frg
     */
    public static void save(final FActivity act, final FFragmentManager frgMngr, final PFrgMainWeb frg) {
        if (FPreference.readBoolean(act, R.string.pref_use_tab_restore_b)) {
            /* フラグメントの状態保存 */
            // The WebView is read here, on the UI thread that calls save; the thread only writes.
            final Bundle b = new Bundle();
            // Nothing is saved when the fragment or its WebView is null, and a saveState exception
            // ends save before any file or list is written.
            if (frg != null && frg.mWeb != null) {
                try {
                    frg.mWeb.saveState(b);
                } catch (Exception e) {
                    FLog.e(e);
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        /* バンドルをバイト列に変換してファイルに保存 */
                        Parcel pcl = Parcel.obtain();
                        // The Bundle is flattened into a Parcel so that marshall yields bytes for
                        // the file; the parcel is recycled on both paths.
                        pcl.writeBundle(b);
                        byte[] data;
                        try {
                            data = pcl.marshall();
                        } catch (OutOfMemoryError e) {
                            FLog.e(e);
                            pcl.recycle();
                            return;
                        }
                        pcl.recycle();
                        try {
                            // There is one file per tab, keyed by tag, e.g. tag "3" gives
                            // frgBundle3 in the project directory; restore and term use the same
                            // prefix.
                            String path = FFile.getPrjDirPath(act, true) + "/frgBundle" + frg.getTag();
                            FFile.write(act, path, data);
                        } catch (Exception e) {
                            FLog.e(e);
                        }

                        // The order is saved after the write attempt, even when the write failed
                        // and was only logged.
                        saveOrderCurrent(act, frgMngr);
                    }
                }).start();
            }
        }
    }

    /** 現在の順番の保存 */
    public static void saveOrderCurrent(FActivity act, FFragmentManager frgMngr) {
        if (FPreference.readBoolean(act, R.string.pref_use_tab_restore_b)) {
            // Tags are stored in the current tab order, and restore reopens the tabs in that
            // order.
            Vector<Fragment> frgs = frgMngr.getAllFrgOrderCurrent();
            int numFrg = frgs.size();
            String[] tabs = new String[numFrg];
            for (int i = 0; i < numFrg; i++) {
                if (frgs.size() > i) {
                    tabs[i] = frgs.get(i).getTag();
                }
            }

            FPreference.writeStringArray(act, R.string.pref_tab_current_list_ss, tabs);
        }
    }

    /** 復元するタブが残っていないかどうか */
    public static boolean isBefRunOk(FActivity act) {
        if (FPreference.readBoolean(act, R.string.pref_use_tab_restore_b)) {
            /* タブ復元が有効 */

            String[] tabs = FPreference.readStringArray(act, R.string.pref_tab_current_list_ss);

            // true means there is nothing to restore, either because the feature is off or because
            // the list is empty.
            if (tabs.length != 0) {
                /* 今までに開いたタブがある場合 */
                return false;
            }
        }
        return true;
    }

    /** 復元 */
    public static void restore(PActMain act, FFragmentManager frgMngr) {
        /* 保存順通りにフラグメント適用 */
        String[] tabs = FPreference.readStringArray(act, R.string.pref_tab_current_list_ss);
        // The list is emptied before rebuilding, so isBefRunOk returns true afterwards even if
        // restore stops partway.
        FPreference.writeStringArray(act, R.string.pref_tab_current_list_ss, new String[0]);

        FragmentTransaction ft = frgMngr.transaction();

        // A tag whose file cannot be read is skipped, and the remaining tabs are still restored.
        for (String tag : tabs) {
            byte[] data;
            try {
                String path = FFile.getPrjDirPath(act, true) + "/frgBundle" + tag;

                data = FFile.read(act, path);
            } catch (Exception e) {
                FLog.e(e);
                continue;
            }

            /* バンドルデコード */
            Parcel pcl = Parcel.obtain();
            if (pcl != null) {
                if (data != null) {
                    pcl.unmarshall(data, 0, data.length);
                    // unmarshall leaves the read position at the end, so it is rewound before
                    // readBundle.
                    pcl.setDataPosition(0);
                    Bundle b = pcl.readBundle();
                    pcl.recycle();

                    PFrgMainWeb frg = new PFrgMainWeb();
                    frg.setInitPrm(b, act);
                    // Every tab is added to one transaction, which is committed once after the
                    // loop.
                    act.addTab(ft, frg, true);
                } else {
                    pcl.recycle();
                }
            }
        }

        ft.commit();
    }

    /** 終了時に実行 */
    public static void term(FActivity act) {
        /* すべての復元フラグメントファイルを削除 */
        try {
            // Each name that FFile.dir returns for the frgBundle filter in the project directory
            // is deleted; an exception is logged and the list is still cleared below.
            String[] names = FFile.dir(act, FFile.getPrjDirPath(act, true) + "/", "frgBundle");
            for (String name : names) {
                FFile.delete(act, FFile.getPrjDirPath(act, true) + "/" + name);
            }
        } catch (Exception e) {
            FLog.e(e);
        }

        /* 復元リストの書き込み */
        FPreference.writeStringArray(act, R.string.pref_tab_current_list_ss, new String[0]);
    }
}
