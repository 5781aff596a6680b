package com.braridor.adblockbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Static wrapper over one SharedPreferences file with a cache keyed by string resource id. All
 * state is process-wide, so an init call switches the file for every caller.
 */
@SuppressLint("UseSparseArrays")
public class FPreference 
{
	//SharedPreferenceの変数
	private static SharedPreferences sPreference = null;	//取得時にキャッシュするんで、static変数
	//Preferenceのバッファ
	private static HashMap<Integer, Object> sBuf = new HashMap<Integer, Object>();
	/**
	 * When true, every read goes to the file and refreshes the cache; writes update the cache
	 * either way.
	 */
	private static boolean sIsNoBuf = false;
	// 他アプリのPreferenceを参照する場合
	private static int sOpenMode = Context.MODE_PRIVATE;
	/**
	 * null selects this app's own "<package>_preferences" file.
	 */
	private static String sOpenPackageName = null;
	
	/**
	 * このクラスを使用前に呼び出す
	 * 自パッケージのPreferenceを初期化 
	 * @param cntxt[寄](I) Context
	 * @return true=成功 false=失敗
	 */
	public static boolean init(Context cntxt)
	{
		// バッファ消去
		sBuf = new HashMap<Integer, Object>();
		sIsNoBuf = false;
		sOpenMode = Context.MODE_PRIVATE;
		sOpenPackageName = null;
		
		// Forces a reopen so a changed mode or package takes effect; the cache is emptied first so
		// values from the previous file are never served.
		return getPreference(cntxt, true);
	}
	
	/**
	 * このクラスを使用前に呼び出す
	 * パッケージ指定のPreferenceを初期化
	 * @param cntxt            [寄](I) Context
	 * @param openMode         [--](I) open時のモード
	 * @param otherPackageName [--](I) 他アプリのPreferenceを扱う場合はこっちで指定する
	 * @return true=成功 false=失敗
	 */
	public static boolean init(Context cntxt, int openMode, String otherPackageName)
	{
		// バッファ消去
		sBuf = new HashMap<Integer, Object>();
		sIsNoBuf = false;
		sOpenMode = openMode;
		sOpenPackageName = otherPackageName;
		
		return getPreference(cntxt, true);
	}
	
