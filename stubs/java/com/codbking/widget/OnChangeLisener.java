// Stand-in for the codbking PickTime date picker library, which no registry serves:
// told each date the user turns the picker to.
package com.codbking.widget;

import java.util.Date;

public interface OnChangeLisener {
    void onChanged(Date date);
}
