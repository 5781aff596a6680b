/*
 * Screen for reordering the bookmarks of one folder by means of their last-access times. On the
 * first load it rewrites every bookmark's time to a distinct sequence. Each up or down press then
 * swaps the stored times of two neighbouring rows and reloads the list from the database.
 * FCtrlList renders rows through onCtrlListSetRow, and a checkbox mirrors a boolean preference.
 */
package com.braridor.adblockbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

public class PActBookmarkSort extends FActivity implements FCtrlList.Listener {
    // ローカル変数
    private PSQLite mDb;							// ＤＢ
    private FCtrlList mList;						// リストコントローラ
    private Bitmap mImgFaviconDefault = null;		// ビットマップ
    private Bitmap mImgUp = null;					// ビットマップ
    private Bitmap mImgDown = null;					// ビットマップ
    /**
     * Folder whose bookmarks are shown; it is read from the intent and kept across recreation.
     */
    private long mParentDirId;						// 引数
    /**
     * Limits the renumbering to the first load, so later reloads keep the swapped times.
     */
    private boolean mIsInitLastAccess = false;		// 最終アクセス日時初期化済フラグ

    // 生成イベント
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期設定
        mImgFaviconDefault = BitmapFactory.decodeResource(getResources(), R.drawable.favicon_default);
        mImgUp = BitmapFactory.decodeResource(getResources(), R.drawable.menu_expander_ic_maximized);
        mImgDown = BitmapFactory.decodeResource(getResources(), R.drawable.menu_expander_ic_minimized);
        Intent intnt = init(true, false);

        // 変数復元
        if (savedInstanceState == null) {
            mParentDirId = intnt.getExtras().getLong("parentDirId");
        } else {
            Bundle b = savedInstanceState.getBundle(getClass().getName());
            mParentDirId = b.getLong("mParentDirId");
        }

        // ＤＢ生成
        mDb = new PSQLite(this);
        mDb.init(true);

