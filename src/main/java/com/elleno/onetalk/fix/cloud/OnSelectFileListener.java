/*
 * Exposes the current file selection and toggles one item in it.
 */
package com.elleno.onetalk.fix.cloud;

import com.elleno.onetalk.data.StorageInfo;

import java.util.Set;

public interface OnSelectFileListener{

    Set<StorageInfo> getSelected();

    void onTrigger(StorageInfo target);
}
