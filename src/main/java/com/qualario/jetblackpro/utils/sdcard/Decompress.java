/*
 * Streams each entry of the archive to a file under the target folder, creating folders as needed
 * and refusing entries that resolve outside it.
 */
package com.qualario.jetblackpro.utils.sdcard;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips an archive into a folder: an entry "a/b.json" lands at location + "a/b.json", so the
 * location must end with a separator.
 */
public class Decompress {

    private final String zipFile;
    private final String location;

    public Decompress(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    /**
     * Existing files are replaced. Failures are logged; entries before the failure stay unpacked.
     */
    public void unzip() {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            // Canonical paths are compared with a trailing separator added, so a sibling such as
            // "/data/xy" is not taken as inside "/data/x".
            String base = new File(location).getCanonicalPath() + File.separator;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(location + entry.getName());
                // Example: location "/data/x/" with entry "../y.json" resolves to "/data/y.json",
                // which fails the check; the IOException ends the whole unpack.
                if (!(target.getCanonicalPath() + File.separator).startsWith(base)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created here as well, because an entry's file can arrive
                    // without a folder entry before it.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        IOUtils.copy(in, out);
                    }
                }
                in.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
