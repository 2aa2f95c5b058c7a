/*
 * Moves a ProgressBar smoothly to a target value: setProgress must be called before the animation
 * starts to capture the bar's current value and the target.
 */
package com.elleno.onetalk.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressAnimation extends Animation {
    private ProgressBar progressBar;
    public ProgressAnimation(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    private int from, to;
    public void setProgress(int progress) {
        from = progressBar.getProgress();
        to = progress;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (progressBar != null) {
            // Linear step, for example from 20 to 80 at time 0.5 gives 50; negative results are
            // clamped to 0.
            float value = from + (to-from)*interpolatedTime;
            if (value < 0) value = 0;
            progressBar.setProgress((int) value);
        }
    }
}
