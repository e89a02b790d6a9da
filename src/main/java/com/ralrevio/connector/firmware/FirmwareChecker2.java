/*
 * Downloads a firmware version list over HTTP for one product and tells a subclass whether the
 * device's current firmware needs upgrading. Each public check method builds a query URL, either
 * from a firmware name, from the bytes of a device-info packet, or from a formatted product ID and
 * hardware version, and hands it to checkFirmware. checkFirmware either reuses a list already
 * downloaded or starts a single asynchronous download, whose completion stores the parsed list and
 * then fires one of the two callbacks. The list and the in-flight download are shared state, read
 * and written only while holding the ML lock, and the query methods work on copies of the list.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncStringDownload;
import com.ralrevio.connector.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public abstract class FirmwareChecker2 {

    private static final Logger L = new Logger("FirmwareChecker2");

    /**
     * Shared by every check method; each one calls resetQuery before adding its parameters, so
     * parameters from an earlier check do not carry into the next URL.
     */
    private final UrlBuilder mUrlBuilder =
            new UrlBuilder().setUrl("http://firmware-server.example/firmware.php");

    /**
     * Serves as both the lock object and the holder of the state that the lock guards.
     */
    private final MustLock ML = new MustLock();

    /**
     * versionDownLoad is non-null while a download is running and is cleared by both the
     * completion and the failure callbacks. availableVersions stays null until a parse succeeds
     * and is then kept, so later checks reuse it instead of downloading again.
     */
    private static class MustLock {
        AsyncStringDownload versionDownLoad;
        Collection<FirmwareVersion> availableVersions;
    }

    // ctor

    private final ProductType mProductType;
    private final Context mContext;

    public FirmwareChecker2(Context context, ProductType productType) {
        mContext = context;
        mProductType = productType;
    }

    // Overriden to implement application specific functionality

    protected abstract void onFirmwareUpdateRequired(String currentVersion, String recommendedVersion);

    /**
     * Default does nothing. It also runs when no entry is marked recommended, because
     * isFirmwareUpgradeRequired returns null in that case too.
     */
    protected void onFirmwareUpToDate() {
    }

    // Ways to kick off a version check

    /**
     * @param versionNameOrCode current version name or code.
     * @return false if unable to download firmware info or if no firmware is available for
     * product/versionCode, true if can retrieve driver info.
     */
    public boolean checkFirmwareUsingProductType(String versionNameOrCode) {
        L.i("checkFirmwareProductType", versionNameOrCode);

        // Product types missing from the name switch give null here, which ends the check with
        // false before any network request.
        String firmwareName = getFirmwareNameFromProductType(mProductType);
        if (firmwareName != null) {
            String url = mUrlBuilder.resetQuery()
                    .addQuery("legacy", "1")
                    .addQuery("device_name", firmwareName)
                    .buildUrl();

            return checkFirmware(url, versionNameOrCode);
        } else {
            L.e("checkFirmwareProductType failed to find firmware name for productType", mProductType);
            return false;
        }
    }

    /**
     * @param deviceInfo      must not be null.
     * @param versionNameOrCode current version name or code.
     * @return false if unable to download firmware info or if no firmware is available for
     * deviceInfo/versionCode, true if can retrieve driver info.
     */
    public boolean checkFirmwareUsingDeviceInfo(FCPR_ReadDeviceInfoPacket deviceInfo,
            String versionNameOrCode) {
        L.i("checkFirmwareUsingDeviceInfo", deviceInfo, versionNameOrCode);

        // The device_info value joins the hex form of eight packet bytes in this order: product ID
        // byte 1 before byte 0, then vendor, hardware version, two model bytes and two capability
        // bytes.
        String major = Convert.byteToHexString(deviceInfo.getProductId(1));
        String minor = Convert.byteToHexString(deviceInfo.getProductId(0));
        String vendor = Convert.byteToHexString(deviceInfo.getVendorId());
        String hwVer0 = Convert.byteToHexString(deviceInfo.getHardwareVersion());
        String model0 = Convert.byteToHexString(deviceInfo.getModelNumber(0));
        String model1 = Convert.byteToHexString(deviceInfo.getModelNumber(1));
        String cap1 = Convert.byteToHexString(deviceInfo.getDeviceCapabilities(0));
        String cap2 = Convert.byteToHexString(deviceInfo.getDeviceCapabilities(1));

        String url = mUrlBuilder.resetQuery()
                .addQuery("legacy", "0")
                .addQuery("device_info", major + minor + vendor + hwVer0
                        + model0 + model1 + cap1 + cap2)
                .buildUrl();

        return checkFirmware(url, versionNameOrCode);
    }

    /**
     * @param versionNameOrCode   version name/code to check
     * @param hardwareVersion hardware version to check
     * @return false if unable to download firmware info or if no firmware is available for
     * deviceInfo/versionCode, true if can retrieve driver info.
     */
    public boolean checkFirmwareUsingDeviceInfo(String versionNameOrCode, int hardwareVersion) {
        L.i("checkFirmwareUsingDeviceInfo", mProductType, "versionNameOrCode=" + versionNameOrCode,
                "hardwareVersion=" + hardwareVersion);

        int productId = productIdFromProductType(mProductType);
        // -1 is the value productIdFromProductType returns for types without a listed ID.
        if (productId == -1) {
            L.w("checkFirmwareUsingDeviceInfo no product ID match for", mProductType);
            return false;
        }

        // The fields follow the same order as the packet overload, with zeros in the vendor, model
        // and capability positions. For example, product ID 3 and hardware version 2 give "0003" +
        // "00" + "02" + "0000" + "0000" = "0003000200000000". A hardware version above 255 prints
        // more than two digits and makes the string longer.
        final String device_info = String.format(Locale.US, "%04X%02X%02X%04X%04X",
                productId, 0, hardwareVersion, 0, 0);

        String url = mUrlBuilder.resetQuery()
                .addQuery("legacy", "0")
                .addQuery("device_info", device_info)
                .buildUrl();

        return checkFirmware(url, versionNameOrCode);
    }

    // Methods to query the results of the version check

    public Collection<FirmwareVersion> getAvailableVersions() {
        Collection<FirmwareVersion> rval;
        synchronized (ML) {
            if (ML.availableVersions != null) {
                // Returns a copy so callers can iterate without holding the lock and are not
                // affected when the stored list is replaced. Before any successful download the
                // result is an empty list.
                rval = new ArrayList<>(ML.availableVersions);
            } else {
                rval = new ArrayList<>();
            }
        }
        return rval;
    }

    /**
     * Returns the first match in list order. Returns null when nothing matches or when no list has
     * been downloaded yet.
     */
    public FirmwareVersion getFirmwareVersion(String versionNameOrCode) {
        Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        for (FirmwareVersion firmwareVersion : availableVersions) {
            if (firmwareVersion.matches(versionNameOrCode)) {
                return firmwareVersion;
            }
        }
        return null;
    }

    public FirmwareVersion getRecommendedVersion() {
        Collection<FirmwareVersion> availableVersions = getAvailableVersions();

        // RFLKT and RFLKT_PLUS are pinned to fixed version strings whatever entry the server marks
        // as current; if that string is missing from the list, the result is null. Every other
        // product takes the first entry whose isCurrentVersion is true.
        for (FirmwareVersion fwVersion : availableVersions) {

            if (mProductType == ProductType.WAHOO_RFLKT) {
                if (fwVersion.getVersion().equals("1.2.18")) return fwVersion;

            } else if (mProductType == ProductType.WAHOO_RFLKT_PLUS) {
                if (fwVersion.getVersion().equals("1.2.20")) return fwVersion;

            } else {
                if (fwVersion.isCurrentVersion()) return fwVersion;
            }
        }

        return null;
    }

    public String getRecommendedVersionName() {
        FirmwareVersion fv = getRecommendedVersion();
        return fv != null ? fv.getVersion() : null;
    }

    /**
     * @param versionNameOrCode current version
     * @return new version name or null if no upgrade is required
     */
    public String isFirmwareUpgradeRequired(String versionNameOrCode) {
        // The beta check comes first, so a device already running the beta build is not told to
        // move to the recommended one.
        FirmwareVersion betaVersion = getBetaVersion();
        if (betaVersion != null && betaVersion.matches(versionNameOrCode)) {
            L.v("isFirmwareUpgradeRequired current version is BETA, no need to upgrade", versionNameOrCode);
            return null;

        } else {
            FirmwareVersion recommendedVersion = getRecommendedVersion();
            if (recommendedVersion != null) {

                if (recommendedVersion.matches(versionNameOrCode)) {
                    L.v("isFirmwareUpgradeRequired current version is recommended, no need to upgrade", versionNameOrCode);
                    return null;

                } else {
                    String recommendedVersionName = recommendedVersion.getVersion();
                    L.v("isFirmwareUpgradeRequired upgrade available", versionNameOrCode, recommendedVersionName);
                    return recommendedVersionName;
                }

            } else {
                // This branch is also reached when the list is empty because nothing has been
                // downloaded yet. Callers cannot tell this null from "up to date", and
                // checkFirmware then calls onFirmwareUpToDate.
                L.e("isFirmwareUpgradeRequired no versions are marked as current/recommended", versionNameOrCode);
                return null;
            }
        }
    }

    // private

    private boolean checkFirmware(String url, final String versionNameOrCode) {
        L.i("checkFirmware", url, versionNameOrCode);

        // An empty version is rejected before any download or callback takes place.
        if (versionNameOrCode.isEmpty()) {
            L.e("checkFirmware invalid arg versionNameOrCode '", versionNameOrCode, "'");
            return false;
        }

        // The reference is read under the lock and then used outside it; getAvailableVersions
        // makes its own copy for the decision.
        Collection<FirmwareVersion> availableVersions; // get or re-start download
        synchronized (ML) {
            availableVersions = ML.availableVersions;
        }

        // Once a list exists, the URL is ignored and the callbacks run on the caller's thread
        // before this method returns true.
        if (availableVersions != null) {
            L.w("checkFirmware versions have already been downloaded");
            String recommended = isFirmwareUpgradeRequired(versionNameOrCode);
            if (recommended != null) {
                onFirmwareUpdateRequired(versionNameOrCode, recommended);
            } else {
                onFirmwareUpToDate();
            }
            return true;
        }

        // A download object is built on every call, but it is started only if no other download is
        // in flight.
        AsyncStringDownload download = new AsyncStringDownload(url, mContext,
                new AsyncStringDownload.Observer() {
                    @Override
                    public void onDownloadComplete(AsyncStringDownload download, String data) {
                        L.i("checkFirmware onDownloadComplete", data);

                        // A null result from fromJson is treated as a parse failure. No callback
                        // fires and the stored list stays null, so the next check downloads again.
                        List<FirmwareVersion> list = FirmwareVersion.fromJson(data);
                        if (list != null) {
                            synchronized (ML) {
                                ML.availableVersions = new ArrayList<>(list);
                            }

                            String recommended = isFirmwareUpgradeRequired(versionNameOrCode);
                            if (recommended != null) {
                                onFirmwareUpdateRequired(versionNameOrCode, recommended);
                            } else {
                                onFirmwareUpToDate();
                            }
                        } else {
                            L.e("checkFirmware onDownloadComplete failed to parse JSON '", data, "'");
                        }

                        // Cleared after the callbacks, and also after a parse failure, so that a
                        // later check can start a new download.
                        synchronized (ML) {
                            ML.versionDownLoad = null;
                        }
                    }

                    @Override
                    public void onDownloadFailed(AsyncStringDownload download,
                            AsyncDownload.AsyncDownloadError error) {
                        // Neither callback fires on failure. The check that started this download
                        // has already returned true.
                        L.e("checkFirmware onDownloadFailed", error);
                        synchronized (ML) {
                            ML.versionDownLoad = null;
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(AsyncStringDownload download, int percent) {
                        L.d("checkFirmware onDownloadProgressChanged", percent);
                    }
                });

        boolean starting = false;

        // The test and the set happen under one lock, so two concurrent checks cannot both start a
        // download. The losing check returns false and its download object is never begun.
        synchronized (ML) {
            if (ML.versionDownLoad == null) {
                ML.versionDownLoad = download;
                starting = true;
            }
        }

        if (starting) {
            L.i("checkFirmware starting download of versions", url);
            if (download.begin().success()) {
                L.i("checkFirmware download started OK");
                return true;
            } else {
                L.i("checkFirmware download start FAILED");
                return false;
            }
        } else {
            L.e("checkFirmware download already in progress");
            return false;
        }
    }

    /**
     * Returns the first entry flagged as beta, or null when there is none or no list has been
     * downloaded.
     */
    private FirmwareVersion getBetaVersion() {
        Collection<FirmwareVersion> availableVersions = getAvailableVersions();
        for (FirmwareVersion fv : availableVersions) {
            if (fv.isBetaVersion()) {
                return fv;
            }
        }
        return null;
    }

    /**
     * Gives the device_name value used by the legacy query. Types not listed here, such as
     * WAHOO_KICKR_SNAP or the TICKR models, log an error and return null.
     */
    private static String getFirmwareNameFromProductType(ProductType productType) {
        switch (productType) {
            case WAHOO_KICKR: {
                return "KICKR";
            }
            case WAHOO_RFLKT: {
                return "RFLKT";
            }
            case WAHOO_RFLKT_PLUS: {
                return "RFLKTPlus";
            }
            case MAGELLAN_ECHO: {
                return "Echo";
            }
            case MAGELLAN_BOISE: {
                return "Boise";
            }
            case STAGES_POWER: {
                return "stages";
            }
            case WAHOO_RPM: {
                return "CadencePod";
            }
            default: {
                L.e("getFirmwareNameFromDeviceName Unexpected device", productType);
                return null;
            }
        }
    }

    /**
     * These IDs become the leading four hex digits of device_info; for example WAHOO_KICKR_SNAP
     * gives 16, formatted as "0010". Types not listed fall out of the switch and return -1.
     */
    private static int productIdFromProductType(ProductType pt) {
        // TODO get these from somewhere rather than hardcode?
        switch (pt) {
            case WAHOO_RFLKT:   return 3;
            case WAHOO_RFLKT_PLUS:  return 9;
            case WAHOO_KICKR:   return 1;
            case STAGES_POWER:  return 2;
            case WAHOO_RPM:     return 6;
            case WAHOO_KICKR_SNAP: return 16;
            case WAHOO_BLUESC: return 11;
            case WAHOO_RPM_SPEED: return 26;
            case WAHOO_TICKR: return 7;
            case WAHOO_TICKR_RUN: return 10;
            case WAHOO_TICKR_X: return 8;
        }

        return -1;
    }
}
