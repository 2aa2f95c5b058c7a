/*
 * A mutable inclusive range. compareTo orders by start alone and ignores end, and isIntersecting
 * tests for overlap with another inclusive span.
 */
package com.garvira.comm.net;

/** An IPv4 address range start..end (inclusive), addresses as unsigned 32-bit values in a long. */
public class SPIPRange implements Comparable<SPIPRange> {
    public long start;
    public long end;

    public SPIPRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /** Ranges sort by their start address. */
    @Override
    public int compareTo(SPIPRange other) {
        return start < other.start ? -1 : (start > other.start ? 1 : 0);
    }

    /** Whether from..to shares at least one address with this range. */
    public boolean isIntersecting(long from, long to) {
        // With the range 10..20, the span 20..25 intersects at 20, while 21..25 does not.
        return from <= end && to >= start;
    }
}
