/*
 * Maps session ids to an entry string and routes incoming messages: when a message's "sid" is
 * registered, a script is built from the format string and passed to the CallRef. onMessage
 * returns whether the sid matched.
 */
package com.elleno.onetalk.util;

import com.elleno.util.CallRef;
import com.elleno.util.JsonModal;

import java.util.HashMap;

public class RtcHolder {
    private CallRef call;
    private String format;
    private HashMap<String, Object[]> map;

    public RtcHolder(CallRef call, String format) {
        this.map = new HashMap<>();
        this.call = call;
        this.format = format;
    }

    public void add(String sid, String entry) {
        // A second add for the same sid replaces the earlier entry.
        this.map.put(sid, new Object[]{ entry });
    }
    public void remove(String sid) {
        this.map.remove(sid);
    }

    public boolean onMessage(JsonModal data) {
        boolean ret = false;
        String sid = data.optString("sid");
        Object[] item = map.get(sid);
        if (item != null) {
            // The format gets the entry as its first argument and the message as its second, for
            // example "f(%s,%s)" gives "f(entry,message)".
            String js = String.format(format, item[0], data);
            call.copyAndInvoke(null, js);
            ret = true;
        }
        return ret;
    }
}
