/*
 * Two stateless checks on the running package: the debuggable bit of its ApplicationInfo flags,
 * and the package manager's grant state for a named permission.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the hosting app taken from its package.
 */
public class AppEnv {

	/**
	 * True when the app was built debuggable.
	 */
	public static boolean isDebug(Context context) {
		// The mask keeps only the debuggable bit; any other flags set do not affect the result.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * True when the package manager reports the permission granted to this package.
	 */
	public static boolean hasPermission(Context context, String permission) {
		return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

}
