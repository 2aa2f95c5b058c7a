/*
 * Activity that, when created, calls AssistUtil.showAnyway and then ChatHandler.cancelGhost on
 * itself; it gets analytics page tracking from AuxiActivity.
 */
package com.elleno.onetalk.app.ydyj;

import android.os.Bundle;

import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;

public class AlertActivity extends AuxiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssistUtil.showAnyway(this);
        ChatHandler.cancelGhost(this);
    }
}
