// Stand-in for the codbking PickTime date picker library, which no registry serves:
// told the date chosen when the picker is confirmed (null when it is cleared).
package com.codbking.widget;

import java.util.Date;

public interface OnSureLisener {
    void onSure(Date date);
}
