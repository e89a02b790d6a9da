/*
 * Wraps one jets3t S3 service, built from the AWSS3Config keys when the single instance is first
 * requested. It exposes lookups of an object's last-modified date, size and content stream.
 * download copies an object's stream into a new local file and reports the outcome as a
 * DOWNLOAD_ERROR value, where null means success. Lookup failures are printed and turned into null
 * or 0 rather than thrown.
 */
package com.qualario.jetblackpro.apis.amazon;

import com.qualario.jetblackpro.configs.AWSS3Config;
import com.qualario.jetblackpro.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Date;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.StorageObject;
import org.jets3t.service.security.AWSCredentials;

/**
 * Lazy singleton around the jets3t S3 service; every read uses the bucket "qualario-sydney".
 */
public class S3ClientManager {
    private static S3ClientManager instance;

    public static S3ClientManager getInstance() {
        // Created on first use; later calls return the same instance and service.
        if (instance == null) {
            instance = new S3ClientManager();
        }
        return instance;
    }

    private S3Service s3Service;

    private S3ClientManager() {
        this.s3Service = getS3Service();
    }

    private S3Service getS3Service() {
        AWSCredentials credentials = new AWSCredentials(AWSS3Config.getAccessKey(), AWSS3Config.getSecretKey());
        S3Service s3Service = null;
        // Left null when the RestS3Service constructor throws S3ServiceException.
        try {
            s3Service = new RestS3Service(credentials);
        } catch (S3ServiceException e) {
            e.printStackTrace();
        }
        return s3Service;
    }

    /**
     * Get date file modify from sever
     *
     * @param name file's name need check
     * @return date file modify
     */
    public Date getFileDate(String name) {
        StorageObject object = null;
        Date fileDate = null;
        try {
            object = s3Service.getObjectDetails(new S3Bucket("qualario-sydney"), name);

        } catch (S3ServiceException e) {
            e.printStackTrace();
        }
        // Null is returned when the lookup threw, and DownloadCsvTask then treats the local and
        // server dates as equal.
        if (object != null) {
            fileDate = object.getLastModifiedDate();
        }
        return fileDate;
    }

    /**
     * get file size from server
     */
    public long getFileSize(String name) {
        StorageObject fileObject = null;
        long fileSize = 0;
        try {
            fileObject = s3Service.getObjectDetails(new S3Bucket("qualario-sydney"), name);
        } catch (S3ServiceException e) {
            e.printStackTrace();
        }
        // A failed lookup gives 0, which cannot be told apart from an empty object.
        if (fileObject != null) {
            fileSize = fileObject.getContentLength();
        }
        return fileSize;
    }

    public InputStream getInputStream(String name) throws UnknownHostException {
        StorageObject object = null;
        try {
            // Reads by bucket name string. A ServiceException yields null, while
            // UnknownHostException is declared for callers to handle.
            object = s3Service.getObject("qualario-sydney", name);
            return object.getDataInputStream();
        } catch (ServiceException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Download file from server to local storage
     *
     * @param name      name of file
     * @param localPath path of local storage
     */
    public DOWNLOAD_ERROR download(String name, String localPath) {
        InputStream in = null;
        try {
            in = getInputStream(name);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return DOWNLOAD_ERROR.NETWORK;
        }
        // A null stream, which comes from a service error, is reported as NETWORK, the same as an
        // unresolved host.
        if (in == null) {
            Log.d("Download file fail");
            return DOWNLOAD_ERROR.NETWORK;
        }
        File file = new File(localPath);
        try {
            // An existing file at localPath is not overwritten; that case is reported as IO.
            if (!file.createNewFile()) {
                return DOWNLOAD_ERROR.IO;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return DOWNLOAD_ERROR.IO;
        }
        // Copies in 2048-byte chunks until read returns -1.
        byte[] buf = new byte[2048];
        try {
            OutputStream out = new FileOutputStream(file);
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }

            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return DOWNLOAD_ERROR.IO;
        }
        // Null signals success; callers check against the enum values for failure.
        return null;
    }

    /**
     * Failure kinds returned by download: NETWORK when no stream could be opened, IO for local
     * file creation or copy errors.
     */
    public enum DOWNLOAD_ERROR {
        NETWORK, IO
    }
}
