// Stand-in for the codbking PickTime date picker library, which no registry serves:
// which fields the picker offers.
package com.codbking.widget.bean;

public enum DateType {
    /** Year, month, day, hour and minute. */
    TYPE_ALL
}
