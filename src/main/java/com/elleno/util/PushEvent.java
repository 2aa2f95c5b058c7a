/*
 * Base for push handlers that act as both the polling callback and the message receiver of a push
 * worker. receive(PushAttaches) decodes and trims the payload and ignores empty text. A stop text
 * stops pushing, and a loop text is consumed only when loop() returns true. Any other text,
 * including an unconsumed loop text, goes to receive(String).
 */
package com.elleno.util;

import com.elleno.push.PushAttaches;
import com.elleno.push.PushPolling;
import com.elleno.push.PushReceiver;

public abstract class PushEvent extends PushPolling implements PushReceiver {

    public PushEvent() {
        super(PushUtil.POLLING_WAIT);
    }

    @Override
    public void receive(PushAttaches attaches) {
        String text = LangUtil.string(attaches.read(), 0, 0).trim();
        if (text.length() > 0) {
            if (PushUtil.LOOP_TEXT.equals(text)) {
                if (loop()) return;
            } else if (PushUtil.STOP_TEXT.equals(text)) {
                PushUtil.stop();
                return;
            }
            receive(text);
        }
    }

    public abstract void receive(String text);

    public abstract boolean loop();

    public abstract void start();

    public abstract void stop();

    public abstract void close();

    public abstract void retry();
}
