package com.elleno.onetalk.app.ydyj;

/** AuxiActivity
 */
public class TransparentActivity extends AuxiActivity {
}
