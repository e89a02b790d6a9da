/*
 * Holds metadata for one firmware release and derives file names from its URL. getFileName()
 * accepts only URLs whose path ends in a zip file; getS3FileName() and getLocalFilePath() build on
 * it and return null whenever it does. toString() builds a localized label from the version and a
 * formatted date, leaving out whichever is missing.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.content.Context;
import android.text.TextUtils;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.configs.Key;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class Firmware {
    private String device;
    private String version;
    private String url;
    private Date updateDate;
    private String description;

    public Firmware(String device, String version, String url, Date updateDate, String description) {
        this.device = device;
        this.version = version;
        this.url = url;
        this.updateDate = updateDate;
        this.description = description;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The URL is parsed with java.net.URL: a path of "/fw/trainer.zip" gives "trainer.zip", while
     * "/fw/trainer.bin" or a malformed URL gives null; the extension check is case-sensitive, so
     * ".ZIP" is rejected.
     */
    public String getFileName() {
        try {
            URL url = new URL(this.url);
            String extension = FilenameUtils.getExtension(url.getPath());
            if (!extension.equals("zip")) {
                return null;
            }
            String name = FilenameUtils.getName(url.getPath());
            return name;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getS3FileName() {
        String fileName = getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            // For example, "trainer.zip" becomes "Firmwares/trainer.zip".
            return "Firmwares/" + fileName;
        }
        return null;
    }

    public String getLocalFilePath() {
        String path = Key.FOLDER_TEMP_PATH;
        String fileName = getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            // Joins the temp folder and the file name with the platform separator.
            path += File.separator + fileName;
            return path;
        }
        return null;
    }

    @Override
    public String toString() {
        // Uses the application context to read string resources.
        Context context = AppApplication.get();
        String shortDate = null;
        if (updateDate != null) {
            // A null date leaves shortDate null, which TextUtils.isEmpty treats as empty.
            shortDate = StringUtil.convertDateToString(updateDate, "MMM dd, yyy");
        }
        // Picks the string resource that matches which parts are present, and returns "" when
        // neither is.
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(shortDate)) {
            return context.getString(R.string.latest_version, version, shortDate);
        } else if (!TextUtils.isEmpty(version)) {
            return context.getString(R.string.latest_version_no_date, version);
        } else if (!TextUtils.isEmpty(shortDate)) {
            return context.getString(R.string.latest_version_no_version, shortDate);
        }
        return "";
    }
}
