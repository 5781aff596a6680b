/*
 * Parses a Netscape-format bookmark HTML file into a tree of Data nodes, letting a hidden
 * WebView's DOM do the parsing. init builds the WebView and registers JsInterface as jsi. start
 * reads and patches the file, resets the tree and loads it with JavaScript off. When the page
 * finishes, Client injects the readNetscapeBookmark.js asset, which walks the page and calls back
 * into jsi. mParentStak holds the list that new nodes go into, so folder start and end calls have
 * to come in matched pairs. Progress, completion and failure go to the Listener, and term releases
 * the WebView.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Vector;

/**************************************************************************************************
 * 概要
 *		Netscape Bookmark ( ファイル ) を読み込んで、解析します。
 * 機能
 *		・Bookmark を開始します。
 *		・読み込みは非同期であり、EVENT を通じてデータを受け取ります。
 *		・終了後の解析データは FReadNetscapeBookmark.Data として、
 *		　公開フィールド mDatas に配置されています。
 *		・解析エラー時には、EVENT(Err) が通知されます。
 **************************************************************************************************/
public class FReadNetscapeBookmark {

	//==========================================================================================
	// 変数
	//==========================================================================================
	public Vector<Data> mDatas = new Vector<Data>();

	private Listener mListener;
	private Context mCntxt;
	private WebView mWeb;

	/**
	 * Stack of child lists: the bottom entry is mDatas and the top is the folder being filled, so
	 * onBookmark and onFolderStart always add to the innermost open folder.
	 */
	private Vector< Vector<Data> > mParentStak = new Vector< Vector<Data> >();

	//==========================================================================================
	// 内要クラス
	//==========================================================================================
	/********************************************************************************//**
	 * WebView Client
	 ***********************************************************************************/
	private class Client extends WebViewClient {

		/********************************************************************************//**
		 * 読み込み失敗
		 ***********************************************************************************/
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Any load error is reported to the listener as a failure of the whole read.
			mListener.onReadNetscapeBookmarkErr();
		}

