/*
 * Subclass of AuxiActivity with no behaviour of its own.
 */
package com.elleno.onetalk.app.ydyj;

public class FullRotateActivity extends AuxiActivity {
}
