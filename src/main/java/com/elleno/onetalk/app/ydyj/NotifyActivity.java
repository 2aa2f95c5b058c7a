/*
 * Trampoline activity that passes its intent to the running main activity, leaves the activity
 * queue and finishes in a posted step. If no core activity is left by then, it starts the main
 * action again with the same extras.
 */
package com.elleno.onetalk.app.ydyj;

import android.content.Intent;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.TaskDispatcher;

public class NotifyActivity extends CoreActivity implements Runnable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssistUtil.showAnyway(this);
        CoreActivity main = this.getAppActivity();
        if (main instanceof MainActivity)
            ((MainActivity) main).onNewIntent(getIntent());
        // Removed from the queue so that CORE_LIST only reflects the other activities when run
        // checks it.
        this.removeFromQueue();
        if (this.parent != null)
            this.parent.goForeground();
        // Posted so the finish and the relaunch check happen after onCreate has returned.
        TaskDispatcher.post(this);
    }

    @Override
    public void run() {
        this.finish();
        if (CORE_LIST.isEmpty()) {
            Intent src = this.getIntent();
            Intent intent = new Intent(this.getString(R.string.intent_action_main));
            // The data URI is also copied into raw_data, which MainActivity.checkShare reads when
            // the new intent has no data string.
            intent.putExtras(src);
            if (src.getData() != null) {
                intent.putExtra("raw_data", src.getDataString());
            }
            this.startActivity(intent);
        }
    }

}
