/*
 * A TextView that rewraps its text with AppUtil.autoSplitText whenever its size changes. It keeps
 * the unsplit text in rawText so that getText and later resizes work from the original, not from
 * the split output.
 */
package com.elleno.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elleno.util.AppUtil;

public class TextSplitView extends TextView {

    public TextSplitView(Context context) {
        super(context);
    }

    public TextSplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSplitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ------------------------------------------

    private String rawText;
    /**
     * Returns the cached source text, filling the cache from the displayed text on first use;
     * after a split, this differs from what is shown.
     */
    public CharSequence getText() {
        if(rawText == null){
            rawText = super.getText().toString();
        }
        return rawText;
    }
    /** New text from a caller replaces the cached source. */
    public void setText(CharSequence text, BufferType type) {
        rawText = null;
        super.setText(text, type);
    }
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The getText() call fills rawText, so reading its length here cannot hit a null cache.
        if(getText() != null && rawText.length() > 0){
            Paint paint = getPaint();
            int width = w - getPaddingLeft() - getPaddingRight();
            // setText clears rawText, so the source is saved and restored; otherwise the next
            // resize would split already-split text. The available width excludes padding.
            String raw = rawText;
            setText(AppUtil.autoSplitText(rawText, paint, width));
            rawText = raw;
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
