/*
 * Hosts one browser tab as a fragment that wraps a PAdBlockWebView. The owner picks a starting
 * source with one of the setInitPrm overloads before the view is created. onCreateView then builds
 * the web view, restores a saved bundle and applies any pending next-URL flags. onStart runs only
 * while the view has no URL, and either loads a URL or search word, binds a new-window message, or
 * opens a saved archive from the screen_shot table. Lifecycle calls are forwarded to the web view,
 * and setWebTmnData keeps a JPEG thumbnail for the tab list, using a white placeholder until a
 * real capture succeeds.
 */
package com.braridor.adblockbrowser;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import org.apache.http.util.EncodingUtils;

/**
 * ウェブフラグメント
 */
public class PFrgMainWeb extends Fragment
/*---------------------------------------*/
{
	/**
	 * Called from onCreateView after a saved bundle is restored, with the restored title, but only
	 * while the tab preference is on.
	 */
	public static interface Listener
	/*-----------------------------*/
	{
		public void onFrgMainWebRestoreBundle(
			PFrgMainWeb frgMainWeb,
			String titleStr
		);
	}
	
	private static final int TAB_LIST_TMN_W = 480;
	/**
	 * Height over width of the tab thumbnail: with the 480 width the height is (int)(480 * 9 / 15)
	 * = 288.
	 */
	private static final float TAB_LIST_TMN_ASPECT = (float)9 / 15;
	
	public PAdBlockWebView mWeb;
	public int mProgress;
	public String mInitLoadUrlOrWord = null;
	private Message mInitJsResultMsg = null;
	private Bundle mInitBundle = null;
	private Listener mBundleRestoreListener = null;
	private PSQLite mDb = null;
	public Long mArchiveSSId = null;
	public boolean mIsNextUrlUnLaunchApp = false;
	public boolean mIsNextUrlUnBlock = false;
	public Bitmap mFavicon = null;
	public byte[]mWebTmnData = null;
	/**
	 * True while mWebTmnData holds the white placeholder rather than a real capture, so the next
	 * setWebTmnData call tries again.
	 */
	private boolean mIsWebTmnDumy = false;
	
	@Override
	public void onCreate(Bundle sstBundle)
	/*----------------------------------*/
	{
		super.onCreate(sstBundle);
	}
	
	@Override
	public View onCreateView(
		LayoutInflater lytInflater,
		ViewGroup vgRoot,
		Bundle sstBundle
	)
	/*-----------------------------------------------------*/
	{
		mWeb = new PAdBlockWebView(getActivity());
		
		// The bundle and its listener come from setInitPrm(Bundle, Listener), which must run
		// before the view is created; the listener is called without a null check when the tab
		// preference is on.
		if(mInitBundle != null)
		{
			mWeb.restoreState(mInitBundle);
			
			if(FPreference.readBoolean(
				getActivity(),
				R.string.pref_is_use_tab_b
			))
			{
				mBundleRestoreListener.onFrgMainWebRestoreBundle(
					this,
					mWeb.getTitle()
				);
			}
		}
		
		// The flags may be set before the view exists, so they are stored and handed on once mWeb
		// is built.
		if(mIsNextUrlUnLaunchApp == true)
		{
			mWeb.setNextUrlUnLaunchApp();
		}
		
		if(mIsNextUrlUnBlock == true)
		{
			mWeb.setNextUrlUnBlock();
		}
		
		((PActMain)getActivity()).onFrgMainWebInitWebView(mWeb);
		
		mWeb.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));
		
		return(mWeb);
	}
	
	@Override
	public void onStart()
	/*------------------*/
	{
		super.onStart();
		
		// Only a view with no URL gets an initial page, so a later onStart does not reload it. If
		// several sources were set, the URL or word wins, then the message, then the archive.
		if(mWeb.getUrl() == null)
		{
			if(mInitLoadUrlOrWord != null)
			{
				mWeb.searchOrLoadUrl(mInitLoadUrlOrWord);
			}
			else if(mInitJsResultMsg != null)
			{
				if(mInitJsResultMsg.obj != null)
				{
					try
					{
						((WebView.WebViewTransport)(mInitJsResultMsg.obj)).setWebView(
							mWeb
						);
					}
					catch(ClassCastException e)
					{
						FLog.e(e);
						
						// A message object of any other type leaves a blank page, and the message
						// is never sent.
						mWeb.searchOrLoadUrl(PDef.URL_BLANK);
						
						return;
					}
					
					mInitJsResultMsg.sendToTarget();
				}
			}
			else if(mArchiveSSId != null)
			{
				Cursor cur = mDb.read(
					"select url,create_time from screen_shot where id=" +
					mArchiveSSId +
					" limit 1"
				);
				
				cur.moveToFirst();
				
				String url = cur.getString(0);
				FTime time = new FTime(cur.getLong(1));
				
				cur.close();
				
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					byte[]bs;
					
					try
					{
						String path = FFile.getDataFilesPath(getActivity()) +
							"/" +
							String.format(PBookmarksDao.SS_ARCV_FILE_FMT_18,mArchiveSSId)
						;
						
						bs = FFile.read(getActivity(),path);
					}
					catch(Exception e)
					{
						FLog.e(e);
						
						mWeb.searchOrLoadUrl(PDef.URL_BLANK);
						
						return;
					}
					
					String dataStr = EncodingUtils.getString(bs,"UTF-8");
					
					mWeb.loadDataWithBaseURL(
						PDef.URL_BLANK,
						dataStr,
						"application/x-webarchive-xml",
						"utf-8",
						url
					);
				}
				else
				{
					String path = "file://" +
						FFile.getDataFilesPath(getActivity()) +
						"/" +
						String.format(PBookmarksDao.SS_ARCV_FILE_FMT_19,mArchiveSSId)
					;
					
					mWeb.loadUrl(path);
				}
				
				// The first three entries of getTimeAry, built from the row's create_time, fill
				// the three placeholders of archive_load_msg.
				int[]times = time.getTimeAry();
				
				Toast.makeText(
					getActivity(),
					String.format(
						getActivity().getString(R.string.archive_load_msg),
						times[0],
						times[1],
						times[2]
					),
					Toast.LENGTH_SHORT
				).show();
			}
		}
	}
	
	@Override
	public void onResume()
	/*-------------------*/
	{
		super.onResume();
		
		mWeb.onResume();
	}
	
	@Override
	public void onPause()
	/*------------------*/
	{
		super.onPause();
		
		mWeb.onPause();
	}
	
	@Override
	public void onDestroy()
	/*--------------------*/
	{
		super.onDestroy();
		
		mWeb.term();
		
		mFavicon = FUtil.deleteBitmap(mFavicon);
	}
	
	public void setInitPrm(String initLoadUrlOrWord)
	/*--------------------------------------------*/
	{
		mInitLoadUrlOrWord = initLoadUrlOrWord;
	}
	
	public void setInitPrm(Message msg)
	/*-------------------------------*/
	{
		mInitJsResultMsg = msg;
	}
	
	public void setInitPrm(
		Bundle bundle,
		Listener bundleRestoreListener
	)
	/*----------------------------------*/
	{
		mInitBundle = bundle;
		mBundleRestoreListener = bundleRestoreListener;
	}
	
	/**
	 * Boxing ssId into mArchiveSSId makes it non-null, which is what onStart tests to choose the
	 * archive path.
	 */
	public void setInitPrm(PSQLite db,long ssId)
	/*----------------------------------------*/
	{
		mDb = db;
		mArchiveSSId = ssId;
	}
	
	public void setInitNextUrlUnLaunchApp()
	/*-----------------------------------*/
	{
		mIsNextUrlUnLaunchApp = true;
	}
	
	public void setInitNextUrlUnBlock()
	/*-------------------------------*/
	{
		mIsNextUrlUnBlock = true;
	}
	
	public void setFavicon(Bitmap favicon)
	/*----------------------------------*/
	{
		mFavicon = favicon;
	}
	
	public void setProgress(int progress)
	/*---------------------------------*/
	{
		mProgress = progress;
	}
	
	public void setWebTmnData()
	/*-----------------------*/
	{
		// A real capture is kept once made; only a missing thumbnail or the placeholder is
		// captured again.
		if(mWebTmnData == null || mIsWebTmnDumy == true)
		{
			// Switching the drawing cache off and on drops the old cache, so getDrawingCache
			// renders the view afresh.
			mWeb.setDrawingCacheEnabled(false);
			mWeb.setDrawingCacheEnabled(true);
			
			Bitmap capture = mWeb.getDrawingCache();
			Bitmap tmn;
			
			if(capture == null)
			{
				// With no capture, an existing placeholder is kept rather than rebuilt.
				if(mWebTmnData != null)
				{
					return;
				}
				
				mIsWebTmnDumy = true;
				
				int w = TAB_LIST_TMN_W;
				int h = (int)(w * TAB_LIST_TMN_ASPECT);
				int[]col = new int[w * h];
				
				for(int i = 0;i < col.length;i++)
				{
					col[i] = Color.WHITE;
				}
				
				tmn = Bitmap.createBitmap(col,w,h,Bitmap.Config.RGB_565);
			}
			else
			{
				mIsWebTmnDumy = false;
				
				tmn = PBookmarksDao.bmpScaleAndTrim(
					capture,
					TAB_LIST_TMN_W,
					TAB_LIST_TMN_ASPECT
				);
				
				// A null result is treated as out of memory: a toast is shown and the earlier
				// thumbnail bytes stay in place.
				if(tmn == null)
				{
					Toast.makeText(
						getActivity(),
						getString(R.string.out_of_memory_err),
						Toast.LENGTH_SHORT
					).show();
					
					return;
				}
			}
			
			// Only the JPEG bytes are kept; the bitmap is released right after encoding.
			mWebTmnData = PBookmarksDao.bmpToJpgBytes(tmn);
			
			FUtil.deleteBitmap(tmn);
		}
	}
}
