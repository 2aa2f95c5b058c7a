/*
 * Builds a bottom sheet over a shaded full-screen layer. The sheet holds an optional head with
 * title, close and right buttons and a divider, then a content page created by name through
 * main.getView and sized from pageHeight, from half, or to wrap content. The input JsonModal is
 * read by stepping into nested modals with asModal and back out with pop, so the head keys are
 * read inside "head". Touches on the shade and the close button post "liveBack" upward. Other head
 * buttons and unknown messages go to the page when it implements AuxiPost, and onShow caps the
 * sheet at maxHeight after measurement.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.EasyTouchEvent;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;

/**
 * 底部弹出子窗口。
 */
public class AuxiLiveBottomView implements AuxiPort, AuxiPost, OnShowEvent, View.OnTouchListener, View.OnClickListener {
    public static final String HEAD_RIGHT = "right";//右侧按钮
    public static final String HEAD_CLOSE = "close";//左侧关闭按钮
    private CoreModal modal;
    private View mPage;
    /**
     * Null when cancelTap is true, which turns off closing by tapping the shade.
     */
    private EasyTouchEvent tap;
    private TextView tvTitle;
    /**
     * Height cap in pixels applied in onShow; 0 means no cap.
     */
    private int maxHeight;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        CoreActivity main = modal.getMain();

        maxHeight = data.optInt("maxHeight");

        AuxiLayout rootView = new AuxiLayout(main);
        rootView.setBackgroundColor(AppUtil.getResColor(main, R.color.alert_shadow));
        AuxiLinear mContent;

        mContent = new AuxiLinear(main);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setBackground(AppUtil.getResDrawable(main, R.drawable.round_button_bg_white));
        mContent.setClickable(true);

        if (!data.optBoolean("cancelTap", false))
            tap = new EasyTouchEvent();

        // asModal steps into head, so the text read for the title below comes from inside it. The
        // pop at the end of this block returns to the top level.
        if (data.asModal("head") != null) {//标题栏
            int titleHeight = main.getResDimensionPixelSize(R.dimen.title_height);
            int dividerHeight = main.getResDimensionPixelSize(R.dimen.page_content_divider_height);
            FrameLayout mHead = new FrameLayout(mContent.getContext());
            tvTitle = new TextView(mHead.getContext());
            tvTitle.setText(data.optString("text"));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mHead.addView(tvTitle, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));

            // A close entry with text becomes a text button. Without text it becomes an image
            // button using resId, or the default close icon when resId is missing.
            if (data.asModal(HEAD_CLOSE) != null) {//关闭按钮
                if (data.exist("text")) {
                    PressTextView tvLeft = new PressTextView(mHead.getContext());
                    tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tvLeft.setGravity(Gravity.CENTER);
                    tvLeft.setTag(HEAD_CLOSE);
                    tvLeft.setText(data.optString("text"));
                    tvLeft.setOnClickListener(this);
                    mHead.addView(tvLeft, new FrameLayout.LayoutParams(
                            titleHeight, titleHeight));
                } else {
                    PressImageView ivLeft = new PressImageView(mHead.getContext());
                    ivLeft.setTag(HEAD_CLOSE);
                    ivLeft.setImageResource(data.optInt("resId",
                            R.drawable.navi_close));
                    ivLeft.setOnClickListener(this);
                    mHead.addView(ivLeft, new FrameLayout.LayoutParams(
                            titleHeight, titleHeight));
                }

                data.pop();
            }

            // resId takes priority over text for the right button. With neither, no button is
            // added, but the entry is still popped.
            if (data.asModal(HEAD_RIGHT) != null) {
                if (data.exist("resId")) {
                    PressImageView ivRight = new PressImageView(mHead.getContext());
                    ivRight.setTag(HEAD_RIGHT);
                    ivRight.setImageResource(data.optInt("resId"));
                    ivRight.setOnClickListener(this);
                    mHead.addView(ivRight, new FrameLayout.LayoutParams(
                            titleHeight, titleHeight, Gravity.RIGHT));
                } else if (data.exist("text")) {
                    PressTextView tvRight = new PressTextView(mHead.getContext());
                    tvRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tvRight.setGravity(Gravity.CENTER);
                    tvRight.setTag(HEAD_RIGHT);
                    tvRight.setText(data.optString("text"));
                    tvRight.setTextColor(main.getResColor(R.color.title_wrap));
                    tvRight.setOnClickListener(this);
                    mHead.addView(tvRight, new FrameLayout.LayoutParams(
                            titleHeight, titleHeight, Gravity.RIGHT));
                }

                data.pop();
            }

