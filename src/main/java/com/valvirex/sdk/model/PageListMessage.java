/*
 * The page list message, always of type 7. p and c have no setters, so they stay null and 0 unless
 * something outside the class fills them.
 */
package com.valvirex.sdk.model;

import java.util.List;

/**
 * The whiteboard's pages (p) and the index of the current one (c).
 */
public class PageListMessage extends BaseMessage {

    private List<String> p;
    private int c;

    public PageListMessage() {
        super(7);
    }

    public List<String> getP() {
        return p;
    }

    public int getC() {
        return c;
    }
}