	/**
	 * SharedPreferenceを取得して sPreferenceへ
	 * @param cntxt     [--](I) アプリのContext
	 * @param isMustOpen[--](I) true=強制的にopen false=未openだけopen
	 * @return true=成功 false=失敗
	 */
	@SuppressWarnings("deprecation")
	private static boolean getPreference(Context cntxt, boolean isMustOpen)
	{
		boolean			isSuccess = true;
		Context			otherCntxt;
		
		// Readers and writers pass false, so without init the own-package file is opened with
		// MODE_PRIVATE on first use.
		if((isMustOpen == true) || (null == sPreference)) {
			if(null == sOpenPackageName) {
				// 自パッケージのPreference参照
				sPreference = cntxt.getSharedPreferences(cntxt.getPackageName() + "_preferences", sOpenMode);
			}
			else {
				// 他パッケージのPreference参照
				try {
					// On failure sPreference keeps whatever file was open before, and later calls
					// act on that file.
					otherCntxt = cntxt.createPackageContext(sOpenPackageName, Context.CONTEXT_IGNORE_SECURITY);
				}
				catch(Exception ex) {
					FLog.e(ex);
					isSuccess = false;
					return isSuccess;
				}
				sPreference = otherCntxt.getSharedPreferences(sOpenPackageName + "_preferences", sOpenMode);
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * PreferenceからBoolean値を取得
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return 値。null=なかった
	 */
	public static Boolean readBoolean(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		
		// The file is read only when caching is off or the key was never cached. A missing key
		// returns null and is not cached, so the next read checks the file again.
		if((true == sIsNoBuf) || (false == sBuf.containsKey(keyResId))) {
			if(false == isExist(cntxt, keyResId)) {
				return null;
			}
			sBuf.put(keyResId, Boolean.valueOf(pref.getBoolean(cntxt.getString(keyResId), false)));
		}
		return (Boolean)sBuf.get(keyResId);
	}
	
	/**
	 * PreferenceからFloat値を取得
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return 値。null=なかった
	 */
	public static Float readFloat(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		
		if((true == sIsNoBuf) || (false == sBuf.containsKey(keyResId))) {
			if(false == isExist(cntxt, keyResId)) {
				return null;
			}
			sBuf.put(keyResId, Float.valueOf(pref.getFloat(cntxt.getString(keyResId), 0)));
		}
		return (Float)sBuf.get(keyResId);
	}
	
	/**
	 * PreferenceからInteger値を取得
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return 値。null=なかった
	 */
	public static Integer readInt(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		
		if((true == sIsNoBuf) || (false == sBuf.containsKey(keyResId))) {
			if(false == isExist(cntxt, keyResId)) {
				return null;
			}
			sBuf.put(keyResId, Integer.valueOf(pref.getInt(cntxt.getString(keyResId), 0)));
		}
		return (Integer)sBuf.get(keyResId);
	}
	
	/**
	 * PreferenceからLong値を取得
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return 値。null=なかった
	 */
	public static Long readLong(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		
		if((true == sIsNoBuf) || (false == sBuf.containsKey(keyResId))) {
			if(false == isExist(cntxt, keyResId)) {
				return null;
			}
			sBuf.put(keyResId, Long.valueOf(pref.getLong(cntxt.getString(keyResId), 0)));
		}
		return (Long)sBuf.get(keyResId);
	}
	
	/**
	 * PreferenceからStringを取得
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return 値。null=なかった
	 */
	public static String readString(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		
		if((true == sIsNoBuf) || (false == sBuf.containsKey(keyResId))) {
			// There is no existence check here. A missing key caches null, and with caching on
			// that null is returned until a write, remove or init.
			sBuf.put(keyResId, pref.getString(cntxt.getString(keyResId), null));
		}
		return (String)sBuf.get(keyResId);
	}
	
	/**
	 * PreferenceからString配列を取得
	 * Preferenceの保存先はStringSetなので順序は保証されない=> インデックスを掛けて保存して読込時にソートする
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return 値。null=なかった
	 */
	public static String[] readStringArray(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		Set<String>  	  set;
		ArrayList<String> setList;
		
		int i;
		
		getPreference(cntxt, false);
		pref = sPreference;
		
		if((true == sIsNoBuf) || (false == sBuf.containsKey(keyResId))) {
			// setの取得
			set = pref.getStringSet(cntxt.getString(keyResId), null);
			// string配列へ配置
			String[] out = null;
			if(null != set) {
				setList = new ArrayList<String>(set);
				// Elements carry the index prefix from writeStringArray, so a plain
				// string sort restores the written order: "00b", "01a" gives b, a.
				Collections.sort(setList);
				out = new String[set.size()];
				i = 0;
				for(String s : setList) {
					// Strips the index prefix. Every stored element is at least that long, which
					// writeStringArray ensures.
					out[i++] = s.substring(indexWidth(set.size()), s.length());
				}
			}
			// アウトプット配列
			sBuf.put(keyResId, out);
		}
		return (String[])sBuf.get(keyResId);
	}
	
	/**
	 * PreferenceからString配列を取得
	 * Preferenceの保存先はStringSetなので順序は保証されない
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return 値。null=なかった
	 */
	public static String[] readStringArrayNoOrder(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		Set<String>  	  set;
		
		int i;
		
		getPreference(cntxt, false);
		pref = sPreference;
		
		if((true == sIsNoBuf) || (false == sBuf.containsKey(keyResId))) {
			// setの取得
			set = pref.getStringSet(cntxt.getString(keyResId), null);
			// string配列へ配置
			String[] out = null;
			if(null != set) {
				out = new String[set.size()];
				i = 0;
				// Order follows the set's iteration, so it can differ between reads from the file.
				for(String str : set) {
					out[i++] = str;
				}
			}
			// アウトプット配列
			sBuf.put(keyResId, out);
		}
		return (String[])sBuf.get(keyResId);
	}
	
	/**
	 * Preferenceへboolean値を記録
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @param value     [--](I) 記録する値
	 */
	public static void writeBoolean(Context cntxt, int keyResId, boolean value)
	{
		SharedPreferences pref;
		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(cntxt.getString(keyResId), value);
		// commit writes synchronously; its result is ignored, and the cache takes the value
		// regardless.
		editor.commit();
		sBuf.put(keyResId, Boolean.valueOf(value));
	}
	
	/**
	 * Preferenceへfloat値を記録
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @param value     [--](I) 値
	 */
	public static void writeFloat(Context cntxt, int keyResId, float value)
	{
		SharedPreferences pref;
		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putFloat(cntxt.getString(keyResId), value);
		editor.commit();
		sBuf.put(keyResId, Float.valueOf(value));
	}
	
	/**
	 * Preferenceへint値を記録
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @param value     [--](I) 値
	 */
	public static void writeInt(Context cntxt, int keyResId, int value)
	{
		SharedPreferences pref;
		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt(cntxt.getString(keyResId), value);
		editor.commit();
		sBuf.put(keyResId, Integer.valueOf(value));
	}
	
	/**
	 * Preferenceへlong値を記録
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @param value     [--](I) 値
	 */
	public static void writeLong(Context cntxt, int keyResId, long value)
	{
		SharedPreferences pref;
		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putLong(cntxt.getString(keyResId), value);
		editor.commit();
		sBuf.put(keyResId, Long.valueOf(value));
	}
	
	/**
	 * PreferenceへStringを記録
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @param value     [--](I) 値
	 */
	public static void writeString(Context cntxt, int keyResId, String value)
	{
		SharedPreferences pref;
		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(cntxt.getString(keyResId), value);
		editor.commit();
		sBuf.put(keyResId, value);
	}
	
	/** The digits of writeStringArray's index prefix for n elements: two, or those of the last index. */
	private static int indexWidth(int n)
	{
		return Math.max(2, String.valueOf(n - 1).length());
	}
	
	/**
	 * PreferenceへString配列を記録
	 * Preferenceの保存先はStringSetなので順序は保証されない=> インデックスを掛けて保存して読込時にソートする
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @param values    [--](I) 値
	 */
	public static void writeStringArray(Context cntxt, int keyResId, String[] values)
	{
		SharedPreferences pref;
		int i;

		getPreference(cntxt, false);
		pref = sPreference;
		
		// インデックスを付けたもので保存
		Set<String> set = new HashSet<String>();
		for(i = 0 ; i < values.length ; i++) {
			// Index 7 with "abc" is stored as "07abc". The prefix also keeps equal values distinct
			// so duplicates survive the set. It has as many digits as the last index (two at
			// least), so that string order is index order.
			set.add(String.format("%0" + indexWidth(values.length) + "d%s", Integer.valueOf(i), values[i]));
		}
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putStringSet(cntxt.getString(keyResId), set);
		editor.commit();
		sBuf.put(keyResId, values);
	}
	
	/**
	 * PreferenceへString配列を記録
	 * Preferenceの保存先はStringSetなので順序は保証されない
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @param values    [--](I) 値
	 */
	public static void writeStringArrayNoOrder(Context cntxt, int keyResId, String[] values)
	{
		SharedPreferences pref;
		int i;

		getPreference(cntxt, false);
		pref = sPreference;
		
		Set<String> set = new HashSet<String>();
		for(i = 0 ; i < values.length ; i++) {
			// Equal values collapse into one stored element, while the cache keeps the array
			// exactly as passed.
			set.add(values[i]);
		}
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putStringSet(cntxt.getString(keyResId), set);
		editor.commit();
		sBuf.put(keyResId, values);
	}
	
	/**
	 * Preferenceで保持していないキーの場合は値を保存する
	 * @param cntxt     [寄](I) コンテキスト
	 * @param initValues[--](I) InitValueの配列
	 */
	public static void writeValuesIfNotExist(Context cntxt, InitValue[] initValues)
	{
		SharedPreferences pref;

		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();

		for(InitValue iv : initValues) {
			String keyName = cntxt.getString(iv.mKeyResId);
			// Keys already in the file keep their value and are not cached. Only missing keys get
			// the default, in both the file and the cache.
			if(true == pref.contains(keyName)) {
				// 値あるから無視
				continue;
			}

			if(iv.mValue.mType == SType.TYPE_BOOLEAN) {
				// Any other type, TYPE_BYTES among them, is skipped, writing nothing.
				sBuf.put(Integer.valueOf(iv.mKeyResId), Boolean.valueOf(iv.mValue.getBoolean()));
				editor.putBoolean(keyName, iv.mValue.getBoolean());
			}
			else if(iv.mValue.mType == SType.TYPE_FLOAT) {
				sBuf.put(Integer.valueOf(iv.mKeyResId), Float.valueOf(iv.mValue.getFloat()));
				editor.putFloat(keyName, iv.mValue.getFloat());
			}
			else if(iv.mValue.mType == SType.TYPE_INT) {
				sBuf.put(Integer.valueOf(iv.mKeyResId), Integer.valueOf(iv.mValue.getInt()));
				editor.putInt(keyName, iv.mValue.getInt());
			}
			else if(iv.mValue.mType == SType.TYPE_LONG) {
				sBuf.put(Integer.valueOf(iv.mKeyResId), Long.valueOf(iv.mValue.getLong()));
				editor.putLong(keyName, iv.mValue.getLong());
			}
			else if(iv.mValue.mType == SType.TYPE_STRING) {
				sBuf.put(Integer.valueOf(iv.mKeyResId), iv.mValue.getString());
				editor.putString(keyName, iv.mValue.getString());
			}
		}

		// All defaults are written by one commit after the loop.
		editor.commit();
	}

	/**
	 * Preferenceが登録されているかをチェック
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 * @return false=なかった true=あった
	 */
	public static boolean isExist(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		// Checks the file directly and ignores the cache.
		return pref.contains(cntxt.getString(keyResId));
	}
	
	
	/**
	 * Preferenceから単一データを消去
	 * @param cntxt     [--](I) アプリのContext
	 * @param keyResId  [--](I) Preferenceのキー名に対するリソースID
	 */
	public static void remove(Context cntxt, int keyResId)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();
		
		editor.remove(cntxt.getString(keyResId));
		editor.commit();
		// Dropping the cache entry makes the next read go to the file.
		sBuf.remove(Integer.valueOf(keyResId));
	}
	
	/**
	 * Preferenceで保持しているデータを全消去
	 * @param cntxt     [--](I) アプリのContext
	 */
	public static void clear(Context cntxt)
	{
		SharedPreferences pref;
		
		getPreference(cntxt, false);
		pref = sPreference;
		SharedPreferences.Editor editor = pref.edit();
		
		editor.clear();
		editor.commit();
		// The cache is cleared too, so no removed value is served from it.
		sBuf.clear();
	}
	
	/**
	 * バッファを使うかを設定
	 * @param isBuf[--](I) true=初回だけPreferenceを読み込む false=常にPreferenceを読み込む
	 */
	public static void setUseBuf(boolean isBuf)
	{
		// The flag is inverted: passing false makes every read hit the file.
		sIsNoBuf = (false == isBuf) ? true : false;
	}

	/**
	 * Pairs a key resource id with a default for writeValuesIfNotExist; mValue.mType selects which
	 * put call is used.
	 */
	public static class InitValue {
		public int    mKeyResId;
		public SType mValue;
		public InitValue(int keyResId, SType value) {
			mKeyResId = keyResId;
			mValue = value;
		}
	}
}
