/*
 * Five public final values describing one layout change, fixed in the constructor.
 */
package com.valvirex.module.call.data;

import java.util.ArrayList;

/**
 * A layout change of a call as posted on the bus.
 */
public class LayoutChange {

    public final boolean visibility;
    public final boolean main;
    public final boolean observing;
    public final int reason;
    /**
     * The reference is final, but the ArrayList it points to is the caller's list and can still be
     * changed by anyone holding it.
     */
    public final ArrayList<SDKLayoutInfo> layoutInfos;

    public LayoutChange(boolean visibility, boolean main, boolean observing, int reason,
                        ArrayList<SDKLayoutInfo> layoutInfos) {
        this.visibility = visibility;
        this.main = main;
        this.observing = observing;
        this.reason = reason;
        this.layoutInfos = layoutInfos;
    }
}
