/*
 * Shows a full-screen, swipeable preview of local image files on top of a host container that must
 * be a FixCoreView. show stores the host, the path list, the background colour and the save flag,
 * then initView attaches this layout to the host and builds a ViewPager plus back and save icons.
 * ImageAdapter creates one disabled Button per path, and ButtonViewTarget receives the image Glide
 * loads and sets it as that Button's background. hide or the back icon removes the layout from the
 * host, and refresh swaps the list and rebuilds every page.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.view.AuxiZoomPage;

import java.io.File;
import java.util.List;

/**
 * 大图预览
 */
public class ImageViewPager extends RelativeLayout {
    private ViewGroup mViewGroup;
    private List<String> images;
    private FixCoreView core;
    private boolean needSave;
    private int bgColor;

    public ImageViewPager(@NonNull Context context) {
        super(context);
    }

    public ImageViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses a black background and shows the save icon. The host is cast to FixCoreView, so any
     * other ViewGroup throws ClassCastException; the same holds for the four-argument overload
     * below.
     */
    public void show(ViewGroup viewGroup, List<String> images) {
        this.mViewGroup = viewGroup;
        this.images = images;
        this.bgColor = Color.parseColor("#000000");
        this.needSave = true;
        this.core = (FixCoreView) mViewGroup;
        initView();
    }

    public void show(ViewGroup viewGroup, List<String> images, int bgColor, boolean needSave) {
        this.mViewGroup = viewGroup;
        this.images = images;
        this.bgColor = bgColor;
        this.needSave = needSave;
        this.core = (FixCoreView) mViewGroup;
        initView();
    }

    /**
     * Only detaches from the host; the fields and pages are kept, so show can attach this layout
     * again.
     */
    public void hide() {
        mViewGroup.removeView(this);
    }

    /**
     * Replaces the list and notifies the adapter; because getItemPosition returns POSITION_NONE,
     * every page is dropped and recreated, so a page that showed placeholder text loads its image
     * once the file exists. show must have run first, since the adapter is created there.
     */
    public void refresh(List<String> images) {
        this.images = images;
        mViewPagerAdp.notifyDataSetChanged();
    }

    private ImageAdapter mViewPagerAdp;
    private void initView() {
        // Clearing old children lets show run again without stacking a second pager and icon set;
        // the layout must already be detached from its parent, for example by hide, because adding
        // a view that still has a parent throws IllegalStateException.
        removeAllViews();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mViewGroup.addView(this, 0, lp);

        final ViewPager viewPager = new ViewPager(mViewGroup.getContext());
        viewPager.setTag("page_view");
        mViewPagerAdp = new ImageAdapter();
        viewPager.setAdapter(mViewPagerAdp);
        LayoutParams pageLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The pager fills the layout minus core.getScaledSize(44) above and below and
        // core.getScaledSize(10) at each side; the icons sit in the bottom band.
        int tbPx = core.getScaledSize(44);
        int lrPx = core.getScaledSize(10);
        pageLp.setMargins(lrPx, tbPx, lrPx, tbPx);
        viewPager.setLayoutParams(pageLp);
        viewPager.setCurrentItem(0);

        ImageView ivBack = new ImageView(mViewGroup.getContext());
        ivBack.setImageResource(R.drawable.zoom_back);
        int whPx = core.getScaledSize(32);
        int marginPx = core.getScaledSize(12);
        LayoutParams rlp = new LayoutParams(whPx, whPx);
        rlp.leftMargin = marginPx;
        rlp.bottomMargin = marginPx;
        int mgPx = core.getScaledSize(10);
        // This call sets all four margins to mgPx, so the effective margin on every side is mgPx
        // rather than marginPx.
        rlp.setMargins(mgPx, mgPx, mgPx, mgPx);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ivBack.setLayoutParams(rlp);
        ivBack.setTag("back_view");

        final ImageViewPager pager = this;
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Has the same effect as hide.
                mViewGroup.removeView(pager);
            }
        });

        ImageView ivDown = new ImageView(mViewGroup.getContext());
        ivDown.setImageResource(R.drawable.zoom_save);
        LayoutParams rlpDiv = new LayoutParams(whPx, whPx);
        rlpDiv.rightMargin = marginPx;
        rlpDiv.bottomMargin = marginPx;
        rlpDiv.setMargins(mgPx, mgPx, mgPx, mgPx);
        rlpDiv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlpDiv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ivDown.setLayoutParams(rlpDiv);
        ivDown.setTag("download_view");

        ivDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 从viewpager里取出当前正在显示的图片item
                String currentImage = images.get(viewPager.getCurrentItem());
                // The current page index is used directly as an index into images, and that file
                // is handed to AuxiZoomPage.copy.
                AuxiZoomPage.copy(CoreActivity.getActivity(0), new File(currentImage), 2);
            }
        });

        this.addView(viewPager);
        this.addView(ivBack);
        // The pager and the back icon are always added; the save icon is added only when needSave
        // is true.
        if (needSave) {
            this.addView(ivDown);
        }

        this.setBackgroundColor(bgColor);
        // Being clickable and focusable makes this overlay consume touches on its background so
        // they do not reach views beneath it; bringToFront then raises it above its siblings even
        // though it was inserted at index 0.
        this.setClickable(true);
        this.setFocusable(true);
        this.bringToFront();
    }

    class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing page as gone on
            // notifyDataSetChanged, which is what lets refresh rebuild all pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a disabled Button whose background becomes the image. A path whose file
            // does not exist gets placeholder text and no load request, so that page stays without
            // an image until refresh recreates it.
            Button view = new Button(mViewGroup.getContext());
            view.setEnabled(false);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(bgColor);
            view.setBackground(null);
            ButtonViewTarget btnViewTarget = new ButtonViewTarget(view);

            File file = new File(images.get(position));
            if (!file.exists()) {
                view.setText("正在加载");
            } else {
                view.setText("");
                String url = images.get(position);
                // The path string is passed to Glide unchanged, and dontAnimate turns off Glide's
                // transition animation for this load.
                Glide.with(mViewGroup.getContext()).load(url)
                        .dontAnimate().into(btnViewTarget);
            }
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Glide target that sets the loaded drawable as the Button's background; View.setBackground
     * exists only from API 16, so on older devices the drawable is not applied and the page stays
     * empty.
     */
    class ButtonViewTarget extends ViewTarget<Button, GlideDrawable> {
        public ButtonViewTarget(Button view) {
            super(view);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
            Button button = getView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                button.setBackground(resource);
            }
        }
    }
}
