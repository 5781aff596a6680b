/*
 * Screen for registering a new bookmark or editing an existing bookmark or folder, driven by the
 * ReqData passed in the intent. onCreate restores ReqData, opens the database and builds the
 * views. setTgtSpinner fills the destination spinner from the current parent folder. Choosing the
 * other-folder entry opens the folder picker, whose answer comes back through evtActivityResult
 * and rebuilds the spinner. onOk validates the fields and then either sends a home-screen shortcut
 * or writes through PBookmarksDao, while the delete row asks for confirmation and hands deletion
 * back to the caller with RES_CD_DEL.
 */
package com.braridor.adblockbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Vector;

public class PActBookmarkRgst extends FActivity {
    // ダイアログＩＤ定数定義
    public static final int DLG_ID_DEL_CNFM = 2;		// 削除時確認ＤＬＧＩＤ

    // 遷移先判断定数定義
    private static final int TGT_IND_BOOKMARK = 0;	// ブックマーク
    private static final int TGT_IND_OTHER = 1;		// その他のフォルダ
    /**
     * Index 2 is the previous or last-created folder only when one was found; otherwise, for
     * bookmarks, index 2 is the home entry, which onOk handles by checking the spinner count.
     */
    private static final int TGT_IND_EX_DIR = 2;	// 前回選択フォルダ
    private static final int TGT_IND_HOME = 3;		// ホーム

    // requestCode定数定義
    public static final int REQ_CD_BOOKMARK_DIR = 0;	// ブックマークディレクトリ

    // setResult定数定義
    public static final int RES_CD_EDIT = 0;		// 編集時
    public static final int RES_CD_DEL = 1;			// 削除時

    // ローカル変数
    private PSQLite mDb;								// ＤＢ
    /**
     * Id of the folder shown at TGT_IND_EX_DIR, set by setTgtSpinner; onOk uses it as the
     * destination when that entry is chosen.
     */
    private long mExDirId;								// 前回選択フォルダＩＤ
    private Bitmap mImgStar = null;						// ビットマップ
    private Bitmap mImgDel = null;						// ビットマップ
    /**
     * Working state of the screen: it is re-saved in onSaveInstanceState, and its mParentDirId is
     * overwritten when the folder picker returns.
     */
    private ReqData mReqData = null;					// 呼出パラメータ

