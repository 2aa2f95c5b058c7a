/*
 * Adds an edit action to Matisse's preview screen and makes later selections return the edited
 * images. onCreatePreview puts a hidden edit label into the bottom toolbar. onUpdatePreview tracks
 * the item on screen and shows the label only for images, and a click sends that image to the
 * image editor with an output path in the cache. onPreviewResult swaps the edited file into the
 * pager and records it by item id. onUpdateMedia rewrites matching items from that record until
 * reset clears it.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.charles.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumEditor;
import com.zhihu.matisse.internal.ui.adapter.PreviewPagerAdapter;

import java.io.File;
import java.util.HashMap;

public class MatisseEditor implements AlbumEditor {

    private Item mCurItem;
    /**
     * Output path of the edit in progress; set on click and cleared once an OK result is handled.
     */
    private String mEditPath;
    /**
     * Edited items keyed by item id; created on the first successful edit and dropped by reset.
     */
    private HashMap<Long, Item> mChanged;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreatePreview(View view) {
        // edit layout
        Context context = view.getContext();
        RelativeLayout parent = (RelativeLayout) view.getParent();
        ViewGroup bottomBar = (ViewGroup) parent.findViewById(R.id.bottom_toolbar);

        TextView editable = new TextView(context);
        editable.setText("编辑");
        editable.setId(com.elleno.onetalk.app.ydyj.R.id.tv_edit);
        editable.setTextSize(16);
        editable.setTextColor(0xffffffff);
        // Scales 6 by DEVICE_DENSITY, so a density of 3 gives 18 pixels of padding on each side.
        int pad = (int)(CoreActivity.DEVICE_DENSITY * 6f);
        editable.setPadding(pad, pad, pad, pad);
        // Stays hidden until onUpdatePreview sees an image item.
        editable.setVisibility(View.INVISIBLE);
        editable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is launched before onUpdatePreview has set a current item.
                if(mCurItem == null) return;
                try {
                    Activity main = (Activity) v.getContext();

                    String srcPath = AppUtil.getAbsolutePath(main, mCurItem.uri);
                    if(srcPath == null) return;

                    // Keeps only the file name, so a source "/sd/x/y.jpg" is edited into the cache
                    // path built from "editor/y.jpg".
                    int pos = srcPath.lastIndexOf('/') + 1;
                    mEditPath = AssistUtil.getCachePath(main, "editor/" + srcPath.substring(pos));

                    // 实例化编辑Activity并打开界面
                    ImageEditor.launch(main, srcPath, mEditPath);
                }
                catch(Exception ex) {
                    CommonUtil.toast(com.elleno.onetalk.app.ydyj.R.string.error_opening);
                }
            }
        });

        FrameLayout.LayoutParams lParam;
        // With the original-size option on, the label sits at the left with a margin of 64 scaled
        // by DEVICE_DENSITY; otherwise it is centred in the toolbar.
        if(SelectionSpec.getInstance().originalable) {
            lParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
            lParam.leftMargin = (int)(CoreActivity.DEVICE_DENSITY * 64f);
        }
        else {
            lParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        }
        bottomBar.addView(editable, lParam);
    }

    @Override
    public void onUpdatePreview(View preview, Item item) {
        mCurItem = item;
        // The label is found through the preview's parent, the same parent under whose bottom
        // toolbar onCreatePreview added it.
        View edit = ((View)preview.getParent()).findViewById(com.elleno.onetalk.app.ydyj.R.id.tv_edit);
        if(item.isImage()) {
            if(edit.getVisibility() != View.VISIBLE) {
                edit.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(edit.getVisibility() == View.VISIBLE) {
                edit.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPreviewResult(View preview, int requestCode, int resultCode, Intent data) {
        // Only an OK result with a current item and a pending output path is applied.
        if (resultCode == Activity.RESULT_OK && mCurItem != null && mEditPath != null) {
            File file = new File(mEditPath);
            if (file.exists()) {
                ViewPager pager = (ViewPager) preview;
                PreviewPagerAdapter adapter = (PreviewPagerAdapter) pager.getAdapter();
                // The new item keeps the old id so that onUpdateMedia can match it in the
                // selection later; its size and duration are zero.
                Item newItem = new Item(mCurItem.id,
                        "file://" + mEditPath,
                        "image/jpeg", 0, 0);
                adapter.updateItem(mCurItem, newItem);  // 预览界面更新
                if (mChanged == null) {
                    mChanged = new HashMap<>();
                }
                mChanged.put(newItem.id, newItem);      // 记录修改后，后续的选择回调重载返回值
            }
            // Cleared even when no output file appeared, so a path from an earlier click is never
            // reused.
            mEditPath = null;
        }
    }

    @Override
    public void onUpdateMedia(Item item) {
        if (mChanged == null) return;

        Item tmp = mChanged.get(item.id);
        if (tmp == null) return;

        // Copies the recorded fields into the caller's item in place, so the selection hands back
        // the edited file instead of the original.
        item.id = tmp.id;
        item.uri = tmp.uri;
        item.size = tmp.size;
        item.duration = tmp.duration;
    }

    @Override
    public boolean onPlayVideo(View view, Item item) {
        ((VideoView) view).setVideoURI(item.uri);
        ((VideoView) view).start();
        return true;
    }

    @Override
    public void reset() {
        // Discards the current item and every recorded edit.
        mCurItem = null;
        if (mChanged != null) {
            mChanged.clear();
            mChanged = null;
        }
    }
}
