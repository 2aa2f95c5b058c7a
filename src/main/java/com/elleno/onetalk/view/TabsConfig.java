/*
 * Groups fixed tab styling values: a border width and text size, plus opaque ARGB colours for the
 * border and for normal and selected text and backgrounds.
 */
package com.elleno.onetalk.view;

@SuppressWarnings("all")
public class TabsConfig {
    public static final int DIP_BORDER = 1;
    public static final int DIP_TEXT_SIZE = 14;
    
    public static final int COLOR_BORDER = 0xffdddddd;
    public static final int COLOR_NORMAL_TEXT = 0xff222222;
    public static final int COLOR_NORMAL_BG = 0xffffffff;

    public static final int COLOR_SELECT_TEXT = 0xff1c82d3;
    public static final int COLOR_SELECT_BG = 0xfff3f3f3;
}
