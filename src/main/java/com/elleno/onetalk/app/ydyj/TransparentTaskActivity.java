package com.elleno.onetalk.app.ydyj;

/** TaskActivity
 */
public class TransparentTaskActivity extends TaskActivity {
}
