/*
 * Reads hardware figures: total memory from ActivityManager, the core count from the runtime, and
 * the top clock rate from each core's cpufreq file.
 */
package com.elleno.onetalk.util;

import android.app.ActivityManager;
import android.content.Context;

import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

import java.io.File;

/** What the device has: memory, processor cores and their top frequency. */
public class HardwareInfoUtil {
    /** the total memory in bytes */
    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** the highest top frequency of the cores in kHz (cpufreq), 0 when unknown */
    public static int getMaxCpuFreq() {
        int max = 0;
        // Cores are numbered 0 to count - 1. A core without the file is skipped, and content that
        // cannot be read or parsed is logged and skipped, so the result is the largest value
        // found, or 0.
        for (int i = 0; i < getNumCores(); i++) {
            File f = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (!f.exists()) continue;
            try {
                String text = DataUtil.readText(f);
                // Files holding "1800000" and "2400000" give 2400000.
                if (text != null) max = Math.max(max, Integer.parseInt(text.trim()));
            } catch (Exception ex) {
                Logger.t("RTC", "cpu frequency error", ex);
            }
        }
        return max;
    }
}
