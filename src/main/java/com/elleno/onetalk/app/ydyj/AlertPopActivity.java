/*
 * Adds nothing to AlertActivity, so it has the same creation steps and tracking.
 */
package com.elleno.onetalk.app.ydyj;

public class AlertPopActivity extends AlertActivity {
}
