/*
 * Loads web pages while blocking ad hosts in two ways. First, shouldInterceptRequest answers
 * requests to hosts that the block list flags with an empty response. Second, after a load, a
 * script template from assets removes leftover tags that point at blocked hosts and reports the
 * hosts back through the "jsi" bridge or a tagged alert. init must run before any load; it wires
 * the clients, settings, bridge and scripts. Per-page state (block switch, host cache,
 * blocked-host list, script guard) is reset in onPageStarted and read by the intercept and script
 * paths, and every outward event goes to Listener.
 */
package com.braridor.adblockbrowser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives touch callbacks from its own FGesture through the FGesture.Listener methods below.
 */
public class PAdBlockWebView extends WebView implements FGesture.Listener {

	private FActivity mAct;
	private PSQLite mDb;
	private Chrome mChrome = null;
	/**
	 * Block decision per host for the current page, cleared in onPageStarted; a concurrent map
	 * because WebView calls shouldInterceptRequest off the UI thread.
	 */
	private ConcurrentHashMap<String, Boolean> mResBlockBuf;
	/**
	 * One shared empty text/html response returned for every blocked request.
	 */
	private WebResourceResponse mBlockRes;

	private Listener mListener;
	/**
	 * While true, every navigation and resource request is sent to the block-registration dialog
	 * instead of loading.
	 */
	private boolean mIsNextUrlClickBlock = false;
	
	/**
	 * True when blocking is off for this page because of a one-shot unblock or a null
	 * exception-host lookup.
	 */
	public boolean mIsMySite;
	public boolean mIsBlockEnable;
	private boolean mIsNextUrlUnLaunchApp = false;
	private boolean mIsNextUrlUnBlock = false;
	private String mShouldLoadUrl = null;
	/**
	 * Guard so the removal script is injected at most once per page; reset in onPageStarted.
	 */
	private boolean mIsJsBlockEnd;
	/**
	 * URL of the last finished page, used by getUrl when the WebView reports null.
	 */
	private String mLoadFinishUrl;
	
	private FGesture mGesture;
	/**
	 * Scroll position captured at touch down, so a downward fling can be judged as starting from
	 * the top.
	 */
	private int mDownWebScrollY;
	private FullScreenHolder mFullScreenHolder = null;
	/**
	 * Hosts blocked on the current page, filled both by intercepted requests and by the removal
	 * script's report; contains checks keep entries unique.
	 */
	public Vector<String> mPageBlockHosts;
	/**
	 * Host of the page being shown, computed lazily on the first intercepted request of a page and
	 * passed to getBlockInfo.
	 */
	private String mResBlockShowDomainBuf = null;