    // 生成イベント
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期設定
        mImgStar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_white);
        mImgDel = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_delete);
        Intent intnt = init(true, false);

        // 変数復元
        if (savedInstanceState == null) {
            // On first creation the request comes from the caller's intent extra; after a
            // recreation it comes from the bundle that onSaveInstanceState wrote under this class
            // name.
            mReqData = (ReqData)intnt.getSerializableExtra("reqData");
        } else {
            Bundle b = savedInstanceState.getBundle(getClass().getName());
            mReqData = (ReqData)b.getSerializable("mReqData");
        }

        // ＤＢ生成
        mDb = new PSQLite(this);
        // The database must be ready before setViews, because setTgtSpinner queries folders.
        mDb.init(true);

        // 画面生成
        setContentView(R.layout.bookmark_rgst);
        // setViews reads mReqData, so it can only run after the restore above.
        setViews();
        ((Spinner)findViewById(R.id.bookmarkRgstSpinDir)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onTgtSpinnerSelect(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        ((Button)findViewById(R.id.bookmarkRgstBtnNo)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Cancel still reports RES_CD_EDIT, with an empty intent.
                mActMngr.end(PActBookmarkRgst.this, RES_CD_EDIT, new Intent());
            }
        });
        ((Button)findViewById(R.id.bookmarkRgstBtnYes)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onOk();
            }
        });
        ((LinearLayout)findViewById(R.id.bookmarkRgstLayoutDel)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onDel();
            }
        });
    }

    // 変数保存イベント
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 変数保存
        Bundle b = new Bundle();
        b.putSerializable("mReqData", mReqData);
        outState.putBundle(getClass().getName(), b);
    }

    // 削除イベント
    @Override public void onDestroy() {
        super.onDestroy();

        // ビットマップ削除
        mImgStar = FUtil.deleteBitmap(mImgStar);
        mImgDel = FUtil.deleteBitmap(mImgDel);
    }

    // アクティビティ復帰イベント
    @Override protected void evtActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_CD_BOOKMARK_DIR) {
            if (resultCode == PActBookmarkDir.RES_CD_CHG_DIR && intent != null) {
                // Only a RES_CD_CHG_DIR result with data changes the parent; any other return,
                // including a cancel, just rebuilds the spinner with a fresh initial selection.
                mReqData.mParentDirId = intent.getExtras().getLong("parentDirId");
            }
            setTgtSpinner();
        }
    }

    // 画面に値をセット
    private void setViews() {
        // タイトル設定
        ((ImageView)findViewById(R.id.bookmarkRgstImgTitle)).setImageBitmap(mImgStar);
        ((TextView)findViewById(R.id.bookmarkRgstLblTitle)).setText(getString((mReqData.mIsRgst) ? R.string.bookmark_rgst_rgst_title : R.string.bookmark_rgst_edit_title));

        // 削除ボタン設定
        ((ImageView)findViewById(R.id.bookmarkRgstImgDel)).setImageBitmap(mImgDel);
        // The delete row is shown only when editing; for a new registration its layout visibility
        // is left unchanged.
        if (!mReqData.mIsRgst) ((LinearLayout)findViewById(R.id.bookmarkRgstLayoutDel)).setVisibility(View.VISIBLE);

        // 見出し設定
        ((EditText)findViewById(R.id.bookmarkRgstEditLabel)).setText(mReqData.mTitle);

        // アドレスの設定
        if (mReqData.mIsDir) {
            ((LinearLayout)findViewById(R.id.bookmarkRgstLayoutAdrs)).setVisibility(View.GONE);
        } else {
            ((EditText)findViewById(R.id.bookmarkRgstEditAdrs)).setText(mReqData.mUrl);
        }

        // 遷移先設定
        setTgtSpinner();
    }

    // 遷移先スピナー設定
    private void setTgtSpinner() {
        // Entries are added in a fixed order: bookmark root, other folder, an optional previous
        // folder, then home for bookmarks only; the selection defaults to the root.
        int initSelInd = TGT_IND_BOOKMARK;

        // ベクター宣言
        Vector<String> dirTgts = new Vector<String>();

        // ブックマークを追加
        dirTgts.add(getString(R.string.bookmark_rgst_tgt_bookmark));

        // その他＆前回選択フォルダを追加
        dirTgts.add(getString(R.string.bookmark_rgst_tgt_other));
        // With a known parent, that folder becomes the third entry and is preselected; if the
        // lookup finds nothing, no third entry is added and the root stays selected.
        if (mReqData.mParentDirId != PBookmarksDao.DIR_ID_NON) {
            PBookmarksDao.DirData dir = PBookmarksDao.dirSelectWhereId(mDb, mReqData.mParentDirId);
            if (dir != null) {
                mExDirId = dir.mId;
                dirTgts.add(dir.mTitle);
                initSelInd = TGT_IND_EX_DIR;
            }
        } else {
            Long exclusionDirId = null;
            // When a folder is being edited, its own id is passed as the exclusion for the
            // last-created lookup.
            if (mReqData.mIsDir) exclusionDirId = mReqData.mEditId;
            // Without a parent, the most recently created folder is offered as the third entry but
            // is not preselected.
            PBookmarksDao.DirData dir = PBookmarksDao.dirSelectLastCreate(mDb, exclusionDirId);
            if (dir != null) {
                mExDirId = dir.mId;
                dirTgts.add(dir.mTitle);
            }
        }

        // ホームに追加（ブックマークからランチャーに登録）
        if (!mReqData.mIsDir) dirTgts.add(getString(R.string.bookmark_rgst_tgt_home));

        // スピナー制御
        Spinner spin = (Spinner)findViewById(R.id.bookmarkRgstSpinDir);
        // For a bookmark with no folder found the items are root, other, home, so home is at index
        // 2; with a folder found there are four items and home is at index 3.
        FUtil.setSpinnerTxts(this, spin, FUtil.vecToStrs(dirTgts), initSelInd);
    }

    // ダイアログきりかわりイベント
    @Override protected boolean onDialogEvent(int dlgId, ShowDialogPrm prm, boolean isYes) {
        // The base handler runs first, and a false from it ends handling here.
        if (!super.onDialogEvent(dlgId, prm, isYes)) return false;
        switch (dlgId) {
            // 削除確認ＤＬＧ
            case DLG_ID_DEL_CNFM:
                if (isYes) {
                    // 画面終了
                    Bundle bndl = new Bundle();
                    // The caller receives the kind, id and URL of the item to delete; this screen
                    // deletes nothing itself.
                    bndl.putBoolean("isDir", mReqData.mIsDir);
                    bndl.putLong("editId", mReqData.mEditId);
                    bndl.putString("url", mReqData.mUrl);
                    Intent intnt = new Intent();
                    intnt.putExtras(bndl);
                    mActMngr.end(this, RES_CD_DEL, intnt);
                }
                break;
        }
        return true;
    }

    // タッチ動作：遷移先スピナー選択時
    private void onTgtSpinnerSelect(int ind) {
        // Only the other-folder entry acts on selection; the root, previous-folder and home
        // entries are read later by onOk.
        switch (ind) {
            // その他のフォルダ
            case TGT_IND_OTHER:
                PActBookmarkDir.ReqData reqData = new PActBookmarkDir.ReqData();
                reqData.mParentDirId = mReqData.mParentDirId;
                reqData.mIsDir = mReqData.mIsDir;
                reqData.mEditId = mReqData.mEditId;
                // The picker opens in move-to mode with the current parent and edit target, and
                // its answer arrives in evtActivityResult under REQ_CD_BOOKMARK_DIR.
                reqData.mIsItemMoveTo = true;

                Intent intnt = new Intent();
                intnt.putExtra("reqData", reqData);
                mActMngr.move(this, PActivityManager.ACT_ID_BOOKMARK_DIR, REQ_CD_BOOKMARK_DIR, intnt);
                break;
        }
    }

    // タッチ動作：決定時
    private void onOk() {
        // バリデーション
        String title;
        title = ((EditText)findViewById(R.id.bookmarkRgstEditLabel)).getText().toString();
        // A title is required for bookmarks and folders alike; a URL is required only for
        // bookmarks, so url stays null for folders.
        if (title.length() == 0) {
            Toast.makeText(this, getString(R.string.bookmark_rgst_valid_title_empty), Toast.LENGTH_LONG).show();
            return;
        }
        String url = null;
        if (!mReqData.mIsDir) {
            url = ((EditText)findViewById(R.id.bookmarkRgstEditAdrs)).getText().toString();
            if (url.length() == 0) {
                Toast.makeText(this, getString(R.string.bookmark_rgst_valid_url_empty), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // 遷移先を取得
        long dirId;
        Spinner dirSpin = (Spinner)findViewById(R.id.bookmarkRgstSpinDir);
        int tgtInd = dirSpin.getSelectedItemPosition();
        // Home is at index 3 when a previous folder is listed and at index 2 otherwise; for
        // example, a three-item bookmark spinner with position 2 selected creates a shortcut.
        // Folders never have a home entry.
        if (!mReqData.mIsDir && (
                (dirSpin.getCount() == 4 && tgtInd == TGT_IND_HOME) ||
                (dirSpin.getCount() == 3 && tgtInd == TGT_IND_EX_DIR))) {
            // ランチャーに登録
            PActCreateShortcut.makeHomeShortCut(this, mDb, title, url);
            // A shortcut writes nothing to the database, and the screen closes.
            mActMngr.end(this, RES_CD_EDIT, new Intent());
        } else {
            // Position 1, the other-folder entry, falls to the final return and ends without
            // saving.
            if (tgtInd == TGT_IND_BOOKMARK) dirId = PBookmarksDao.DIR_ID_NON;
            else if (tgtInd == TGT_IND_EX_DIR) dirId = mExDirId;
            else return;

            // データベース登録
            if (mReqData.mIsDir) {
                // ディレクトリ編集
                if (PBookmarksDao.dirUpdate(mDb, mReqData.mEditId, title, dirId, -1)) {
                    // Reached only when the update reports success; a failure leaves the screen
                    // open with no message.
                    Toast.makeText(this, getString(R.string.bookmark_dir_update_ok), Toast.LENGTH_SHORT).show();
                    mActMngr.end(this, RES_CD_EDIT, new Intent());
                }
            } else {
                // ブックマーク新規登録／編集
                Bitmap favicon = null;
                // Stored favicon bytes are decoded here and used for both insert and update;
                // without them the DAO receives null.
                if (mReqData.mFaviconData != null) favicon = BitmapFactory.decodeByteArray(mReqData.mFaviconData, 0, mReqData.mFaviconData.length);
                // mIsRgst chooses between inserting and updating mEditId; in either case the
                // screen stays open if the DAO reports failure.
                if (mReqData.mIsRgst) {
                    if (PBookmarksDao.bookmarkRgst(mDb, title, url, favicon, dirId)) {
                        Toast.makeText(this, getString(R.string.bookmark_rgst_ok), Toast.LENGTH_SHORT).show();
                        mActMngr.end(this, RES_CD_EDIT, new Intent());
                    }
                } else {
                    if (PBookmarksDao.bookmarkUpdate(mDb, mReqData.mEditId, title, url, favicon, dirId)) {
                        Toast.makeText(this, getString(R.string.bookmark_update_ok), Toast.LENGTH_SHORT).show();
                        mActMngr.end(this, RES_CD_EDIT, new Intent());
                    }
                }
            }
        }
    }

    // タッチ動作：削除時
    private void onDel() {
        // The confirmation text inserts the title from ReqData, not the edited field; the answer
        // arrives in onDialogEvent as DLG_ID_DEL_CNFM.
        callShowDialog(new ShowDialogPrm(DLG_ID_DEL_CNFM, null, String.format(getString((mReqData.mIsDir) ? R.string.bookmark_dir_del_cnfm : R.string.bookmark_del_cnfm), mReqData.mTitle), null, null, true));
    }

    // 引数オブジェクトクラス
    public static class ReqData implements Serializable {
        // ＵＩＤ
        private static final long serialVersionUID = -6588757943158986681L;

        // 呼出値
        public boolean mIsRgst;					// 新規登録
        /**
         * Folder mode hides the address row and leaves out the home entry.
         */
        public boolean mIsDir;					// ディレクトリ
        /**
         * DIR_ID_NON means no parent; the folder picker result can overwrite this value.
         */
        public long mParentDirId;				// 親ディレクトリＩＤ
        /**
         * Id of the item being edited; it is also the exclusion for the last-created folder lookup
         * and is returned on delete.
         */
        public long mEditId;					// 編集パラメータ：ＩＤ
        public String mTitle;					// 編集パラメータ：タイトル
        public String mUrl;						// 編集パラメータ：ＵＲＬ
        public byte[] mFaviconData = null;		// 編集パラメータ：ファビコンイメージバイナリ
    }
}
