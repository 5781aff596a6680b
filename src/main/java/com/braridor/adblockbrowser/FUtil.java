/*
 * Static helpers used across the app: string splitting and joining, numeric wrap and clamp, array
 * and vector conversion, URL-to-file-name cleanup, intents for browsing, sharing and the store,
 * device and version info, CSV parsing, spinner setup, vibration, bitmap release, clipboard and
 * queued downloads. The class keeps no state beyond its constants. split is the building block
 * that checkUpdate, readCsvString and requestDownload reuse, and getVerName feeds checkUpdate.
 * Several system calls catch failures, log them through FLog and return a fallback value instead
 * of throwing.
 */
package com.braridor.adblockbrowser;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.net.URL;
import java.util.Vector;

public class FUtil {
	/**
	 * Results of checkUpdate: no update, optional patch update, required major or minor update,
	 * and unparsable version text.
	 */
	public static final int CHECK_UPDATE_NON = 0;
	public static final int CHECK_UPDATE_ANY = 1;
	public static final int CHECK_UPDATE_MUST = 2;
	public static final int CHECK_UPDATE_ERR_FMT = -1;

	/**
	 * Empty fields are kept unless isDelEmptyLine is set, and an empty input gives an empty array.
	 * For example, "a..b" with "." gives ["a","","b"], and "a.b." gives ["a","b",""].
	 */
	public static String[] split(String str, String split, boolean isDelEmptyLine) {
		String[] rtn;
		if (str.length() != 0) {
			Vector<String> strBuf = new Vector<String>();
			int left = 0;
			do {
				int right;
				boolean breakFlg = false;
				right = str.indexOf(split, left);
				if (right == -1) {
					right = str.length();
				}
				strBuf.addElement(str.substring(left, right));
				if (breakFlg) {
					break;
				}
				// Jumping past the whole separator lets multi-character separators work; the loop
				// stops once left reaches the end, so a trailing separator adds no field here.
				left = right + split.length();
			} while (str.length() > left);
			// The loop cannot see the empty field after a trailing separator, so it is added here.
			if (str.endsWith(split)) {
				strBuf.addElement("");
			}
			if (isDelEmptyLine) {
				for (int i = 0;i < strBuf.size();i++) {
					if (strBuf.get(i).length() == 0) {
						strBuf.removeElementAt(i);
						// Stepping back keeps the index on the element that slid into the removed
						// slot, so runs of empty fields are all removed.
						i--;
					}
				}
			}	
			rtn = new String[strBuf.size()];
			for(int i = 0;i < rtn.length;i++) {
				rtn[i] = strBuf.elementAt(i);
			}
		} else {
			rtn = new String[0];
		}
		return rtn;
	}

	/**
	 * The separator is added only once the buffer holds text, so leading empty strings add no
	 * separator: ["","a"] gives "a", while ["a","","b"] with "," gives "a,,b".
	 */
	public static String combine(String[] strs, String split) {
		StringBuffer buf = new StringBuffer("");
		for (String str : strs) {
			if (buf.length() != 0) {
				buf.append(split);
			}
			buf.append(str);
		}
		return buf.toString();
	}

	/**
	 * Shifts val by whole spans of (max - min) until it lies in [min, max], with both ends
	 * allowed. For example, ring(370, 0, 360) gives 10 and ring(-30, 0, 360) gives 330.
	 */
	public static double ring(double val, double min, double max) {
		double dist = max - min;
		while (val < min || max < val) {
			if (val < min) {
				val += dist;
			} else if (max < val) {
				val -= dist;
			}
		}
		return val;
	}
	public static int limit(int val, int min, int max) {
		if (val < min) {
			val = min;
		} else if (max < val) {
			val = max;
		}
		return val;
	}
	
	public static String[] vecToStrs(Vector<String> pVec) {
		String[] rtn = new String[pVec.size()];
		for (int i = 0;i < rtn.length;i++) {
			rtn[i] = pVec.elementAt(i);
		}
		return rtn;
	}
	public static Vector<String> strsToVec(String[] strs) {
		Vector<String> vec = new Vector<String>();
		for (String str : strs) {
			vec.add(str);
		}
		return vec;
	}

	public static int[] vecToInts(Vector<Integer> vec) {
		int[] rtn = new int[vec.size()];
		for (int i = 0;i < rtn.length;i++) {
			rtn[i] = vec.get(i);
		}
		return rtn;
	}
	
