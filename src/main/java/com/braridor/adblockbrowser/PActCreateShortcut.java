/*
 * Activity that lists bookmarks in a fragment and, when a URL row is tapped, asks the launcher for
 * a home-screen shortcut to that page, then closes. makeHomeShortCut is static so the bookmark
 * editor can create shortcuts too. The back key goes to the fragment first, which may step back
 * within its own list.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

public class PActCreateShortcut extends FActivity {
    // ローカル変数
    private PSQLite mDb;

    // フラグメント
    private FrgBookmarkList mFrgBookmark;			// フラグメント：ブックマークリスト

    // 生成イベント
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期設定
        init(false, false);
        getActionBar().setTitle(R.string.create_shortcut_title);

        // ＤＢ生成
        mDb = new PSQLite(this);
        mDb.init(false);

        // 画面生成
        setContentView(R.layout.create_shortcut);
        mFrgBookmark = new FrgBookmarkList();
        mFrgBookmark.init(mDb);
        FFragmentManager frgMngr = new FFragmentManager(this, null, R.id.createShortcutLayout);
        frgMngr.add(mFrgBookmark);
    }

    // 変数保存イベント
    @Override protected void onSaveInstanceState(Bundle outState) {
        // ※スーパークラスメソッドを呼ばない
    }

    // 変数復帰イベント
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // ※スーパークラスメソッドを呼ばない
    }

    // キーを放したときの処理
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 「前」遷移処理
                if (mFrgBookmark.goBack()) return true;
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /*********************************/
    /** 自分メソッド                **/
    /*********************************/
    // ホーム画面にショートカット登録
    public static void makeHomeShortCut(Context cntxt, PSQLite db, String title, String url) {
        // ブラウザ起動Intent生成
        Intent tgtIntnt = new Intent();
        tgtIntnt.setAction(Intent.ACTION_VIEW);
        // The shortcut opens the browser's main activity with ACTION_VIEW and the page URL as
        // data.
        tgtIntnt.setClassName("com.braridor.adblockbrowser", "com.braridor.adblockbrowser.PActMain");
        tgtIntnt.setData(Uri.parse(url));

        // ホーム登録Intent生成
        Intent intnt = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // The launcher broadcast carries the target intent, an icon resource from this package and
        // the title as shortcut name; whether a shortcut appears is up to the receiving launcher.
        intnt.putExtra(Intent.EXTRA_SHORTCUT_INTENT, tgtIntnt);
        Parcelable icon = Intent.ShortcutIconResource.fromContext(cntxt, R.drawable.shortcut_launchar);
        intnt.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        intnt.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        // 送信
        cntxt.sendBroadcast(intnt);
    }

    /*********************************/
    /** ブックマーク／履歴画面ＦＲＧ**/
    /*********************************/
    public static class FrgBookmarkList extends PFrgBookmarkList {
        // テーブルビューのURLデータクリックイベント
        @Override protected void onUrlRowClick(BookmarkRowData data) {
            // ランチャーに登録
            makeHomeShortCut(getActivity(), mDb, data.mTitle, data.mUrl);
            ((PActCreateShortcut)getActivity()).mActMngr.end(getActivity(), 0, new Intent());
        }

        // テーブルビューのURLデータロングクリックイベント
        @Override protected void onUrlRowLongClick(BookmarkRowData data, int ind) {
            // なにもしない
        }
    }
}
