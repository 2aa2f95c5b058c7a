package com.elleno.onetalk.app.ydyj;

/** RotateActivity : AuxiActivity
 */
public class RotateActivity extends AuxiActivity {
}
