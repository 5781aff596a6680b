/*
 * Shows the introduction dialog, which hands the user a key built from the stored registration
 * time followed by the app's intro address. The copy button puts the user's text plus that key on
 * the clipboard. The check button tells the listener, and the listener is expected to pass fetched
 * page HTML to isIntroWrite. isIntroWrite closes the dialog only when the key appears in that
 * HTML.
 */
package com.braridor.adblockbrowser;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PCtrlIntroDlg {

	interface Listener {
		public void onIntroDlgCheck();
	}

	private PActMain mAct;
	private Listener mListener;

	public PCtrlIntroDlg(PActMain act, Listener listener) {
		mAct = act;
		mListener = listener;
	}

	public void show(int dlgId) {
		mAct.callShowDialog(mAct.new ShowDialogPrm(dlgId, null, R.layout.intro_dlg, true));
	}

	public void onDialogSetView(Dialog dlg) {
		setViews(dlg);
		setEvent(dlg);
	}

	private void setViews(final Dialog dlg) {
		// キー部分
		String keyWord = String.format(mAct.getString(R.string.intro_word_key_info_fmt),
				String.format(PDef.INTRO_WORD_KEY_ID_FMT, FPreference.readLong(mAct, R.string.pref_rgst_time_l)
		));
		// Because the key and the address share one text field, the copy button copies both
		// together.
		keyWord += "\n" + PDef.APP_INTRO_URL;
		(((EditText) dlg.findViewById(R.id.introDlgEditKey))).setText(keyWord);

	}

	private void setEvent(final Dialog dlg) {
		// コピーボタン
		((Button) dlg.findViewById(R.id.introDlgBtnCopy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String word = ((EditText) dlg.findViewById(R.id.introDlgEditWord)).getText().toString();
				String key = ((EditText) dlg.findViewById(R.id.introDlgEditKey)).getText().toString();
				// With empty user text only the key is copied; otherwise a newline separates the
				// text from the key.
				word += (0 != (word.length()) ? ("\n" + key) : key);
				FUtil.copyToClipBoard(mAct, word);
				Toast.makeText(mAct, mAct.getString(R.string.intro_word_copy_ok), Toast.LENGTH_SHORT).show();
			}
		});
		// 確認ボタン
		((Button) dlg.findViewById(R.id.introDlgBtnCheck)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onIntroDlgCheck();
			}
		});

	}

	public boolean isIntroWrite(int dlgId, String html) {
		boolean result = false;

		// With the "%s" format a registration time of 1000 gives "1000", so any page containing
		// that digit run as a substring counts as written.
		String keyId = String.format(PDef.INTRO_WORD_KEY_ID_FMT, FPreference.readLong(mAct, R.string.pref_rgst_time_l));

		// idが含まれているかを見て、含まれていなければ、まだ書き込まれていないと判断する
		if (html.indexOf(keyId) == -1) {
			Toast.makeText(mAct, mAct.getString(R.string.intro_check_ng), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mAct, mAct.getString(R.string.intro_check_ok), Toast.LENGTH_SHORT).show();
			mAct.dismissDialog(dlgId);
			result = true;
		}
		return result;
	}
}
