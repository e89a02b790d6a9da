/*
 * Decides whether ANT radio use is possible on the device by combining two hardware checks from
 * the ANT support library with checks on the installed ANT Service and ANT+ plugin packages.
 * checkStatus is the main entry point. It tests hardware first, then the required packages only if
 * hardware was found, and returns one of the three ANTStatus values. The other helpers expose the
 * same package checks, their versions and store shortcuts, so callers can tell the user which
 * piece is absent and send them to install it. All methods are static and hold no state beyond the
 * constants.
 */
package com.ralrevio.connector.util.ant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dsi.ant.AntService;
import com.dsi.ant.AntSupportChecker;
import com.dsi.ant.StoreDownloader;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class ANTChecker {

	private static final Logger L = new Logger("ANTChecker");

	// ANT Service
	public static final String PKG_ANT_SERVICE = "com.dsi.ant.service.socket";
	private static final String NAME_ANT_SERVICE = "ANT Service";

	// ANT+ Plugin - Service
	public static final String PKG_ANTPLUS_SERVICE = "com.dsi.ant.plugins.antplus";
	private static final String NAME_ANTPLUS_SERVICE = "ANT+ Service";

	// ANT USB Service
	private static final String SYSTEM_FEATURE_USB_HOST = "android.hardware.usb.host";
	public static final String PKG_ANT_USB_SERVICE = "com.dsi.ant.usbservice";
	private static final String NAME_ANT_USB_SERVICE = "ANT USB Service";

	/**
	 * SUPPORTED means radio hardware plus both required packages are present. MISSING_SERVICES
	 * means hardware is present but at least one required package is absent or disabled.
	 * NOT_SUPPORTED means there is no builtin radio and no add-on, or the check threw.
	 */
	public enum ANTStatus {
		SUPPORTED, MISSING_SERVICES, NOT_SUPPORTED;

		public boolean isSupported() {
			return this == SUPPORTED;
		}
	}

	/**
	 * Returns the two packages that checkStatus requires. The context is not used, and each
	 * AppInstallStatus entry queries install state only when asked.
	 */
	public static Set<AppInstallStatus> getRequiredServicesStatus(Context context) {
		Set<AppInstallStatus> set = new HashSet<AppInstallStatus>();
		set.add(new AppInstallStatus(NAME_ANT_SERVICE, PKG_ANT_SERVICE));
		set.add(new AppInstallStatus(NAME_ANTPLUS_SERVICE, PKG_ANTPLUS_SERVICE));
		return set;
	}

	/**
	 * The USB service is listed only when the device reports USB host support, so the set is empty
	 * on devices that cannot host a USB stick.
	 */
	public static Set<AppInstallStatus> getAddOnServicesStatus(Context context) {
		Set<AppInstallStatus> set = new HashSet<AppInstallStatus>();
		
		if (hasUsbStickSupport(context))
			set.add(new AppInstallStatus(NAME_ANT_USB_SERVICE, PKG_ANT_USB_SERVICE));
		
		return set;
	}

	public static ANTStatus checkStatus(Context context) {
		long upTimeMs = TimePeriod.upTimeMs();

		ANTStatus antStatus;

		// Hardware is checked before packages. For example, a device with neither feature returns
		// NOT_SUPPORTED without any package lookup, while a device with hardware and the ANT+
		// plugin but no ANT Service returns MISSING_SERVICES.
		try {
			boolean hasAntBuiltin = hasAntBuiltin(context);
			boolean hasAntAddOnService = hasAntAddOnService(context);

			if (hasAntBuiltin || hasAntAddOnService) {

				boolean isAntServiceInstalled = isAntServiceInstalled(context);
				boolean isAntPlusServiceInstalled = isAntPlusServiceInstalled(context);

				if (isAntServiceInstalled && isAntPlusServiceInstalled) {
					antStatus = ANTStatus.SUPPORTED;
				} else {
					antStatus = ANTStatus.MISSING_SERVICES;
				}
			} else {
				antStatus = ANTStatus.NOT_SUPPORTED;
			}
		} catch (Exception e) {
			e.printStackTrace();
			antStatus = ANTStatus.NOT_SUPPORTED;
		}

		// Elapsed time is measured on the uptime clock and logged at verbose level.
		L.v("checkStatus took", TimePeriod.upTimeMs() - upTimeMs, "ms");

		return antStatus;
	}
	
	public static boolean hasAntBuiltin(Context context) {
		return AntSupportChecker.hasAntFeature(context);
	}
	
	public static boolean hasAntAddOnService(Context context) {
		return AntSupportChecker.hasAntAddOn(context);
	}

	public static boolean hasUsbStickSupport(Context context) {
		PackageManager pm = context.getPackageManager();
		boolean hasHostFeature = pm.hasSystemFeature(SYSTEM_FEATURE_USB_HOST);
		return hasHostFeature;
	}

	public static boolean isAntServiceInstalled(Context context) {
		return isPackageEnabled(context, PKG_ANT_SERVICE);
	}

	public static boolean isAntUsbServiceInstalled(Context context) {
		return isPackageEnabled(context, PKG_ANT_USB_SERVICE);
	}

	public static boolean isAntPlusServiceInstalled(Context context) {
		return isPackageEnabled(context, PKG_ANTPLUS_SERVICE);
	}

	/**
	 * Returns the "<Not Installed>" placeholder unless the package is present and enabled; only
	 * then is the ANT library asked for the version name.
	 */
	public static String getAntServiceVersion(Context context) {
		String antServiceVersion = "<Not Installed>";
		if (isAntServiceInstalled(context)) {
			antServiceVersion = AntService.getVersionName(context);
		}
		return antServiceVersion;
	}

	public static String getAntUsbServiceVersion(Context context) {
		String antUsbServiceVersion = "<Not Installed>";
		if (isAntUsbServiceInstalled(context)) {
			antUsbServiceVersion = AppInstallChecker.getVersion(context, PKG_ANT_USB_SERVICE);
		}
		return antUsbServiceVersion;
	}

	public static String getAntPlusServiceVersion(Context context) {
		String antPlusServiceVersion = "<Not Installed>";
		if (isAntPlusServiceInstalled(context)) {
			antPlusServiceVersion = AntPluginPcc.getInstalledPluginsVersionString(context);
		}
		return antPlusServiceVersion;
	}

	/**
	 * Go to the store (Google Play) page of the ANT service.
	 */
	public static void goToAntServiceStore(Context context) {
		StoreDownloader.getAntRadioService(context); // will start an activity with
		// the intent
	}

	/**
	 * Go to the store (Google Play) page of the ANT USB service.
	 */
	public static void goToAntUsbServiceStore(Context context) {
		StoreDownloader.getAntUsbService(context); // will start an activity to
		// open the store
	}

	/**
	 * Go to the store (Google Play) page of the ANT+ service.
	 */
	public static void goToAntPlusServiceStore(Context context) {
		AppInstallChecker.goToStore(context, PKG_ANTPLUS_SERVICE);
	}

	/**
	 * A missing package yields null instead of an exception, and isPackageEnabled treats null as
	 * not installed.
	 */
	private static PackageInfo getPackageInfo(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			return packageInfo;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * An installed but disabled app counts as absent here, unlike AppInstallStatus.isInstalled,
	 * which checks only presence.
	 */
	private static boolean isPackageEnabled(Context context, String packageName) {
		PackageInfo packageInfo = getPackageInfo(context, packageName);
		if (packageInfo != null) {
			return packageInfo.applicationInfo.enabled;
		}
		return false;
	}
}
