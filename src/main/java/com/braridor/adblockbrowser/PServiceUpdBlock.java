/*
 * Runs a background sync of block data with the app's server. init opens a database used only by
 * this service and starts one worker thread. That thread runs sync, closes the database and sends
 * an empty Bundle to the main side. sync works in stages, each only if the one before succeeded:
 * it downloads the defines file, then, while the main screen is not in the foreground and the
 * thread is not interrupted, it downloads the fomura block list and uploads a key and value list
 * of usage data. updateDefine and updateFomuraBlock are static and take their context and database
 * as arguments.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;
import java.util.Vector;

/**
 * ブロック記述更新サービス
 */
public class PServiceUpdBlock extends FService
/*------------------------------------------*/
{
	private Thread mThread = null;
	
	private PSQLite mDb;
	
	@Override
	protected void init(Bundle reqPrm)
	/*------------------------------*/
	{
		try
		{
			// When FPreference.init returns false, no database is opened and no thread starts, so
			// the service does no work.
			if(FPreference.init(this) == true)
			{
				mDb = new PSQLite(this);
				mDb.init(true);
				
				mThread = new Thread(new Runnable()
				/*---------------------------------*/
				{
					@Override
					public void run()
					/*-------------*/
					{
						sync();
						
						// The database is the sync's alone: closed when it ends, also after onDestroy.
						mDb.close();
						// Clearing the field after a normal finish lets onDestroy skip the
						// interrupt.
						mThread = null;
						
						sendToMain(PServiceUpdBlock.class,new Bundle());
					}
				});
				
				mThread.start();
			}
		}
		catch(Exception e)
		/*--------------*/
		{
			FLog.e(e);
		}
	}
	
	@Override
	public void onDestroy()
	/*-------------------*/
	{
		try
		{
			if(mThread != null)
			{
				// A download under way runs to its end; after defines.txt, an interrupted sync goes no further.
				mThread.interrupt();
				mThread = null;
			}
		}
		catch(Exception e)
		/*--------------*/
		{
			FLog.e(e);
		}
	}
	
	private void sync()
	/*---------------*/
	{
		try
		{
			if(updateDefine(this,mDb) == true)
			{
				// While the main screen is in the foreground, the defines values are still
				// applied, but the block list and the upload are skipped.
				if(isMainForeGround() == false && Thread.currentThread().isInterrupted() == false)
				{
					if(updateFomuraBlock(this,mDb) == true)
					{
						updateAdPrm(this);
						
						// Even entries are keys and odd entries are their values; FUtil.vecToStrs
						// turns the pairs into the array that FNet.post sends.
						Vector<String> uploadDatas = new Vector<String>();
						
						uploadDatas.add("uid");
						// The registration time from preferences is sent as the uid value.
						uploadDatas.add(
							FPreference.readLong(
								this,
								R.string.pref_rgst_time_l
							) +
							""
						);
						
						if(FPreference.readBoolean(
							this,
							R.string.pref_is_upd_local_block_b
						) == true)
						{
							// This is sent only while pref_is_upd_local_block_b is true, with a
							// first line that names the locale language.
							String localStr = PBlockListDao.getLocalBlockTxt(mDb);
							
							uploadDatas.add("lclBlkTxt");
							uploadDatas.add(
								"locale:" +
								Locale.getDefault().getLanguage() +
								"\n" +
								localStr
							);
						}
						
						//エラー情報ファイル
						Vector<String[]> errFileDatas = FUncaughtExceptionHandler.readFiles(this);
						
						// Each entry holds a path, a file name and a text. Two files give
						// errFileNum "2", followed by errFileName0, errFileTxt0, errFileName1 and
						// errFileTxt1.
						if(errFileDatas.size() != 0)
						{
							uploadDatas.add("errFileNum");
							uploadDatas.add(errFileDatas.size() + "");
							
							for(int i = 0;i < errFileDatas.size();i++)
							{
								uploadDatas.add("errFileName" + i);
								uploadDatas.add(errFileDatas.get(i)[1]); //txtFileName
								uploadDatas.add("errFileTxt" + i);
								uploadDatas.add(errFileDatas.get(i)[2]); //txt
							}
						}
						
						// devInfo[0] is sent twice: first as the first line of the settings text
						// and again as appVerCode.
						String[] devInfo = FUtil.getDeviceInfo(this,false);
						
						uploadDatas.add("settings");
						uploadDatas.add(
							getSettings(
								devInfo
							)
						);
						
						if(uploadDatas.size() != 2/*uid,rgstTimeLのみ*/)
						{
							uploadDatas.add("appVerCode");
							uploadDatas.add(devInfo[0]);
							
							String url = "https://app-server.example/bin/AdBlockBorwser" +
								"/cgi/1/upload.php"
							;
							
							// A failed post returns early, so the local-block flag stays set and
							// the error files stay on disk for the next sync.
							if(FNet.post(
								url,
								FUtil.vecToStrs(uploadDatas)
							) == false)
							{
								return;
							}
						}
						
						// This is reached only after a successful post, so the local block text is
						// not sent again until the flag is set once more.
						FPreference.writeBoolean(
							this,
							R.string.pref_is_upd_local_block_b,
							false
						);
						
						//今回アップロードしたファイルを削除
						for(String[]ss : errFileDatas)
						{
							try
							{
								// A file that fails to delete is logged, and the remaining files
								// are still deleted.
								FFile.delete(this,ss[0]); //path
							}
							catch(Exception e) { FLog.e(e); }
						}
					}
				}
			}
		}
		catch(Exception e)
		/*--------------*/
		{
			FLog.e(e);
		}
	}
	
	/**
	 * Writes one value per line, with booleans given as FUtil.bToI results. Each value's position
	 * is fixed by append order, so a new value belongs at the end.
	 */
	private String getSettings(String[] devInfo)
	/*----------------------------------------*/
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(devInfo[0] + "\n");
		buf.append(devInfo[1] + "\n");
		buf.append(devInfo[2] + "\n");
		buf.append(FPreference.readLong(this, R.string.pref_rgst_time_l) + "\n"); //uid
		buf.append(FPreference.readLong(this, R.string.pref_last_launch_time_l) + "\n"); //最終起動時間
		buf.append(FPreference.readInt(this, R.string.pref_launch_count_i) + "\n"); //起動回数
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_block_enable_b)) + "\n"); //広告ブロック有効
		buf.append(FPreference.readInt(this, R.string.pref_agent_type_i) + "\n"); //ユーザエージェント
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_fullscreen_b)) + "\n"); //フルスクリーン
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_slide_tab_b)) + "\n"); //タブスライド
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_use_cookie_b)) + "\n"); //クッキー使用
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_save_form_data_b)) + "\n"); //フォームデータ保存
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_use_gps_b)) + "\n"); //GPS位置情報使用
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_save_pass_b)) + "\n"); //パスワード保存
		buf.append(FPreference.readString(this, R.string.pref_min_text_size_s) + "\n"); //文字サイズ最小値
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_use_plugin_b)) + "\n"); //プラグイン使用
		buf.append(FPreference.readString(this, R.string.pref_default_zoom_s) + "\n"); //初期ズーム
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_overview_mode_b)) + "\n"); //概要表示モード
		buf.append(FPreference.readString(this, R.string.pref_default_encode_s) + "\n"); //既定エンコーディング
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_load_img_b)) + "\n"); //画像表示
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_wake_lock_b)) + "\n"); //スリープ禁止
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_tap_scroll_b)) + "\n");
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_use_tab_restore_b)) + "\n"); //タブ復元
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_use_tool_bar_b)) + "\n"); //ツールバー使用
		buf.append(FPreference.readInt(this, R.string.pref_tool_bar_item_id_0_i) + "\n"); //ツールバーアイテム0
		buf.append(FPreference.readInt(this, R.string.pref_tool_bar_item_id_1_i) + "\n"); //ツールバーアイテム1
		buf.append(FPreference.readInt(this, R.string.pref_tool_bar_item_id_2_i) + "\n"); //ツールバーアイテム2
		buf.append(FPreference.readInt(this, R.string.pref_tool_bar_item_id_3_i) + "\n"); //ツールバーアイテム3
		buf.append(FPreference.readInt(this, R.string.pref_tool_bar_item_id_4_i) + "\n"); //ツールバーアイテム4
		buf.append(FPreference.readInt(this, R.string.pref_tool_bar_item_id_5_i) + "\n"); //ツールバーアイテム5
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_tool_bar_is_release_b)) + "\n"); //ツールバー開放
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_private_mode_b)) + "\n"); //プライベートモード
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_volume_scroll_b)) + "\n"); //音量キースクロール
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_use_tab_b)) + "\n"); //タブ使用
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_use_extend_b)) + "\n");
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_show_ad_info_b)) + "\n"); //広告の説明を表示
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_use_speed_dial_b)) + "\n"); //スピードダイヤル使用
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_speed_dial_new_tab_b)) + "\n"); //スピードダイヤルを新規タブで開く
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_speed_dial_upd_tmn_b)) + "\n"); //キャプチャ自動更新
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_double_back_end_b)) + "\n"); //連続戻るで終了
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_block_remove_b)) + "\n");
		buf.append(FUtil.bToI(FPreference.readBoolean(this, R.string.pref_is_bookmark_auto_age_b)) + "\n");
		buf.append(FPreference.readString(this, R.string.pref_upgrade_key_s) + "\n");
		
		return(buf.toString());
	}
	
	/**
	 * Expected lines are: the version name, the ad delay, the no-ad hours, "1" to release the key
	 * app, the no-info hours, a comma list of id and URL pairs that may be empty, and the update
	 * URL. A pair list of "7,a,9,b" makes two notices, with ids 7 and 9.
	 */
	public static boolean updateDefine(Context cntxt,PSQLite db)
	/*--------------------------------------------------------*/
	{
		//defines.txt
		byte[] data = FNet.download("https://app-server.example/bin/AdBlockBorwser" + 
			"/file/defines.txt"
		);
		
		if(data != null)
		{
			String[]lines = FUtil.split(
				new String(data),
				"\n",
				false
			);
			
			Vector<PInfoDao.Info> infos = new Vector<PInfoDao.Info>();
			int ind = 0;
			String latestVerName;
			int adDelay;           //広告表示遅延
			int noAdHour;          //広告非表示時間（時）
			boolean isReleaseKeyApp;   //キーアプリを開放する
			int noInfoHour;        //お知らせ非表示時間（時）
			String updateUrl;
			
			// A missing line, a non-number or a pair list with an odd count throws here, and the
			// method returns false before any preference is written.
			try
			{
				latestVerName = lines[ind++];
				adDelay = Integer.parseInt(lines[ind++]);
				noAdHour = Integer.parseInt(lines[ind++]);
				isReleaseKeyApp = lines[ind++].equals("1");
				noInfoHour = Integer.parseInt(lines[ind++]);
				String infoTxt = lines[ind++];
				
				if(infoTxt.length() != 0)
				{
					String[] infoLines = FUtil.split(
						infoTxt,
						",",
						false
					);
					
					for(int i = 0;i < infoLines.length;i += 2/*id,url*/)
					{
						PInfoDao.Info info = new PInfoDao.Info();
						
						info.mId = Integer.parseInt(infoLines[i + 0]);
						info.mUrl = infoLines[i + 1];
						
						infos.add(info);
					}
				}
				
				updateUrl = lines[ind++];
			}
			catch(Exception e)
			{
				FLog.e(e);
				return(false);
			}
			
			if(latestVerName == null)return(false);
			
			// Preferences change only after the whole file has parsed, so a bad file leaves the
			// earlier values in place.
			FPreference.writeString(
				cntxt,
				R.string.pref_latest_ver_name_s,
				latestVerName
			);
			
			FPreference.writeInt(
				cntxt,
				R.string.pref_ad_delay_i,
				adDelay
			);
			
			FPreference.writeInt(
				cntxt,
				R.string.pref_no_ad_hour_i,
				noAdHour
			);
			FPreference.writeBoolean(
				cntxt,
				R.string.pref_is_release_key_app_b,
				isReleaseKeyApp
			);
			FPreference.writeInt(
				cntxt,
				R.string.pref_no_info_hour_i,
				noInfoHour
			);
			
			FPreference.writeString(
				cntxt,
				R.string.pref_update_url_s,
				updateUrl
			);
			
			// Registration stops at the first failed insert, but the method still returns true
			// because the preferences were already written.
			for(PInfoDao.Info info : infos)
			{
				if(PInfoDao.rgstIfNotExist(db,info) == false)
				{
					break;
				}
			}
			
			return(true);
		}
		
		// A null download returns false, which ends sync at its first stage.
		return(false);
	}
	
	public static boolean updateFomuraBlock(Context cntxt,PSQLite db)
	/*-------------------------------------------------------------*/
	{
		//block_fomura.txt
		byte[]fomuraData = FNet.download(
			"https://app-server.example/bin/AdBlockBorwser/data/block_fomura.txt"
		);
		
		if(fomuraData != null)
		{
			// The init flag is set only when the list was both downloaded and registered.
			if(PBlockListDao.rgstFomuraData(db,fomuraData) == true)
			{
				FPreference.writeBoolean(
					cntxt,
					R.string.pref_is_init_fomura_block_b,
					true
				);
				
				return(true);
			}
		}
		
		return(false);
	}
	
	public static boolean updateAdPrm(Context cntxt)
	/*--------------------------------------------*/
	{
		return(true);
	}
}
