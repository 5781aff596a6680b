/*
 * Drives the browser's top bars: an action row that shows the favicon, the URL label and buttons;
 * a search row that moves between HIDE, VIEW and EDIT states; and a separate click-block bar. init
 * must run after the activity's layout exists, because it decodes the icon bitmaps, looks up the
 * views by id and attaches the handlers; term releases the icons again. User taps either change
 * the bar's own state, such as the search row's icons, text and keyboard, or are passed to the
 * Listener. A manual flag set by taps, together with the option-menu flag, decides whether
 * hideIfPassive may hide the bars.
 */
package com.braridor.adblockbrowser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

//表示：
//ActionBar は SearchBar の表示状態に引きずられ、SearchBar が表示なら ActionBar も表示 ★★★
public class PWebActionBarManager {
	/**
	 * The favicon button shows one of these; DEFAULT_IF_NOT_FAVICON resets to the default icon
	 * unless a page favicon is already shown.
	 */
	public enum SetIconType {
		DEFAULT, STOP_LOAD, FAVICON, DEFAULT_IF_NOT_FAVICON
	}
	public enum SetBlockIconType {
		STOP, NORMAL, CHECK
	}
	/**
	 * VIEW shows reload, microphone and copy buttons with the full URL; EDIT swaps in search and
	 * clear buttons and hides copy.
	 */
	public enum SearchBarState {
		HIDE, VIEW, EDIT
	}
	/**
	 * Callbacks to the owner; onWebActionBarLoadUrl receives null when the search row's reload
	 * button is pressed.
	 */
	interface Listener {
		void onWebActionBarPageInfo();
		void onWebActionBarStopLoad();
		void onWebActionBarBlockClick();
		void onWebActionBarTabListClick();
		void onWebActionBarMenuClick();
		void onWebActionBarEndClickBlock();
		void onWebActionBarLoadUrl(String url);
		void onWebActionBarReqVoiceInput();
	}
	private FActivity mAct;
	private Listener mListener;
	private Bitmap mImgIconDef = null;
	private Bitmap mImgIconBatsu = null;
	private Bitmap mImgIconReload = null;
	private Bitmap mImgIconSrch = null;
	private Bitmap mImgIconMike = null;
	private Bitmap mImgIconMenuOpen = null;
	private Bitmap mImgIconBlockStop = null;
	private Bitmap mImgIconBlockNormal = null;
	private Bitmap mImgIconBlockCheck = null;
	private Bitmap mImgIconTabList = null;
	private Bitmap mImgIconCopy = null;
	private Bitmap mImgIconClose = null;
	/**
	 * Stays null until the first setFavicon; onActFaviconClick treats null like any non-STOP_LOAD
	 * type and asks for page info.
	 */
	private SetIconType mSetIconType = null;
	private LinearLayout mLayoutAction; // Search OFF でも常に表示のレイアウト
	private LinearLayout mLayoutSearch; // Search が ON の時表示するレイアウト
	public SearchBarState mSrchBarState = SearchBarState.HIDE;
	/**
	 * Full URL including its scheme, which the search row shows; the action-row label gets the
	 * scheme-stripped form.
	 */
	private String mLoadUrl = null;
	public Bitmap mFavicon = null;
	/**
	 * Set by taps on action-row controls, cleared by show and hide; while true, hideIfPassive
	 * leaves the bars visible.
	 */
	private boolean mIsManualActive = false;
	public boolean mIsNowClickBlock = false;
	/**
	 * Kept by the owner through setIsOpenOptionMenu so an open option menu also blocks passive
	 * hiding.
	 */
	private boolean mIsOpenOptionMenu = false;

	public PWebActionBarManager(FActivity act, Listener listener) {
		mAct = act;
		mListener = listener;
	}

