/*
 * Keeps avatar bitmaps in memory, keyed by user id. A failed lookup is stored as Boolean.FALSE, so
 * later calls return null at once instead of loading again. Only the load variant tries a second
 * load with AccountUtil's final flag set to true. On the main looper that load goes through a
 * TaskReflex passed to TaskDispatcher.join; on other threads it runs in place. Afterwards the
 * cache is read again.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.os.Looper;

import com.elleno.app.CoreActivity;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.util.HashMap;

/**
 * 头像缓存
 */
public class BitmapCache {
    /**
     * Each value is either a Bitmap or Boolean.FALSE; FALSE entries stay until clear, so a failed
     * uid is not retried even when load is true.
     */
    private HashMap<String, Object> cache = new HashMap<>();
    private CoreActivity main = CoreActivity.getActivity(0);

    public Bitmap getAvatar(String uid, boolean load, int pad) {
        Bitmap bmp = null;
        Object obj = cache.get(uid);
        if (obj != null) {
            bmp = obj instanceof Bitmap ? (Bitmap) obj : null;
        } else {
            bmp = AccountUtil.loadAvatar(main, uid, pad, false);
            if (bmp != null) {
                cache.put(uid, bmp);
            } else {
                cache.put(uid, Boolean.FALSE);
                if (load) {
                    // On the main looper the retry is wrapped in a TaskReflex given to
                    // TaskDispatcher.join with 10000; the cache is then read to see whether a
                    // bitmap arrived.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        TaskReflex task = new TaskReflex(this,
                                "loadAvatar", new Class[]{String.class, int.class},
                                new Object[]{uid, pad});
                        TaskDispatcher.join(task, 10000);
                    } else {
                        loadAvatar(uid, pad);
                    }
                    obj = cache.get(uid);
                    bmp = obj instanceof Bitmap ? (Bitmap) obj : null;
                }
            }
        }
        return bmp;
    }

    public Bitmap getAvatar(String uid, boolean load) {
        return getAvatar(uid, load, 0);
    }

    /**
     * Called by name through reflection with (String, int) parameters, so renaming it or changing
     * its signature breaks the main-thread path of getAvatar.
     */
    public void loadAvatar(String uid, int pad) {
        Bitmap bmp = AccountUtil.loadAvatar(main, uid, pad, true);
        if (bmp != null)
            cache.put(uid, bmp);
    }

    /**
     * Same caching rule as above, but the bitmap is built from the supplied JSON and no second
     * load is tried.
     */
    public Bitmap getAvatar(String uid, JsonModal json, int pad) {
        Bitmap bmp = null;
        Object obj = cache.get(uid);
        if (obj != null) {
            bmp = obj instanceof Bitmap ? (Bitmap) obj : null;
        } else {
            bmp = AccountUtil.loadAvatar(json, pad);
            if (bmp != null) {
                cache.put(uid, bmp);
            } else {
                cache.put(uid, Boolean.FALSE);
            }
        }
        return bmp;
    }

    /**
     * Recycles every cached bitmap, so bitmaps handed out earlier must no longer be drawn.
     */
    public void clear() {
        if (cache.size() > 0) {
            for (Object object : cache.values()) {
                if (object instanceof Bitmap) {
                    ((Bitmap) object).recycle();
                }
            }
            cache.clear();
        }
    }
}