		/********************************************************************************//**
		 * HTMLの読み込み終了
		 ***********************************************************************************/
		@Override
		public void onPageFinished(WebView v, String url) {

			// Asset から JavaScript を読み込み
			String script;
			// The parsing script comes from the app's assets, not from the loaded file; if it
			// cannot be read, the listener gets an error and nothing runs.
			AssetManager assets = mCntxt.getResources().getAssets();
			try {
				byte[] data = FFile.readInputStream(assets.open("readNetscapeBookmark.js"));
				script = new String(data);
			}
 			catch (Exception e) {
				FLog.e(e);
				mListener.onReadNetscapeBookmarkErr();
				return;
			}

			// JavaScript 実行
			mWeb.getSettings().setJavaScriptEnabled(true);
			// JavaScript is switched on only now, after the bookmark markup has loaded with it
			// off, and the asset runs against that page through a javascript: URL.
			mWeb.loadUrl("javascript:" + script);
		}
	}

	/********************************************************************************//**
	 * WebView Chrome
	 ***********************************************************************************/
	private class Chrome extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Script alerts are logged as errors; returning false leaves the alert itself to the
			// WebView's default handling.
			FLog.e(message);
			return false;
		}
	}

	/********************************************************************************//**
	 * JavaScript I/F
	 ***********************************************************************************/
	private class JsInterface {

		/**
		 * Called by the script through the jsi name; methods of a JavaScript interface run on a
		 * WebView background thread, not the UI thread.
		 */
		@JavascriptInterface
		public void onFolderStart(
			String addDate,		// "1325075219"	※基本データは sec 変換前
			String title
			){
			if (title == null)
				title = "";

			Data folder = new Data();
			folder.mIsFolder = true;
			folder.mTitle = title;
			folder.mDate = timeStrToFTime(addDate);
			folder.mChilds = new Vector<Data>();

			// The folder is added to the current parent, then its own child list is pushed, so
			// everything up to the matching onFolderEnd lands inside it. Example: folder A holding
			// link x gives mDatas = [A] and A.mChilds = [x].
			mParentStak.lastElement().add(folder);
			mParentStak.add(folder.mChilds);

			mListener.onReadNetscapeBookmarkRead(true, title);
		}

		@JavascriptInterface
		public void onFolderEnd(){
			// Pops the innermost folder, so the nodes that follow go back into its parent.
			mParentStak.remove(mParentStak.size() - 1);
		}

		@JavascriptInterface
		public void onBookmark(
			String url,
			String lastVisit,	// "1329134389"	※基本データは sec 変換前
			String title
			){
			if (title == null)
				title = "";
			Data bookmark = new Data();
			bookmark.mIsFolder = false;
			bookmark.mTitle = title;
			bookmark.mUrl = url;
			bookmark.mDate = timeStrToFTime(lastVisit);

			// Bookmarks are leaves: no child list is pushed, and mChilds stays null.
			mParentStak.lastElement().add(bookmark);

			mListener.onReadNetscapeBookmarkRead(false, title);
		}

		@JavascriptInterface
		public void onErr(String msg){
			// Errors raised by the script are logged with their message and reported like load
			// failures.
			FLog.e(msg);
			mListener.onReadNetscapeBookmarkErr();
		}

		@JavascriptInterface
		public void onEnd(){
			mListener.onReadNetscapeBookmarkEnd();
		}

		/********************************************************************************//**
		 * 時間文字列を FTime に変換
		 ***********************************************************************************/
		private FTime timeStrToFTime(String timeStr) {
			FTime time;
			try {
				// The string holds seconds, and multiplying by 1000 gives the value passed to
				// FTime, e.g. "1329134389" becomes 1329134389000. A null, empty or non-numeric
				// string gives FTime(0) instead.
				time = new FTime(Long.parseLong(timeStr) * 1000);
			}
			catch(Exception e) {
				time = new FTime(0);
			}
			return time;
		}
	}

	/********************************************************************************//**
	 * Bookmark の各データ構造
	 ***********************************************************************************/
	static public class Data {
		public boolean mIsFolder;
		public String mTitle;
		public FTime mDate;
		public String mUrl;						// mIsFolder == true なら null
		public Vector<Data> mChilds;			// mIsFolder == false なら null
	}

	/********************************************************************************//**
	 * 外部へのイベント
	 ***********************************************************************************/
	interface Listener {

		/********************************************************************************//**
		 * フォルダまたはリンク一つの読み込み結果
		 ***********************************************************************************/
		public void onReadNetscapeBookmarkRead(boolean isFolder, String title);

		/********************************************************************************//**
		 * 読み込み完了
		 ***********************************************************************************/
		public void onReadNetscapeBookmarkEnd();

		/********************************************************************************//**
		 * 読み込み失敗
		 ***********************************************************************************/
		public void onReadNetscapeBookmarkErr();
	}

	//==========================================================================================
	// メソッド群
	//==========================================================================================
	/********************************************************************************//**
	 * 初期化
	 * @param cntxt コンテキスト
	 * @param listener イベント
	 ***********************************************************************************/
	public void init(Context cntxt, Listener listener) {

		// Must run before start, which uses mCntxt, mWeb and mListener.
		mCntxt = cntxt;
		mListener = listener;

		// WebView の初期化
		mWeb = new WebView(cntxt);

		WebSettings ws = mWeb.getSettings();
		// The file's own markup reaches no plug-in and no local file; the text is handed in by start().
		ws.setJavaScriptEnabled(false);
		ws.setPluginsEnabled(false);
		ws.setAllowFileAccess(false);

		// 各設定
		mWeb.setWebViewClient(new Client());
		mWeb.setWebChromeClient(new Chrome());
		// Exposes JsInterface to page scripts as window.jsi; the injected asset calls its methods
		// by that name.
		mWeb.addJavascriptInterface(new JsInterface(), "jsi");
	}

	/********************************************************************************//**
	 * 終了処理
	 ***********************************************************************************/
	public void term() {

		// Stops loading and detaches both clients before destroy, so no further page events reach
		// the listener; any failure is only logged.
		try {
			mWeb.stopLoading();
			mWeb.setWebChromeClient(null);
			mWeb.setWebViewClient(null);
			mWeb.destroy();
		}
		catch(Exception e) {
			FLog.e(e);
		}
	}

	/********************************************************************************//**
	 * 解析開始
	 * @param path ファイルパス
	 ***********************************************************************************/
	public void start(String path) {

		// Drops the previous result and seeds the stack with mDatas, so this run's top-level nodes
		// land in the public list.
		mDatas.clear();
		mParentStak.clear();
		mParentStak.add(mDatas);

		// HTML の読み込み
		String html;
		try {
			// A read failure is reported through the listener and nothing is loaded.
			byte[] data = FFile.read(mCntxt, path);
			html = new String(data);
		}
		catch(Exception e) {
			FLog.e(e);
			mListener.onReadNetscapeBookmarkErr();
			return;
		}

		// 修正して読み込み
		html = html.replaceAll("<p>", "").replaceAll("</H3>", "</H3></DT>").replaceAll("</A>", "</A></DT>");
		mWeb.getSettings().setJavaScriptEnabled(false);
		// Loaded as UTF-8 with no base URL; onPageFinished continues from here.
		mWeb.loadDataWithBaseURL(null, html, null, "UTF-8", null);
	}
}
