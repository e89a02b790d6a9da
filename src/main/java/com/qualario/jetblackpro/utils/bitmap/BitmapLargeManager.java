/*
 * Decodes drawable resources into bitmaps on an AsyncTask and keeps them in an LruCache keyed by
 * resource id, sized at one eighth of the VM's maximum heap in kilobytes. Callers start a load
 * with loadLargeBimap, which allows one task at a time and reports through LoadBitmapListener in
 * onPostExecute, and then read the result with getBitmapFromCache. The singleton keeps the Context
 * passed on the first getInstance call and uses its resources for every decode.
 */
package com.qualario.jetblackpro.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.collection.LruCache;

import com.qualario.jetblackpro.utils.Log;

public class BitmapLargeManager{
    private static BitmapLargeManager instance;
    private LruCache<Integer, Bitmap> mMemoryCache;
    private Context mContext;

    public interface LoadBitmapListener{
        void onLoadFinish(int res, boolean ok);
    }
    /**
     * This is non-null while a load is running and cleared in onPostExecute, which makes it the
     * guard that limits loads to one at a time.
     */
    private AsyncTask<Integer, Void, Boolean> mLoadBitmapTask;

    public static BitmapLargeManager getInstance(Context context){
        if (instance == null){
            instance = new BitmapLargeManager(context);
        }
        return instance;
    }
    public BitmapLargeManager(Context context) {
        mContext = context;
        initMemoryCache();
    }

    /**
     * init memory cache
     */
    private void initMemoryCache() {
        // Maximum memory available to the VM, in kilobytes.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        Log.d("maxMemory = " + memClass);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        // With a 256 MB heap, memClass is 262144 and the cache holds up to 32768 KB of bitmaps.
        mMemoryCache = new LruCache<Integer, Bitmap>(cacheSize) {

            // A 1080x1920 ARGB_8888 bitmap has 4320 row bytes, so it counts as 4320*1920/1024 =
            // 8100 KB, while a bitmap under 1 KB counts as 0.
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * This returns null if the id was never loaded or has since been evicted.
     */
    public Bitmap getBitmapFromCache(int res) {
        Bitmap bitmap = mMemoryCache.get(res);
        return bitmap;
    }

    public void removeBitmap(int res){
        if (mMemoryCache.get(res) != null ){
            mMemoryCache.remove(res);
            System.gc();
        }
    }


    /** use Asynctask to load bitmap from resource
     *
     * @param res bitmap resource
     * @param reqWidth the require width
     * @param reqHeight the require height
     * @param loadBitmapListener the callback when bitmap load finish
     */
    public void loadLargeBimap(final int res, final int reqWidth, final int reqHeight, final LoadBitmapListener loadBitmapListener) {
        // A call made while another load runs is dropped with an error log, and its listener is
        // never called.
        if (mLoadBitmapTask != null){
            Log.e("Loading other bitmap...");
            return;
        }
        mLoadBitmapTask = new AsyncTask<Integer, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Integer... resId) {
                try{
                    for (int id : resId){
                        // Ids that are already cached are skipped, so a repeat load reports true
                        // without decoding again.
                        if (mMemoryCache.get(id) == null){
                            Bitmap bitmap = BitmapUtil.decodeBitmapFromResource(mContext.getResources(), id, reqWidth, reqHeight);
                            // androidx LruCache rejects a null value with NullPointerException, so
                            // a failed decode is caught below and reported as false.
                            mMemoryCache.put(id, bitmap);
                        }
                    }
                } catch (OutOfMemoryError e){
                    Log.e(e.toString());
                    return false;
                } catch (Exception e){
                    Log.e(e.toString());
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean defaultValue) {
                super.onPostExecute(defaultValue);
                // The guard is cleared before the listener runs, so the listener can start the
                // next load straight away.
                mLoadBitmapTask = null;
                if (loadBitmapListener != null){
                    loadBitmapListener.onLoadFinish(res, defaultValue);
                }
            }
        }.execute(res);
    }
}
