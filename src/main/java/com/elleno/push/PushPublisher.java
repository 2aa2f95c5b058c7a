/*
 * Publishes received data to every connection through PushManager.send, only for authorized
 * attaches; anything else is read out, logged and dropped.
 */
package com.elleno.push;

import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

public class PushPublisher implements PushReceiver{

    public static final Logger log = new Logger(PushPublisher.class);

    @Override
    public void receive(PushAttaches attaches) {
        if(attaches.isAuthorize()) {
            PushManager.send(attaches.read());
        }else{
            log.d(attaches.getKey() + " NOT authorized! Ignore: " +
                    LangUtil.string(attaches.read(), 0, 0));
        }
    }
}
