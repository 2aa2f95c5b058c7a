/*
 * Background task that downloads an image and shows it in an ImageView. params[0] is the
 * CoreActivity, params[1] the link and the cache key, and an optional params[2] is an Integer
 * rotation angle. When the hint is to be hidden and the link contains "://", the file is fetched
 * with downloadAbsolute; otherwise it goes through download(), where the file may be rotated on
 * disk first. In both cases the bitmap comes from ImageCacheManager.addBitmapToCache(), which
 * always decodes afresh.
 */
package com.elleno.onetalk.fix;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<Object, Integer, Bitmap> {

	/**
	 * Held weakly so a pending task does not keep the view alive; if the view has been collected,
	 * the result is dropped.
	 */
	private WeakReference<ImageView> mReference;

	//是否要隐藏类似<加载中>的提示标签
	private boolean isHideHint;
	
	public ImageLoadTask(ImageView imageView){
		this(imageView, false);
	}
	
	public ImageLoadTask(ImageView imageView, boolean isHideHint){
		mReference = new WeakReference<ImageView>(imageView);
		this.isHideHint = isHideHint;
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		Bitmap bitmap = null;

        CoreActivity main = (CoreActivity) params[0];
        String link = (String) params[1];
		// The absolute-link path is taken only when isHideHint is set, and it ignores any rotation
		// argument; without the flag, absolute links also go through download().
		if (isHideHint && link.indexOf("://") != -1) { // absolute link
			File file = CdnDownloadTask.downloadAbsolute(main, link);
            if (file != null) {
                bitmap = ImageCacheManager.addBitmapToCache(link);
            }
		} else {
            File file = CdnDownloadTask.download(main, link);
            if (file != null) {
                //可选的第三个参数为旋转角度
                if (params.length > 2) {
                    String path = file.getAbsolutePath();
                    // Rotating the file before the cache decodes it means the cached bitmap is
                    // already rotated.
                    AssistUtil.rotateBitmap(path, (Integer) params[2]);
                }
                bitmap = ImageCacheManager.addBitmapToCache(link);
            }
        }
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		/** 如果任务被取消了，那么强制停止任务 */
		if (!isCancelled()) {

			ImageView imageView = mReference.get();
			if (imageView != null && bitmap != null) {
				if (isHideHint) { //隐藏前面的加载提示标签
					ViewGroup parent = (ViewGroup) imageView.getParent();
					int pos = parent.indexOfChild(imageView);
					// Hides the sibling just before this view, which is taken as the hint label.
					// It is only done when the view is at index 1 or later.
					if (pos > 0) {
						parent.getChildAt(pos - 1).setVisibility(View.GONE);
					}
				}
				imageView.setImageBitmap(bitmap);
				// The view is made visible only when a bitmap arrived; on failure it keeps its
				// earlier image and visibility.
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}
}
