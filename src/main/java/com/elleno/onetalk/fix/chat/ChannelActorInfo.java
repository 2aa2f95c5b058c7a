/*
 * Holds a channel user's eid and title, which are read-only here, and a join flag that code can
 * change and which starts false.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * A user present in a face-to-face group channel ("eid", "title" from the channel events); join
 * marks those that already became members of the group.
 */
public class ChannelActorInfo extends JsonClass {
    private String eid;
    private String title;
    private boolean join;

    public ChannelActorInfo() {
    }

    public String getEid() {
        return eid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }
}
