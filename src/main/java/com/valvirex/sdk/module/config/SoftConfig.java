/*
 * Concrete SharedPrefConfig that reports the "SOFT" client type and runs an empty init step after
 * the parent has opened the preferences file.
 */
package com.valvirex.sdk.module.config;

import android.content.Context;

public class SoftConfig extends SharedPrefConfig{

    public SoftConfig(Context context, String softVendor) {
        super(context, softVendor);
        init();
    }

    @Override
    public String getClientType() {
        return "SOFT";
    }

    private void init() {
    }
}
