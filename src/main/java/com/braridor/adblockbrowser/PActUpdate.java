/*
 * Screen offering an automatic or a manual update. The automatic button starts background process
 * 0, which downloads the file at the URL stored in preferences, writes it under the SD path and
 * reports failures through mThdSpt.setErr. threadPrcReturn then hands that file to the system
 * package installer. The manual button only shows a dialog with instructions.
 */
package com.braridor.adblockbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;

public class PActUpdate extends FActivity {
    // 生成イベント
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期設定
        init(false, false);

        // 画面生成
        setContentView(R.layout.update);
        findViewById(R.id.updateBtmUpdAuto).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Process id 0 is the only one used; threadPrcMain and threadPrcReturn do not
                // check the id.
                threadPrcStart(0, "最新版ダウンロード中");
            }
        });
        findViewById(R.id.updateBtmUpdManual).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                callShowDialog(new ShowDialogPrm(0, "手動アップデート方法", "アドブロックブラウザ設定 -> ヘルプ -> アプリ説明書・アップデート変更点 -> アプリアップデート説明書 の手順を読んでアップデートして下さい。", getString(R.string.yes), true));
            }
        });
    }

    // 変数保存イベント
    @Override protected void onSaveInstanceState(Bundle outState) {
        // ※スーパークラスメソッドを呼ばない
    }

    // 変数復帰イベント
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // ※スーパークラスメソッドを呼ばない
    }

    // スレッド処理イベント
    @Override protected void threadPrcMain(int prcId) {
        // アップデートＵＲＬ取得
        String url = FPreference.readString(this, R.string.pref_update_url_s);

        // 通信
        byte[] data = FNet.download(url);
        // A null download counts as failure, and nothing is written.
        if (data == null) {
            // 失敗時処理
            mThdSpt.setErr("自動アップデート失敗。\n手動アップデートをタップして下さい。");
        } else {
            // 保存
            try {
                String path = FFile.getSdPath(this) + "/AdBlockBrowser.apk";
                try {
                    // The old file is removed in its own try, so a failed delete is only logged
                    // and the write is still attempted.
                    if (FFile.isExist(this, path)) FFile.delete(this, path);
                } catch (Exception e) { FLog.e(e); }
                FFile.write(this, path, data);
            } catch (Exception e) {
                FLog.e(e);

                // 失敗時処理
                mThdSpt.setErr("自動アップデート失敗。\n手動アップデートをタップして下さい。");
            }
        }
    }

    // スレッド処理（終了時イベント）
    @Override protected void threadPrcReturn(int prcId) throws Exception {
        // インストーラにインストールを依頼
        String path = FFile.getSdPath(this) + "/AdBlockBrowser.apk";
        // The path is built the same way as in threadPrcMain, so the two must stay in step.
        Uri apkUri = Uri.fromFile(new File(path));
        Intent intnt = new Intent(Intent.ACTION_VIEW);
        intnt.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task.
        intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intnt);
    }
}
