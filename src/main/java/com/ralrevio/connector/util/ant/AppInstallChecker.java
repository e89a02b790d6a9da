package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helper class which can look into the device app installs and provide versions
 * or go to store views.
 * <ul>
 * <li>Check for app presence
 * <li>Get app version (if present)
 * <li>Go to app install - store page
 * </ul>
 */
class AppInstallChecker {

	/**
	 * ANTChecker uses the same text as its placeholder.
	 */
	public static final String SERVICE_NOT_INSTALLED_VERSION = "<Not Installed>";

	/**
	 * True for any installed package, even a disabled one.
	 */
	static boolean isInstalled(Context context, String packageName) {
		return (AppInstallChecker.getPackageInfo(context, packageName) != null);
	}

	private static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo;

	}

	static String getVersion(Context context, String packageName) {
		PackageInfo packageInfo = getPackageInfo(context, packageName);

		return packageInfo != null ? packageInfo.versionName : SERVICE_NOT_INSTALLED_VERSION;
	}

	/**
	 * NEW_TASK lets this run from a non-Activity context. startActivity throws
	 * ActivityNotFoundException if no app handles the market: URI.
	 */
	static void goToStore(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
