/*
 * Checks grants against this process's own pid and uid; hasAny tries each permission in turn and
 * stops at the first granted one.
 */
package com.ralrevio.common.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Runtime permission checks for the calling process.
 */
public class PermissionChecker {

	public static boolean has(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when at least one of the permissions is granted.
	 */
	public static boolean hasAny(Context context, String... permissions) {
		// With no permissions given the loop does not run and the result is false.
		for (String permission : permissions) {
			if (has(context, permission)) {
				return true;
			}
		}
		return false;
	}

}
