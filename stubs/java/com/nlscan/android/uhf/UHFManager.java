// Stand-in for the Newland UHF RFID reader's manager (com.nlscan.android.uhf, a device SDK that no
// registry serves): a reader that powers on and off and starts and stops a tag inventory. It has
// no antenna: the tags read come, as on the device, in the reader service's broadcast
// "nlscan.intent.action.uhf.ACTION_RESULT" (extras tag_info, extra_start_reading_time).
package com.nlscan.android.uhf;

public class UHFManager {
    private static final UHFManager INSTANCE = new UHFManager();

    private boolean power;
    private boolean reading;

    public static UHFManager getInstance() {
        return INSTANCE;
    }

    public UHFReader.READER_STATE powerOn() {
        power = true;
        return UHFReader.READER_STATE.OK_ERR;
    }

    public UHFReader.READER_STATE powerOff() {
        power = false;
        reading = false;
        return UHFReader.READER_STATE.OK_ERR;
    }

    public boolean isPowerOn() {
        return power;
    }

    public UHFReader.READER_STATE startTagInventory() {
        if (!power) return UHFReader.READER_STATE.INVALID_READER_HANDLE;
        reading = true;
        return UHFReader.READER_STATE.OK_ERR;
    }

    public UHFReader.READER_STATE stopTagInventory() {
        reading = false;
        return UHFReader.READER_STATE.OK_ERR;
    }

    public boolean isInInventory() {
        return reading;
    }
}
