/*
 * A plain holder for a non-message chat row, made by one of two constructors: type with text, or
 * type with time. Only a type-1 row with a positive time and no text works out its text itself.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.onetalk.fix.ChatDateTime;

/**
 * A row of the chat room that is no message: type 1 is the time separator shown before a message,
 * types 0, 2 and 3 are centred text hints (plain hint, "more history" mark, notice).
 */
public class HintInfo {
    private int type;
    private String text;
    private long time;

    public HintInfo(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public HintInfo(int type, long time) {
        this.type = type;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    /**
     * A time separator without text of its own shows its time, as ChatDateTime words it.
     */
    public String getText() {
        if (text == null && type == 1 && time > 0) {
            // The formatted time is stored in text, so later calls return that string even if
            // setTime changes the time afterwards.
            text = ChatDateTime.getNiceTime(time);
        }
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
