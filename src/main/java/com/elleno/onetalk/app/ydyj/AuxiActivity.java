/*
 * Base activity that starts the analytics page and resumes the session after the superclass
 * resumes, and closes both before the superclass pauses.
 */
package com.elleno.onetalk.app.ydyj;

import com.elleno.app.QuickActivity;
import com.elleno.stat.UMUtil;

public class AuxiActivity  extends QuickActivity {

    @Override
    protected void onResume() {
        super.onResume();
        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();
        super.onPause();
    }
}
