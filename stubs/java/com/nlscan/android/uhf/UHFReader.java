// Stand-in for the Newland UHF SDK's reader states (see UHFManager): the enum UhfUtil reads
// through value().
package com.nlscan.android.uhf;

public class UHFReader {
    public enum READER_STATE {
        OK_ERR(0), INVALID_READER_HANDLE(1);

        private final int value;

        READER_STATE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
