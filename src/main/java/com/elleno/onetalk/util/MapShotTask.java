/*
 * Takes a map screenshot, draws a marker at its centre, saves it as a JPEG, uploads it through
 * CdnUploadTask and puts the returned url into the shared JsonModal before finishing the activity.
 * onUploadStart is pushed to TaskDispatcher inside a TaskSafeRef, which names onUploadEnd as the
 * follow-up; the single String it declares matches the one-element array that onUploadStart
 * returns.
 */
package com.elleno.onetalk.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elleno.app.CoreActivity;
import com.elleno.map.MapApi;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

public class MapShotTask implements MapApi.MapScreenShotListener {

    private CoreActivity main;
    private JsonModal result;

    public MapShotTask(CoreActivity main, JsonModal result) {
        this.main = main;
        this.result = result;
    }

    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        String url = null;
        if (bitmap != null) {
            TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart",
                    new Class[]{Bitmap.class}, new Object[]{bitmap},
                    "onUploadEnd", new Class[]{String.class}));
        } else {
            // A null screenshot skips the upload and goes straight to finishing, with no url.
            this.onUploadEnd(url);
        }
    }

    public Object[] onUploadStart(Bitmap bitmap) {
        String file = AppUtil.getFilePath(this.main, this.main.getString(R.string.file_map));
        FileOutputStream os = null;
        String url = null;

        try {
            Resources res = this.main.getResources();
            Bitmap display = BitmapFactory.decodeResource(res, R.drawable.marker);
            if (display != null) {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);

                float dw = res.getDimension(R.dimen.map_mark_width);
                float dh = res.getDimension(R.dimen.map_mark_height);
                // Centres the marker. For example, a 1080-pixel-wide shot with a 60-pixel marker
                // gives dx = (1080 - 60) / 2 = 510.
                float dx = (bitmap.getWidth() - dw) / 2;
                float dy = (bitmap.getHeight() - dh) / 2;
                RectF rf = new RectF(dx, dy, dx + dw, dy + dh);
                canvas.drawBitmap(display, null, rf, paint);
            }

            File imageFile = new File(file);
            os = new FileOutputStream(imageFile);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                // Closing and clearing the stream before the upload stops the close after the try
                // block from running a second time. That close still runs when compress fails or
                // an exception is thrown.
                os.close();
                os = null;
                bitmap.recycle();
                url = (String) CdnUploadTask.upload(this.main, imageFile,
                        URLConnection.guessContentTypeFromName(imageFile.getName()), 0);

                if (url != null) {
                    // After a successful upload, the local file is moved to the cache path that
                    // CdnUploadTask derives from the url, and any missing folders are created
                    // first.
                    File dest = new File(CdnUploadTask.getCachePath(this.main, url));
                    File parent = dest.getParentFile();
                    if (!parent.exists()) parent.mkdirs();
                    imageFile.renameTo(dest);
                }
            }

        } catch (Exception e) {
            Logger.t("MapShotTask", "upload map error", e);
        }

        if (os != null) {

            try {
                os.close();
            } catch (Exception e) {
                Logger.t("MapShotTask", "close error", e);
            }
        }
        // After any failure, url is still null.
        return new Object[]{url};
    }

    public void onUploadEnd(String url) {
        // The result is written and the activity finished only while it still has its base layout.
        if(this.main.baseLayout != null){
            if(url != null){
                this.result.put("url", url);
            }
            this.main.finish();
        }
    }
}
