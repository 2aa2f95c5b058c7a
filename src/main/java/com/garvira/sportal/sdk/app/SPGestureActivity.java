/*
 * Shows the gesture-setting view from SPGestureHolder and ends the screen when the holder closes,
 * turning the holder's result into the activity result.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.os.Bundle;

import com.garvira.sportal.sdk.gesture.SPGestureHolder;

/** Sets the gesture lock's gesture: drawn twice, then saved; the screen ends either way. */
public class SPGestureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置手势密码");
        SPGestureHolder holder = SPGestureHolder.build(this, false, new SPGestureHolder.OnSPGestureCallback() {
            @Override
            public void OnGestureClose(int result) {
                // Only result 0 counts as success; any other code reports RESULT_CANCELED to the
                // caller.
                setResult(result == 0 ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });
        setContentView(holder.view());
    }
}
