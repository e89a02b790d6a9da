/*
 * Bitmap helpers: a two-pass decode that first reads only the image size to choose a sample size,
 * and a rotation that returns a new bitmap.
 */
package com.qualario.jetblackpro.utils.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapUtil {

    /**
     * Decodes the image scaled down by the largest power of two that keeps it at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sampleSize = 1;
        // Example: a 4000x3000 image with a request of 1000x700 doubles the sample size to 2 and
        // then 4, giving 1000x750. A sample size of 8 would give 500 wide, below the request, so 4
        // is kept.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        // Must be reset, otherwise the second decode would again read only the bounds and return
        // no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * A copy of the bitmap turned by angle degrees clockwise.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
