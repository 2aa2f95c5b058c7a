/*
 * Keeps one process-wide static bitmap cache: an LruCache limited to one eighth of the maximum
 * heap in KB, plus a set of keys marked as unavailable or claimed. It handles two kinds of key.
 * CDN keys are resolved through CdnUploadTask.getCachePath, downsampled to the chat bubble width
 * and scaled up when small; plain file paths are decoded at full size. The get methods return a
 * cached bitmap or load one on a miss, while the add methods always reload and clear the key's
 * mark. Creation is lazy and done under the class lock. clear() recycles and empties the cache,
 * release() also drops it, and the counter clears the cache when its last user leaves.
 */
package com.elleno.onetalk.fix;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.AppUtil;

import java.io.File;
import java.util.HashSet;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ImageCacheManager {

    private static LruCache<String, Bitmap> mCache;
    /**
     * Holds keys whose file existed but failed to decode, plus keys claimed through isNotLock();
     * contains() treats both as known.
     */
    private static HashSet<String> mNotExists;
    private static int counter;
    private static boolean mRecycleOnEvict;

    public static void increaseCounter() {
        counter++;
    }
    /**
     * Never goes below zero. Each time the count reaches zero the cache is cleared and its bitmaps
     * recycled, so callers should pair this with increaseCounter().
     */
    public static void recycleCounter() {
        counter--;
        if (counter <= 0) {
            counter = 0;
            clear();
        }
    }

    private static void create() {
        // Callers test for null before calling, and the test is repeated here under the lock so
        // only one cache is ever built.
        synchronized (ImageCacheManager.class) {
            if(mCache == null) {

                final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024); // KB
                // For example, a 256 MB heap gives 262144 KB and a cache of 32768 KB.
                final int cacheSize = maxMemory / 8;
                mCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        // Sizes are in KB to match cacheSize, so a bitmap under 1 KB counts as 0.
                        return value == null ? 0 : value.getByteCount() / 1024;
                    }

                    @Override
                    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                        super.entryRemoved(evicted, key, oldValue, newValue);
                        // Only bitmaps evicted by clear or release are recycled; ones trimmed for
                        // size, replaced or removed are not, so they stay usable.
                        if (evicted && mRecycleOnEvict){
                            oldValue.recycle();
                        }
                    }
                };
                mNotExists = new HashSet<String>();
            }
        }
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The source bitmap is recycled, so callers must use only the returned one.
        Bitmap newBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        bitmap.recycle();
        return newBmp;
    }

    private static Bitmap loadBitmap(String key) {
        Bitmap bitmap = null;
        CoreActivity main = CoreActivity.getActivity(0);
        String path = CdnUploadTask.getCachePath(main, key);
        // A file that does not exist returns null without being marked in mNotExists; only a file
        // that fails to decode is marked.
        if (new File(path).exists()) {
            Resources resources = main.getResources();
            int maxWidth = resources.getDimensionPixelOffset(R.dimen.chat_max_bubble_width);
            // Reads the bounds first, then clears inJustDecodeBounds so the next decode loads
            // pixels with the sample size chosen for the bubble width.
            BitmapFactory.Options options = AppUtil.decodeBitmapOptionsFromFile(path);
            options.inJustDecodeBounds = false;
            AssistUtil.calculateSample(options, maxWidth, maxWidth);
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                // At density 2, maxSize is 80 px, so an image 40 wide and 120 tall gets a scale of
                // 80 / 40 = 2. The scale is taken from the width when the width is short and from
                // the height otherwise, and aspect ratio is kept.
                int maxSize = (int) (40 * CoreActivity.DEVICE_DENSITY);
                if (options.outWidth < maxSize || options.outHeight < maxSize) {
                    float sc = maxSize;
                    if (options.outWidth < maxSize) {
                        sc /= options.outWidth;
                    } else {
                        sc /= options.outHeight;
                    }
                    bitmap = scaleBitmap(bitmap, sc);
                }
                mCache.put(key, bitmap);
            } else {
                mNotExists.add(key);
            }
        }
        return bitmap;
    }
    /**
     * Keys in mNotExists are not skipped here, so a missed key is looked for on disk again each
     * time.
     */
    public static Bitmap getBitmapFromCache(String key) {
        if(mCache == null) {
            create();
        }
        Bitmap bitmap = mCache.get(key);
        if(bitmap == null) {
            bitmap = loadBitmap(key);
        }
        return bitmap;
    }
    /**
     * Decodes again even on a hit; the put replaces the entry without recycling the old bitmap,
     * because recycling happens only during clear() and release().
     */
    public static Bitmap addBitmapToCache(String key) {
        if(mCache == null) {
            create();
        }
        Bitmap bitmap = loadBitmap(key);
        if (bitmap != null) {
            mNotExists.remove(key);
        }
        return bitmap;
    }

    /**
     * Unlike loadBitmap(), decodes at full size with no sampling, using the path itself as the
     * key.
     */
    private static Bitmap loadImage(String path) {
        Bitmap bitmap = null;
        File file = new File(path);
        if(file.exists()) {
            bitmap = BitmapFactory.decodeFile(path);
            if(bitmap != null) {
                mCache.put(path, bitmap);
            } else {
                mNotExists.add(path);
            }
        }
        return bitmap;
    }
    public static Bitmap getImageFromCache(String path) {
        if(mCache == null) {
            create();
        }
        Bitmap bitmap = mCache.get(path);
        if(bitmap == null) {
            bitmap = loadImage(path);
        }
        return bitmap;
    }
    public static Bitmap addImageToCache(String path) {
        if(mCache == null) {
            create();
        }
        Bitmap bitmap = loadImage(path);
        if (bitmap != null) {
            mNotExists.remove(path);
        }
        return bitmap;
    }

    /**
     * Returns true only the first time for a key and marks it. Later calls return false until an
     * add method or clear() removes the mark.
     */
    public static boolean isNotLock(String key) {
        if(mCache == null) {
            create();
        }
        if(mNotExists.contains(key)) {
            return false;
        } else {
            mNotExists.add(key);
            return true;
        }
    }
    public static boolean contains(String key) {
        // False before the cache exists; true for a cached bitmap or a marked key.
        return mCache != null && (mCache.get(key) != null || mNotExists.contains(key));
    }

    public static void clear() {
        if(mCache != null) {
            synchronized (ImageCacheManager.class) {
                if (mCache != null) { // It may be set null during other thread
                    mRecycleOnEvict = true;
                    mCache.evictAll();
                    mRecycleOnEvict = false;
                    mNotExists.clear();
                }
            }
        }
    }
    public static void release() {
        if(mCache != null) {
            synchronized (ImageCacheManager.class) {
                if (mCache != null) { // It may be set null during other thread
                    mRecycleOnEvict = true;
                    mCache.evictAll(); /** release all of the memory */
                    mRecycleOnEvict = false;
                    // Once it is null, the next get, add or isNotLock call builds a new cache
                    // through create().
                    mCache = null;
                    mNotExists.clear();
                    mNotExists = null;
                }
            }
        }
    }
}