	/**
	 * Values of the agent-type preference; 0, 1 and 4 map to built-in setUserAgent modes and the
	 * rest to the fixed strings below.
	 */
	public static final int AGENT_TYPE_ANDROID = 0;
	public static final int AGENT_TYPE_PC_SAFARI = 1;
	public static final int AGENT_TYPE_PC_IE = 2;
	public static final int AGENT_TYPE_PC_FIREFOX = 3;
	public static final int AGENT_TYPE_IPHONE = 4;
	public static final int AGENT_TYPE_IPAD = 5;
	private static final String AGENT_STR_PC_IE = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0; MANM)";
	private static final String AGENT_STR_PC_FIREFOX = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:23.0) Gecko/20100101 Firefox/23.0";
	private static final String AGENT_STR_IPAD = "Mozilla/5.0 (iPad; CPU OS 5_0_1 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A405 Safari/7534.48.3";
	private String mBlockRemoveJs;
	private String mGetImgHrefJs;

	public PAdBlockWebView(Context cntxt) {
		super(cntxt);
	}

	public PAdBlockWebView(Context cntxt, AttributeSet attrs) {
		super(cntxt, attrs);
	}

	public PAdBlockWebView(Context cntxt, AttributeSet attrs, int definedStyle) {
		super(cntxt, attrs, definedStyle);
	}

	/**
	 * Must be called once after construction and before loading, because the clients and the
	 * bridge read the fields set here. If an asset fails to load, the error is logged and the
	 * script fields stay null.
	 */
	public void init(FActivity act, Listener listener, PSQLite db) {

		mPageBlockHosts = new Vector<String>();
		mResBlockBuf = new ConcurrentHashMap<String, Boolean>();

		mAct = act;
		mListener = listener;
		mDb = db;

		mGesture = new FGesture(act, this);

		// The empty stream gives every blocked request an empty body.
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream("".getBytes());
			mBlockRes = new WebResourceResponse("text/html", "UTF-8", is);
		} catch (Exception e) {
			FLog.e(e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
				}
		}

		setWebViewClient(new Client());
		mChrome = new Chrome();
		setWebChromeClient(mChrome);
		setSettings(act);
		setEvent();
		// Exposes JsInterface to page scripts as window.jsi; the injected scripts call back
		// through it.
		addJavascriptInterface(new JsInterface(), "jsi");

		// Both assets are String.format templates, filled in loadBlockTagRemoveJs and
		// evtWebViewLongClick.
		AssetManager as = getResources().getAssets();
		try {
			byte bs[] = FFile.readInputStream(as.open("blockRemove.js"));
			mBlockRemoveJs = new String(bs);
			bs = FFile.readInputStream(as.open("getImgHref.js"));
			mGetImgHrefJs = new String(bs);
		} catch (Exception e) {
			FLog.e(e);
		}
	}

	/**
	 * Applies user preferences. The text-size and zoom strings must equal enum constant names, or
	 * valueOf throws; the minimum size must parse as an int.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setSettings(Context cntxt) {
		WebSettings ws = getSettings();

		setVerticalScrollbarOverlay(true);

		ws.setJavaScriptEnabled(true);

		ws.setBuiltInZoomControls(true);
		ws.setDisplayZoomControls(false);

		ws.setDomStorageEnabled(true);

		ws.setGeolocationEnabled(FPreference.readBoolean(cntxt, R.string.pref_is_use_gps_b));

		ws.setSaveFormData(FPreference.readBoolean(cntxt, R.string.pref_is_save_form_data_b));

		ws.setSavePassword(FPreference.readBoolean(cntxt, R.string.pref_is_save_pass_b));

		ws.setUseWideViewPort(true);
		ws.setLoadWithOverviewMode(FPreference.readBoolean(cntxt, R.string.pref_is_overview_mode_b));

		setUserAgent(cntxt, ws);

		ws.setAllowFileAccess(true);

		// Needed so that target=_blank and script-opened windows reach Chrome.onCreateWindow;
		// setIsNextUrlClickBlock turns it off.
		ws.setSupportMultipleWindows(true);

		ws.setTextSize(WebSettings.TextSize.valueOf(FPreference.readString(cntxt, R.string.pref_text_size_s)));
		ws.setMinimumFontSize(Integer.parseInt(FPreference.readString(cntxt, R.string.pref_min_text_size_s)));
		ws.setPluginsEnabled(FPreference.readBoolean(cntxt, R.string.pref_is_use_plugin_b));
		ws.setDefaultZoom(WebSettings.ZoomDensity.valueOf(FPreference.readString(cntxt, R.string.pref_default_zoom_s)));
		ws.setDefaultTextEncodingName(FPreference.readString(cntxt, R.string.pref_default_encode_s));

		// Network images are blocked when the load-images preference is off.
		ws.setBlockNetworkImage(!FPreference.readBoolean(cntxt, R.string.pref_is_load_img_b));
		ws.setJavaScriptCanOpenWindowsAutomatically(true);

		// Cookie設定
		CookieManager.getInstance().setAcceptCookie(true);

		if (!FPreference.readBoolean(cntxt, R.string.pref_is_use_hardware_accelerated_b))
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}

	/**
	 * An unknown type matches no case and leaves the current agent unchanged.
	 */
	private void setUserAgent(Context cntxt, WebSettings ws) {
		int type = FPreference.readInt(cntxt, R.string.pref_agent_type_i);
		switch (type) {
		case AGENT_TYPE_ANDROID:
			ws.setUserAgent(0);
			break;
		case AGENT_TYPE_PC_SAFARI:
			ws.setUserAgent(1);
			break;
		case AGENT_TYPE_IPHONE:
			ws.setUserAgent(2);
			break;
		case AGENT_TYPE_PC_IE:
			ws.setUserAgentString(AGENT_STR_PC_IE);
			break;
		case AGENT_TYPE_PC_FIREFOX:
			ws.setUserAgentString(AGENT_STR_PC_FIREFOX);
			break;
		case AGENT_TYPE_IPAD:
			ws.setUserAgentString(AGENT_STR_IPAD);
			break;
		}
	}

	/**
	 * Returns false if any step throws. After success the view is destroyed and must not be used
	 * again.
	 */
	public boolean term() {
		boolean r = true;
		try {
			stopLoading();
			setWebChromeClient(null);
			mChrome = null;
			setWebViewClient(null);
			destroy();
		} catch (Exception e) {
			FLog.e(e);
			r = false;
		}
		return r;
	}

	private void setEvent() {
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return evtWebViewLongClick();
			}
		});
		setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Only the URL and MIME type reach the listener; the other download details are
				// dropped.
				mListener.onAdBlockWebViewDownload(PAdBlockWebView.this, url, mimetype);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private boolean evtWebViewLongClick() {
		HitTestResult hit = getHitTestResult();
		if (hit == null)
			return false;
		final int type = hit.getType();
		if (type == HitTestResult.IMAGE_TYPE) {
			mListener.onAdBlockWebViewTagLongClick(this, null, hit.getExtra(), type);
			return true;
		} else if (type == HitTestResult.SRC_ANCHOR_TYPE) {
			mListener.onAdBlockWebViewTagLongClick(this, hit.getExtra(), null, type);
			return true;
		} else if (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			final String imgUrl = hit.getExtra();
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					String linkUrl = msg.getData().getString("url");
					// When the reported href equals the image URL, the real parent link is looked
					// up in the page by running getImgHref.js with the image URL and file name.
					// Its answer returns through jsi.onGetImgHref or the alert path.
					if (linkUrl.equals(imgUrl)) {
						String imgFileName = null;
						try {
							URL u = new URL(imgUrl);
							String[] elms = u.getPath().split("/");
							imgFileName = elms[elms.length - 1];
						} catch (Exception e) {
							FLog.e(e);
						}

						if (imgFileName != null) {
							// Both values are escaped so they can sit inside JavaScript string
							// literals in the template.
							String script = String.format(mGetImgHrefJs, escapeJsString(imgUrl), escapeJsString(imgFileName));
							PAdBlockWebView.super.loadUrl("javascript:" + script);
						} else
							callOnAdBlockWebViewTagLongClickSrcImgAnchorType(imgUrl, "");
					} else
						callOnAdBlockWebViewTagLongClickSrcImgAnchorType(imgUrl, linkUrl);
				}
			};

			Message msg = handler.obtainMessage();
			// requestFocusNodeHref fills the message bundle's "url" entry and sends the message to
			// the handler above.
			requestFocusNodeHref(msg);
			return true;
		} else
			return false;
	}

	private static String escapeJsString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '/' || c == ':' || c == '.' || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	// ONPAGESTARTEDから次のONPAGESTARTEDやONPAGEFINISHEDの間にシュレッダー処理
	public boolean loadBlockTagRemoveJs() {
		// Returns true when there is nothing to do or the script was injected, and false only when
		// the block-host lookup returns null.
		if (!mIsBlockEnable)
			return true;
		if (mIsJsBlockEnd)
			return true;
		// Set before the work, so that a later call for the same page (onReceivedError, then
		// onPageFinished) never injects twice, even after a null lookup.
		mIsJsBlockEnd = true;

		String url = getUrl();

		Vector<String> blockHosts = PBlockListDao.selectHostWhereIsBlock(mDb, url);
		if (blockHosts == null)
			return false;
		if (blockHosts.size() == 0)
			return true;

		// For hosts ads.x and t.y, jsHosts becomes 'ads.x','t.y', and each selector entry matches
		// anchors, scripts, images and iframes whose href or src contains that host.
		StringBuffer jsHosts = new StringBuffer();
		StringBuffer jsHostSelectors = new StringBuffer();
		for (int i = 0; i < blockHosts.size(); i++) {
			String blockHost = blockHosts.elementAt(i);
			if (i != 0) {
				jsHosts.append(",");
				jsHostSelectors.append(",");
			}
			jsHosts.append("'" + blockHost + "'");
			jsHostSelectors.append("'a[href*=\"" + blockHost + "\"],script[src*=\"" + blockHost + "\"],img[src*=\"" + blockHost + "\"],iframe[src*=\"" + blockHost + "\"]'");
		}
		boolean isOtherLinkSuppress = FPreference.readBoolean(mAct, R.string.pref_is_other_link_suppress_b) && !PBlockListDao.isOtherLinkSuppressExpHost(mDb, url);
		// The template takes four %s values in order: the block-remove preference, the host list,
		// the selector list and the other-link-suppress flag.
		String script = String.format(mBlockRemoveJs, FPreference.readBoolean(mAct, R.string.pref_is_block_remove_b) ? "true" : "false", jsHosts.toString(), jsHostSelectors.toString(),
				isOtherLinkSuppress ? "true" : "false");
		super.loadUrl("javascript:" + script);
		return true;
	}

	public void loadGetHtmlJs(int mode) {
		// The page sends its whole HTML back through jsi.getHtml, with mode echoed so the listener
		// can tell requests apart.
		super.loadUrl("javascript:window.jsi.getHtml(" + mode + ", document.documentElement.outerHTML);");
	}

	/**
	 * With a fullscreen view shown, back only closes it. Otherwise back skips entries whose URL
	 * equals the current one: for history [A, B, B] at index 2, n=1 matches and n=0 differs, so
	 * goBackOrForward(-2). Returns false when no different entry exists or a null URL is met.
	 */
	public boolean goBackEx() {
		if (mFullScreenHolder != null)
			mChrome.onHideCustomView();
		else {
			WebBackForwardList l = copyBackForwardList();
			if (l.getCurrentItem() == null)
				return false;

			String thisUrl = l.getCurrentItem().getUrl();
			if (thisUrl == null)
				return false;

			int currInd = l.getCurrentIndex();
			int moveBackInd = currInd - 1;
			for (int n = moveBackInd; 0 <= n; n--) {
				String url = l.getItemAtIndex(n).getUrl();
				if (url == null)
					return false;
				if (url.compareTo(thisUrl) != 0) {
					goBackOrForward(-(currInd - n));
					return true;
				}
			}
			return false;
		}
		return true;

	}

	public void setIsNextUrlClickBlock(boolean isNextUrlClickBlock) {
		mIsNextUrlClickBlock = isNextUrlClickBlock;
		// With click-block on, scripts cannot open windows, so clicks go through
		// shouldOverrideUrlLoading into the registration dialog.
		getSettings().setJavaScriptCanOpenWindowsAutomatically(!mIsNextUrlClickBlock);
		getSettings().setSupportMultipleWindows(!mIsNextUrlClickBlock);
	}

	public void setNextUrlUnLaunchApp() {
		// One-shot flag, cleared in onPageFinished or on its first use in checkLaunchAppUrl.
		mIsNextUrlUnLaunchApp = true;
	}

	public void setNextUrlUnBlock() {
		// One-shot flag read in the next onPageStarted and cleared in onPageFinished or
		// onReceivedError.
		mIsNextUrlUnBlock = true;
	}

	@Override
	public String getUrl() {
		// WebView can report null between loads; the last finished URL is used instead.
		String url = super.getUrl();
		if (url == null)
			url = mLoadFinishUrl;
		return url;
	}

	public void searchOrLoadUrl(String wordOrUrl) {
		// Text that isUrl rejects is sent as a search query, encoded with Uri.encode.
		if (isUrl(wordOrUrl))
			loadUrl(wordOrUrl);
		else
			super.loadUrl("http://www.google.co.jp/search?q=" + Uri.encode(wordOrUrl));
	}

	public static boolean isUrl(String wordOrUrl) {
		return wordOrUrl.startsWith("http://") || wordOrUrl.startsWith("https://") || wordOrUrl.equals(PDef.URL_BLANK) || wordOrUrl.equals(PSpeedDial.SPEED_DIAL_PAGE_PATH);
	}

	/**
	 * Returns true when the URL was handed to the listener as an app launch, so the WebView must
	 * not load it. Ordinary web URLs launch only apps whose package is listed in
	 * PDef.LAUNCH_APP_PACKAGE; other schemes and listed file extensions launch any resolving
	 * activity.
	 */
	private boolean checkLaunchAppUrl(String url) {
		if (mIsNextUrlUnLaunchApp) {
			mIsNextUrlUnLaunchApp = false;
			return false;
		} else {
			if (url.startsWith("intent://maps.google.co.jp"))
				url = url.replaceFirst("intent", "http");
			Intent intnt = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (isUrl(url) && !isLaunchAppUrlExd(url)) {
				List<ResolveInfo> resolves = mAct.getPackageManager().queryIntentActivities(intnt, 0);
				for (ResolveInfo resolve : resolves)
					if (Arrays.asList(PDef.LAUNCH_APP_PACKAGE).contains(resolve.activityInfo.applicationInfo.packageName)) {
						mListener.onAdBlockWebViewLaunchApp(this, intnt);
						return true;
					}
				mIsNextUrlUnLaunchApp = false;
				return false;
			} else {
				if (!mAct.getPackageManager().queryIntentActivities(intnt, 0).isEmpty()) {
					mListener.onAdBlockWebViewLaunchApp(this, intnt);
					return true;
				} else {
					mIsNextUrlUnLaunchApp = false;
					return false;
				}
			}
		}
	}

	/**
	 * Takes the last path segment, the text after its first dot and the part before any query,
	 * lowercased. For example, "a.TAR.gz?x=1" gives "tar.gz". A segment with no dot, or ending in
	 * one, gives false.
	 */
	private boolean isLaunchAppUrlExd(String url) {
		String[] paths = FUtil.split(url, "/", false);
		String filePath = paths[paths.length - 1];
		int filePathLen = filePath.length();
		int extSt = filePath.indexOf(".");
		if (extSt == -1 || extSt == filePathLen - 1)
			return false;
		String ext = filePath.substring(extSt + 1, filePathLen);
		int getSt = ext.indexOf("?");
		if (getSt != -1)
			ext = ext.substring(0, getSt);
		ext = ext.toLowerCase();
		return Arrays.asList(PDef.LAUNCH_APP_EXT).contains(ext);

	}

	/**
	 * Merges the reported hosts, skipping empty strings, and tells the listener whether any host
	 * was blocked on this page, counting intercepted ones too.
	 */
	private void callOnAdBlockWebViewBlockScriptEnd(String[] hosts) {
		// 重複は除外
		if (hosts != null)
			for (String host : hosts) {
				if (host.length() == 0)
					continue;
				if (!mPageBlockHosts.contains(host))
					mPageBlockHosts.add(host);
			}
		mListener.onAdBlockWebViewBlockScriptEnd(this, mPageBlockHosts.size() != 0);
	}

	private void callOnAdBlockWebViewTagLongClickSrcImgAnchorType(String imgUrl, String parentHrefUrl) {
		// An empty parent href falls back to the image URL, so the listener always gets a link.
		final String postParentHrefUrl = parentHrefUrl.length() == 0 ? imgUrl : parentHrefUrl;
		final String postImgUrl = imgUrl;
		// Posted to the activity's handler because callers run on the JavaScript bridge thread or
		// in the alert callback.
		mAct.mHandler.post(new Runnable() {
			public void run() {
				mListener.onAdBlockWebViewTagLongClick(PAdBlockWebView.this, postParentHrefUrl, postImgUrl, HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The gesture detector sees each event first; events it consumes never reach the WebView.
		return mGesture.onTouchEvent(ev) ? true : super.onTouchEvent(ev);
	}

	public void onGestureDown(int y) {
		mDownWebScrollY = getScrollY();
		mListener.onAdBlockWebViewDown(this);
	}

	public boolean onGestureFlingDown() {
		// A downward fling is reported only when the page was already at the top at touch down.
		if (mDownWebScrollY == 0) {
			mListener.onAdBlockWebViewTopMoreScroll(this);
			return true;
		}
		return false;
	}

	@Override
	public void onGestureFlingHorizontalEdgeToEdge(boolean isToRight) {
		mListener.onAdBlockWebViewFlingHorizontalEdgeToEdge(this, isToRight);
	}


	/**
	 * Holds the fullscreen video view over the whole window. It swallows touches so views beneath
	 * stay inert, sets the fullscreen flag and forces landscape, and restores the saved
	 * orientation on hide.
	 */
	private class FullScreenHolder extends FrameLayout {

		private int mOldOrientation;
		private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

		public FullScreenHolder(Context cntxt) {
			super(cntxt);
			setBackgroundDrawable(mAct.getResources().getDrawable(R.drawable.gradient_black));
		}

		public boolean onTouchEvent(MotionEvent evt) {
			return true;
		}

		public void show(WebChromeClient.CustomViewCallback cb) {
			mOldOrientation = mAct.getRequestedOrientation();
			mCustomViewCallback = cb;
			setIsFullScreen(true);
			mAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		public void hide() {
			setIsFullScreen(false);
			try {
				// Callback errors are only logged, so that orientation is still restored.
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {
				FLog.e(e);
			}
			mCustomViewCallback = null;
			mAct.setRequestedOrientation(mOldOrientation);
		}

		private void setIsFullScreen(boolean isFullScreen) {
			WindowManager.LayoutParams winParams = mAct.getWindow().getAttributes();
			if (isFullScreen)
				winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			else
				winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mAct.getWindow().setAttributes(winParams);
		}

	}

	private class Client extends WebViewClient {

		/**
		 * Resets all per-page state first, then decides blocking. Blocking is on only when the
		 * preference is on and the page is not exempt; a one-shot unblock or a null exception
		 * lookup turns it off and marks the page as own site.
		 */
		public void onPageStarted(WebView v, String url, Bitmap favicon) {
			mLoadFinishUrl = null;

			mPageBlockHosts.clear();
			mIsBlockEnable = false;
			mIsMySite = false;
			mResBlockBuf.clear();
			mResBlockShowDomainBuf = null;
			mIsJsBlockEnd = false;

			if (FPreference.readBoolean(mAct, R.string.pref_is_block_enable_b)) {
				if (mIsNextUrlUnBlock) {
					mIsBlockEnable = false;
					mIsMySite = true;
				} else {
					Boolean isExceptionHost = PBlockListDao.isExceptionHost(mDb, url, !PCtrlAd.isNoAdTime(mAct));
					if (isExceptionHost == null) {
						mIsBlockEnable = false;
						mIsMySite = true;
					} else
						mIsBlockEnable = !isExceptionHost;
				}
			}
			mListener.onAdBlockWebViewPageStarted(PAdBlockWebView.this, url);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A failed load consumes the one-shot unblock.
			mIsNextUrlUnBlock = false;

			String url = getUrl();
			// Only errors for the main page are reported; the removal script is also run here, and
			// its guard stops onPageFinished from injecting again.
			if (url != null && url.equals(failingUrl)) {
				mListener.onAdBlockWebViewReceivedError(PAdBlockWebView.this);
				loadBlockTagRemoveJs();
			}
		}

		public void onPageFinished(WebView v, String url) {
			mShouldLoadUrl = null;
			mLoadFinishUrl = url;
			mIsNextUrlUnLaunchApp = false;
			mIsNextUrlUnBlock = false;
			mListener.onAdBlockWebViewPageFinished(PAdBlockWebView.this);

			// The speed-dial page gets its own script instead of block removal.
			if (url.equals(PSpeedDial.SPEED_DIAL_PAGE_PATH))
				v.loadUrl(PSpeedDial.getScript(mAct, mDb));
			else
				loadBlockTagRemoveJs();
		}

		/**
		 * Returning null lets WebView load the resource normally; returning mBlockRes replaces it
		 * with an empty page.
		 */
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse res = null;

			if (!mIsBlockEnable)
				return res;

			// 同スレッド上で先にPageStartedが呼ばれている場合は絶対null
			if (mResBlockShowDomainBuf == null) {
				String showURL = getUrl();
				if (showURL != null)
					mResBlockShowDomainBuf = PBlockListDao.urlToHost(showURL);
			}

			// In click-block mode, every resource request opens the dialog and is blocked.
			if (mIsNextUrlClickBlock) {
				mListener.onAdBlockWebViewOpenBlockRgstDlgFrmClickBlock(PAdBlockWebView.this, url);
				res = mBlockRes;
			} else {
				String host = PBlockListDao.urlToHost(url);
				// Requests with no host, and one fixed host, are never blocked.
				if (host == null || host.equals("rdsig.yahoo.co.jp"))
					return res;

				// ホストごとの判定結果をキャッシュ
				Boolean isBlock = mResBlockBuf.get(host);
				if (isBlock == null) {
					// Caching means the database is queried once per host per page instead of once
					// per request.
					isBlock = PBlockListDao.getBlockInfo(mDb, host, false, mResBlockShowDomainBuf) == PBlockListDao.GET_BLOCK_INFO_IS_BLOCK;
					mResBlockBuf.put(host, isBlock);
				}

				if (isBlock) {
					res = mBlockRes;
					if (!mPageBlockHosts.contains(host))
						mPageBlockHosts.add(host);
				}
			}
			return res;
		}

		public boolean shouldOverrideUrlLoading(WebView v, String url) {
			// Recorded for onCreateWindow, which needs the link target when the hit test reports
			// only an image URL.
			mShouldLoadUrl = url;
			// Returning true stops the WebView from loading the URL: tel and mailto become dial
			// and send intents, and click-block opens the dialog.
			if (url.startsWith("tel:"))
				mListener.onAdBlockWebViewLaunchApp(PAdBlockWebView.this, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			else if (url.startsWith("mailto:"))
				mListener.onAdBlockWebViewLaunchApp(PAdBlockWebView.this, new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			else if (mIsNextUrlClickBlock)
				mListener.onAdBlockWebViewOpenBlockRgstDlgFrmClickBlock(PAdBlockWebView.this, url);
			else
				return checkLaunchAppUrl(url);
			return true;
		}

	}

	private class Chrome extends WebChromeClient {

		public void onProgressChanged(WebView v, int newProgress) {
			// Progress below 100 counts as still loading.
			boolean isLoading = newProgress < 100;
			mListener.onAdBlockWebViewProgressChanged(PAdBlockWebView.this, isLoading, newProgress);
		}

		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Injected scripts report failures through alerts prefixed "ABBJsErr|". "000" reports
			// an empty host list so the listener still learns the block state, and "100|url"
			// reports the long click with only the image URL. These alerts are cancelled, so no
			// dialog appears.
			if (message.startsWith("ABBJsErr|")) {
				FLog.e(message);
				String[] elms = message.split("\\|");
				if (elms.length > 1 && elms[1].equals("000"))
					callOnAdBlockWebViewBlockScriptEnd(new String[] {});
				else if (elms.length > 2 && elms[1].equals("100"))
					callOnAdBlockWebViewTagLongClickSrcImgAnchorType(elms[2], "");
				result.cancel();
				return true;
			} else {
				FLog.d(message);
				return false;
			}
		}

		public void onReceivedIcon(WebView v, Bitmap icon) {
			mListener.onAdBlockWebViewLoadFavicon(PAdBlockWebView.this, icon);
		}

		public void onReceivedTitle(WebView v, String title) {
			mListener.onAdBlockWebViewLoadTitle(PAdBlockWebView.this, title);
		}

		/**
		 * Finds the link through the hit test. A javascript: link, or a hit with no URL, goes to
		 * the listener with resultMsg and returns true. Otherwise, unless an app was launched, the
		 * listener opens the URL itself and false is returned.
		 */
		public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			boolean b = false;
			HitTestResult hit = getHitTestResult();
			if (hit != null) {
				String url = hit.getExtra();
				if (url != null) {
					if (url.startsWith("javascript:")) {
						mListener.onAdBlockWebViewJsCreateNewWindow(PAdBlockWebView.this, resultMsg);
						b = true;
					} else {
						if (!checkLaunchAppUrl(url)) {
							// For an image inside a link, the hit gives the image URL, so the
							// navigation URL recorded earlier is used; if none is recorded, the
							// script path handles the window.
							if (hit.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
								if (mShouldLoadUrl == null) {
									mListener.onAdBlockWebViewJsCreateNewWindow(PAdBlockWebView.this, resultMsg);
									return true;
								}
								url = mShouldLoadUrl;
							}
							mListener.onAdBlockWebViewCreateNewWindow(PAdBlockWebView.this, url);
						}
					}

				} else {
					mListener.onAdBlockWebViewJsCreateNewWindow(PAdBlockWebView.this, resultMsg);
					b = true;
				}
			}
			return b;
		}

		public void onCloseWindow(WebView window) {
			mListener.onAdBlockWebViewJsCloseWindow(PAdBlockWebView.this);
		}

		// The user is asked for each origin; back refuses.
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback cb) {
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					// The last argument false means the answer is not kept, so the same origin is
					// asked again next time.
					cb.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
				}
			};
			new AlertDialog.Builder(mAct).setMessage(mAct.getString(R.string.geolocation_cnfm, origin))
					.setPositiveButton(R.string.yes, answer).setNegativeButton(R.string.no, answer)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							cb.invoke(origin, false, false);
						}
					}).show();
		}

		/**
		 * Only on ICE_CREAM_SANDWICH and later. A second request while a view is shown is refused
		 * at once. Otherwise the view is added over the whole decor view and the holder goes
		 * fullscreen.
		 */
		public void onShowCustomView(View view, CustomViewCallback callback) {
			if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
				if (mFullScreenHolder != null) {
					callback.onCustomViewHidden();
					return;
				}

				FrameLayout decor = (FrameLayout) mAct.getWindow().getDecorView();
				FrameLayout.LayoutParams layoutPrms = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				mFullScreenHolder = new FullScreenHolder(mAct);
				mFullScreenHolder.addView(view, layoutPrms);
				decor.addView(mFullScreenHolder, layoutPrms);

				mFullScreenHolder.show(callback);
			}
			super.onShowCustomView(view, callback);
		}

		/**
		 * Removes the holder, then hide restores the window flags and orientation and notifies the
		 * callback; goBackEx also calls this.
		 */
		public void onHideCustomView() {
			if (mFullScreenHolder != null) {
				FrameLayout decor = (FrameLayout) mAct.getWindow().getDecorView();
				try {
					decor.removeView(mFullScreenHolder);
				} catch (Exception e) {
					FLog.e(e);
				}
				mFullScreenHolder.hide();
				mFullScreenHolder = null;
			}
		}

	}

	/**
	 * Methods here run on the WebView bridge thread, not the UI thread; only the image-href path
	 * is posted to the activity handler.
	 */
	private class JsInterface {

		@JavascriptInterface
		public void getHtml(int mode, String html) {
			mListener.onAdBlockWebViewGetHtml(PAdBlockWebView.this, mode, html);
		}

		@JavascriptInterface
		public void getRemoveHosts(String[] hosts) {
			callOnAdBlockWebViewBlockScriptEnd(hosts);
		}

		@JavascriptInterface
		public void onSpeedDial(int type) {
			mListener.onAdBlockWebViewSpeedDialCmd(PAdBlockWebView.this, type);
		}

		@JavascriptInterface
		public void onGetImgHref(String imgUrl, String parentHrefUrl) {
			callOnAdBlockWebViewTagLongClickSrcImgAnchorType(imgUrl, parentHrefUrl);
		}

	}

	// イベント
	interface Listener {
		void onAdBlockWebViewPageStarted(PAdBlockWebView v, String url);

		void onAdBlockWebViewProgressChanged(PAdBlockWebView v, boolean isLoading, int progress);

		void onAdBlockWebViewLoadFavicon(PAdBlockWebView v, Bitmap icon);

		void onAdBlockWebViewLoadTitle(PAdBlockWebView v, String title);

		void onAdBlockWebViewPageFinished(PAdBlockWebView v);

		void onAdBlockWebViewTopMoreScroll(PAdBlockWebView v);

		void onAdBlockWebViewTagLongClick(PAdBlockWebView v, String parentHrefUrl, String imgUrl, int typ);

		void onAdBlockWebViewJsCreateNewWindow(PAdBlockWebView v, Message resultMsg);

		void onAdBlockWebViewCreateNewWindow(PAdBlockWebView v, String url);

		void onAdBlockWebViewJsCloseWindow(PAdBlockWebView v);

		void onAdBlockWebViewLaunchApp(PAdBlockWebView v, Intent intnt);

		void onAdBlockWebViewOpenBlockRgstDlgFrmClickBlock(PAdBlockWebView v, String url);

		void onAdBlockWebViewDownload(PAdBlockWebView v, String url, String contentType);

		void onAdBlockWebViewDown(PAdBlockWebView v);

		void onAdBlockWebViewReceivedError(PAdBlockWebView v);

		void onAdBlockWebViewGetHtml(PAdBlockWebView v, int mode, String html);

		void onAdBlockWebViewBlockScriptEnd(PAdBlockWebView v, boolean isBlock);

		void onAdBlockWebViewFlingHorizontalEdgeToEdge(PAdBlockWebView v, boolean isToRight);

		void onAdBlockWebViewSpeedDialCmd(PAdBlockWebView v, int typ);
	}
}