	/**
	 * Compares the two values as text rounded to len decimals, and the sign follows
	 * String.compareTo. A result of 0 means both round to the same text, for example 1.234 and
	 * 1.2339 with len 2 both become "1.23".
	 */
	public static int compFloats(float src, float tgt, int len) {
		String srcTxt = String.format("%." + len + "f", src);
		String tgtTxt = String.format("%." + len + "f", tgt);
		return srcTxt.compareTo(tgtTxt);
	}
	
	public static int bToI(boolean b) {
		return b ? 1 : 0;
	}
	/**
	 * Any value of 1 or more is true; zero and negatives are false.
	 */
	public static boolean iToB(int i) {
		return 1 <= i ? true : false;
	}
	
	public static String urlToFileName(String url) {
		int pos;
		pos = url.indexOf("://");
		if (pos != -1) {
			url = url.substring(pos + 3, url.length());
		}
		pos = url.indexOf("?");
		if (pos != -1) {
			url = url.substring(0, pos);
		}
		StringBuffer buf = new StringBuffer();
		int len = url.length();
		for (int i = 0;i < len;i++) {
			char c = url.charAt(i);
			if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '1' <= c && c <= '9' ||
					c == '0' || c == '.' || c == '/') {
				buf.append(c);
			}
		}
		return buf.toString().replace('/', '_');
	}
	public static void launchBrowzer(Context ctnxt, String url) {
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// NEW_TASK lets this start an activity from a non-Activity context such as an application
		// context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctnxt.startActivity(i);
	}
	public static void launchSend(Context ctnxt, String text, String subject) {
		// A null subject is sent as an empty string.
		String s = (subject == null) ? "" : subject;
		Intent intnt = new Intent();
		intnt.setAction(Intent.ACTION_SEND);
		intnt.setType("text/plain");
		intnt.putExtra(Intent.EXTRA_TEXT, text);
		intnt.putExtra(Intent.EXTRA_SUBJECT, s);
		intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctnxt.startActivity(intnt);
	}
	/**
	 * Returns four strings in a fixed order: the app version code (-1 if it cannot be read), the
	 * OS release, "brand;device;model", and the subscriber id, which is read only when requested
	 * and is otherwise empty.
	 */
	public static String[] getDeviceInfo(Context cntxt, boolean isGetSubscriberId) {
		int appVerCde = -1;
		try {
			appVerCde = cntxt.getPackageManager().getPackageInfo(
					cntxt.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (Exception e) {
			FLog.e(e);
		}
		String userNo = "";
		if (isGetSubscriberId) {
			TelephonyManager telephonyMgr = (TelephonyManager)cntxt.getSystemService(Context.TELEPHONY_SERVICE);
			 userNo = telephonyMgr.getSubscriberId();
		}
		return new String[] {appVerCde + "",
				Build.VERSION.RELEASE,
				Build.BRAND + ";" + Build.DEVICE + ";" + Build.MODEL,
				userNo
		};
	}
	/**
	 * Returns null when the package info cannot be found.
	 */
	public static String getVerName(Context cntxt) {
		String verName;
		String packageName;
		PackageInfo packageInfo;

		verName = null;
		packageName = cntxt.getPackageName();
		try {
			packageInfo = cntxt.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			verName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			FLog.e(e);
		}
		return verName;
	}
	/**
	 * Equal version strings mean no update. Otherwise both are read as three dot-separated
	 * numbers, each padded to three digits. The required threshold ignores the latest patch
	 * number. Example: local "1.2.3" against latest "1.3.0" gives 1002003 < 1003000, so MUST;
	 * against "1.2.5" the value 1002003 is not below 1002000 but is below 1002005, so ANY.
	 */
	public static int checkUpdate(Context cntxt, String latestVerName) {
		String nowVerName = FUtil.getVerName(cntxt);
		if (!nowVerName.equals(latestVerName)) {
			String[] lclVers = split(nowVerName, ".", false);
			String[] latestVers = split(latestVerName, ".", false);
			try {
				int lclVer1 = Integer.parseInt(lclVers[0]);
				int lclVer2 = Integer.parseInt(lclVers[1]);
				int lclVer3 = Integer.parseInt(lclVers[2]);
				int latestVer1 = Integer.parseInt(latestVers[0]);
				int latestVer2 = Integer.parseInt(latestVers[1]);
				int latestVer3 = Integer.parseInt(latestVers[2]);
				int lclVerVal = Integer.parseInt(String.format("%03d%03d%03d", lclVer1, lclVer2, lclVer3));
				int mustUpdVerVal = Integer.parseInt(String.format("%03d%03d%03d", latestVer1, latestVer2, 0));
				int anyUpdVerVal = Integer.parseInt(String.format("%03d%03d%03d", latestVer1, latestVer2, latestVer3));
				
				if (lclVerVal < mustUpdVerVal) {
					return CHECK_UPDATE_MUST;
				} else if (lclVerVal < anyUpdVerVal) {
					return CHECK_UPDATE_ANY;
				}
			} catch (Exception e) {
				FLog.e(e);
				return CHECK_UPDATE_ERR_FMT;
			}
			// A local version equal to or newer than the latest one needs no update.
			return CHECK_UPDATE_NON;
		} else {
			return CHECK_UPDATE_NON;
		}
	}
	/**
	 * Opens the store's details page through the same ACTION_VIEW path as launchBrowzer.
	 */
	public static void launchGooglePlay(Context cntxt, String packageName) {
		launchBrowzer(cntxt, "market://details?id=" + packageName);
	}
	/**
	 * types[i] gives the type of column i, so a row with more columns than types throws. No
	 * quoting is recognised, so every comma starts a new field.
	 */
	public static SType[][] readCsvString(String csvStr, int[] types) throws Exception {
		// Line endings are normalised and one trailing newline is dropped before splitting; blank
		// rows are then removed by split.
		csvStr = csvStr.replaceAll("\r\n", "\n");
		if (csvStr.endsWith("\n")) {
			csvStr = csvStr.substring(0, csvStr.length() - 1);
		}
		
		String[] rows = split(csvStr, "\n", true);
		SType[][] datas = new SType[rows.length][];
		for (int cRow = 0;cRow < rows.length;cRow++) {
			String[] clms = split(rows[cRow], ",", false);
			datas[cRow] = new SType[clms.length];
			for (int cClm = 0;cClm < clms.length;cClm++) {
				datas[cRow][cClm] = new SType(clms[cClm], types[cClm]);
			}
		}
		return datas;
	}
	/**
	 * The adapter is attached first and then filled. A selInd of -1 leaves the spinner's default
	 * selection.
	 */
	public static void setSpinnerTxts(Activity act, Spinner spinner, String[] txts, int selInd) {
		ArrayAdapter<String> spnAdpt = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item);
		spnAdpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spnAdpt);
		for (String txt : txts) {
			spnAdpt.add(txt);
		}
		if (selInd != -1) {
			spinner.setSelection(selInd);
		}
	}
	public static void viblate(Activity act, long msec) {
		Vibrator vib = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(msec);
	}
	/**
	 * Always returns null, so callers can write field = deleteBitmap(field) to recycle and clear
	 * the reference in one step.
	 */
	public static Bitmap deleteBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		return null;
	}
	/**
	 * Any failure is logged and ignored, so the caller gets no sign that the copy failed.
	 */
	public static void copyToClipBoard(Context cntxt, String txt) {
		try {
			ClipboardManager cm = (ClipboardManager) cntxt.getSystemService(
					Context.CLIPBOARD_SERVICE);
			cm.setText(txt);
		} catch (Exception e) {
			FLog.e(e);
		}
	}
	/**
	 * Queues the URL with the system DownloadManager into the public Downloads folder and returns
	 * the path the file is expected to have. Returns null if the URL cannot be parsed or the
	 * request cannot be queued.
	 */
	public static String requestDownload(Context cntxt, String url, String mimeType) {
		String path = null;
		URL urlObj;
		try {
			urlObj = new URL(url);
        } catch (Exception e) {
        	FLog.e(e);
        	return path;
        }
        String[] paths = FUtil.split(urlObj.getPath(), "/", false);
        // The last path segment becomes the file name. A path ending in "/" yields "" here,
        // because split appends an empty last field, and so does a URL with no path.
        String fileName = paths.length == 0 ? "" : paths[paths.length - 1];
        
        try {
            DownloadManager.Request req;
            req = new DownloadManager.Request(Uri.parse(url));
            if (mimeType != null) {
            	req.setMimeType(mimeType);
            }
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager mngr =
                (DownloadManager)cntxt.getSystemService(Context.DOWNLOAD_SERVICE);
            mngr.enqueue(req);
        } catch (Exception e) {
        	FLog.e(e);
        	return path;
        }

        // The path is built from the Downloads folder and the file name, adding a '/' only when
        // the folder text lacks one.
        path = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!path.endsWith("/")) {
        	path += "/";
        }
        path += fileName;
        
		return path;
	}

}
