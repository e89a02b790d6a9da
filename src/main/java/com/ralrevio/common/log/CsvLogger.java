/*
 * Writes rows of comma-separated values to a file, gzip-compressed into a path with ".zip"
 * appended when zip is set. The Builder collects column keys in order, opens the stream, writes
 * the header row and passes the writer and key list to the logger. The logger holds one pending
 * row: setCell fills cells by key, newLine writes the row and blanks it, and close ends the
 * stream.
 */
package com.ralrevio.common.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CsvLogger {
    
    private final Writer writer;
    
    /**
     * Column keys in header order; a key's position here is the index of its cell in cellValues.
     */
    private final List<Object> columnHeaders;

    /**
     * One slot per column, in the same order as columnHeaders; an empty string marks a cell not
     * set since the last row.
     */
    private final List<Object> cellValues = new ArrayList<Object>();
    
    private CsvLogger(Writer writer, List<Object> columnHeaders) {
        this.writer = writer;
        this.columnHeaders = columnHeaders;
        // Pre-filling makes every index valid, so set() in setCell and resetValues never goes out
        // of range.
        for (int i = 0; i < columnHeaders.size(); i++) {
            cellValues.add("");
        }
    }
    
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void newLine() {
        try {
            // Write errors are printed and dropped, and the row is still cleared below.
            writeCsvLine(writer, cellValues);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        resetValues();
    }

    /**
     * Finds the key with indexOf, which compares with equals, so with duplicate keys the first one
     * wins. With columns "a","b", setCell("b", 5) stores "5" at index 1. A null value stores "".
     */
    public void setCell(Object column, Object value) {
        int index = columnHeaders.indexOf(column);
        if (index == -1) {
            throw new IllegalArgumentException("Column not found " + column);
        }
        String s = (value != null) ? value.toString() : "";
        cellValues.set(index, s);
    }
    
    private void resetValues() {
        for (int i = 0; i < cellValues.size(); i++) {
            cellValues.set(i, "");
        }
    }
        
    private static void writeCsvLine(Writer writer, List<Object> values) throws IOException {
        // Each value is followed by a comma, so ["x","y"] becomes "x,y,\n"; values are not quoted.
        for (Object value : values) {
            writer.write(value.toString());
            writer.write(",");
        }
        writer.write("\n");
    }
    
    public static class Builder {
        private final File file;
        private final boolean zip;
        private final List<Object> columnHeaders = new ArrayList<Object>();
        
        public Builder(File file, boolean zip) {
            this.file = file;
            this.zip = zip;
        }
        
        public Builder addColumn(Object column) {
            columnHeaders.add(column);
            return this;
        }
        
        public CsvLogger build() throws IOException {
            OutputStream os;
            if (zip) {
                // For file /tmp/log this opens /tmp/log.zip holding gzip data.
                File zipFile = new File(file.getAbsolutePath() + ".zip");
                FileOutputStream fos = new FileOutputStream(zipFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                os = new GZIPOutputStream(bos);
            } else {
                os = new FileOutputStream(file);
            }

            // No charset is given, so the platform default encoding is used.
            Writer writer = new OutputStreamWriter(os);

            // The header is written before the logger exists; an IOException here propagates out
            // of build.
            writeCsvLine(writer, columnHeaders);
            
            return new CsvLogger(writer, columnHeaders);
        }
    }
}