            mContent.addView(mHead, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, titleHeight));

            View divider = new View(mHead.getContext());
            divider.setBackgroundColor(main.getResColor(R.color.page_content_divider));
            mContent.addView(divider, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));

            data.pop();
        }

        mPage = main.getView(data.optString("view"),//内容窗口
                modal.getFix(), 0, 0, data.optModal("extra"));

        int size;
        // When a head was added, the title height is taken out of pageHeight; at this point
        // mContent has children only in that case. Example: pageHeight 800 with a 96-pixel title
        // leaves 704 for the page.
        if (data.exist("pageHeight")) {
            size = data.getInt("pageHeight");
            if (mContent.getChildCount() > 0)
                size -= main.getResDimensionPixelSize(R.dimen.title_height);
        }
        else if (data.optBoolean("half"))
            size = main.getScreenHeight() / 2;
        else size = FrameLayout.LayoutParams.WRAP_CONTENT;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, size);

        // The bottom margin defaults to 16 before scaling.
        int bottom = data.optInt("bottom", 16);
        lp.bottomMargin = modal.getScaledSize(bottom);
        mContent.addView(mPage, lp);

        rootView.addView(mContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        rootView.setAgency(this);
        rootView.setOnTouchListener(this);
        return rootView;
    }

    private void hideSoftKeyboard(View view) {
        CoreActivity main = modal.getMain();
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getTag() != null)
            hideSoftKeyboard(view);
        else if (tap != null && tap.touchEvent(motionEvent)) {
            if (mPage.getTag() == null)
                modal.post(null, "liveBack");
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Head buttons are told apart by tag. Any button other than close is passed to the page as
        // a message with the tag as target, such as "right", and null data.
        if (TextUtils.equals(HEAD_CLOSE, String.valueOf(view.getTag())))
            modal.post(null, "liveBack");
        else if (mPage instanceof AuxiPost)
            ((AuxiPost) mPage).onMessage(mPage, null, String.valueOf(view.getTag()));
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // liveBack from the page is passed on to the host unchanged.
        if (TextUtils.equals(target, "liveBack"))
            modal.post(null, target);
        else if (TextUtils.equals(target, "adjust_keyboard")) {
            // A positive height means the keyboard opened and 0 or less means it closed. The view
            // tag makes each direction apply only once, so the margin shifts up by the keyboard
            // height and back down by the same amount. The down step reverses the height stored
            // in the tag.
            int keyboardHeight = Integer.parseInt(data);
            int shift = keyboardHeight;
            if (keyboardHeight > 0) {
                if (view.getTag() != null)//已响应过keyboard_up
                    return;
                view.setTag(keyboardHeight);
            } else {//收回了键盘，恢复布局
                if (view.getTag() == null)//未响应过keyboard_up
                    return;
                shift = -(Integer) view.getTag();
                view.setTag(null);
                //取消当前组的焦点，避免再次弹出键盘
                modal.getFix().requestFocus();
            }

            // The view must sit in a FrameLayout. Example: a keyboard height of 600 moves the
            // margin from 16 to 616, and a later 0 restores 16.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.bottomMargin += shift;
            view.setLayoutParams(lp);
        } else if (TextUtils.equals(target, "title")) {
            // The title is reset only when the text differs, and only if a head created it.
            if (tvTitle != null && !TextUtils.equals(data, tvTitle.getText().toString()))
                tvTitle.setText(data);
        } else if (mPage instanceof AuxiPost) {
            ((AuxiPost) mPage).onMessage(mPage, data, target);
        }
    }

    /**
     * Runs after measurement: if the content column is taller than maxHeight, its height is fixed
     * at maxHeight; it is never made taller. Example: a measured height of 1400 with a cap of 1000
     * sets the height to 1000.
     */
    @Override
    public void onShow(View view) {
        if (maxHeight != 0) {
            View parent = (View) mPage.getParent();
            if (parent.getMeasuredHeight() > maxHeight) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
                params.height = maxHeight;
                parent.setLayoutParams(params);
            }
        }
    }
}
