/*
 * Activity that hands activity results to an attached CropTaskPort and tracks analytics pages the
 * same way AuxiActivity does. A port is attached through setCropTaskPort before it launches
 * whatever returns the result.
 */
package com.elleno.onetalk.app.ydyj;

import android.content.Intent;

import com.elleno.app.QuickActivity;
import com.elleno.onetalk.util.CropTaskPort;
import com.elleno.stat.UMUtil;

public class CropActivity extends QuickActivity {

    private CropTaskPort cropTaskPort;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the port; with no port attached they are dropped.
        if (cropTaskPort != null) {
            cropTaskPort.response(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult arrives before onResume, so the port gets its result first; if it still
        // reports running at resume, it is cancelled and detached.
        if (cropTaskPort != null && cropTaskPort.isRunning()) {
            cropTaskPort.cancel();
            cropTaskPort = null;
        }
        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();
        super.onPause();
    }

    public void setCropTaskPort(CropTaskPort cropTaskPort) {
        this.cropTaskPort = cropTaskPort;
    }
}
