/*
 * An edge-triggered threshold on a scroll position. isTopOver or isBottomOver is called with each
 * new position and reports only crossings, using the isTr latch that both methods share. flag
 * selects which crossings are reported, and points compare equal by tag.
 */
package com.elleno.view;

/**
 * 滚动到指定位置事件类
 */
public class ScrollOverPoint {
    /**
     * @param tag 事件的唯一标识，如果为null，自动通过类型和距离生成
     * @param flag 触发标志，最低位为0表示上边，为1表示底边
     * @param distance 距离，上边为正值，距离顶端的距离超过此值时触发顶滚事件，下边为负值，底部和可视区的切边超过此值时触发底滚事件
     * @param event 触发事件
     */
    public ScrollOverPoint(String tag, int flag, int distance, OnScrollOverEvent event) {
        // Bit 0 picks top or bottom. Bit 1 reports only entering (flag 1); otherwise bit 2 reports
        // only leaving (flag -1); with neither, both are reported. A null tag becomes, for
        // example, "T100" for a top point at 100.
        this.top = (flag & 1) == 0;
        if ((flag & 2) != 0) this.flag = 1;
        else if ((flag & 4) != 0) this.flag = -1;
        this.tag = (tag == null ? ((top ? "T" : "B") + distance) : tag);
        this.distance = distance; this.event = event;
    }
    public ScrollOverPoint(String tag, int flag, int distance) { this(tag, flag, distance, null); }

    private String tag;
    private int distance, flag;
    private OnScrollOverEvent event;
    private boolean top, isTr;
    public String getTag() { return tag; }
    public void setTag(String value) { tag = value; }
    public int getDistance() { return distance; }
    public void setDistance(int value) { distance = value; }
    public OnScrollOverEvent getEvent() { return event; }
    public void setEvent(OnScrollOverEvent value) { event = value; }
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ScrollOverPoint) return tag.equals(((ScrollOverPoint) obj).getTag());
        if (obj instanceof String) return tag.equals(obj);
        return false;
    }

    /**
     * 返回是否超过距离
     * @param value 滚动距离top
     * @return 返回0指示不满足条件，1指示当前满足条件上次不满足，-1指示当前不满足条件上次满足
     */
    public int isTopOver(int value) {
        // For example, with distance 100 and flag 0, positions 50, 120, 130 and 80 return 0, 1, 0
        // and -1.
        if (value > distance) {
            if (isTr == false) { isTr = true; return (flag >= 0 ? 1 : 0); }
        } else if (isTr == true) { isTr = false; return (flag <= 0 ? -1 : 0); }
        return 0;
    }
    /**
     * 返回是否超过距离
     * @param value 滚动距离top
     * @param height 容器可见区高度
     * @param content 内容实际高度
     * @return 返回0指示不满足条件，1指示当前满足条件上次不满足，-1指示当前不满足条件上次满足
     */
    public int isBottomOver(int value, int height, int content) {
        // Only a zero or negative distance shifts the threshold; a positive one is ignored and the
        // content height is used. For example, with content 2000, height 800 and distance -200, it
        // triggers once the position exceeds 1000.
        int distance = this.distance <= 0 ? content + this.distance : content;
        if ((value + height) > distance) {
            if (isTr == false) { isTr = true; return (flag >= 0 ? 1 : 0); }
        } else if (isTr == true) { isTr = false; return (flag <= 0 ? -1 : 0); }
        return 0;
    }
    public boolean isTop() { return top; }
}
