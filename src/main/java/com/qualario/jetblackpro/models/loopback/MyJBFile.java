/*
 * Gson fills only appSubType from a file record; all other fields of the JSON are ignored.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.annotations.Expose;

/**
 * One stored file of an upload, e.g. a resized avatar; appSubType names the variant ("medium").
 */
public class MyJBFile {
    @Expose
    private String appSubType;

    public String getAppSubType() {
        return appSubType;
    }
}
