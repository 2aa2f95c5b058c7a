/*
 * Full-screen pager for viewing several images, each kept locally under a cache path derived from
 * its URL. onLoad maps every URL in "urls" to its cache path, starts a background download for
 * each file not yet present, and places a ViewPager under the page's controls. ImageAdapter shows
 * a zoomable image for a cached file and a "下载中" placeholder otherwise. When a download finishes,
 * notifyDataSetChanged rebuilds the pages so the placeholder becomes the image. The buttons close
 * the page, copy the current image, or pass entry on before closing.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.ImageZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AuxiMultiZoomPage implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
    private CoreActivity main;
    private TextView tipView;
    private ViewPager viewPager;
    private ImageAdapter imageAdapter;
    /**
     * One cache path per non-null URL, in array order; pager positions index into this list.
     */
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Target passed on by the "more" button, which is shown only when this is non-null.
     */
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal core = new CoreModal(handle);
        main = core.getMain();

        AuxiLayout view = (AuxiLayout) core.getScaledLayout(R.layout.auxi_zoom_view);
        view.setAgency(this);
        view.setOnTouchListener(this);
        view.findViewById(R.id.zoom_back).setOnClickListener(this);
        View saveView = view.findViewById(R.id.zoom_save);
        saveView.setOnClickListener(this);
        tipView = (TextView) view.findViewById(R.id.zoom_text);

		/* 1. 关联图片地址列表 */
        imagePaths.clear();
        JSONArray urlsArr = data.optJsonArray("urls");
        // Paths are added even for files still downloading, so the page count is fixed from the
        // start and only page contents change as downloads finish.
        for(int i=0; i<urlsArr.length(); i++) {
            String url = urlsArr.optString(i);
            if (url != null) {
                String filePath = CdnUploadTask.getCachePath(main, url);
                imagePaths.add(filePath);
                if (!new File(filePath).exists()) {
                    download(url); //异步下载文件
                }
            }
        }
        if (data.optBoolean("notSaved")) {
            saveView.setOnClickListener(null);
            saveView.setVisibility(View.GONE);
        }

        entry = data.optString("entry");
        if (entry != null) {
            View v = view.findViewById(R.id.zoom_more);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        }

		/* 2. 构造图片查看控件 */
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewPager = new ViewPager(main);
        // Index 0 puts the pager first among the layout's children, under the inflated buttons and
        // text, which are drawn after it.
        view.addView(viewPager,0,lp);
        // Scaled padding of 40 above and below, none at the sides.
        int tbPx = core.getScaledSize(40);
        int lrPx = core.getScaledSize(0);
        viewPager.setPadding(lrPx, tbPx, lrPx, tbPx);
        viewPager.setCurrentItem(0);
        imageAdapter = new ImageAdapter();
        viewPager.setAdapter(imageAdapter);
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoom_back:
                main.finish();
                break;
            case R.id.zoom_save:
                // The path check alone does not guarantee a file, because a download may still be
                // running; copy() checks that the file exists.
                if (imagePaths.get(viewPager.getCurrentItem()) != null) {
                    copy();
                }
                break;
            case R.id.zoom_more:
                main.setFreePost(true, null, entry);
                main.finish();
                break;
        }
    }

    @Override
    public void destroy() {
        /* 释放引用 */
        main = null;
        if (viewPager != null) {
            ViewGroup group = (ViewGroup) tipView.getParent();
            group.removeView(viewPager);
            viewPager = null;
        }
    }

    private void copy() {
        File src = new File(imagePaths.get(viewPager.getCurrentItem()));
        if (!src.exists()) {
            CommonUtil.toast("图片无法找到");
        } else {
            AuxiZoomPage.copy(main, src,0);
        }
    }

    /**
     * Queues onStartDownload(url) through TaskDispatcher, naming the method and its parameter
     * types for TaskSafeRef. The Object[] it returns matches the single File parameter of
     * onCompleteDownload.
     */
    private void download(String url) {
        TaskDispatcher.push(new TaskSafeRef(this,
                "onStartDownload", new Class[]{String.class}, new Object[]{url},
                "onCompleteDownload", new Class[]{File.class} ));
    }
    public Object[] onStartDownload(String url) {
        File tmp = CdnDownloadTask.download(main, url);
        return main != null ? new Object[]{tmp} : null;
    }
    /**
     * A null file means the download failed. Otherwise the adapter is notified so that every page
     * is recreated.
     */
    public void onCompleteDownload(File tmp) {
        if (tmp == null) {
            CommonUtil.toast("下载失败");
        } else {
            imageAdapter.notifyDataSetChanged();
        }
    }



    /**
     * Serves one page per entry in imagePaths.
     */
    class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            String filePath = imagePaths.get(position);
            // Existence is checked at each instantiation, so a page created before its download
            // completes shows the placeholder until the next rebuild.
            if (new File(filePath).exists()) {
                ImageZoomView zoomView = new ImageZoomView(main);
                view = zoomView;
                Bitmap big = AssistUtil.decodeBigBitmap(filePath);
                // If decoding fails, the zoom view is still added, but empty.
                if (big != null) {
                    zoomView.setImage(big);
                }
                container.addView(view);
            } else {
                TextView loadingView = new TextView(main);
                view = loadingView;

                loadingView.setText("下载中");
                loadingView.setTextColor(Color.parseColor("#FFFFFF"));
                // 10 dp is converted to pixels with rounding: at density 3, 10 × 3 + 0.5 = 30.5,
                // which truncates to 30. That number goes to setTextSize, which reads it as sp.
                int dpSize = 10;
                float scale = main.getResources().getDisplayMetrics().density;
                int pxSize = (int) (dpSize * scale + 0.5f);
                loadingView.setTextSize(pxSize);
                loadingView.setGravity(Gravity.CENTER);
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
