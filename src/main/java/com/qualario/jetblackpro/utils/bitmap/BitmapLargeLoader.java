package com.qualario.jetblackpro.utils.bitmap;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.lang.ref.WeakReference;

public class BitmapLargeLoader {
    private static BitmapLargeLoader instance;

    public static BitmapLargeLoader getInstance(){
        if (instance == null){
            instance = new BitmapLargeLoader();
        }
        return instance;
    }

    /**
     * @param res the resource id of the drawable or bitmap
     * @param imgView the image view that will display the bitmap
     */
    public void loadBitmap(int res, ImageView imgView) {
        // Holding the view weakly keeps the pending listener from keeping it reachable, and if the
        // view has been collected by the time loading completes, the fade is skipped.
        final WeakReference<ImageView> imgViewWeak = new WeakReference<>(imgView);
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener(){
            // fade in once the image has been loaded
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The animation is inflated from the application context rather than from the
                // view's context, so it can be built even after the view is gone.
                Animation anim = AnimationUtils.loadAnimation(AppApplication.get(), R.anim.fade_in);
                ImageView imgView = imgViewWeak.get();
                if (imgView != null){
                    imgView.setAnimation(anim);
                    anim.start();
                }
            }
        };

        String imgUri = "drawable://" + res;
        // These defaults cache the decoded image in memory and on disk and apply any EXIF
        // orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(imgUri,imgView,options,listener);
    }

    /**
     * this load bitmap method accept extra DisplayImageOptions
     * @param res the resource id of the drawable or bitmap
     * @param imgView the image view that will display the bitmap
     * @param options display image options
     */
    public void loadBitmap(int res, ImageView imgView, DisplayImageOptions options) {
        // This overload passes the caller's options through unchanged, so whether the image is
        // cached depends entirely on them.
        final WeakReference<ImageView> imgViewWeak = new WeakReference<>(imgView);
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener(){
            // fade in once the image has been loaded
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Animation anim = AnimationUtils.loadAnimation(AppApplication.get(), R.anim.fade_in);
                ImageView imgView = imgViewWeak.get();
                if (imgView != null){
                    imgView.setAnimation(anim);
                    anim.start();
                }
            }
        };

        String imgUri = "drawable://" + res;
        ImageLoader.getInstance().displayImage(imgUri,imgView,options,listener);
    }

    /**
     * Any pending display into this view is cancelled before eviction, and then only the
     * memory-cache entry is removed while the disk-cache copy stays in place.
     */
    public void removeBitmapFromMemoryCache(int res, ImageView imgView){
        ImageLoader.getInstance().cancelDisplayTask(imgView);
        String imgUri = "drawable://" + res;
        MemoryCacheUtils.removeFromCache(imgUri,ImageLoader.getInstance().getMemoryCache());
    }

    /**
     * This does the same as removeBitmapFromMemoryCache and also deletes the disk-cache entry for
     * the same URI.
     */
    public void removeBitmap(int res, ImageView imgView){
        ImageLoader.getInstance().cancelDisplayTask(imgView);
        String imgUri = "drawable://" + res;
        MemoryCacheUtils.removeFromCache(imgUri,ImageLoader.getInstance().getMemoryCache());
        DiskCacheUtils.removeFromCache(imgUri,ImageLoader.getInstance().getDiskCache());
    }
}
