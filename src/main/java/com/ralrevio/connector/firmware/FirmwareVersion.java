/*
 * Holds one firmware release entry from the server's JSON list; instances are created only by
 * fromJson and never change afterwards. From the directory, name, vendor and normalized version it
 * derives both a download URL and a local file path inside the app's data directory. matches
 * compares against either a version name or a numeric code. fromJson accepts trailing commas,
 * skips malformed entries and sorts the result by version string.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareVersion {
    private static final String TAG = "FirmwareVersion";
    private static Logger L = new Logger(TAG);

    private final String mName;
    private final String mDirectory;
    private final String mVendor;
    private final String mVersionName;  // 1.2.3
    /**
     * -1 means the server gave no simple code, and matches then compares by name only.
     */
    private final int mVersionCode;     // -1 or 123
    private final String mComment;
    private final String mPassword;
    private final boolean mIsCurrentVersion;
    private final boolean mIsBetaVersion;
    private final String mDownloadUrl;

    private static final String FIRMWARE_SERVER = "http://firmware-server.example/";

    private FirmwareVersion(String name, String directory, String vendor, String versionName,
                            int versionCode, String comment, boolean isCurrentVersion,
                            boolean isBetaVersion, String password) {
        mName = name.trim();
        mDirectory = directory.trim();
        mVendor = vendor.trim();
        mVersionName = fixVersionString(versionName);
        mVersionCode = versionCode;
        mComment = comment.trim();
        mIsCurrentVersion = isCurrentVersion;
        mIsBetaVersion = isBetaVersion;
        mPassword = password;

        // <server>/<directory>/<name>_<vendor>.<version>
        mDownloadUrl = FIRMWARE_SERVER + mDirectory + "/" + mName + "_" + mVendor + "." + mVersionName;
    }

    public String getComment() {
        return mComment;
    }

    public String getDirectory() {
        return mDirectory;
    }

    /**
     * The path takes the form <dataDir>/<directory>/<name>_<vendor>.<version> followed by .bin or
     * .WFFirmware. For example, directory d, name N, vendor V and version 1.2.3 give
     * dataDir/d/N_V.1.2.3.bin.
     */
    public File getDownloadFile(Context context, FirmwareFileType fileType) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getApplicationInfo().dataDir);
        sb.append("/").append(mDirectory);
        sb.append("/").append(mName).append("_").append(mVendor).append(".").append(mVersionName);
        switch (fileType) {
            case BIN:
                sb.append(".bin");
                break;
            case WFFIRMWARE:
                sb.append(".WFFirmware");
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + fileType);
        }
        File file = new File(sb.toString());
        File baseDir = new File(context.getApplicationInfo().dataDir);
        // The directory, name and vendor come from server data. After resolving the path
        // canonically, any result outside the data directory, such as one produced by ".."
        // segments, throws IllegalArgumentException instead of returning a file.
        if (!isWithinDirectory(baseDir, file)) {
            L.e("getDownloadFile path outside data directory", file);
            throw new IllegalArgumentException("Firmware file path outside data directory: " + file);
        }
        return file;
    }

    private static boolean isWithinDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a base of /data/x does not accept /data/x2/file
            // through a plain prefix test.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            L.e("isWithinDirectory failed to resolve path", e.getMessage());
            // If the path cannot be resolved, it is treated as outside the base, so
            // getDownloadFile throws.
            return false;
        }
    }

    /**
     * Builds the same name shape as getDownloadFile, but under the server root, with the matching
     * extension.
     */
    public String getDownloadUrl(FirmwareFileType fileType) {
        switch (fileType) {
            case BIN:
                return mDownloadUrl + ".bin";
            case WFFIRMWARE:
                return mDownloadUrl + ".WFFirmware";
            default:
                throw new AssertionError("Unexpected enum constant " + fileType);
        }
    }

    public String getName() {
        return mName;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getVersion() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * Checks the exact name first, then the numeric code. With name 1.2.3 and code 123, "1.2.3"
     * and "123" match, "124" does not, and a non-numeric string or "-1" never matches through the
     * code path.
     */
    public boolean matches(String versionNameOrCode) {
        if (mVersionName.equals(versionNameOrCode)) return true;
        if (mVersionCode == -1) return false;

        int versionCode = Convert.toInt(versionNameOrCode, -1);
        if (versionCode == -1) return false;

        return versionCode == mVersionCode;
    }

    // 4.1.2.3 -> 1.2.3
    private static String fixVersionString(String str) {
        // Splits on a literal dot and drops the first part only when there are exactly four parts.
        // "1.2.3" and "1.2.3.4.5" come back unchanged.
        String[] xa = str.split("\\.");
        if (xa.length == 4) return xa[1] + "." + xa[2] + "." + xa[3];
        return str;
    }

    public boolean isBetaVersion() {
        return mIsBetaVersion;
    }

    public boolean isCurrentVersion() {
        return mIsCurrentVersion;
    }

    @Override
    public String toString() {
        return "FirmwareVersion [mName=" + mName + ", mDirectory=" + mDirectory
                + ", mVendor=" + mVendor + ", mVersionName=" + mVersionName
                + ", mComment=" + mComment + ", mIsCurrentVersion=" + mIsCurrentVersion
                + ", mIsBetaVersion=" + mIsBetaVersion + "]";
    }

    public static List<FirmwareVersion> fromJson(String data) {
        // Strip trailing commas before closing braces and brackets
        data = data.replaceAll(",\\s*?\\}", "\\}");
        // Together with the line above, this removes a comma that comes just before a closing
        // brace or bracket, so [{"a":1,},] becomes [{"a":1}] before parsing.
        data = data.replaceAll(",\\s*?\\]", "\\]");

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(data);
        } catch (JSONException e) {
            L.e("fromJson failed to parse JSON array", e.getMessage());
            e.printStackTrace();
            // Null means the text as a whole was not a JSON array; FirmwareChecker2 logs it as a
            // parse failure.
            return null;
        }

        List<FirmwareVersion> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Each element has its own try block, so one entry missing a required string field
                // is dropped and the rest are still returned.
                JSONObject json = jsonArray.getJSONObject(i);
                String name = json.getString("firmware_name");
                String directory = json.getString("firmware_directory");
                String vendor = json.getString("firmware_vendor");
                String version = json.getString("firmware_version");
                String comment = json.getString("firmware_comment");
                // Optional fields fall back to defaults: the simple version code becomes -1, both
                // flags become false and the password becomes null.
                int versionCode = json.optInt("firmware_version_simple", -1);
                boolean isCurrentVersion =
                        json.has("firmware_current_version") ?
                                json.getBoolean("firmware_current_version") : false;
                boolean isBetaVersion =
                        json.has("firmware_beta_version") ?
                                json.getBoolean("firmware_beta_version") : false;
                String password = json.has("firmware_password") ? json.getString("firmware_password") : null;

                FirmwareVersion firmwareVersion = new FirmwareVersion(name, directory, vendor,
                        version, versionCode, comment, isCurrentVersion, isBetaVersion, password);
                result.add(firmwareVersion);
            } catch (JSONException e) {
                L.e("fromJson failed to parse JSON element", e.getMessage());
                e.printStackTrace();
            }
        }

        // Sort list by versions name.
        Collections.sort(result, new Comparator<FirmwareVersion>() {
            @Override
            public int compare(FirmwareVersion lhs, FirmwareVersion rhs) {
                // The comparison is plain string order, so 1.10.0 sorts before 1.9.0. This order
                // decides which current or beta entry FirmwareChecker2 finds first.
                return lhs.getVersion().compareTo(rhs.getVersion());
            }
        });

        return result;
    }

    /**
     * Chooses the file extension used by getDownloadUrl and getDownloadFile.
     */
    public static enum FirmwareFileType {
        BIN, WFFIRMWARE
    }
}
