/*
 * Floating button column for the reminder screen. onLoad builds a vertical layout whose child 0 is
 * a hidden round meeting button and child 1 is the main edit button. A long press on the main
 * button expands the column: it shows the meeting button, swaps the icon and lays a tinted shadow
 * over the web view's wrapper. Tapping the shadow, a second long press, an incoming message or an
 * action button collapses it again. The main button's tag holds the expanded state (Boolean.TRUE
 * or null), and expand and collapse both depend on that fixed child order. Actions open further
 * pages by passing a JSON description to AjwxUtil.runAjwxTask.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebRootWrap;

/**
 * 今明提醒组件-浮动按钮
 */
public class AuxiRecentFloat implements AuxiPort, AuxiPost, View.OnClickListener, View.OnLongClickListener {
    /**
     * Set in onLoad and read by every later handler, so no click or message can be handled before
     * onLoad has run.
     */
    private AuxiModal modal;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        CoreActivity main = modal.getMain();
        // Each button's side equals the title bar height, and the bottom gap is 8dp scaled by
        // density, so a density of 3.0 gives 24 px.
        int size = main.getResources().getDimensionPixelOffset(R.dimen.title_height);
        int bottom = (int) (CoreActivity.DEVICE_DENSITY * 8.0f);

        AuxiLinear ll = new AuxiLinear(main);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setAgency(this);

        FrameLayout flMeeting = new FrameLayout(main);
        Drawable d = main.getResDrawable(R.drawable.round_float_button_bg);
        // The cast assumes the resource is a GradientDrawable, whereas loadImage checks the type
        // first.
        GradientDrawable g = (GradientDrawable) d;
        // mutate gives this drawable its own state, so recolouring it white leaves other drawables
        // loaded from the same resource unchanged.
        g.mutate();
        g.setColor(0xffffffff);
        AppUtil.setBackgroundDrawable(flMeeting, d);
        // The ids 1, 2 and 10 given to views in this file are the cases onClick switches on.
        flMeeting.setId(2);
        flMeeting.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the meeting button's space in the column, so the main
        // button stays put when it appears.
        flMeeting.setVisibility(View.INVISIBLE);

        ImageView iv = new ImageView(flMeeting.getContext());
        iv.setImageResource(R.drawable.navi_meeting);
        int meetingSize = getCore().getScaledSize(36);
        flMeeting.addView(iv, new FrameLayout.LayoutParams(meetingSize, meetingSize, Gravity.CENTER));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.bottomMargin = bottom;
        ll.addView(flMeeting, lp);

        // A bg of 0 skips the recolouring and leaves the resource's own colour.
        iv = loadImage(main, 0);
        iv.setImageResource(R.drawable.home_edit1);
        iv.setId(1);
        iv.setOnClickListener(this);
        iv.setOnLongClickListener(this);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(size, size);
        ll.addView(iv, lp1);