        // 画面生成
        setContentView(R.layout.bookmark_sort);
        mList = new FCtrlList();
        mList.init(this, this, (ListView)findViewById(R.id.bookmarkSortList), R.id.bookmarkSortList, R.layout.bookmark_sort_list_row, false);
        // setList needs both mDb and mList, so it runs after both are initialised.
        setList();
        ((CheckBox)findViewById(R.id.bookmarkSortCheckIsAutoAge)).setChecked(FPreference.readBoolean(this, R.string.pref_is_bookmark_auto_age_b));
        ((CheckBox)findViewById(R.id.bookmarkSortCheckIsAutoAge))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // The listener is attached after the initial setChecked, so loading the stored
                    // value does not write it back.
                    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                        FPreference.writeBoolean(PActBookmarkSort.this, R.string.pref_is_bookmark_auto_age_b, isCheck);
                    }
                });
    }

    // 変数保存イベント
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 変数保存
        Bundle b = new Bundle();
        b.putLong("mParentDirId", mParentDirId);
        outState.putBundle(getClass().getName(), b);
    }

    // 削除イベント
    @Override public void onDestroy() {
        super.onDestroy();

        // ビットマップ削除
        mImgFaviconDefault = FUtil.deleteBitmap(mImgFaviconDefault);
        mImgUp = FUtil.deleteBitmap(mImgUp);
        mImgDown = FUtil.deleteBitmap(mImgDown);
    }

    /*********************************/
    /** 自分メソッド                **/
    /*********************************/
    // リスト表示
    private void setList() {
        Vector<PBookmarksDao.BookmarkData> datas = PBookmarksDao.bookmarkSelect(mDb, mParentDirId);

        // 最終アクセス日時を初期化
        if (!mIsInitLastAccess) {
            // The flag is not saved with the instance state, so a recreated screen renumbers once
            // more.
            initLastAccessTimes(datas);
            mIsInitLastAccess = true;
        }

        // リストバッファセット＆画面更新
        mList.getBuf().clear();
        // The buffer is refilled with fresh objects on every reload, and rows are bound again
        // against these current items.
        mList.getBuf().addAll(datas);
        mList.reflesh(false);
    }

    /*********************************/
    /** リストイベント              **/
    /*********************************/
    @Override public void onCtrlListSetRow(int listResId, View v, final Object item) {
        PBookmarksDao.BookmarkData data = (PBookmarksDao.BookmarkData)item;

        // 行データ設定
        ((ImageView)v.findViewById(R.id.bookmarkListChildRowImgUrlFavicon)).setImageBitmap(
                (data.mFavicon == null) ? mImgFaviconDefault : data.mFavicon);
        ((TextView)v.findViewById(R.id.bookmarkListChildRowLblUrlTitle)).setText(data.mTitle);
        ((TextView)v.findViewById(R.id.bookmarkListChildRowLblUrlUrl)).setText(data.mUrl);
        ((ImageButton)v.findViewById(R.id.bookmarkSortListRowBtnUp)).setImageBitmap(mImgUp);
        ((ImageButton)v.findViewById(R.id.bookmarkSortListRowBtnDown)).setImageBitmap(mImgDown);

        // 上ボタン使用不可判定
        ((ImageButton)v.findViewById(R.id.bookmarkSortListRowBtnUp)).setEnabled(mList.getBuf().firstElement() != item);

        // 下ボタン使用不可判定
        ((ImageButton)v.findViewById(R.id.bookmarkSortListRowBtnDown)).setEnabled(mList.getBuf().lastElement() != item);

        // 上ボタンのクリックイベント設定
        ((ImageButton)v.findViewById(R.id.bookmarkSortListRowBtnUp)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Up is disabled for the first row and down for the last, so the neighbour at
                // ind-1 or ind+1 always exists.
                exchangeLastAccessTime(item, true);
                // Reloading from the database makes the rows and button states follow the swapped
                // times.
                setList();
            }
        });

        // 下ボタンのクリックイベント設定
        ((ImageButton)v.findViewById(R.id.bookmarkSortListRowBtnDown)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exchangeLastAccessTime(item, false);
                setList();
            }
        });
    }

    // 行クリックイベント
    @Override public void onCtrlListRowClick(int listResId, Object item, int ind) {
    }

    // 行ロングクリックイベント
    @Override public void onCtrlListRowLongClick(int listResId, Object item, int ind) {
    }

    // 最終アクセス日時入替（移動）
    private void exchangeLastAccessTime(Object item, boolean isUp) {
        // The neighbour is the previous row for up and the next row for down.
        int ind = mList.getBuf().indexOf(item);
        PBookmarksDao.BookmarkData thisItem = (PBookmarksDao.BookmarkData)mList.getBuf().get(ind);
        PBookmarksDao.BookmarkData tgtItem = (PBookmarksDao.BookmarkData)mList.getBuf().get(ind + ((isUp) ? -1 : 1));
        // The two stored times are exchanged; for example, rows holding 2 and 1 end up holding 1
        // and 2.
        PBookmarksDao.bookmarkUpdateLastAccess(mDb, thisItem.mId, tgtItem.mDate.getTime());
        PBookmarksDao.bookmarkUpdateLastAccess(mDb, tgtItem.mId, thisItem.mDate.getTime());
    }

    // 最終アクセス日時初期化
    private void initLastAccessTimes(Vector<PBookmarksDao.BookmarkData> datas) {
        int cnt = 0;
        // Walks from the last row to the first, so the last gets FTime(0) and the first gets the
        // highest count; with three rows the values are 2, 1, 0 from top to bottom.
        for (int i = datas.size() - 1; i >= 0; i--) {
            PBookmarksDao.BookmarkData data = datas.get(i);
            data.mDate = new FTime(cnt);
            // The new time is also kept on the row object, so a swap right after this reads the
            // same values the database holds.
            PBookmarksDao.bookmarkUpdateLastAccess(mDb, data.mId, data.mDate.getTime());
            cnt++;
        }
    }
}
