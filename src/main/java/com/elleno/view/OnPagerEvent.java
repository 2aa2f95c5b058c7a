/*
 * Callback for page changes, with new and previous index.
 */
package com.elleno.view;

public interface OnPagerEvent {
    public void onPagerChanged(int newIdx, int oldIdx);
}
