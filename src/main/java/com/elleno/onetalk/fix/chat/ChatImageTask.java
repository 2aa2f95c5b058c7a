/*
 * Downloads one chat image off the main thread and, on success, tells a chat content callback
 * which message id finished. execute takes the CoreActivity, the image path and an optional
 * Integer limit; paths containing "://" go through downloadAbsolute with no rotation, other paths
 * through download and then rotateBitmap when a limit is given. The callback is held weakly so a
 * pending task does not keep it alive.
 */
package com.elleno.onetalk.fix.chat;

import android.os.AsyncTask;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class ChatImageTask extends AsyncTask<Object, Integer, Boolean> {
    private WeakReference<ChatContentAdapter.Callbacks> mReference;
    private long mId;

    public ChatImageTask(ChatContentAdapter.Callbacks callbacks, long id) {
        mReference = new WeakReference<>(callbacks);
        mId = id;
    }

    @Override
    protected Boolean doInBackground(Object... args) {
        Boolean result = Boolean.FALSE;
        CoreActivity main = (CoreActivity) args[0];
        String path = (String) args[1];

        // 绝对地址直接下载，不做旋转
        if (path.indexOf("://") != -1) {
            File file = CdnDownloadTask.downloadAbsolute(main, path);
            if (file != null) {
                result = Boolean.TRUE;
            }
        } else {
            // 下载图片
            File file = CdnDownloadTask.download(main, path);
            if (file != null) {
                // 检测参数，是否需要旋转图片
                if (args.length > 2) {
                    String filePath = file.getAbsolutePath();
                    Integer limit = (Integer) args[2];
                    AssistUtil.rotateBitmap(filePath, limit);
                }
                result = Boolean.TRUE;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!isCancelled()) {
            ChatContentAdapter.Callbacks callbacks = mReference.get();
            // result is only ever Boolean.TRUE or Boolean.FALSE, so the identity check matches a
            // successful download; a cancelled task or a collected callback gets no notice.
            if (result == Boolean.TRUE) {
                if (callbacks != null) {
                    callbacks.onImageLoaded(mId);
                }
            }
        }
    }
}
