/*
 * Starts the image editor on a file and, through the TaskPort, posts the edited file's path (or
 * null) to the front layout under the key "camera". launch(CoreActivity, String) derives an output
 * path, removes any old file at that path, installs an ImageEditor that remembers it, and only
 * then starts the editor. response later checks whether that output file exists.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.imageeditor.IMGEditActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.RecordActivity;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.social.CommonUtil;
import com.elleno.util.DataUtil;

import java.io.File;

public class ImageEditor implements TaskPort {
    public static final int REQUEST_IMAGE_EDITOR = 0x0f6;

    private TaskActivity main;
    private String src;

    private ImageEditor(TaskActivity main, String editPath) {
        this.main = main;
        this.src = editPath;
    }

    /**
     * Plain launcher with no task port; the result reaches the activity under
     * REQUEST_IMAGE_EDITOR. MatisseEditor uses this launcher directly.
     */
    public static void launch(Activity main, String srcPath, String dstPath) {
        Intent intent = new Intent(main, IMGEditActivity.class);
        Uri uri = Uri.parse("file://" + srcPath);
        intent.putExtra("IMAGE_URI", uri);
        intent.putExtra("IMAGE_SAVE_PATH", dstPath);
        main.startActivityForResult(intent, REQUEST_IMAGE_EDITOR);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static void launch(CoreActivity main, String srcPath) {
        if(main instanceof TaskActivity) {
            // When called from a RecordActivity, the port and the editor go to its parent, which
            // must itself be a TaskActivity for the cast below to work.
            if(main instanceof RecordActivity) {
                ((RecordActivity) main).setToEditor(true);
                main = main.parent;
            }
            TaskActivity tMain = (TaskActivity) main;
            // Cuts at the last dot of the file name, so "/a.b/c.png" becomes "/a.b/c_crop.jpg"; dots
            // in directory names are kept.
            int pos = srcPath.lastIndexOf('.');
            // A dot before the last slash belongs to a directory, so "/a.b/c" has no extension and
            // becomes "/a.b/c_crop.jpg".
            if(pos < srcPath.lastIndexOf('/')) pos = -1;
            String base = (pos == -1 ? srcPath : srcPath.substring(0, pos));
            String editPath = base + "_crop.jpg";
            // Removing any leftover output means the isFile check in response passes only for a
            // file the editor wrote this time.
            DataUtil.deleteFile(new File(editPath), false);
            tMain.setTaskPort(new ImageEditor(tMain,  editPath));

            try {
                launch(main, srcPath, editPath);
            }
            catch(Exception ex) {
                CommonUtil.toast(R.string.error_opening);
                // On a failed launch the port is dropped and null is posted under "camera", just
                // as an unsuccessful response would do.
                tMain.setTaskPort(null);
                main.baseLayout.postToFront(null, "camera");
            }
        }
    }

    @Override
    public void cancel() {
        main.baseLayout.postToFront(null, "camera");
    }

    @Override
    public void response(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored and leave this port in place.
        if(requestCode == REQUEST_IMAGE_EDITOR) {
            main.setTaskPort(null);
            String res = null;
            File file = new File(src);
            if (resultCode == Activity.RESULT_OK && file.isFile()) {
                res = src;
            }
            main.baseLayout.postToFront(res, "camera");
        }
    }
}
