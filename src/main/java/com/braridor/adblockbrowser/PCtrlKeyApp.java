/*
 * Sets the shared flag sIsExist, which PCtrlAd reads to turn ads off. A device key is derived from
 * ANDROID_ID and compared with the key stored in this app's preferences. Failing that, it is
 * compared with the key in the key app's preferences, opened by package name, and on a match the
 * key and upgrade time are copied back here. Either match is cancelled when the key app is missing
 * within two hours of the upgrade.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

public class PCtrlKeyApp {

	public static boolean sIsExist = false;

	public static void init(Context cntxt) {

		FPreference.init(cntxt);
		FPreference.writeValuesIfNotExist(cntxt, new FPreference.InitValue[] {
				new FPreference.InitValue(R.string.pref_upgrade_key_s, new SType("")),
		});

		String myKey = FPreference.readString(cntxt, R.string.pref_upgrade_key_s);

		String androidId = Settings.Secure.getString(
				cntxt.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Without an ANDROID_ID no key can be derived, so the flag stays false.
		if (androidId == null || androidId.length() == 0) {
			sIsExist = false;
		} else if (myKey.equals(androidIdToKey(androidId))) {
			long keyAppTime = FPreference.readLong(cntxt, R.string.pref_upgrade_time_l);
			if (isReturnPaymentUnInstall(cntxt, keyAppTime)) {
				sIsExist = false;
			} else {
				sIsExist = true;
			}
		} else if (FPreference.init(cntxt, 0, PDef.KEY_APP_PACKAGE_NAME)) {
			String keyAppKey = FPreference.readString(cntxt, R.string.pref_upgrade_key_s);
			if (keyAppKey != null && keyAppKey.equals(androidIdToKey(androidId))) {
				Long keyAppTime = FPreference.readLong(cntxt, R.string.pref_upgrade_time_l);
				if (keyAppTime != null) {
					if (isReturnPaymentUnInstall(cntxt, keyAppTime)) {
						sIsExist = false;
					} else {
						// Preferences are set up for this app again, as at the top of the method,
						// before the key app's values are copied into them.
						FPreference.init(cntxt);
						FPreference.writeString(cntxt, R.string.pref_upgrade_key_s, keyAppKey);
						FPreference.writeLong(cntxt, R.string.pref_upgrade_time_l, keyAppTime);
						sIsExist = true;
					}
				}
			}
		}
	}

	private static String androidIdToKey(String androidId) {
		if (androidId == null || androidId.length() == 0)
			return null;
		// Each character is written as its decimal code, so "a1" becomes "9749".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < androidId.length(); i++) {
			buf.append((int) androidId.charAt(i));
		}
		return buf.toString();
	}

	private static boolean isReturnPaymentUnInstall(Context cntxt, long upgradeTime) {
		boolean result = false;

		FTime curTime = new FTime();
		FTime limitTime = new FTime(upgradeTime);

		// Only the first two hours after the upgrade are checked. After that the result is always
		// false, whether or not the key app is installed.
		if (limitTime.getAddTime(0, 0, 0, 2, 0, 0, 0) > curTime.getTime()) {
			// アップグレードから2時間以内にキーアプリがインストールされていなければ true
			PackageManager packageManager = cntxt.getPackageManager();
			List<ApplicationInfo> appInfos =
					packageManager.getInstalledApplications(0);

			result = true;
			for (ApplicationInfo appInfo : appInfos) {
				if (appInfo.packageName.equals(PDef.KEY_APP_PACKAGE_NAME)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
}
