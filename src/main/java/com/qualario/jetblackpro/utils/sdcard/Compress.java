/*
 * Writes the listed files into one zip archive at zipFile, streaming each file into its own entry.
 */
package com.qualario.jetblackpro.utils.sdcard;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one archive; each entry is named after its file, without folders.
 */
public class Compress {

    private final String[] files;
    private final String zipFile;

    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    /**
     * Failures are logged; the archive may then be incomplete.
     */
    public void zip() {
        // Try-with-resources closes the stream, which also finishes the archive, even when a copy
        // fails.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : files) {
                File file = new File(path);
                // Only the base name is kept, so two files with the same name in different folders
                // produce a duplicate entry. ZipOutputStream rejects it with an exception, which
                // stops the loop.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
