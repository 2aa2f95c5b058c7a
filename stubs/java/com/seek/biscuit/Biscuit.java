// Stand-in for Biscuit (com.seek.biscuit, an image compressor served by no registry): a small working
// replacement over the framework's BitmapFactory that scales images down and writes them as JPEG.
package com.seek.biscuit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Biscuit {
    private static final int MAX_SIDE = 1920;
    private static final int QUALITY = 80;

    private final File cacheDir;
    private final List<String> paths;

    private Biscuit(File cacheDir, List<String> paths) {
        this.cacheDir = cacheDir;
        this.paths = paths;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private static File getCacheDir(Context context) {
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "biscuit");
    }

    /** Deletes compressed files older than the given days. */
    public static void clearCache(Context context, int days) {
        File[] files = getCacheDir(context).listFiles();
        if (files == null) return;
        long limit = System.currentTimeMillis() - days * 24L * 3600000L;
        for (File file : files) {
            if (file.lastModified() < limit) file.delete();
        }
    }

    /** result[i] is the compressed path of the i-th image, or its own path when not smaller. */
    public void syncCompress(String[] result) {
        for (int i = 0; i < paths.size() && i < result.length; i++) result[i] = compress(paths.get(i));
    }

    /** Replaces each path of the list by its compressed path. */
    public void syncCompress(List<String> result) {
        for (int i = 0; i < paths.size() && i < result.size(); i++) result.set(i, compress(paths.get(i)));
    }

    private String compress(String path) {
        File src = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return path;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return path;
        cacheDir.mkdirs();
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        File dst = new File(cacheDir, (dot > 0 ? name.substring(0, dot) : name) + "_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } catch (Exception e) {
            return path;
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) { }
        }
        if (dst.length() == 0 || dst.length() >= src.length()) {
            dst.delete();
            return path;
        }
        return dst.getAbsolutePath();
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();

        Builder(Context context) {
            this.context = context;
        }

        public Builder path(String path) {
            paths.add(path);
            return this;
        }

        public Builder path(List<String> list) {
            paths.addAll(list);
            return this;
        }

        public Biscuit build() {
            return new Biscuit(getCacheDir(context), paths);
        }
    }
}