        return ll;
    }

    /**
     * Opens the live-creation page in TaskActivity. The nested head entry titles it "创建会议" or
     * "创建直播", and liveFlag is 2 for a meeting and 1 for a live.
     */
    private void createLive(boolean isMeeting) {
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("key", AuxiLiveNewPage.class.getSimpleName());
        jsonModal.put("intent", "TaskActivity");
        jsonModal.put("post_data", "onClickHead(2)");

        jsonModal.push("extra", false);
        jsonModal.push("head", false);
        jsonModal.put("key", "AuxiTitleBarT1");
        jsonModal.put("text", String.format("创建%s", isMeeting ? "会议" : "直播"));
        jsonModal.pop();
        jsonModal.put("entry", "recent_changed");
        jsonModal.put("liveFlag", isMeeting ? 2 : 1);
        jsonModal.pop();

        AjwxUtil.runAjwxTask(modal.getParent(), "open", jsonModal, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 1:
                // A non-null tag means the column is expanded, so it is folded before the reminder
                // page opens; in the folded state the tap opens the page directly.
                if (v.getTag() != null) {
                    collapse((ViewGroup) v.getParent());
                }
                this.open(AuxiRecentT1Page.class);
                break;
            case 2: {
                collapse((ViewGroup) v.getParent());
                createLive(true);
                break;
            }
            case 3: {
                collapse((ViewGroup) v.getParent());
                this.open(AuxiRecentT3Page.class);
                break;
            }
            case 4: {
                collapse((ViewGroup) v.getParent());
                createLive(false);
                break;
            }
            // The shadow view was inserted at index 1 of its parent, and the code takes the view
            // at index 2 of that parent as the float column to collapse.
            case 10: {
                collapse((ViewGroup) ((ViewGroup) v.getParent()).getChildAt(2));
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Toggles on the tag. Returning true consumes the long press, so no click follows it.
        if (v.getTag() != null) {
            collapse((ViewGroup) v.getParent());
        } else {
            expand((ViewGroup) v.getParent());
        }
        return true;
    }

    /**
     * Returns web port 0 of the base, which expand and collapse check for null before using.
     */
    private WebCoreView getCore() {
        return modal.getBase().getWebPort(0);
    }

    /**
     * Sets the expanded tag and shows the meeting button. When the web core sits in a WebRootWrap,
     * it also adds a clickable shadow (id 10) and notifies the page script through onExpand().
     */
    private void expand(ViewGroup ll) {
        ll.getChildAt(1).setTag(Boolean.TRUE);
        ll.getChildAt(0).setVisibility(View.VISIBLE);
        ((ImageView) ll.getChildAt(1)).setImageResource(R.drawable.navi_task);

        if (getCore() != null) {
            ViewGroup group = (ViewGroup) getCore().getParent();
            if (group instanceof WebRootWrap) {
                View shadow = new View(modal.getMain());
                shadow.setId(10);
                shadow.setBackgroundColor(modal.getMain().getResColor(R.color.alert_shadow));
                shadow.setOnClickListener(this);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                // Index 1 is exactly where collapse later looks for the shadow.
                group.addView(shadow, 1, lp);

                getCore().evalJavascript("onExpand()");
            }
        }
    }

    private void collapse(ViewGroup ll) {
        ll.getChildAt(1).setTag(null);
        ll.getChildAt(0).setVisibility(View.INVISIBLE);
        ((ImageView) ll.getChildAt(1)).setImageResource(R.drawable.home_edit1);

        if (getCore() != null) {
            ViewGroup group = (ViewGroup) getCore().getParent();
            if (group instanceof WebRootWrap) {
                View shadow = group.getChildAt(1);
                // Checking id 10 means only the shadow added by expand is removed, so collapsing
                // twice, or with no shadow present, leaves the other children alone.
                if (shadow != null && shadow.getId() == 10) {
                    group.removeViewAt(1);
                }

                // onCollapse() is sent whenever the wrapper is present, even if no shadow was
                // found.
                getCore().evalJavascript("onCollapse()");
            }
        }
    }

    /**
     * Opens the given page class in TransparentActivity with fade in and out. entry
     * "recent_changed" and the softInput value go inside extra.
     */
    private void open(Class<?> clazz) {
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("key", clazz.getSimpleName());
        jsonModal.put("intent", "TransparentActivity");
        jsonModal.put("post_data", "onClickHead(2)");
        jsonModal.put("fadeIn", true);
        jsonModal.put("fadeOut", true);
        jsonModal.push("extra", false);
        jsonModal.put("softInput", 0x10);
        jsonModal.put("entry", "recent_changed");
        jsonModal.pop();

        AjwxUtil.runAjwxTask(modal.getParent(), "open", jsonModal, null);
    }

    /**
     * Returns an ImageView with the round float background, recoloured only when bg is non-zero
     * and the drawable is a GradientDrawable.
     */
    private static ImageView loadImage(CoreActivity main, int bg) {
        Drawable d = main.getResDrawable(R.drawable.round_float_button_bg);
        if (bg != 0 && d instanceof GradientDrawable) {
            GradientDrawable g = (GradientDrawable) d;
            g.mutate();
            g.setColor(bg);
        }

        ImageView iv = new ImageView(main);
        AppUtil.setBackgroundDrawable(iv, d);
        return iv;
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // The view passed here is the AuxiLinear that named this object as its agency in onLoad,
        // so collapse finds both buttons as its children.
        collapse((ViewGroup) view);
    }
}
