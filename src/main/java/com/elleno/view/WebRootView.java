/*
 * Handles the back key for a root web view. When the superclass does not consume BACK, it pops the
 * top child of the base layout reached through main. A WebLayerView on top is asked to animate
 * back instead. Web views and CoreFree children are destroyed after removal. It reports the key as
 * unhandled only when a root view or wrap is on top, so the key can travel on. All other keys go
 * straight to the superclass.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

@SuppressWarnings({ "WeakerAccess" })
public class WebRootView extends WebCoreView {

    public WebRootView(Context context) {
        super(context);
    }

    public WebRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Starts as true so every BACK path that pops or animates a layer counts as consumed.
        boolean intercepted = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!super.onKeyUp(keyCode, event)) {
                ViewGroup main = this.main.getBaseLayout();
                View top = main.getChildAt(main.getChildCount() - 1);
                // Nothing above the root is left to pop, so returning false lets the caller handle
                // BACK.
                if (top instanceof WebRootView || top instanceof WebRootWrap) {
                    intercepted = false;
                } else {
                    if (top instanceof WebLayerView) {
                        ((WebLayerView) top).getLayerAnimation().backView();
                    } else {
                        if (top instanceof WebView) {
                            main.removeView(top);
                            ((WebView) top).destroy();
                        } else if (top instanceof CoreFree) {
                            main.removeView(top);
                            ((CoreFree) top).destroy();
                        } else {
                            main.removeView(top);
                        }
                        // After removal, the new top child decides the result: a root view or wrap
                        // ends the stack, and anything else takes focus so it receives the next
                        // key.
                        top = main.getChildAt(main.getChildCount() - 1);
                        if (top instanceof WebRootView || top instanceof WebRootWrap) {
                            intercepted = false;
                        } else {
                            top.requestFocus();
                        }
                    }
                }
            }
        } else {
            intercepted = super.onKeyUp(keyCode, event);
        }
        return intercepted;
    }
}
