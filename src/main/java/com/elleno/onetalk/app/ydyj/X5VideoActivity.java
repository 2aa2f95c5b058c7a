/*
 * Video player activity that requests landscape before the SDK's VideoActivity is created, but
 * only when the launching intent's "extraData" bundle sets "landscape" to true; otherwise the
 * default orientation stays.
 */
package com.elleno.onetalk.app.ydyj;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.smtt.sdk.VideoActivity;

public class X5VideoActivity extends VideoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle bundle = intent != null ? intent.getBundleExtra ( "extraData" ) : null;
        if (bundle != null && bundle.getBoolean("landscape"))
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ) ;
        super.onCreate(savedInstanceState);
    }
}
