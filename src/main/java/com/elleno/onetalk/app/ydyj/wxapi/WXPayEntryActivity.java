/*
 * Inherits every behavior of WXEntryActivity unchanged, adding no members.
 */
package com.elleno.onetalk.app.ydyj.wxapi;

public class WXPayEntryActivity extends WXEntryActivity {
}
