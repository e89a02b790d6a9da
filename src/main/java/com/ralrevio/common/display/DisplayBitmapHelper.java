/*
 * Static helpers that write a bitmap to a PNG file, read one back by path, and scale one to a
 * target size. Saving refuses to overwrite an existing file, and save logs its failures and
 * reports them through its boolean result instead of throwing.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper class to save and load bitmaps from disk.
 */
@SuppressWarnings("unused")
public class DisplayBitmapHelper {

    private static final String TAG = DisplayBitmapHelper.class.getSimpleName();

    private static final Logger L = new Logger(TAG);

    public static boolean save(Bitmap bitmap, File file) {
        L.d("save", file);

        boolean result = false;
        // An existing file is never overwritten; the method logs and returns false instead.
        if (!file.exists()) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                result = true;
            } catch (FileNotFoundException e) {
                L.e("save", e.getMessage());
                e.printStackTrace();
                // Opening the stream failed, so any partly created file is removed.
                if (!file.delete()) {
                    L.e("save delete FAILED", file);
                }
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        L.e("save", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } else {
            L.e("save cannot save, file exists", file);
        }
        return result;
    }

    public static Bitmap load(File file) {
        return load(file.getAbsolutePath());
    }

    public static Bitmap load(String path) {
        L.d("load", path);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // callers must check the result.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Note the height-before-width argument order. For a 200x100 bitmap with newWidth 100 and
     * newHeight 50, both scales are 0.5 and a new 100x50 bitmap is returned without filtering.
     */
    public static Bitmap resize(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // calculate the scale
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();

        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap and set it back
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

}