	public void init() {
		mImgIconDef = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.favicon_default);
		mImgIconBatsu = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_menu_close_clear_cancel);
		mImgIconReload = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_menu_refresh_bitmap);
		mImgIconSrch = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_menu_search);
		mImgIconMike = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_voice_search);
		mImgIconMenuOpen = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_menu_open);
		mImgIconBlockStop = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_block_disable);
		mImgIconBlockNormal = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_block_enable);
		mImgIconBlockCheck = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_block_block);
		mImgIconTabList = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_tab);
		mImgIconCopy = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_menu_copy_dark);
		mImgIconClose = BitmapFactory.decodeResource(mAct.getResources(), R.drawable.ic_notification_clear_all);
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnMenu)).setImageBitmap(mImgIconMenuOpen);
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnTabList)).setImageBitmap(mImgIconTabList);
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnClose)).setImageBitmap(mImgIconClose);
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconCopy)).setImageBitmap(mImgIconCopy);
		((ImageButton)mAct.findViewById(R.id.webClickBlockBarImgBtnEnd)).setImageBitmap(mImgIconBatsu);
		mLayoutAction = (LinearLayout)mAct.findViewById(R.id.mainActionBar);
		mLayoutSearch = (LinearLayout)mAct.findViewById(R.id.mainSearchBar);
		// On tablets the menu button is hidden, but its click handler is still attached below.
		if(FActivity.isTablet(mAct)) {
			((ImageButton)mAct.findViewById(R.id.webActBarImgBtnMenu)).setVisibility(View.GONE); // Tablet の場合、メニューボタンを非表示とする
		}
		setEvent();
	}
	/**
	 * Each field takes the value FUtil.deleteBitmap returns; init must run again before the icon
	 * setters are used after this.
	 */
	public void term() {
		mImgIconDef = FUtil.deleteBitmap(mImgIconDef);
		mImgIconBatsu = FUtil.deleteBitmap(mImgIconBatsu);
		mImgIconReload = FUtil.deleteBitmap(mImgIconReload);
		mImgIconSrch = FUtil.deleteBitmap(mImgIconSrch);
		mImgIconMike = FUtil.deleteBitmap(mImgIconMike);
		mImgIconMenuOpen = FUtil.deleteBitmap(mImgIconMenuOpen);
		mImgIconBlockStop = FUtil.deleteBitmap(mImgIconBlockStop);
		mImgIconBlockNormal = FUtil.deleteBitmap(mImgIconBlockNormal);
		mImgIconBlockCheck = FUtil.deleteBitmap(mImgIconBlockCheck);
		mImgIconTabList = FUtil.deleteBitmap(mImgIconTabList);
		mImgIconCopy = FUtil.deleteBitmap(mImgIconCopy);
		mImgIconClose = FUtil.deleteBitmap(mImgIconClose);
	}
	private void setEvent() {
		// Favicon クリック
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnFavicon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsManualActive = true;
				onActFaviconClick();
			}
		});
		// UrlTxt をユーザがアクションした時 は アクションバー(URL)は表示中なので、SearchBar を表示する
		((TextView)mAct.findViewById(R.id.webActBarLblUrl)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsManualActive = true;
				onActUrlClick();
			}
		});
		// アクションバーのボタン
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnBlock)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsManualActive = true;
				mListener.onWebActionBarBlockClick();
			}
		});
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnTabList)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsManualActive = true;
				mListener.onWebActionBarTabListClick();
			}
		});
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnMenu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsManualActive = true;
				mListener.onWebActionBarMenuClick();
			}
		});
		((ImageButton)mAct.findViewById(R.id.webActBarImgBtnClose)).setOnClickListener(new View.OnClickListener() {
			// The close button does not set the manual flag, since hide clears it anyway.
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		// 検索バー
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconLeft)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSrchBarClickLeft();
			}
		});
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconRight)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSrchBarClickRight();
			}
		});
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconCopy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSrchBarClickCopy();
			}
		});
		((EditText)mAct.findViewById(R.id.webSrchBarEditUrl)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean isFocusOn) {
				// Only gaining focus switches to EDIT; losing focus leaves the state unchanged.
				if(isFocusOn) {
					onSrchBarEditFocusIn();
				}
			}
		});
		((EditText)mAct.findViewById(R.id.webSrchBarEditUrl)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false marks the action as not consumed, so the system's default editor
				// handling still runs after the search starts.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					onSrchBarEditCommit();
				}
				return(false);
			}
		});
		((ImageButton)mAct.findViewById(R.id.webClickBlockBarImgBtnEnd)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bar is closed before the listener is told, so the listener already sees
				// mIsNowClickBlock as false.
				endClickBlock();
				mListener.onWebActionBarEndClickBlock();
			}
		});
	}
	/**
	 * Only the action row is shown, and the display counts as passive, so a later hideIfPassive
	 * may hide it again.
	 */
	public void show() {
		mLayoutAction.setVisibility(View.VISIBLE);
		mIsManualActive = false; // ★★★ パッシブ
	}
	/**
	 * Hides both rows and clears the manual flag; hideSrchBar also closes the keyboard when the
	 * row was being edited.
	 */
	public void hide() {
		if(mLayoutAction.getVisibility() == View.VISIBLE) {
			mLayoutAction.setVisibility(View.GONE);
		}
		hideSrchBar();
		mIsManualActive = false;
	}
	/**
	 * For example, show followed by hideIfPassive hides the bars, but show, a tap on the tab-list
	 * button, then hideIfPassive keeps them.
	 */
	public void hideIfPassive() {
		if(!mIsManualActive && !mIsOpenOptionMenu) {
			hide();
		}
	}
	public void setUrl(String url) {
		if(url != null) {
			mLoadUrl = url;
			if(url.startsWith("http://") == true) {
				url = url.substring("http://".length(), url.length());
			}
			else if(url.startsWith("https://") == true) {
				url = url.substring("https://".length(), url.length());
			}
			((TextView)mAct.findViewById(R.id.webActBarLblUrl)).setText(url);
		}
	}
	public void setIsOpenOptionMenu(boolean isOpen) {
		mIsOpenOptionMenu = isOpen;
	}
	/**
	 * mSetIconType remembers what the button shows, so a later favicon tap can tell a stop-load
	 * icon from the others.
	 */
	public void setFavicon(SetIconType type, Bitmap favicon) { // favicon は type == FAVICON 時有効
		ImageView iv = (ImageView)mAct.findViewById(R.id.webActBarImgBtnFavicon);
		switch(type) {
		case DEFAULT:
			mSetIconType = SetIconType.DEFAULT;
			iv.setImageBitmap(mImgIconDef);
			mFavicon = null;
			break;
		case STOP_LOAD:
			mSetIconType = SetIconType.STOP_LOAD;
			iv.setImageBitmap(mImgIconBatsu);
			mFavicon = null;
			break;
		case FAVICON:
			mSetIconType = SetIconType.FAVICON;
			iv.setImageBitmap(favicon);
			mFavicon = favicon;
			break;
		// After FAVICON, this case does nothing; after STOP_LOAD or DEFAULT, it puts the default
		// icon back and clears mFavicon.
		case DEFAULT_IF_NOT_FAVICON:
			if(mSetIconType != SetIconType.FAVICON) {
				mSetIconType = SetIconType.DEFAULT;
				iv.setImageBitmap(mImgIconDef);
				mFavicon = null;
			}
			break;
		}
	}
	private void onActFaviconClick() {
		// While the stop icon is shown, the favicon button stops loading instead of opening page
		// info.
		if(mSetIconType == SetIconType.STOP_LOAD) {
			mListener.onWebActionBarStopLoad();
		}
		else {
			mListener.onWebActionBarPageInfo();
		}
	}
	/**
	 * Shows both rows and puts the search row in VIEW, which replaces its text with the current
	 * URL.
	 */
	private void onActUrlClick() {
		mLayoutAction.setVisibility(View.VISIBLE);
		mLayoutSearch.setVisibility(View.VISIBLE);
		setSrchBarView();
	}
	public void setBlockIcon(SetBlockIconType type) {
		ImageButton btn = (ImageButton)mAct.findViewById(R.id.webActBarImgBtnBlock);
		switch(type) {
		case STOP:
			btn.setImageBitmap(mImgIconBlockStop);
			break;
		case NORMAL:
			btn.setImageBitmap(mImgIconBlockNormal);
			break;
		case CHECK:
			btn.setImageBitmap(mImgIconBlockCheck);
			break;
		}
	}
	/**
	 * This overwrites any text typed earlier with mLoadUrl.
	 */
	private void setSrchBarView() {
		mSrchBarState = SearchBarState.VIEW;
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconLeft)).setImageBitmap(mImgIconReload);
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconRight)).setImageBitmap(mImgIconMike);
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconCopy)).setVisibility(View.VISIBLE);
		((EditText)mAct.findViewById(R.id.webSrchBarEditUrl)).setText(mLoadUrl);
	}
	/**
	 * The edit text is left as it is; only the icons change and the copy button is removed.
	 */
	private void setSrchBarEdit() {
		mSrchBarState = SearchBarState.EDIT;
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconLeft)).setImageBitmap(mImgIconSrch);
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconRight)).setImageBitmap(mImgIconBatsu);
		((ImageButton)mAct.findViewById(R.id.webSrchBarImgBtnIconCopy)).setVisibility(View.GONE);
	}
	private void hideSrchBar() {
		// The keyboard is hidden only when leaving EDIT, the only state in which it was opened
		// through editing.
		if(mSrchBarState == SearchBarState.EDIT) {
			mAct.hideSoftKeyboard();
		}
		mSrchBarState = SearchBarState.HIDE;
		if(mLayoutSearch.getVisibility() == View.VISIBLE) {
			mLayoutSearch.setVisibility(View.GONE);
		}
	}
	/**
	 * Sets the text and switches to EDIT without making the search row visible or moving focus to
	 * it.
	 */
	public void setSrchBarEditTxt(String txt) {
		((EditText)mAct.findViewById(R.id.webSrchBarEditUrl)).setText(txt);
		setSrchBarEdit();
	}
	/**
	 * In VIEW the left button reloads through a null URL; in EDIT it starts the search, and in
	 * HIDE it does nothing.
	 */
	private void onSrchBarClickLeft() {
		if(mSrchBarState == SearchBarState.VIEW) {
			// reload
			mListener.onWebActionBarLoadUrl(null);
		}
		else if(mSrchBarState == SearchBarState.EDIT) {
			// commit
			goSearch();
		}
	}
	/**
	 * Clearing in EDIT keeps the EDIT state, so the user can type again at once.
	 */
	private void onSrchBarClickRight() {
		if(mSrchBarState == SearchBarState.VIEW) {
			// voice input
			mListener.onWebActionBarReqVoiceInput();
		}
		else if(mSrchBarState == SearchBarState.EDIT) {
			// clear
			((EditText)mAct.findViewById(R.id.webSrchBarEditUrl)).setText("");
		}
	}
	private void onSrchBarClickCopy() {
		// Copies whatever the edit field holds, which in VIEW is the full URL with its scheme.
		String url = ((EditText)mAct.findViewById(R.id.webSrchBarEditUrl)).getText().toString();
		FUtil.copyToClipBoard(mAct, url);
		Toast.makeText(mAct, mAct.getString(R.string.main_tag_menu_cpy_url_ok), Toast.LENGTH_SHORT).show();
	}
	private void onSrchBarEditFocusIn() {//srchbar change to Edit state
		setSrchBarEdit();
	}
	private void onSrchBarEditCommit() {
		goSearch();
	}
	private void goSearch() {
		String urlOrWord = ((EditText)mAct.findViewById(R.id.webSrchBarEditUrl)).getText().toString();
		// Empty input does nothing, and the search row stays open in its current state.
		if(1 <= urlOrWord.length()) {
			// The row is hidden before loading starts, which also closes the keyboard while
			// leaving EDIT.
			hideSrchBar();
			if(PAdBlockWebView.isUrl(urlOrWord) == true) {
				mListener.onWebActionBarLoadUrl(urlOrWord);
			}
			else {
				// Text that isn't a URL is URL-encoded and put into the search format; "cats and
				// dogs" becomes "cats+and+dogs".
				String url = String.format(PDef.GOOGLE_SEARCH_URL_FMT, URLEncoder.encode(urlOrWord));
				mListener.onWebActionBarLoadUrl(url);
			}
		}
	}
	/**
	 * Shows both the click-block bar and a second layout, and sets the public flag the owner
	 * reads.
	 */
	public void startClickBlock() {
		mIsNowClickBlock = true;
		mAct.findViewById(R.id.mainClickBlockBar).setVisibility(View.VISIBLE);
		mAct.findViewById(R.id.mainLayoutClickBlockDis).setVisibility(View.VISIBLE);
	}
	/**
	 * Undoes startClickBlock; it is also called from the bar's end button before the listener is
	 * told.
	 */
	public void endClickBlock() {
		mIsNowClickBlock = false;
		mAct.findViewById(R.id.mainClickBlockBar).setVisibility(View.GONE);
		mAct.findViewById(R.id.mainLayoutClickBlockDis).setVisibility(View.GONE);
	}
}
