/*
 * Adds a WebLayerView to a BaseLayout and animates it in and out according to align: below -1 it
 * fades, -1 shows and removes at once, 0 slides horizontally and above 0 slides vertically. When
 * shown with an end callback, the layer's homeUrl is loaded through TaskDispatcher. Backing out
 * removes and destroys the layer, but only once it is the top child, so each call first peels one
 * child stacked above it. The swipe gestures back out a layer only for a swipe code matching its
 * axis and direction.
 */
package com.elleno.view;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elleno.util.TaskDispatcher;

public class LayerAnimation {

    private BaseLayout wrap;
    private WebLayerView view;
    private boolean isWait;
    private boolean isHidden;
    private int align;
    private int direction;
    private long duration;
    private int interpolator;
    private int minitrim;
    private int width;
    private int height;
    private int left;
    private int top;
    private boolean isBack;

    public LayerAnimation(BaseLayout wrap, WebLayerView view,
            boolean isWait, boolean isHidden,
            int align, int direction, long duration, int interpolator, int minitrim,
            int width, int height, int left, int top) {
        this.wrap = wrap;
        this.view = view;
        this.isWait = isWait;
        this.isHidden = isHidden;
        this.align = align;
        // Only 0 gives the positive direction; any other value gives -1. A duration of zero or
        // less becomes 350 ms.
        this.direction = (direction == 0) ? 1 : -1;
        this.duration = (duration <= 0) ? 350 : duration;
        this.interpolator = interpolator;
        this.minitrim = minitrim;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
    }

    public void startAnimation() {
        // With isWait the layer is not added here; the caller has to call showView later for it to
        // appear.
        if (!isWait)
            showView(true);
    }

    private boolean onShowStart() {
        return isHidden;
    }

    private void onShowEnd() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The page is loaded only after the layer is shown, on a task posted through
                // TaskDispatcher.
                view.loadUrl(view.homeUrl);
            }
        });
    }

    public void showView(boolean hasEndCallback) {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(width, height);
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.leftMargin = left;
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.topMargin = top;
        wrap.addView(view, layout);
        // A hidden layer is added but neither animated nor given its end callback, so its homeUrl
        // is not loaded here.
        if (!onShowStart()) {
            if (align < 0) {
                if (align < -1) {
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setDuration(duration);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.clearAnimation();
                        }
                    });// end of AnimationListener
                    view.startAnimation(anim);
                }
                // For the fade and no-animation cases the end callback runs straight away, not
                // when the fade ends.
                if (hasEndCallback)
                    onShowEnd();
            } else
                showAnimView(hasEndCallback);
        }
    }

    public void showAnimView(boolean hasEndCallback) {
        float fm = 0;
        // The start offset places the layer just past the parent edge: with a 1080 px parent, left
        // 0 and direction 1 it starts at x 1080; with direction -1 and width 500 it starts at
        // -500.
        if (align == 0)
            fm = direction * ((direction > 0) ? wrap.getWidth() - left : width + left);
        float fr = 0;
        if (align != 0)
            fr = direction * ((direction > 0) ? wrap.getHeight() - top : height + top);
        TranslateAnimation anim = new TranslateAnimation(fm, 0, fr, 0);
        // minitrim delays the slide start, in milliseconds.
        anim.setStartOffset(minitrim);
        anim.setDuration(duration);
        // A positive interpolator accelerates, a negative one decelerates, 0 keeps the default.
        if (interpolator != 0)
            anim.setInterpolator((interpolator > 0) ? new AccelerateInterpolator() : new DecelerateInterpolator());
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                if (hasEndCallback)
                    onShowEnd();
            }
        });// end of AnimationListener
        view.startAnimation(anim);
    }

    private boolean onBackStart() {
        boolean flag = true;
        // Returns true to block this back-out when something sits above the layer: a higher
        // WebLayerView is asked to back out, and any other top child is removed, with WebView and
        // CoreFree children destroyed, then focus moves to the new top.
        View topView = wrap.getChildAt(wrap.getChildCount() - 1);
        if (topView == view) {
            flag = false;
        } else if (topView instanceof WebLayerView) {
            LayerAnimation anim = ((WebLayerView) topView).getLayerAnimation();
            anim.backView();
        } else {
            if (topView instanceof WebView) {
                wrap.removeView(topView);
                ((WebView) topView).destroy();
            } else if (topView instanceof CoreFree) {
                wrap.removeView(topView);
                ((CoreFree) topView).destroy();
            } else
                wrap.removeView(topView);
            wrap.getChildAt(wrap.getChildCount() - 1).requestFocus();
        }
        return flag;
    }

    private void onBackEnd() {
        view.destroy();
    }

    private void remove() {
        wrap.removeView(view);
        wrap.getChildAt(wrap.getChildCount() - 1).requestFocus();
    }

    public boolean backView() {
        boolean flag;
        // isBack makes the back-out happen at most once, even if a gesture arrives during the exit
        // animation; when a view above is removed instead, false is returned and a later call is
        // needed for this layer.
        if (isBack || onBackStart()) {
            flag = false;
        } else {
            isBack = true;
            if (align < 0) {
                if (align < -1) {
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setDuration(duration);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.clearAnimation();
                            remove();
                            onBackEnd();
                        }
                    });// end of AnimationListener
                    view.startAnimation(anim);
                } else {
                    // With align -1 there is no exit animation, so removal and destroy happen at
                    // once.
                    remove();
                    onBackEnd();
                }
                flag = true;
            } else {
                float fm = 0;
                if (align == 0)
                    fm = direction * ((direction > 0) ? wrap.getWidth() - view.getLeft() : width + view.getLeft());
                float fr = 0;
                if (align != 0)
                    fr = direction * ((direction > 0) ? wrap.getHeight() - view.getTop() : height + view.getTop());
                TranslateAnimation anim = new TranslateAnimation(0, fm, 0, fr);
                anim.setDuration(duration);
                if (interpolator != 0)
                    anim.setInterpolator((interpolator > 0) ? new AccelerateInterpolator() : new DecelerateInterpolator());
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The layer leaves the parent and is destroyed only after the exit
                        // animation ends.
                        view.clearAnimation();
                        remove();
                        onBackEnd();
                    }
                });// end of AnimationListener
                view.startAnimation(anim);
                flag = true;
            }
        }
        return flag;
    }

    public boolean quickGesture(int swipe) {
        boolean ok = false;
        // Each swipe code backs out only a layer of one axis and direction: 3 and 1 need a
        // horizontal layer with direction 1 or -1, 4 and 2 a vertical one with direction 1 or -1.
        if (swipe == 3) {
            if (align == 0 && direction > 0)
                ok = true;
        } else if (swipe == 1) {
            if (align == 0 && direction < 0)
                ok = true;
        } else if (swipe == 4) {
            if (align != 0 && direction > 0)
                ok = true;
        } else if (swipe == 2) {
            if (align != 0 && direction < 0)
                ok = true;
        }
        return ok ? backView() : false;
    }

    public boolean smoothGesture() {
        // Unlike quickGesture, backs out whatever the layer's axis or direction.
        return backView();
    }

}
