/*
 * Subclass of AuxiActivity with no behaviour of its own.
 */
package com.elleno.onetalk.app.ydyj;

public class FullScreenActivity extends AuxiActivity {
}
