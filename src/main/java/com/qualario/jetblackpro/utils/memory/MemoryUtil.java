/*
 * Returns true only when external storage is mounted with read and write access.
 */
package com.qualario.jetblackpro.utils.memory;

import android.os.Environment;

public class MemoryUtil {
    public static boolean hasExternalStorage(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
