/*
 * Recording screen built on TaskActivity's sleep tracking. When it is resumed after a full stop,
 * it sends "activate" to the front view. While its orientation listener runs, it reports each
 * change among four sensed directions to that view as an "orientation" message. A caller sets
 * toEditor before leaving, and the next pause then finishes the activity with result 0.
 */
package com.elleno.onetalk.app.ydyj;

import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.View;

import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

public class RecordActivity extends TaskActivity {

    private int lastDirection = 0;
    private OrientationEventListener orientationEvent;
    private boolean toEditor;

    @Override
    protected void onPause() {
        super.onPause();
        if (toEditor) {
            toEditor = false;

            // The flag is cleared first, so only the first pause after setToEditor(true) schedules
            // the finish.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    setResult(0);
                    finish();
                }
            });
        }
    }

    protected void onActivate() {
        View v = baseLayout.getFrontPort();
        if (v != null) ((AuxiPost) v).onMessage(v, null, "activate");
    }

    @Override
    protected void onDestroy() {
        stopOrientation();

        super.onDestroy();
    }

    public boolean isToEditor() {
        return toEditor;
    }

    public void setToEditor(boolean toEditor) {
        this.toEditor = toEditor;
    }

    public void startOrientation() {
        if (orientationEvent == null) {
            orientationEvent = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Negative readings, which the listener gives when the device lies flat, are
                    // ignored.
                    if (orientation < 0) return;

                    // Only angles within 5 degrees of a quarter turn pick a new direction, and
                    // anything in between keeps the last one: 90 gives 3 and 270 gives 1, but 45
                    // leaves the direction unchanged.
                    int dir = lastDirection;
                    if (orientation < 5 || orientation > 355) dir = 0;
                    else if (orientation > 85 && orientation < 95) dir = 3;
                    else if (orientation > 175 && orientation < 185) dir = 2;
                    else if (orientation > 265 && orientation < 275) dir = 1;

                    if (dir != lastDirection) {
                        lastDirection = dir;
                        View v = baseLayout.getFrontPort();
                        if (v != null) ((AuxiPost) v).onMessage(v, String.valueOf(dir), "orientation");
                    }
                }
            };
            orientationEvent.enable();
        }
    }

    public void stopOrientation() {
        if (orientationEvent != null) {
            orientationEvent.disable();
            orientationEvent = null;
        }
    }

    public int getOrientation() {
        return lastDirection;
    }
}
