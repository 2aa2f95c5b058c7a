/*
 * Pen modes set by the whiteboard's pencil, marker and eraser buttons.
 */
package com.elleno.talk.whiteboard.message;

public enum PenType {
    OPAQUE,
    TRANSLUCENT,
    ERASER
}
