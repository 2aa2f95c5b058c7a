/*
 * Callbacks through which ChatAdapter hands loaded, sent and merged messages to the display.
 */
package com.elleno.social.chat;

import com.elleno.util.JsonModal;

public interface ChatEvent {
    Object append(JsonModal data);
    Object prepend(JsonModal data);
    void update(JsonModal data, Object item);

    void appendEnd(int size);
    void prependEnd(int size);
}
