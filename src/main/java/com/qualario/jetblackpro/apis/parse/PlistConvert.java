/*
 * Builds model objects from property-list files with the dd-plist parser. parseSessionConfigure
 * reads a root array of dictionaries from a file into dashboard configuration entries, each with a
 * hidden flag and a measurement type. parseFirmwares parses a stream whose root array holds
 * firmware dictionaries. It converts each one through parseFirmware and returns the first whose
 * device equals the requested type. Session parsing catches its errors and returns null or a
 * partial list, while firmware parsing lets exceptions pass to the caller.
 */
package com.qualario.jetblackpro.apis.parse;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.qualario.jetblackpro.models.SessionConfigureDashboardModel;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.sensor.dfu.Firmware;
import com.qualario.jetblackpro.utils.text.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Plist Convert
 */
public class PlistConvert {

    /**
     * Parse Session Configure Data
     *
     * @param filePath file path
     * @return list datas of session primary data after parsed
     */
    public static List<SessionConfigureDashboardModel> parseSessionConfigure(String filePath) {

        //Check file
        Log.d("FilePath: " + filePath);

        // The list stays null if the file check fails or if parsing throws before the list is
        // created. After that point, an exception leaves the entries added so far in the returned
        // list.
        List<SessionConfigureDashboardModel> list = null;
        try {
            File file = new File(filePath);
            if (!file.isFile() || !file.exists()) {
                Log.d("File not exist");
                return null;
            }

            // The cast assumes the root is an array. Any other root type throws
            // ClassCastException, which is caught below, so the method returns null.
            NSArray arrayRoot = (NSArray) PropertyListParser.parse(file);

            if (arrayRoot == null) {
                Log.d("Null array");
                return null;
            }

            NSObject[] arrayGetArray = arrayRoot.getArray();

            if (arrayGetArray == null) {
                Log.d("Null get Array");
                return null;
            }

            list = new ArrayList<>(arrayGetArray.length);

            String strMeasureType;
            String strHiden;

            // Elements that are not dictionaries are skipped, so the list can be shorter than the
            // array.
            for (NSObject object : arrayGetArray) {
                if (object instanceof NSDictionary) {
                    NSDictionary dict = (NSDictionary) object;
                    strMeasureType = "";
                    strHiden = "";

                    if (dict.containsKey("kKeyMeasurementType")) {
                        strMeasureType = dict.objectForKey("kKeyMeasurementType").toString();
                    }

                    if (dict.containsKey("kKeyHidden")) {
                        strHiden = dict.objectForKey("kKeyHidden").toString();
                    }

                    SessionConfigureDashboardModel configure = new SessionConfigureDashboardModel();
                    // Only the exact text "true" sets hidden. A missing kKeyHidden leaves an empty
                    // string, which gives false.
                    configure.setHidden(strHiden.equals("true"));
                    // Without kKeyMeasurementType the string is empty, so Integer.parseInt throws.
                    // The outer catch then ends the loop and returns the entries gathered so far.
                    configure.setType(Integer.parseInt(strMeasureType));

                    list.add(configure);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns null when the root is not an array or when no dictionary matches. If several entries
     * share a device, the first one wins.
     */
    public static Firmware parseFirmwares(InputStream inputStream, String deviceType)
            throws Exception {
        NSObject rootObj = PropertyListParser.parse(inputStream);

        if (rootObj instanceof NSArray) {
            for (NSObject obj : ((NSArray) rootObj).getArray()) {
                if (obj instanceof NSDictionary) {
                    Firmware firmware = parseFirmware((NSDictionary) obj);
                    // A dictionary without a device key gives a null device, so this call throws
                    // NullPointerException, which passes out to the caller.
                    if (firmware.getDevice().equals(deviceType)) {
                        return firmware;
                    }
                }
            }
        }

        return null;
    }

    public static Firmware parseFirmware(NSDictionary dict) throws Exception {

        // Each field is null when its key is absent.
        String device = (dict.containsKey("device")) ? dict.get("device").toString() : null;
        String version = (dict.containsKey("version_name")) ? dict.get("version_name").toString() : null;
        // update_date is parsed with the pattern MM/dd/yyyy, so the month comes first.
        Date updateDate = (dict.containsKey("update_date"))
                ? StringUtil.convertStringToDate(dict.get("update_date").toString(), "MM/dd/yyyy") : null;
        String url = (dict.containsKey("url")) ? dict.get("url").toString() : null;
        String description = (dict.containsKey("description")) ? dict.get("description").toString() : null;

        return new Firmware(device, version, url, updateDate, description);
    }
}
